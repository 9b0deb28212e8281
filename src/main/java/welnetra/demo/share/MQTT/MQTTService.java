/*
 * Android IntentService that owns a single MQTT connection through the Paho Android client.
 * onCreate reads the broker host, credentials and topic from uppc.ini in the assets and takes the
 * client id from IDComponent. It then sets up connect options with a last-will message and starts
 * an asynchronous connect. The static publish helper queues an intent. onHandleIntent handles it
 * on the service's worker thread, where handleMqttPublish waits on a latch that the connect
 * listener opens. Messages on the subscribed topic are passed to an IGetMessageCallBack, which a
 * component registers after binding through CustomBinder.
 */
package welnetra.demo.share.MQTT;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import welnetra.demo.share.store.IDComponent;

public class MQTTService extends IntentService {

    /**
     * Filled by initItem from uppc.ini. A missing key leaves the literal text "null", and a failed
     * read leaves the fields null.
     */
    private String userName, passWord, host, clientId;
    @SuppressLint("StaticFieldLeak")
    private static MqttAndroidClient client;
    private MqttConnectOptions conOpt;
    /**
     * Count of one, opened by the connect listener. Each service instance gets a new latch, so
     * publishes in a fresh instance wait again for its own connect.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    public static final String TAG = MQTTService.class.getSimpleName();

    /**
     * Static, so the value read last outlives the instance. It serves as the will topic, the
     * subscription topic and the value of getMyTopic.
     */
    private static String myTopic;
    private static final String defaultTopic = "Empty";

    /**
     * Intent action and extra keys written by publish and read by onHandleIntent; both sides must
     * use the same constants.
     */
    private static final String ACTION_PUBLISH = "welnetra.demo.share.publish";
    private static final String TOPIC = "welnetra.demo.share.topic";
    private static final String MSG = "welnetra.demo.share.msg";


    private IGetMessageCallBack iGetMessageCallBack;
    public MQTTService() {
        super("MQTTService");
    }

    public void onCreate() {
        super.onCreate();
        // Order matters: initItem must fill host, clientId and the credentials before init builds
        // the client and options from them.
        initItem();
        init();
    }


    private void initItem() {
        try {
            InputStream in = getAssets().open("uppc.ini");
            Properties properties = new Properties();
            properties.load(in);
            host = properties.getProperty("mqttHost", "null");
            userName = properties.getProperty("userName", "null");
            passWord = properties.getProperty("passWord", "null");
            myTopic = properties.getProperty("UUID", "null");
            // The device id serves as the MQTT client id and as terminal_uid in the will message.
            clientId = IDComponent.getDevId(this);
            Log.d(TAG, "host: " + host + ", userName:" + userName +
                    ", myTopic: " + myTopic + ", clientId:" + clientId);

            in.close();
        } catch (IOException e) {
            Log.e(TAG, "cant not read uppc.ini in assets folder");
        }

    }

    private void init() {
        client = new MqttAndroidClient(this, host, clientId);

        client.setCallback(mqttCallback);

        conOpt = new MqttConnectOptions();

        // With a clean session the broker keeps no subscriptions between connections, which is why
        // onSuccess subscribes again after every connect.
        conOpt.setCleanSession(true);
        // Ten seconds to connect; handleMqttPublish reuses this value as its wait limit. The
        // keep-alive makes the client ping after 20 idle seconds.
        conOpt.setConnectionTimeout(10);
        conOpt.setKeepAliveInterval(20);
        conOpt.setUserName(userName);
        conOpt.setPassword(passWord.toCharArray());

        // last will message
        boolean doConnect = true;

        // For a clientId of abc this builds {"terminal_uid":"abc"}. The broker publishes it on
        // myTopic at QoS 0, unretained, if the client drops without disconnecting.
        String message = "{\"terminal_uid\":\"" + clientId + "\"}";
        Log.e(getClass().getName(), "message是:" + message);
        int qos = 0;
        boolean retained = false;
        if ((!message.equals("")) || (!myTopic.equals(""))) {
            // 最后的遗嘱
            try {
                conOpt.setWill(myTopic, message.getBytes(), qos, retained);

            } catch (Exception e) {
                Log.i(TAG, "Exception Occured", e);
                doConnect = false;
                // When the will cannot be set, no connect is attempted and the shared listener
                // only prints the exception; the null token is fine because onFailure never reads
                // it.
                iMqttActionListener.onFailure(null, e);
            }

        }


        if (doConnect) {
            doClientConnection();
        }


    }

