/*
 * Tests LocationProvider alone, without the service or server. The provider is started directly,
 * and every position it broadcasts with flags 2 on the package-named action is collected in
 * published. Tests feed fixes with host.fix, move the clock with host.advance and read the GPS
 * request interval. Together these check both what passes the filters and how often updates are
 * requested.
 */
package ru.rallerel.gelios.tracker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ru.rallerel.gelios.tracker.TrackerTestCase;
import ru.rallerel.gelios.tracker.core.model.Position;

/** LocationProvider's filters (job 5): accuracy and bad signal, SOS, parking. */
public class LocationProviderTest extends TrackerTestCase {

    private final List<Position> published = new ArrayList<>();

    @Before
    public void startProvider() {
        host.grantLocation();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts with flags exactly 2 are collected; other flags on the same
                // action are ignored.
                if (intent.getFlags() == 2) published.add(intent.getParcelableExtra("position"));
            }
        }, new IntentFilter(host.app.getPackageName()));
        new LocationProvider(host.app).onStart();
    }

    /**
     * Reads the latest GPS request's interval, because each change adds a request; e.g. 3000 ms
     * normally, 30000 after an inaccurate fix.
     */
    private long interval() {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        List<android.location.LocationRequest> requests = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
        return requests.get(requests.size() - 1).getIntervalMillis();
    }

    /**
     * Sends flags 1 with the SOS time, then advances 4 s so the provider handles it before the
     * next fix.
     */
    private void sos(long time) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(host.app.getPackageName()).setFlags(1).putExtra("sos", time));
        host.advance(Duration.ofSeconds(4));
    }

    // job 5: accuracy and bad-signal filters
    @Test
    public void inaccurateFixesAreDroppedAndSlowTheUpdates() {
        assertEquals(3000, interval());
        // An 80 m fix is dropped and slows requests to 30 s; after 31 s a 30 m fix passes and
        // restores 3000 ms.
        host.fix(55.75, 37.61, 20, 80);
        assertTrue(published.isEmpty());
        assertEquals(30_000, interval());
        host.advance(Duration.ofSeconds(31));
        host.fix(55.75, 37.61, 20, 30);
        assertEquals(1, published.size());
        assertEquals(3000, interval());
    }

    // job 5: the provider switched off and on again does not end the positions
    @Test
    public void providerSwitchKeepsPositionsComing() {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.pump();
        host.fix(55.75, 37.61, 20, 5);
        assertEquals(1, published.size());
    }

    // jobs 5 and 11: the SOS accuracy and its timeout
    @Test
    public void sosTakesAFixOf100mOrAnyAfterTwoMinutes() {
        host.fix(55.75, 37.61, 20, 5);
        sos(System.currentTimeMillis());
        // 300 m is rejected even under SOS, but 80 m, which the normal filter drops, is accepted
        // and marked.
        host.fix(55.75, 37.61, 20, 300);
        assertEquals(1, published.size());
        host.advance(Duration.ofSeconds(4));
        host.fix(55.75, 37.61, 20, 80);
        assertEquals(2, published.size());
        assertTrue(published.get(1).isSos());
        // An SOS 130 s old is past the two-minute limit, so any accuracy is accepted.
        sos(System.currentTimeMillis() - 130_000);
        host.fix(55.75, 37.61, 20, 300);
        assertEquals(3, published.size());
        assertTrue(published.get(2).isSos());
    }

    // job 5: parking filter
    @Test
    public void parkingAfterTwoStillMinutesUntilMoved() {
        // The fix is dated 119 s ago with speed 0, so after the 1.1 s wait and the 4 s advance
        // more than 120 s of standing still have passed.
        host.fix(55.75, 37.61, 0, 5, System.currentTimeMillis() - 119_000);
        assertEquals(1, published.size());
        host.waitFor(() -> false, 1100);
        host.advance(Duration.ofSeconds(4));
        // About 1 m away (0.00001 degrees) still counts as standing: the fix is published, parking
        // starts and the interval becomes 20 s.
        host.fix(55.75001, 37.61, 0, 4);
        assertEquals(20_000, interval());
        assertEquals(2, published.size());
        host.advance(Duration.ofSeconds(21));
        // While parked, a fix back at the start is not published.
        host.fix(55.75, 37.61, 0, 5);
        assertEquals(2, published.size());
        host.advance(Duration.ofSeconds(21));
        // 0.002 degrees of latitude is about 220 m, which ends parking: the interval returns to
        // 3000 ms and the fix is published without the SOS mark.
        host.fix(55.752, 37.61, 0, 5);
        assertEquals(3000, interval());
        assertEquals(3, published.size());
        assertFalse(published.get(2).isSos());
    }
}
