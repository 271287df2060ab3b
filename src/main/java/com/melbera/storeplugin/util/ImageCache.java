/*
 * Two-level bitmap cache: an in-memory LRU keyed by the caller's string and sized by bitmap byte
 * count, backed by a DiskLruCache whose entries are keyed by an MD5 hex digest of the same string
 * and hold compressed image bytes. Disk work is serialized on one lock object. The initializing
 * flag starts true and only initDiskCache clears it, so getBitmapFromDiskCache blocks until
 * initDiskCache has run, either from the constructor when initDiskCacheOnCreate is set or from a
 * later explicit call. CacheParams carries the sizes, directory and compression settings that
 * init, initDiskCache and addBitmapToCache read.
 */
package com.melbera.storeplugin.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageCache {
    // Default memory cache size in bytes
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    // Default disk cache size in bytes
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 15; // 15MB
    // Constants to easily toggle various caches
    private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;
    private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;
    private static final boolean DEFAULT_INIT_DISK_CACHE_ON_CREATE = false;
    /**
     * Null until initDiskCache opens it and after close(); every disk method checks it for null
     * while holding the lock.
     */
    private DiskLruCache diskCache;
    /**
     * Null when memoryCacheEnabled is false, which makes memory reads miss and memory writes do
     * nothing.
     */
    private LruCache<String, Bitmap> memoryCache;
    private static final Bitmap.CompressFormat compressFormat  = Bitmap.CompressFormat.JPEG;
    private CacheParams params;
    private final Object lock = new Object();
    /**
     * Starts true so disk reads wait for the first initDiskCache; clearCache sets it again while
     * the cache is rebuilt.
     */
    private boolean initializing = true;

    public ImageCache(CacheParams params, boolean shouldClear) {
        init(params, shouldClear);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getBitmapSize(Bitmap bitmap) {
        if (CompatUtils.isHoneycombMr1OrLater()) {
            return bitmap.getByteCount();
        }

        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getUsableSpace(File path) {
        if(CompatUtils.isGingerbreadOrLater()) {
            return path.getUsableSpace();
        }
        final StatFs stats = new StatFs(path.getPath());
        return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getDiskCacheDir(Context context) {
        final String cachePath =
                Environment.getExternalStorageDirectory().getPath()
                        + "/Android/data/" + context.getPackageName()
                        + "/cache/";
        if(CompatUtils.isFroyoOrLater()) {
            File finalFile = context.getExternalCacheDir();
            if(finalFile != null) {
                return finalFile;
            }
        }

        return new File(cachePath);
    }

    /**
     * Uses the external cache location when external storage is mounted or not removable, and the
     * app's internal cache dir otherwise; the name becomes a subdirectory, e.g. "thumbs" gives
     * <cache>/thumbs.
     */
    public static File getUniqueCacheDir(Context context,
            String uniqueName) {
        final String cachePath = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable() ? 
                        getDiskCacheDir(context).getPath() : context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Each byte is masked to 0-255 and written as two lowercase hex digits, padding single digits:
     * 0x0A becomes "0a" and -1 becomes "ff".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            final String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }

            sb.append(hex);
        }

        return sb.toString();
    }
    
    private void init(CacheParams cacheParams, boolean shouldClear) {
        params = cacheParams;
        
        if(params.memoryCacheEnabled) {
            // Max size is in bytes because sizeOf reports each bitmap's byte count, so the default
            // 10 MiB budget holds, for example, about 51 bitmaps of 204,800 bytes each.
            memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return getBitmapSize(bitmap);
                }
            };
        }

        // Set up disk cache
        if (params.initDiskCacheOnCreate) {
            initDiskCache(shouldClear);
        }
    }

    /**
     * Maps any key to a 32-character hex MD5 digest usable as a DiskLruCache file name; if MD5 is
     * unavailable it falls back to the decimal String.hashCode.
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = bytesToHex(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {
        if (CompatUtils.isGingerbreadOrLater()) {
            return Environment.isExternalStorageRemovable();
        }

        return true;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        if (memoryCache != null) {
            final Bitmap memBitmap = memoryCache.get(key);
            if (memBitmap != null) {
                return memBitmap;
            }
        }

        return null;
    }

    public void clearCache() {
        if (memoryCache != null) {
            // Memory eviction happens outside the lock because LruCache synchronizes its own
            // operations.
            memoryCache.evictAll();
        }

        synchronized (lock) {
            // The disk cache is deleted and reopened empty under the lock, so no writer sees it
            // half-cleared. Without an open disk cache there is nothing to reopen, so readers are
            // not made to wait.
            if (diskCache != null && !diskCache.isClosed()) {
                // Set initializing flag to active until we know our init is complete
                initializing = true;
                try {
                    // delete() closes the cache and removes its files; an IOException here is
                    // ignored and the rebuild still runs.
                    diskCache.delete();
                } catch (IOException e) {
                }

                diskCache = null;
                // Reopens with shouldClear true; when it ends it resets initializing and wakes
                // readers waiting in getBitmapFromDiskCache.
                initDiskCache(true);
            }
        }
    }

    public void addBitmapToCache(String key, Bitmap bitmap, boolean addMain, boolean addBack) {
        if (key == null || bitmap == null) return;

        // Add to memory cache
        if (addMain && memoryCache != null) {
            // Only the first bitmap stored under a key is kept; this get also refreshes the
            // existing entry's LRU position.
            if(memoryCache.get(key) == null) {
                memoryCache.put(key, bitmap);
            }
        }

        // Add to disk cache
        if (addBack) {
            synchronized (lock) {
                if (diskCache != null) {
                    // Disk entries use the hashed key, so reads must hash the key the same way.
                    final String diskKey = hashKeyForDisk(key);
                    OutputStream out = null;
                    DiskLruCache.Editor editor = null;
                    try {
                        // An existing entry is left unchanged; only its snapshot stream is closed.
                        DiskLruCache.Snapshot snapshot = diskCache.get(diskKey);

                        if (snapshot == null) {
                            // edit returns null while the same entry is already being edited, and
                            // then nothing is written.
                            editor = diskCache.edit(diskKey);

                            if (editor != null) {
                                out = editor.newOutputStream(0);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Written in the params' format and quality; JPEG loses any alpha
                                // channel on disk.
                                bitmap.compress(params.compressFormat, params.compressQuality, baos);
                                ByteArrayInputStream bais = new 
                                        ByteArrayInputStream(baos.toByteArray());
                                // The bitmap is compressed into memory first and then copied to
                                // value 0, the only value, because the cache is opened with a
                                // value count of 1.
                                CompatUtils.copyStream(bais, out);
                                bais.close();
                                // commit publishes the entry, after which abortUnlessCommitted in
                                // finally does nothing.
                                editor.commit();
                                out.close();
                            }
                        } else {
                            snapshot.getInputStream(0).close();
                        }
                    } catch (final IOException e) {
                    } catch (Exception e) {
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {}
                        }
                        // A failed write leaves no half-written entry locked for edit.
                        if (editor != null) {
                            editor.abortUnlessCommitted();
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the disk cache only when none is open. It always clears initializing and notifies
     * waiters, even when the cache is disabled, has no directory or lacks space, so blocked
     * readers wake and find no cache.
     */
    public void initDiskCache(boolean shouldClear) {
        // Set up disk cache
        synchronized (lock) {
            if (diskCache == null || diskCache.isClosed()) {
                File diskCacheDir = params.diskCacheDir;
                if (params.diskCacheEnabled && diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }

                    // Opening is skipped when 524,288 bytes (512 KiB) or less are usable in the
                    // directory.
                    if (getUsableSpace(diskCacheDir) > 2 * 1024 * 256) {
                        try {
                            // App version 1 with one value per entry; diskCacheSize caps the total
                            // bytes on disk.
                            diskCache = DiskLruCache.open(diskCacheDir, 1, 1,
                                    params.diskCacheSize);
                            // Clearing deletes the freshly opened cache and opens it again, which
                            // leaves an empty cache in the same directory.
                            if (shouldClear) {
                                diskCache.delete();
                                diskCache = DiskLruCache.open(diskCacheDir, 1, 1,
                                        params.diskCacheSize);
                            }
                        } catch (IOException e) {
                            // Nulling the directory makes later initDiskCache calls skip the disk
                            // cache.
                            params.diskCacheDir = null;
                        }
                    }
                }
            }
            
            // Set finished initialization
            initializing = false;

            // Notify that initialization is complete
            lock.notifyAll();
        }
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        final String diskKey = hashKeyForDisk(key);
        InputStream inputStream = null;

        // Wait for disk cache to initialize
        synchronized (lock) {
            // The loop re-checks the flag after every wakeup, and an interrupt is swallowed so the
            // wait resumes; this blocks until initDiskCache completes.
            while (initializing) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {}
            }

            if (diskCache != null) {
                try {
                    final DiskLruCache.Snapshot snapshot = diskCache.get(diskKey);

                    if (snapshot != null) {
                        inputStream = snapshot.getInputStream(0);

                        if (inputStream != null) {
                            Bitmap bitmap = null;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The whole entry is read into memory and decoded from bytes; the
                            // snapshot stream is closed in finally, including after the return.
                            byte[] bytes = CompatUtils.readAllBytes(inputStream);
                            options.inPurgeable = true;
                            options.inInputShareable = false;
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, 
                                    options);
                            return bitmap;
                        }
                    }
                } catch (final IOException e) {
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {}
                    }
                }
            }

            // Null covers a missing entry, no disk cache and an unreadable entry; a failed decode
            // also yields null through the return above.
            return null;
        }
    }

    public void flush() {
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                }
            }
        }
    }

    public void close() {
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        // The field is nulled only after a successful close, which lets
                        // initDiskCache reopen the cache later.
                        diskCache.close();
                        diskCache = null;
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Public mutable settings; ImageCache keeps this same instance, so later changes to the
     * compression fields affect subsequent disk writes.
     */
    public static class CacheParams {
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        public File diskCacheDir;
        public Bitmap.CompressFormat compressFormat = ImageCache.compressFormat;
        public int compressQuality = 70;
        public boolean memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;
        public boolean diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
        public boolean clearDiskOnInit = false;
        public boolean initDiskCacheOnCreate = DEFAULT_INIT_DISK_CACHE_ON_CREATE;

        public CacheParams(Context context, String diskCacheDirectoryName) {
            // The disk directory is resolved once here from the context and the subdirectory name.
            diskCacheDir = ImageCache.getUniqueCacheDir(context, diskCacheDirectoryName);
        }

        private static int getMemoryClass(Context context) {
            return ((ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE)).getMemoryClass();
        }

        /**
         * Sets memCacheSize as a fraction of the app's memory class in megabytes: 0.25 with a
         * class of 64 gives 16,777,216 bytes; values outside 0.05-0.8 throw.
         */
        public void setMemCacheSizePercent(Context context, float percent) {
            if (percent < 0.05f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.05 and 0.8 (inclusive)");
            }

            memCacheSize = Math.round(percent * getMemoryClass(context) * 1024 * 1024);
        }
    }
}
