/*
 * Draws a second bitmap over the view's own image and sweeps it away from the left as progress
 * goes from 0 to 1, exposing the image below. The ObjectAnimator drives the "progress" property
 * through setProgress, and each call redraws. onLayout fixes the rect the overlay fills, onDraw
 * crops it by progress, and touches reset or restart the sweep.
 */
package com.melbera.storeplugin.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melbera.storeplugin.util.ViewBounds;

public class RenderingView extends AppCompatImageView {
    private float progress = 0.0F;
    private Bitmap topImage;
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    private RectF layoutBounds = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private long downTime;
    private Context context;
    /**
     * With a single end value the animator takes its start from getProgress when started, so
     * startRevealAnimation sets progress to 0 first to run 0 to 1.
     */
    private ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(this, "progress", 1.0F);

    public RenderingView(Context context) {
        super(context);
        this.setContext(context);
    }

    public RenderingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setContext(context);
    }

    public RenderingView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    public void startReveal() {
        startRevealAnimation(1300L);
    }

    public void startRevealAnimation(long duration) {
        progress = 0.0F;
        progressAnimator.setDuration(duration);
        progressAnimator.start();
    }

    public float getProgress() {
        return this.progress;
    }

    public Bitmap getTopImage() {
        return this.topImage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.topImage != null) {
            // Source and destination are cut by the same fraction, so the visible part stays in
            // place: for a 400 px bitmap at progress 0.25 the source starts at pixel 100 and the
            // destination a quarter of the way across.
            this.srcRect.left = (int) (this.topImage.getWidth() * this.progress + 0.5F);
            this.srcRect.top = 0;
            this.srcRect.right = this.topImage.getWidth();
            this.srcRect.bottom = this.topImage.getHeight();
            this.dstRect.set(this.layoutBounds);
            this.dstRect.left = this.dstRect.left + this.dstRect.width() * this.progress;
            canvas.drawBitmap(this.topImage, this.srcRect, this.dstRect, this.paint);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        RectF windowRect = ViewBounds.getViewRectInWindow(this);
        this.layoutBounds = ViewBounds.getDisplayedImageRect(this);
        // onDraw draws straight into layoutBounds on this view's canvas, so the rect is shifted
        // back by the view's window origin found above.
        this.layoutBounds.offset(-windowRect.left, -windowRect.top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.topImage != null) {
            switch (event.getAction()) {
                // Returning true on down is what lets this view receive the later move and up
                // events.
                case MotionEvent.ACTION_DOWN:
                    this.downTime = event.getDownTime();
                    return true;
                case MotionEvent.ACTION_UP:
                    this.progress = 0.0F;
                    this.startReveal();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Holding longer than 500 ms stops the sweep and shows the whole top image
                    // until the finger lifts and the reveal restarts.
                    if (event.getEventTime() - this.downTime > 500L) {
                        this.progressAnimator.cancel();
                        this.progress = 0.0F;
                        this.invalidate();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setBottomImage(Bitmap bitmap) {
        this.setImageBitmap(bitmap);
        // Requires a ViewGroup parent; its first child is hidden unless that child is this view.
        ViewGroup parent = (ViewGroup) this.getParent();
        View child = parent.getChildAt(0);
        if (child != this) {
            child.setVisibility(GONE);
        }

    }



    public void setProgress(float progress) {
        this.progress = progress;
        this.invalidate();
    }

    public void setTopImage(Bitmap topImage) {
        this.topImage = topImage;
        // At progress 1 nothing of the new top image is drawn until a reveal starts.
        this.progress = 1.0F;
        this.invalidate();
    }
}
