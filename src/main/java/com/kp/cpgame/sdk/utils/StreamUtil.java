package com.kp.cpgame.sdk.utils;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtil {

    /**
     * Null-safe and quiet: a failure to close is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is swallowed. A runtime exception from close still propagates.
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
