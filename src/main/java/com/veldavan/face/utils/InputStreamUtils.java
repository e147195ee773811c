/*
 * Reads a whole input stream into a String, as the file and asset readers do.
 */
package com.veldavan.face.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class InputStreamUtils {

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String input2String(InputStream in) throws IOException {
        // The caller's stream is closed even when a read throws.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once after all bytes are in keeps a UTF-8 character split across two
            // 4096-byte reads intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
