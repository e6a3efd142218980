/*
 * Decides whether the SDK talks to the test or the release server and builds request URLs from
 * that choice. A lazily created singleton reads envType once from the config file that SdkPath
 * locates and caches the answer. When SdkPath has not been initialised, that lookup fails, is
 * logged, and release is assumed, while getUrl throws instead.
 */
package com.kp.cpgame.sdk;

import com.kp.cpgame.sdk.loader.SdkPath;
import com.kp.cpgame.sdk.log.Logger;
import com.kp.cpgame.sdk.utils.FileUtils;

import java.util.HashMap;

public class Env {
    public static final Boolean DEBUG = false;

    private static final String TAG = Env.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile Env mEnv;
    private static final int TEST_ENV = 1;
    private static final int RELEASE_ENV = 2;

    //判断是否是测试环境
    public static boolean isTestEnv() {
        try {
            return DEBUG || getInstance().getEnvType() == TEST_ENV;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return false;
    }

    public static final Env getInstance() {
        if (mEnv == null) {
            synchronized (Env.class) {
                if (mEnv == null) {
                    mEnv = new Env();
                }
            }
        }
        return mEnv;
    }

    public static String getUrl(String url) {
        String baseUrl = isTestEnv() ? "https://test-operation.vendor.example" : "https://wxapp.vendor.example";
        // A baseUrl in the config file takes the place of the fixed server.
        String confBaseUrl = FileUtils.readProperties(SdkPath.getInstance().getConfigFile(), "baseUrl");
        if (confBaseUrl != null) {
            baseUrl = confBaseUrl;
        }
        return baseUrl + url;
    }

    HashMap<String, Object> confMap = new HashMap<>();

    private int mEnvType;

    public int getEnvType() {
        // Zero means the config has not been read yet; once set, later edits to the config file
        // are ignored until the process restarts.
        if (mEnvType != 0) {
            return mEnvType;
        }
        try {
            String confFileName = SdkPath.getInstance().getConfigFile();
            String str = FileUtils.readProperties(confFileName, "envType");
            // Only the value 1 selects test: a value of "2" or a non-number such as "abc" both end
            // up cached as release.
            int type = Integer.parseInt(str);
            if (type == TEST_ENV) {
                mEnvType = TEST_ENV;
                return TEST_ENV;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        mEnvType = RELEASE_ENV;
        return mEnvType;
    }

}
