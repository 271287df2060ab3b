package com.melbera.storeplugin.view;

import android.graphics.Matrix;

/**
 * Maps a video frame onto a view of another shape.
 */
public class ScaleManager {

    public enum ScaleType {
        /**
         * Fills the view and keeps the aspect ratio, cutting the overflow off both sides equally.
         */
        CENTER_CROP
    }

    /**
     * The matrix a TextureView applies to its full-view content. For CENTER_CROP a 100x100 view
     * showing a 200x100 video stretches x by 2, pivoting on the centre.
     */
    public static Matrix getScaleMatrix(ScaleType scaleType, int viewWidth, int viewHeight,
                                        int videoWidth, int videoHeight) {
        Matrix matrix = new Matrix();
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return matrix;
        }
        // The content is first stretched to the view; these undo that and scale uniformly.
        float sx = (float) videoWidth / viewWidth;
        float sy = (float) videoHeight / viewHeight;
        float min = Math.min(sx, sy);
        matrix.setScale(sx / min, sy / min, viewWidth / 2f, viewHeight / 2f);
        return matrix;
    }
}
