/*
 * Sets up process-wide services when the application starts: preferences, logging, the Realm
 * database, a stored device identifier and a local broadcast receiver. The order matters, because
 * MainPref is read only after Kotpref is initialised. initLoggerSystem clears logback's existing
 * configuration and builds two appenders, a daily rolling file and logcat. Both are attached to
 * the root logger, so every logger in the app writes to both.
 */
package ru.rallerel.gelios.tracker

import android.content.IntentFilter
import android.os.Environment
import android.support.multidex.MultiDexApplication
import android.support.v4.content.LocalBroadcastManager

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy

import com.chibatching.kotpref.Kotpref

import io.realm.Realm
import io.realm.RealmConfiguration

import java.util.Random

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import ru.rallerel.gelios.tracker.core.model.TrackerModule

class MainApp : MultiDexApplication()
{
    override fun onCreate()
    {
        super.onCreate()
        // MainPref properties are read further down in onCreate, so the preference library gets
        // its context first.
        Kotpref.init(baseContext)

        initLoggerSystem()

        //инициализация базы данных
        Realm.init(baseContext)
        // A schema change deletes the stored database instead of migrating it, and only the
        // classes in TrackerModule make up the schema.
        val config = RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .modules(TrackerModule())
                .build()
        Realm.setDefaultConfiguration(config)

        //генерация уникального идентификатора
        if (MainPref.uniqueId == "")
            // nextInt returns a value from 0 up to but not including the bound, and it is stored
            // as a decimal string, so later launches skip this branch.
            MainPref.uniqueId = Random().nextInt(0x0FFFFFFF).toString()

        // The receiver gets local broadcasts whose action equals the package name, and it is never
        // unregistered, so it lives as long as the process.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(NotifyService(), IntentFilter(packageName))
    }

    private fun initLoggerSystem()
    {
        //init logger context
        val lc = LoggerFactory.getILoggerFactory() as LoggerContext
        // Reset removes any configuration logback loaded on its own, so only the appenders built
        // below are active.
        lc.reset()

        //file logger
        val filePatternLayoutEncoder = PatternLayoutEncoder()
        filePatternLayoutEncoder.context = lc
        filePatternLayoutEncoder.pattern = "%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n"
        // Each logback component gets its context and settings before start(), and the appender is
        // started only after its policy and encoder.
        filePatternLayoutEncoder.start()

        val state = Environment.getExternalStorageState()
        val mExternalStorageWritable = Environment.MEDIA_MOUNTED == state
        val rollingFileAppender = RollingFileAppender<ILoggingEvent>()
        rollingFileAppender.context = lc

        val rollingPolicy = TimeBasedRollingPolicy<ILoggingEvent>()
        // Uses the app's external files directory when storage is mounted and the directory exists
        // or can be created, and falls back to internal storage otherwise.
        if (mExternalStorageWritable && (getExternalFilesDir(null).exists() || getExternalFilesDir(null).mkdirs()))
            // The date token in the name makes one log file per calendar day.
            rollingPolicy.fileNamePattern = getExternalFilesDir(null).path + "/%d{yyyy-MM-dd}.log"
        else
            rollingPolicy.fileNamePattern = filesDir.path + "/%d{yyyy-MM-dd}.log"

        // Keeps five days of files and deletes older ones, and also prunes at startup, not only on
        // rollover.
        rollingPolicy.maxHistory = 5
        rollingPolicy.setCleanHistoryOnStart(true)
        rollingPolicy.setParent(rollingFileAppender)
        rollingPolicy.context = lc
        rollingPolicy.start()

        rollingFileAppender.rollingPolicy = rollingPolicy
        rollingFileAppender.encoder = filePatternLayoutEncoder
        rollingFileAppender.start()

        //logcat logger
        val logcatLayoutEncoder = PatternLayoutEncoder()
        logcatLayoutEncoder.context = lc
        logcatLayoutEncoder.pattern = "[%thread] %msg%n"
        logcatLayoutEncoder.start()

        val logcatAppender = LogcatAppender()
        logcatAppender.context = lc
        logcatAppender.encoder = logcatLayoutEncoder
        logcatAppender.start()

        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        val root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger
        // ALL lets every level through to both appenders.
        root.level = Level.toLevel("ALL")
        root.addAppender(rollingFileAppender)
        root.addAppender(logcatAppender)
    }
}
