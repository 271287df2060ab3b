/*
 * Tests the sticker preview screen built from the bundled pack. They cover the title, the preview
 * pager and the four-column sticker grid loaded from assets, and the entry animation driven by
 * transition options. They also cover the popup that pages through the stickers when one is
 * tapped, and the apply button, which opens the host's store page or sends the pack to an
 * installed host. Each test opens a fresh activity through open(), which lets 500 ms pass before
 * any view is checked.
 */
package com.melbera.storeplugin;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.activity.StickerPreviewActivity;
import com.melbera.storeplugin.model2.KeyedValues;
import com.melbera.storeplugin.util.StoreConfigLoader;
import com.melbera.storeplugin.util.TransitionOptions;
import com.melbera.storeplugin.view.StickerPopup;
import com.store.module.StoreOnlineBean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StickerPreviewTest extends AppTestBase {

    private StickerPreviewActivity open(Intent intent) {
        StickerPreviewActivity activity = Robolectric.buildActivity(StickerPreviewActivity.class, intent).setup().get();
        pass(500);
        return activity;
    }

    @Test
    public void showsTitlePreviewPagesAndStickerGridFromAssets() {
        StickerPreviewActivity activity = open(new Intent());
        assertEquals("Interesting Tattoos", ((TextView) activity.findViewById(R.id.e7)).getText().toString());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.e5);
        assertEquals(2, pager.getAdapter().getCount());
        // assets/preview/1.png is teal
        assertEquals(0xFF26A69A, colourOf((ImageView) pager.getChildAt(pager.getChildCount() - 1)));
        GridView grid = (GridView) activity.findViewById(R.id.e_);
        // All 8 stickers have a cell, and all 8 cell views are laid out at once.
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(8, grid.getChildCount());
        // assets/sticker/3.png is indigo
        assertEquals(0xFF3949AB, colourOf((ImageView) grid.getChildAt(2)));
        // the sticker grid's 4 square columns
        assertEquals(grid.getChildAt(0).getWidth(), grid.getChildAt(0).getHeight());
        assertEquals(grid.getChildAt(4).getLeft(), grid.getChildAt(0).getLeft());
    }

    @Test
    public void transitionOptionsRunTheEntryAnimation() {
        ArrayList<TransitionOptions.TransitionOption> options = new ArrayList<>();
        options.add(new TransitionOptions.TransitionOption(R.id.e5, 40, 100));
        StickerPreviewActivity activity = open(new Intent().putParcelableArrayListExtra("transition_options", options));
        ImageView placeholder = (ImageView) activity.findViewById(R.id.ea);
        // With transition options, the placeholder is shown with the first preview image, the same
        // teal as assets/preview/1.png.
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(0xFF26A69A, colourOf(placeholder));
        // After a second the animation is over. The pager is at full alpha and scale, and the
        // other view's vertical offset is back to zero.
        pass(1000);
        View pager = activity.findViewById(R.id.e5);
        assertEquals(1f, pager.getAlpha(), 0f);
        assertEquals(1f, pager.getScaleX(), 0f);
        assertEquals(0f, activity.findViewById(R.id.e6).getTranslationY(), 0f);

        StickerPreviewActivity plain = open(new Intent());
        // Without options, the placeholder stays hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.ea).getVisibility());

        // a pack without previews parses to an empty preview under its root
        StoreOnlineBean pack = StoreConfigLoader.getTypeThreeModule();
        String preview = pack.getPreview();
        // The pack is shared, so the finally block restores its preview string for later tests.
        pack.setPreview("");
        try {
            StickerPreviewActivity empty = open(new Intent().putParcelableArrayListExtra("transition_options", options));
            // With no previews, the pager gets no adapter at all, while the grid still shows all 8
            // stickers.
            assertNull(((ViewPager) empty.findViewById(R.id.e5)).getAdapter());
            assertEquals(8, ((GridView) empty.findViewById(R.id.e_)).getAdapter().getCount());
        } finally {
            pack.setPreview(preview);
        }
    }

    @Test
    public void tappingAStickerOpensOnePopupAtIt() {
        StickerPreviewActivity activity = open(new Intent());
        GridView grid = (GridView) activity.findViewById(R.id.e_);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Tapping a second sticker while the popup is showing reuses that popup instead of opening
        // another.
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        assertSame(popup, shadowOf(app).getLatestPopupWindow());
        pass(500);

        ViewPager pager = (ViewPager) popup.getContentView().findViewById(R.id.di);
        assertEquals(8, pager.getAdapter().getCount());
        // The pager holds every sticker and stays on index 2 from the first tap; the second tap
        // did not move it.
        assertEquals(2, pager.getCurrentItem());
        float[] scales = new float[pager.getChildCount()];
        int full = 0;
        // Only the centred page is at full scale and its neighbours are shrunk. So exactly one
        // child has scaleX 1, and there must be more than one child for this to mean anything.
        for (int i = 0; i < pager.getChildCount(); i++) {
            scales[i] = pager.getChildAt(i).getScaleX();
            full += scales[i] == 1f ? 1 : 0;
        }
        assertEquals(1, full);
        assertTrue(pager.getChildCount() > 1);

        popup.getContentView().findViewById(R.id.d3).performClick();
        assertFalse(popup.isShowing());
        // Once the popup is closed, the next tap builds a new one.
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        PopupWindow second = shadowOf(app).getLatestPopupWindow();
        assertNotSame(popup, second);
        assertTrue(second.isShowing());

        // a popup given plain asset paths, without a pack
        StickerPopup plain = new StickerPopup(activity, Collections.singletonList(new KeyedValues("sticker/3.png", new int[]{1, 1})), 0, true);
        plain.showAt(activity.findViewById(R.id.e3), Gravity.CENTER, 0, 0);
        pass(500);
        ViewPager plainPager = (ViewPager) plain.getContentView().findViewById(R.id.di);
        // The image comes straight from assets/sticker/3.png, the same indigo as in the grid.
        assertEquals(0xFF3949AB, colourOf((ImageView) plainPager.getChildAt(0).findViewById(R.id.dj)));
    }

    @Test
    public void applyWithoutHostOpensItsStorePage() {
        StickerPreviewActivity activity = open(new Intent());
        activity.findViewById(R.id.cz).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link names the host package and a referrer whose utm_source is the pack name
        // without spaces. The data string doubles as the failure message.
        assertTrue(store.getDataString(), store.getDataString().contains("id=" + HOST + "&referrer=utm_source%3DInterestingTattoos%26"));
    }

    @Test
    public void applyWithHostSendsThePackToIt() throws Exception {
        // An outdated host is still enough for apply to go to the host instead of the store.
        installHost(false);
        StickerPreviewActivity activity = open(new Intent());
        activity.findViewById(R.id.cz).performClick();
        Intent apply = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.view.apply", apply.getAction());
        assertEquals(HOST, apply.getComponent().getPackageName());
        assertEquals("com.melbera.camera.service.ViewDetailActivity", apply.getComponent().getClassName());
        assertEquals(3, apply.getIntExtra("type", 0));
        assertEquals(2, apply.getIntExtra("bean_from", 0));
        assertTrue((apply.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The pack travels as JSON in storeBean, with all 8 sticker URLs.
        JSONObject bean = new JSONObject(apply.getStringExtra("storeBean"));
        assertEquals("Interesting Tattoos", bean.getString("name"));
        assertEquals(8, bean.getJSONArray("stickerUrls").length());
        // Only the apply intent is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
