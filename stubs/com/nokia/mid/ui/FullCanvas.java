/*
 * Replacement of the Nokia UI API's FullCanvas, which no package registry serves; written from the
 * game's calls. A Canvas in full-screen mode, in which the emulator hands the soft keys to
 * keyPressed as -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, adding a command or setting a command listener does not throw
 * IllegalStateException here.
 */
public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
