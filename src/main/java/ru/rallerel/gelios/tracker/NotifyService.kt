/*
 * Receives broadcasts and acts only on those whose intent flags equal
 * MainService.NETWORK_PROVIDER. A "type" extra of "readMessage" turns the "text" extra into a
 * notification through createInfoNotification, which first makes sure the notification channel
 * exists. A "session" extra of "opened" or "closed" sets MainPref.networkStatus. One broadcast may
 * carry both extras, and both are then handled. The companion's lastTimestamp is shared by every
 * receiver instance in the process, so session updates older than the last accepted one are
 * dropped.
 */
package ru.rallerel.gelios.tracker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat

import ru.rallerel.gelios.tracker.core.MainService

class NotifyService : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // An exact equality test on the whole flags value, so an intent that carries any
        // additional flag bits is ignored.
        if (intent?.flags == MainService.NETWORK_PROVIDER) {
            if (intent?.hasExtra("type") == true) {
                try {
                    val type = intent?.getStringExtra("type")
                    when (type) {
                        "readMessage" -> {
                            val text = intent?.getStringExtra("text")

                            if(context != null && text != null){
                                createInfoNotification(context, text)
                            }
                        }
                    }
                } catch (e: NullPointerException) {

                }
            }

            if (intent?.hasExtra("session") == true) {
                try {
                    val session = intent?.getStringExtra("session")
                    // A missing timestamp reads as 0, which passes the check below only while no
                    // later timestamp has been accepted.
                    val timestamp = intent?.getLongExtra("timestamp", 0)

                    // Equal timestamps pass: with lastTimestamp at 1000, an update stamped 1000 is
                    // applied and one stamped 900 is dropped.
                    if(timestamp != null && timestamp >= lastTimestamp){
                        when(session){
                            "closed" -> {
                                MainPref.networkStatus = false
                            }
                            "opened" -> {
                                MainPref.networkStatus = true
                            }
                        }
                        // Recorded even when session is neither known value, so an unrecognised
                        // state still blocks older updates.
                        lastTimestamp = timestamp
                    }

                } catch (e: NullPointerException) {}
            }

        }
    }

    fun createInfoNotification(context: Context, message: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Runs on every notification; from Android O on, a notification posted to a channel that
        // was never created is not shown.
        initChannel(context, notificationManager)

        val notificationIntent = Intent(context, MainActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a tap
        // opens MainActivity with the current intent, and FLAG_ACTIVITY_SINGLE_TOP reuses the
        // instance already on top.
        val nb = NotificationCompat.Builder(context, KEY_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat)
                .setTicker(message)
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.app_name))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
        val notification = nb.build()

        // The fixed id makes each new message replace the previous notification instead of
        // stacking beside it.
        notificationManager.notify(MainService.NOTIFY_ID, notification)
    }

    private fun initChannel(context: Context, notificationManager: NotificationManager) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = context.getString(R.string.def_notification_channel_name)
            val description = context.getString(R.string.def_notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(KEY_NOTIFICATION_CHANNEL_ID, name, importance)
            channel.setDescription(description)
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * Readable from outside but settable only here, so it acts as the one channel id shared by
         * initChannel and the builder.
         */
        var KEY_NOTIFICATION_CHANNEL_ID = "push_notifications"
            private set
        private var lastTimestamp: Long = 0L
    }
}
