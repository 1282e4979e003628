/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The phone's
 * backlight and vibrator are devices that this emulator does not have, so every call does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
  public static void setLights(int num, int level) {}

  /**
   * Frequency and duration go unchecked here, while Nokia's DeviceControl throws
   * IllegalArgumentException for a frequency outside 0 to 100 or a negative duration.
   */
  public static void startVibra(int freq, long duration) {}

  public static void stopVibra() {}
}
