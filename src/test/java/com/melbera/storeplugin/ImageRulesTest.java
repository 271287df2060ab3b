/*
 * Robolectric tests for the image helpers. They cover a box blur checked pixel by pixel on a 5x5
 * white dot, and stable disk-cache file names derived from URLs. They also cover an ImageCache
 * whose disk copy survives close and reopen unless cleared when opened, and the centre-crop matrix
 * for a video in a view. The disk-cache test shares state across its three cache instances only
 * through the temporary folder, which JUnit creates before the test and deletes after it.
 */
package com.melbera.storeplugin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.melbera.storeplugin.util.BlurUtil;
import com.melbera.storeplugin.util.ImageCache;
import com.melbera.storeplugin.util.UrlUtils;
import com.melbera.storeplugin.view.ScaleManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {
    /**
     * Gives the disk-cache test its own empty directory, so entries left by earlier runs can never
     * be read back.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns a 5x5 black bitmap with one white pixel at (2,2). A fresh one is built for each use
     * because the blur may write into its input.
     */
    private static Bitmap dotOnBlack() {
        Bitmap bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        bitmap.setPixel(2, 2, Color.WHITE);
        return bitmap;
    }

    @Test
    public void blurAveragesEachPixelOverItsRadius() {
        Bitmap source = dotOnBlack();
        // With false, the blur must return a new bitmap and leave the source untouched, as the
        // next two asserts check.
        Bitmap copy = BlurUtil.blur(source, 1, false);
        assertNotSame(source, copy);
        assertEquals(Color.WHITE, source.getPixel(2, 2));
        // the white dot spreads evenly over its 3x3 neighbourhood: 255 / 9
        assertEquals(Color.rgb(28, 28, 28), copy.getPixel(2, 2));
        // (1,3) is diagonal to the dot but still inside the radius-1 box, so it gets the same 28
        // as the centre.
        assertEquals(Color.rgb(28, 28, 28), copy.getPixel(1, 3));
        // (0,2) is two columns from the dot, outside the 3x3 box, so it stays black.
        assertEquals(Color.BLACK, copy.getPixel(0, 2));

        Bitmap reused = dotOnBlack();
        // With true, the blur writes into the bitmap it was given and returns that same object.
        assertSame(reused, BlurUtil.blur(reused, 2, true));
        // Radius 2 spreads the dot over a 5x5 box: 255 / 25 = 10.2, kept as 10. The corner (0,0)
        // is exactly two steps from (2,2) on both axes, so it still gets a share.
        assertEquals(Color.rgb(10, 10, 10), reused.getPixel(0, 0));
    }

    @Test
    public void fileNamesAreStablePerUrlAndKeepTheExtension() {
        // The query string is part of the URL, yet the name must still end with the extension
        // taken from the path.
        String name = UrlUtils.toFileName("http://127.0.0.1/files/banner.mp4?v=2");
        assertEquals(name, UrlUtils.toFileName("http://127.0.0.1/files/banner.mp4?v=2"));
        assertTrue(name.endsWith(".mp4"));
        // Only a path segment differs between these two URLs, so the name must depend on more than
        // the last segment.
        assertNotEquals(name, UrlUtils.toFileName("http://127.0.0.1/other/banner.mp4?v=2"));
        // A URL whose last segment has no extension yields the bare disk-cache hash key with
        // nothing appended.
        assertEquals(ImageCache.hashKeyForDisk("http://127.0.0.1/files/README"),
                UrlUtils.toFileName("http://127.0.0.1/files/README"));
    }

    @Test
    public void diskCacheOutlivesTheCacheUnlessClearedOnOpen() throws Exception {
        // The location passed here is not used, because diskCacheDir is replaced by the temporary
        // folder on the next line.
        ImageCache.CacheParams params = new ImageCache.CacheParams(RuntimeEnvironment.getApplication(), "unused");
        params.diskCacheDir = folder.getRoot();
        ImageCache first = new ImageCache(params, false);
        first.initDiskCache(false);
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        first.addBitmapToCache("key", bitmap, true, true);
        assertSame(bitmap, first.getBitmapFromMemCache("key"));
        // The next instance starts with an empty memory cache, so a hit there can only come from
        // the file written by this one.
        first.close();

        ImageCache reopened = new ImageCache(params, false);
        reopened.initDiskCache(false);
        assertNull(reopened.getBitmapFromMemCache("key"));
        // A width of 8 shows the bitmap was decoded back from the disk file.
        assertEquals(8, reopened.getBitmapFromDiskCache("key").getWidth());
        reopened.close();

        // Passing true both at construction and to initDiskCache wipes the disk cache as it opens,
        // so the entry written above is gone.
        final ImageCache cleared = new ImageCache(params, true);
        cleared.initDiskCache(true);
        assertNull(cleared.getBitmapFromDiskCache("key"));

        // clearing a closed cache leaves nothing to wait for
        cleared.close();
        cleared.clearCache();
        // The read runs on another thread under a five-second limit, so a read that blocked on the
        // closed, cleared cache would fail with a TimeoutException instead of hanging the test.
        assertNull(Executors.newSingleThreadExecutor().submit(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return cleared.getBitmapFromDiskCache("key");
            }
        }).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void centerCropFillsTheViewKeepingTheVideoShape() {
        float[] values = new float[9];
        // A 200x100 video in a 100x100 view keeps its height and so is 200 wide. x is therefore
        // scaled by 2 and shifted by (100 - 200) / 2 = -50 to centre it.
        Matrix wide = ScaleManager.getScaleMatrix(ScaleManager.ScaleType.CENTER_CROP, 100, 100, 200, 100);
        wide.getValues(values);
        assertEquals(2f, values[Matrix.MSCALE_X], 0f);
        assertEquals(1f, values[Matrix.MSCALE_Y], 0f);
        assertEquals(-50f, values[Matrix.MTRANS_X], 0f);

        // A 100x200 video in a 200x100 view must grow 2x to fill the width, making it 400 tall.
        // That gives an x scale of 200 / 200 = 1 and a y scale of 400 / 100 = 4.
        ScaleManager.getScaleMatrix(ScaleManager.ScaleType.CENTER_CROP, 200, 100, 100, 200).getValues(values);
        assertEquals(1f, values[Matrix.MSCALE_X], 0f);
        assertEquals(4f, values[Matrix.MSCALE_Y], 0f);
        // A zero-sized video has no shape to keep, so the matrix stays the identity.
        assertTrue(ScaleManager.getScaleMatrix(ScaleManager.ScaleType.CENTER_CROP, 100, 100, 0, 0).isIdentity());
    }
}
