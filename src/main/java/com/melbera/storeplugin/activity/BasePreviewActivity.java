/*
 * Base for the preview screens. On creation it builds a PluginUpdateHelper, shows its dialog when
 * the helper asks for it, and subscribes to package events. On destroy it unsubscribes and
 * dismisses the dialog. When the host package is installed or replaced, the helper is asked again
 * and the dialog closes once it no longer applies.
 */
package com.melbera.storeplugin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.melbera.storeplugin.model.PackageManager;
import com.melbera.storeplugin.model.PluginUpdateHelper;

public class BasePreviewActivity extends Activity implements PackageManager.PackageListener {
    /**
     * Built in onCreate, so subclasses can use it once super.onCreate has returned.
     */
    protected PluginUpdateHelper pluginManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pluginManager = new PluginUpdateHelper(this);
        if (pluginManager.shouldShowDialog()) {
            pluginManager.showDialog();
        }
        PackageManager.getInstance().addPackageListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the add in onCreate, so the singleton package manager stops calling back into
        // a destroyed activity.
        PackageManager.getInstance().removePackageListener(this);
        pluginManager.dismissDialog();
    }

    /**
     * Once the host is installed or updated far enough, the prompt is no longer needed.
     */
    private void onHostChanged(String packageName) {
        // Events for other packages are ignored, and TextUtils.equals also accepts a null name.
        if (TextUtils.equals(packageName, pluginManager.getHostPackage()) && !pluginManager.shouldShowDialog()) {
            pluginManager.dismissDialog();
        }
    }

    @Override
    public void onPackageAdded(String packageName) {
        onHostChanged(packageName);
    }

    @Override
    public void onPackageRemoved(String packageName) {
    }

    @Override
    public void onPackageReplaced(String packageName) {
        onHostChanged(packageName);
    }
}
