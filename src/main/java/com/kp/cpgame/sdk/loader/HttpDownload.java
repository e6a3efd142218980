/*
 * Downloads one URL into one file on its own thread, then reports the outcome through an optional
 * callback. setCallback has to be called before start, because run reads the callback only once,
 * at the end. The callback runs on the download thread, not on the thread that started it.
 */
package com.kp.cpgame.sdk.loader;

import com.kp.cpgame.sdk.log.Logger;
import com.kp.cpgame.sdk.utils.FileUtils;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Writes the body of the URL to the file on its own thread, then tells the callback.
 */
public class HttpDownload extends Thread {
    public static final String TAG = HttpDownload.class.getSimpleName();

    public interface ICallback {
        void onSuccess(String filePath);

        void onFailed();
    }

    private final String mUrl;
    private final String mFilePath;
    private ICallback mCallback;

    public HttpDownload(String url, String filePath) {
        mUrl = url;
        mFilePath = filePath;
    }

    public void setCallback(ICallback callback) {
        mCallback = callback;
    }

    @Override
    public void run() {
        boolean ok = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(SdkHttpTask.TIMEOUT);
            conn.setReadTimeout(SdkHttpTask.TIMEOUT);
            // copyStream closes both the connection's stream and the file. Any exception,
            // including a connect or read timeout of SdkHttpTask.TIMEOUT ms, leaves ok false.
            FileUtils.copyStream(conn.getInputStream(), new FileOutputStream(mFilePath));
            ok = true;
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // With no callback set, the outcome shows only in the log and in the file itself.
        if (mCallback == null) {
            return;
        }
        if (ok) {
            mCallback.onSuccess(mFilePath);
        } else {
            mCallback.onFailed();
        }
    }
}
