/*
 * Starts MainService with the stored connection settings when the device finishes booting, or
 * sends it a stop request if the service switch is off. Android O and later need
 * startForegroundService for starts from the background, so both paths branch on SDK level. Any
 * exception is logged and swallowed, so onReceive always returns normally.
 */
package ru.rallerel.gelios.tracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import org.slf4j.LoggerFactory

import ru.rallerel.gelios.tracker.core.MainService

//прием интентов
class MainBroadcastReceiver : BroadcastReceiver()
{
    companion object
    {
        private val logger = LoggerFactory.getLogger(MainBroadcastReceiver::class.java.simpleName)
    }

    override fun onReceive(context: Context?, intent: Intent?)
    {
        // This runs before the null check, so a null intent logs the action as null.
        logger.debug("!!!!!!!!!!!!!!!!!" + intent?.action + "!!!!!!!!!!!!!!!!")
        if (intent == null || context == null) return
        try
        {
            // Actions other than the three boot variants are ignored.
            when (intent.action)
            {
                Intent.ACTION_BOOT_COMPLETED,
                "android.intent.action.REBOOT",
                "android.intent.action.QUICKBOOT_POWERON" ->
                {
                    // The extras copy the current MainPref values at the moment of the broadcast.
                    val mainService = Intent(context, MainService::class.java)
                            .putExtra("host", MainPref.host)
                            .putExtra("port", MainPref.port)
                            .putExtra("uid", MainPref.uniqueId)
                            .putExtra("bbox", MainPref.switchBlackBox)
                            .putExtra("interval", MainPref.interval)
                            .putExtra("provider", MainPref.provider)
                    //выходим при необходимости
                    if (!MainPref.switchService)
                    {
                        // When disabled, the service is still started, but with only the
                        // STOP_SERVICE flag and no connection settings.
                        val stopStart = Intent(context, MainService::class.java).putExtra(MainService.STOP_SERVICE, true)
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                            context.startService(stopStart)
                        else
                            context.startForegroundService(stopStart)
                    }
                    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        context.startService(mainService)
                    else
                        context.startForegroundService(mainService)
                }
            }
        }
        catch (ex: Exception)
        {
            // Only the message is logged, with no stack trace.
            logger.debug("!!!!!!!!!!!!!!!!!" + ex.message + "!!!!!!!!!!!!!!")
        }
    }
}
