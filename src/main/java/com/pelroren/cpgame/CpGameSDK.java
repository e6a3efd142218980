/*
 * Singleton front for a separately loaded SDK, which it fetches, updates and drives. initSdk
 * validates the parameters, sets the log level and starts an SdkHttpTask. The task's callback uses
 * checkSdkVersion to either start a synchronous download or post MSG_LOAD at once. MyHandler runs
 * loadSdk on the main looper: it gets an ISdk from SdkLoader, initialises it, stores it in mSdk
 * and then starts any pending asynchronous download. The game calls (login, pay, logout, exit,
 * submitRoleData, execute) copy the caller's params, tag them with a function name and forward
 * them to mSdk.execute. Any failure, including calling before loading finishes, is published as
 * the matching failure event.
 */
package com.pelroren.cpgame;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.kp.cpgame.sdk.Env;
import com.kp.cpgame.sdk.ISdk;
import com.kp.cpgame.sdk.event.EventPublisher;
import com.kp.cpgame.sdk.loader.HttpDownload;
import com.kp.cpgame.sdk.loader.SdkHttpTask;
import com.kp.cpgame.sdk.loader.SdkLoader;
import com.kp.cpgame.sdk.loader.SdkPath;
import com.kp.cpgame.sdk.log.Logger;
import com.kp.cpgame.sdk.utils.FileUtils;
import com.kp.cpgame.sdk.utils.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CpGameSDK {
	private final static String TAG = CpGameSDK.class.getSimpleName();
	
	private String mAppKey;
	/**
	 * True from the start of the config fetch until loadSdk finishes, so repeated initSdk calls in
	 * that window are ignored.
	 */
	private boolean isLoadingConf = false;
	private boolean mEnableLog = false;
	
	private Handler mHandler;
	private List<SDKEventReceiver> mEventReceivers;
	
	private Activity mActivity;
	private ISdk mSdk;
	private SDKParams mSdkParams;
	
	/**
	 * Volatile so the double-checked locking below never hands another thread a partly built
	 * instance.
	 */
	private static volatile CpGameSDK defaultInstance = null;

	public static final CpGameSDK defaultSdk() {
		if (defaultInstance == null) {
			synchronized (CpGameSDK.class) {
				if (defaultInstance == null) {
					defaultInstance = new CpGameSDK();
				}
			}
		}
		return defaultInstance;
	}
	
	private CpGameSDK() {
		// Synchronized because receivers may be added and removed from different threads.
		mEventReceivers = Collections.synchronizedList(new ArrayList<SDKEventReceiver>());
		// Bound to the main looper, so loadSdk runs on the main thread whatever thread the HTTP
		// callback arrives on.
		mHandler = new MyHandler(this);
	}
	
	/**
	 * 注册CPSDK的回调接口
	 * @param eventReceiver
	 */
	public void registerSDKEventReceiver(SDKEventReceiver eventReceiver) {
		if (eventReceiver != null) {
			this.mEventReceivers.add(eventReceiver);
		}
	}
	
	/**
	 * 注销CPSDK的回调接口
	 * @param eventReceiver
	 */
	public void unregisterSDKEventReceiver(SDKEventReceiver eventReceiver) {
		if (eventReceiver != null) {
			this.mEventReceivers.remove(eventReceiver);
			eventReceiver.detach();
		}
	}

	/**
	 * 初始化SDK，在程序初始化时调用
	 * 
	 * @param activity
	 * @param sdkParams
	 *            初始化参数
	 */
	public synchronized void initSdk(Activity activity, SDKParams sdkParams) {
		// checkActivity throws a RuntimeException for null rather than returning false, so a null
		// activity escapes initSdk as an exception.
		if (!checkActivity(activity)) {
			return;
		}
		
		// A call while loading is in progress returns silently and publishes no event.
		if (isLoadingConf) {
			return;
		}
		
		if (sdkParams == null || sdkParams.isEmpty()) {
			throw new IllegalArgumentException("sdkParams不能为空");
		}

		String appKey = sdkParams.get(SDKParamKey.CONF_APP_KEY, null);
		if (appKey == null) {
			throw new IllegalArgumentException("未获取到appKey");
		}

		// Stored even on a repeated call, before the already-loaded check below.
		this.mAppKey = appKey;

		// Once loadSdk has stored an ISdk, later init calls only republish the success event.
		if (this.mSdk != null) {
			// 重复初始化
			EventPublisher.instance().publish(SDKEventKey.ON_INIT_SUCC);
			return;
		}
		
		// The stored value must be a Boolean, because get's unchecked cast fails with
		// ClassCastException when the result is unboxed.
		this.mEnableLog = sdkParams.get(SDKParamKey.CONF_DEBUG_MODE, false);
		if (this.mEnableLog) {
			Logger.setLevel(Logger.LEVEL_DEBUG);
		} else {
			Logger.setLevel(Logger.LEVEL_ERROR);
		}
		
		Logger.info(TAG, "ShellSDK verName: " + BuildConfig.VERSION_NAME + ", verCode: " + BuildConfig.VERSION_CODE);
		Logger.info(TAG, "SdkParams: " + ((sdkParams != null) ? sdkParams.toString() : "null"));
		
		mActivity = activity;
		mSdkParams = sdkParams;
		// Must run before any SdkPath.getInstance() call in checkSdkVersion, loadSdk or download.
		SdkPath.init(activity.getApplication());
		
		if (Env.isTestEnv()) {
			Toast.makeText(activity, "Env Test!!!", Toast.LENGTH_LONG)
					.show();
			Logger.error(TAG, "env test");
		}

		isLoadingConf = true;
		// 开始取更新配置
		SdkHttpTask task = new SdkHttpTask(mAppKey, new SdkHttpTask.ICallback() {
			@Override
			public void onResult(Map result) {
				// checkSdkVersion returns true only when a synchronous download has started, and
				// that download's callback then posts MSG_LOAD. A null result, a missing field, no
				// newer version or an async update all post MSG_LOAD here at once.
				if (!checkSdkVersion(result)) {
					mHandler.sendEmptyMessage(MSG_LOAD);
				}
			}
		});
		task.start();
	}
	
	/**
	 * Pending update information, saved by checkSdkVersion and used after loading. mDownType also
	 * tells the download callbacks whether to trigger loadSdk.
	 */
	private int mDownType = DOWN_TYPE_ASYNC;
	private String mNewVerName = null;
	private String mNewVerUrl = null;
	private String mNewVerMd5 = null;
	
	private static final int DOWN_TYPE_SYNC = 1;
	private static final int DOWN_TYPE_ASYNC = 2;
	
	private boolean checkSdkVersion(Map result) {
		if (result == null) {
			return false;
		}
		
		int sync = DOWN_TYPE_ASYNC;
		String newVer = null;
		String newUrl = null;
		String newMd5 = null;
		
		if (result.containsKey("sync")) {
			// Concatenating with an empty string accepts either an Integer or a String value, so 1
			// and "1" both parse to 1. Non-numeric text throws inside the HTTP callback.
			sync = Integer.parseInt(result.get("sync") + "");
		}
		
		if (result.containsKey("versionName")) {
			newVer = (String) result.get("versionName");
		}
		
		if (result.containsKey("downUrl")) {
			newUrl = (String) result.get("downUrl");
		}
		
		if (result.containsKey("md5")) {
			newMd5 = (String) result.get("md5");
		}
		
		// All three fields are needed. If any is missing, no update happens and loading goes ahead
		// immediately.
		if (newVer == null || newUrl == null || newMd5 == null) {
			return false;
		}
		
		// 获取当前SDK库版本
		String curVerFilePath = SdkPath.getInstance().getStableVerFile();
		String curVer = FileUtils.readProperties(curVerFilePath, "ver");
		// With no stable version file yet, the version bundled in the assets at
		// kpgamesdk/version.ini counts as current.
		if (curVer == null && mActivity != null) {
			// 本地没有版本信息时读取assets中的初始版本
			String assetVerFileName = "kpgamesdk" + File.separator + "version.ini";
			curVer = FileUtils.readAssetProperties(mActivity.getAssets(), assetVerFileName, "ver");
		}
		
		Logger.info(TAG, "检查新版本 curVer:" +curVer + ", newVer:" + newVer + ", syncType:" + mDownType);
		
		// 如果不是新版本,则不下载处理
		if (!SdkLoader.isNewVersion(newVer, curVer)) {
			return false;
		}
		
		// Any sync value other than 1 (for example 0 or 2) counts as asynchronous. The update is
		// recorded and downloaded only after loadSdk has finished.
		if (sync != DOWN_TYPE_SYNC) {
			mDownType = DOWN_TYPE_ASYNC;
			// 需要异步下载 等初始化完SDK再去下载 先保存下载信息
			mNewVerName = newVer;
			mNewVerUrl = newUrl;
			mNewVerMd5 = newMd5;
			return false;
		} else {
			// 同步下载,不管下载成功失败继续加载SDK
			mDownType = DOWN_TYPE_SYNC;
			// download returns false when any field is an empty string, and the caller then loads
			// at once.
			return download(newUrl, newMd5, newVer);
		}
	}
    
	private static final int MSG_LOAD = 1001;
	/**
	 * Static, with a weak reference, so pending messages don't keep the SDK object alive. If it
	 * has been collected, MSG_LOAD is dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<CpGameSDK> ref = null;

		private MyHandler(CpGameSDK sdk) {
			super(Looper.getMainLooper());
			this.ref = new WeakReference<CpGameSDK>(sdk);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD:
				if (this.ref != null && this.ref.get() != null) {
					this.ref.get().loadSdk();
				}
				break;
			default:
					break;
			}
		}
	}
	
	private synchronized void loadSdk() {			
		try {
			SdkLoader loader = new SdkLoader();
			loader.setEnableLog(mEnableLog);
			// mActivity was set in initSdk before the HTTP task started, so it is present here.
			ISdk sdk = loader.getSdk(mActivity.getApplication());
			if (sdk != null) {
				Logger.info(TAG, "初始化SDK " + ((mSdkParams != null) ? mSdkParams.toString() : null));
				String loaderApk = SdkPath.getInstance().getStableLibFile();
				File loaderApkFile = new File(loaderApk);
				if (loaderApkFile.exists()) {
					// Adds the key to the same SDKParams object the caller passed to initSdk,
					// because mSdkParams is not a copy.
					mSdkParams.put("pluginPath", loaderApkFile.getAbsolutePath());
				}
				sdk.init(mActivity, mSdkParams);
				Logger.info(TAG, "初始化SDK成功");
				// Assigned only after init returns normally. If init throws, mSdk stays null and
				// the catch below publishes ON_INIT_FAILED.
				this.mSdk = sdk;
			} else {
				EventPublisher.instance().publish(
						SDKEventKey.ON_INIT_FAILED, "sdk failed");
				Logger.error(TAG, "初始化SDK失败");
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			// The failure event is skipped when an SDK from an earlier successful load is already
			// in place.
			if (mSdk == null) {
				EventPublisher.instance().publish(
						SDKEventKey.ON_INIT_FAILED, "sdk failed");
			}
		}
		
		// Cleared whatever the outcome, so after a failure initSdk can be called again to retry.
		isLoadingConf = false;
		
		// 异步下载新版本
		try {
			// An asynchronous download does not post MSG_LOAD when it ends. The new version is
			// only promoted to the stable path for a later load.
			if (mDownType == DOWN_TYPE_ASYNC && mNewVerUrl != null) {
				download(mNewVerUrl, mNewVerMd5, mNewVerName);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}
	
	/**
	 * Returns true as soon as a download has started. The update is applied in the callback, and
	 * only when the MD5 matches.
	 */
	private boolean download(String url, final String newMd5, final String newVer) {
		if ("".equals(url) || "".equals(newMd5) || "".equals(newVer)) {
			return false;
		}
		Logger.info(TAG, "开始下载新版本sdk " +newVer + "," + newMd5);
		try {
			String dirStr = SdkPath.getInstance().getUpdateFolder();
			File dir = new File(dirStr);
			// A failure to create the folder is only logged, and the download still starts.
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		
		String filePath = SdkPath.getInstance().getUpdateLibFile();
		HttpDownload httpDown = new HttpDownload(url, filePath);
		httpDown.setCallback(new HttpDownload.ICallback() {
			@Override
			public void onSuccess(String filePath) {
				Logger.info(TAG, "下载完成");
				String md5 = FileUtils.getMD5(new File(filePath));
				// Compared with String.equals, so the server's MD5 must match FileUtils.getMD5's
				// output character for character, including letter case. On a mismatch the file is
				// left unpromoted.
				if (md5.equals(newMd5)) {
					// 保存版本信息
					String verFile = SdkPath.getInstance().getUpdateVerFile();
					Properties p = new Properties();
					p.put("ver", newVer);
					p.put("md5", newMd5);
					FileOutputStream fos = null;
					try {
						// Overwrites the update version file with ver and md5. updateStablePath is
						// reached only if this write succeeds, because an exception skips it.
						fos = new FileOutputStream(verFile, false);
						p.store(fos, null);
						Logger.info(TAG, "保存版本信息，" + newVer + "," + newMd5);
						SdkPath.getInstance().updateStablePath(SdkPath.getInstance().getUpdatePath());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						StreamUtil.close(fos);
					}
				} else {
					Logger.error(TAG, "校验新版本失败," + newMd5 + "," + md5);
				}
				
				// 下载结束重新载入本地SDK
				if (mDownType == DOWN_TYPE_SYNC) {
					// 同步下载会等待下载完成才继续初始化
					mHandler.sendEmptyMessage(MSG_LOAD);
				}
			}
			
			@Override
			public void onFailed() {
				Logger.error(TAG, "下载SDK失败");
				// 下载结束重新载入本地SDK
				if (mDownType == DOWN_TYPE_SYNC) {
					// 同步下载会等待下载完成才继续初始化
					mHandler.sendEmptyMessage(MSG_LOAD);
				}
			}
		});
		
		httpDown.start();
		
		return true;
	}

	/**
	 * 登陆游戏
	 * 
	 * @param activity
	 * @param sdkParams
	 *            登录参数
	 */
	public void login(Activity activity, SDKParams sdkParams) {
		Logger.info(TAG, "login " + ((sdkParams != null) ? sdkParams.toString() : ""));
		try {
			if (checkActivity(activity) && checkSDKInit()) {
				// The copy has the caller's entries but no function name, so setFunction touches
				// only the copy. A null sdkParams gives an empty copy.
				SDKParams isdkParam = new SDKParams(sdkParams);
				isdkParam.setFunction("login");
				mSdk.execute(activity, isdkParam);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			EventPublisher.instance().publish(
					SDKEventKey.ON_LOGIN_FAILED, e.getMessage());
		}
	}

	/**
	 * 购买商品
	 * 
	 * @param activity
	 * @param sdkParams
	 *            支付参数
	 */
	public void pay(Activity activity, SDKParams sdkParams) {
		Logger.info(TAG, "pay " + ((sdkParams != null) ? sdkParams.toString() : ""));
		try {
			if (checkActivity(activity) && checkSDKInit()) {
				// Checked inside the try, so missing params become an ON_PAY_FAILED event rather
				// than an exception for the caller.
				if (sdkParams == null || sdkParams.isEmpty()) {
					throw new IllegalArgumentException("sdkParams不能为空");
				}
				SDKParams isdkParam = new SDKParams(sdkParams);
				isdkParam.setFunction("pay");
				mSdk.execute(activity, isdkParam);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			EventPublisher.instance().publish(
					SDKEventKey.ON_PAY_FAILED, e.getMessage());
		}
	}

	/**
	 * 注销登录
	 * 
	 * @param activity
	 * @param sdkParams
	 *            注销参数
	 */
	public void logout(Activity activity, SDKParams sdkParams) {
		Logger.info(TAG, "logout " + ((sdkParams != null) ? sdkParams.toString() : ""));
		try {
			if (checkActivity(activity) && checkSDKInit()) {
				SDKParams isdkParam = new SDKParams(sdkParams);
				isdkParam.setFunction("logout");
				mSdk.execute(activity, isdkParam);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			EventPublisher.instance().publish(
					SDKEventKey.ON_LOGOUT_FAILED, e.getMessage());
		}
	}

	/**
	 * 主动退出sdk
	 * 
	 * @param activity
	 * @param sdkParams
	 *            退出参数
	 */
	public void exit(Activity activity, SDKParams sdkParams) {
		Logger.info(TAG, "exit " + ((sdkParams != null) ? sdkParams.toString() : ""));
		try {
			if (checkActivity(activity) && checkSDKInit()) {
				SDKParams isdkParam = new SDKParams(sdkParams);
				isdkParam.setFunction("exit_sdk");
				mSdk.execute(activity, isdkParam);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			EventPublisher.instance().publish(
					SDKEventKey.ON_SDKEXIT_FAILED, e.getMessage());
		}
	}

	/**
	 * 扩展信息上传
	 * 
	 * @param activity
	 * @param sdkParams
	 *            参数
	 */
	public void submitRoleData(Activity activity, SDKParams sdkParams) {
		Logger.info(TAG, "submitRoleData " + ((sdkParams != null) ? sdkParams.toString() : ""));
		try {
			if (checkActivity(activity) && checkSDKInit()) {
				if (sdkParams == null || sdkParams.isEmpty()) {
					throw new IllegalArgumentException("sdkParams不能为空");
				}
				SDKParams isdkParam = new SDKParams(sdkParams);
				isdkParam.setFunction("submit_extend_data");
				mSdk.execute(activity, isdkParam);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			EventPublisher.instance().publish(
					SDKEventKey.ON_SUBMIT_ROLE_FAILED, e.getMessage());
		}
	}

	/**
	 * 透传调用sdk的功能
	 * 
	 * @param activity
	 * @param sdkParams
	 */
	public void execute(Activity activity, SDKParams sdkParams) {
		Logger.info(TAG, "execute " + ((sdkParams != null) ? sdkParams.toString() : ""));
		try {
			if (checkActivity(activity) && checkSDKInit()) {
				if (sdkParams == null || sdkParams.isEmpty()) {
					throw new IllegalArgumentException("sdkParams不能为空");
				}
				// The action must be a non-empty String. A value of another type fails the erased
				// cast here with ClassCastException, which is published as ON_EXECUTE_FAILED.
				String action = sdkParams.get("action", null);
				if (action == null || "".equals(action)) {
					throw new IllegalArgumentException("action不能为空");
				}
				
				SDKParams isdkParam = new SDKParams(sdkParams);
				isdkParam.setFunction("exec_native_service");
				mSdk.execute(activity, isdkParam);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			EventPublisher.instance().publish(
					SDKEventKey.ON_EXECUTE_FAILED, e.getMessage());
		}
	}

	/**
	 * Either returns true or throws. The public game calls catch the exception and turn it into
	 * their failure event, but initSdk lets it propagate.
	 */
	private boolean checkActivity(Activity activity) throws RuntimeException {
		if (activity == null) {
			throw new RuntimeException("activity为空");
		}
		return true;
	}

	/**
	 * Throws until loadSdk has stored an ISdk, so game calls made before loading finishes report
	 * failure.
	 */
	private boolean checkSDKInit() throws RuntimeException {
		if (this.mSdk == null) {
			throw new RuntimeException("未初始化");
		}
		return true;
	}
}
