/*
 * Connects this phone as a Bluetooth RFCOMM client to every device in a supplied list, then asks
 * each connected peer in turn whether it is sending audio. The single instance owns a handler
 * thread. A what 0 message on workHandler runs cancel() and then connect(). connect() opens one
 * socket and one ClientListener per device, drops devices that failed, reports through
 * Inform_Client and starts pollTimer, whose ticks post what 1 messages that run a sendTimer pass
 * of "index: SendAudio" writes. setInform and setDevices must come before the first what 0
 * message, and sockets, devices and threadList are shared across threads under the Client lock.
 */
package welnetra.demo.share.Blue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import welnetra.demo.share.Audio.Record;

/**
 * 蓝牙客户端，管理所有连接和通讯,单例模式，通过getInstance()获取实例
 */

public class Client {
    private static final String TAG = "Blue_Client";
    /**
     * Created on the first getInstance() call, whose constructor also starts the handler thread.
     */
    private static Client client = null;
    private List<BluetoothSocket> sockets = new ArrayList<>();//获取BluetoothSocket管理连接
    /**
     * Holds the list passed to setDevices itself, so removals in connect() and remove() shrink the
     * caller's list too.
     */
    private List<BluetoothDevice> devices; //用于获取蓝牙名
    private List<Thread> threadList = new ArrayList<>();//每个连接对应的监听线程

    private HandlerThread handlerThread = new HandlerThread("client");//异步处理器，用于异步通信
    public Handler workHandler;

    private Inform_Client inform;//回调接口

    private Timer pollTimer; //在连接完成后定时向所有设备发送询问，记得取消
    /**
     * Milliseconds between writes in one sendTimer pass; the poll period is this times the socket
     * count, e.g. 3 sockets give 6000 ms, the length of one 3-write pass.
     */
    private final int delay = 2000;

    /*
    单例模式获取连接实例
     */
    public static Client getInstance() {
        if (client == null) {
            client = new Client();
        }
        return client;
    }

    private Client() {
        init();
    }

    public void setInform(Inform_Client inform) {
        this.inform = inform;
    }

