package ru.rallerel.gelios.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part that Android would do: starts the services the app asks for, delivers GPS fixes
 * through the LocationManager and runs the main looper.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** The launched screen, which a test may recreate as Android does on rotation. */
    public ActivityController<MainActivity> screen;

    /** Toast as Android gives it to an app that targets SDK 28: with a view (Robolectric's has none). */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        @Override
        protected View getView() {
            if (super.getView() == null) setView(new TextView(RuntimeEnvironment.getApplication()));
            return super.getView();
        }
    }

    /** The media store decodes the picture itself, as on a device (Robolectric's gives a blank 100 x 100). */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreDecodes {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    public void grantLocation() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public MainActivity launch() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        return screen.get();
    }

    /** Runs what is due on the main looper and starts the services asked for, until nothing is left. */
    @SuppressWarnings("unchecked")
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(name);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void destroyServices() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    public Service service(Class<? extends Service> c) {
        ServiceController<? extends Service> controller = services.get(c.getName());
        return controller == null ? null : controller.get();
    }

    /** Pumps until the condition holds; false after the timeout. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Moves the looper's clock on, pumping as it goes. */
    public void advance(Duration duration) {
        for (long ms = duration.toMillis(); ms > 0; ms -= 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 1000)));
            pump();
        }
    }

    /** A GPS fix from the device's LocationManager, stamped now. */
    public void fix(double latitude, double longitude, float speed, float accuracy) {
        fix(latitude, longitude, speed, accuracy, System.currentTimeMillis());
    }

    public void fix(double latitude, double longitude, float speed, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setAltitude(120);
        location.setTime(time);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        pump();
    }
}
