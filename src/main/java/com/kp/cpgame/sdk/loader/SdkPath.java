/*
 * Computes every file and folder path the loader uses and remembers which of two library slots is
 * stable. Config files live under mainPath, which prefers external app storage, while the library
 * slots and sdk.ini live under the internal files directory. init must create the singleton before
 * getInstance, which otherwise throws. Construction creates the folders, reads or records the
 * stable slot in sdk.ini, and takes the other slot as the update slot.
 */
package com.kp.cpgame.sdk.loader;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.kp.cpgame.sdk.log.Logger;
import com.kp.cpgame.sdk.utils.FileUtils;

import java.io.File;

public class SdkPath {

    public static final String TAG = SdkPath.class.getSimpleName();

    public static String path;

    public static final String confProduct = "kpgameconf";
    public static final String confName = "conf.ini";

    public static final String sdkProduct = "kpgamesdk";
    public static final String sdkVersionName = "version.ini";
    public static final String sdkApkName = "kpcplib.apk";

    public static final String prop_key_ver = "ver";
    public static final String prop_key_md5 = "md5";
    public static final String prop_key_stable_path = "stablePath";
    /**
     * The two slot names; the one not marked stable becomes the update slot.
     */
    public static final String[] sdkLibPath = new String[]{"update-1", "update-2"};

    private static volatile SdkPath instance = null;

    public static void init(Application application) {
        if (instance == null) {
            synchronized (SdkPath.class) {
                if (instance == null) {
                    instance = new SdkPath(application);
                }
            }
        }
    }

    private String mainPath;
    private String libRootPath;
    private String mStablePath;
    private String mUpdatePath;

    private SdkPath(Application application) {
        mainPath = getFilesPath(application);
        libRootPath = application.getFilesDir().getPath();
        initPath();
    }

    private void initPath() {
        try {
            File dir = new File(getSdkInfoFolder());
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            File dir = new File(getConfigFolder());
            if (!dir.exists()){
                dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // First run: with no stablePath in sdk.ini, update-1 becomes stable and is written back;
        // if that write fails, the field is still set for this process.
        String stablePath = FileUtils.readProperties(getSdkInfoFile(), prop_key_stable_path);
        if (stablePath == null) {
            mStablePath = sdkLibPath[0];
            updateStablePath(mStablePath);
        } else {
            mStablePath = stablePath;
        }

        // Keeps the last slot that differs from the stable one: stable update-2 gives update
        // update-1, and a stored name matching neither slot gives update-2.
        for (String path : sdkLibPath) {
            if (!mStablePath.equals(path)) {
                mUpdatePath = path;
            }
        }
        Logger.info(TAG, "initPath:  " + mStablePath + "," + mUpdatePath);
    }


    /**
     * Throws instead of creating the instance lazily, because the constructor needs an
     * Application, which only init receives.
     */
    public static SdkPath getInstance() {
        if (instance == null) {
            throw new RuntimeException("sdkPath not init");
        }
        return instance;
    }

    /**
     * Fields change only after sdk.ini is saved, so a failed save leaves the current stable and
     * update slots as they were.
     */
    public boolean updateStablePath(String stablePath) {
        boolean ret = FileUtils.saveProperties(getSdkInfoFile(), prop_key_stable_path, stablePath);
        if (ret) {
            mStablePath = stablePath;
            for (String path : sdkLibPath) {
                if (!mStablePath.equals(path)) {
                    mUpdatePath = path;
                }
            }
        }
        Logger.info(TAG, "updateStablePath ret " + ret + "," + stablePath);
        return ret;
    }

    public String getUpdatePath() {
        return mUpdatePath;
    }

    public String getSdkInfoFolder() {
        return libRootPath + File.separator + sdkProduct;
    }

    public String getSdkInfoFile() {
        return getSdkInfoFolder() + File.separator + "sdk.ini";
    }

    /**
     * For example <filesDir>/kpgamesdk/update-1; the library and version files sit directly inside
     * it.
     */
    public String getStableFolder() {
        return libRootPath + File.separator + sdkProduct + File.separator + mStablePath;
    }

    public String getStableLibFile() {
        return getStableFolder() + File.separator + sdkApkName;
    }

    public String getStableVerFile() {
        return getStableFolder() + File.separator + sdkVersionName;
    }

    public String getUpdateFolder() {
        return libRootPath + File.separator + sdkProduct + File.separator + mUpdatePath;
    }

    public String getUpdateLibFile() {
        return getUpdateFolder() + File.separator + sdkApkName;
    }

    public String getUpdateVerFile() {
        return getUpdateFolder() + File.separator + sdkVersionName;
    }

    /**
     * 获取Sdk配置文件的根目录，优先使用外部存储
     *
     * @param context
     * @return
     */
    public String getFilesPath(Context context) {
        // External app storage is used when it is mounted or when it is built in rather than
        // removable; otherwise the internal files directory is used.
        String filePath;
        // 如果外部储存可用
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            filePath = context.getExternalFilesDir(null).getPath();
        } else {
            filePath = context.getFilesDir().getPath();
        }
        return filePath;
    }

    /**
     * Sdk的配置文件目录
     *
     * @return
     */
    public String getConfigFolder() {
        // Config lives under mainPath, not libRootPath, so it can sit on external storage while
        // the libraries stay internal.
        return mainPath + File.separator + confProduct;
    }

    /**
     * 获取sdk配置文件的路径
     *
     * @return
     */
    public String getConfigFile() {
        return getConfigFolder() + File.separator + confName;
    }
}
