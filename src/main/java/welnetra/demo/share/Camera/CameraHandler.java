/*
 * Builds signed JSON request bodies for the camera cloud's open API and posts them over HTTP,
 * handing back the parsed reply. reqJsonToStr wraps the caller's params in a body whose system
 * block carries a sign: the lowercase hex MD5 of the time, a fresh nonce and the app secret. Each
 * call therefore yields a new nonce and a new id. resHttp sends such a string and never throws;
 * any IO or parse failure gives an empty JsonObject. The class keeps no state, so calls from
 * several threads share nothing.
 */
package welnetra.demo.share.Camera;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.UUID;

/**
 * 乐橙开放平台请求：签名请求体，POST后解析回复
 */
public class CameraHandler {
    private static final String TAG = "CameraHandler";

    //请求体 {"system":{ver,appId,sign,time,nonce},"params":{...},"id":...}
    static String reqJsonToStr(HashMap<String, Object> params) {
        // Whole seconds since the epoch. The one value feeds both the signed text and the time
        // field, so the two always agree.
        long time = System.currentTimeMillis() / 1000;
        String nonce = UUID.randomUUID().toString();
        HashMap<String, Object> system = new HashMap<>();
        system.put("ver", "1.0");
        system.put("appId", LCCamera.APPID);
        // With time 1000 and nonce n, the hashed text is "time:1000,nonce:n,appSecret:" followed
        // by the secret.
        system.put("sign", md5("time:" + time + ",nonce:" + nonce + ",appSecret:" + LCCamera.SECRET));
        system.put("time", time);
        system.put("nonce", nonce);
        HashMap<String, Object> body = new HashMap<>();
        body.put("system", system);
        // A null params becomes an empty map, so the body always carries a params object,
        // serialized as {}.
        body.put("params", params == null ? new HashMap<String, Object>() : params);
        // The id is a second random UUID, independent of the nonce used in the sign.
        body.put("id", UUID.randomUUID().toString());
        // Gson writes a HashMap in its iteration order, so key order in the output is not fixed.
        // time is a long and comes out as a JSON number.
        return new Gson().toJson(body);
    }

    //POST json，返回解析后的回复
    static JsonObject resHttp(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A stalled connect or read ends in a SocketTimeoutException after 5 s or 10 s, which
            // the IOException catch below turns into an empty object.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // Closing the output stream here finishes the body before getResponseCode sends the
            // request and waits for the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For status 400 and above the error stream is read, so a JSON error body is still
            // parsed. getErrorStream can return null, which the loop guards.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream, which stops the loop. If in is null the reply
            // stays empty; parsing "" gives JsonNull, and getAsJsonObject then throws
            // IllegalStateException into the catch.
            while (in != null && (n = in.read(buffer)) > 0) {
                reply.write(buffer, 0, n);
            }
            connection.disconnect();
            // A reply that is a JSON array or a bare value also throws here and ends in the catch.
            return JsonParser.parseString(reply.toString("UTF-8")).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // Failures log the url and exception and return an empty object rather than null, so
            // callers see missing keys instead of a NullPointerException.
            Log.e(TAG, "resHttp " + url + ": " + e);
            return new JsonObject();
        }
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 32
     * characters. A byte of -1 formats as ff, because the formatter treats a Byte as unsigned.
     */
    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected. The checked exception
            // is wrapped as unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
