// Stand-in for the Siemens phone API's image helpers. One byte a pixel in RGB332: bits 7-5 red,
// 4-2 green, 1-0 blue, always opaque. Images are mutable, so they can be flipped in place.
package com.siemens.mp.ui;

import javax.microedition.lcdui.Graphics;

public class Image {
    public static javax.microedition.lcdui.Image createRGBImage(byte[] pixels, int width, int height, int unused) {
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int p = pixels[i] & 0xFF;
            argb[i] = 0xFF000000 | ((p >> 5) * 255 / 7) << 16 | ((p >> 2 & 7) * 255 / 7) << 8 | (p & 3) * 255 / 3;
        }
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(width, height);
        image.getGraphics().drawRGB(argb, 0, width, 0, 0, width, height, false);
        return image;
    }

    public static void mirrorImageHorizontally(javax.microedition.lcdui.Image image) {
        flip(image, true);
    }

    public static void mirrorImageVertically(javax.microedition.lcdui.Image image) {
        flip(image, false);
    }

    private static void flip(javax.microedition.lcdui.Image image, boolean horizontally) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        int[] flipped = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                flipped[y * w + x] = horizontally ? argb[y * w + w - 1 - x] : argb[(h - 1 - y) * w + x];
            }
        }
        Graphics g = image.getGraphics();
        g.drawRGB(flipped, 0, w, 0, 0, w, h, false);
    }
}
