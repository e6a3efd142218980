/*
 * Loads the SDK library package at runtime and returns it as an ISdk dynamic proxy. checkApk first
 * makes sure the stable slot from SdkPath holds a library whose MD5 matches its version file. When
 * it does not, or when the assets carry a newer version, it copies both files out of the assets.
 * loadSdk then opens that file with a DexClassLoader and builds the delegate class as the proxy's
 * InvocationHandler, and getSdk caches the result. SdkPath.init must run first; after that,
 * failures in checking, locating or reflecting are logged and yield a null ISdk.
 */
package com.kp.cpgame.sdk.loader;

import android.app.Application;
import android.content.res.AssetManager;

import com.kp.cpgame.sdk.Env;
import com.kp.cpgame.sdk.ISdk;
import com.kp.cpgame.sdk.SdkImpl;
import com.kp.cpgame.sdk.log.Logger;
import com.kp.cpgame.sdk.utils.FileUtils;
import com.kp.cpgame.sdk.utils.StreamUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Properties;

public class SdkLoader {
    public static final String TAG = SdkLoader.class.getSimpleName();

    /**
     * Passed to the delegate constructor; set it before the first getSdk call, because the proxy
     * is built once and cached.
     */
    private Boolean enableLog = false;

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }


    /**
     * Cached proxy; it stays null after a failed load, so the next getSdk call tries again.
     */
    private ISdk mSdk = null;

    public ISdk getSdk(Application application) {
        if (mSdk == null) {
            String confJson = null;
            try {
                // HashMap.toString gives text such as {envDebug=false}, and that text is what
                // reaches the five-argument delegate constructor.
                HashMap<String, Object> conf = new HashMap<>();
                conf.put("envDebug", Env.DEBUG);
                confJson = conf.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mSdk = loadSdk(application, confJson);
        }
        return mSdk;
    }


    /**
     * 通过应用自身的ClassLoader加载Lib包
     *
     * @param application
     * @param confJson
     * @return
     */
    private ISdk debugLoadSdkLib(Application application, String confJson) {
        Logger.info(TAG, "Debug 开始加载Lib包");
        ISdk sdk = null;
        try {
            // Uses the application's own class loader instead of a dex file, so the delegate class
            // must already be on the app classpath, and the library path argument is passed as
            // null.
            ClassLoader classLoader = application.getClassLoader();

            // 获取Sdk入口类的反射类
            Class<?> gamesdkDelegate = classLoader.loadClass("com.kp.cpgame.lib.delegate.CpSdkDelegate");
            // 获取Sdk入口类的构造方法"
            Constructor<?> gamesdkDelegateCons =
                    gamesdkDelegate.getConstructor(Object.class, Application.class, String.class, Boolean.class, String.class);
            // Sdk入口实例化
            SdkImpl gamesdk = new SdkImpl();
            // 构建Sdk入口类的动态代理
            InvocationHandler handler = (InvocationHandler) gamesdkDelegateCons.newInstance(gamesdk, application, null, enableLog, confJson);
            // 实例化获取动态代理类
            sdk = (ISdk) Proxy.newProxyInstance(classLoader, gamesdk.getClass().getInterfaces(), handler);
            Logger.info(TAG, "Debug 加载Lib成功 ");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e);
        }


        return sdk;
    }


    /**
     * 加载Sdk Dex文件
     *
     * @param application
     * @param confJson
     * @return
     */
    public ISdk loadSdk(Application application, String confJson) {
        Logger.info(TAG, "开始加载Lib包");
        ISdk sdk = null;

        // checkApk either leaves a verified library in the stable slot or reports false, in which
        // case nothing is loaded.
        if (checkApk(application.getAssets(), SdkPath.sdkProduct)) {
            String loaderApk = SdkPath.getInstance().getStableLibFile();

            // Optimised dex output goes under the cache directory, e.g. <cacheDir>/kpgamesdk/odex,
            // created on first use.
            String odexPath = application.getCacheDir() + File.separator
                    + SdkPath.sdkProduct + File.separator + "odex";
            File odexPathFile = new File(odexPath);
            if (!odexPathFile.exists()) {
                odexPathFile.mkdirs();
            }

            Logger.info(TAG, "加载path: " + loaderApk);
            File loaderApkFile = new File(loaderApk);
            if(loaderApkFile.exists()){
                // The stable folder doubles as the native library search path, and with the app
                // class loader as parent the delegate and the app resolve ISdk to the same class.
                DexClassLoader dexClassLoader = new DexClassLoader(loaderApk, odexPath, SdkPath.getInstance().getStableFolder(), application.getClassLoader());
                try {
                    // 获取Sdk入口类的反射类
                    Class<?> gamesdkDelegate = dexClassLoader.loadClass("com.kp.cpgame.lib.delegate.CpSdkDelegate");

                    // 获取Sdk入口类的构造方法"
                    Constructor<?>[] constructors =gamesdkDelegate.getConstructors();
                    // Picks the constructor form by the largest parameter count. With constructors
                    // of 4 and 5 parameters the count is 5 and the five-argument form with
                    // confJson is used. Any other maximum, including 6, falls back to the
                    // four-argument form.
                    int maxParamsSize = 4;
                    for(Constructor<?> constructor : constructors){
                        maxParamsSize = constructor.getParameterTypes().length > maxParamsSize ? constructor.getParameterTypes().length : maxParamsSize;
                    }

                    // Sdk入口实例化
                    SdkImpl gamesdk = new SdkImpl();
                    // 构建Sdk入口类的动态代理
                    InvocationHandler handler = null;
                    if(maxParamsSize == 5){ //5个参数的构造方法
                        Constructor<?> gamesdkDelegateCons = gamesdkDelegate.getConstructor(Object.class, Application.class, String.class, Boolean.class, String.class);
                        handler = (InvocationHandler) gamesdkDelegateCons.newInstance(gamesdk, application, loaderApkFile.getAbsolutePath(), enableLog, confJson);
                    } else {    //4个参数的构造方法
                        Constructor<?> gamesdkDelegateCons = gamesdkDelegate.getConstructor(Object.class, Application.class, String.class, Boolean.class);
                        handler = (InvocationHandler) gamesdkDelegateCons.newInstance(gamesdk, application, loaderApkFile.getAbsolutePath(), enableLog);
                    }

                    // 实例化获取动态代理类
                    sdk = (ISdk) Proxy.newProxyInstance(dexClassLoader, gamesdk.getClass().getInterfaces(), handler);
                    // The proxy implements SdkImpl's interfaces, i.e. ISdk, so each ISdk call on
                    // it goes to the handler's invoke.
                    Logger.info(TAG, "加载Lib成功 ");
                } catch (Exception e) {
                    // A missing class or constructor, or a constructor that throws, ends here with
                    // sdk still null.
                    e.printStackTrace();
                    Logger.error(TAG, e);
                }
            } else {
                Logger.error(TAG, "加载失败，Lib文件不存在，file:" + loaderApk);
            }
        } else {
            Logger.error(TAG, "加载失败，检查Lib包失败");
        }

        return sdk;
    }

    /**
     * 校验Assets中的Lib文件
     *
     * @param assetManager
     * @param assetFolder
     * @return
     */
    private boolean checkApk(AssetManager assetManager, String assetFolder) {
        // The slot folder is created up front so the later asset copy has a target directory.
        File libFolderFile = new File(SdkPath.getInstance().getStableFolder());

        if (!libFolderFile.exists()) {
            libFolderFile.mkdirs();
        }

        // Lib包的路径
        String dataFileName = SdkPath.getInstance().getStableLibFile();

        // Lib包的版本文件路径
        String verFileName = SdkPath.getInstance().getStableVerFile();

        String curVer = null;
        String curMd5 = null;

        FileInputStream input = null;
        // A missing version file is only logged; curMd5 stays null, which forces a fresh copy from
        // the assets below.
        try {
            Properties properties = new Properties();
            input = new FileInputStream(verFileName);
            properties.load(input);

            curVer = properties.getProperty(SdkPath.prop_key_ver, null);
            curMd5 = properties.getProperty(SdkPath.prop_key_md5, null);
        } catch (FileNotFoundException fe) {
            Logger.error(TAG, "文件不存在 " + verFileName);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e);
        } finally {
            StreamUtil.close(input);
        }

        Logger.info(TAG, "校验Lib文件，" + verFileName + "," + dataFileName + "," + curMd5);
        // The existing copy is kept only when an MD5 is recorded, the assets version is not newer,
        // the library file exists and its MD5 matches. For example, recorded 1.2 with assets 1.3
        // falls through to copying, while recorded 1.2, assets 1.2 and a matching hash return
        // true.
        if (curMd5 != null && !"".equals(curMd5)) {
            String assetVerFileName = assetFolder + File.separator + SdkPath.sdkVersionName;
            String assetVer = FileUtils.readAssetProperties(assetManager, assetVerFileName, SdkPath.prop_key_ver);  //读取Assets文件中的Lib包的版本信息
            if (!isNewVersion(assetVer, curVer)) { //比较大小
                File saveFile = new File(dataFileName);
                if (saveFile.exists()) {
                    String dataMd5 = FileUtils.getMD5(saveFile);
                    if (dataMd5 != null && dataMd5.equals(curMd5)) {
                        return true;
                    } else {
                        // A library whose hash does not match is removed before the assets are
                        // copied over it.
                        saveFile.delete();
                        Logger.error(TAG, "校验Lib文件失败");
                    }
                }
            }
        }

        // Each path that did not return true above ends in a fresh copy from the assets.
        return copyAssetStable(assetManager, assetFolder);
    }


    /**
     * 校验上一个版本的Lib文件
     */
    private String checkPreApk() {
        // Checks the other slot: it returns the slot's folder name, e.g. update-2, when the update
        // library's MD5 matches its version file. It deletes the library file on a mismatch and
        // otherwise returns null.
        String dataFileName = SdkPath.getInstance().getUpdateLibFile();
        String verFileName = SdkPath.getInstance().getUpdateVerFile();
        String defMd5 = FileUtils.readProperties(verFileName, SdkPath.prop_key_md5);
        Logger.info(TAG, "检查上一个版本，" + defMd5);
        if (defMd5 != null && !"".equals(defMd5)) {
            File saveFile = new File(dataFileName);
            if (saveFile.exists()) {
                String dataMd5 = FileUtils.getMD5(saveFile);
                if (dataMd5 != null && dataMd5.equals(defMd5)) {
                    return SdkPath.getInstance().getUpdatePath();
                } else {
                    saveFile.delete();
                    Logger.info(TAG, "上一个版本文件校验失败");
                }
            } else {
                Logger.info(TAG, "上一个版本Lib文件不存在");
            }
        }
        return null;
    }


    /**
     * 拷贝Assets中的Lib文件
     *
     * @param assetManager
     * @param assetFolder
     * @return
     */
    private boolean copyAssetStable(AssetManager assetManager, String assetFolder) {
        boolean ret = false;
        // The library is copied first and the version file only after that succeeds, so this call
        // writes no version file when the library copy fails; a failed second copy also returns
        // false.
        String assetFileName = assetFolder + File.separator + SdkPath.sdkApkName;
        String fileName = SdkPath.getInstance().getStableLibFile();
        ret = FileUtils.copyAssetFile(assetManager, assetFileName, fileName, true);
        Logger.info(TAG, "拷贝Asset中的Lib文件，ret" + ret + "," + fileName);
        if (ret) {
            String assetVerFileName = assetFolder + File.separator + SdkPath.sdkVersionName;
            String verFileName = SdkPath.getInstance().getStableVerFile();
            ret = FileUtils.copyAssetFile(assetManager, assetVerFileName, verFileName, true);
            Logger.info(TAG, "拷贝Asset中的Ver文件，ret" + ret + "," + verFileName);
        }

        return ret;
    }


    /**
     * 比较版本号的大小
     *
     * @param newVer
     * @param curVer
     * @return
     */
    public static boolean isNewVersion(String newVer, String curVer) {
        // A null current version counts as older than any non-null new version; a null new version
        // never counts as newer, even when both are null.
        if (curVer == null && newVer != null) {
            return true;
        } else if (newVer == null) {
            return false;
        }

        // Parts are compared numerically from left to right, and a missing or non-numeric part
        // reads as 0. For example, 1.10 vs 1.9 gives 10 > 9 and returns true, 1.0 vs 1 is equal
        // and returns false, and in 1.2a vs 1.2 the part 2a reads as 0, so the result is false.
        String[] newStrs = newVer.split("\\.");
        String[] curStrs = curVer.split("\\.");


        for (int i = 0; i < Math.max(newStrs.length, curStrs.length); i++) {
            int newVerNum = 0;
            int curVerNum = 0;
            try {
                newVerNum = Integer.parseInt(newStrs[i]);
            } catch (Exception e) {

            }
            try {
                curVerNum = Integer.parseInt(curStrs[i]);
            } catch (Exception e) {

            }

            if (newVerNum > curVerNum) {
                return true;
            } else if (newVerNum < curVerNum) {
                return false;
            }
        }
        return false;
    }

}
