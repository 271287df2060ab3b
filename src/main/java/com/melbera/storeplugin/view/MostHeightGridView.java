/*
 * Lets a grid nested in a scrolling parent report its full content height. When its layout height
 * is wrap_content, it measures against a huge AT_MOST limit instead of the parent's spec, so all
 * rows get laid out.
 */
package com.melbera.storeplugin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * 本类用来 : 解决ScrollView嵌套GridView后，GridView只有显示一行数据的问题
 */
public class MostHeightGridView extends GridView {

    public MostHeightGridView(Context context) {
        super(context);
    }

    public MostHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MostHeightGridView(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpec;
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // MeasureSpec keeps the mode in the top two bits, so MAX_VALUE >> 2 is the largest
            // size that fits without corrupting it.
            heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        } else {
            // Any other height should be respected as is.
            heightSpec = heightMeasureSpec;
        }

        super.onMeasure(widthMeasureSpec, heightSpec);
    }

}
