/*
 * Checks the dialog that the sticker preview screen shows when the host is missing or outdated,
 * and the StackedDialog behaviour it relies on. openStickerPreviewDialog builds the preview
 * activity, takes Robolectric's latest dialog and requires it to be showing. text() then reads
 * fields, returning null for hidden ones. Host state comes from AppTestBase.installHost. The
 * confirm test also installs a store package so the outgoing intent can be checked. The last test
 * drives StackedDialog directly on a plain activity.
 */
package com.melbera.storeplugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.activity.StickerPreviewActivity;
import com.melbera.storeplugin.view.StackedDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialogTest extends AppTestBase {

    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returning null instead of the text lets a test tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static int bannerColour(Dialog dialog) {
        return colourOf((ImageView) dialog.findViewById(R.id.iv_banner_gif));
    }

    static Dialog openStickerPreviewDialog() {
        // setup() takes the activity through create, start and resume, so the dialog it shows is
        // already up when getLatestDialog is read.
        Robolectric.buildActivity(StickerPreviewActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void missingHostGetsBundledInstallTextsAndBanner() {
        Dialog dialog = openStickerPreviewDialog();
        assertEquals("Photo editor needed", text(dialog, R.id.tv_title));
        assertEquals("Install the photo editor to use these stickers on your photos.", text(dialog, R.id.tv_desc));
        assertEquals("Install", text(dialog, R.id.tv_confirm));
        assertEquals(0xFF7E57C2, bannerColour(dialog));
        assertEquals(View.GONE, dialog.findViewById(R.id.video_banner).getVisibility());
    }

    @Test
    public void outdatedHostGetsBundledUpdateTexts() {
        installHost(false);
        Dialog dialog = openStickerPreviewDialog();
        assertEquals("Update the photo editor to use this pack.", text(dialog, R.id.tv_desc));
        assertEquals("Update", text(dialog, R.id.tv_confirm));
    }

    @Test
    public void confirmOpensHostPageInPlayStoreAndCloseDismisses() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // With the store package installed, the confirm intent is expected to name it as its
        // package.
        shadowOf(app.getPackageManager()).installPackage(store);
        Dialog dialog = openStickerPreviewDialog();
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", page.getPackage());
        // The data carries HOST as the id and a percent-encoded referrer, where %3D and %26 stand
        // for = and &.
        assertEquals("market://details?id=" + HOST
                + "&referrer=utm_source%3DInterestingTattoos%26utm_medium%3Dicon%26utm_campaign%3DDialog", page.getDataString());

        // Showing the same dialog again checks close on its own: it must dismiss without starting
        // any activity.
        dialog.show();
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stackedDialogOnItsActivityStaysAppWindowAndHeadOutlivesAFailedShow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StackedDialog head = new StackedDialog(activity);
        head.display(activity);
        // Shown on its own activity, the dialog keeps the ordinary application window type.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, head.getWindow().getAttributes().type);

        StackedDialog failing = new StackedDialog(activity) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                // Throwing from onCreate makes show() fail partway; the test requires show() not
                // to pass the exception on, and the dialog to stay hidden.
                throw new WindowManager.BadTokenException("no window");
            }
        };
        failing.show();
        assertFalse(failing.isShowing());
        // The head dialog's decor view must still be visible after the other dialog's failed show.
        assertEquals(View.VISIBLE, head.getWindow().getDecorView().getVisibility());
        head.dismiss();
    }
}
