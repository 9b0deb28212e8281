/*
 * Starts ReceivingEndActivity under Robolectric against the local test site, with ANDROID_ID set
 * to R1 and Bluetooth on. Each test checks one path out of the activity. User lists reach the
 * screen, and the device record lands in settings. A simulated stereo recording yields angle
 * reports, and Bluetooth discovery yields client sockets. Recorded windows are handed to the
 * estimator intact, Bluetooth is requested until it is on, and pairing triggers a new connect.
 * Phones join and quit through the site's HTTP API. After each test the audio source is cleared,
 * the activity destroyed, and both test phones quit, so no test sees another's users.
 */
package welnetra.demo.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import welnetra.demo.share.Audio.HandlerAngle;
import welnetra.demo.share.Audio.Record;
import welnetra.demo.share.Blue.Client;
import welnetra.demo.share.lib.AudioGenerator;
import welnetra.demo.share.store.SharePreferences;

/** The receiving end (this device is the site's receiver R1), started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReceivingEndActivityTest {
    private ActivityController<ReceivingEndActivity> controller;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void prepare() throws Exception {
        Site.start();
        // Drops app singletons kept from an earlier test, so Client and Record start fresh here.
        Site.clearSingletons();
        // The activity takes ANDROID_ID as its MAC, as
        // asksForBluetoothUntilItIsOnThenReadsPairedDevices asserts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, Site.R1);
        shadowOf(adapter).setEnabled(true);
    }

    private ReceivingEndActivity start() {
        controller = Robolectric.buildActivity(ReceivingEndActivity.class).setup();
        return controller.get();
    }

    @After
    public void stop() throws Exception {
        ShadowAudioRecord.clearSource();
        if (controller != null) {
            // Destroying runs onDestroy, which cancels the timer, the client and the recording.
            controller.pause().stop().destroy();
        }
        // Both phones are quit even if a test joined neither. The replies are not checked.
        for (String phone : new String[]{"phone-0", "phone-1"}) {
            Site.post("/api/v2/device/quit", "{\"deviceId\":\"" + phone + "\",\"uuid\":\"" + Site.UUID + "\"}");
        }
    }

    private static void join(String phone) throws Exception {
        Site.post("/api/v2/device/join", "{\"deviceId\":\"" + phone + "\",\"uuid\":\"" + Site.UUID + "\"}");
    }

    private static BluetoothDevice phone(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @SuppressWarnings("unchecked")
    private static List<BluetoothSocket> clientSockets() throws Exception {
        Field sockets = Client.class.getDeclaredField("sockets");
        sockets.setAccessible(true);
        return (List<BluetoothSocket>) sockets.get(Client.getInstance());
    }

    private static String read(BluetoothSocket socket, int length) throws Exception {
        // The sink yields what the client wrote to the socket. read may return fewer bytes than
        // asked, so it loops until length bytes are in.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[length];
        for (int n = 0; n < length; ) {
            n += in.read(bytes, n, length - n);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void trackedUsersReachRecordAndTheScreen() throws Exception {
        join("phone-0");
        join("phone-1");
        final TextView indices = start().findViewById(R.id.index_list);
        // With two joined phones the index list is shown as "[0, 1]".
        Site.waitFor("the user list", 5000, () -> "[0, 1]".equals(indices.getText().toString()));
    }

    @Test
    public void deviceRecordLandsInTheSettings() throws Exception {
        start();
        final SharePreferences settings = SharePreferences.getInstance(RuntimeEnvironment.getApplication());
        // Waits on OFFSET, then checks that the rest of the site's record for R1 was stored by the
        // same time.
        Site.waitFor("the device record", 5000, () -> "15".equals(settings.getValue("OFFSET")));
        assertEquals(Site.UUID, settings.getValue("UUID"));
        assertEquals(Site.R1, settings.getValue("DEV_ID"));
        assertEquals("0,0,0", settings.getValue("COORDINATE"));
        assertEquals("R1", settings.getValue("REMARK"));
        assertEquals("RX-0001", settings.getValue("SERIAL"));
    }

    @Test
    public void heardDirectionReachesTheServerTurnedByTheOffset() throws Exception {
        final int k = 5;
        final short[] sound = AudioGenerator.static_Get_Audio_Data(1, 0);
        // A fixed seed makes the noise repeat from run to run.
        final Random noise = new Random(2);
        // the microphones: user 0's sound, the right channel k samples late, over a faint noise floor
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long frame = 0;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean isBlocking) {
                // Samples are interleaved stereo: even slots are left, odd are right, and frame
                // counts stereo pairs across reads.
                for (int i = 0; i < size; i += 2, frame++) {
                    // Left channel: half the tone plus Gaussian noise of standard deviation 30.
                    audio[offset + i] = (short) (sound[(int) (frame % sound.length)] / 2 + noise.nextGaussian() * 30);
                    // The right channel reads k frames behind the left. Adding sound.length keeps
                    // the index non-negative: at frame 2 with k 5 it reads sound.length - 3.
                    audio[offset + i + 1] = (short) (sound[(int) ((frame + sound.length - k) % sound.length)] / 2 + noise.nextGaussian() * 30);
                }
                return size;
            }
        });
        join("phone-0");
        // Only log lines written after this point are searched, so older angle reports do not
        // count.
        int mark = Site.log().length();
        start();
        // 5 × 343 / (48000 × 0.15) ≈ 0.238, whose arccosine is about 76.2°. Adding 15, the offset
        // in R1's record, gives about 91.2°.
        final double expected = Math.toDegrees(Math.acos(k * 343.0 / (48000 * 0.15))) + 15;
        Site.waitFor("an angle for user 0", 10000, () -> {
            for (String line : Site.log().substring(mark).split("\n")) {
                if (line.startsWith("/api/v2/get/angle ")) {
                    JSONObject body = new JSONObject(line.substring(line.indexOf('{')));
                    // angleList is keyed by user index as a string, and each value is a flat array
                    // of weight and angle pairs.
                    JSONArray pairs = body.getJSONObject("angleList").optJSONArray("0");
                    double weights = 0, sum = 0;
                    // Steps by two from 1, so each (i - 1, i) is a weight and its angle. A
                    // trailing odd element is skipped.
                    for (int i = 1; pairs != null && i < pairs.length(); i += 2) {
                        weights += pairs.getDouble(i - 1);
                        sum += pairs.getDouble(i - 1) * pairs.getDouble(i);
                    }
                    // the server keeps the weighted mean of a report
                    if (Site.R1.equals(body.getString("deviceId")) && weights > 0 && Math.abs(sum / weights - expected) < 2) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    @Test
    public void scanFindsPhonesAndTheClientPollsThemInTurn() throws Exception {
        ReceivingEndActivity activity = start();
        for (BluetoothDevice device : Arrays.asList(phone("11:22:33:44:55:00", "phone-0"), phone("11:22:33:44:55:01", "phone-1"))) {
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40);
            activity.sendBroadcast(found);
        }
        // Discovery ending sets scanStatus, which lets the activity's timer send its single
        // connect request.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Site.waitFor("the scan to finish", 2000, () -> Boolean.TRUE.equals(activity.scanStatus));
        assertEquals(2, activity.devices.size());

        Site.waitFor("both connections", 5000, () -> clientSockets().size() == 2);
        List<BluetoothSocket> sockets = clientSockets();
        // Each socket receives "<index>: SendAudio" in order; "0: SendAudio" is 12 bytes long.
        assertEquals("0: SendAudio", read(sockets.get(0), 12));
        assertEquals("1: SendAudio", read(sockets.get(1), 12));
    }

    @Test
    public void eachWindowReachesTheEstimatorAsItWasRecorded() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample = 0;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    // Samples count up from 1 to 30000 and repeat, never 0, so a window changes
                    // from one read to the next.
                    audio[offset + i] = (short) (1 + sample++ % 30000);
                }
                return size;
            }
        });
        join("phone-0");
        final TextView indices = start().findViewById(R.id.index_list);
        Site.waitFor("the user list", 5000, () -> "[0]".equals(indices.getText().toString()));
        final short[][] first = new short[2][];
        Field handler = HandlerAngle.class.getDeclaredField("handler");
        handler.setAccessible(true);
        // in the estimator's place: keeps the first window handed over, and a copy made as it came
        handler.set(HandlerAngle.getInstance(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (first[0] == null) {
                    first[0] = msg.getData().getShortArray("read");
                    first[1] = first[0].clone();
                }
            }
        });
        // Record's window buffer, read by reflection under its field name memeory.
        final Field window = Record.class.getDeclaredField("memeory");
        window.setAccessible(true);
        Site.waitFor("the recording to move on", 5000,
                () -> first[0] != null && !Arrays.equals(first[1], (short[]) window.get(Record.getInstance())));
        // Had the message carried Record's own buffer, it would have changed along with it and no
        // longer match the copy.
        assertArrayEquals(first[1], first[0]);
    }

    @Test
    public void asksForBluetoothUntilItIsOnThenReadsPairedDevices() throws Exception {
        // With the adapter off, the activity must ask to enable it.
        shadowOf(adapter).setEnabled(false);
        ReceivingEndActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // Starting also requests the RECORD_AUDIO permission.
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());

        // A cancelled request is followed by a fresh request.
        shadow.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        ask = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());

        BluetoothDevice paired = phone("11:22:33:44:55:02", "phone-2");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        shadowOf(adapter).setEnabled(true);
        // Once the result is OK with the adapter on, the activity marks Bluetooth open, reads the
        // bonded devices and sets MAC to the ANDROID_ID.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isOpen);
        assertEquals(Collections.singletonList(paired), activity.hasPairedDevices);
        assertEquals(Site.R1, activity.MAC);
    }

    @Test
    public void pairingAChosenPhoneMakesTheClientConnectAgain() throws Exception {
        ReceivingEndActivity activity = start();
        BluetoothDevice device = phone("11:22:33:44:55:03", "phone-3");
        // An unbonded device whose createBond succeeds, so pariTargetDevice starts pairing and
        // shows its toast.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        activity.pariTargetDevice(device);
        assertEquals("正在配对", ShadowToast.getTextOfLatestToast());

        // The device is in devices before the bond broadcast, so the connect that pairSuccess
        // triggers has something to connect to.
        activity.devices.add(device);
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        bonded.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        activity.sendBroadcast(bonded);
        // Waits for the toast that allconnected(true) shows.
        Site.waitFor("the client to connect", 5000, () -> "连接完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, clientSockets().size());

        // a reply shorter than the one before, after a text that is no reply, is still read whole
        BluetoothSocket socket = clientSockets().get(0);
        // A longer reply, then text that is no reply, then a shorter reply.
        Site.feed(socket, "10: isSending");
        Site.feed(socket, "ping");
        Site.feed(socket, "1: isSending");
        Site.waitFor("the last reply", 2000, () -> {
            // The client logs each reply under the tag ClientListener. An exact "1: isSending"
            // shows no bytes were left over from the longer reply before it.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ClientListener")) {
                if (item.msg.equals("1: isSending")) {
                    return true;
                }
            }
            return false;
        });
    }
}
