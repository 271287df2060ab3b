package com.store.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.melbera.sticker.interestingtattos.R;
import com.store.util.FileUtils;
import com.store.util.NetworkUtils;
import com.store.util.TestUserChecker;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Keeps one store tree from the store server, with a cached copy in the app's files for when the
 * server can't be reached.
 */
public abstract class StoreManager {
    private final Context context;
    private final Config config;
    private volatile StoreOnlineBean storeBean;

    protected StoreManager(Context context) {
        this.context = context.getApplicationContext();
        this.config = createConfig(context);
    }

    protected abstract Config createConfig(Context context);

    /**
     * The callback hears of every connectivity change, with whether a network is now available.
     */
    public void setCallback(final Callback callback) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                callback.preload(NetworkUtils.isNetworkAvailable(context));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Null until loadData has found a tree, on the server or in the cached copy.
     */
    public StoreOnlineBean getStoreBean() {
        return storeBean;
    }

    /**
     * Blocks on the network: run it off the main thread. A fetched tree that parses replaces the
     * cached copy; a failed fetch keeps it.
     */
    public void loadData() {
        StoreOnlineBean bean = null;
        if (NetworkUtils.isNetworkAvailable(context)) {
            String fetched = fetch(TestUserChecker.isTestUserPresent() ? config.testUrl : config.url);
            bean = parse(fetched);
            if (bean != null) {
                FileUtils.writeFile(fetched, config.cachePath);
            }
        }
        if (bean == null) {
            bean = parse(FileUtils.readFile(config.cachePath));
        }
        storeBean = bean;
    }

    private static StoreOnlineBean parse(String json) {
        try {
            return StoreOnlineBean.parse(new JSONObject(json), null);
        } catch (Exception e) {
            return null;
        }
    }

    private static String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return FileUtils.readStream(connection.getInputStream(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public interface Callback {
        void preload(boolean isNetAvaliable);
    }

    public static class Config {
        final String url;
        final String testUrl;
        final String cachePath;

        Config(String url, String testUrl, String cachePath) {
            this.url = url;
            this.testUrl = testUrl;
            this.cachePath = cachePath;
        }
    }

    /**
     * Paths are relative to the store server setting; name names the cached copy.
     */
    public static class ConfigBuilder {
        private final Context context;
        private final String path;
        private final String name;
        private String testPath;

        public ConfigBuilder(Context context, String path, String name) {
            this.context = context;
            this.path = path;
            this.name = name;
        }

        /**
         * Test users fetch this path instead; without it they fetch the usual one.
         */
        public ConfigBuilder setTestPath(String testPath) {
            this.testPath = testPath;
            return this;
        }

        public Config build() {
            String server = context.getString(R.string.store_server_url);
            return new Config(server + path, server + (testPath != null ? testPath : path),
                    new File(context.getFilesDir(), name).getPath());
        }
    }
}
