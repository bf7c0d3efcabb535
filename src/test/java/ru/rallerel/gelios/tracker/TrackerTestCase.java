/*
 * Base class for the app tests. Before each test it routes RxJava's main-thread and computation
 * schedulers onto the Robolectric main looper, clears settings to a fixed device id 4242 and
 * empties stored positions and messages. After each test it stops services and the server and
 * resets static state. Subclasses bring up the test server and activity with startServer,
 * launchTracking or session, then observe results through serverLog, serverSaw and the Realm
 * store. The shared LOOPER scheduler is what lets host.advance drive every Rx timer.
 */
package ru.rallerel.gelios.tracker;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

import stubs.TrackerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;

import rx.Scheduler;
import rx.Subscription;
import rx.android.plugins.RxAndroidPlugins;
import rx.android.plugins.RxAndroidSchedulersHook;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.plugins.RxJavaHooks;

/**
 * The app under Robolectric with a fresh store and settings; timers run on the main looper, so
 * host.advance moves them. startServer starts the tracking-server stand-in and points the settings
 * at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ToastWithView.class, AppHost.MediaStoreDecodes.class})
public abstract class TrackerTestCase {
    protected AppHost host;
    protected TrackerServer server;
    // Autoflushing PrintStream target for the server log, kept for the whole test so serverLog
    // sees every line, including the logins counted with split.
    private final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();

    @Before
    public void setUpApp() {
        // RxAndroidPlugins rejects a second schedulers hook, so it is reset first in case an
        // earlier test left one registered.
        RxAndroidPlugins.getInstance().reset();
        RxAndroidPlugins.getInstance().registerSchedulersHook(new RxAndroidSchedulersHook() {
            @Override
            public Scheduler getMainThreadScheduler() {
                return LOOPER;
            }
        });
        // AndroidSchedulers caches its main-thread scheduler once built; resetting makes it ask
        // the new hook.
        AndroidSchedulers.reset();
        // Computation work such as interval and timer also lands on the main looper, where
        // host.advance moves it.
        RxJavaHooks.setOnComputationScheduler(s -> LOOPER);
        host = new AppHost();
        MainPref.INSTANCE.clear();
        // Tests look for this id in the server log, e.g. "login: device 4242".
        MainPref.INSTANCE.setUniqueId("4242");
        // Positions and messages are deleted so each test starts from an empty store whatever a
        // previous test left.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.where(Position.class).findAll().deleteAllFromRealm();
            realm.where(TextMessage.class).findAll().deleteAllFromRealm();
        });
    }

    /** Runs on the main looper and reads its clock, which host.advance moves. */
    private static final Scheduler LOOPER = new Scheduler() {
        // Delegating to a scheduler built on the main looper keeps every action on the main
        // thread; only the clock is replaced.
        private final Scheduler main = AndroidSchedulers.from(Looper.getMainLooper());

        @Override
        public Worker createWorker() {
            // Each worker forwards scheduling to a main-looper worker but reports SystemClock
            // time, so Rx logic that consults now(), such as periodic rescheduling, agrees with
            // the delays the looper runs.
            Worker worker = main.createWorker();
            return new Worker() {
                @Override
                public Subscription schedule(Action0 action) {
                    return worker.schedule(action);
                }

                @Override
                public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
                    return worker.schedule(action, delayTime, unit);
                }

                @Override
                public long now() {
                    return SystemClock.uptimeMillis();
                }

                @Override
                public void unsubscribe() {
                    worker.unsubscribe();
                }

                @Override
                public boolean isUnsubscribed() {
                    return worker.isUnsubscribed();
                }
            };
        }

        @Override
        public long now() {
            return SystemClock.uptimeMillis();
        }
    };

    @After
    public void tearDownApp() throws Exception {
        // Services are destroyed before the server closes, and the 100 ms wait lets queued work
        // finish while the hooks still point at the looper.
        host.destroyServices();
        if (server != null) server.close();
        host.waitFor(() -> false, 100);
        RxJavaHooks.reset();
        RxAndroidPlugins.getInstance().reset();
        AndroidSchedulers.reset();
        // LocalBroadcastManager holds a static singleton tied to the old application and its
        // receivers; clearing it gives the next test a fresh one.
        reset(LocalBroadcastManager.class, "mInstance", null);
        // NotifyService keeps this static value across tests, so it is put back to 0.
        reset(NotifyService.class, "lastTimestamp", 0L);
    }

    // Works only on static fields, since Field.set gets a null target; a wrong name throws
    // NoSuchFieldException and fails the teardown.
    private static void reset(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void startServer() throws IOException {
        // The real port is read back from the server after start rather than assumed; received
        // photos go under the app cache in photos, where the camera test reads them.
        server = new TrackerServer(0, new PrintStream(serverOut, true), new File(host.app.getCacheDir(), "photos"));
        server.start();
        MainPref.INSTANCE.setHost("127.0.0.1");
        MainPref.INSTANCE.setPort(server.getPort());
    }

    protected String serverLog() {
        return serverOut.toString();
    }

    // Polls the log for up to 10 s and returns false on timeout, so callers wrap it in assertTrue.
    protected boolean serverSaw(String text) {
        return host.waitFor(() -> serverLog().contains(text), 10_000);
    }

    /** The activity started with tracking (and the black box) on, as a user left them. */
    protected MainActivity launchTracking(boolean blackBox) {
        // Permission is granted and both switches are saved before launch, so the activity finds
        // them already set.
        host.grantLocation();
        MainPref.INSTANCE.setSwitchService(true);
        MainPref.INSTANCE.setSwitchBlackBox(blackBox);
        return host.launch();
    }

    /** Tracking on against the server stand-in, logged in after the first fix. */
    protected MainActivity session(boolean blackBox) throws IOException {
        startServer();
        MainActivity activity = launchTracking(blackBox);
        // With nothing stored, login waits for a first fix, as serviceWaitsForAFreshFixThenLogsIn
        // shows.
        host.fix(55.75, 37.61, 20, 5);
        assertTrue(serverSaw("login"));
        return activity;
    }

    // Time is in epoch seconds; every position sits at the same place, so only time and the sent
    // flag tell them apart.
    protected static Position position(long time, boolean sent) {
        Position position = new Position();
        position.setTime(time);
        position.setLatitude(55.7);
        position.setLongitude(37.6);
        position.setSend(sent);
        return position;
    }

    protected static void store(Object... objects) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            // All objects go in one transaction; each must be a RealmObject, otherwise the cast
            // throws and the transaction is cancelled.
            for (Object o : objects) realm.copyToRealmOrUpdate((io.realm.RealmObject) o);
        });
    }
}
