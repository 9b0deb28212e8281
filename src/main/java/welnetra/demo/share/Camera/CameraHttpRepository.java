/*
 * Calls a cloud camera HTTP API. Each method builds a parameter map, turns it into a body with
 * reqJsonToStr, posts it with resHttp to HOST + PORT + path and reads result.data from the JSON
 * answer. getToken supplies the token that the other calls take as a parameter.
 */
package welnetra.demo.share.Camera;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

public class CameraHttpRepository extends CameraHandler {
    private static final String TAG = "CameraHttpRepository";

    //云摄像头API
    //获取token
    public String getToken() {
        JsonObject res = resHttp(LCCamera.HOST + LCCamera.PORT + LCCamera.GET_TOKEN, reqJsonToStr(null));
        // A missing member along result.data.accessToken ends in an exception rather than a null
        // return.
        return res.get("result").getAsJsonObject().get("data").getAsJsonObject().get("accessToken").getAsString();
    }

    //获取账号设备列表
    public List<CameraLeC> getDeviceList(String token, int begin, int end) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("token", token);
        // Sent as "begin-end", e.g. 1 and 10 give "1-10".
        map.put("queryRange", begin + "-" + end);
        JsonObject res = resHttp(LCCamera.HOST + LCCamera.PORT + LCCamera.DEVICE_LIST, reqJsonToStr(map));
        JsonArray devices = res.get("result").getAsJsonObject().get("data").getAsJsonObject().get("devices").getAsJsonArray();
        Gson gson = new GsonBuilder().create(); // /create()自定义格式转化实例
        return gson.fromJson(devices, new TypeToken<List<CameraLeC>>() {
        }.getType());
    }

    //获取设备的live直播
    public String getLiveSource(String token, String deviceId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("deviceId", deviceId); //设备序列号
        map.put("channelId", "0");
        JsonObject res = resHttp(LCCamera.HOST + LCCamera.PORT + LCCamera.LIVE_SOURCE, reqJsonToStr(map));
        try {
            JsonArray result = res.get("result").getAsJsonObject().get("data").getAsJsonObject().get("streams").getAsJsonArray();
            // Only a single stream yields its hls address; zero or several streams give null, as
            // does a parse error, which logs the whole response.
            if (result.size() == 1) {
                return result.get(0).getAsJsonObject().get("hls").getAsString();
            } else {
                return null;
            }
        } catch (Exception e) {
            System.out.println("乐橙设备获取直播源失败: " + res);
        }
        return null;
    }

    //设备控制ptz
    public synchronized static Boolean cameraMove(HashMap<String, Object> map) {
        // Adds channelId to the caller's map; the class-wide lock sends PTZ requests one at a
        // time, and success means result.msg equals the fixed success text.
        map.put("channelId", "0");
        JsonObject res = resHttp(LCCamera.HOST + LCCamera.PORT + LCCamera.CONTROL_PTZ, reqJsonToStr(map));
        Log.d(TAG, "cameraMove: "+ res.toString());

        return res.get("result").getAsJsonObject().get("msg").getAsString().equals("操作成功。");
    }
}
