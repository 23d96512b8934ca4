package test.unity.forunity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Plays Unity's part: launches UnityTestActivity as Android does, makes the game's calls from a
 * file (-Dcalls=PATH, one "getter method [argument]" a line) by name, and prints what they return
 * and every message that the plug-in sends the game. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * How many "Unity" log lines have been echoed already, so each message prints once across
     * calls.
     */
    int printed;

    @Test
    public void run() throws Exception {
        UnityTestActivity activity = Robolectric.buildActivity(UnityTestActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/unity-calls.txt")))) {
            // The limit of 3 keeps spaces inside the argument: "getSpeech speak hello there"
            // passes "hello there".
            String[] call = line.trim().split(" ", 3);
            // Blank and one-word lines are skipped.
            if (call.length < 2)
                continue;
            System.out.println("> " + line);
            // The getter takes no arguments, and only methods with no argument or one String can
            // be called.
            Object helper = UnityTestActivity.class.getMethod(call[0]).invoke(activity);
            Object result = call.length == 3
                    ? helper.getClass().getMethod(call[1], String.class).invoke(helper, call[2])
                    : helper.getClass().getMethod(call[1]).invoke(helper);
            if (result != null)
                System.out.println(result);
            // Runs work posted to the UI thread, such as toasts and broadcasts, before printing.
            ShadowLooper.idleMainLooper();
            printMessages();
        }
        // The connect thread answers the game on its own time.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        printMessages();
    }

    void printMessages() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; printed < messages.size(); printed++)
            System.out.println("Unity: " + messages.get(printed).msg);
    }
}
