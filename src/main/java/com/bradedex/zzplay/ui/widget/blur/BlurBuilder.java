/*
 * Blurs a bitmap into an ImageView in two steps: Builder collects the radius, down-sample factor
 * and overlay colour, and build() fixes them. Then setBitmap and into run the blur. into shrinks
 * the picture and hands its pixels to boxBlur for a horizontal and a vertical pass, twice over. It
 * then writes them back and shows the new bitmap.
 */
package com.bradedex.zzplay.ui.widget.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * Blurs a picture for a backdrop: shrinks it by the down-sample factor, box-blurs it twice with
 * the radius (close to a Gaussian blur) and draws the overlay colour over it.
 */
public class BlurBuilder {
    private final int radius;
    private final int downSampleFactor;
    private final int overlayColor;
    private Bitmap bitmap;

    private BlurBuilder(Builder builder) {
        radius = builder.radius;
        downSampleFactor = builder.downSampleFactor;
        overlayColor = builder.overlayColor;
    }

    /**
     * The context is not used. The defaults are radius 0, which leaves the picture unblurred,
     * factor 1 and no overlay.
     */
    public static Builder with(Context context) {
        return new Builder();
    }

    public BlurBuilder setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public void into(ImageView target) {
        if (bitmap == null || target == null) {
            return;
        }
        // A factor below 1 counts as 1, and each side keeps at least one pixel: a 400x300 bitmap
        // with factor 4 becomes 100x75, and a 3x3 one becomes 1x1.
        int factor = Math.max(1, downSampleFactor);
        int width = Math.max(1, bitmap.getWidth() / factor);
        int height = Math.max(1, bitmap.getHeight() / factor);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true)
                .copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, width, height, 1, width, radius);
            // Here the lines are columns: each column is height pixels long, with its pixels a
            // row's width apart, and the columns start one pixel apart.
            boxBlur(pixels, height, width, width, 1, radius);
        }
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        // Colour 0 means no overlay; any other colour is drawn over the blurred pixels using its
        // own alpha.
        if (overlayColor != 0) {
            new Canvas(small).drawColor(overlayColor);
        }
        target.setImageBitmap(small);
    }

    /**
     * Averages each pixel with its neighbours along one direction: lines of `length` pixels `step`
     * apart, the lines themselves `lineStep` apart.
     */
    private static void boxBlur(int[] pixels, int length, int lines, int step, int lineStep, int radius) {
        if (radius <= 0) {
            return;
        }
        // Each line is copied first so every average reads unblurred values; writing in place
        // would feed already blurred pixels into later windows.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[base + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                // The window is clipped at the line ends and n counts only the pixels inside it:
                // with radius 2, pixel 0 averages pixels 0 to 2, so n is 3.
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                for (int j = from; j <= to; j++) {
                    int c = line[j];
                    // Alpha is shifted unsigned so its byte is not read as negative. Each channel
                    // is summed on its own, and the integer division rounds down.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int n = to - from + 1;
                pixels[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    public static class Builder {
        private int radius;
        private int downSampleFactor = 1;
        private int overlayColor;

        public Builder setBlurRadius(int radius) {
            this.radius = radius;
            return this;
        }

        public Builder setDownSampleFactor(int factor) {
            this.downSampleFactor = factor;
            return this;
        }

        public Builder setOverlayColor(int color) {
            this.overlayColor = color;
            return this;
        }

        public BlurBuilder build() {
            return new BlurBuilder(this);
        }
    }
}
