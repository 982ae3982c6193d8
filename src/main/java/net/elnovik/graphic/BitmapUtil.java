package net.elnovik.graphic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import net.elnovik.io.FileUtil;

/**
 * Decodes, scales and blurs bitmaps. A Uri may be a content Uri or a plain file path.
 */
public class BitmapUtil {

    /**
     * Reads only the image bounds, without decoding the pixels.
     */
    public static Size getSize(Context context, Uri uri) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(FileUtil.getFilePath(context, uri), opt);
        return new Size(opt.outWidth, opt.outHeight);
    }

    /**
     * Decodes the image scaled to the given width; the height keeps the aspect ratio. Whole
     * powers of two are skipped while decoding, so a large image is never decoded in full.
     */
    public static Bitmap getBitmapScaledDownFixedWidth(Context context, Uri uri, int width) {
        Size size = getSize(context, uri);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        while (size.getWidth() / (opt.inSampleSize * 2) >= width) {
            opt.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(FileUtil.getFilePath(context, uri), opt);
        int height = Math.max(1, Math.round((float) size.getHeight() * width / size.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Returns a blurred copy: the bitmap is scaled by scale, then box-blurred with the given
     * radius, across rows and then columns. The source bitmap is left as it is.
     */
    public static Bitmap getFastblurBitmap(Bitmap source, float scale, int radius) {
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        pix = blurPass(pix, w, h, radius);
        pix = blurPass(pix, h, w, radius);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each pixel with its neighbours along a row and writes the result transposed, so a
     * second pass over the output blurs the columns and restores the layout.
     */
    private static int[] blurPass(int[] in, int w, int h, int radius) {
        int[] out = new int[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int i = Math.max(0, x - radius); i <= Math.min(w - 1, x + radius); i++) {
                    int c = in[y * w + i];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[x * h + y] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
