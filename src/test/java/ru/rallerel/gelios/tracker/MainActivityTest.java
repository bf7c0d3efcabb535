/*
 * Drives a launched MainActivity through Robolectric, one user action at a time. It covers tabs
 * and swipes, the tracking switch, the SOS menu item, the device-id and host dialogs, and the
 * interval and destination spinners. Each test checks the visible effect together with what lies
 * behind it: preferences, intents queued for MainService, toasts, the wake lock and the interval
 * of location requests. After most actions host.pump() runs the main looper and starts queued
 * services. Without that step, dialogs, menus and services would not yet reflect the action.
 */
package ru.rallerel.gelios.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import ru.rallerel.gelios.tracker.core.MainService;

/** The main screen: tabs, switches, dialogs and spinners. */
public class MainActivityTest extends TrackerTestCase {

    // job 2
    @Test
    public void fourTabsAndTitleFollowsTab() {
        MainActivity activity = host.launch();
        TabHost tabHost = activity.findViewById(R.id.tabHost);
        String[] tags = {"tab_last_location", "tab_messages", "tab_history", "tab_settings"};
        String[] titles = {"Last location", "Messages", "History", "Settings"};
        // At launch the action bar shows the first tab's title.
        assertEquals(titles[0], activity.getSupportActionBar().getTitle());
        // The loop walks from the last tab down to the first. Every setCurrentTab is then a real
        // change, and TabHost ignores a call for the tab that is already current. Starting at 0
        // would skip one title check.
        for (int i = 3; i >= 0; i--) {
            assertNotNull(shadowOf(tabHost).getSpecByTag(tags[i]));
            tabHost.setCurrentTab(i);
            assertEquals(titles[i], activity.getSupportActionBar().getTitle());
        }
    }

