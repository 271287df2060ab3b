/*
 * Splash screen that starts asset preloading, runs a progress animation and, after a fixed delay,
 * opens the preview activity matching the configured store name, then finishes. When the update
 * helper needs no dialog, progress runs 4 seconds, the editor is launched after 1 second, and the
 * preview opens at 4 seconds. Otherwise progress runs 8 seconds and no editor is launched. Back
 * presses are consumed throughout.
 */
package com.melbera.storeplugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.model.PluginUpdateHelper;
import com.melbera.storeplugin.preload.PreloadManager;
import com.melbera.storeplugin.util.StoreConfigLoader;
import com.melbera.storeplugin.view.LoadingView;

public class MainActivity extends Activity {
    private LoadingView loadingView;

    private void launchEditor() {
        // Posted on the loading view's handler, so the editor starts 1000 ms after this call,
        // inside the 4-second splash.
        loadingView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setClassName("com.melbera.photoeditor", "com.melbera.camera.service.TempActivity");
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    private void startLoading(long duration) {
        loadingView.show();
        loadingView.animateToProgress(100, duration);
    }

    private void openPreview() {
        // Only "filter" and "sticker" are handled; any other name, including null, throws.
        if (TextUtils.equals(StoreConfigLoader.getStoreName(), "filter")) {
            startActivity(new Intent(this, FilterPreviewActivity.class));
        } else if (TextUtils.equals(StoreConfigLoader.getStoreName(), "sticker")) {
            startActivity(new Intent(this, StickerPreviewActivity.class));
        } else {
            throw new NullPointerException("no store_data_bean");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreloadManager.getInstance().startPreloadAsync();

        setContentView(R.layout.a2);
        loadingView = findViewById(R.id.d1);
        PluginUpdateHelper pluginManager = new PluginUpdateHelper(this);
        if (!pluginManager.shouldShowDialog()) {
            startLoading(4000);
            launchEditor();
            loadingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Snaps to full in case the animation has not quite reached 100.
                    loadingView.setProgress(100);
                    openPreview();
                    // Finishing here means back from the preview does not return to the splash.
                    finish();
                }
            }, 4000);

        } else {
            startLoading(8000);
            loadingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingView.setProgress(100);
                    openPreview();
                    finish();
                }
            }, 8000);
        }
    }

    @Override
    public void onBackPressed() {

    }
}
