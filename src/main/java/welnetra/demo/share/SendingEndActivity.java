/*
 * Screen for a user's phone. It creates the audio player and fires a set of server requests:
 * device info, locating, the receiver list, the camera list and the camera token. It also starts a
 * Bluetooth server and binds to the MQTT service so incoming messages show as toasts. A timer
 * refreshes the receiver list and the phone's coordinates every second. The receiver tags are
 * redrawn on the grid from getMacLists, and each coordinate moves the grid's pointer. Once both
 * the camera list and a token have arrived, each coordinate also tells every camera to move.
 * Bluetooth server events start or stop the audio that Play sends.
 */
package welnetra.demo.share;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import welnetra.demo.share.AngleMonitor.MultiUserMonitor;
import welnetra.demo.share.Audio.Play;
import welnetra.demo.share.Blue.Inform_Server;
import welnetra.demo.share.Blue.Server;
import welnetra.demo.share.Camera.CameraMonitor;
import welnetra.demo.share.Camera.CameraMove;
import welnetra.demo.share.EditView.GridView;
import welnetra.demo.share.Entity.CameraEnity;
import welnetra.demo.share.MQTT.IGetMessageCallBack;
import welnetra.demo.share.MQTT.MQTTService;
import welnetra.demo.share.request.SendingEndRequest;

/**
 * 发送端：用户手机，播放自己的声音并在网格上显示位置
 */
public class SendingEndActivity extends BluePort implements MultiUserMonitor, Inform_Server, CameraMonitor, IGetMessageCallBack {
    private static final String TAG = "SendingEndActivity";
    private GridView gridView;
    private Play play;
    private SendingEndRequest request;
    private Server server;
    private Timer timer;
    /**
     * Filled by getCameraList and null until then. getCoordinates skips camera moves while it or
     * token is null.
     */
    private List<CameraEnity> cameraList;
    /**
     * Filled by getLCToken and used in every camera move.
     */
    private String token;

    /**
     * On connect it registers this activity as the service's message callback. Disconnect does
     * nothing, so the service keeps that reference.
     */
    private final ServiceConnection mqttConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((MQTTService.CustomBinder) service).getService().setIGetMessageCallBack(SendingEndActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sending_end);
        gridView = findViewById(R.id.grid);
        play = new Play(this);

        request = SendingEndRequest.getInstance(this);
        request.setMonitor(this);
        request.setCameraMonitor(this);
        request.getDeviceInfo(MAC);
        request.getObc();
        request.startLocate();
        request.getDeviceMacList();
        request.getCameraList();
        request.getCameraToken();

        server = new Server();
        server.setInform(this);
        server.start();

        //每秒获取一次坐标，并重新获取接收端列表（标签按上一次绘制的网格换算）
        timer = new Timer();
        // First run after 1 s, then every 1 s, on the Timer's thread. The refreshed receiver list
        // and coordinates come back through the monitor callbacks.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                request.getDeviceMacList();
                request.getCoordinates();
            }
        }, 1000, 1000);

        // BIND_AUTO_CREATE creates the service if it is not running. The binding lasts until
        // unbindService in onDestroy.
        bindService(new Intent(this, MQTTService.class), mqttConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void getIndex(int index, int total) {
        // The index and total from the server pick the audio that Play sends.
        play.setAudio(index, total);
    }

    @Override
    public void getCoordinates(double[] coordinates) {
        // Only the first two entries are used, narrowed to float, so the array needs at least two
        // elements.
        gridView.setCoordinate(new float[]{(float) coordinates[0], (float) coordinates[1]});
        //摄像头跟随用户
        if (cameraList != null && token != null) {
            for (CameraEnity camera : cameraList) {
                // Each camera gets a "move" request whose range comes from RANGE_MOVE applied to
                // the camera's coordinate and the user's, on the thread that delivered the
                // coordinates.
                CameraMove.moveCamera(camera.sn, token, CameraMove.RANGE_MOVE(camera.coordinate, coordinates), "move");
            }
        }
    }

    @Override
    public void getMacLists(ArrayList<String> markList, HashMap<String, float[]> positions, ArrayList<String> macList) {
        // Clearing first makes tags of receivers that have left the list disappear. Tags are then
        // placed in markList order from the positions map.
        gridView.clearTranlate();
        for (String mark : markList) {
            gridView.setTranslate(mark, positions.get(mark));
        }
        // One redraw after all tags are set, rather than one per tag.
        gridView.invalidate();
    }

    @Override
    public void setSuccess(Boolean success) {
        showToast(success ? "设备保存成功" : "设备保存失败");
    }

    @Override
    public void sendAudio() {
        play.sendAudio();
    }

    @Override
    public void stopAudio() {
        play.stopSend();
    }

    @Override
    public void connected() {
        Log.d(TAG, "蓝牙已连接");
    }

    @Override
    public void disconnected() {
        Log.d(TAG, "蓝牙已断开");
    }

    @Override
    public void getCameraList(List<CameraEnity> cameraList) {
        this.cameraList = cameraList;
    }

    @Override
    public void getLCToken(String token) {
        this.token = token;
    }

    @Override
    public void setMessage(final String message) {
        // MQTT messages may arrive off the main thread, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(message);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped before the requests, server and player it drives are released. The
        // MQTT binding is dropped last, before the superclass.
        timer.cancel();
        request.stopLocate();
        server.cancel();
        play.onDestroy();
        unbindService(mqttConnection);
        super.onDestroy();
    }
}
