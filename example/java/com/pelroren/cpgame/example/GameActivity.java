/*
 * Drives one pass through the SDK by chaining its answers. onCreate registers the receiver and
 * starts init, and each success handler makes the next call: login, role data, pay, then logout.
 * Each step therefore runs only after the one before it has succeeded. Any failure event, or the
 * logout success, sets done, which a loop outside the activity polls to learn that the run has
 * ended.
 */
package com.pelroren.cpgame.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelroren.cpgame.CpGameSDK;
import com.pelroren.cpgame.SDKEventKey;
import com.pelroren.cpgame.SDKEventReceiver;
import com.pelroren.cpgame.SDKParamKey;
import com.pelroren.cpgame.SDKParams;
import com.pelroren.cpgame.Subscribe;

/**
 * A game that signs in, sends its role, buys something and signs out, printing each answer.
 */
public class GameActivity extends Activity {
	/**
	 * Volatile because it is set by whichever thread delivers the events and read by a polling
	 * loop that may run on a different thread.
	 */
	public volatile boolean done = false;

	private final SDKEventReceiver receiver = new SDKEventReceiver() {
		@Subscribe(event = SDKEventKey.ON_INIT_SUCC)
		void onInit() {
			System.out.println("init succeeded");
			// the SDK counts as initialised once this answer has returned
			new Handler(Looper.getMainLooper()).post(() -> CpGameSDK.defaultSdk().login(GameActivity.this, new SDKParams()));
		}

		@Subscribe(event = SDKEventKey.ON_LOGIN_SUCC)
		void onLogin(String sid) {
			System.out.println("login succeeded, sid " + sid);
			CpGameSDK.defaultSdk().submitRoleData(GameActivity.this, new SDKParams("roleId", "hero-1"));
		}

		@Subscribe(event = SDKEventKey.ON_SUBMIT_ROLE_SUCC)
		void onRole(SDKParams params) {
			System.out.println("role data sent: " + params);
			CpGameSDK.defaultSdk().pay(GameActivity.this, new SDKParams(SDKParamKey.PAY_CP_ORDER_ID, "order-1"));
		}

		@Subscribe(event = SDKEventKey.ON_PAY_OVER)
		void onPay(Object result) {
			System.out.println("pay over: " + result);
			CpGameSDK.defaultSdk().logout(GameActivity.this, new SDKParams("reason", "done"));
		}

		@Subscribe(event = SDKEventKey.ON_LOGOUT_SUCC)
		void onLogout() {
			System.out.println("logout succeeded");
			done = true;
		}

		// One handler covers all five failure events, so the run ends at the first failure and the
		// later steps are never attempted.
		@Subscribe(event = { SDKEventKey.ON_INIT_FAILED, SDKEventKey.ON_LOGIN_FAILED, SDKEventKey.ON_SUBMIT_ROLE_FAILED,
				SDKEventKey.ON_PAY_FAILED, SDKEventKey.ON_LOGOUT_FAILED })
		void onFailed(Object reason) {
			System.out.println("failed: " + reason);
			done = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered before initSdk because the init answer can be published
		// during that call, and it needs a subscriber already in place.
		CpGameSDK.defaultSdk().registerSDKEventReceiver(receiver);
		CpGameSDK.defaultSdk().initSdk(this, new SDKParams(SDKParamKey.CONF_APP_KEY, "example-app-key")
				.put(SDKParamKey.CONF_DEBUG_MODE, true));
	}
}
