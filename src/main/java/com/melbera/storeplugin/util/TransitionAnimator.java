/*
 * Plays an entry animation for views of a newly started activity, using positions passed in its
 * intent under "transition_options". On its next pre-draw, each listed view that exists is set to
 * start transparent, at a fifth of its width, near the stored point. It then animates back to its
 * laid-out size, position and full opacity. The caller's listener is attached to every animated
 * view.
 */
package com.melbera.storeplugin.util;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

public class TransitionAnimator {

    public static boolean startTransitionAnimation(final Activity activity, final long duration,
            final TimeInterpolator interpolator, Animator.AnimatorListener listener) {
        Intent intent = activity.getIntent();
        ArrayList<TransitionOptions.TransitionOption> compatOptions = intent
                .getParcelableArrayListExtra("transition_options");

        return animateSharedElements(activity, compatOptions, duration,
                interpolator, listener);
    }

    private static boolean animateSharedElements(final Activity activity,
            final ArrayList<TransitionOptions.TransitionOption> options, final long duration,
            final TimeInterpolator interpolator, final Animator.AnimatorListener listener) {
        // Returns false when the intent carried no options or when none of their view ids are
        // found in the layout.
        if(options == null || options.size() == 0) {
            return false;
        }
        
        boolean rets = false;
        for (final TransitionOptions.TransitionOption option : options) {
            final View target = activity.findViewById(option.viewId);
            if (target != null) {
                rets = true;
                target.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // The listener is removed first so the setup runs once, at the
                                // first frame after layout, when size and screen location are
                                // known.
                                target.getViewTreeObserver().removeOnPreDrawListener(this);

                                int[] targetLoc = new int[2];
                                target.getLocationOnScreen(targetLoc);

                                // E.g. a 500x300 view gives targetSize 100, scale 0.2 and
                                // scaledHeight 60; with the pivot at the top-left corner, the
                                // scaled view's left edge lands at option.x + 50 and its top at
                                // option.y + 30.
                                int targetSize = target.getWidth() / 5;

                                float scale = ((float) targetSize) / target.getWidth();
                                int scaledHeight = (int) (target.getHeight() * scale);

                                // Set target origin location and calculate X and Y position accordingly based on the scale and size
                                target.setPivotX(0f);
                                target.setPivotY(0f);
                                target.setScaleX(scale);
                                target.setScaleY(scale);
                                target.setTranslationX(option.x + targetSize / 2 - targetLoc[0]);
                                target.setTranslationY(option.y + scaledHeight / 2 - targetLoc[1]);

                                // Start fully transparent
                                target.setAlpha(0f);

                                target.animate()
                                        .scaleX(1f)
                                        .scaleY(1f)
                                        .translationX(0f)
                                        .translationY(0f)
                                        .alpha(1f)
                                        .setDuration(duration)
                                        .setInterpolator(interpolator)
                                        .setListener(listener);

                                // Returning true lets this frame draw with the starting transform.
                                return true;
                            }
                        });
            }
        }
        
        return rets;
    }
}
