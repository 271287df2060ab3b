package com.store.module;

public class UrlResolver {

    /**
     * Joins with one "/", so callers can cut root.length() + 1 characters off to get the path
     * back: "stickers" and "a.png" give "stickers/a.png".
     */
    public static String resolve(String root, String path) {
        return root + "/" + path;
    }
}
