/*
 * Supplies a persistent device ID. getDevId reads it from SharePreferences and, when it is missing
 * or empty, takes the system ANDROID_ID, stores it and returns it. A second path keeps the ID in a
 * text file at the external storage root: it reads the first line, writes a fresh ANDROID_ID when
 * the file has no lines, and recreates the file when that first line is empty.
 */
package welnetra.demo.share.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class IDComponent {
    private static final String TAG = "IDComponent";
    /**
     * After the first call stores an ID, later calls return the stored value without querying
     * Settings.
     */
    public static String getDevId(Context context) {
        SharePreferences sharePreferences = SharePreferences.getInstance(context);
        String devId = sharePreferences.getValue(DeviceInfo.DEV_ID);
        // RESULT_DEF is getValue's default for a missing key.
        if(devId.equals(DeviceInfo.RESULT_DEF) || devId.equals(""))  {
            devId = idComponent(context);
            sharePreferences.storeString(DeviceInfo.DEV_ID, devId);
        }
        return devId;
    }

    // 从外部存储根目录下的文件中读取设备ID，文件不存在时先创建
    private static String getDevIdFromSDCard(Context context) {
        String devId = "";
        File targetFile = new File(Environment.getExternalStorageDirectory().getPath() + "/welneTraLocId.txt");
        if(!targetFile.exists()) {
            try {
                // A newly created file is empty, so readFile takes its save path and writes an ID.
                // If creation fails, the empty string is returned.
                if(targetFile.createNewFile()) {
                    Log.d(TAG, "createNewFile success");
                    devId = readFile(targetFile, context);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            devId = readFile(targetFile, context);
        }
        return devId;
    }

    private static String readFile(File targetFile, Context context) {
        String devId = "";
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(targetFile)))) {
            int flag = 0;
            // The loop runs at most once: a line ends it, and no line returns at once.
            while (flag == 0) {
                String oval = bufferedReader.readLine();
                if (oval != null) {
                    devId = oval;
                    flag++;
                } else {
                    // 文件为空时写入新的设备ID
                    devId = saveId(targetFile, context);
                    return devId;
                }
            }

            // A stored ID is kept. Only when the first line is empty is the file deleted and
            // recreated empty, then read again, which writes a fresh ID into it.
            if(devId.isEmpty() && recreatedFile(targetFile)) {
                devId = readFile(targetFile, context);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return devId;
    }

    /**
     * Returns true only when the file ends up newly created, whether or not it existed before; any
     * failed step gives false.
     */
    private static Boolean recreatedFile(File targetFile) {
        boolean reCreated = false;
        try {
            if(targetFile.exists()) {
                if(targetFile.delete()) {
                    if(targetFile.createNewFile()) {
                        reCreated = true;
                    }
                }
            } else {
                if(targetFile.createNewFile()) {
                    reCreated = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reCreated;
    }

    private static String saveId(File targetFile, Context context) {
        RandomAccessFile fw;
        String devId = idComponent(context);
        try {
            // Opening with "rw" writes the ID bytes from offset 0 in the default charset, with no
            // line ending. The ID is returned even if the write fails.
            fw = new RandomAccessFile(targetFile, "rw");
            fw.write(devId.getBytes());
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return devId;
    }

    @SuppressLint("HardwareIds")
    private static String idComponent(Context context) {
        // Read through the application context so the given context is not held.
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

}
