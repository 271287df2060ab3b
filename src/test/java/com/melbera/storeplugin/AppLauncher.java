/*
 * Runs the app's main screen under Robolectric, then each screen it asks to start, and prints what
 * they show. launch() advances the clock in 100 ms steps until 8000 ms have passed or the main
 * activity finishes, printing the loading text once a second. It then drains the started-activity
 * queue. Intents for other packages are only reported, while the app's own are built from their
 * intent and idled. Their title, preview page count, sticker count and any showing dialog, with
 * the preload directory's files, are printed.
 */
package com.melbera.storeplugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.melbera.sticker.interestingtattos.R;
import com.melbera.storeplugin.activity.MainActivity;
import com.melbera.storeplugin.preload.PreloadManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does and prints what each screen shows. Not a test: run it with
 * mvn -q test -Dtest=AppLauncher (README).
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + main.getClass().getSimpleName());
        // ms and pass(100) move together, so ms % 1000 == 0 prints on the first step and at each
        // full second: 0, 1000, up to 8000.
        for (int ms = 0; ms <= 8000 && !main.isFinishing(); ms += 100) {
            if (ms % 1000 == 0) {
                System.out.println("loading: " + text(main, R.id.de));
            }
            pass(100);
        }
        Intent next;
        // getNextStartedActivity removes each intent it returns, so the loop ends once every
        // recorded start has been handled.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (!app.getPackageName().equals(next.getComponent().getPackageName())) {
                System.out.println("asked the host for: " + next.getComponent().flattenToShortString());
                continue;
            }
            // The app's own intent is passed to the built activity, so it sees the extras the app
            // sent.
            Activity preview = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Idling the main looper runs work posted during setup before any view is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + preview.getClass().getSimpleName());
            // The first id is used when the layout has it, otherwise the second; the same holds
            // for the pager lookup below.
            View title = preview.findViewById(R.id.e7) != null ? preview.findViewById(R.id.e7) : preview.findViewById(R.id.cy);
            System.out.println("title: " + ((TextView) title).getText());
            ViewPager pager = (ViewPager) (preview.findViewById(R.id.e5) != null ? preview.findViewById(R.id.e5) : preview.findViewById(R.id.cu));
            System.out.println("preview pages: " + (pager.getAdapter() == null ? 0 : pager.getAdapter().getCount()));
            // The grid lookup can return null, so the sticker count is printed only when the
            // layout has one.
            GridView grid = (GridView) preview.findViewById(R.id.e_);
            if (grid != null) {
                System.out.println("stickers: " + grid.getAdapter().getCount());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("-- dialog");
                System.out.println("title: " + text(dialog.findViewById(R.id.tv_title)));
                System.out.println("text: " + text(dialog.findViewById(R.id.tv_desc)));
                System.out.println("button: " + text(dialog.findViewById(R.id.tv_confirm)));
                View video = dialog.findViewById(R.id.video_banner);
                // listFiles returns null when the directory does not exist, which is printed as
                // [].
                File[] downloaded = new File(PreloadManager.preloadDir).listFiles();
                System.out.println("banner: " + (video.getVisibility() == View.VISIBLE ? "video" : "image")
                        + "; preload files: " + (downloaded == null ? "[]" : Arrays.toString(downloaded)));
            }
        }
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /**
     * A view that is not VISIBLE prints a marker instead of its text; the view must be a TextView
     * for the cast to hold.
     */
    private static String text(View view) {
        return view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : "(hidden)";
    }
}
