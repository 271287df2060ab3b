/*
 * Small helpers for copying streams and checking the Android API level. ImageCache uses copyStream
 * to move compressed bytes into a disk entry and readAllBytes to read an entry back. It uses the
 * version checks to choose between newer and older platform calls.
 */
package com.melbera.storeplugin.util;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompatUtils {

    /**
     * Closes both streams, including the caller's. Errors are printed and passed on, so callers
     * can tell a partial copy from a full one.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        try {
            BufferedInputStream in = new BufferedInputStream(inputStream);
            BufferedOutputStream out = new BufferedOutputStream(outputStream);
            // Copies in 8 KiB chunks until read returns -1; an empty input writes nothing and
            // still closes both streams.
            byte[] buf = new byte[8192];
            int len = in.read(buf);
            while (len != -1) {
                out.write(buf, 0, len);
                len = in.read(buf);
            }

            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Each check compares the running SDK_INT against a fixed version code, so it is true on that
     * release and on every later one.
     */
    public static boolean isFroyoOrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
    
    public static byte[] readAllBytes(InputStream is) throws IOException {
        byte [] data = new byte[is.available()];
        is.read(data);
        return data;
    }
    
    public static boolean isGingerbreadOrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
    
    public static boolean isHoneycombOrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    public static boolean isHoneycombMr1OrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
}
