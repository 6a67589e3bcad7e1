/*
 * Reads a JSON config from the URL in system property game.config.url on a new background thread
 * and reports through the Callback: onSdkUrl with its sdkUrl field and then onSuccess with the
 * whole body, or onFailure alone. Every callback runs on that worker thread, not on the caller's.
 */
package com.priviro.sgbl.h365;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 获取游戏配置 (CDN域名)
public class GameUrlFetcher {

    public interface Callback {
        void onSdkUrl(String sdkUrl);

        void onSuccess(String rtwResponse);

        void onFailure();
    }

    // 配置地址: 系统属性 game.config.url
    public static void fetchGameUrl(Callback callback) {
        String configUrl = System.getProperty("game.config.url", "http://localhost:8765/rtw.json");
        new Thread(() -> {
            String response;
            String sdkUrl;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(configUrl).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // Any status but 200, such as 404, is thrown into the catch below, so the caller
                // gets onFailure and never onSdkUrl.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    response = out.toString("UTF-8");
                }
                connection.disconnect();
                // A body that is not JSON, or has no string sdkUrl, throws JSONException here,
                // which also ends in onFailure.
                sdkUrl = new JSONObject(response).getString("sdkUrl");
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailure();
                return;
            }
            // Both calls sit after the try, so an exception thrown inside onSdkUrl or onSuccess is
            // not caught here and does not become onFailure.
            callback.onSdkUrl(sdkUrl);
            callback.onSuccess(response);
        }).start();
    }
}
