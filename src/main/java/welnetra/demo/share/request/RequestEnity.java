/*
 * Base class for the device server requests. It reads host, port and uuid from the uppc.ini asset,
 * builds endpoint URLs and keeps one HTTP client that sends basic auth on every request. The
 * constructor must run readConfiguration before init, because setUrl needs host and port.
 * getDeviceInfo saves the server's device fields into shared preferences for later readers, and
 * getObc loads the local coordinate frame that tTansWJ uses to turn local x/y into latitude and
 * longitude. setMapPut queues timed positions, and sendMultiLocationToMSServer sends them in one
 * batch, requeueing any batch that fails. The camera calls pass their results to a CameraMonitor.
 */
package welnetra.demo.share.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.welnetra.uppc.https.CachableAsyncHttpClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welnetra.demo.share.Camera.CameraMonitor;
import welnetra.demo.share.Entity.CameraEnity;
import welnetra.demo.share.Entity.LocalCoordinate;
import welnetra.demo.share.store.DeviceInfo;
import welnetra.demo.share.store.IDComponent;
import welnetra.demo.share.store.SharePreferences;

public abstract  class RequestEnity {
    /**
     * api V2 json command keys
     */
    final String  TOTAL = "total";
    final String  INDEX = "index";
    final String  UUID = "uuid";
    final String  DEVICE_ID = "deviceId";
    final String  DEV_LOC = "devLoc";
    final String  USER_INDEX = "userIndex";
    final String  ANGLE_LIST = "angleList";
    final String  COORDINATE = "coordinate";

    /**
     * Key-value store shared with subclasses; it holds the device fields that getDeviceInfo saves.
     */
    SharePreferences sharedPreferences;
    /**
     * One client serves all requests from this object and its subclasses, so the basic auth set in
     * init applies to each of them.
     */
    CachableAsyncHttpClient req;

    /**
     * Read from the "UUID" property of uppc.ini and sent as the identifier in most request bodies.
     */
    String uuid;
    public Context context;
    /**
     * Sent as the basic-auth user name, with the literal password "null".
     */
    private static final String APIKEY = "YOUR_API_KEY";
    private int port;
    private static final String TAG = "RequestEnity";
    private String host;
    private Toast mToast;
    private String uppcDeviceId;
    private String urlDeviceInfo;
    private String  urlGetObc;
    private String sendLocationURL;
    private String urlGetCameraSN;
    private String urlGetCameraToken;
    /**
     * Stays null until getObc succeeds, and tTansWJ reads it.
     */
    private LocalCoordinate localCoordinate;
    /**
     * Must be set through setCameraMonitor before getCameraToken gets a reply, because that reply
     * is passed straight to it.
     */
    private CameraMonitor cameraMonitor = null;
    /**
     * Base construction method to initialize all basic objects
     * @param context
     */
    RequestEnity(Context context) {
        this.context = context;
        // Must come before init, because the URLs built there need host and port.
        readConfiguration();
        init();
    }

    /**
     * Initialize all data objects.
     */
    private void init(){
        sharedPreferences = SharePreferences.getInstance(context);
        // The preferences are fetched first, then the device ID, then the client and the URLs.
        setDeviceId();
        req = new CachableAsyncHttpClient();
        req.setHttpBasicAuth(APIKEY, "null");
        urlDeviceInfo = setUrl("/api/v2/device/info");
        urlGetObc = setUrl("/api/v2/get/obc");
        sendLocationURL = setUrl("/api/v1/user_locations");
        urlGetCameraSN = setUrl("/api/v2/device/camera/get");
        urlGetCameraToken = setUrl("/api/v2/device/camera/token");

    }

    /**
     * get Url for you Server
     * @param url
     * @return
     */
    String setUrl(String url){
        return "http://" + host + ":" +port + url;
    }

    public void setCameraMonitor(CameraMonitor monitor) {
        this.cameraMonitor = monitor;
    }

