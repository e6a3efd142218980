/*
 * Small helpers for properties files, assets, MD5 sums and stream copies. The properties readers
 * return null instead of throwing. saveProperties reads the existing file, changes one key and
 * rewrites the whole file. Streams handed to copyStream or load are closed by them, so callers
 * must not use those streams afterwards.
 */
package com.kp.cpgame.sdk.utils;

import android.content.res.AssetManager;

import com.kp.cpgame.sdk.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Properties;

public class FileUtils {
    public static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Null when the file or the key is missing.
     */
    public static String readProperties(String file, String key) {
        // A missing file throws FileNotFoundException, which is an IOException, so it ends up in
        // the null return below.
        try {
            return readProperties(new FileInputStream(file), key);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Follows the same null-on-failure rule, but reads from the app's assets; a missing asset
     * makes open throw IOException.
     */
    public static String readAssetProperties(AssetManager assetManager, String assetPath, String key) {
        try {
            return readProperties(assetManager.open(assetPath), key);
        } catch (IOException e) {
            return null;
        }
    }

    private static String readProperties(InputStream input, String key) throws IOException {
        return load(input).getProperty(key);
    }

    /**
     * Loads the properties and closes the input.
     */
    private static Properties load(InputStream input) throws IOException {
        try {
            Properties properties = new Properties();
            properties.load(input);
            return properties;
        } finally {
            StreamUtil.close(input);
        }
    }

    /**
     * Sets one key and keeps the file's other keys.
     */
    public static boolean saveProperties(String file, String key, String value) {
        FileOutputStream output = null;
        try {
            // Existing keys are loaded first so that setting one key does not erase the others;
            // store then writes the whole set back.
            Properties properties = new File(file).exists() ? load(new FileInputStream(file)) : new Properties();
            properties.setProperty(key, value);
            output = new FileOutputStream(file);
            properties.store(output, null);
            return true;
        } catch (IOException e) {
            Logger.error(TAG, e);
            return false;
        } finally {
            // output is still null when loading or setProperty failed, and StreamUtil.close skips
            // null.
            StreamUtil.close(output);
        }
    }

    /**
     * Lower-case hex, null on failure.
     */
    public static String getMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reading the whole file through the DigestInputStream feeds every byte into the
            // digest, while the copied bytes themselves are thrown away.
            copyStream(new DigestInputStream(new FileInputStream(file), digest), OutputStream.nullOutputStream());
            // Signum 1 keeps BigInteger from reading the top bit as a sign, and %032x pads with
            // zeros so the result is always 32 hex digits; a digest starting with byte 0x0a prints
            // as "0a…" rather than "a…".
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    public static boolean copyAssetFile(AssetManager assetManager, String assetPath, String destPath, boolean overwrite) {
        // With overwrite false, an existing file counts as success without its content being
        // checked.
        if (!overwrite && new File(destPath).exists()) {
            return true;
        }
        try {
            copyStream(assetManager.open(assetPath), new FileOutputStream(destPath));
            return true;
        } catch (IOException e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    /**
     * Copies the input to the output and closes both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        } finally {
            // Both streams are closed even when read or write threw, and close failures are
            // swallowed, so the copy's own exception is the one that reaches the caller.
            StreamUtil.close(input);
            StreamUtil.close(output);
        }
    }
}
