/*
 * Drives UnityTestActivity under Robolectric and checks what its helpers report to the game, which
 * the stub UnityPlayer turns into log lines tagged "Unity" in the form
 * gameObject.methodName(message). Each test builds a fresh activity in setUp, calls a helper the
 * way the game would, then feeds Android events through Robolectric shadows (broadcasts, socket
 * streams, recognizer callbacks). Work done on the connect thread is observed by polling the log
 * or the latest toast, since it finishes on its own time.
 */
package test.unity.forunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UnityTestActivityTest {
    /**
     * Two device addresses, so tests can tell a second device from a repeat of the first.
     */
    static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02";
    ActivityController<UnityTestActivity> controller;
    UnityTestActivity activity;
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(UnityTestActivity.class).setup();
        activity = controller.get();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns every game message logged so far, in send order.
     */
    static List<String> messages() {
        List<String> list = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            list.add(item.msg);
        return list;
    }

    /**
     * Polls every 50 ms for at most 100 rounds (about five seconds), then fails with the full
     * message list if the message never arrived.
     */
    static void await(String message) throws InterruptedException {
        for (int i = 0; i < 100 && !messages().contains(message); i++)
            Thread.sleep(50);
        assertTrue(messages() + " lacks " + message, messages().contains(message));
    }

    /**
     * Idles the main looper each round because toasts are posted to the UI thread; returns null if
     * none appears within about five seconds.
     */
    static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Each call makes a socket for device A with the same UUID; tests use its shadow to reach the
     * streams and connect behaviour of the socket the plug-in opens.
     */
    BluetoothSocket socket() throws Exception {
        return adapter.getRemoteDevice(A)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    @Test
    public void launcherStartsActivityAsUnityPlayer() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("test.unity.forunity");
        assertEquals(UnityTestActivity.class.getName(),
                activity.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        // The stub UnityPlayerActivity sets currentActivity in onCreate, so this holds only if the
        // activity extends it.
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void openBluetoothEnablesAdapter() {
        shadowOf(adapter).setEnabled(false);
        assertFalse(activity.getBluetooth().isEnable());
        activity.getBluetooth().openBluetooth();
        assertTrue(activity.getBluetooth().isEnable());
    }

    @Test
    public void discoveryKeepsEachAddressOnceAndNeedsAdapterOn() {
        BluetoothThread bluetooth = activity.getBluetooth();
        shadowOf(adapter).setEnabled(true);
        bluetooth.startDiscovery();
        assertTrue(adapter.isDiscovering());
        // A is found twice; the repeat must neither add a device nor send a second findDevice
        // message, giving 2 devices and 2 messages.
        for (String address : new String[]{A, B, A})
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
        ShadowLooper.idleMainLooper();
        assertEquals(2, bluetooth.getDevices().size());
        assertEquals(Arrays.asList("Bluetooth.findDevice()", "Bluetooth.findDevice()"), messages());

        // With the adapter off, discovery is expected to clear the device list and tell the game
        // NotOpen instead of starting.
        shadowOf(adapter).setEnabled(false);
        bluetooth.startDiscovery();
        assertTrue(bluetooth.getDevices().isEmpty());
        assertTrue(messages().contains("Bluetooth.NotOpen()"));
    }

    @Test
    public void connectedDeviceTalksBothWays() throws Exception {
        BluetoothThread bluetooth = activity.getBluetooth();
        bluetooth.connectBluetooth(A);
        await("Bluetooth.OnConnect(" + A + ")");

        // Bytes written to the feeder arrive on the connected socket's input, as if device A had
        // sent them.
        OutputStream device = shadowOf(socket()).getInputStreamFeeder();
        device.write("hi".getBytes());
        device.flush();
        await("Bluetooth.receiver(hi)");

        bluetooth.sendToDevice("ping");
        byte[] sent = new byte[4];
        // Reads exactly four bytes, the length of "ping", from what the plug-in wrote to the
        // socket.
        assertEquals(4, shadowOf(socket()).getOutputStreamSink().read(sent));
        assertEquals("ping", new String(sent));
    }

    @Test
    public void secondConnectionAlsoConnects() throws Exception {
        activity.getBluetooth().connectBluetooth(A);
        await("Bluetooth.OnConnect(" + A + ")");
        activity.getBluetooth().connectBluetooth(B);
        await("Bluetooth.OnConnect(" + B + ")");
    }

    @Test
    public void connectWhileAttemptRunsShowsWait() throws Exception {
        // Holds the first connect inside the socket so the second call finds an attempt still
        // running and shows "Wait".
        shadowOf(socket()).blockConnect();
        activity.getBluetooth().connectBluetooth(A);
        activity.getBluetooth().connectBluetooth(A);
        assertEquals("Wait", awaitToast());
        // Releases the blocked connect so the connect thread can end.
        shadowOf(socket()).unblockConnect();
    }

    @Test
    public void failedConnectShowsConnectFail() throws Exception {
        // A closed socket makes the later connect fail, which must show a toast and send the game
        // nothing.
        socket().close();
        activity.getBluetooth().connectBluetooth(A);
        assertEquals("Connect fail", awaitToast());
        assertTrue(messages().isEmpty());
    }

    @Test
    public void socketCreationFailureShowsConnectFail() throws Exception {
        // Makes socket creation itself throw, a failure before any connect is tried.
        shadowOf(adapter.getRemoteDevice(A)).setShouldThrowSecurityExceptions(true);
        activity.getBluetooth().connectBluetooth(A);
        assertEquals("Connect fail", awaitToast());
    }

    @Test
    public void batteryLevelNowAndOnChange() {
        // The sticky broadcast is sent before getBatteryInfo, so the first level comes from the
        // sticky value (40) and the second from a live change (41).
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40));
        activity.getBattery().getBatteryInfo();
        ShadowLooper.idleMainLooper();
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 41));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Battery.SetPower(40)", "Battery.SetPower(41)"), messages());
    }

    static Bundle recognized(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    @Test
    public void recognizerEventsAndNewTextReachGame() {
        ToText toText = activity.getToText();
        toText.startListening();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(shadowOf(recognizer).getLastRecognizerIntent()
                .getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        // Called directly on ToText, which serves as the recognizer's listener.
        toText.onBeginningOfSpeech();
        shadowOf(recognizer).triggerOnPartialResults(recognized("turn"));
        // Partial results are cumulative, so only the new part " left" after "turn" reaches the
        // game; the empty bundle that follows sends nothing.
        shadowOf(recognizer).triggerOnPartialResults(recognized("turn left"));
        shadowOf(recognizer).triggerOnPartialResults(new Bundle());
        shadowOf(recognizer).triggerOnEndOfSpeech();
        // ERROR_NO_MATCH is 7, reported as "error7".
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(recognizer).triggerOnResults(recognized("turn left"));
        assertEquals(Arrays.asList("Speech.statusListener(Ready)", "Speech.statusListener(Start)",
                "Speech.speechMessage(turn)", "Speech.speechMessage( left)", "Speech.statusListener(End)",
                "Speech.statusListener(error7)", "Speech.statusListener(Result)"), messages());
    }

    @Test
    public void restartReplacesRecognizerAndPauseStopsIt() {
        activity.getToText().startListening();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        activity.getToText().restartListening();
        // Runs anything the restart posted to the main thread before the latest recognizer is
        // read.
        ShadowLooper.idleMainLooper();
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(first, second);
        assertTrue(shadowOf(first).isDestroyed());
        // Pausing the activity must destroy the recognizer that the restart created.
        controller.pause();
        assertTrue(shadowOf(second).isDestroyed());
    }

    @Test
    public void speakSpeaksEachLine() {
        // Both lines are kept because speak queues rather than flushes.
        activity.getSpeech().speak("Hello");
        activity.getSpeech().speak("there");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Arrays.asList("Hello", "there"), shadowOf(tts).getSpokenTextList());
    }
}
