package com.melbera.storeplugin.activity;

import android.app.Activity;
import android.os.Bundle;

import com.melbera.storeplugin.model.PluginUpdateHelper;

public class BasePreviewActivity extends Activity {
    protected PluginUpdateHelper pluginManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so subclasses may use pluginManager only after super.onCreate. Its dialog
        // is dismissed in onDestroy.
        pluginManager = new PluginUpdateHelper(this);
        if (pluginManager.shouldShowDialog()) {
            pluginManager.showDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pluginManager.dismissDialog();
    }
}
