/*
 * Loads a bitmap from the app's assets, either at once on the calling thread or on an
 * android.os.AsyncTask that hands the result to an ImageView or a callback on the main thread.
 * Callers obtain an instance from create and must call setAssetPath before any load, because each
 * load reads that field when it starts. Every failure, such as a missing or undecodable asset,
 * ends up as a null bitmap.
 */
package com.melbera.storeplugin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;

public class AssetImageLoader {

    private Context context;
    /**
     * Holds only the most recent task; starting another load replaces this reference without
     * cancelling the earlier one.
     */
    private android.os.AsyncTask<String, Void, Bitmap> loadTask;
    private String assetPath;

    private AssetImageLoader(Context context) {
        this.context = context;
    }

    public static AssetImageLoader create(Context context) {
        return new AssetImageLoader(context);
    }

    /**
     * Blocks the calling thread. try-with-resources closes the stream, and decodeStream returns
     * null for data it cannot decode.
     */
    public Bitmap loadBitmap() {
        Bitmap bitmap = null;
        try (InputStream in = context.getResources().getAssets().open(assetPath)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {

        }
        return bitmap;
    }

    public AssetImageLoader setAssetPath(String assetPath) {
        this.assetPath = assetPath;
        return this;
    }

    /**
     * The path goes in as the execute argument, so a later setAssetPath does not change a load
     * already started. A null result is still passed to the view, which clears its image.
     */
    public void loadInto(final ImageView imageView) {
        loadTask = new android.os.AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... assetNames) {
                if (assetNames != null && assetNames.length > 0) {
                    String assetPath = assetNames[0];
                    try (InputStream in = context.getResources().getAssets().open(assetPath)) {
                        return BitmapFactory.decodeStream(in);
                    } catch (Exception e) {

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showBitmap(bitmap);
            }

            protected void showBitmap(Bitmap bitmap) {
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };
        // On Honeycomb and later, android.os.AsyncTask.execute runs tasks one at a time on a
        // shared background thread.
        loadTask.execute(assetPath);
    }

    /**
     * Unlike loadInto, a null bitmap here triggers onLoadFailed instead of being delivered.
     */
    public void loadWithCallback(final LoadCallback callback) {
        loadTask = new android.os.AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... assetNames) {
                if (assetNames != null && assetNames.length > 0) {
                    String assetPath = assetNames[0];
                    try (InputStream in = context.getResources().getAssets().open(assetPath)) {
                        return BitmapFactory.decodeStream(in);
                    } catch (Exception e) {

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showBitmap(bitmap);
            }

            protected void showBitmap(Bitmap bitmap) {
                if (callback != null) {
                    if (bitmap != null) {
                        callback.onLoaded(bitmap);
                    } else {
                        callback.onLoadFailed();
                    }
                }
            }
        };
        loadTask.execute(assetPath);
    }

    public interface LoadCallback {
        void onLoadFailed();

        void onLoaded(Bitmap bitmap);
    }
}
