// Stand-in for android-gif-drawable's GifDrawable (its native decoder cannot run on a host JVM): shows the first frame decoded by BitmapFactory; getDuration reads the frame delays from the GIF data.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {
    private final int duration;

    /** Reads the GIF resource id; throws IOException when it is not GIF data. */
    public GifDrawable(Resources res, int id) throws IOException {
        this(res, read(res.openRawResource(id)));
    }

    private GifDrawable(Resources res, byte[] data) {
        super(res, BitmapFactory.decodeByteArray(data, 0, data.length));
        duration = durationOf(data);
    }

    /** Only the first frame is shown, so the loop count does not matter. */
    public void setLoopCount(int loopCount) {
    }

    /** Only the first frame is shown, so the speed does not matter. */
    public void setSpeed(float factor) {
    }

    /** Only the first frame is shown; there is no animation to start. */
    public void start() {
    }

    /** One loop of the animation in milliseconds: the sum of the frame delays. */
    public int getDuration() {
        return duration;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] data = out.toByteArray();
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("not a GIF");
        }
        return data;
    }

    /** Walks the GIF blocks and adds up the delays of the graphic control extensions. */
    private static int durationOf(byte[] d) {
        int ms = 0;
        int p = 13 + colorTableSize(d[10]);
        while (p < d.length) {
            if (d[p] == 0x21) {
                if (p + 5 < d.length && (d[p + 1] & 0xff) == 0xF9) {
                    ms += ((d[p + 4] & 0xff) | (d[p + 5] & 0xff) << 8) * 10;
                }
                p = skipSubBlocks(d, p + 2);
            } else if (d[p] == 0x2C && p + 9 < d.length) {
                p = skipSubBlocks(d, p + 11 + colorTableSize(d[p + 9]));
            } else {
                break;
            }
        }
        return ms;
    }

    private static int colorTableSize(byte packed) {
        return (packed & 0x80) != 0 ? 3 << ((packed & 7) + 1) : 0;
    }

    private static int skipSubBlocks(byte[] d, int p) {
        while (p < d.length && d[p] != 0) {
            p += (d[p] & 0xff) + 1;
        }
        return p + 1;
    }
}
