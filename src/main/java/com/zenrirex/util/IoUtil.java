/*
 * Stream helpers: a whole-stream copy and a close that swallows failures.
 */
package com.zenrirex.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {
    /**
     * Copies the whole stream; a null buffer means a new 8 KB one.
     */
    public static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        if (buffer == null) buffer = new byte[8192];
        int count;
        // read returns -1 at end of stream. Only count bytes are written, because a read can fill
        // just part of the buffer; neither stream is closed here.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        // A null closeable is skipped, and an IOException from close is discarded.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
