package welnetra.demo.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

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
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cn.welnetra.uppc.https.CachableAsyncHttpClient;
import welnetra.demo.share.Audio.Play;
import welnetra.demo.share.EditView.GridView;
import welnetra.demo.share.MQTT.MQTTService;
import welnetra.demo.share.lib.AudioGenerator;
import welnetra.demo.share.lib.CoordinateProcess;
import welnetra.demo.share.request.RequestEnity;
import welnetra.demo.share.request.SendingEndRequest;

/** The sending end, started as the app starts it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SendingEndActivityTest {
    /**
     * The activity reads this as its device id, and the joins, quits and uploads asserted below
     * are keyed by it on the server.
     */
    private static final String PHONE = "phone-A";
    /**
     * Set to null by a test that destroys the activity itself, which tells stop() not to destroy
     * it a second time.
     */
    private ActivityController<SendingEndActivity> controller;
    private SendingEndActivity activity;

    @Before
    public void start() throws Exception {
        Site.start();
        // This must run before the activity is built; otherwise request and store singletons would
        // still hold the previous test's context.
        Site.clearSingletons();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, PHONE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // no broker here: MQTT has its own test
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MQTTService.class));
        // setup() takes the activity through create, start and resume, so its joining, Bluetooth
        // server and polling are already started when each test body runs.
        controller = Robolectric.buildActivity(SendingEndActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() throws Exception {
        if (controller != null) {
            // The 5-second wait fails the test if the activity's quit never reaches the server;
            // leaving the phone joined would break the next test's counts.
            controller.pause().stop().destroy();
            waitUntilNotJoined(0);
        }
    }

    /**
     * othersLeft is how many joined devices are not this activity; for example it is 1 while
     * phone-0 is still joined.
     */
    private static void waitUntilNotJoined(final int othersLeft) throws Exception {
        Site.waitFor("the phone to quit", 5000, () -> Site.joined() == othersLeft);
    }

    /**
     * getDeclaredField looks only at the runtime class, so a field inherited from a superclass is
     * not found; a wrong T fails with ClassCastException at the caller, not here.
     */
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        @SuppressWarnings("unchecked") T value = (T) f.get(owner);
        return value;
    }

    private ShadowCanvas drawGrid() {
        GridView grid = activity.findViewById(R.id.grid);
        // ShadowCanvas records each line and text drawn, so the 1000×800 bitmap just gives the
        // grid a surface to draw on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888));
        grid.draw(canvas);
        return shadowOf(canvas);
    }

    /**
     * Returns the texts in the order the grid drew them on one fresh canvas.
     */
    private List<String> drawnTexts() throws Exception {
        ShadowCanvas shadow = drawGrid();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** R1 at (0, 0) sees this phone at 45°, R2 at (4, 0) at 135°: they cross at (2, 2). */
    private static void receiversHearThePhoneAt2And2() throws Exception {
        Site.post("/api/v2/get/angle", "{\"uuid\":\"" + Site.UUID + "\",\"deviceId\":\"" + Site.R1
                + "\",\"angleList\":{\"0\":[1,45]},\"coordinate\":\"0,0,0\"}");
        Site.post("/api/v2/get/angle", "{\"uuid\":\"" + Site.UUID + "\",\"deviceId\":\"AA:BB:CC:DD:EE:02\""
                + ",\"angleList\":{\"0\":[1,135]},\"coordinate\":\"4,0,0\"}");
    }

    /**
     * The quit first removes this phone's earlier join, so the later counts are known whatever
     * order the joins arrive in.
     */
    @Test
    public void joinsLocatingAndQuitsWhenDestroyed() throws Exception {
        Site.post("/api/v2/device/quit", "{\"deviceId\":\"" + PHONE + "\",\"uuid\":\"" + Site.UUID + "\"}");
        Site.post("/api/v2/device/join", "{\"deviceId\":\"phone-0\",\"uuid\":\"" + Site.UUID + "\"}");
        // the activity's own join may come before or after this one: the server's answer says where it stands
        JSONObject place = new JSONObject(Site.post("/api/v2/device/join", "{\"deviceId\":\"" + PHONE + "\",\"uuid\":\"" + Site.UUID + "\"}"));
        // A total of 2 means phone-0 and this phone are each counted once, even though PHONE may
        // have joined twice.
        assertEquals(2, place.getInt("total"));
        final Play play = field(activity, "play");
        // This is the sound for the index the server gave in a 2-user session; once Play's data
        // equals it, the index has reached Play.
        final short[] usersSound = AudioGenerator.static_Get_Audio_Data(2, place.getInt("index"));
        Site.waitFor("the index to reach Play", 5000, () -> java.util.Arrays.equals(usersSound, field(play, "data")));
        controller.pause().stop().destroy();
        // A null controller makes stop() skip a second destroy, and waitUntilNotJoined(1) allows
        // for phone-0, which is still joined.
        controller = null;
        waitUntilNotJoined(1);
        // Removing phone-0 leaves zero joined devices, which the next test's teardown waits for.
        Site.post("/api/v2/device/quit", "{\"deviceId\":\"phone-0\",\"uuid\":\"" + Site.UUID + "\"}");
    }

    @Test
    public void playStartsWithTheSoundInTheAssets() throws Exception {
        // A separate Play from the activity's own; its first sound is the 1-user sound for index
        // 0.
        final Play play = new Play(activity);
        assertArrayEquals(AudioGenerator.static_Get_Audio_Data(1, 0), field(play, "data"));
        // destroyed while it plays: the loop ends before the track goes
        play.sendAudio();
        Site.waitFor("the sound to play", 5000, () -> play.playing);
        play.onDestroy();
        assertFalse(play.playing);
    }

    @Test
    public void receiverCoordinatesOfOtherFormsLeaveTheListWorking() throws Exception {
        final JSONArray answer = new JSONArray().put(new JSONObject().put("mac", "M8").put("remark", "R8").put("coordinate", "1,2,0,9"));
        SendingEndRequest request = SendingEndRequest.getInstance(activity);
        // The req field is declared on RequestEnity, so the lookup goes through that class and not
        // through SendingEndRequest.
        Field req = RequestEnity.class.getDeclaredField("req");
        req.setAccessible(true);
        // the server answers the receivers' list with this, on the main thread as the client does
        req.set(request, new CachableAsyncHttpClient() {
            @Override
            public void sendRequest(String method, String url, Map<String, Object> data, Map<String, String> headers, final Listener listener) {
                // Only the receiver-list URL is answered here; any other URL still goes over real
                // HTTP through the stub client.
                if (url.endsWith("/api/v2/get/mac")) {
                    new Handler(Looper.getMainLooper()).post(() -> listener.onSuccessForArray(answer));
                } else {
                    super.sendRequest(method, url, data, headers, listener);
                }
            }
        });
        // a fourth part is left out
        request.getDeviceMacList();
        // Running the main looper delivers the posted answer before the assertion reads the
        // coordinates.
        shadowOf(Looper.getMainLooper()).idle();
        // From "1,2,0,9" the first three parts are kept and 9 is dropped.
        assertArrayEquals(new float[]{1, 2, 0}, request.getCoords().get("M8"), 0);
        // a part that is no number drops that answer
        answer.put(new JSONObject().put("mac", "M9").put("remark", "R9").put("coordinate", "1,,0"));
        // The answer now holds both M8 and M9, but only M9's missing entry is checked.
        request.getDeviceMacList();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(request.getCoords().get("M9"));
    }

    @Test
    public void receiversAppearAsTagsOnTheGrid() throws Exception {
        // the site's receivers in metres: R1 at (0, 0), R2 at (4, 0)
        final String[] names = {"R1", "R2"};
        final float[][] metres = {{0, 0}, {4, 0}};
        drawGrid();
        // Receivers arrive from the server asynchronously, so each pass redraws onto a fresh
        // canvas until both tags are found.
        Site.waitFor("each receiver's name at its place", 2000, () -> {
            ShadowCanvas canvas = drawGrid();
            // the grid's first two column lines are a cell apart; the last two lines are the dashed axes
            int lines = canvas.getLinePaintHistoryCount();
            // cell is the pixel step between grid lines; for example, lines at x=0 and x=25 give a
            // cell of 25.
            float cell = canvas.getDrawnLine(1).startX - canvas.getDrawnLine(0).startX;
            float axisX = canvas.getDrawnLine(lines - 2).startX;
            float axisY = canvas.getDrawnLine(lines - 1).startY;
            int placed = 0;
            for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
                ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
                for (int r = 0; r < names.length; r++) {
                    // One metre spans two cells, y is subtracted because screen y grows downward,
                    // and the label sits 1.8 cells below its point; with cell 25, axisX 500 and
                    // axisY 400, R2 at (4, 0) is expected at (700, 445), within 0.01 px.
                    if (names[r].equals(text.text)
                            && Math.abs(text.x - (axisX + 2 * cell * metres[r][0])) < 0.01
                            && Math.abs(text.y - (axisY - 2 * cell * metres[r][1] + 1.8f * cell)) < 0.01) {
                        placed++;
                    }
                }
            }
            // A name drawn twice at its place would be counted twice, so this checks placements,
            // not distinct names.
            return placed == names.length;
        });
    }

    @Test
    public void filteredPositionReachesThePointerAndIsUploaded() throws Exception {
        // The log accumulates over every test, so only text after this mark is searched.
        int mark = Site.log().length();
        receiversHearThePhoneAt2And2();
        final AtomicReference<String> label = new AtomicReference<>();
        Site.waitFor("the pointer's label", 8000, () -> {
            for (String text : drawnTexts()) {
                // Pointer labels look like "(x.xx, y.yy)"; "(0.00, 0.00)" is skipped because it is
                // the pointer before any fix.
                if (text.startsWith("(") && !text.equals("(0.00, 0.00)")) {
                    label.set(text);
                    return true;
                }
            }
            return false;
        });
        double[] filtered = CoordinateProcess.static_Get_Coordinate();
        // The label must equal the filter's current output, formatted the same way.
        assertEquals(String.format("(%.2f, %.2f)", filtered[0], filtered[1]), label.get());

        Site.waitFor("the upload", 5000, () -> Site.log().substring(mark).contains("/api/v1/user_locations"));
        String log = Site.log().substring(mark);
        String line = log.substring(log.indexOf("/api/v1/user_locations"));
        // The body runs from the first '{' to the end of that line; Site.log returns whole lines
        // only, so the '\n' is always present.
        JSONObject upload = new JSONObject(line.substring(line.indexOf('{'), line.indexOf('\n')));
        assertEquals(PHONE, upload.getString("deviceId"));
        // Only the first entry under list is checked.
        JSONObject point = upload.getJSONObject("list").getJSONObject(upload.getJSONObject("list").keys().next());
        // the site's frame: x east as longitude from 120, y north as latitude from 30, 10 m to 0.0001°
        assertEquals(120, point.getDouble("x"), 0.0001);
        assertEquals(30, point.getDouble("y"), 0.0001);
        assertTrue(point.getDouble("x") > 120 && point.getDouble("y") > 30);
    }

    @Test
    public void bluetoothPeerMakesThePhonePlayUntilTheLinkEnds() throws Exception {
        final Play play = field(activity, "play");
        // The activity's server field holds the listening socket in msocket, and deviceConnected
        // hands it an incoming link from R1's address.
        BluetoothServerSocket listening = field(field(activity, "server"), "msocket");
        BluetoothSocket peer = shadowOf(listening).deviceConnected(ShadowBluetoothDevice.newInstance(Site.R1));
        // This sink reads back whatever the app writes to the peer.
        final InputStream replies = shadowOf(peer).getOutputStreamSink();
        // a shorter request after a longer one, and after a text that is no request, is read whole
        for (String request : new String[]{"10: SendAudio", "ping", "1: SendAudio"}) {
            // feed waits until the app has read each text, so the three arrive one read at a time.
            Site.feed(peer, request);
        }
        // The replies come with no separator: "10: isSending" (13 bytes) plus "1: isSending" (12
        // bytes) makes 25 bytes; "ping" gets no reply.
        Site.waitFor("both replies", 2000, () -> replies.available() >= "10: isSending1: isSending".length());
        byte[] reply = new byte["10: isSending1: isSending".length()];
        assertEquals(reply.length, replies.read(reply));
        assertEquals("10: isSending1: isSending", new String(reply, StandardCharsets.UTF_8));
        Site.waitFor("the sound to play", 5000, () -> play.playing);

        // Closing the socket and its feeder ends the app's read loop, which must then clear both
        // playing and sending.
        peer.close();
        shadowOf(peer).getInputStreamFeeder().close();
        Site.waitFor("the sound to stop", 5000, () -> !play.playing && !play.sending);
    }

    @Test
    public void savingADeviceToastsTheResult() throws Exception {
        SendingEndRequest.getInstance(activity).saveDeviceInfo("AA:BB:CC:DD:EE:02", "4,0,0");
        // The first toast means "device saved successfully" and answers the valid "4,0,0".
        Site.waitFor("the toast", 5000, () -> "设备保存成功".equals(ShadowToast.getTextOfLatestToast()));
        SendingEndRequest.getInstance(activity).saveDeviceInfo("AA:BB:CC:DD:EE:02", "four");
        // The second toast means "device save failed" and answers the coordinate "four".
        Site.waitFor("the toast", 5000, () -> "设备保存失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void camerasArriveAndTurnTowardsTheUser() throws Exception {
        int mark = Site.log().length();
        receiversHearThePhoneAt2And2();
        // With (?s), .* also crosses newlines, so the match finds any later log line that turns
        // camera LC-CAM-0001.
        Site.waitFor("a camera to turn", 8000, () -> Site.log().substring(mark).matches("(?s).*/openapi/controlPTZ .*\"deviceId\":\"LC-CAM-0001\".*"));
        List<?> cameras = field(activity, "cameraList");
        assertEquals(2, cameras.size());
        // Both cameras and an "At_" token must be in the activity by the time a turn is sent.
        assertTrue(((String) field(activity, "token")).startsWith("At_"));
    }
}
