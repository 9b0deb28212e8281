/*
 * Talks to the location server over HTTP POST through one shared instance. startLocate joins with
 * this device's ID and stopLocate quits. getDeviceMacList fetches the device list with MACs,
 * remarks and positions. getCoordinates then asks for coordinates of those MACs, filters and
 * smooths them, reports the latest to the MultiUserMonitor and forwards all of them through
 * sendCoordinate. getCoordinates does nothing until getDeviceMacList has succeeded, and the
 * callbacks call the monitor without a null check, so setMonitor must come first.
 */
package welnetra.demo.share.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.welnetra.uppc.https.CachableAsyncHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welnetra.demo.share.AngleMonitor.MultiUserMonitor;
import welnetra.demo.share.lib.CoordinateProcess;
import welnetra.demo.share.store.IDComponent;

public class SendingEndRequest extends RequestEnity {
    private static String TAG = SendingEndRequest.class.getSimpleName();
    @SuppressLint("StaticFieldLeak")
    private static SendingEndRequest netRequest;
    private String urlStartLocate, urlStopLocate, urlGetCoordinates,
            urlGetLocDeviceMac, urlSaveDeviceInfo;
    /**
     * Configured xyz position per MAC, filled by getDeviceMacList. Entries accumulate across
     * calls, and a repeated MAC overwrites its earlier entry. getCoords returns this same map.
     */
    private HashMap<String, float[]> coords = new HashMap<>();
    private MultiUserMonitor monitor;
    /**
     * Stays null until the first successful getDeviceMacList; getCoordinates sends it as the
     * DEV_LOC array.
     */
    private ArrayList<String> macList;

    private SendingEndRequest(Context context) {
        super(context);
        init();
    }

    /**
     * Only the first call's context is used; later calls return the same object and ignore their
     * argument.
     */
    public static SendingEndRequest getInstance(Context context) {
        if(netRequest == null) {
            netRequest = new SendingEndRequest(context);
        }
        return netRequest;
    }

    /**
     * 初始化
     */
    private void init() {
        // 连接
        urlStartLocate = setUrl("/api/v2/device/join");
        // 断开
        urlStopLocate = setUrl("/api/v2/device/quit");
        // 获取坐标
        urlGetCoordinates = setUrl("/api/v2/get/coordinate");
        // 获取设备信息
        urlGetLocDeviceMac = setUrl("/api/v2/get/mac");
        // 保存设备
        urlSaveDeviceInfo = setUrl("/api/v2/device/info/save");
    }

