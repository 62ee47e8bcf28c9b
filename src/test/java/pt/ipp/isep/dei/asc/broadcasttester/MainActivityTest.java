package pt.ipp.isep.dei.asc.broadcasttester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Each test runs MainActivity with its real network thread on loopback (bcastIP is 127.255.255.255 in the pom).
// The refresh runs only when a test advances the main looper, so none runs after Exit, which would end the JVM.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * JUnit makes a new instance for each test, so this is null at the start of every test until
     * sendFromOther creates it.
     */
    private DatagramSocket other;

    private void start() {
        // setup() takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Refreshes the screen every 500 ms until the view shows the text, for up to the given seconds.
    private void waitFor(int id, String expected, int seconds) throws Exception {
        // The deadline is wall-clock time, for example seconds 5 gives 5000 ms; each pass runs
        // main-looper work due within 500 ms, then sleeps 100 ms of real time so the network
        // thread can make progress.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (text(id).contains(expected)) return;
            Thread.sleep(100);
        }
        // Reached only when the deadline passes; the message shows the last text seen.
        fail("expected \"" + expected + "\" in \"" + text(id) + "\"");
    }

    // Another device on the network, played by a socket on 127.0.0.2.
    private void sendFromOther(String msg) throws Exception {
        if (other == null) {
            other = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
            // With this timeout receiveByOther throws SocketTimeoutException after 3 s instead of
            // blocking, which the untick test relies on.
            other.setSoTimeout(3000);
        }
        other.send(new DatagramPacket(msg.getBytes(), msg.getBytes().length, InetAddress.getLoopbackAddress(), 31110));
    }

    private String receiveByOther() throws Exception {
        // A datagram longer than 300 bytes is cut to the buffer size, and the string covers only
        // the received length.
        DatagramPacket packet = new DatagramPacket(new byte[300], 300);
        other.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }

    private void waitForFreePorts() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                // Binding and closing at once proves the port is free; if 31110 is still held,
                // 32110 is not tried on that pass.
                new DatagramSocket(31110).close();
                new DatagramSocket(32110).close();
                return;
            } catch (Exception e) {
                // The first failure is at tries 0 and the last retry sleeps at tries 49, so about
                // 10 seconds pass before the test fails.
                if (tries == 50) fail("ports 31110 and 32110 still held: " + e);
                Thread.sleep(200);
            }
        }
    }

    @After
    public void exit() throws Exception {
        if (other != null) other.close();
        // Runs even after a failed test, so the app's thread is told to release its ports before
        // the next test starts.
        activity.findViewById(R.id.exit_button).performClick();
        waitForFreePorts();
    }

    @Test
    public void startShowsTheScreenAndTheThreadsStatus() throws Exception {
        start();
        assertEquals("Broadcast Tester", activity.getTitle().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.makeReplies)).isChecked());
        waitFor(R.id.status, "Sent broadcast number 1", 5);
    }

    @Test
    public void broadcastsAreNumberedFromOneAndReachPort31110() throws Exception {
        start();
        waitFor(R.id.current, "127.0.0.1 BCAST 1 (LOCAL)", 6);
        waitFor(R.id.status, "Sent broadcast number 2", 5);
        waitFor(R.id.current, "127.0.0.1 BCAST 2 (LOCAL)", 5);
    }

    @Test
    public void eachSenderHasOneLineWithItsLatestMessageAndGoesToHistoricWhenQuiet() throws Exception {
        start();
        sendFromOther("HELLO 1");
        waitFor(R.id.current, "127.0.0.2 HELLO 1\n", 5);
        sendFromOther("HELLO 2");
        waitFor(R.id.current, "127.0.0.2 HELLO 2\n", 5);
        assertFalse(text(R.id.current).contains("HELLO 1"));
        waitFor(R.id.historic, "127.0.0.2 HELLO 2\n", 30);
        assertFalse(text(R.id.current).contains("127.0.0.2"));
        sendFromOther("HELLO 3");
        waitFor(R.id.current, "127.0.0.2 HELLO 3\n", 5);
        assertFalse(text(R.id.historic).contains("127.0.0.2"));
    }

    @Test
    public void aSenderBeyondTheFortyLinesIsNotListedAndTheThreadGoesOn() throws Exception {
        start();
        waitFor(R.id.current, "127.0.0.1 BCAST 1", 6);
        sendFromOther("HI");
        for (int k = 3; k <= 41; k++) {
            try (DatagramSocket sender = new DatagramSocket(new InetSocketAddress("127.0.0." + k, 0))) {
                sender.send(new DatagramPacket("HI".getBytes(), 2, InetAddress.getLoopbackAddress(), 31110));
            }
        }
        sendFromOther("AFTER");
        waitFor(R.id.current, "127.0.0.2 AFTER", 15);
        assertFalse(text(R.id.current).contains("127.0.0.41 "));
    }

    @Test
    public void tickedBoxRepliesToEachBroadcastAndUntickedStops() throws Exception {
        start();
        activity.findViewById(R.id.makeReplies).performClick();
        waitFor(R.id.current, "127.0.0.1 REPLY to BCAST", 6);
        assertTrue(text(R.id.current).contains("127.0.0.1 BCAST"));
        sendFromOther("PING 1");
        // The reply is expected at the sending socket and names both the message and the sender
        // address; the second ping checks a non-ASCII message.
        assertEquals("REPLY to PING 1 from 127.0.0.2", receiveByOther());
        sendFromOther("OL\u00c1 1");
        assertEquals("REPLY to OL\u00c1 1 from 127.0.0.2", receiveByOther());

        activity.findViewById(R.id.makeReplies).performClick();
        // Lets the untick take effect before the next ping; a reply would fail the test, and only
        // the 3 s timeout passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        sendFromOther("PING 2");
        try {
            fail("unticked, yet got " + receiveByOther());
        } catch (SocketTimeoutException expected) {
            // no reply
        }
    }

    @Test
    public void resetEmptiesTheListsAndCountsFromOneAgain() throws Exception {
        start();
        sendFromOther("HELLO");
        waitFor(R.id.current, "127.0.0.2 HELLO", 5);
        waitFor(R.id.status, "Sent broadcast number 2", 5);
        activity.findViewById(R.id.reset_button).performClick();
        // Read before the looper runs, so the status set by the click is seen before any refresh
        // replaces it.
        assertEquals("RESETING ...", text(R.id.status));
        waitFor(R.id.status, "Sent broadcast number 1", 5);
        assertFalse(text(R.id.current).contains("127.0.0.2"));
        assertFalse(text(R.id.historic).contains("127.0.0.2"));
    }

    /**
     * Shared body for Exit and Back: the status must read EXITING at once and then both ports must
     * become free.
     */
    private void exitsAndFreesThePorts(Runnable touch) throws Exception {
        start();
        waitFor(R.id.status, "Sent broadcast number 1", 5);
        touch.run();
        assertEquals("EXITING ...", text(R.id.status));
        waitForFreePorts();
    }

    @Test
    public void exitButtonEndsTheThreadAndFreesThePorts() throws Exception {
        exitsAndFreesThePorts(() -> activity.findViewById(R.id.exit_button).performClick());
    }

    @Test
    public void backEndsTheThreadAndFreesThePorts() throws Exception {
        exitsAndFreesThePorts(() -> activity.onBackPressed());
    }

    @Test
    public void turningTheDeviceKeepsTheActivityAndItsThread() throws Exception {
        start();
        waitFor(R.id.current, "127.0.0.1 BCAST 1", 6);
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        // Expects the controller to keep the same instance, and a second broadcast afterwards
        // shows the thread kept running.
        assertSame(activity, controller.get());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
        waitFor(R.id.current, "127.0.0.1 BCAST 2", 5);
    }

    @Test
    public void portTakenShowsBindFailedAndKeepsIt() throws Exception {
        // Holding 31110 before start makes the app's bind fail; the sleep and extra idle check
        // that a later refresh does not replace the status, and the finally block frees the port
        // before exit() waits for it.
        DatagramSocket holder = new DatagramSocket(31110);
        try {
            start();
            waitFor(R.id.status, "BIND failed, aborted", 5);
            Thread.sleep(2500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("BIND failed, aborted", text(R.id.status));
        } finally {
            holder.close();
        }
    }
}
