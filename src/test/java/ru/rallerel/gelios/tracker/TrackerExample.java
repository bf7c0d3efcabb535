package ru.rallerel.gelios.tracker;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.rallerel.gelios.tracker.core.model.TextMessage;

/**
 * Runs the app under Robolectric against a tracking server on this machine (start stubs/TrackerServer.java
 * first): mvn test -Dtest=TrackerExample [-Dport=20209] [-Dseconds=60]
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

    @Test
    public void run() throws Exception {
        // Integer.getInteger returns the default both when the property is absent and when it is
        // not a number, so -Dport=abc still uses 20209.
        int port = Integer.getInteger("port", 20209);
        int seconds = Integer.getInteger("seconds", 60);
        AppHost host = new AppHost();
        host.grantLocation();
        MainActivity activity = host.launch();

        // settings: a custom destination at this machine, then tracking on
        MainPref.INSTANCE.setPort(port);
        ((Spinner) activity.findViewById(R.id.direct_spinner)).setSelection(1);
        // Pumping lets the dialog opened by the spinner selection appear before
        // ShadowDialog.getLatestDialog reads it; the typed host only takes effect through the
        // positive button.
        host.pump();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.uniqueId)).setText("127.0.0.1");
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
        ((Switch) activity.findViewById(R.id.switch_tracker)).performClick();
        host.pump();
        System.out.println("device id " + MainPref.INSTANCE.getUniqueId() + ", sending to 127.0.0.1:" + port);

        // a drive north at 30 m/s, one fix a second
        double latitude = 55.75;
        for (int s = 1; s <= seconds; s++) {
            // 0.00027 degrees of latitude is about 30 m (one degree is roughly 111 km), so one
            // step per fix matches 30 m/s.
            latitude += 0.00027;
            host.fix(latitude, 37.61, 30, 5);
            // A condition that never holds makes waitFor run to its 1000 ms limit, giving
            // background sending time before the looper clock is moved by the same second.
            host.waitFor(() -> false, 1000);
            host.advance(java.time.Duration.ofSeconds(1));
            // With the default 60 this prints at s = 10, 20, ... 60; with -Dseconds=25 at 10, 20
            // and 25.
            if (s % 10 == 0 || s == seconds) print(activity);
        }
    }

    /**
     * Builds one console line of the last-position fields in layout order and the status box
     * state, then one line per chat message taken from the list adapter.
     */
    private static void print(MainActivity activity) {
        StringBuilder screen = new StringBuilder("screen: last position");
        for (int id : new int[]{R.id.text_time, R.id.text_latitude, R.id.text_longitude, R.id.text_altitude, R.id.text_speed, R.id.text_course}) {
            screen.append(' ').append(((TextView) activity.findViewById(id)).getText());
        }
        screen.append("; status box ").append(((CheckBox) activity.findViewById(R.id.cb_status)).isChecked() ? "connected" : "not connected");
        ListView list = activity.findViewById(R.id.msgListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextMessage m = (TextMessage) list.getAdapter().getItem(i);
            screen.append("\n  chat ").append(m.getType()).append(": ").append(m.getText()).append(m.isDelivered() ? " (delivered)" : "");
        }
        System.out.println(screen);
    }
}
