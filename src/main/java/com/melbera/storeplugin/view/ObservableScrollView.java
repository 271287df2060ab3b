package com.melbera.storeplugin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll offset change to a single listener. Setting a listener
 * replaces the previous one, and null stops the callbacks.
 */
public class ObservableScrollView extends ScrollView {

    private OnScrollChangedListener listener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnScrollChangedListener getOnScrollChangedListener() {
        return listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // Called after super, so the view's scroll position already reflects the new offset.
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Callback method to be invoked when the scroll view has been scrolled.
     */
    public interface OnScrollChangedListener {
        /**
         * @param view    The ScrollView that was scrolled
         * @param l       Current horizontal scroll origin.
         * @param t       Current vertical scroll origin.
         * @param oldLeft Previous horizontal scroll origin.
         * @param oldTop  Previous vertical scroll origin.
         */
        void onScrollChanged(ScrollView view, int l, int t, int oldLeft, int oldTop);

    }
}
