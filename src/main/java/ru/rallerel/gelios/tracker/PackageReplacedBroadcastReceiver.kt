/*
 * Brings MainService back to the state stored in MainPref after the app has been updated. On
 * ACTION_MY_PACKAGE_REPLACED the service is started with the saved connection settings when
 * MainPref.switchService is set, and is sent a stop request otherwise. Any other action is only
 * logged.
 */
package ru.rallerel.gelios.tracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import org.slf4j.LoggerFactory

import ru.rallerel.gelios.tracker.core.MainService

class PackageReplacedBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        logger.debug("!!!!!!!!!!!!!!!!!" + (intent?.action) + "!!!!!!!!!!!!!!!!")

        if(intent != null && context != null){
            try{
                // The platform delivers this action only to the package that was replaced, so no
                // package-name check is needed.
                if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
                    val i = Intent(context, MainService::class.java)
                            .putExtra("host", MainPref.host)
                            .putExtra("port", MainPref.port)
                            .putExtra("uid", MainPref.uniqueId)
                            .putExtra("bbox", MainPref.switchBlackBox)
                            .putExtra("interval", MainPref.interval)
                            .putExtra("provider", MainPref.provider)

                    if (MainPref.switchService) {
                        // From API 26 on, background starts through startService are restricted,
                        // and startForegroundService requires the service to call startForeground
                        // soon afterwards, even when the intent only asks it to stop.
                        if (Build.VERSION.SDK_INT < 26) {
                            context.startService(i)
                        } else {
                            context.startForegroundService(i)
                        }
                    } else {
                        val stopIntent = Intent(context, MainService::class.java).putExtra(MainService.STOP_SERVICE, true)

                        if (Build.VERSION.SDK_INT < 26) {
                            context.startService(stopIntent)
                        } else {
                            context.startForegroundService(stopIntent)
                        }
                    }
                }
            }catch (ex: Exception){
                // A failure to start the service, such as a platform start restriction, is logged
                // and swallowed so the receiver itself does not crash.
                logger.debug("!!!!!!!!!!!!!!!!!" + ex.message + "!!!!!!!!!!!!!!")
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(PackageReplacedBroadcastReceiver::class.java.simpleName)
    }
}