    /**
     * read uppc.ini in assets folder
     */
    private void  readConfiguration(){
        try {
            InputStream  in = context.getAssets().open("uppc.ini");
            Properties properties = new Properties();
            properties.load(in);
            // A missing host or UUID falls back to the text "null". If the asset cannot be opened,
            // only a log line is written and the fields keep their defaults.
            host = properties.getProperty("host","null");
            port = Integer.parseInt(properties.getProperty("port","null"));
            uuid = properties.getProperty("UUID","null");
            in.close();

        } catch (IOException e) {
            Log.e(TAG, "cant not read uppc.ini in assets folder");
        }
    }

    /**
     * Takes the median of x and of y separately, so the result need not be one of the input
     * points. With an even count it takes the upper middle value: x values 3,1,2,4 sort to
     * 1,2,3,4, and index 4/2 = 2 gives 3. At least one coordinate must be passed.
     */
    double[] medfilter(ArrayList<double[]> coordinates){

        List<Double> x = new ArrayList<>();
        List<Double> y = new ArrayList<>();

        for (int i = 0;i<coordinates.size();i++){
            x.add(coordinates.get(i)[0]);
            y.add(coordinates.get(i)[1]);
        }
        Collections.sort(x);
        Collections.sort(y);

        double [] xy = {x.get(x.size()/2),y.get(y.size()/2)};
        Log.d("medfitler",xy[0]+","+xy[1]);
        return xy;
    }

