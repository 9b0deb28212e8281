/*
 * Screen for a fixed receiver device. On creation it asks the server for this device's record,
 * starts recording, and gives the Bluetooth client the devices list before starting discovery. A
 * timer fetches the user list every second, and each list passed to getUserList is handed to
 * Record. The angle map passed to getAngle is sent to the server. Once scanStatus turns true, the
 * next tick asks the client's work handler to connect, and a later successful pairing asks again.
 * Connection events show as toasts on the UI thread. onDestroy stops the timer, the client and the
 * recording.
 */
package welnetra.demo.share;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import welnetra.demo.share.AngleMonitor.RecordMonitor;
import welnetra.demo.share.Audio.Listener;
import welnetra.demo.share.Audio.Record;
import welnetra.demo.share.Blue.Client;
import welnetra.demo.share.Blue.Inform_Client;
import welnetra.demo.share.Blue.listened;
import welnetra.demo.share.request.ReceivingEndRequest;

/**
 * 接收端：固定的双麦克风设备，录音估计方向并上报角度
 */
public class ReceivingEndActivity extends BluePort implements RecordMonitor, Listener, Inform_Client {
    private TextView indexView;
    private ReceivingEndRequest request;
    private Record record;
    private Client client;
    private Timer timer;
    /**
     * Set on the first tick that sees the scan finished, so the timer sends only one connect
     * request. Later connects come only from pairSuccess.
     */
    private boolean polling = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiving_end);
        indexView = findViewById(R.id.index_list);

        request = ReceivingEndRequest.getInstance(this);
        request.setMonitor(this);
        // MAC comes from BluePort.
        request.getDeviceInfo(MAC);

        record = Record.getInstance();
        record.setListener(this);
        record.startRecording.start();

        client = Client.getInstance();
        client.setInform(this);
        // The client is given devices before discovery() runs, which is what fills it.
        client.setDevices(devices);
        discovery();
        //新配对的设备：重新连接
        listen = new listened() {
            @Override
            public void pairSuccess() {
                // Sends the same empty message 0 that the timer sends after the scan, so a newly
                // paired device is connected too.
                client.workHandler.sendEmptyMessage(0);
            }
        };

        //每秒获取用户列表；扫描结束后连接一次
        timer = new Timer();
        // First run at once, then every 1000 ms, on the Timer's own thread rather than the UI
        // thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                request.getUserList();
                // Boolean.TRUE.equals also covers scanStatus being null before any scan result.
                if (!polling && Boolean.TRUE.equals(scanStatus)) {
                    polling = true;
                    client.workHandler.sendEmptyMessage(0);
                }
            }
        }, 0, 1000);
    }

    @Override
    public void getUserList(ArrayList<Integer> useList, int total) {
        record.resetRecord(useList, total);
    }

    @Override
    public void indexListChange(ArrayList<String> indexList) {
        // Shows the list in List.toString form; indices 0 and 1 appear as "[0, 1]".
        indexView.setText(indexList.toString());
    }

    @Override
    public void getAngle(HashMap<String, ArrayList<Double>> angleList) {
        request.sendAngleList(angleList);
    }

    @Override
    public void connected(final Boolean isConnected, final String name) {
        // The device name followed by the Chinese text for connected or connection failed.
        toast(name + (isConnected ? " 已连接" : " 连接失败"));
    }

    @Override
    public void disconnect(String blueName) {
        toast(blueName + " 已断开");
    }

    @Override
    public void allconnected(Boolean allConnected) {
        toast(allConnected ? "连接完成" : "没有可连接的设备");
    }

    @Override
    public void getAngle() {
    }

    private void toast(final String text) {
        // Posts to the UI thread, so the connection callbacks can call toast from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(text);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no tick reaches the client or the recorder after they
        // are shut down.
        timer.cancel();
        client.cancel();
        record.onDestroy();
        super.onDestroy();
    }
}