    // job 2: a fling to the left moves to the next tab, to the right back; SOS shows on the messages tab only
    @Test
    public void flingMovesBetweenTabsAndSosShowsOnMessages() {
        MainActivity activity = host.launch();
        TabHost tabHost = activity.findViewById(R.id.tabHost);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sos).isVisible());
        // A swipe from x 600 to x 50 moves left, so it should move from tab 0 to tab 1.
        fling(activity, 600, 50);
        assertEquals(1, tabHost.getCurrentTab());
        // Pumping lets the menu refresh queued on the main looper run, so SOS visibility matches
        // the messages tab.
        host.pump();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sos).isVisible());
        // A swipe to the right returns to tab 0.
        fling(activity, 50, 600);
        assertEquals(0, tabHost.getCurrentTab());
    }

    /**
     * Builds a gesture from down, move and up at a fixed y of 300. For 600 to 50 it crosses 550 px
     * in 20 ms, fast enough for a gesture detector to treat it as a fling and not a tap.
     */
    private static void fling(MainActivity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    // job 3: on starts the service with the settings, off sends it a stop that frees its wake lock; without permission it falls back off
    @Test
    public void trackingSwitchStartsAndStopsTheService() {
        MainActivity activity = host.launch();
        Switch tracker = activity.findViewById(R.id.switch_tracker);
        // Without location permission, the click is undone: the switch goes back off, a toast
        // explains why and the preference stays false.
        tracker.performClick();
        assertFalse(tracker.isChecked());
        assertEquals("Location permission rejected", ShadowToast.getTextOfLatestToast());
        assertFalse(MainPref.INSTANCE.getSwitchService());

        host.grantLocation();
        tracker.performClick();
        // peek leaves the intent in the queue, so the pump below still starts the service with it.
        Intent start = shadowOf(host.app).peekNextStartedService();
        assertEquals(MainService.class.getName(), start.getComponent().getClassName());
        assertEquals("4242", start.getStringExtra("uid"));
        assertEquals(MainPref.INSTANCE.getHost(), start.getStringExtra("host"));
        assertEquals("Service started", ShadowToast.getTextOfLatestToast());
        host.pump();
        assertNotNull(host.service(MainService.class));
        // AppHost keeps one controller per service class, so this second command reaches the same
        // MainService instance.
        host.app.startService(start); // a second start command, as a changed setting sends
        host.pump();
        // The latest wake lock created must be held while tracking runs.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        tracker.performClick();
        assertTrue(shadowOf(host.app).peekNextStartedService().getBooleanExtra("stop", false));
        assertEquals("Service stopped", ShadowToast.getTextOfLatestToast());
        // The stop makes MainService call stopSelf. AppHost then destroys it, and service()
        // returns null.
        host.pump();
        assertEquals(null, host.service(MainService.class));
        // Wake locks are reference-counted by default. This check therefore also proves that the
        // two start commands did not leave an extra acquire that one release would fail to undo.
        assertFalse(lock.isHeld());
    }

    // job 11: SOS with tracking off only warns
    @Test
    public void sosWithTrackingOffWarns() {
        MainActivity activity = host.launch();
        shadowOf(activity).clickMenuItem(R.id.action_sos);
        assertEquals("Switch tracking on to send SOS", ShadowToast.getTextOfLatestToast());
    }

    // job 12: the id dialog refuses an empty id; a new one is saved, shown and sent to the service
    @Test
    public void deviceIdDialogSavesANewId() {
        MainActivity activity = launchTracking(false);
        TextView id = activity.findViewById(R.id.text_device_id);
        assertEquals("4242", id.getText().toString());
        // Clicking the shown id opens the dialog, and pumping lets it appear before it is looked
        // up.
        id.performClick();
        host.pump();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.uniqueId)).setText("");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // An empty id does not close the dialog.
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.uniqueId)).setText("777");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("777", MainPref.INSTANCE.getUniqueId());
        assertEquals("777", id.getText().toString());
        // A saved id also sends a new start command to the service, carrying the new id.
        assertEquals("777", shadowOf(host.app).getNextStartedService().getStringExtra("uid"));
    }

    // job 13: the interval is stored and the running service asks for fixes at that interval
    @Test
    public void intervalSpinnerRestartsLocationUpdates() {
        MainActivity activity = launchTracking(false);
        ((Spinner) activity.findViewById(R.id.interval_spinner)).setSelection(2);
        host.pump();
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("i_update", -1));
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        List<android.location.LocationRequest> requests = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
        // The check uses the last request, which is the one made after the change.
        assertEquals(30_000, requests.get(requests.size() - 1).getIntervalMillis());
    }

    // job 14: a custom destination asks for a host; tracking stays off and disabled until one is set
    @Test
    public void customDestinationAsksForHost() {
        MainActivity activity = launchTracking(false);
        Switch tracker = activity.findViewById(R.id.switch_tracker);
        assertTrue(tracker.isChecked());
        Spinner destination = activity.findViewById(R.id.direct_spinner);
        // Index 1 is the custom destination. Choosing it turns tracking off and disables the
        // switch until a host is entered.
        destination.setSelection(1);
        host.pump();
        assertEquals("custom", MainPref.INSTANCE.getHostingSelected());
        assertFalse(tracker.isChecked());
        assertFalse(tracker.isEnabled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // An empty host does not close the dialog. The host field reuses the id "uniqueId".
        host.pump();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.uniqueId)).setText("tracker.local");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("tracker.local", MainPref.INSTANCE.getHost());
        assertEquals("tracker.local", ((TextView) activity.findViewById(R.id.text_direct_ip)).getText().toString());
        // Once a host is saved, it is shown and the switch can be used again.
        assertTrue(tracker.isEnabled());

        // Returning to index 0 restores the default host and hides the custom host row.
        destination.setSelection(0);
        host.pump();
        assertEquals(MainPref.INSTANCE.getDefaultHost(), MainPref.INSTANCE.getHost());
        assertEquals(View.GONE, activity.findViewById(R.id.ip_container).getVisibility());
    }
}
