/*
 * Replacement of the Nokia UI API's DirectUtils, which no package registry serves; written from
 * the game's calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(Graphics graphics) {
    return new DirectGraphics(graphics);
  }

  /**
   * A mutable image filled with the colour. This emulator's mutable images have no alpha
   * channel, so the alpha is dropped: a transparent fill becomes its colour, opaque.
   */
  public static Image createImage(int width, int height, int argb) {
    Image image = Image.createImage(width, height);
    Graphics graphics = image.getGraphics();
    graphics.setColor(argb);
    graphics.fillRect(0, 0, width, height);
    return image;
  }
}
