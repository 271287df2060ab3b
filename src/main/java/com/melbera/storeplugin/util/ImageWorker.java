/*
 * Base for image loaders that own an ImageCache and run its disk-side work away from the calling
 * thread. initCache stores the params, creates a cache if none has been set, and then starts a new
 * thread to open the disk cache. The other MSG codes map, through ImageWorkerThread, to clearing,
 * flushing and closing the cache; each method does nothing when no cache is set.
 */
package com.melbera.storeplugin.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

public abstract class ImageWorker {

    private ImageCache imageCache;
    private ImageCache.CacheParams cacheParams;
    private boolean memoryCacheEnabled = false;
    private boolean diskCacheEnabled = false;
    protected Resources resources;
    protected boolean exitTasksEarly = false;
    protected static final int MSG_CLEAR_CACHE = 0;
    protected static final int MSG_INIT_CACHE = 1;
    protected static final int MSG_FLUSH_CACHE = 2;
    protected static final int MSG_DESTROY_CACHE = 3;
    private final Object cacheLock = new Object();

    protected ImageWorker(Context context) {
        resources = context.getResources();
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * A cache supplied earlier through setImageCache is kept, and only its disk side is set up.
     * Each call starts a fresh thread, so this returns before the disk cache is ready.
     */
    public void initCache(ImageCache.CacheParams cacheParams, boolean shouldClear) {
        this.cacheParams = cacheParams;
        if (imageCache == null)
            imageCache = new ImageCache(cacheParams, shouldClear);
        new ImageWorkerThread(MSG_INIT_CACHE, shouldClear).start();
    }

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    protected void initDiskCache(boolean shouldClear) {
        if (imageCache != null) {
            imageCache.initDiskCache(shouldClear);
        }
    }

    protected void clearCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    protected void flushCache() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    protected void destroyCache() {
        if (imageCache != null) {
            imageCache.close();
            // Nulled after closing, so later clear, flush or destroy calls do nothing.
            imageCache = null;
        }
    }

    public static class AsyncDrawable extends BitmapDrawable {
    }

    /**
     * One new thread per operation. forceRefresh matters only for MSG_INIT_CACHE, and an unknown
     * type does nothing.
     */
    protected class ImageWorkerThread extends Thread {
        int type;
        boolean forceRefresh;

        public ImageWorkerThread(int type, boolean forceRefresh) {
            this.type = type;
            this.forceRefresh = forceRefresh;
        }

        @Override
        public void run() {
            switch (type) {
                case MSG_INIT_CACHE:
                    initDiskCache(forceRefresh);
                    break;
                case MSG_CLEAR_CACHE:
                    clearCache();
                    break;
                case MSG_FLUSH_CACHE:
                    flushCache();
                    break;
                case MSG_DESTROY_CACHE:
                    destroyCache();
                    break;
            }
        }
    }
}