    /**
     * Show Toast and cancel it previously
     * @param msg
     */
    void showToast(String msg){
        // Cancelling the previous toast means rapid calls replace the message instead of stacking
        // it.
        if (mToast !=null){
            mToast.cancel();
        }
        mToast = Toast.makeText(context,msg,Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * This method is used to set MAC Address (Actually device ID of a device)
     */
    private void setDeviceId(){
        uppcDeviceId = IDComponent.getDevId(context);
        // An empty ID is only logged. Later requests still use it as the device ID.
        if(uppcDeviceId.equals("")){
            Log.e(TAG, "setDeviceId failed");
        }
    }
    /**
     * This method is used to obtain MAC Address (Actually device ID of a device)
     *  @return devId
     */
    String getDeviceId(){
        return  uppcDeviceId;
    }

    /**
     * request Device Info
     * @param mac
     */
    public void getDeviceInfo(String mac){

        try {
            // With no MAC given, the device's own ID is used instead.
            if (TextUtils.isEmpty(mac)) {
                Log.d(TAG, "mac 获取不到");
                mac = getDeviceId();
            }
            Log.d(TAG, mac);
            Map<String, String> mHeaders = new HashMap<>();
            mHeaders.put("Content-Type", "application/json");
            Map<String, Object> data = new HashMap<>();
            data.put("MAC", mac);
            req.sendRequest("POST", urlDeviceInfo, data, mHeaders, new CachableAsyncHttpClient.Listener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Log.d(TAG, "getDeviceInfo: jsonObject" + jsonObject);
                    // The fields are stored in order. A missing key throws at that point, so the
                    // fields stored before it stay and the ones after it are not stored.
                    try {
                        sharedPreferences.storeString(DeviceInfo.UUID, jsonObject.getString("id"));
                        sharedPreferences.storeString(DeviceInfo.DEV_ID, jsonObject.getString("mac"));
                        sharedPreferences.storeString(DeviceInfo.COORDINATE, jsonObject.getString(COORDINATE));
                        sharedPreferences.storeString(DeviceInfo.COORDINATE_GEOGRAPHY, jsonObject.getString("coordinate_geography"));
                        sharedPreferences.storeString(DeviceInfo.REMARK, jsonObject.getString("remark"));
                        sharedPreferences.storeString(DeviceInfo.SERIAL, jsonObject.getString("serial"));
                        // sendAngleList reads this offset back, and it falls back to 0 there
                        // unless the text is a plain decimal number.
                        sharedPreferences.storeString(DeviceInfo.OFFSET, jsonObject.getString("offset"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    Log.e(TAG, "onError" + errorMessage);

                    // Only the exact message "network issue" shows the toast. Any other error is
                    // just logged.
                    if (TextUtils.equals("network issue", errorMessage)) {
                        showToast("网络延迟");
                    }
                }

                @Override
                public void onSuccessForArray(JSONArray jsonArray) {
                    Log.d(TAG, "getDeviceInfo jsonArray:" + jsonArray);
                }
            });
        }catch (Exception e){
            Log.e(TAG, "" + e);
        }
    }

    public void getObc(){
        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("Content-Type", "application/json");
        Map<String, Object> data = new HashMap<>();
        data.put(UUID, uuid);
        req.sendRequest("POST", urlGetObc, data, mHeaders, new CachableAsyncHttpClient.Listener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d(TAG, "getObc Success "+jsonObject);
                try {
                    // A reply without a boolean "result" throws JSONException and is only printed.
                    if (!jsonObject.getBoolean("result")){
                        Log.e(TAG, "getObc failed");
                    }else {
                        Gson gson = new GsonBuilder().create();
                        // The nested "LocalCoordinate" object is turned back into text and mapped
                        // by Gson into the frame that tTansWJ needs.
                        localCoordinate = gson.fromJson(String.valueOf(jsonObject.getJSONObject("LocalCoordinate")),
                                new TypeToken<LocalCoordinate>() {
                                }.getType());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "onError" + errorMessage);
                if (TextUtils.equals("network issue", errorMessage)) {
                   final Timer timer = new Timer();
                   // The task fires once, 500 ms later, and cancels its own timer, so the 2000 ms
                   // period never repeats. Each new "network issue" failure schedules another
                   // retry, so the retries go on for as long as that error comes back.
                   timer.scheduleAtFixedRate(new TimerTask() {
                       @Override
                       public void run() {
                           getObc();
                           timer.cancel();
                       }
                   }, 500, 2000);
                    showToast("网络延迟");
                }
            }

            @Override
            public void onSuccessForArray(JSONArray jsonArray) {
                Log.d(TAG, "getObc jsonArray "+jsonArray);
            }
        });
    }

    /**
     * Maps local x (xyz[0]) along the line from origin O to B, scaled by lineB, and local y
     * (xyz[1]) along O to C, scaled by lineC, adding both offsets to O's latitude and longitude.
     * For example, x = lineB and y = 0 gives exactly pointB. getObc must have succeeded first. The
     * third value returned is always 0.
     */
    double[] tTansWJ(double[] xyz){
        double Lb = this.localCoordinate.lineB;
        double Lc = this.localCoordinate.lineC;

        double[] Go = {this.localCoordinate.originO.latitude,this.localCoordinate.originO.longitude};
        double[] Gb = {this.localCoordinate.pointB.latitude,this.localCoordinate.pointB.longitude};
        double[] Gc = {this.localCoordinate.pointC.latitude,this.localCoordinate.pointC.longitude};

        double lat = Go[0]+xyz[0]*(Gb[0]-Go[0])/Lb+ xyz[1]*(Gc[0]-Go[0])/Lc;
        double lng = Go[1]+xyz[0]*(Gb[1]-Go[1])/Lb+ xyz[1]*(Gc[1]-Go[1])/Lc;
        return new double[]{lat, lng,0};

    }


    /**
     * Positions waiting to be sent, keyed by millisecond timestamp text. Two positions with the
     * same timestamp keep only the later one.
     */
    private final  Map<String,Map<String,Object>> dataMap = new HashMap<>();
    /**
     * Batches that failed to send. Each one is merged into the next send.
     */
    private final List<Map<String,Object>> reUpdate = new LinkedList<>();

    void setMapPut(double[] xy, long timeStamp){
        Map<String,Object> map = new HashMap<>();
        map.put(DEVICE_ID, uppcDeviceId);
        // The time is split into whole seconds and a zero-padded millisecond part: 1700000000123
        // gives "1700000000" and "123", and a remainder of 5 gives "005".
        long second = timeStamp/1000;
        map.put("timestamp",String.valueOf(second));
        String millisecond = String.format(Locale.US,"%03d",timeStamp%1000);
        map.put("millisecond",millisecond);
        // x takes the second element and y the first, so an array shaped like tTansWJ's result
        // puts longitude in x and latitude in y. z is always 0.1.
        map.put("x", xy[1]);
        map.put("y", xy[0]);
        map.put("z", 0.1d);

        dataMap.put(String.valueOf(timeStamp),map);
    }

    void sendMultiLocationToMSServer() {

        // With nothing new queued, the call returns before the failed batches in reUpdate are
        // sent. They wait for a call that has new positions.
        if (dataMap.size()==0){
            Log.d(TAG, "上传坐标为空");
            return;
        }
        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("Content-Type", "application/json");

        final Map<String,Object> tempMap = new HashMap<>();

        for (String key:dataMap.keySet()){
            Map<String,Object> value = dataMap.get(key);
            if (value != null){
                tempMap.put(key, value);
            }
        }
        // The queue is cleared right after copying, so positions added later go into the next
        // batch.
        dataMap.clear();

        for (Map<String,Object> map:reUpdate){
            // Failed batches are added after the new entries, so on a matching timestamp key the
            // older entry replaces the newer one.
            tempMap.putAll(map);
        }
        reUpdate.clear();


        final Map<String,Object> listMap = new HashMap<>();
        listMap.put(DEVICE_ID,uppcDeviceId);
        listMap.put("list",tempMap);
        req.sendRequest("POST", sendLocationURL, listMap, mHeaders, new CachableAsyncHttpClient.Listener() {
            @Override
            public void onSuccess(JSONObject json) {
                Log.d(TAG, "位置已上传到后台！"+json);
            }
            @Override
            public void onError(String message) {
                Log.d(TAG, "上传位置失败："+message);
                // The whole batch goes back into the queue, to be merged into the next successful
                // call's payload.
                reUpdate.add(tempMap);
            }

            @Override
            public void onSuccessForArray(JSONArray array) {
                Log.d(TAG, "位置已上传到后台！");
            }
        });
    }

    /**
     * send request To get Camera List From UPPC Service
     * <p>
     * the resulting List<CameraEnity> is passed to the camera monitor
     */
    public void getCameraList(){
        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("Content-Type", "application/json");
        Map<String, Object> data = new HashMap<>();
        data.put("id", uuid);

        req.sendRequest("POST", urlGetCameraSN, data, mHeaders, new CachableAsyncHttpClient.Listener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A single-object reply is only logged; a camera list arrives only through
                // onSuccessForArray.
                Log.d(TAG, "getCameraList Send Success " + jsonObject);
            }

            @Override
            public void onError(String errorMessage) {
                System.out.println("onError" + errorMessage);
                if (TextUtils.equals("network issue", errorMessage)) {
                    final Timer timer = new Timer();
                    // As in getObc, the retry fires once after 500 ms and then cancels its own
                    // timer.
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            getCameraList();
                            timer.cancel();
                        }
                    }, 500, 1000);
                    showToast("网络延迟");
                }
            }

