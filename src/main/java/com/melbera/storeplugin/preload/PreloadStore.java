/*
 * Store manager preconfigured to fetch the preload pack that PreloadManager reads.
 */
package com.melbera.storeplugin.preload;

import android.content.Context;

import com.store.module.StoreManager;

class PreloadStore extends StoreManager {

    protected PreloadStore(Context context) {
        super(context);
    }

    @Override
    protected StoreManager.Config createConfig(Context context) {
        // Remote path and name "preload", with a separate test path.
        return new StoreManager.ConfigBuilder(context, "superpro-soft/store-plugin/preload", "preload")
                .setTestPath("superpro-soft/store-plugin/preload-test")
                .build();
    }
}
