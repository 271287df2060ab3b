/*
 * Checks what app start-up sets up: the downloader holds the application context, and the bundled
 * store config yields the store name, version and sticker pack. It also checks that a receiver is
 * registered for package broadcasts.
 */
package com.melbera.storeplugin;

import android.content.Intent;

import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.melbera.storeplugin.model.PackageManager;
import com.melbera.storeplugin.util.StoreConfigLoader;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void startSetsUpDownloaderLoadsPackAndListensForPackages() {
        assertSame(app, FileDownloadHelper.getAppContext());
        assertEquals("sticker", StoreConfigLoader.getStoreName());
        assertEquals(5, StoreConfigLoader.getVersionCode());
        assertEquals("Interesting Tattoos", StoreConfigLoader.getTypeThreeModule().getName());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED)));
        // The receiver for removals is the PackageManager singleton itself, so package events
        // reach its listeners.
        assertSame(PackageManager.getInstance(),
                shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_REMOVED)).get(0));
    }
}
