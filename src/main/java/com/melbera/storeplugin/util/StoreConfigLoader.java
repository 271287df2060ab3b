/*
 * Loads the store module tree from the bundled store_online_bean.json asset once, on a background
 * thread, and exposes the root's name, a version code and the first descendants of given types.
 * preloadInBackground starts the load, and loadStoreBean parses the tree into cachedRoot and
 * derives storeName and versionCode from it. The getters read the static fields without waiting,
 * so they see results only after the load has finished.
 */
package com.melbera.storeplugin.util;

import android.content.Context;
import android.text.TextUtils;

import com.store.module.StoreOnlineBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class StoreConfigLoader {
    
    // volatile: written on the loading thread, read on others.
    private static volatile String storeName;
    private static volatile int versionCode = 0;
    
    private static volatile boolean loading;
    
    private static volatile StoreOnlineBean cachedRoot;

    /**
     * Follows first children from the root down to a TYPE_CATEGORY module; it needs cachedRoot
     * loaded and a first child at each level above the match.
     */
    public static StoreOnlineBean getTypeTwoModule() {
        StoreOnlineBean bean = cachedRoot;
        
        while(bean.getType() != StoreOnlineBean.TYPE_CATEGORY){
            bean = bean.getChildModules().get(0);
        }
        
        return bean;
    }

    private static String readStreamAsString(InputStream is) {
        String ret = null;
        if(is != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                byte[] data = new byte[1024];
                int count = -1;
                // Reads 1 KiB at a time until read returns -1; a null stream or a read error
                // yields null.
                while ((count = is.read(data)) > 0) {
                    baos.write(data, 0, count);
                }

                data = baos.toByteArray();
                ret = new String(data, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }
    
    public static synchronized void preloadInBackground(final Context context) {
        // This method and loadStoreBean both lock the class, so a call made while parsing runs
        // waits for parsing to end; the loading flag stops a second thread from starting before
        // then.
        if(cachedRoot != null || loading) {
            return;
        }
        
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadStoreBean(context);
                loading = false;
            }
            
        }).start();
    }

    public static StoreOnlineBean getTypeThreeModule() {
        StoreOnlineBean bean = cachedRoot;
        
        while(bean.getType() != StoreOnlineBean.TYPE_ITEM){
            bean = bean.getChildModules().get(0);
        }
        
        return bean;
    }

    private static synchronized StoreOnlineBean loadStoreBean(Context context) {
        String json = null;
        try {
            json = readStreamAsString(context.getAssets().open("store_online_bean.json"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        if(!TextUtils.isEmpty(json)) {
            try {
                cachedRoot = StoreOnlineBean.parse(new JSONObject(json), null);

                if(cachedRoot != null && cachedRoot.getType() == StoreOnlineBean.TYPE_FUNC) {
                    storeName = cachedRoot.getName();
                }

                // For a filter store the version comes from the root's first child, and for a
                // sticker store from its first grandchild; any other name leaves versionCode at
                // its last value.
                if (TextUtils.equals(storeName, "filter")) {
                    versionCode = cachedRoot.getChildModules().get(0).getVersioncode();
                } else if (TextUtils.equals(storeName, "sticker")) {
                    versionCode = cachedRoot.getChildModules().get(0)
                            .getChildModules().get(0).getVersioncode();
                }
            } catch (Exception ex) {
            }
        }
        
        // Callers read the results from the static fields, not from this return value.
        return null;
    }

    public static String getStoreName() {
        return storeName;
    }

    public static int getVersionCode() {
        return versionCode;
    }
    
}
