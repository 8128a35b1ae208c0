/*
 * Renders a string as a Code 39 barcode bitmap. ZXing encodes it into a BitMatrix sized to the
 * screen width and a density-scaled height, and each set module becomes a black pixel. Any
 * encoding failure, such as a character Code 39 cannot represent, gives null.
 */
package cl.sii.boletadehonorariosdigital.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class BarcodeGenerator {

    // Barcode spans the full screen width and is 40dp high.
    public static Bitmap generateCode39Bitmap(String data, Context context) {
        BitMatrix matrix;

        try {
            int width = getScreenWidth(context);
            int height = getBarcodeHeight(context);

            MultiFormatWriter barcodeWriter = new MultiFormatWriter();
            matrix = barcodeWriter.encode(data, BarcodeFormat.CODE_39, width, height, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The matrix's own size is used from here on, so the pixel array always matches what was
        // encoded.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // The array is row-major: a 1080 by 105 barcode needs 113,400 ints, with pixel (x, y) at y
        // * 1080 + x.
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;

            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static int getBarcodeHeight(Context context) {

        // The cast truncates: density 2.625 gives 105 pixels, density 1.5 gives 60.
        return (int) (context.getResources().getDisplayMetrics().density * 40.0f);
    }

    private static int getScreenWidth(Context context) {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
}
