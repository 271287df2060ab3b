/*
 * Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable): the served library decodes
 * through a native library that does not load on the JVM. This one is a plain ImageView.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
