/*
 * Runs the filter build's screens against a pack given inline. Before each test, the loader's
 * cached root and store name are swapped for the parsed PACK and the name filter, and afterwards
 * they are restored, so other tests see the original pack again. The tests follow the main screen
 * to the filter preview and read the preview's texts and pager. They drive a page's reveal by
 * touch and scroll, and check the blurred background and its disk copy. They also check what the
 * apply button does with an outdated and a current host.
 */
package com.melbera.storeplugin;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.activity.FilterPreviewActivity;
import com.melbera.storeplugin.activity.MainActivity;
import com.melbera.storeplugin.util.ImageCache;
import com.melbera.storeplugin.util.StoreConfigLoader;
import com.melbera.storeplugin.view.ObservableScrollView;
import com.melbera.storeplugin.view.RenderingView;
import com.store.module.StoreOnlineBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A filter build: its pack is a type-2 module whose children are the filters.
 */
public class FilterPreviewTest extends AppTestBase {
    /**
     * org.json accepts the unquoted keys and single quotes here. Teal's preview lists
     * preview/1.png and preview/2.png separated by #, and the reveal test expects these as its top
     * and bottom images.
     */
    private static final String PACK = "{type: 1, name: 'filter', child: [{type: 2, name: 'Ink', version: 5,"
            + " author: 'Melbera', rootUrl: 'ink', child: ["
            + " {type: 3, name: 'Teal', story: 'Cool tones.', preview: 'preview/1.png#preview/2.png'},"
            + " {type: 3, name: 'Amber', story: 'Warm tones.', preview: 'preview/2.png'}]}]}";
    /**
     * Hold the values setStatic returned when loadFilterPack replaced them, for restoreStickerPack
     * to put back.
     */
    private Object stickerRoot;
    private Object stickerName;

    @Before
    public void loadFilterPack() throws Exception {
        stickerRoot = setStatic(StoreConfigLoader.class, "cachedRoot", StoreOnlineBean.parse(new JSONObject(PACK), null));
        stickerName = setStatic(StoreConfigLoader.class, "storeName", "filter");
    }

    @After
    public void restoreStickerPack() throws Exception {
        setStatic(StoreConfigLoader.class, "cachedRoot", stickerRoot);
        setStatic(StoreConfigLoader.class, "storeName", stickerName);
    }

    private FilterPreviewActivity open() {
        FilterPreviewActivity activity = Robolectric.buildActivity(FilterPreviewActivity.class).setup().get();
        // 500 ms of clock lets the activity's background work finish before a test reads its
        // views.
        pass(500);
        return activity;
    }

    private static String text(FilterPreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void filterStoreOpensFilterPreviewAfterLoading() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 8100 ms runs one 100 ms step past the 8000 ms that AppLauncher gives the main screen; by
        // then it must have finished and started the filter preview.
        pass(8100);
        assertTrue(main.isFinishing());
        assertEquals(FilterPreviewActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagesRevealTheirFiltersOverABlurredCachedBackground() throws Exception {
        FilterPreviewActivity activity = open();
        // The texts come from the module and its first filter: module name, filter name, author
        // and story.
        assertEquals("Ink", text(activity, R.id.cy));
        assertEquals("Teal", text(activity, R.id.cv));
        assertEquals("Melbera", text(activity, R.id.cw));
        assertEquals("Cool tones.", text(activity, R.id.cx));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.cu);
        // One page for each filter child of the module.
        assertEquals(2, pager.getAdapter().getCount());

        RenderingView page = (RenderingView) ((ViewGroup) pager.getChildAt(0)).getChildAt(1);
        // On the first page, child 0 must be GONE and child 1 must be the RenderingView.
        assertEquals(View.GONE, ((ViewGroup) pager.getChildAt(0)).getChildAt(0).getVisibility());
        // top image preview/1.png (teal) hides all but the bottom preview/2.png (amber) until revealed
        assertEquals(0xFF26A69A, page.getTopImage().getPixel(10, 10));
        assertEquals(0xFFFFA726, colourOf(page));
        // A page starts at progress 1; a down, then a move at the same point 600 ms later, must
        // bring it to 0.
        assertEquals(1f, page.getProgress(), 0f);
        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_MOVE, 5, 5, 0));
        assertEquals(0f, page.getProgress(), 0f);
        ((ObservableScrollView) activity.findViewById(R.id.ct)).scrollTo(0, 10);
        pass(1400);
        assertEquals(1f, page.getProgress(), 0f);

        // a fifth of the 300x200 top image, blurred, and kept on disk under the image's key
        Bitmap background = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.cs)).getDrawable()).getBitmap();
        assertEquals(60, background.getWidth());
        assertEquals(40, background.getHeight());
        // The disk file is named by hashKeyForDisk of the image path plus .0, inside the preview
        // cache directory.
        File disk = new File(ImageCache.getUniqueCacheDir(app, "preview"), ImageCache.hashKeyForDisk("preview/1.png") + ".0");
        assertTrue(disk.isFile());

        // Moving to page 1 must switch the filter name and story to the second child's.
        pager.setCurrentItem(1);
        assertEquals("Amber", text(activity, R.id.cv));
        assertEquals("Warm tones.", text(activity, R.id.cx));
    }

    @Test
    public void applyWithOutdatedHostShowsTheDialogAgain() {
        // With an outdated host the dialog shows on open; dismissing it first lets the click be
        // seen to show it again.
        installHost(false);
        FilterPreviewActivity outdated = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        outdated.findViewById(R.id.cz).performClick();
        assertTrue(dialog.isShowing());
        // No activity may be started while the host is outdated.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void applyWithCurrentHostSendsTheFilterModule() throws Exception {
        // With a current host, apply must start the host's activity and pass the module as JSON.
        installHost(true);
        FilterPreviewActivity activity = open();
        activity.findViewById(R.id.cz).performClick();
        Intent apply = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.view.apply", apply.getAction());
        assertEquals("com.melbera.camera.service.ViewDetailActivity", apply.getComponent().getClassName());
        // The default of 0 makes a missing extra fail this check, as well as a wrong one.
        assertEquals(1, apply.getIntExtra("type", 0));
        JSONObject bean = new JSONObject(apply.getStringExtra("storeBean"));
        assertEquals("Ink", bean.getString("name"));
        // The sent JSON holds the children under childModules, not under the pack's child key.
        assertNotNull(bean.getJSONArray("childModules"));
    }
}
