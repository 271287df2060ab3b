/*
 * Tests that package broadcasts reach the app's package listeners. Installing the host dismisses
 * the open sticker dialog while another package leaves it open. A removal flagged as part of an
 * update is filtered out, while the add and replace that come with it still arrive.
 */
package com.melbera.storeplugin;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.melbera.storeplugin.model.PackageManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PackageTest extends AppTestBase {

    /**
     * Sends a package broadcast for the given package with EXTRA_REPLACING set as given, then lets
     * 100 ms pass before the caller asserts.
     */
    private void broadcast(String action, String packageName, boolean replacing) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        pass(100);
    }

    @Test
    public void hostInstalledCurrentDismissesTheDialog() {
        Dialog dialog = DialogTest.openStickerPreviewDialog();
        // An unrelated package being added must leave the dialog showing.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other", false);
        assertTrue(dialog.isShowing());
        // The host is installed as current before its own broadcast is sent.
        installHost(true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, HOST, false);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void removalThatIsPartOfAnUpdateReachesNoListener() {
        final List<String> heard = new ArrayList<>();
        PackageManager.getInstance().addPackageListener(new PackageManager.PackageListener() {
            @Override
            public void onPackageAdded(String packageName) {
                heard.add("added " + packageName);
            }

            @Override
            public void onPackageRemoved(String packageName) {
                heard.add("removed " + packageName);
            }

            @Override
            public void onPackageReplaced(String packageName) {
                heard.add("replaced " + packageName);
            }
        });
        // Of these four broadcasts, only the removal with replacing set to true is missing from
        // the heard list. The add with replacing true is still reported, and the rest keep their
        // order.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, HOST, true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, HOST, true);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, HOST, true);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, HOST, false);
        assertEquals(Arrays.asList("added " + HOST, "replaced " + HOST, "removed " + HOST), heard);
    }
}
