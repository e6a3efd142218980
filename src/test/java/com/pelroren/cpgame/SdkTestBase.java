/*
 * Gives each test an activity, a freshly reset SDK with an Events receiver registered, app-key
 * params and a config whose baseUrl points at a closed local port. Tests start init through
 * initAndAwait and poll with waitFor. waitFor drives the Robolectric main looper, because answers
 * posted to that looper would otherwise never run while the test thread waits.
 */
package com.pelroren.cpgame;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.kp.cpgame.sdk.Env;
import com.kp.cpgame.sdk.loader.SdkPath;
import com.kp.cpgame.sdk.utils.FileUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Each test starts with a fresh SDK whose update check goes to a local port that nobody listens on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected Activity activity;
	protected Events events;
	protected SDKParams params;

	/** Records the last argument of each event (null when it came without one). */
	public static class Events extends SDKEventReceiver {
		/**
		 * Synchronized because events may be recorded on a background thread while the test thread
		 * reads the map.
		 */
		public final Map<Integer, Object> got = Collections.synchronizedMap(new HashMap<Integer, Object>());

		/**
		 * ON_INIT_SUCC carries no argument and is stored as null, so tests must use containsKey,
		 * not get, to see whether it came.
		 */
		@Subscribe(event = SDKEventKey.ON_INIT_SUCC) void initSucc() { got.put(SDKEventKey.ON_INIT_SUCC, null); }
		@Subscribe(event = SDKEventKey.ON_INIT_FAILED) void initFailed(Object arg) { got.put(SDKEventKey.ON_INIT_FAILED, arg); }
		@Subscribe(event = SDKEventKey.ON_LOGIN_SUCC) void loginSucc(Object arg) { got.put(SDKEventKey.ON_LOGIN_SUCC, arg); }
		@Subscribe(event = SDKEventKey.ON_LOGIN_FAILED) void loginFailed(Object arg) { got.put(SDKEventKey.ON_LOGIN_FAILED, arg); }
		@Subscribe(event = SDKEventKey.ON_PAY_FAILED) void payFailed(Object arg) { got.put(SDKEventKey.ON_PAY_FAILED, arg); }
		@Subscribe(event = SDKEventKey.ON_PAY_OVER) void payOver(Object arg) { got.put(SDKEventKey.ON_PAY_OVER, arg); }
		@Subscribe(event = SDKEventKey.ON_LOGOUT_SUCC) void logoutSucc(Object arg) { got.put(SDKEventKey.ON_LOGOUT_SUCC, arg); }
		@Subscribe(event = SDKEventKey.ON_LOGOUT_FAILED) void logoutFailed(Object arg) { got.put(SDKEventKey.ON_LOGOUT_FAILED, arg); }
		@Subscribe(event = SDKEventKey.ON_SDKEXIT_SUCC) void exitSucc(Object arg) { got.put(SDKEventKey.ON_SDKEXIT_SUCC, arg); }
		@Subscribe(event = SDKEventKey.ON_SDKEXIT_FAILED) void exitFailed(Object arg) { got.put(SDKEventKey.ON_SDKEXIT_FAILED, arg); }
		@Subscribe(event = SDKEventKey.ON_SUBMIT_ROLE_SUCC) void roleSucc(Object arg) { got.put(SDKEventKey.ON_SUBMIT_ROLE_SUCC, arg); }
		@Subscribe(event = SDKEventKey.ON_SUBMIT_ROLE_FAILED) void roleFailed(Object arg) { got.put(SDKEventKey.ON_SUBMIT_ROLE_FAILED, arg); }
		@Subscribe(event = SDKEventKey.ON_EXECUTE_SUCC) void executeSucc(Object arg) { got.put(SDKEventKey.ON_EXECUTE_SUCC, arg); }
		@Subscribe(event = SDKEventKey.ON_EXECUTE_FAILED) void executeFailed(Object arg) { got.put(SDKEventKey.ON_EXECUTE_FAILED, arg); }
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		freshSdk();
		// Port 0 makes the system choose a free port, and closing the socket right away leaves
		// nothing listening there, so update checks fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			setConf("baseUrl", "http://127.0.0.1:" + socket.getLocalPort());
		}
	}

	/** Forgets the SDK, its paths and its environment, as a new start of the game would. */
	protected void freshSdk() throws Exception {
		// Setting these static fields to null drops the state the singletons held; if a field is
		// renamed, getDeclaredField throws NoSuchFieldException and every test fails in setUp.
		for (Field field : new Field[] { CpGameSDK.class.getDeclaredField("defaultInstance"),
				SdkPath.class.getDeclaredField("instance"), Env.class.getDeclaredField("mEnv") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		// SdkPath is set up again at once because setConf and the tests read their paths from it.
		SdkPath.init(activity.getApplication());
		// A new Events per reset, so answers recorded before the reset are not seen by the test.
		events = new Events();
		CpGameSDK.defaultSdk().registerSDKEventReceiver(events);
		params = new SDKParams(SDKParamKey.CONF_APP_KEY, "test-app-key");
	}

	protected void setConf(String key, String value) {
		FileUtils.saveProperties(SdkPath.getInstance().getConfigFile(), key, value);
	}

	/**
	 * Waiting for the exact event lets a test await either success or failure, whether init
	 * answers during the call or later from another thread.
	 */
	protected void initAndAwait(int eventID) {
		CpGameSDK.defaultSdk().initSdk(activity, params);
		waitFor(() -> events.got.containsKey(eventID));
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		// Polls every 10 ms. The final assertTrue checks once more, so a condition that turns true
		// right at the deadline still passes.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
