/*
 * Tests what the app does on its own side of startup. It writes a daily log file and makes a
 * device id once, then keeps it. It records the newest session status that arrives by local
 * broadcast. Its receivers react to boot and to app updates. It also checks two library helpers:
 * the batch preference edit and the checkbox observable. Broadcasts are delivered by running the
 * main looper, and started services are read from the Robolectric start queue.
 */
package ru.rallerel.gelios.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;

import com.chibatching.kotpref.KotprefExtentionsKt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import ru.rallerel.gelios.tracker.core.MainService;

import rx.Observable;
import rx.Subscription;

/** Start of the app, the receivers and the library calls that ship with it. */
public class AppStartTest extends TrackerTestCase {

    // job 1: daily log files, a device id made once and kept, NotifyService on local broadcasts
    @Test
    public void appStartsLoggingIdAndNotifyService() {
        // The log name is today's date as year-month-day plus ".log". The file may be in the
        // internal or the external files directory, so either one passes.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        File external = host.app.getExternalFilesDir(null);
        assertTrue(new File(host.app.getFilesDir(), day + ".log").exists() || new File(external, day + ".log").exists());

        // Clearing the preferences removes the stored id, so the next onCreate has to make a new
        // one.
        MainPref.INSTANCE.clear();
        ((MainApp) host.app).onCreate();
        String id = MainPref.INSTANCE.getUniqueId();
        // The id must parse as a decimal int below 0x0FFFFFFF (268435455). An id that is not
        // numeric fails here with NumberFormatException.
        assertTrue(Integer.parseInt(id) < 0x0FFFFFFF);
        ((MainApp) host.app).onCreate();
        // A second onCreate must keep the existing id, not replace it.
        assertEquals(id, MainPref.INSTANCE.getUniqueId());

        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(host.app.getPackageName()).setFlags(8)
                .putExtra("session", "opened").putExtra("timestamp", 5L));
        // Running the looper delivers the broadcast and starts any service it asks for, so the
        // status is stored before the check.
        host.pump();
        assertTrue(MainPref.INSTANCE.getNetworkStatus());
    }

    // job 15: NotifyService keeps the newest session status and ignores older ones
    @Test
    public void olderSessionStatusIsIgnored() {
        // Sequence: "opened" at 2000 sets the status to true. "closed" at 1000 is older and is
        // dropped, so the status stays true. "closed" at 3000 is newer and turns it false.
        send("opened", 2000);
        send("closed", 1000);
        assertTrue(MainPref.INSTANCE.getNetworkStatus());
        send("closed", 3000);
        assertFalse(MainPref.INSTANCE.getNetworkStatus());
        // A screen launched afterwards reads the stored false into its status checkbox.
        assertFalse(((CheckBox) host.launch().findViewById(R.id.cb_status)).isChecked());
    }

    private void send(String session, long timestamp) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(host.app.getPackageName()).setFlags(8)
                .putExtra("session", session).putExtra("timestamp", timestamp));
        host.pump();
    }

    // job 17: boot starts the service with the saved settings, or sends it a stop when tracking is off
    @Test
    public void bootStartsOrStopsTheService() {
        MainPref.INSTANCE.setSwitchService(true);
        MainPref.INSTANCE.setHost("tracker.local");
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "android.intent.action.REBOOT", "android.intent.action.QUICKBOOT_POWERON"}) {
            host.app.sendBroadcast(new Intent(action));
            // Only the looper is run, not host.pump(). pump() would take the start intent off the
            // queue and start the service, leaving nothing for the next line to inspect.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // getNextStartedService removes the intent it returns. Each loop pass therefore sees
            // the start caused by that pass's own broadcast, with the saved host and the id 4242.
            Intent start = shadowOf(host.app).getNextStartedService();
            assertEquals(MainService.class.getName(), start.getComponent().getClassName());
            assertEquals("tracker.local", start.getStringExtra("host"));
            assertEquals("4242", start.getStringExtra("uid"));
        }
        MainPref.INSTANCE.setSwitchService(false);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With tracking off, the receiver still sends MainService a start command, but this one
        // carries stop=true.
        assertTrue(shadowOf(host.app).getNextStartedService().getBooleanExtra("stop", false));
    }

    // job 18: an app update does the same
    @Test
    public void updateStartsOrStopsTheService() {
        MainPref.INSTANCE.setSwitchService(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The package-replaced broadcast must produce the same start intent, carrying the saved
        // id, that boot does.
        assertEquals("4242", shadowOf(host.app).getNextStartedService().getStringExtra("uid"));
        MainPref.INSTANCE.setSwitchService(false);
        host.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(host.app).getNextStartedService().getBooleanExtra("stop", false));
    }

    // job 21: bulk commits all its edits, or none when the block throws
    @Test
    public void bulkCommitsAllOrNothing() {
        // The Java lambda returns Unit.INSTANCE because bulk takes a Kotlin function that returns
        // Unit.
        KotprefExtentionsKt.bulk(MainPref.INSTANCE, pref -> {
            pref.setHost("a.local");
            pref.setPort(1);
            return Unit.INSTANCE;
        });
        assertEquals("a.local", MainPref.INSTANCE.getHost());
        assertEquals(1, MainPref.INSTANCE.getPort());
        try {
            // The block sets "b.local" and then throws. The exception comes out of bulk, and the
            // check below proves the edit was never committed.
            KotprefExtentionsKt.bulk(MainPref.INSTANCE, pref -> {
                pref.setHost("b.local");
                throw new IllegalStateException("cancel");
            });
        } catch (IllegalStateException expected) {
        }
        assertEquals("a.local", MainPref.INSTANCE.getHost());
    }

    // job 21: one item per checked change, and the listener is released on unsubscribe
    @Test
    public void checkedChangesEmitUntilUnsubscribed() {
        CheckBox box = new CheckBox(host.app);
        List<Void> items = new ArrayList<>();
        // Each change of the checked state emits one item, which is null because the type is Void.
        // The two changes, true and then false, give a count of 2.
        Subscription subscription = Observable.create(new ViewCheckOnSubscribe(box)).subscribe(items::add);
        box.setChecked(true);
        box.setChecked(false);
        assertEquals(2, items.size());
        subscription.unsubscribe();
        // Pumping lets any release posted to the main looper run before the check.
        host.pump();
        // Reflection reads the private listener field of the widget. Null means unsubscribing left
        // no listener attached to the checkbox.
        assertNull(ReflectionHelpers.getField(box, "mOnCheckedChangeListener"));
    }
}
