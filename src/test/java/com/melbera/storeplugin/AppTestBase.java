package com.melbera.storeplugin;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.melbera.storeplugin.model.PackageManager;
import com.melbera.storeplugin.preload.PreloadManager;
import com.melbera.storeplugin.util.StoreConfigLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test is one run of the app: created from the manifest, its pack loaded, its singletons gone
 * with it. The helpers do the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String HOST = "com.melbera.photoeditor";
    /**
     * Runs the app's AsyncTasks, so that the clock can wait for them as a device's would not need
     * to.
     */
    private static final ThreadPoolExecutor BACKGROUND = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    protected android.app.Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Application.onCreate loads the pack in the background; a device has it before the
        // launcher icon is tapped.
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return StoreConfigLoader.getStoreName() != null;
            }
        });
        // Frames run as the clock passes, as on a device, not all at once.
        ShadowChoreographer.setPaused(true);
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
    }

    @After
    public void endProcess() throws Exception {
        setStatic(PackageManager.class, "instance", null);
        setStatic(PreloadManager.class, "instance", null);
    }

    /**
     * Returns the value it replaces.
     */
    static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /**
     * A current host carries the plugin versions it accepts (target/host.apk, built from
     * src/test/host); an outdated one has none.
     */
    void installHost(boolean current) {
        PackageInfo info = new PackageInfo();
        info.packageName = HOST;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = HOST;
        if (current) {
            info.applicationInfo.sourceDir = new File("target/host.apk").getAbsolutePath();
            info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Lets ms of clock time pass on the main thread, with real time for background threads: the
     * app's AsyncTasks finish before the clock moves on.
     */
    void pass(long ms) {
        for (long t = 0; t < ms; t += 50) {
            hostStartsServices(app);
            long end = System.currentTimeMillis() + 10000;
            try {
                do {
                    Thread.sleep(5);
                } while (BACKGROUND.getActiveCount() + BACKGROUND.getQueue().size() > 0
                        && System.currentTimeMillis() < end);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The colour at the centre of the bitmap an ImageView shows.
     */
    static int colourOf(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            pass(50);
        }
    }

    /**
     * The downloader asks for its service; Robolectric only records that, so the host creates it.
     */
    static void hostStartsServices(android.app.Application app) {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, service)
                    .create().startCommand(0, 1);
        }
    }
}
