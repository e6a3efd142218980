/*
 * Serves a plug-in file of version 1.0.1 from a local update server and writes that server's URL
 * into the SDK config file. It then starts GameActivity and pumps the main looper until the game
 * reports done or 20 seconds pass. The config has to be written before the activity is built,
 * because onCreate starts init straight away.
 */
package com.pelroren.cpgame.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kp.cpgame.sdk.loader.SdkPath;
import com.kp.cpgame.sdk.utils.FileUtils;
import com.kp.cpgame.server.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Runs GameActivity under Robolectric against the stand-in update server, which offers a newer plug-in.
 * Not part of the test suite: mvn -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		File plugin = File.createTempFile("plugin", ".apk");
		Files.write(plugin.toPath(), "plug-in 1.0.1".getBytes());
		UpdateServer server = new UpdateServer(plugin, "1.0.1", 1);
		SdkPath.init(RuntimeEnvironment.getApplication());
		// SdkPath.init comes first because the config path used here is taken from the instance it
		// sets up.
		FileUtils.saveProperties(SdkPath.getInstance().getConfigFile(), "baseUrl", server.getBaseUrl());

		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		long deadline = System.currentTimeMillis() + 20000;
		while (!game.done && System.currentTimeMillis() < deadline) {
			// Handlers posted to the main looper, such as the deferred login, run only when this
			// thread idles it; on timeout the run just ends, with no assertion.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		server.stop();
		plugin.delete();
	}
}
