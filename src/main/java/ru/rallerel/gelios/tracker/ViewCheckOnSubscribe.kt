/*
 * Turns a CompoundButton's checked changes into an RxJava 1 stream that emits null on each change
 * and carries no value. Subscribing must happen on the main thread, and unsubscribing removes the
 * listener.
 */
package ru.rallerel.gelios.tracker

import android.os.Looper
import android.widget.CompoundButton

import rx.Observable
import rx.Subscriber
import rx.android.MainThreadSubscription

class ViewCheckOnSubscribe  constructor(val view: CompoundButton) : Observable.OnSubscribe<Void> {
    override fun call(subscriber: Subscriber<in Void>) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw IllegalStateException("Must be called from the main thread. Was: " + Thread.currentThread())
        }

        // Replaces any listener already set on the view, so only the latest subscriber receives
        // changes.
        view.setOnCheckedChangeListener{ buttonView: CompoundButton?, isChecked: Boolean ->
            if (!subscriber.isUnsubscribed) {
                subscriber.onNext(null)
            }
        }

        // MainThreadSubscription runs onUnsubscribe on the main thread, where the view may be
        // touched safely.
        subscriber.add(object : MainThreadSubscription() {
            override fun onUnsubscribe() {
                view.setOnCheckedChangeListener(null)
            }
        })
    }
}
