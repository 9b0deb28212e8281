package welnetra.demo.share;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

/**
 * Test helper: starts the stand-in servers (stubs/server.py) once for the test run, calls them,
 * reads what they printed, waits on the main looper, and clears the app's singletons between tests.
 */
public final class Site {
    /**
     * Sent as uuid in every request to the server.
     */
    public static final String UUID = "5f0c3b2e-8d1a-4c6e-9b7a-2e4d6f8a1c3b";
    public static final String R1 = "AA:BB:CC:DD:EE:01";
    private static final int PORT = 18800;
    private static final File LOG = new File("target/stand-in.log");
    /**
     * Shared by every test class in the JVM; a shutdown hook ends it when the JVM exits.
     */
    private static Process server;

    private Site() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new ProcessBuilder("python3", "stubs/server.py").redirectErrorStream(true)
                .redirectOutput(LOG).start();
        final Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        long deadline = System.currentTimeMillis() + 10000;
        // Both ports must accept before any test runs; a dead process or 10 s without both fails
        // at once, showing what it printed.
        while (!(listening(PORT) && listening(443))) {
            if (System.currentTimeMillis() > deadline || !started.isAlive()) {
                fail("stand-in did not start: " + log());
            }
            Thread.sleep(50);
        }
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** POSTs a JSON body to the positioning stand-in and returns its answer. */
    public static String post(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // "\\A" makes the whole answer one token; an empty answer throws
            // NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    /** How many sending phones have joined locating. */
    public static int joined() throws Exception {
        return new org.json.JSONObject(post("/api/v2/get/user", "{\"uuid\":\"" + UUID + "\"}")).getInt("total");
    }

    /** The whole lines the stand-in printed so far, a request a line (long ones come in parts). */
    public static String log() throws IOException {
        String printed = new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
        // Cut after the last newline so a half-written line is never returned; with no newline
        // yet, the result is empty.
        return printed.substring(0, printed.lastIndexOf('\n') + 1);
    }

    /** A condition that may throw while it is checked. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long timeoutMillis, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Idles first so posted main-thread work runs before each check; the condition is
            // checked at least once even after the deadline.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Writes a text to the far end of a Bluetooth socket, and waits until the app has read it. */
    public static void feed(BluetoothSocket socket, String text) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
        // Nothing left to read means the app has taken every byte.
        waitFor("the app to read", 2000, () -> socket.getInputStream().available() == 0);
    }

    /** The app keeps singletons that hold the previous test's context: start each test without them. */
    public static void clearSingletons() throws Exception {
        String[][] fields = {
                {"welnetra.demo.share.store.SharePreferences", "sharePreferences"},
                {"welnetra.demo.share.request.SendingEndRequest", "netRequest"},
                {"welnetra.demo.share.request.ReceivingEndRequest", "netRequest"},
                {"welnetra.demo.share.Audio.Record", "record"},
                {"welnetra.demo.share.Audio.HandlerAngle", "handlerAngle"},
                {"welnetra.demo.share.Blue.Client", "client"},
        };
        for (String[] field : fields) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            // Each listed field must be static, or set(null, null) throws; a renamed class or
            // field fails with an exception here.
            f.set(null, null);
        }
    }
}
