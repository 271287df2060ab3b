/*
 * Tests PreloadManager against a local HTTP server serving the files under stubs/server/data. The
 * fetched preload tree gives per-id JSON configs, and the banner files it names are downloaded
 * into PreloadManager.preloadDir. Before each test, the server starts on the port of the app's
 * configured store URL and the preload folder is emptied. After each test, the teardown waits
 * until the downloader no longer knows either banner download, then stops the server. The tests
 * check configs, downloaded bytes, the cached copy used offline, the test-user path, and how the
 * sticker dialog shows texts, image banners and a looping video banner.
 */
package com.melbera.storeplugin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.liulishuo.filedownloader.FileDownloadList;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.preload.PreloadManager;
import com.melbera.storeplugin.util.UrlUtils;
import com.melbera.storeplugin.view.TextureVideoView;
import com.store.util.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StoreServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote preload against the stand-in store server (stubs/server).
 */
public class PreloadTest extends AppTestBase {
    /**
     * The folder the server serves. The tests also read it directly to compare against what was
     * downloaded or cached.
     */
    private static final File DATA = new File("stubs/server/data");
    /**
     * The path under the server root where the banner files live; banner() appends a file name to
     * it.
     */
    private static final String FILES = "superpro-soft/store-plugin/files/";
    private HttpServer server;
    private String serverUrl;
    private PreloadManager manager;