    private void doClientConnection() {
        // Connects only when the client is not connected and a network is available. Otherwise it
        // returns without connecting, the latch stays closed and publishes time out.
        if (!client.isConnected() && isConnectIsNormal()) {
            try {
                client.connect(conOpt, null, iMqttActionListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @SuppressLint("MissingPermission")
    private boolean isConnectIsNormal() {
        // Reports true only when there is an active network and it says it is available; the
        // network type name is logged.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        assert connectivityManager != null;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            String name = info.getTypeName();
            Log.i(TAG, "MQTT当前网络名称：" + name);
            return true;
        } else {
            Log.i(TAG, "MQTT 没有可用网络");
            return false;
        }
    }

    /**
     * Shared listener: on connect it lets waiting publishes go on and subscribes to myTopic at QoS 0.
     */
    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            Log.i(TAG, "连接成功 ");
            connected.countDown();
            try {
                client.subscribe(myTopic, 0);
            } catch (MqttException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            throwable.printStackTrace();
        }
    };

    /**
     * Delivers the publish through startService, so it also creates the service, and with it
     * starts the connect, when the service is not running.
     */
    public static void publish(Context context, String topic, String msg) {
        Intent intent = new Intent(context, MQTTService.class);
        intent.setAction(ACTION_PUBLISH);
        intent.putExtra(TOPIC, topic);
        intent.putExtra(MSG, msg);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A start intent with no action throws a NullPointerException here; any action other
            // than the publish action is ignored.
            switch (Objects.requireNonNull(action)) {
                case ACTION_PUBLISH:
                    final String topic = intent.getStringExtra(TOPIC);
                    final String msg = intent.getStringExtra(MSG);
                    handleMqttPublish(topic, msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * QoS 0 and not retained: the message may be lost and is not kept for late subscribers.
     * The connect started in onCreate is asynchronous, so this waits for it, up to the connection
     * timeout; nothing is sent while the client is null or has not connected.
     */
    private void handleMqttPublish(String topic, String msg) {
        int qos = 0;
        boolean retained = false;
        try {
            // With the 10-second timeout this blocks the worker thread for at most 10 s; if the
            // latch stays closed, the message is dropped without an error.
            if (client != null && connected.await(conOpt.getConnectionTimeout(), TimeUnit.SECONDS)) {
                // The text is encoded with the platform default charset.
                client.publish(topic, msg.getBytes(), qos, retained);
            }
        } catch (MqttException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    private MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable throwable) {
            Log.d(TAG, "connectionLost");
        }

        @Override
        public void messageArrived(String topicName, MqttMessage message) {
            // Decoded with the platform default charset; when no callback is registered, the
            // message is only logged.
            String body = new String(message.getPayload());

            if (iGetMessageCallBack != null) {
                iGetMessageCallBack.setMessage(body);
            }

            String data = topicName + ";" + "qos:" + message.getQos() + ";retained:" + message.isRetained();
            Log.i(TAG, "messageArrived:" + body);
            Log.i(TAG, data);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
            Log.d(TAG, "deliveryComplete");
        }
    };

    /**
     * Holds one receiver at a time; a later call replaces the earlier one, and null stops
     * delivery.
     */
    public void setIGetMessageCallBack(IGetMessageCallBack iGetMessageCallBack) {
        this.iGetMessageCallBack = iGetMessageCallBack;
    }


    /**
     * Gives "Empty" until initItem has read a topic, including when uppc.ini could not be read.
     */
    public static String getMyTopic() {
        return (myTopic == null) ? defaultTopic : myTopic;
    }

    public class CustomBinder extends Binder {
        /**
         * Hands bound components the service instance itself, so they can call
         * setIGetMessageCallBack.
         */
        public MQTTService getService() {
            return MQTTService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(getClass().getName(), "onBind");
        return new CustomBinder();
    }

    /**
     * Disconnects the shared static client and releases its binding and receiver; onCreate makes a
     * new one.
     */
    @Override
    public void onDestroy() {
        stopSelf();
        try {
            client.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        client.unregisterResources();
        super.onDestroy();
    }
}
