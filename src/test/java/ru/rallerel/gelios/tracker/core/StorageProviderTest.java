/*
 * Tests StorageProvider alone. Each test stores positions or sends answer broadcasts with flags 8
 * on the package-named action, pumps the looper so the provider handles them, then checks the
 * Realm store. Position arrays the provider broadcasts with flags 4 are collected in batches, so
 * the black-box test can see what goes out next.
 */
package ru.rallerel.gelios.tracker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ru.rallerel.gelios.tracker.TrackerTestCase;
import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;

/** StorageProvider's handling of the network answers (jobs 6 and 7). */
public class StorageProviderTest extends TrackerTestCase {

    /**
     * One hour ago in epoch seconds; positions use t, t + 1, ... so each has its own time.
     */
    private final long t = System.currentTimeMillis() / 1000 - 3600;
    private final List<Parcelable[]> batches = new ArrayList<>();

    @Before
    public void startProvider() {
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only flag-4 broadcasts that carry a positions extra are kept, oldest batch
                // first.
                if (intent.getFlags() == 4 && intent.hasExtra("positions")) batches.add(intent.getParcelableArrayExtra("positions"));
            }
        }, new IntentFilter(host.app.getPackageName()));
        new StorageProvider(host.app, true).onStart();
    }

    private void answer(Intent intent) {
        // Pumping after the broadcast lets the provider finish before the test reads the store.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(intent.setAction(host.app.getPackageName()).setFlags(8));
        host.pump();
    }

    private long count(boolean sent) {
        return Realm.getDefaultInstance().where(Position.class).equalTo("isSend", sent).count();
    }

    // job 6
    @Test
    public void positionAnswerMarksOrDeletes() {
        store(position(t, false), position(t + 1, false));
        // Status 1 marks the position at t as sent; the status 0 answer for t + 1 then removes
        // that position, leaving one.
        answer(new Intent().putExtra("type", "position").putExtra("timePosition", t).putExtra("status", 1));
        assertTrue(Realm.getDefaultInstance().where(Position.class).equalTo("time", t).findFirst().isSend());
        answer(new Intent().putExtra("type", "position").putExtra("timePosition", t + 1).putExtra("status", 0));
        assertEquals(1, Realm.getDefaultInstance().where(Position.class).count());
    }

    // job 9: a server message delivered twice is stored once, and later ones still arrive
    @Test
    public void repeatedServerMessageIsStoredOnce() {
        // Time t arrives twice and t + 1 once; two messages must remain, one per distinct time.
        for (long time : new long[]{t, t, t + 1}) {
            answer(new Intent().putExtra("type", "readMessage").putExtra("timeMessage", time).putExtra("text", "hi"));
        }
        assertEquals(2, Realm.getDefaultInstance().where(TextMessage.class).count());
    }

    // job 7
    @Test
    public void blackBoxCountMarksTheOldestAndSendsTheRest() {
        for (int i = 0; i < 30; i++) store(position(t + i, false));
        // An answer for 20 positions from t marks t to t + 19 as sent and leaves t + 20 to t + 29
        // unsent; the provider then broadcasts those 10, starting at t + 20.
        answer(new Intent().putExtra("type", "blackBox").putExtra("timeFirstPosition", t).putExtra("countPositions", 20));
        assertEquals(20, count(true));
        assertEquals(10, count(false));
        assertEquals(0, Realm.getDefaultInstance().where(Position.class).equalTo("isSend", false).lessThan("time", t + 20).count());
        Parcelable[] next = batches.get(batches.size() - 1);
        assertEquals(10, next.length);
        assertEquals(t + 20, ((Position) next[0]).getTime());
    }
}
