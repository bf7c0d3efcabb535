/*
 * Stand-in for RxPermissions (RxJava 1 API; no version is served): instead of asking the user it
 * answers from the app's real permission state, true only when every named permission is granted.
 */
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import rx.Observable;

public class RxPermissions {

    private final Context context;

    private RxPermissions(Context context) {
        this.context = context.getApplicationContext();
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(() -> {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * For compose: each item of the trigger becomes one answer for the permissions.
     */
    public Observable.Transformer<Object, Boolean> ensure(final String... permissions) {
        return trigger -> trigger.flatMap(item -> request(permissions));
    }
}
