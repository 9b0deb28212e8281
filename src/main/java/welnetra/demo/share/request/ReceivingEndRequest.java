/*
 * Builds and posts two requests to the device server: one fetches a user index list with its
 * total, the other uploads angle readings. Both reuse the HTTP client, the configured uuid, the
 * stored preferences and the URL builder set up by the parent class's constructor. A single shared
 * instance is handed out. getUserList passes its parsed result to the RecordMonitor given through
 * setMonitor. sendAngleList corrects each angle by the offset that getDeviceInfo stored earlier,
 * then sends the corrected lists together with the stored coordinate.
 */
package welnetra.demo.share.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import cn.welnetra.uppc.https.CachableAsyncHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welnetra.demo.share.AngleMonitor.RecordMonitor;
import welnetra.demo.share.store.DeviceInfo;
import welnetra.demo.share.store.IDComponent;

public class ReceivingEndRequest extends RequestEnity {
    private static String TAG = "ReceivingEndRequest";
    @SuppressLint("StaticFieldLeak")
    private static ReceivingEndRequest netRequest;
    private String urlGetUser;
    private String urlSendAngle;
    private RecordMonitor monitor;

    private ReceivingEndRequest(Context context){
        super(context);
        init();
    }

    /**
     * Method used to return a single instance of the ReceivingEndRequest class
     *
     * @return ReceivingEndRequest instance
     */
    public static ReceivingEndRequest getInstance(Context context){

        // Only the first call builds the instance and keeps its context; the context passed on any
        // later call is ignored.
        if(netRequest == null) netRequest = new ReceivingEndRequest(context);
        return netRequest;
    }
    /**
     * Method initialization of various classes
     */
    private void init(){
        // The parent constructor has already read host and port, so setUrl can build full
        // addresses here.
        urlGetUser = setUrl("/api/v2/get/user");
        urlSendAngle = setUrl("/api/v2/get/angle");
    }

    /**
     * The success path of getUserList calls this monitor with no null check, so it must be set
     * before that response arrives.
     */
    public void setMonitor(RecordMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * get user list
      */
    public void getUserList(){
        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("Content-Type", "application/json");
        Map<String, Object> data = new HashMap<>();
        data.put(UUID,uuid);
        // The body carries only the uuid from the configuration file; the reply is handled on the
        // client's callback.
        req.sendRequest("POST", urlGetUser, data, mHeaders, new CachableAsyncHttpClient.Listener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d(TAG, "getDeviceMacList Success " + jsonObject);
                try{
                    int total = 0;
                    ArrayList<Integer> users;
                    // If either key is missing, an empty list and a total of 0 are still passed
                    // on. A non-integer element makes getInt throw, which skips the monitor call.
                    if(jsonObject.has(USER_INDEX)&&jsonObject.has(TOTAL)) {
                        total = jsonObject.getInt(TOTAL);
                        if(jsonObject.has(USER_INDEX)){
                            JSONArray jsonArray = jsonObject.getJSONArray(USER_INDEX);
                            users = new ArrayList<>();
                            for (int i = 0 ;i<jsonArray.length();i++){
                                users.add(jsonArray.getInt(i));
                            }
                        }else users = new ArrayList<> ();
                    }else {
                        users = new ArrayList<>();
                    }
                    // Each array element is read as an int in order, so the monitor gets the
                    // indices as the server sent them.
                    monitor.getUserList(users,total);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String s) {
                Log.e(TAG, "getUserList " + s);
            }

            @Override
            public void onSuccessForArray(JSONArray jsonArray) {
                Log.d(TAG, "getUserList " + jsonArray);
            }
        });
    }

    /**
     * send angle list
     * @param angleList
     */
    public void sendAngleList(HashMap<String, ArrayList<Double>> angleList){

            Log.d(TAG, "sendAngleList: "+angleList);
            Map<String, String> mHeaders = new HashMap<>();
            mHeaders.put("Content-Type","application/json");
            Map<String, Object> data = new HashMap<>();
            data.put(UUID,uuid);
            data.put(DEVICE_ID,IDComponent.getDevId(context));
            // This value was written by getDeviceInfo from the server's "offset" field.
            String offset = sharedPreferences.getValue(DeviceInfo.OFFSET);
            // only plain signed decimal numbers are accepted as offset, anything else falls back to 0
            Pattern pattern = Pattern.compile("^[-\\+]?(\\d+\\.?\\d*|\\.\\d+)$");
            // For example "12.5", "-3" and ".5" are kept, while "1e3" or "abc" becomes "0".
            if(!pattern.matcher(offset).matches()){
                offset = "0";
            }
            Map<String,Object> listHashMap = new HashMap<>();
            for (String key : angleList.keySet()) {
                ArrayList<Double> list = angleList.get(key);
                assert list != null;
                ArrayList<Double> temp = new ArrayList<>();
                // Each list is read as pairs: an even index holds a value that is copied
                // unchanged, and the odd index after it holds an angle that gets the offset. With
                // an odd length the last element has no partner and is dropped, so a list of 5
                // sends 4 values.
                for (int i=1;i<list.size();i+=2) {
                    temp.add(list.get(i-1));
                    temp.add(list.get(i));
                    // Example with offset 20: angle 100 gives 120, while angle 170 would reach
                    // 190, which is above 180, so it becomes 360-170-20 = 170. Index i in temp is
                    // the angle just added, because temp grows by two on each pass.
                    if(list.get(i)+Double.parseDouble(offset)>180){
                        temp.set(i,360-list.get(i)-Float.parseFloat(offset));
                    }else {
                        temp.set(i,list.get(i)+Float.parseFloat(offset));
                    }
                }
                // Each key keeps its own corrected list, sent as a JSON array under the same key.
                listHashMap.put(key,new JSONArray(temp));
            }
            data.put(ANGLE_LIST,listHashMap);
            // The coordinate string comes from the one that getDeviceInfo stored.
            data.put(COORDINATE,sharedPreferences.getValue(DeviceInfo.COORDINATE));
            req.sendRequest("POST", urlSendAngle, data, mHeaders,new CachableAsyncHttpClient.Listener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Log.d(TAG, "sendAngleList Success "+jsonObject);
                }

                @Override
                public void onError(String s) {
                    Log.e(TAG, "sendAngleList " + s);
                }

                @Override
                public void onSuccessForArray(JSONArray jsonArray) {
                    Log.d(TAG, "sendAngleList "+jsonArray);
                }
            });
    }
}
