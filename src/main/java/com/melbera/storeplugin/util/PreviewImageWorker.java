/*
 * Holds a cache of preview bitmaps, checked in memory first and then on disk, under a "preview"
 * cache directory. The constructor prepares that directory and an LRU map of region decoders, then
 * sets JPEG cache params and calls initCache, which opens the disk cache on a background thread.
 * getBitmap and putBitmap ignore empty paths and otherwise go through previewCache.
 */
package com.melbera.storeplugin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.text.TextUtils;

import com.melbera.storeplugin.Application;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class PreviewImageWorker extends ImageWorker {

    /**
     * Only the first instance asks initCache for shouldClear true; all later instances pass
     * false.
     */
    private static boolean firstInstance = true;

    private ImageCache previewCache;
    private ImageCache.CacheParams previewCacheParams;
    private LinkedHashMap<String, BitmapRegionDecoder> decoderCache;
    private File cacheDir;
    private Object decoderLock = new Object();

    public PreviewImageWorker(Context context) {
        super(context);

        initDecoderCache(context);

        // cache init
        previewCacheParams = new ImageCache.CacheParams(Application.getInstance(), "preview");
        previewCacheParams.compressFormat = Bitmap.CompressFormat.JPEG;
        previewCacheParams.compressQuality = 100;
        // 50 MiB on disk is 52,428,800 bytes; the 30 MiB memory figure is 31,457,280 bytes.
        previewCacheParams.diskCacheSize = 50 * 1024 * 1024;
        previewCacheParams.memCacheSize = 30 * 1024 * 1024;
        previewCacheParams.setMemCacheSizePercent(Application.getInstance(), 0.25f);
        if (previewCache == null) {
            initCache(previewCacheParams, firstInstance);
            // Taken right after initCache, which has just created the cache, so previewCache is
            // non-null from here on.
            previewCache = getImageCache();
        } else {
            setImageCache(previewCache);
            initCache(previewCacheParams, firstInstance);
        }
        firstInstance = false;
    }

    private void initDecoderCache(Context context) {
        cacheDir = ImageCache.getUniqueCacheDir(context, "preview");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Access order is true, so every get or put moves an entry to the end. After a put takes
        // the size above 12, the least recently used entry is dropped; storing a 13th decoder
        // evicts the one touched longest ago.
        decoderCache = new LinkedHashMap<String, BitmapRegionDecoder>(12, 1f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            public BitmapRegionDecoder put(String key, BitmapRegionDecoder value) {
                // get also takes the lock, because in access-order mode reading reorders the
                // internal links.
                synchronized (decoderLock) {
                    return super.put(key, value);
                }
            }

            @Override
            public BitmapRegionDecoder get(Object key) {
                synchronized (decoderLock) {
                    return super.get(key);
                }
            }

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, BitmapRegionDecoder> eldest) {
                synchronized (decoderLock) {
                    return size() > 12 || super.removeEldestEntry(eldest);
                }
            }

            @Override
            public void clear() {
                synchronized (decoderLock) {
                    super.clear();
                }
            }

            @Override
            public BitmapRegionDecoder remove(Object key) {
                synchronized (decoderLock) {
                    // The decoder is recycled before it is returned, so callers must not decode
                    // with the returned object.
                    BitmapRegionDecoder decoder = super.remove(key);
                    decoder.recycle();
                    return decoder;
                }
            }
        };
    }

    public Bitmap getBitmap(String path) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path)) {
            bitmap = previewCache.getBitmapFromMemCache(path);
            // A recycled bitmap in memory counts as a miss, and the lookup falls back to the disk
            // cache.
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = previewCache.getBitmapFromDiskCache(path);
            }
        }
        return bitmap;
    }

    public void putBitmap(String path, Bitmap bitmap, boolean diskCacheEnabled, boolean memCacheEnabled) {
        // Null or recycled bitmaps and empty paths are ignored, so the cache never stores an
        // unusable entry.
        if (bitmap == null || bitmap.isRecycled() || TextUtils.isEmpty(path)) {
            return;
        }
        previewCache.addBitmapToCache(path, bitmap, diskCacheEnabled, memCacheEnabled);
    }
}
