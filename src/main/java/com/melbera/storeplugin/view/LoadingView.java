/*
 * Shows a loading overlay: a percentage label over a background image, with a Lottie animation
 * that starts shortly after show. Progress only rises and never passes 100, and setProgress is the
 * one place that stores it. animateToProgress and setProgressSmooth drive a ValueAnimator whose
 * frames all pass through setProgress. Child views are looked up in onFinishInflate, so the view
 * must be inflated from XML before other methods run.
 */
package com.melbera.storeplugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.melbera.sticker.interestingtattos.R;

public class LoadingView extends FrameLayout {

    private TextView progressText;
    private ImageView backgroundImage;
    private LottieAnimationView animationView;
    private int progress;

    private ValueAnimator progressAnimator;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int displayState = 0;

    /**
     * Runs animateProgress on the main thread, posting it when called from any other thread, since
     * the animator and the label belong to that thread.
     */
    private void postAnimateProgress(final int from, final int to, final long duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            animateProgress(from, to, duration);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    animateProgress(from, to, duration);
                }
            });
        }
    }

    private void animateProgress(int from, int to, long duration) {
        // Only one progress animation runs at a time; the old one is cancelled and loses its
        // listeners so it stops writing values.
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator.removeAllUpdateListeners();
        }
        progressAnimator = ValueAnimator.ofInt(from, to);
        progressAnimator.setDuration(duration);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                // setProgress drops values below the current one, so animating downward shows
                // nothing new: from 60 to 30 every later frame is below 60 and the label stays at
                // 60%.
                setProgress(value);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                progressAnimator.start();
            }
        });
    }

    public void show() {
        setVisibility(VISIBLE);
        this.displayState = 0;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animationView.playAnimation();
            }
        }, 400L);
    }

    public void animateToProgress(int value, long duration) {
        postAnimateProgress(progress, value, duration);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animationView.cancelAnimation();
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator.removeAllUpdateListeners();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // onFinishInflate runs only when the view is inflated from XML; an instance built with new
        // LoadingView(context) never gets these fields set.
        inflater.inflate(R.layout.a5, this);
        this.animationView = findViewById(R.id.dc);
        this.progressText = findViewById(R.id.de);
        this.backgroundImage = findViewById(R.id.db);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Consumes every touch, so views underneath receive no input while the overlay is shown.
        return true;
    }

    @Override
    public void setBackgroundColor(int color) {
        // The image bitmap is drawn over the view's background, so it is cleared to let the colour
        // show.
        backgroundImage.setImageBitmap(null);
        backgroundImage.setBackgroundColor(color);
    }

    public void setProgress(final int value) {
        // Accepts only values from the current progress up to 100; progress starts at 0, so
        // negative values are always rejected.
        if (value < this.progress) {
            return;
        }
        if (value > 100) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.progress = value;
            this.progressText.setText(value + "%");
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    progress = value;
                    progressText.setText(value + "%");
                }
            });
        }
    }

    public void setProgressSmooth(int value) {
        // 20 ms per percentage point: going from 30 to 80 is 50 points, so 1000 ms.
        long duration = Math.abs(value - this.progress) * 20;
        postAnimateProgress(progress, value, duration);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        this.backgroundImage.setImageBitmap(bitmap);
    }


}
