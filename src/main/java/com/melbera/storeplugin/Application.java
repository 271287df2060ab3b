/*
 * Records itself as a static singleton when created, then sets up the file downloader, starts
 * background loading of the store config and registers the shared package receiver. getAppLabel
 * reads the installed label through that singleton, so it relies on onCreate having already run.
 */
package com.melbera.storeplugin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.liulishuo.filedownloader.FileDownloader;
import com.melbera.storeplugin.util.StoreConfigLoader;

public class Application extends android.app.Application {
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    public static String getAppLabel() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getInstance().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the setup calls below, so getInstance and getAppLabel work for anything
        // those calls start.
        instance = this;
        FileDownloader.setup(this);
        StoreConfigLoader.preloadInBackground(this);
        com.melbera.storeplugin.model.PackageManager.getInstance().registerPackageReceiver();
    }

}