    @Before
    public void startServer() throws Exception {
        // The server binds to the port of the URL the app itself uses, so the app's requests reach
        // it with no change.
        serverUrl = app.getString(R.string.store_server_url);
        server = StoreServer.start(Uri.parse(serverUrl).getPort(), DATA);
        manager = PreloadManager.getInstance();
        // Downloads already on disk would be taken as they are.
        File[] old = new File(PreloadManager.preloadDir).listFiles();
        // listFiles returns null when the folder does not exist yet, which the loop condition
        // allows for.
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    /**
     * Downloads still running, or their callbacks still queued, would be dropped with the test's
     * main looper, and the downloader's singletons would wait for them in the next test.
     */
    @After
    public void stopServer() {
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !running("banner_install.png") && !running("banner_update.mp4");
            }
        });
        pass(100);
        // A delay of 0 makes HttpServer stop at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * A download counts as running while FileDownloadList holds a task under the id generated from
     * the URL and target path. The path is built from preloadDir and UrlUtils.toFileName, so it
     * matches the one the preload downloads to.
     */
    private boolean running(String name) {
        String url = banner(name);
        String path = PreloadManager.preloadDir + File.separator + UrlUtils.toFileName(url);
        return FileDownloadList.getImpl().get(FileDownloadUtils.generateId(url, path)) != null;
    }

    private String banner(String name) {
        return serverUrl + FILES + name;
    }

    /**
     * Waits for the configs and, with downloads, for both banners.
     */
    private void awaitPreload(final boolean downloads) {
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Config "101" appearing marks the tree as loaded. With downloads, both banners
                // must also have a local path.
                return manager.getConfig("101") != null && (!downloads
                        || manager.getLocalPath(banner("banner_install.png")) != null
                        && manager.getLocalPath(banner("banner_update.mp4")) != null);
            }
        });
    }

    @Test
    public void configsAndDownloadedFilesComeFromTheServer() throws Exception {
        manager.startPreloadAsync();
        awaitPreload(true);
        // Config values are JSON strings. "201" is not in the served tree, so its lookup gives
        // null.
        assertEquals("Get the photo editor", new JSONObject(manager.getConfig("101")).getString("title_for_install"));
        assertTrue(manager.getConfig("102").contains("These filters open"));
        assertNull(manager.getConfig("201"));
        File png = new File(manager.getLocalPath(banner("banner_install.png")));
        // The download lands directly in preloadDir and keeps the .png extension from its URL.
        assertEquals(new File(PreloadManager.preloadDir), png.getParentFile());
        assertTrue(png.getName().endsWith(".png"));
        // The downloaded file must equal the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(DATA, FILES + "banner_install.png").toPath()), Files.readAllBytes(png.toPath()));
        // The fetched tree is also written unchanged to files/preload, which serves as the cached
        // copy.
        assertEquals(new String(Files.readAllBytes(new File(DATA, "superpro-soft/store-plugin/preload").toPath()), "UTF-8"),
                FileUtils.readFile(new File(app.getFilesDir(), "preload").getPath()));
    }

    @Test
    public void testUserGetsTheTestPath() throws Exception {
        // An empty file named superTestUser in external storage switches the preload to the test
        // path, whose titles begin with "[test] ".
        assertTrue(new File(Environment.getExternalStorageDirectory(), "superTestUser").createNewFile());
        manager.startPreloadAsync();
        awaitPreload(true);
        assertTrue(manager.getConfig("101").startsWith("{\"host_package\":\"com.melbera.photoeditor\",\"title_for_install\":\"[test] "));
    }

    @Test
    public void withoutNetworkTheCachedCopyServesAndDownloadsAreQueuedAgain() throws Exception {
        // With the server off and no active network, only the cached tree written below can supply
        // configs.
        server.stop(0);
        JSONObject tree = new JSONObject(new String(Files.readAllBytes(new File(DATA, "superpro-soft/store-plugin/preload").toPath()), "UTF-8"));
        JSONArray children = tree.getJSONArray("child");
        // Each child's name field holds its config as a JSON string. The first child's config
        // loses desc_for_install, which sets this cached copy apart from the server's.
        JSONObject sticker = new JSONObject(children.getJSONObject(0).getString("name"));
        sticker.remove("desc_for_install");
        children.getJSONObject(0).put("name", sticker.toString());
        FileUtils.writeFile(tree.toString(), new File(app.getFilesDir(), "preload").getPath());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        manager.startPreloadAsync();
        awaitPreload(false);
        assertFalse(manager.getConfig("101").contains("desc_for_install"));
        // With no network, no download runs: after 500 ms the banner still has no local path.
        pass(500);
        assertNull(manager.getLocalPath(banner("banner_install.png")));

        // The server comes back, and the connectivity broadcast alone must start the queued
        // downloads.
        server = StoreServer.start(Uri.parse(serverUrl).getPort(), DATA);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitPreload(true);

        // a config that lacks a field gives way to the bundled texts and banner
        Dialog dialog = DialogTest.openStickerPreviewDialog();
        assertEquals("Install the photo editor to use these stickers on your photos.", DialogTest.text(dialog, R.id.tv_desc));
        assertEquals("Install", DialogTest.text(dialog, R.id.tv_confirm));
        // This colour differs from the downloaded banner's 0xFF00897B checked in another test, so
        // the bundled image is the one shown.
        assertEquals(0xFF7E57C2, DialogTest.bannerColour(dialog));
    }

    @Test
    public void stickerDialogShowsRemoteTextsAndDownloadedBanner() {
        manager.startPreloadAsync();
        awaitPreload(true);
        Dialog dialog = DialogTest.openStickerPreviewDialog();
        assertEquals("Get the photo editor", DialogTest.text(dialog, R.id.tv_title));
        assertEquals("These stickers open in the free photo editor. Install it to use them.", DialogTest.text(dialog, R.id.tv_desc));
        assertEquals("Get it now", DialogTest.text(dialog, R.id.tv_confirm));
        // stubs/server/data/.../banner_install.png is teal green
        assertEquals(0xFF00897B, DialogTest.bannerColour(dialog));
    }

    @Test
    public void outdatedHostGetsTheUpdateTextsAndVideoBannerLooped() throws Exception {
        // An installed but outdated host switches the dialog to the update texts and the video
        // banner.
        installHost(false);
        manager.startPreloadAsync();
        awaitPreload(true);
        // Robolectric's MediaPlayer shadow needs media info registered for a data source before it
        // can prepare it. Here that is a 1000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(manager.getLocalPath(banner("banner_update.mp4"))),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Dialog dialog = DialogTest.openStickerPreviewDialog();
        assertEquals("Update the photo editor", DialogTest.text(dialog, R.id.tv_title));
        assertEquals("Update now", DialogTest.text(dialog, R.id.tv_confirm));
        // The image banner is hidden and the video view is shown instead.
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_banner_gif).getVisibility());
        TextureVideoView video = (TextureVideoView) dialog.findViewById(R.id.video_banner);
        assertEquals(View.VISIBLE, video.getVisibility());

        // the video waits for its surface
        Field player = TextureVideoView.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertNull(player.get(video));
        // The surface callback is invoked directly with a fresh SurfaceTexture, and playback must
        // start from it.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 60);
        pass(100);
        MediaPlayer playing = (MediaPlayer) player.get(video);
        assertTrue(playing.isPlaying());
        assertTrue(playing.isLooping());

        // Closing the dialog must release the player and clear the field.
        dialog.findViewById(R.id.btn_close).performClick();
        assertNull(player.get(video));
    }
}
