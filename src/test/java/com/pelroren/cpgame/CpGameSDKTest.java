/*
 * Tests CpGameSDK's public calls through the Events receiver from SdkTestBase. Init needs an app
 * key, copies the plug-in into the stable slot and records its MD5. A damaged copy is copied
 * again, and a copy that cannot be written fails init. Before init, each call answers only its
 * failure event; after init, each call reaches the plug-in under a function name.
 */
package com.pelroren.cpgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.kp.cpgame.sdk.loader.SdkPath;
import com.kp.cpgame.sdk.utils.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class CpGameSDKTest extends SdkTestBase {

	/**
	 * This is the MD5 that init writes into the stable version file when it copies the plug-in.
	 */
	private String stableMd5() {
		return FileUtils.readProperties(SdkPath.getInstance().getStableVerFile(), SdkPath.prop_key_md5);
	}

	@Test
	public void initNeedsParamsWithAppKey() {
		CpGameSDK sdk = CpGameSDK.defaultSdk();
		assertThrows(IllegalArgumentException.class, () -> sdk.initSdk(activity, new SDKParams()));
		assertThrows(IllegalArgumentException.class,
				() -> sdk.initSdk(activity, new SDKParams(SDKParamKey.CONF_DEBUG_MODE, true)));
	}

	@Test
	public void initCopiesAndLoadsThePluginThenAnswersAgain() {
		// Debug mode is what turns on the "CpGameSDK" log that is checked below.
		params.put(SDKParamKey.CONF_DEBUG_MODE, true);
		initAndAwait(SDKEventKey.ON_INIT_SUCC);

		File lib = new File(SdkPath.getInstance().getStableLibFile());
		// The chosen plug-in path is read back from params, which shows that init writes into the
		// SDKParams it was given.
		assertEquals(lib.getAbsolutePath(), params.get("pluginPath", null));
		assertEquals(FileUtils.getMD5(lib), stableMd5());
		assertFalse("enableLog logs at the debug level", ShadowLog.getLogsForTag("CpGameSDK").isEmpty());

		// Clearing the map and then calling initSdk again, with no waitFor, checks that a second
		// init answers during the call itself.
		events.got.clear();
		CpGameSDK.defaultSdk().initSdk(activity, params);
		assertTrue(events.got.containsKey(SDKEventKey.ON_INIT_SUCC));
	}

	@Test
	public void stableCopyThatNoLongerMatchesIsCopiedAgain() throws Exception {
		initAndAwait(SDKEventKey.ON_INIT_SUCC);
		File lib = new File(SdkPath.getInstance().getStableLibFile());
		// Appending keeps the file in place but changes its MD5, so it no longer matches the
		// recorded one.
		try (FileOutputStream output = new FileOutputStream(lib, true)) {
			output.write("damaged".getBytes());
		}
		assertNotEquals(stableMd5(), FileUtils.getMD5(lib));

		// A fresh SDK makes init run its stable-copy check again, and that check has to restore
		// the file to the recorded MD5.
		freshSdk();
		initAndAwait(SDKEventKey.ON_INIT_SUCC);
		assertEquals(stableMd5(), FileUtils.getMD5(lib));
	}

	@Test
	public void pluginThatCannotBeCopiedAnswersInitFailed() {
		// a folder where the plug-in should be copied to
		assertTrue(new File(SdkPath.getInstance().getStableLibFile()).mkdirs());
		// Creating a directory at the lib path makes the copy fail, and init then answers
		// ON_INIT_FAILED instead of success.
		initAndAwait(SDKEventKey.ON_INIT_FAILED);
		assertFalse(events.got.containsKey(SDKEventKey.ON_INIT_SUCC));
	}

	@Test
	public void callsBeforeInitAnswerTheirFailures() {
		CpGameSDK sdk = CpGameSDK.defaultSdk();
		sdk.login(activity, params);
		sdk.pay(activity, params);
		sdk.logout(activity, params);
		sdk.exit(activity, params);
		sdk.submitRoleData(activity, params);
		sdk.execute(activity, params);
		for (int eventID : new int[] { SDKEventKey.ON_LOGIN_FAILED, SDKEventKey.ON_PAY_FAILED,
				SDKEventKey.ON_LOGOUT_FAILED, SDKEventKey.ON_SDKEXIT_FAILED, SDKEventKey.ON_SUBMIT_ROLE_FAILED,
				SDKEventKey.ON_EXECUTE_FAILED }) {
			assertTrue("event " + eventID, events.got.containsKey(eventID));
		}
		// Six events for six calls: each call answers only its own failure, and nothing else is
		// published while init has not run.
		assertEquals(6, events.got.size());
	}

	@Test
	public void callsAfterInitReachThePluginUnderTheirFunctionNames() {
		initAndAwait(SDKEventKey.ON_INIT_SUCC);
		CpGameSDK sdk = CpGameSDK.defaultSdk();

		sdk.login(activity, new SDKParams());
		// The sid is whatever the plug-in answers, so only that it is not empty is checked.
		assertFalse(((String) events.got.get(SDKEventKey.ON_LOGIN_SUCC)).isEmpty());

		sdk.pay(activity, new SDKParams(SDKParamKey.PAY_CP_ORDER_ID, "order-1"));
		Map<?, ?> payResult = (Map<?, ?>) events.got.get(SDKEventKey.ON_PAY_OVER);
		assertEquals("order-1", payResult.get(SDKEventKey.RESULT_KEY_PAY_CP_ORDER_ID));
		// The pay result is a map keyed by the SDKEventKey result constants; it echoes the CP
		// order id and carries a status.
		assertEquals("unpaid", payResult.get(SDKEventKey.RESULT_KEY_PAY_STATUS));

		sdk.submitRoleData(activity, new SDKParams("roleId", "r1"));
		sdk.execute(activity, new SDKParams("action", "share"));
		sdk.exit(activity, new SDKParams("reason", "quit"));
		sdk.logout(activity, new SDKParams("reason", "switch"));
		// Each of these answers carries the SDKParams the plug-in received, so getSdkFunction
		// shows which plug-in function each public call was mapped to.
		assertCall(SDKEventKey.ON_SUBMIT_ROLE_SUCC, "submit_extend_data", "roleId", "r1");
		assertCall(SDKEventKey.ON_EXECUTE_SUCC, "exec_native_service", "action", "share");
		assertCall(SDKEventKey.ON_SDKEXIT_SUCC, "exit_sdk", "reason", "quit");
		assertCall(SDKEventKey.ON_LOGOUT_SUCC, "logout", "reason", "switch");

		// These failures still come after init: execute with only an "other" key, pay with no
		// order id, and submitRoleData with null params each get their failure event.
		sdk.execute(activity, new SDKParams("other", "x"));
		assertTrue(events.got.containsKey(SDKEventKey.ON_EXECUTE_FAILED));
		sdk.pay(activity, new SDKParams());
		assertTrue(events.got.containsKey(SDKEventKey.ON_PAY_FAILED));
		sdk.submitRoleData(activity, null);
		assertTrue(events.got.containsKey(SDKEventKey.ON_SUBMIT_ROLE_FAILED));
	}

	/**
	 * Reads the SDKParams an event carried, then checks both the function it was sent as and one
	 * of its values.
	 */
	private void assertCall(int eventID, String function, String key, String value) {
		SDKParams call = (SDKParams) events.got.get(eventID);
		assertEquals(function, call.getSdkFunction());
		assertEquals(value, call.get(key, null));
	}
}
