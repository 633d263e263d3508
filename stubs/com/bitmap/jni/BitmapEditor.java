// Stand-in for the native bitmap editor (a JNI library that no registry serves): it keeps a
// bitmap's pixels, turns them a quarter turn either way, and gives the bitmap back.
package com.bitmap.jni;

import android.graphics.Bitmap;

public class BitmapEditor {
    private int[] pixels;
    private int width;
    private int height;

    public void storeBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
    }

    public void rotateClockwise() {
        int[] turned = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + (height - 1 - y)] = pixels[y * width + x];
            }
        }
        swap(turned);
    }

    public void rotateCounterClockwise() {
        int[] turned = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[(width - 1 - x) * height + y] = pixels[y * width + x];
            }
        }
        swap(turned);
    }

    public Bitmap getBitmap() {
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private void swap(int[] turned) {
        pixels = turned;
        int side = width;
        width = height;
        height = side;
    }
}
