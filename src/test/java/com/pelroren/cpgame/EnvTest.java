/*
 * Checks that an envType of "1" in the config file, picked up by a fresh init, switches Env to its
 * test environment and shows the "Env Test!!!" toast. Without that setting, no toast is shown.
 */
package com.pelroren.cpgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kp.cpgame.sdk.Env;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EnvTest extends SdkTestBase {

	@Test
	public void envTypeOneSwitchesToTheTestEnvironment() throws Exception {
		initAndAwait(SDKEventKey.ON_INIT_SUCC);
		assertNull(ShadowToast.getLatestToast());
		assertFalse(Env.isTestEnv());

		setConf("envType", "1");
		freshSdk();
		initAndAwait(SDKEventKey.ON_INIT_SUCC);
		assertEquals("Env Test!!!", ShadowToast.getTextOfLatestToast());
		assertTrue(Env.isTestEnv());
	}
}