            @Override
            public void onSuccessForArray(JSONArray jsonArray) {
                System.out.println("getCameraList getCameraList: " + jsonArray);
                    Gson gson = new GsonBuilder().create();
                    // Gson maps the array into CameraEnity objects, which go to the monitor only
                    // if one has been set.
                    List<CameraEnity> cameraEnityList = gson.fromJson(String.valueOf(jsonArray),
                            new TypeToken<List<CameraEnity>>() {
                            }.getType());
                if(cameraMonitor != null){
                    cameraMonitor.getCameraList(cameraEnityList);
                }else {
                    Log.e(TAG, "monitor != null");
                }

            }
        });

    }

    public void getCameraToken(){
        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("Content-Type", "application/json");
        Map<String, Object> data = new HashMap<>();
        data.put("id", uuid);
        req.sendRequest("POST", urlGetCameraToken, data, mHeaders, new CachableAsyncHttpClient.Listener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d(TAG, "getCameraToken Send Success " + jsonObject);
                try {
                    // The token is the "result" string of the reply. A missing key is only
                    // printed, and the monitor is not called.
                    cameraMonitor.getLCToken(jsonObject.getString("result"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                System.out.println("onError" + errorMessage);
                if (TextUtils.equals("network issue", errorMessage)) {
                    final Timer timer = new Timer();
                    // Same single retry after 500 ms, repeated only while "network issue" keeps
                    // coming back.
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            getCameraToken();
                            timer.cancel();
                        }
                    }, 500, 1000);

                    showToast("网络延迟");
                }
            }

            @Override
            public void onSuccessForArray(JSONArray jsonArray) {
                Log.d(TAG, "error array token");
            }
        });
    }

}