    public void setMonitor(MultiUserMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * 大屏连接到发送端
     */
    public void startLocate() {
        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("Content-Type", "application/json");
        Map<String, Object> data = new HashMap<>();
        // IDComponent creates and stores an ID on first use, so this is stable across calls.
        data.put(DEVICE_ID, IDComponent.getDevId(context));
        data.put(UUID, uuid);
        req.sendRequest("POST", urlStartLocate, data, mHeaders, new CachableAsyncHttpClient.Listener() {
            @Override
            public void onSuccessForArray(JSONArray jsonArray) {
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d(TAG, "startLocate Success " + jsonObject);
                try {
                    // The index and total from the response go to the monitor; if either key is
                    // missing, the exception is only printed and the monitor is not told.
                    monitor.getIndex(jsonObject.getInt(INDEX), jsonObject.getInt(TOTAL));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "putDeviceInfo " + error);
            }
        });
    }

    /**
     * 发送设备的坐标信息
     * @param mac 发送设备的mac
     * @param coordinate 发送设备的coordinate
     */
    public void saveDeviceInfo(String mac, String coordinate) {
        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("Content-Type", "application/json");
        Map<String, Object> data = new HashMap<>();
        data.put("mac", mac);
        data.put(COORDINATE, coordinate);
        req.sendRequest("POST", urlSaveDeviceInfo, data, mHeaders, new CachableAsyncHttpClient.Listener() {
            @Override
            public void onSuccessForArray(JSONArray jsonArray) {
            }
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d(TAG, "saveDeviceInfo Send Success " + jsonObject);
                try {
                    // A response without a boolean result key throws before setSuccess, so the
                    // monitor hears nothing; a transport error instead reports false.
                    monitor.setSuccess(jsonObject.getBoolean("result"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(String error) {
                System.out.println("onError" + error);
                monitor.setSuccess(false);
            }
        });
    }

    // 与发送端断开连接
    public void stopLocate() {
        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("Content-Type", "application/json");
        Map<String, Object> data = new HashMap<>();
        data.put(DEVICE_ID, IDComponent.getDevId(context));
        data.put(UUID, uuid);
        req.sendRequest("POST", urlStopLocate, data, mHeaders, new CachableAsyncHttpClient.Listener() {
            @Override
            public void onSuccessForArray(JSONArray jsonArray) {
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d(TAG, "stopLocate Success " + jsonObject);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "putDeviceInfo " + error);
            }
        });
    }

    // 获取坐标
    public void getCoordinates() {
        // No request is made until getDeviceMacList has filled macList at least once.
        if(macList == null)
            return;
        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("Content-Type", "application/json");
        Map<String, Object> data = new HashMap<>();
        data.put(DEVICE_ID, IDComponent.getDevId(context));
        data.put(DEV_LOC, new JSONArray(macList));
        data.put(UUID, uuid);
        req.sendRequest("POST", urlGetCoordinates, data, mHeaders, new CachableAsyncHttpClient.Listener() {
            @Override
            public void onSuccessForArray(JSONArray jsonArray) {
                Log.d(TAG, "getAngle jsonArray " + jsonArray);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d(TAG, "getCoordinates Success " + jsonObject);
                ArrayList<double[]> all_coordinates = new ArrayList<>();
                double[] temp;
                try {
                    // Index and total are refreshed on every poll as well as on startLocate.
                    monitor.getIndex(jsonObject.getInt(INDEX), jsonObject.getInt(TOTAL));
                    JSONArray coordinates = jsonObject.getJSONArray(COORDINATE);
                    for (int i = 0; i < coordinates.length(); i++) {
                        temp = new double[]{coordinates.getJSONArray(i).getDouble(0),
                                coordinates.getJSONArray(i).getDouble(1)};
                        // Points with a NaN or a zero in either axis are dropped: [0, 3.2] is
                        // skipped, [1.5, 3.2] is kept.
                        if (!Double.isNaN(temp[0]) && !Double.isNaN(temp[1])) {
                            if (temp[0] != 0 && temp[1] != 0) {
                                // Each kept point is fed to CoordinateProcess first, and the value
                                // read back through static_Get_Coordinate is what gets stored, so
                                // these two calls must stay in this order.
                                CoordinateProcess.static_Coordinate_After_Kalman(temp);
                                all_coordinates.add(CoordinateProcess.static_Get_Coordinate());
                            }
                        }
                    }
                    // If every point was dropped, neither the monitor nor sendCoordinate is
                    // called.
                    if(all_coordinates.size() == 0)
                        return;

                    // Only the last processed point goes to the monitor, while the whole list is
                    // sent on with 20 ms spacing.
                    monitor.getCoordinates(all_coordinates.get(all_coordinates.size() - 1));
                    sendCoordinate(all_coordinates);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "onError" + error);
                // The toast appears only for the exact error text "network issue"; other errors
                // are only logged.
                if(TextUtils.equals("network issue", error))
                    showToast("网络延迟");
            }
        });
    }

    /**
     * 获取发送设备列表
     */
    public void getDeviceMacList() {
        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("Content-Type", "application/json");
        Map<String, Object> data = new HashMap<>();
        data.put("id", uuid);
        req.sendRequest("POST", urlGetLocDeviceMac, data, mHeaders, new CachableAsyncHttpClient.Listener() {
            @Override
            public void onSuccessForArray(JSONArray jsonArray) {
                Log.d(TAG, "getDeviceMacList jsonArray " + jsonArray);
                try {
                    // macList is replaced before parsing, so a failure partway leaves it holding
                    // only the entries read so far, and the monitor is not notified.
                    macList = new ArrayList<>();
                    // Keyed by remark, so two devices with the same remark leave only the later
                    // position here, while macList and markList keep both.
                    HashMap<String, float[]> position = new HashMap<>();
                    ArrayList<String> markList = new ArrayList<>();
                    String[] coordinates;
                    float[] xyz;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Coordinate is a comma string such as "1.5,2,0.3", parsed into x, y, z;
                        // missing parts stay 0 and parts after the third are ignored.
                        coordinates = jsonArray.getJSONObject(i).getString(COORDINATE).split(",");
                        xyz = new float[3];
                        for(int j = 0; j < coordinates.length && j < xyz.length; j++) {
                            xyz[j] = Float.parseFloat(coordinates[j]);
                        }
                        position.put(jsonArray.getJSONObject(i).getString("remark"), xyz);
                        macList.add(jsonArray.getJSONObject(i).getString("mac"));
                        markList.add(jsonArray.getJSONObject(i).getString("remark"));
                        coords.put(jsonArray.getJSONObject(i).getString("mac"), xyz);
                    }
                    // Reached only when every entry parsed; the three collections are handed over
                    // together.
                    monitor.getMacLists(markList, position, macList);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d(TAG, "getDeviceMacList Success " + jsonObject);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "onError" + error);
                // 发生意外，等待500ms时长后，重新调用该函数
                final Timer timer = new Timer();
                // A new Timer fires after 500 ms and calls this method again; cancelling inside
                // run stops the 1000 ms repeat, so each error schedules exactly one retry, and
                // repeated failures keep retrying.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        getDeviceMacList();
                        timer.cancel();
                    }
                }, 500, 1000);
                if(TextUtils.equals("network issue", error))
                    showToast("网络延迟");
            }
        });
    }

    public HashMap<String, float[]> getCoords() {
        return coords;
    }

    /**
     * 将坐标按20ms的时间间隔放入队列中，并发送出去
     */
    public void sendCoordinate(ArrayList<double[]> out) {
        // Timestamps start 20 ms after now and step by 20 ms: three points at time t get t+20,
        // t+40 and t+60.
        long ets = System.currentTimeMillis();
        for(double[] coordinate : out) {
            ets += 20;
            // Each point is converted by tTansWJ and queued with its timestamp through setMapPut;
            // sendMultiLocationToMSServer is then called once for the whole batch.
            setMapPut(tTansWJ(coordinate), ets);
        }
        sendMultiLocationToMSServer();
    }

}
