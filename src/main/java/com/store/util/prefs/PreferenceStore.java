/*
 * Wraps a SharedPreferences file opened in private mode, named "global" unless another name is
 * given. A static map caches each file behind a soft reference, so calls to getInstance reuse it
 * until memory pressure clears it, after which it is opened again. Each call returns a new
 * wrapper, and writes use apply, so they are saved to disk asynchronously.
 */
package com.store.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class PreferenceStore {

    private static Map<String, SoftReference<SharedPreferences>> instances = new HashMap<String, SoftReference<SharedPreferences>>();
    private SharedPreferences prefs;

    private PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PreferenceStore getInstance(Context context) {
        return getInstance(context, "global");
    }

    public static PreferenceStore getInstance(Context context, String filename) {
        SharedPreferences prefs;
        if (instances.containsKey(filename)) {
            SoftReference<SharedPreferences> ref = instances.get(filename);
            // A cleared reference gives null, so the file is opened again below and the map entry
            // is replaced.
            prefs = ref == null ? null : ref.get();
        } else
            prefs = null;

        if (prefs == null) {
            prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            instances.put(filename, new SoftReference<SharedPreferences>(prefs));
        }
        return new PreferenceStore(prefs);
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public String getString(String name) {
        return prefs.getString(name, null);
    }



    public void putLong(String key, long value) {
        edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        edit().putString(key, value).apply();
    }


    public long getLong(String name) {
        // Returns -1 when the key is absent.
        return prefs.getLong(name, -1l);
    }

    public long getLongOrDefault(String name, long def) {
        return prefs.getLong(name, def);
    }
}
