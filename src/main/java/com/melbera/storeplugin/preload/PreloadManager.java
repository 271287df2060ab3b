/*
 * Singleton that loads a preload pack through PreloadStore on a background thread and sorts its
 * child modules into three groups. Children named "preload-file" with both URLs set are queued as
 * serial FileDownloader downloads into the external cache. Other leaf children become id-to-name
 * configs, and the remaining children are kept by id as pending beans. The shared listener records
 * each finished download's URL against its local path for getLocalPath. preload(true) rebuilds
 * everything, while preload(false) only re-queues the file downloads.
 */
package com.melbera.storeplugin.preload;

import android.text.TextUtils;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.melbera.storeplugin.Application;
import com.melbera.storeplugin.util.UrlUtils;
import com.store.module.StoreManager;
import com.store.module.StoreOnlineBean;
import com.store.util.TestUserChecker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * 预加载管理类
 */

public class PreloadManager implements StoreManager.Callback{

    /**
     * Read once when the class loads; gates every debug log below.
     */
    private static final boolean debugEnabled = TestUserChecker.isTestUserPresent();

    private PreloadStore storeManager;

    /**
     * getAndSet lets only the first startPreloadAsync run call preload(true); later runs just
     * reload store data.
     */
    private final AtomicBoolean firstLoad = new AtomicBoolean(true);

    /**
     * Built at class load from the application's external cache directory; each file is saved here
     * under a name derived from its URL.
     */
    public static final String preloadDir = Application.getInstance().getExternalCacheDir() + File.separator + "preload-file";

    private static PreloadManager instance;

    /**
     * Maps a leaf child's id to its name; filled only by preload(true) and read by getConfig.
     */
    private Map<String, String> configs;

    /**
     * URL to local file path, added only in completed; failed or unfinished downloads have no
     * entry.
     */
    private Map<String, String> downloadedPaths;

    /**
     * Children that are neither a downloadable preload-file nor a leaf, keyed by id.
     */
    private Map<String, StoreOnlineBean> pendingBeans;

    private final FileDownloadListener downloadListener = new FileDownloadListener() {
        @Override
        protected void started(BaseDownloadTask task) {

        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void warn(BaseDownloadTask task) {

        }

        @Override
        protected void completed(BaseDownloadTask task) {
            if(debugEnabled) {
                Log.d("PreloadManager", "preload-file-completed: url = " + task.getUrl());
            }
            // Keyed by the URL logged above, which is what getLocalPath looks up.
            downloadedPaths.put(task.getUrl(), task.getTargetFilePath());
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {

        }

        @Override
        protected void retry(BaseDownloadTask task, Throwable e, int retryingTimes, int soFarBytes) {

        }
    };

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot build two.
     */
    public static synchronized PreloadManager getInstance() {
        if(instance == null) {
            instance = new PreloadManager();
        }
        return instance;
    }

    /**
     * Registers itself as the store's callback so the store can call preload.
     */
    private PreloadManager () {
        configs = new HashMap<String, String>();
        downloadedPaths = new HashMap<String, String>();
        pendingBeans = new HashMap<String, StoreOnlineBean>();
        storeManager = new PreloadStore(Application.getInstance());
        storeManager.setCallback(this);
    }

    /**
     * Returns null for unknown ids, and before preload(true) has filled the map.
     */
    public String getConfig(String id) {
        return configs.get(id);
    }

    @Override
    public synchronized void preload(boolean isNetAvaliable) {
        if (!isNetAvaliable){
            //检测preload-file，重新加入下载队列
            Log.d("PreloadManager","check preload-files...");
            StoreOnlineBean bean = storeManager.getStoreBean();
            if (bean == null || bean.getChildModules() == null || bean.getChildModules().size() == 0) {
                return;
            }
            for (StoreOnlineBean child : bean.getChildModules()) {
                if (TextUtils.equals(child.getName(), "preload-file") && !TextUtils.isEmpty(child.getRootUrl()) && !TextUtils.isEmpty(child.getDownUrl())) {
                    if(debugEnabled) {
                        Log.d("PreloadManager", "preload-file: id = " + child.getId() + ", value = " + child.getDownUrl());
                    }
                    // Each task joins the queue bound to downloadListener, with its progress
                    // callback count set to 1.
                    FileDownloader.getImpl().create(child.getDownUrl())
                            .setPath(preloadDir + File.separator + UrlUtils.toFileName(child.getDownUrl()))
                            .setCallbackProgressTimes(1)
                            .setListener(downloadListener)
                            .asInQueueTask()
                            .enqueue();
                }
            }
            // Starts every task queued with this listener, one after another because the serial
            // flag is true.
            FileDownloader.getImpl().start(downloadListener, true);
        }else if(isNetAvaliable){
            if(debugEnabled) {
                Log.d("PreloadManager", "start preload...");
            }
            StoreOnlineBean bean = storeManager.getStoreBean();
            // Cleared before the empty check, so a missing pack leaves both maps empty.
            configs.clear();
            pendingBeans.clear();
            if(bean == null || bean.getChildModules() == null || bean.getChildModules().size() == 0) {
                return;
            }
            for(StoreOnlineBean child : bean.getChildModules()) {
                // A child named preload-file but lacking rootUrl or downUrl fails this test and
                // the next one (its name matches), so it ends up in pendingBeans.
                if (TextUtils.equals(child.getName(), "preload-file") && !TextUtils.isEmpty(child.getRootUrl()) && !TextUtils.isEmpty(child.getDownUrl())) {
                    if(debugEnabled) {
                        Log.d("PreloadManager", "preload-file: id = " + child.getId() + ", value = " + child.getDownUrl());
                    }
                    FileDownloader.getImpl().create(child.getDownUrl())
                            .setPath(preloadDir + File.separator + UrlUtils.toFileName(child.getDownUrl()))
                            .setCallbackProgressTimes(1)
                            .setListener(downloadListener)
                            .asInQueueTask()
                            .enqueue();
                } else if (!TextUtils.equals(child.getName(), "preload-file") && (child.getChildModules() == null || child.getChildModules().size() == 0)) {
                    configs.put(child.getId(), child.getName());
                    if (debugEnabled) {
                        Log.d("PreloadManager", "add config: id = " + child.getId() + ", value = " + child.getName());
                    }
                } else {
                    if(debugEnabled) {
                        Log.d("PreloadManager", "preload-bean: id = " + child.getId());
                    }
                    pendingBeans.put(child.getId(), child);
                }
            }
            FileDownloader.getImpl().start(downloadListener, true);
        }

    }

    /**
     * Returns null until the download for that exact URL completes.
     */
    public String getLocalPath(String url) {
        return downloadedPaths.get(url);
    }

    /**
     * loadData and preload(true) run in order on the same new thread, so the first preload reads
     * the freshly loaded pack.
     */
    public void startPreloadAsync(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                storeManager.loadData();
                if (firstLoad.getAndSet(false)){
                    preload(true);
                }
            }
        }).start();
    }

}
