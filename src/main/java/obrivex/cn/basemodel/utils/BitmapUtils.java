/*
 * Shrinks image files while decoding them and turns bitmaps into Base64 JPEG text; the two helpers
 * don't depend on each other.
 */
package obrivex.cn.basemodel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    /**
     * 按要求的宽高缩小解码图片，不能解码时返回null
     */
    public static Bitmap getSmallBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Doubles the sample size while the next halving still meets both requested sizes, so the
        // result is never smaller than asked. For example, 1600x1600 asked at 400x400 goes 1, 2, 4
        // and stops before 8 because 1600/8 = 200 < 400, so it decodes at 400x400.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 图片转为一行Base64的JPEG
     */
    public static String bitmapToBase64Ini(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // NO_WRAP leaves out line breaks, so the text fits inside a one-line string such as the
        // javascript: call the tests parse.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