    //异步初始化消息处理器
    private void init() {
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper()) {
            private Bundle bundle;

            @Override
            public void handleMessage(@NonNull Message msg) {
                bundle = msg.getData();
                switch (msg.what) {
                    // cancel() runs first so a reconnect starts with empty sockets and threadList
                    // and with the old poll timer stopped.
                    case 0: //bundle-null
                        cancel();
                        connect();
                        break;
                    // sendTimer only schedules its own Timer and returns; the writes happen on
                    // that Timer's thread.
                    case 1: //bundle-delay:定时发送间隔
                        //依次向每个设备发送，间隔delay
                        Thread thread =new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sendTimer(bundle.getInt("Delay"));
                            }
                        });
                        thread.start();
                        break;
                }

            }
        };
    }

    /*
    连接完成时执行，只有轮询一遍后才结束调用
     */
    private void over_connected() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        // With no sockets nothing is scheduled, which also keeps the period below from being zero,
        // a value scheduleAtFixedRate rejects.
        if (sockets.size() == 0) {
            return;
        }

        pollTimer = new Timer();
        // The first poll fires at once; the period is fixed from the current socket count and does
        // not shrink when sockets are removed later.
        pollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This tick still posts a message; its sendTimer pass finds no socket and cancels
                // itself on its first run.
                if (sockets.size() == 0) {
                    pollTimer.cancel();
                }
                Message message = workHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("Delay", delay);
                message.what = 1;
                message.setData(bundle);
                workHandler.sendMessage(message);
            }
        }, 0, sockets.size() * delay);
    }

    //传入广播设备列表
    public void setDevices(List<BluetoothDevice> devices) {
        this.devices = devices;
    }

    //连接所有设备
    private void connect() {
        List<Integer> index_list = new ArrayList<>();//容错机制
        for (int i = 0; i < devices.size(); i++) {
            if (!connect(devices.get(i))) {
                index_list.add(i);
            }
        }

        synchronized (this) {
            for (int i = 0; i < index_list.size(); i++) {
                // index_list rises, and each earlier removal shifts later entries left by one, so
                // failures at 1 and 3 remove index 1, then index 3 - 1 = 2.
                devices.remove(index_list.get(i) - i);
            }
        }

        System.out.println(devices.size() + "--");

        if (devices.size() > 0) { //是否有设备连接成功
            inform.allconnected(true);
        } else {
            inform.allconnected(false);
        }

        over_connected(); //判断结束
    }

    //连接设备且判断是否连接成功
    private Boolean connect(BluetoothDevice device) {
        // Returns true only when connect() returned and the socket reports connected; on an
        // IOException the device is reported as failed and the socket is closed.
        boolean status = false;//连接状态
        BluetoothSocket socket = null;
        try {
            // The same UUID string that Server listens on, so both sides meet on one service
            // record.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("05aaf18f-962b-482d-9a48-dc8338d46e07"));
            // Blocks until connected or failed, so devices are tried one after another on the
            // handler thread.
            socket.connect();
            Log.d(TAG, device.getName() + " connected status:" + socket.isConnected());
            if (socket.isConnected()) {
                status = true;
                inform.connected(true, device.getName());//注意判断连接状态
                // sockets, threadList and devices stay index-aligned: entry i in each refers to
                // the same device. The lists change only under the Client's lock.
                synchronized (this) {
                    sockets.add(socket);
                    //添加对应监听线程
                    Thread thread = new ClientListener(socket, inform, device.getName());
                    thread.start();
                    threadList.add(thread);
                }

            }
        } catch (IOException e) {
            inform.connected(false, device.getName());
            e.printStackTrace();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException closing) {
                    closing.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * 利用发送时间间隔取代等待结束间隔
     *
     * @param delay 定时发送端发送数据的间隔时间
     */
    private void sendTimer(int delay) {
        // count walks the sockets from 0, one write per tick; the first tick past the end cancels
        // the timer. With 3 sockets and delay 2000, writes go at 0, 2000 and 4000 ms and the timer
        // stops at 6000.
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            private int count = 0;

            @Override
            public void run() {
                // Same lock as cancel() and connect()'s list changes, so the lists can't change
                // during a write.
                synchronized (Client.this) {
                    if (count < sockets.size() && sockets.size() == devices.size()) {
                        try {
                            OutputStream writer = sockets.get(count).getOutputStream();
                            writer.write((count + ": SendAudio").getBytes());
                            Log.d(TAG, "write:" + count + ": SendAudio");
                        } catch (IOException e) {
                            inform.disconnect(devices.get(count).getName());
                            // Keeps sockets and devices aligned after a write failure. A removal moves
                            // the next device into this index, so it is not skipped.
                            int size = sockets.size();
                            remove(count);
                            if (sockets.size() < size) {
                                count--;
                            }
                            e.printStackTrace();
                        }
                        count++;
                    } else {
                        timer.cancel();
                    }
                }
            }
        }, 0, delay);

    }

    /**
     * Closes every socket and tells the UI about the device at the same index; devices is kept, so
     * a later what 0 message reconnects the same list.
     */
    public synchronized void cancel() {
        for (int i = 0; i < sockets.size(); i++) {
            try {
                sockets.get(i).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inform.disconnect(devices.get(i).getName());//通知UI
        }
        for (Thread eachThread : threadList) {
            eachThread.interrupt();
        }
        threadList.clear();
        sockets.clear();
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    //移除出错连接
    private void remove(int index) {
        // If close() throws, neither list changes, so sendTimer sees the same size and does not
        // step count back.
        try {
            sockets.get(index).close();
            sockets.remove(index);
            devices.remove(index);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //针对一个连接的手机通讯
    private final static class ClientListener extends Thread {
        private final String TAG = "ClientListener";
        private BluetoothSocket socket; //蓝牙socket
        private Inform_Client inform;
        private String blueName;
        private Record record;

        ClientListener(BluetoothSocket socket, Inform_Client inform, String name) {
            this.socket = socket;
            this.inform = inform;
            this.blueName = name;
            this.record = Record.getInstance();
        }

        @Override
        public void run() {
            // Runs until the socket stops reporting connected or a read throws, as happens when
            // cancel() or remove() closes the socket.
            InputStream reader = null; //创建输入流对象
            if (socket != null) { //判断蓝牙socket对象是否为空
                try {
                    reader = socket.getInputStream();
                    // Reads at most 32 bytes. The text ends at the first zero byte, or at the bytes
                    // read if there is none.
                    byte[] readed = new byte[32];
                    while (socket.isConnected()) {
                        int count = reader.read(readed);
                        // read() gives -1 at end of stream; with no bytes there is nothing to
                        // parse.
                        if (count <= 0) {
                            continue;
                        }
                        int length = 0;
                        for (byte b : readed) {
                            // The buffer keeps bytes from longer earlier reads, so length also
                            // stops at count: "0: isSending" gives 12.
                            if (b == '\0' || length == count) {
                                break;
                            }
                            length++;
                        }
                        String[] msg = new String(readed, 0, length, StandardCharsets.UTF_8).split(": ");

                        // msg[1] exists only when the text contains ": "; other texts are skipped.
                        // Only the "isSending" reply is acted on.
                        if (msg.length < 2) {
                            continue;
                        }
                        switch (msg[1]) {
                            case "isSending":
                                Log.i(TAG, msg[0] + ": isSending");
                                break;
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
