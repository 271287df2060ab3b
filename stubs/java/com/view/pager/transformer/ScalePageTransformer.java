/*
 * Stand-in for com.view.pager.transformer.ScalePageTransformer, which no registry serves: shrinks
 * pages by their distance from the centre, down to the given scale one page away.
 */
package com.view.pager.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer {
    private final float minScale;

    public ScalePageTransformer(float minScale) {
        this.minScale = minScale;
    }

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.min(Math.abs(position), 1f);
        float scale = 1f - distance * (1f - minScale);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
