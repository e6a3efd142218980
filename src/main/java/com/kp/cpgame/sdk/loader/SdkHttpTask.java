/*
 * Fetches the version record for an app key on a background thread. It hands the record to the
 * callback as a map of the JSON object's top-level keys. The callback is called on this thread
 * after the connection is closed, with null when anything in the request, the read or the parsing
 * threw.
 */
package com.kp.cpgame.sdk.loader;

import com.kp.cpgame.sdk.Env;
import com.kp.cpgame.sdk.log.Logger;
import com.kp.cpgame.sdk.utils.FileUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Asks the server, on its own thread, whether a newer SDK lib exists; the JSON object it answers
 * reaches the callback as a Map, and any failure as null.
 */
public class SdkHttpTask extends Thread {
    public static final String TAG = SdkHttpTask.class.getSimpleName();

    /**
     * In milliseconds, applied separately to the connect and to each read; HttpDownload uses the
     * same value.
     */
    static final int TIMEOUT = 15000;

    public interface ICallback {
        void onResult(Map result);
    }

    private final String mAppKey;
    private final ICallback mCallback;

    public SdkHttpTask(String appKey, ICallback callback) {
        mAppKey = appKey;
        mCallback = callback;
    }

    @Override
    public void run() {
        Map<String, Object> result = null;
        HttpURLConnection conn = null;
        try {
            // The app key is URL-encoded into the query, so characters such as '&' or spaces in it
            // cannot change the query string.
            String url = Env.getUrl("/sdk/version?appKey=" + URLEncoder.encode(mAppKey, "UTF-8"));
            Logger.info(TAG, "检查更新 " + url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            FileUtils.copyStream(conn.getInputStream(), body);
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            result = new HashMap<>();
            // Values are copied as org.json returns them, so nested objects stay JSONObject or
            // JSONArray and are not turned into maps.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, json.get(key));
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            // Setting the result back to null drops a map that was partly filled when the failure
            // happened, so the callback never sees half a record.
            result = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        mCallback.onResult(result);
    }
}
