/*
 * Drives ClientController over a loopback socket against a server started by startServer, then
 * checks the listener calls it makes and the lines the server logged. The listener turns each
 * callback into a short string in events, and the test thread polls that list through host.waitFor
 * with a 5000 ms limit. connect starts the server and a controller for one device id, and returns
 * only after the open event. Both connected tests therefore begin with a session, while the
 * offline test sends before start.
 */
package ru.rallerel.gelios.tracker.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.rallerel.gelios.tracker.TrackerTestCase;
import ru.rallerel.gelios.tracker.core.model.Position;

/** ClientController's answer dispatch against the server stand-in. */
public class ClientControllerTest extends TrackerTestCase {

    /**
     * Synchronized because callbacks add to it on the controller's threads while the test thread
     * reads it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Holds the answer for time 200 on the reading thread, before the SOS mark is cleared. */
    private volatile CountDownLatch answerGate = new CountDownLatch(0);

    private final ClientController.OnEventListener listener = new ClientController.OnEventListener() {
        public void onOpenSession() { events.add("open"); }
        public void onCloseSession() { events.add("close"); }
        public void onAnswerPosition(long id, int status) {
            events.add("position " + id + " " + status);
            // The await holds the controller's reading thread inside the answer for time 200, so
            // the test can queue the position for 300 while the SOS is still unanswered; with the
            // default count of 0 it returns at once, and it gives up after 5 seconds.
            if (id == 200) try { answerGate.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        }
        public void onAnswerBBox(long id, int count) { events.add("bbox " + id + " " + count); }
        public void onAnswerMessage(long id, int status) { events.add("message " + id + " " + status); }
        public void onAnswerPhoto(long id, int status) { events.add("photo " + id + " " + status); }
        public void onSosSent(long id) { events.add("sos " + id); }
        public void onRecvMessage(long id, String message) { events.add("recv " + message); }
    };

    private ClientController connect(String uniqueId) throws Exception {
        startServer();
        ClientController controller = new ClientController(host.app, listener, "127.0.0.1", server.getPort(), uniqueId, null);
        controller.start();
        assertTrue(host.waitFor(() -> events.contains("open"), 5000));
        return controller;
    }

    // job 4: a login answer other than 1 closes the connection
    @Test
    public void refusedLoginClosesTheConnection() throws Exception {
        // An empty device id is expected to draw a refused login, after which the controller
        // reports close and is no longer connected.
        ClientController controller = connect("");
        assertTrue(host.waitFor(() -> events.contains("close"), 5000));
        assertFalse(controller.isConnected());
    }

    // job 11: SOS is reported only for the answer with its time; while it is pending, positions wait
    @Test
    public void sosIsReportedOnlyForItsOwnAnswer() throws Exception {
        ClientController controller = connect("4242");
        Position sos = position(200, false);
        sos.setSos(true);
        // Set before the sends so the answer for 200 stays held until countDown.
        answerGate = new CountDownLatch(1);
        controller.sendPosition(position(100, false));
        controller.sendPosition(sos);
        controller.sendPosition(position(300, false));
        answerGate.countDown();
        assertTrue(host.waitFor(() -> events.contains("sos 200"), 5000));
        assertTrue(events.contains("position 100 1"));
        assertEquals(1, events.stream().filter(e -> e.startsWith("sos")).count());
        // Position 300 was sent while the SOS was pending, so it must not have reached the server;
        // the resend below goes through once the SOS answer is in.
        assertFalse(serverLog().contains("time 300"));
        controller.sendPosition(position(300, false));
        assertTrue(serverSaw("time 300"));
    }

    // job 11: an SOS given while offline is not sent, so it holds back no position after the login
    @Test
    public void offlineSosHoldsNothingBack() throws Exception {
        startServer();
        ClientController controller = new ClientController(host.app, listener, "127.0.0.1", server.getPort(), "4242", null);
        Position sos = position(200, false);
        sos.setSos(true);
        // Sent before start, while no session exists.
        controller.sendPosition(sos);
        controller.start();
        assertTrue(host.waitFor(() -> events.contains("open"), 5000));
        controller.sendPosition(position(300, false));
        assertTrue(serverSaw("time 300"));
    }
}
