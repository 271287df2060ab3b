/*
 * Computes on-window rectangles for views and for the image an ImageView actually shows.
 * getDisplayedImageRect scales the drawable's bounds by the image matrix's scale factors and
 * centres that size inside the view's window rect.
 */
package com.melbera.storeplugin.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ViewBounds {
    private static float[] getScaledDrawableSize(ImageView imageView){
        // Stays {0, 0} when there is no drawable, which makes the displayed rect an empty point at
        // the view's centre.
        float[] scaledDrawableSize = {0f, 0f};
        Drawable drawable = imageView.getDrawable();

        if(drawable != null){
            //Get actual drawable size
            Rect actualDrawableRect = drawable.getBounds();
            float actualDrawableWidth = actualDrawableRect.width();
            float actualDrawableHeight = actualDrawableRect.height();

            //Get ImageView matrix values
            Matrix imageMatrix = imageView.getImageMatrix();
            float[] imageMatrixValues = new float[10];
            imageMatrix.getValues(imageMatrixValues);

            //Calculate scaled drawable size
            scaledDrawableSize[0] = actualDrawableWidth * imageMatrixValues[Matrix.MSCALE_X];
            scaledDrawableSize[1] = actualDrawableHeight * imageMatrixValues[Matrix.MSCALE_Y];
        }
        return scaledDrawableSize;
    }

    /**
     * Uses window coordinates, not screen coordinates, so the rect matches the others from this
     * class.
     */
    public static RectF getViewRectInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int l = location[0];
        int t = location[1];
        int r = l + view.getWidth();
        int b = t + view.getHeight();
        return new RectF(l, t, r, b);
    }

    public static RectF getDisplayedImageRect(ImageView image) {
        float[] size = getScaledDrawableSize(image);
        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();
        int[] displayImagePosInWindow = new int[2];
        image.getLocationInWindow(displayImagePosInWindow);
        int x = displayImagePosInWindow[0];
        int y = displayImagePosInWindow[1];

        final float vSpace = imageHeight - size[1];
        final float hSpace = imageWidth - size[0];

        // Example: a 400x300 view at (10, 20) showing a 200x150 image gives l 110, t 95, r 310 and
        // b 245; adding 0.5 before the int cast rounds to the nearest value.
        int l = (int) (hSpace / 2 + x + 0.5);
        int t = (int) (vSpace / 2 + y + 0.5);
        int r = (int) (l + size[0] + 0.5f);
        int b = (int) (t + size[1] + 0.5f);
        return new RectF(l, t, r, b);
    }
}
