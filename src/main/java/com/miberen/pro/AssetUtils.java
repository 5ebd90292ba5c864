/*
 * Reads a whole asset into memory in 4 KB chunks and decodes it once as UTF-8. Any I/O failure,
 * including a missing asset, gives null instead of an exception.
 */
package com.miberen.pro;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** 读取 assets 里的文本文件。 */
public class AssetUtils {

    /** 返回 assets/name 的全文（UTF-8）；读不到时返回 null。 */
    public static String readFileFromAssets(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 only at end of stream, and a short read copies just its n bytes.
            // Decoding happens once at the end, so a multi-byte character split across two chunks
            // stays intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }
}
