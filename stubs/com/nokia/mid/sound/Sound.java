/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. There is no phone
 * speaker here: a sound plays for no time at all, so it always reads as stopped.
 */
package com.nokia.mid.sound;

public class Sound {
  public static final int FORMAT_TONE = 1;
  private static final int SOUND_STOPPED = 1;

  /**
   * The data and type are ignored, so no format check is made, while Nokia's Sound throws
   * IllegalArgumentException for a type it does not support.
   */
  public Sound(byte[] data, int type) {}

  public int getState() {
    return SOUND_STOPPED;
  }

  public void play(int loops) {}

  public void stop() {}
}
