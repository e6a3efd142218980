/*
 * Runs init against an UpdateServer that offers a plug-in of a chosen version and mode, then
 * checks where the plug-in lands. The bundled copy sits in slot update-1 and a downloaded one in
 * update-2. The stable path in the SDK info file names the slot in use. With sync 0 the current
 * plug-in loads first and the download finishes later; with sync 1 init loads the new one. A bad
 * MD5 or a version that is not newer leaves update-2 unused.
 */
package com.pelroren.cpgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kp.cpgame.sdk.loader.SdkLoader;
import com.kp.cpgame.sdk.loader.SdkPath;
import com.kp.cpgame.sdk.utils.FileUtils;
import com.kp.cpgame.server.UpdateServer;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateTest extends SdkTestBase {
	private UpdateServer server;
	private File plugin;

	/** Starts the update server for a new plug-in file and points the SDK at it. */
	private void serve(String versionName, int sync) throws Exception {
		// Each test gets a fresh temp file; tearDown stops the server and deletes the file only
		// when serve has run.
		plugin = File.createTempFile("plugin", ".apk");
		Files.write(plugin.toPath(), "new plug-in".getBytes(StandardCharsets.UTF_8));
		server = new UpdateServer(plugin, versionName, sync);
		setConf("baseUrl", server.getBaseUrl());
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
			plugin.delete();
		}
	}

	private String slotFile(String slot, String name) {
		return SdkPath.getInstance().getSdkInfoFolder() + File.separator + slot + File.separator + name;
	}

	@Test
	public void asyncUpdateLandsAfterTheCurrentPluginLoads() throws Exception {
		// With sync 0, init answers with the update-1 plug-in while the newer one downloads in the
		// background.
		serve("1.0.1", 0);
		initAndAwait(SDKEventKey.ON_INIT_SUCC);
		assertEquals(new File(slotFile("update-1", SdkPath.sdkApkName)).getAbsolutePath(), params.get("pluginPath", null));

		// The switch to update-2 is recorded only after the download has finished, so it is polled
		// for rather than checked at once.
		waitFor(() -> "update-2".equals(FileUtils.readProperties(SdkPath.getInstance().getSdkInfoFile(), SdkPath.prop_key_stable_path)));
		String verFile = slotFile("update-2", SdkPath.sdkVersionName);
		assertEquals("1.0.1", FileUtils.readProperties(verFile, SdkPath.prop_key_ver));
		assertEquals(FileUtils.getMD5(plugin), FileUtils.readProperties(verFile, SdkPath.prop_key_md5));
		assertEquals(FileUtils.getMD5(plugin), FileUtils.getMD5(new File(slotFile("update-2", SdkPath.sdkApkName))));
	}

	@Test
	public void syncUpdateLoadsTheNewPlugin() throws Exception {
		serve("1.0.1", 1);
		initAndAwait(SDKEventKey.ON_INIT_SUCC);
		File lib = new File(slotFile("update-2", SdkPath.sdkApkName));
		assertEquals(lib.getAbsolutePath(), params.get("pluginPath", null));
		assertEquals(FileUtils.getMD5(plugin), FileUtils.getMD5(lib));
	}

	@Test
	public void wrongMd5ChangesNoSlot() throws Exception {
		serve("1.0.1", 1);
		// Appending after the server was created changes the bytes served but not the MD5 the
		// server announces, so the download fails its check.
		try (FileOutputStream output = new FileOutputStream(plugin, true)) {
			output.write("changed after the md5 was taken".getBytes(StandardCharsets.UTF_8));
		}
		initAndAwait(SDKEventKey.ON_INIT_SUCC);
		assertEquals(new File(slotFile("update-1", SdkPath.sdkApkName)).getAbsolutePath(), params.get("pluginPath", null));
		assertFalse(new File(slotFile("update-2", SdkPath.sdkVersionName)).exists());
		assertEquals("update-1", FileUtils.readProperties(SdkPath.getInstance().getSdkInfoFile(), SdkPath.prop_key_stable_path));
	}

	@Test
	public void versionThatIsNotNewerDownloadsNothing() throws Exception {
		serve("1.0.0", 1);
		initAndAwait(SDKEventKey.ON_INIT_SUCC);
		assertFalse(new File(slotFile("update-2", SdkPath.sdkApkName)).exists());
	}

	@Test
	public void newVersionRules() {
		assertTrue(SdkLoader.isNewVersion("1.0.0.1", "1.0.0"));
		assertFalse(SdkLoader.isNewVersion("1.0", "1.0.1"));
		assertTrue(SdkLoader.isNewVersion("1.1", "1.0.9"));
		assertFalse(SdkLoader.isNewVersion("1.0.0", "1.0"));
		assertTrue(SdkLoader.isNewVersion("1.0.0", null));
		assertFalse(SdkLoader.isNewVersion(null, "1.0.0"));
		assertFalse(SdkLoader.isNewVersion(null, null));
	}
}
