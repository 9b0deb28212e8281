/*
 * Listens on an RFCOMM service record with the UUID Client connects to, accepts one client and
 * answers each "n: SendAudio" text with "n: isSending" while telling Inform_Server. Any
 * IOException, including a closed server socket or a failed listen, ends run(). Its finally block
 * then clears connected, tells the UI that audio stopped and the link dropped, and closes the
 * client socket. setInform must be called before start(), since run() uses inform without a null
 * check.
 */
package welnetra.demo.share.Blue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 服务器端，只能存在一个
 */

public class Server extends Thread {
    private final String TAG = "Blue_Server";
    /**
     * Stays null if listening failed. run() then ends at once, telling the UI as on any disconnect.
     */
    private final BluetoothServerSocket msocket;
    /**
     * Set true as soon as run() starts, before any client is accepted, so it marks a running
     * server rather than an attached client.
     */
    public Boolean connected = false;
    private Inform_Server inform;

    public Server() {
        BluetoothServerSocket tmp = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord("satellite", UUID.fromString("05aaf18f-962b-482d-9a48-dc8338d46e07"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        msocket = tmp;
    }

    public void setInform(Inform_Server inform) {
        this.inform = inform;
    }

    /*
    不断监听并处理客户端信息
     */
    @Override
    public void run() {
        BluetoothSocket socket = null;
        try {
            System.out.println("等待接入");
            connected = true;
            if (msocket == null) {
                // Throwing here sends a failed listen through the same finally block, so the UI
                // still hears stopAudio and disconnected.
                throw new IOException("not listening");
            }
            // Blocks until one client connects; each run() accepts only that one client.
            socket = msocket.accept();
            inform.connected();//通知UI线程已连上

            // 获取接入的蓝牙设备socket对象
            InputStream reader = socket.getInputStream(); //创建输入流对象
            OutputStream writer = socket.getOutputStream();
            // Same framing as Client: 32-byte reads ending at the first zero byte or the bytes
            // read, split on ": "; a text without ": " is skipped.
            byte[] readed = new byte[32];

            while (socket.isConnected()) {
                Log.d(TAG, "socket.isConnected:" + socket.isConnected());
                int count = reader.read(readed);
                if (count <= 0) {
                    continue;
                }
                int length = 0;
                for (byte b : readed) {
                    if (b == '\0' || length == count) {
                        break;
                    }
                    length++;
                }

                String[] msg = new String(readed, 0, length, StandardCharsets.UTF_8).split(": ");
                if (msg.length < 2) {
                    continue;
                }
                switch (msg[1]) {
                    case "SendAudio":
                        // Echoes the index Client sent, so "2: SendAudio" is answered with "2:
                        // isSending".
                        writer.write((msg[0] + ": isSending").getBytes());
                        inform.sendAudio();//通知UI改变音频模块状态图标
                        break;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            connected = false;
            inform.stopAudio(); //通知UI暂停使用音频模块
            this.inform.disconnected();//通知UI主页状态图标改变
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        System.out.println("RUN END");
    }

    public void cancel() {
        // Interrupting does not unblock accept(); closing the server socket makes a blocked
        // accept() throw, which ends run().
        this.interrupt();
        try {
            if (msocket != null) {
                msocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
