package com.melbera.storeplugin.util;

import android.net.Uri;

public class UrlUtils {

    /**
     * The hex MD5 of the whole URL, so each URL gets its own name, followed by the extension of
     * its last path segment, e.g. ".../banner.mp4?v=2" gives "<md5>.mp4".
     */
    public static String toFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        return ImageCache.hashKeyForDisk(url) + (dot < 0 ? "" : segment.substring(dot));
    }
}
