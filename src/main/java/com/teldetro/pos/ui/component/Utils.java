package com.teldetro.pos.ui.component;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;

/**
 * Receipt helpers: text drawn into bitmaps for printers without the needed font, bitmaps turned
 * into ESC/POS raster images, two texts padded to a receipt line, the network printer socket's
 * close; and the listener that releases each beep's player once it has played.
 */
public class Utils {

    public static final MediaPlayer.OnCompletionListener RELEASE_ON_COMPLETION = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.release();
        }
    };

    /** Closes a printer's socket or stream, if one was opened; a failure to close is only printed. */
    public static void closePrinter(Closeable connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception closeEx) {
                System.out.println(closeEx.getMessage());
            }
        }
    }

    public static Bitmap drawText(String text, int width, int textSize) {
        return draw(text, width, textSize, Layout.Alignment.ALIGN_NORMAL);
    }

    public static Bitmap drawTextCenter(String text, int width, int textSize) {
        return draw(text, width, textSize, Layout.Alignment.ALIGN_CENTER);
    }

    public static Bitmap drawTextRight(String text, int width, int textSize) {
        return draw(text, width, textSize, Layout.Alignment.ALIGN_OPPOSITE);
    }

    private static Bitmap draw(String text, int width, int textSize, Layout.Alignment align) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(text, paint, width, align, 1f, 0f, false);
        Bitmap bmp = Bitmap.createBitmap(width, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return bmp;
    }

    /** GS v 0: the bitmap as a raster image, one bit a pixel, set for dark pixels. */
    public static byte[] decodeBitmap(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int rowBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1d, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8),
                (byte) height, (byte) (height >> 8)}, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int x = b * 8 + i;
                    if (x < width) {
                        int p = bmp.getPixel(x, y);
                        int grey = (Color.red(p) * 30 + Color.green(p) * 59 + Color.blue(p) * 11) / 100;
                        if (Color.alpha(p) > 127 && grey < 128) {
                            bits |= 0x80 >> i;
                        }
                    }
                }
                out.write(bits);
            }
        }
        return out.toByteArray();
    }

    /**
     * The left text, then the fill character up to the line width, then the right text; at least
     * one fill character when they do not fit. Combining marks (Thai vowels and tones above or
     * below) take no column.
     */
    public static String fixMenu(String left, String right, char fill, int width) {
        StringBuilder line = new StringBuilder(left);
        int pad = width - columns(left) - columns(right);
        do {
            line.append(fill);
        } while (--pad > 0);
        return line.append(right).toString();
    }

    private static int columns(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            int type = Character.getType(text.charAt(i));
            if (type != Character.NON_SPACING_MARK && type != Character.COMBINING_SPACING_MARK
                    && type != Character.ENCLOSING_MARK) {
                count++;
            }
        }
        return count;
    }
}
