// Stand-in for android-gif-drawable's GifImageView (its native decoder cannot run on a host JVM): an ImageView whose GIF android:src becomes a GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int src = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        if (src != 0) {
            try {
                setImageDrawable(new GifDrawable(getResources(), src));
            } catch (IOException | RuntimeException e) {
                // Not GIF data (or not a file resource): the ImageView keeps what it loaded itself.
            }
        }
    }
}
