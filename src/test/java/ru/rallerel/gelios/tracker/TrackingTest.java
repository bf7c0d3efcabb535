/*
 * End-to-end tests that start the real activity and service against the test server and check each
 * tracking job through the server log, the Realm store and the views. Each test prepares stored
 * data or settings, launches through the base class, then drives time with host.advance and GPS
 * with host.fix. Effects are awaited with waitFor or serverSaw because sending happens away from
 * the test thread. Helpers read message status, search views, fake the network and serve a media
 * row without a path.
 */
package ru.rallerel.gelios.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ru.rallerel.gelios.tracker.core.LoggerService;
import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;

/** The tracking jobs end to end: activity, MainService and the providers against the server stand-in. */
public class TrackingTest extends TrackerTestCase {

    /**
     * Epoch seconds, the unit stored positions and messages use; e.g. now() - 60 is one minute
     * ago.
     */
    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    private Realm db() {
        return Realm.getDefaultInstance();
    }

    // job 4: providers start; with no fix and nothing stored, one fresh fix comes first, then the login
    @Test
    public void serviceWaitsForAFreshFixThenLogsIn() throws Exception {
        startServer();
        launchTracking(false);
        assertNotNull(host.service(LoggerService.class));
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // A pending-intent location request shows the providers asked for updates.
        assertFalse(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());
        // A never-true condition just lets 300 ms pass; the log must still lack any login, because
        // no fix has arrived and the store is empty.
        host.waitFor(() -> false, 300);
        assertFalse(serverLog().contains("login"));
        host.fix(55.75, 37.61, 20, 5);
        assertTrue(serverSaw("login: device 4242"));
    }

    // job 4: the last GPS fix, else the stored position, starts the session without waiting
    @Test
    public void serviceStartsFromLastFixOrStoredPosition() throws Exception {
        startServer();
        // A sent position one minute old is the only starting point; no fix is given, yet login
        // must follow.
        store(position(now() - 60, true));
        launchTracking(false);
        assertTrue(serverSaw("login: device 4242"));
    }

    // jobs 5 and 6: a published position is shown, sent, stored and marked sent by its answer
    @Test
    public void positionsAreShownSentStoredAndMarked() throws Exception {
        MainActivity activity = session(true);
        host.advance(Duration.ofSeconds(4));
        host.fix(55.76, 37.61, 20, 5);
        // The server prints speed as a double, so 20 appears as 20.0.
        assertTrue(serverSaw("lat 55.76 lon 37.61 speed 20.0"));
        assertEquals("55.76", ((TextView) activity.findViewById(R.id.text_latitude)).getText().toString());
        // Of the two fixes, exactly one stored position must end up marked sent.
        assertTrue(host.waitFor(() -> db().where(Position.class).equalTo("isSend", true).count() == 1, 5000));
    }

