package com.store.util;

import android.os.Environment;

import java.io.File;

public class TestUserChecker {

    /**
     * Whether current user is a test user.
     *
     * @return true if is a test user
     */
    public static boolean isTestUserPresent() {
        return getTestUserFile() != null;
    }

    private static File getTestUserFile() {
        File fullPath;
        File file;
        try {
            fullPath = new File(Environment.getExternalStorageDirectory(), "superTestUser");
        } catch (Throwable ignore) {
            fullPath = null;
        }
        file = null;
        if (fullPath != null && fullPath.exists() && fullPath.isFile()) {
            file = fullPath;
        }
        return file;
    }
}
