/*
 * Stand-in for the outside library cn.welnetra.uppc.https.CachableAsyncHttpClient, which can't be
 * had here (see README). Only the members the app calls, doing the real work: each request is sent
 * over HTTP off the main thread, and its answer comes back on the main thread.
 */
package cn.welnetra.uppc.https;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class CachableAsyncHttpClient {
    public interface Listener {
        void onSuccess(JSONObject jsonObject);

        void onError(String errorMessage);

        void onSuccessForArray(JSONArray jsonArray);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String authorization;

    public void setHttpBasicAuth(String user, String password) {
        byte[] token = (user + ":" + password).getBytes(StandardCharsets.UTF_8);
        authorization = "Basic " + Base64.encodeToString(token, Base64.NO_WRAP);
    }

    public void sendRequest(final String method, final String url, final Map<String, Object> data,
                            final Map<String, String> headers, final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                String body;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod(method);
                    if (authorization != null) {
                        connection.setRequestProperty("Authorization", authorization);
                    }
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    if (data != null) {
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    status = connection.getResponseCode();
                    body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    connection.disconnect();
                } catch (IOException e) {
                    deliver(listener, -1, "network issue");
                    return;
                }
                deliver(listener, status, body);
            }
        }).start();
    }

    private void deliver(final Listener listener, final int status, final String body) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (status < 200 || status >= 300) {
                    listener.onError(status < 0 ? body : status + " " + body);
                    return;
                }
                try {
                    if (body.trim().startsWith("[")) {
                        listener.onSuccessForArray(new JSONArray(body));
                    } else {
                        listener.onSuccess(new JSONObject(body));
                    }
                } catch (JSONException e) {
                    listener.onError(status + " " + body);
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
