package welnetra.demo.share.MQTT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import welnetra.demo.share.SendingEndActivity;
import welnetra.demo.share.Site;

/** MQTTService against a real broker (Moquette, on uppc.ini's mqttHost), joined as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MQTTServiceTest {
    private static final String PHONE = "phone-M";
    private static Server broker;
    /**
     * Filled by the broker's interceptor and emptied before each test. At 16 entries, add throws
     * IllegalStateException on the broker's thread.
     */
    private static final BlockingQueue<InterceptConnectMessage> connects = new ArrayBlockingQueue<>(16);

    private Application app;
    private MqttService paho;
    private MQTTService service;
    private MqttClient plain;

    @BeforeClass
    public static void startBroker() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("host", "127.0.0.1");
        settings.setProperty("port", "1883");
        // Websocket, persistence, telemetry and metrics are off, so the broker listens on one TCP
        // port and keeps state only in memory. netty.epoll false selects Netty's NIO transport.
        settings.setProperty("websocket_port", "disabled");
        settings.setProperty("allow_anonymous", "true");
        settings.setProperty("persistence_enabled", "false");
        settings.setProperty("telemetry_enabled", "false");
        settings.setProperty("use_metrics", "false");
        settings.setProperty("use_bugsnag", "false");
        settings.setProperty("netty.epoll", "false");
        // Records every CONNECT, so a test can check a client's id and will.
        InterceptHandler onConnect = new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "connects";
            }

            @Override
            public void onConnect(InterceptConnectMessage message) {
                connects.add(message);
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        };
        broker = new Server();
        broker.startServer(new MemoryConfig(settings), Collections.singletonList(onConnect));
    }

    @AfterClass
    public static void stopBroker() {
        broker.stopServer();
    }

    /** Plays Android's part: Robolectric's bindService hands over the services that the test created. */
    @Before
    public void startServices() throws Exception {
        connects.clear();
        app = RuntimeEnvironment.getApplication();
        // The service's client id and will payload take this value, as connectCarriesTheLastWill
        // checks.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, PHONE);
        // Drops app singletons kept from an earlier test, so each test binds fresh instances.
        Site.clearSingletons();
        Intent toPaho = new Intent().setClassName(app, MqttService.class.getName());
        paho = Robolectric.setupService(MqttService.class);
        // Maps the intent for Paho's service to the binder of this instance. When MQTTService's
        // client binds, it gets this paho.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(toPaho,
                new ComponentName(app, MqttService.class), paho.onBind(toPaho));
        service = Robolectric.buildService(MQTTService.class).create().get();
        Intent toApp = new Intent(app, MQTTService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(toApp,
                new ComponentName(app, MQTTService.class), service.onBind(toApp));
        // A second client with id "plain" and in-memory persistence. It publishes for one test and
        // subscribes for another.
        plain = new MqttClient("tcp://127.0.0.1:1883", "plain", new MemoryPersistence());
        plain.connect();
    }

    @After
    public void stopServices() throws Exception {
        plain.disconnect();
        service.onDestroy();
        // destroyed, the service has let go of the MQTT service that its client bound
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        paho.onDestroy();
        // LocalBroadcastManager keeps a static instance. Nulling it drops receivers registered in
        // this test, so they do not see the next test's broadcasts.
        Field instance = Class.forName("android.support.v4.content.LocalBroadcastManager").getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void siteMessagesShowInTheSendingEnd() throws Exception {
        Site.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<SendingEndActivity> controller = Robolectric.buildActivity(SendingEndActivity.class).setup();
        // Holds the time of the next publish, in an array so the lambda can change it. A QoS 0
        // message sent before the service subscribes is lost, so the test republishes every 300
        // ms.
        final long[] next = {0};
        // publish until the service has subscribed and the message shows
        Site.waitFor("the message as a toast", 10000, () -> {
            if (System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + 300;
                plain.publish(Site.UUID, "hello site".getBytes(StandardCharsets.UTF_8), 0, false);
            }
            return "hello site".equals(ShadowToast.getTextOfLatestToast());
        });
        controller.pause().stop().destroy();
        // Leaving the activity must make the phone quit the site, leaving no device joined.
        Site.waitFor("the phone to quit", 5000, () -> Site.joined() == 0);
    }

    @Test
    public void publishReachesASubscriber() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
        // Collects payloads on site/test. peek below reads without removing.
        plain.subscribe("site/test", (topic, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        final List<String> callbacks = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Paho's service broadcasts each client action by name in this extra. The test
                // gathers them to tell when subscribe and disconnect have happened.
                callbacks.add(intent.getStringExtra("MqttService.callbackAction"));
            }
        }, new IntentFilter("MqttService.callbackToActivity.v0"));
        Site.waitFor("the service to subscribe", 10000, () -> callbacks.contains("subscribe"));
        // the client of a new service gets the old one's handle: let the old disconnect come back
        // first, or it is taken for the new client's (a disconnect may wait out paho's 30 s quiesce)
        service.onDestroy();
        Site.waitFor("the old client to disconnect", 40000, () -> callbacks.contains("disconnect"));
        // as Android starts the service again for a publish: created and handed the intent at
        // once, while its client has still to bind and connect
        service = Robolectric.buildService(MQTTService.class).get();
        service.onCreate();
        // publish only starts the service by intent. The loop below picks MQTTService's intent out
        // of the started services and delivers it.
        MQTTService.publish(app, "site/test", "from the phone");
        Intent started = shadowOf(app).getNextStartedService();
        while (!MQTTService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // Hands the intent over with start id 1, as Android would.
        service.onStartCommand(started, 0, 1);
        Site.waitFor("the message", 10000, () -> "from the phone".equals(received.peek()));
    }

    @Test
    public void connectCarriesTheLastWill() throws Exception {
        final InterceptConnectMessage[] connect = {null};
        // Scans every recorded connect for the phone's client id, keeping the last match. connects
        // is safe to iterate while the broker adds to it.
        Site.waitFor("the service to connect", 10000, () -> {
            for (InterceptConnectMessage each : connects) {
                if (PHONE.equals(each.getClientID())) {
                    connect[0] = each;
                }
            }
            return connect[0] != null;
        });
        assertTrue(connect[0].isWillFlag());
        assertEquals(Site.UUID, connect[0].getWillTopic());
        // The will payload is a JSON object whose terminal_uid is the ANDROID_ID.
        assertEquals("{\"terminal_uid\":\"" + PHONE + "\"}", new String(connect[0].getWillMessage(), StandardCharsets.UTF_8));
    }
}
