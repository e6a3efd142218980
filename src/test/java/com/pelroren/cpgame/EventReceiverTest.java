/*
 * Publishes events directly through EventPublisher, with no plug-in involved. It checks that a
 * receiver's @Subscribe methods get only the events they name, with the published arguments, and
 * that unregistering stops delivery.
 */
package com.pelroren.cpgame;

import static org.junit.Assert.assertEquals;

import com.kp.cpgame.sdk.event.EventPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest {

	static class Receiver extends SDKEventReceiver {
		final List<String> got = new ArrayList<>();

		/**
		 * Receives the two published arguments in order, here "sid-1" and 7.
		 */
		@Subscribe(event = SDKEventKey.ON_LOGIN_SUCC)
		void onLogin(String sid, Integer code) {
			got.add("login " + sid + " " + code);
		}

		@Subscribe(event = { SDKEventKey.ON_LOGIN_SUCC, SDKEventKey.ON_LOGOUT_SUCC })
		void onAny() {
			got.add("any");
		}
	}

	@Test
	public void subscribersGetTheirEventsUntilUnregistered() {
		Receiver receiver = new Receiver();
		CpGameSDK.defaultSdk().registerSDKEventReceiver(receiver);

		EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCC, "sid-1", 7);
		EventPublisher.instance().publish(SDKEventKey.ON_PAY_OVER, "not subscribed");
		// Sorted because both ON_LOGIN_SUCC handlers are found through getDeclaredMethods, whose
		// order is not fixed.
		Collections.sort(receiver.got);
		assertEquals(Arrays.asList("any", "login sid-1 7"), receiver.got);

		CpGameSDK.defaultSdk().unregisterSDKEventReceiver(receiver);
		EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCC);
		// Still two entries: the logout published after unregistering reaches no handler.
		assertEquals(2, receiver.got.size());
	}
}
