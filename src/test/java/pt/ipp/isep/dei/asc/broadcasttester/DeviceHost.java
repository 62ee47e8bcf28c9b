/*
 * Runs as a JUnit test under Robolectric so the Android classes work on the desktop, and main
 * starts that test through JUnitCore. A daemon keyboard thread puts trimmed stdin lines in a
 * queue. The single test loop polls that queue, maps each known word to a click, a Back press or
 * an orientation change, then advances the main looper and redraws. The activity field is replaced
 * after a turn so later clicks and show() read the controller's current activity, and shown holds
 * the last printed screen so an unchanged screen is not printed again.
 */
package pt.ipp.isep.dei.asc.broadcasttester;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start. Robolectric stands in for the Android device: this host creates MainActivity,
 * runs the main looper in real time, prints the screen whenever it changes and turns typed
 * lines into the user's touches. Exit and Back end the process as MainActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
    private MainActivity activity;
    /**
     * Every built screen starts with "==== ", so it never equals this empty start and the first
     * show() always prints.
     */
    private String shown = "";

    public static void main(String[] args) {
        // Exit status is 0 only when the run() test passed; a failure or an escaping exception
        // gives 1.
        System.exit(JUnitCore.runClasses(DeviceHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread keyboard = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                // readLine returns null at end of input, which ends this thread; the queue is
                // unbounded, so add never blocks.
                for (String line; (line = in.readLine()) != null; ) typed.add(line.trim());
            } catch (Exception e) {
                // no more typing
            }
        });
        // A daemon thread never keeps the JVM alive, even while blocked reading stdin.
        keyboard.setDaemon(true);
        keyboard.start();
        System.out.println("Type: replies (tick or untick Make replies), reset, exit, back, turn");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        while (true) {
            // Null after 100 ms with no input; null fails every equals check and the final null
            // test, so the pass just refreshes.
            String line = typed.poll(100, TimeUnit.MILLISECONDS);
            if ("replies".equals(line)) activity.findViewById(R.id.makeReplies).performClick();
            else if ("reset".equals(line)) activity.findViewById(R.id.reset_button).performClick();
            else if ("exit".equals(line)) activity.findViewById(R.id.exit_button).performClick();
            else if ("back".equals(line)) activity.onBackPressed();
            else if ("turn".equals(line)) {
                // Works on a copy so only the orientation differs; landscape becomes portrait and
                // anything else, including undefined, becomes landscape.
                Configuration turned = new Configuration(activity.getResources().getConfiguration());
                turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                controller.configurationChange(turned);
                System.out.println("Turned: " + (turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? "landscape" : "portrait") + (controller.get() == activity ? ", same activity" : ", new activity"));
                // Later findViewById calls and show() must use the instance the controller now
                // holds.
                activity = controller.get();
            } else if (line != null && !line.isEmpty()) System.out.println("Unknown command: " + line);
            // The first show() prints a command's direct effect, and the second prints what the
            // main-looper work run by idleFor changed.
            show();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            show();
        }
    }

    private void show() {
        String screen = "==== " + activity.getTitle() + " ====\n" + text(R.id.status)
                + "\n[" + (((CheckBox) activity.findViewById(R.id.makeReplies)).isChecked() ? "x" : " ")
                + "] Make replies   [Reset] [Exit]\n-- Current --\n" + text(R.id.current).trim()
                + "\n-- Historic --\n" + text(R.id.historic).trim();
        // The assignment inside println records the screen just printed.
        if (!screen.equals(shown)) System.out.println(shown = screen);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