    // job 7: old positions go, unsent ones leave 20 at a time, the counters follow
    @Test
    public void blackBoxSendsBatchesAndCounts() throws Exception {
        startServer();
        // 25 unsent positions one second apart from an hour ago, plus one 25 hours old that
        // start-up must drop, so 25 remain.
        long t = now() - 3600;
        for (int i = 0; i < 25; i++) store(position(t + i, false));
        store(position(now() - 25 * 3600, false));
        MainActivity activity = launchTracking(true);
        host.advance(Duration.ofSeconds(1));
        assertEquals(25, db().where(Position.class).count());
        assertEquals("25", ((TextView) activity.findViewById(R.id.text_blackbox_counter)).getText().toString());
        assertTrue(serverSaw("login"));
        // Twenty seconds let the black box run: the first batch starts at t with 20 positions, the
        // next at t + 20 with the remaining 5.
        host.advance(Duration.ofSeconds(20));
        assertTrue(serverSaw("black box " + t + ": 20 positions"));
        assertTrue(serverSaw("black box " + (t + 20) + ": 5 positions"));
        assertTrue(host.waitFor(() -> db().where(Position.class).equalTo("isSend", false).count() == 0, 5000));
        // Ten more seconds refresh the counters: 25 sent, 0 left in the black box.
        host.advance(Duration.ofSeconds(10));
        assertEquals("25", ((TextView) activity.findViewById(R.id.text_messages_counter)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.text_blackbox_counter)).getText().toString());
    }

    // job 8: Send stores and sends the text, which shows as sending, then sent; empty text sends nothing
    @Test
    public void chatMessageIsSentAndMarked() throws Exception {
        MainActivity activity = session(false);
        EditText edit = activity.findViewById(R.id.messageEditText);
        // Send with empty text must store nothing.
        activity.findViewById(R.id.sendMessageButton).performClick();
        host.pump();
        assertEquals(0, db().where(TextMessage.class).count());
        // A semicolon and a newline must reach the server unchanged.
        edit.setText("hello; server\nsecond line");
        activity.findViewById(R.id.sendMessageButton).performClick();
        host.pump();
        ListView list = activity.findViewById(R.id.msgListView);
        assertEquals(1, list.getAdapter().getCount());
        // The input field is cleared after a send.
        assertEquals("", edit.getText().toString());
        assertTrue(serverSaw(": hello; server\nsecond line"));
        assertTrue(host.waitFor(() -> status(list, 0).equals("sent"), 5000));
        assertFalse(((TextView) activity.findViewById(R.id.current_date)).getText().toString().isEmpty());
    }

    // job 8: an undelivered message is sent again by the minute loop
    @Test
    public void undeliveredMessageIsResent() throws Exception {
        TextMessage message = new TextMessage();
        // Stored before launch as an undelivered client message 100 s old, so the list shows it as
        // sending.
        message.setTime(now() - 100);
        message.setType("client");
        message.setText("left over");
        store(message);
        startServer();
        MainActivity activity = launchTracking(false);
        assertEquals("sending", status(activity.findViewById(R.id.msgListView), 0));
        host.fix(55.75, 37.61, 20, 5);
        assertTrue(serverSaw("login"));
        // The resend runs on a minute loop, so 60 s after login the text reaches the server.
        host.advance(Duration.ofSeconds(60));
        assertTrue(serverSaw(": left over"));
        assertTrue(host.waitFor(() -> db().where(TextMessage.class).equalTo("delivered", true).count() == 1, 5000));
    }

    /**
     * Builds a fresh row through the adapter with no recycled view and reads its status text, such
     * as sending, sent or received.
     */
    private static String status(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_status)).getText().toString();
    }

    // job 9: a server message is acknowledged, stored, listed and notified
    @Test
    public void serverMessageArrives() throws Exception {
        MainActivity activity = session(false);
        server.sendMessage("come back");
        // Once the tracker acknowledges, the message must be stored with type server and shown as
        // received.
        assertTrue(serverSaw("tracker acknowledged message"));
        ListView list = activity.findViewById(R.id.msgListView);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        assertEquals("server", db().where(TextMessage.class).findFirst().getType());
        assertEquals("received", status(list, 0));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The text is read from the notification posted under id 777.
        assertEquals("come back", shadowOf(shadowOf(nm).getNotification(777)).getContentText());
    }

    // job 10: a camera photo, taken while the screen is recreated, is stored, scaled to 512 px on its short side, sent in parts and marked delivered
    @Test
    public void cameraPhotoIsSentInParts() throws Exception {
        MainActivity activity = session(false);
        host.grant(Manifest.permission.CAMERA);
        // on a device the public DCIM folder lies in the external storage; Robolectric keeps them apart
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // Registering an activity for ACTION_IMAGE_CAPTURE gives the capture intent something to
        // resolve to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.findViewById(R.id.attachPhotoButton).performClick();
        host.pump();
        ListView menu = find(shadowOf(host.app).getLatestPopupWindow().getContentView(), ListView.class);
        // Item 0 of the popup list starts the camera capture checked below.
        menu.performItemClick(null, 0, 0);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Random noise in the top 200 rows keeps the JPEG above one 32767-byte part, and the fixed
        // seed keeps its size the same on every run.
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        int[] noise = new java.util.Random(1).ints(1600 * 200).toArray();
        picture.setPixels(noise, 0, 1600, 0, 0, 1600, 200);
        // The picture is written to the file the activity chose, as a camera app would.
        try (FileOutputStream out = new FileOutputStream(activity.getPhotoFile())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Recreating the screen before the result arrives checks that the photo path survives the
        // new activity.
        activity = host.screen.recreate().get();
        // the new screen restarts the service, which logs in again
        assertTrue(host.waitFor(() -> serverLog().split("login").length == 3, 10_000));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        host.pump();
        TextMessage photo = db().where(TextMessage.class).findFirst();
        assertEquals(activity.getPhotoFile().getPath(), photo.getPath());
        assertTrue(serverSaw("bytes saved to"));
        File sent = new File(host.app.getCacheDir(), "photos/photo_" + photo.getTime() + ".jpg");
        byte[] jpeg = java.nio.file.Files.readAllBytes(sent.toPath());
        Bitmap scaled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The short side is scaled to 512: 1200 becomes 512 and 1600 becomes 1600 * 512 / 1200 =
        // 682.67, truncated to 682.
        assertEquals(512, scaled.getHeight());
        assertEquals(682, scaled.getWidth());
        // Ceiling of length / 32767, the part size; e.g. 70000 bytes gives (70000 + 32766) / 32767
        // = 3 parts.
        int parts = (jpeg.length + 32766) / 32767;
        assertTrue(parts > 1);
        // Parts are numbered from 0, so the last is parts - 1 and carries the remainder; for 70000
        // bytes that is part 2 of 2 with 70000 - 2 * 32767 = 4466 bytes.
        assertTrue(serverSaw("part " + (parts - 1) + " of " + (parts - 1) + ": " + (jpeg.length - (parts - 1) * 32767) + " bytes"));
        assertTrue(host.waitFor(() -> db().where(TextMessage.class).findFirst().isDelivered(), 5000));
        ListView list = activity.findViewById(R.id.msgListView);
        // The delivered photo row must show its image view.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.image_message).getVisibility());
    }

    // job 10: a gallery image that has no file path in the media store sends nothing
    @Test
    public void galleryImageWithoutPathSendsNothing() {
        // No tracking and no server here: the test only checks that nothing gets stored.
        MainActivity activity = host.launch();
        host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.attachPhotoButton).performClick();
        host.pump();
        // Item 1 of the popup list picks from the gallery.
        find(shadowOf(host.app).getLatestPopupWindow().getContentView(), ListView.class).performItemClick(null, 1, 1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Registers NoPathImages under the media authority, so the returned content URI resolves
        // to it.
        Robolectric.setupContentProvider(NoPathImages.class, "media");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        host.pump();
        assertEquals(0, db().where(TextMessage.class).count());
    }

    /** A media store whose image row has no file path. */
    public static class NoPathImages extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns one row whose only value is null for any query, so the projection must have
         * exactly one column or MatrixCursor.addRow throws.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{null});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Depth-first search that checks the view itself, then its children in order; returns the
     * first match or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // job 11: SOS marks the next position, and its answer shows "SOS sent"
    @Test
    public void sosIsSentAndConfirmed() throws Exception {
        MainActivity activity = session(false);
        android.widget.TabHost tabs = activity.findViewById(R.id.tabHost);
        tabs.setCurrentTab(1);
        shadowOf(activity).clickMenuItem(R.id.action_sos);
        // As in LocationProviderTest.sos, 4 s pass after the SOS request before the fix that
        // should carry the mark.
        host.advance(Duration.ofSeconds(4));
        host.fix(55.75, 37.61, 20, 5);
        assertTrue(serverSaw("SOS"));
        assertTrue(host.waitFor(() -> "SOS sent".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    // jobs 15 and 19: a dropped network closes the session, the status box follows; back, it logs in again
    @Test
    public void networkDropClosesAndReturnReconnects() throws Exception {
        MainActivity activity = session(false);
        CheckBox status = activity.findViewById(R.id.cb_status);
        // The status box follows the connection and must be checked before the drop.
        assertTrue(host.waitFor(status::isChecked, 5000));
        assertTrue(MainPref.INSTANCE.getNetworkStatus());
        setNetwork(false);
        assertTrue(serverSaw("tracker disconnected"));
        assertTrue(host.waitFor(() -> !status.isChecked(), 5000));
        assertFalse(MainPref.INSTANCE.getNetworkStatus());
        setNetwork(true);
        // Splitting on login gives 3 pieces for two logins: the first session and the reconnect.
        assertTrue(host.waitFor(() -> serverLog().split("login").length == 3, 10_000));
    }

    /**
     * Replaces the active network info, calls every registered network callback with onAvailable
     * or onLost, then moves the clock 6 s so the reaction can run.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (connected) callback.onAvailable(cm.getActiveNetwork());
            else callback.onLost(cm.getActiveNetwork());
        }
        host.advance(Duration.ofSeconds(6));
    }

    // job 16: a ping goes out after a minute without packets (the controller reads the looper's clock)
    @Test
    @Config(instrumentedPackages = "ru.rallerel.gelios.tracker.core.network")
    public void idleSessionIsKeptAlive() throws Exception {
        session(false);
        // 40 s is under the minute, so there is no ping yet; after the second advance 80 s have
        // passed.
        host.advance(Duration.ofSeconds(40));
        assertFalse(serverLog().contains("ping"));
        host.advance(Duration.ofSeconds(40));
        assertTrue(serverSaw("ping"));
    }

    // job 20: the monitor logs every 3 minutes
    @Test
    public void monitorLogsState() {
        launchTracking(false);
        // A single three-minute advance must produce at least one MONITORING line under the
        // MainService tag.
        host.advance(Duration.ofMinutes(3));
        assertTrue(ShadowLog.getLogsForTag("MainService").stream().anyMatch(l -> l.msg.contains("MONITORING 10;")));
    }
}
