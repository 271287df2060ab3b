/*
 * Tracks apps being installed, removed and upgraded on the device and passes each event to
 * registered listeners. A single lazily created instance holds the application context and starts
 * hearing broadcasts only after registerPackageReceiver is called; until then listeners get
 * nothing. onReceive maps each add, remove or replace broadcast to the matching PackageListener
 * method. Two static helpers test for a package by trying to create a context for it, with no need
 * for the instance.
 */
package com.melbera.storeplugin.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.melbera.storeplugin.Application;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 管理安装包状态变化
 */
public class PackageManager extends BroadcastReceiver {

    private static PackageManager instance;
    private Context context;

    /**
     * A copy-on-write list, so onReceive loops over a snapshot; listeners added or removed during
     * a dispatch cause no ConcurrentModificationException. The list allows duplicates, so a
     * listener added twice is called twice per event, and one remove drops only one copy.
     */
    private CopyOnWriteArrayList<PackageListener> listeners = new CopyOnWriteArrayList<PackageListener>();

    private PackageManager() {
        context = Application.getInstance();
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance.
     */
    public synchronized static PackageManager getInstance() {
        if (instance == null) {
            instance = new PackageManager();
        }
        return instance;
    }

    /**
     * createPackageContext throws when no such package is installed, and any exception here is
     * read as not installed.
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            return Application.getInstance().createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY) != null;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Gives null instead of throwing when the package is absent, so callers must check for null.
     */
    public static Context getPackageContext(String packageName) {
        try {
            return Application.getInstance().createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
        }
        return null;
    }

    public void addPackageListener(PackageListener listener) {
        listeners.add(listener);
    }

    public void removePackageListener(PackageListener listener) {
        listeners.remove(listener);
    }

    public void registerPackageReceiver() {
        // listen for packages being added, removed or replaced
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // These broadcasts carry a "package:" URI, which a filter without the scheme never matches.
        intentFilter.addDataScheme("package");
        this.context.registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // For a data URI such as package:com.example.app this yields com.example.app.
        String packageName = intent.getData().getSchemeSpecificPart();
        if (TextUtils.isEmpty(packageName))
            return;
        // During an upgrade Android sends REMOVED and ADDED with EXTRA_REPLACING set, then
        // REPLACED. Only REMOVED is filtered on this flag, so an upgrade reaches listeners as
        // onPackageAdded followed by onPackageReplaced, never as onPackageRemoved.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            for (PackageListener listener : listeners) {
                if (listener != null)
                    listener.onPackageAdded(packageName);
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
            for (PackageListener listener : listeners) {
                if (listener != null)
                    listener.onPackageRemoved(packageName);
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            for (PackageListener listener : listeners) {
                if (listener != null)
                    listener.onPackageReplaced(packageName);
            }
        }
    }

    public interface PackageListener {
        void onPackageAdded(String packageName);
        void onPackageRemoved(String packageName);
        void onPackageReplaced(String packageName);
    }
}
