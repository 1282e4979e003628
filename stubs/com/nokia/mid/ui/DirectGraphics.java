/*
 * Replacement of the Nokia UI API's DirectGraphics, which no package registry serves; written from
 * the game's calls. It draws through the Graphics it wraps. Pixel arrays are in format 4444 (16-bit
 * ARGB, 4 bits each); every block is drawn as an RGB image with alpha, so the Graphics' clip and
 * blending apply.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
  private static final int FLIP_HORIZONTAL = 0x2000;
  private static final int FLIP_VERTICAL = 0x4000;

  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  /**
   * Draws width x height pixels read from offset, scanlength apart. With transparency each pixel's
   * alpha applies; without it the pixels are opaque. An empty block draws nothing, as with
   * Graphics.drawRGB.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
      int y, int width, int height, int manipulation, int format) {
    // The format argument is never read, so any value is treated as 4444, where Nokia's
    // DirectGraphics throws IllegalArgumentException for a format it does not support.
    if (width <= 0 || height <= 0) {
      return;
    }
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int column = 0; column < width; column++) {
        int pixel = pixels[offset + row * scanlength + column];
        if (!transparency) {
          pixel |= 0xf000;
        }
        // Each 4-bit channel n becomes the 8-bit n * 17, so 0xf gives 0xff.
        argb[row * width + column] = ((pixel >> 12 & 0xf) * 0x11) << 24
            | ((pixel >> 8 & 0xf) * 0x11) << 16 | ((pixel >> 4 & 0xf) * 0x11) << 8
            | (pixel & 0xf) * 0x11;
      }
    }
    draw(argb, width, height, x, y, manipulation);
  }

  /**
   * Reads back, in format 4444, the pixels already drawn on the Graphics' target image. The
   * emulator's Graphics gives that image through its public getImage().
   */
  public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
      int height, int format) {
    Image target;
    try {
      target = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
    } catch (Exception ex) {
      throw new IllegalStateException(ex.toString());
    }
    int[] argb = new int[width * height];
    target.getRGB(argb, 0, width, x, y, width, height);
    for (int row = 0; row < height; row++) {
      for (int column = 0; column < width; column++) {
        int pixel = argb[row * width + column];
        pixels[offset + row * scanlength + column] = (short) ((pixel >>> 28) << 12
            | (pixel >> 20 & 0xf) << 8 | (pixel >> 12 & 0xf) << 4 | pixel >> 4 & 0xf);
      }
    }
  }

  /** Draws the image turned by the manipulation, its top-left corner at x, y. */
  public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
    // The anchor is ignored and the image's top-left corner always goes to x, y, where Nokia's
    // DirectGraphics places it by the anchor as Graphics.drawImage does.
    int width = image.getWidth();
    int height = image.getHeight();
    int[] argb = new int[width * height];
    image.getRGB(argb, 0, width, 0, 0, width, height);
    draw(argb, width, height, x, y, manipulation);
  }

  /** Fills the polygon with the colour, blended by its alpha. */
  public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
      int argbColor) {
    int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
    int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
    for (int i = 0; i < nPoints; i++) {
      left = Math.min(left, xPoints[xOffset + i]);
      right = Math.max(right, xPoints[xOffset + i]);
      top = Math.min(top, yPoints[yOffset + i]);
      bottom = Math.max(bottom, yPoints[yOffset + i]);
    }
    if (right <= left || bottom <= top) {
      return;
    }
    int width = right - left;
    int[] argb = new int[width * (bottom - top)];
    for (int row = top; row < bottom; row++) {
      for (int column = left; column < right; column++) {
        // Even-odd rule at the pixel's centre.
        double centreX = column + 0.5, centreY = row + 0.5;
        boolean inside = false;
        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
          double x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
          double x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
          if ((y1 > centreY) != (y2 > centreY)
              && centreX < x1 + (centreY - y1) * (x2 - x1) / (y2 - y1)) {
            inside = !inside;
          }
        }
        if (inside) {
          argb[(row - top) * width + column - left] = argbColor;
        }
      }
    }
    draw(argb, width, bottom - top, left, top, 0);
  }

  /**
   * Turns the block counter-clockwise by the manipulation's 90, 180 or 270 degrees, then flips it
   * (the order the game's block tables assume), and draws it.
   */
  private void draw(int[] argb, int width, int height, int x, int y, int manipulation) {
    // A manipulation that is not a multiple of 90 is rounded down here, so 45 gives no turn,
    // rather than being rejected as Nokia's DirectGraphics does.
    int turns = (manipulation & 0x1ff) / 90;
    int outWidth = (turns % 2 == 0) ? width : height;
    int outHeight = (turns % 2 == 0) ? height : width;
    int[] out = new int[argb.length];
    for (int row = 0; row < height; row++) {
      for (int column = 0; column < width; column++) {
        int outX = column, outY = row;
        if (turns == 1) {
          outX = row;
          outY = width - 1 - column;
        } else if (turns == 2) {
          outX = width - 1 - column;
          outY = height - 1 - row;
        } else if (turns == 3) {
          outX = height - 1 - row;
          outY = column;
        }
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
          outX = outWidth - 1 - outX;
        }
        if ((manipulation & FLIP_VERTICAL) != 0) {
          outY = outHeight - 1 - outY;
        }
        out[outY * outWidth + outX] = argb[row * width + column];
      }
    }
    graphics.drawImage(Image.createRGBImage(out, outWidth, outHeight, true), x, y,
        Graphics.TOP | Graphics.LEFT);
  }
}
