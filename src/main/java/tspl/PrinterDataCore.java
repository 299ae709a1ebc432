/*
 * Converts a bitmap into packed one-bit rows for a printer raster. All pixels are read at once,
 * and a bit is set for each pixel that is dark and at least half opaque.
 */
package tspl;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a Bitmap into the one-bit raster that the BITMAP command takes.
 */
public class PrinterDataCore {
    /**
     * Only 0 is used: a plain threshold.
     */
    public byte HalftoneMode = 0;
    /**
     * Only 0 is used: no scaling.
     */
    public byte ScaleMode = 0;

    /**
     * One bit per pixel, each row ceil(width / 8) bytes, leftmost pixel in the high bit. A dark
     * pixel (luminance under half) sets its bit; a transparent one counts as white.
     */
    public byte[] PrintDataFormat(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes: a 10-pixel row takes 2 bytes, and its last 6 bits stay
        // 0.
        int bytesWidth = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[bytesWidth * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                // An integer weighted sum in thousandths; pure red gives 299 * 255 / 1000 = 76,
                // which is under 128, so it prints dark.
                int luminance = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    // x / 8 picks the byte and x % 8 the bit, counted from the high end; x = 9
                    // sets 0x40 in the row's second byte.
                    data[y * bytesWidth + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
