/*
 * Tests the loading screen's timing. With no host installed, it shows an animation and a
 * percentage for eight seconds, ignores back presses, then opens the sticker preview and finishes.
 * With a current host installed, it starts the host's activity after about a second and still
 * moves on to the preview about four seconds after that.
 */
package com.melbera.storeplugin;

import android.content.Intent;
import android.os.SystemClock;
import android.os.Looper;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.activity.MainActivity;
import com.melbera.storeplugin.activity.StickerPreviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoadingTest extends AppTestBase {

    @Test
    public void withoutHostLoadsForEightSecondsThenOpensStickerPreview() {
        long start = SystemClock.uptimeMillis();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LottieAnimationView animation = (LottieAnimationView) main.findViewById(R.id.dc);
        // the animation is read from assets in the background
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return animation.isAnimating();
            }
        });
        pass(3000);
        TextView progress = (TextView) main.findViewById(R.id.de);
        // The label reads like "42%". Stripping the sign leaves a number that must lie strictly
        // between 0 and 100 three seconds into loading.
        int percent = Integer.parseInt(progress.getText().toString().replace("%", ""));
        assertTrue(percent > 0 && percent < 100);
        // Back is ignored while loading: the activity keeps running and no activity is started.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return main.isFinishing();
            }
        });
        // Measured from before the activity was built, the whole load takes 8000 ms, within 50 ms
        // either way.
        assertEquals(8000, SystemClock.uptimeMillis() - start, 50);
        assertEquals("100%", progress.getText().toString());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StickerPreviewActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one activity was started, so a second call finds none.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void currentHostIsStartedAfterOneSecondAndPreviewOpensAfterFour() {
        installHost(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1050 ms leaves a 50 ms margin past the one-second delay before the host is started.
        pass(1050);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(HOST, editor.getComponent().getPackageName());
        assertEquals("com.melbera.camera.service.TempActivity", editor.getComponent().getClassName());
        // Starting the host does not end the loading screen; it still runs on to the preview.
        assertFalse(main.isFinishing());

        // A further 3000 ms brings the total to about four seconds, when the preview opens and
        // this screen finishes.
        pass(3000);
        assertTrue(main.isFinishing());
        assertEquals(StickerPreviewActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
