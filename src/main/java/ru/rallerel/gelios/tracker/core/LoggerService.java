package ru.rallerel.gelios.tracker.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Started by MainService with action "start" and the settings the tracker runs with (uid, host,
 * port, bbox), which it logs; action "stop" stops it.
 */
public class LoggerService extends Service {
    private final Logger logger = LoggerFactory.getLogger(LoggerService.class.getSimpleName());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "start".equals(intent.getAction())) {
            logger.info("settings: uid = " + intent.getStringExtra("uid")
                    + " host = " + intent.getStringExtra("host")
                    + " port = " + intent.getIntExtra("port", 0)
                    + " bbox = " + intent.getBooleanExtra("bbox", false));
        } else if (intent != null && "stop".equals(intent.getAction())) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
