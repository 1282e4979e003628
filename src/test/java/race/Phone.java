/*
 * Drives the game from tests: it starts the emulator headless, sends keys, and reads, writes and
 * calls game members by reflection. start() must run first, because it keeps the current
 * Displayable as the canvas, and type() loads game classes through that canvas's class loader.
 * Paths such as "canvas.state" name a field of that canvas object, and paths such as
 * "Rider.placeOrder" a static field of a race class. Any reflective failure becomes an
 * AssertionError, so it fails the test. waitFor and drive poll a Condition every 20 ms until it
 * holds or the time runs out.
 */
package race;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet running in MicroEmulator's headless launcher, one per JVM. The game's classes are
 * loaded by the emulator's MIDlet class loader, so their fields and methods are reached by
 * reflection through that loader.
 */
final class Phone {
  /**
   * Key codes of the soft keys and arrows as the display takes them; digit keys are sent as their
   * characters, such as '5'.
   */
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  /**
   * Set by start and read by every canvas path.
   */
  private static Object canvas;

  private Phone() {}

  /** Starts the MIDlet on an empty in-memory record store and waits for its canvas. */
  static void start() {
    // The options ask for an in-memory record store and a resizable 128 by 128 device, then name
    // the MIDlet class.
    Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "128", "128", "race.MainClass"});
    waitFor("the canvas", 10, () -> display().getCurrent() != null);
    // The first Displayable shown is taken as the game's canvas.
    canvas = display().getCurrent();
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Object canvas() {
    return canvas;
  }

  static Class<?> type(String name) {
    try {
      // Loads and initializes the class named by adding "race." in front, through the loader of
      // the canvas's class.
      return Class.forName("race." + name, true, canvas().getClass().getClassLoader());
    } catch (ClassNotFoundException ex) {
      throw new AssertionError(ex);
    }
  }

  private static Field field(Class<?> type, String name) throws NoSuchFieldException {
    // getDeclaredField finds only fields declared by that exact class, not by its superclasses.
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** A static field of a game class, or with "canvas." a field of the running canvas. */
  static Object get(String path) {
    // Only the first two dot-separated parts are used, so a path names one field and nothing
    // deeper.
    String[] parts = path.split("\\.");
    try {
      if (parts[0].equals("canvas")) {
        return field(canvas().getClass(), parts[1]).get(canvas());
      }
      return field(type(parts[0]), parts[1]).get(null);
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }

  static int num(String path) {
    // Boxed numbers of any width, including bytes and shorts, come back as int.
    return ((Number) get(path)).intValue();
  }

  static void set(String path, Object value) {
    String[] parts = path.split("\\.");
    try {
      if (parts[0].equals("canvas")) {
        // Assigns through setField, so a plain int literal can go into a byte or short field.
        setField(canvas(), field(canvas().getClass(), parts[1]), value);
      } else {
        setField(null, field(type(parts[0]), parts[1]), value);
      }
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }

  /** A field of a game object, such as a Rider. */
  static Object get(Object target, String name) {
    try {
      return field(target.getClass(), name).get(target);
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }

  static int num(Object target, String name) {
    return ((Number) get(target, name)).intValue();
  }

  static void set(Object target, String name, Object value) {
    try {
      setField(target, field(target.getClass(), name), value);
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }

  private static void setField(Object target, Field field, Object value) throws IllegalAccessException {
    Class<?> type = field.getType();
    // Field.set would not narrow a boxed Integer into a byte or short field, so the value is
    // narrowed here first. Any other primitive goes through setInt, which widens to long, float or
    // double.
    if (value instanceof Number && type.isPrimitive()) {
      Number number = (Number) value;
      if (type == byte.class) {
        field.setByte(target, number.byteValue());
      } else if (type == short.class) {
        field.setShort(target, number.shortValue());
      } else {
        field.setInt(target, number.intValue());
      }
    } else {
      field.set(target, value);
    }
  }

  static Object car(int index) {
    // RaceCanvas.cars is read as any array; car 0 is the player.
    return Array.get(get("RaceCanvas.cars"), index);
  }

  /** Calls a method, static when target is a Class, by name and argument count. */
  static Object call(Object target, String name, Object... args) {
    // A Class target means a static call, so invoke receives null instead of an instance.
    Class<?> type = (target instanceof Class) ? (Class<?>) target : target.getClass();
    for (Method method : type.getDeclaredMethods()) {
      // The first declared method with that name and argument count is taken; invoke unboxes the
      // arguments but won't narrow them, so callers pass a byte as (byte) 1.
      if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        method.setAccessible(true);
        try {
          return method.invoke(target instanceof Class ? null : target, args);
        } catch (ReflectiveOperationException ex) {
          throw new AssertionError(ex);
        }
      }
    }
    throw new AssertionError("no method " + name);
  }

  static void press(int key) {
    // The release goes to the display that took the press, which is gone once a press exits.
    DisplayAccess display = display();
    display.keyPressed(key);
    // The waits of 150 ms after the press and after the release let frames run and see each
    // change.
    sleep(150);
    display.keyReleased(key);
    sleep(150);
  }

  static void hold(int key) {
    display().keyPressed(key);
  }

  static void release(int key) {
    display().keyReleased(key);
  }

  /**
   * Drives the player's car until the condition holds: keys 4 and 6 are held to turn it toward
   * the next row of the circuit's line.
   */
  static void drive(String what, int seconds, Condition condition) {
    // The key held now, 0 for none; it's released before another is held, and once more at the
    // end.
    int held = 0;
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out driving until " + what);
      }
      int key = 0;
      // Steers only in state 4 when the race isn't paused, and otherwise holds nothing.
      if (num("canvas.state") == 4 && num("RaceCanvas.paused") == 0) {
        Object player = car(0);
        short[] rows = (short[]) get("RaceCanvas.waypoints");
        int next = num(player, "waypoint") + 1;
        // Waypoint rows hold four shorts, x and y first; dy is reversed because the screen's y
        // grows downward and headings count y up.
        double dx = rows[next * 4] - (num(player, "posX") >> 16);
        double dy = (num(player, "posY") >> 16) - rows[next * 4 + 1];
        // Headings count 32 steps a turn, counter-clockwise, 12 pointing east.
        int target = (int) Math.round(Math.atan2(dy, dx) * 16 / Math.PI) + 12;
        // Folds the difference into -16..15. For example, target 2 and angle 30: (-28 % 32 + 48) %
        // 32 - 16 = 4, so it turns 4 steps counter-clockwise instead of 28 the other way.
        int diff = ((target - num(player, "angle")) % 32 + 48) % 32 - 16;
        // Holds 52 ('4') when the target lies counter-clockwise and 54 ('6') when it lies
        // clockwise.
        key = (diff > 0) ? 52 : (diff < 0) ? 54 : 0;
      }
      // Sends keyboard events only when the wanted key changes, so a key stays held across polls.
      if (key != held) {
        if (held != 0) {
          release(held);
        }
        if (key != 0) {
          hold(key);
        }
        held = key;
      }
      sleep(20);
    }
    if (held != 0) {
      release(held);
    }
  }

  interface Condition {
    boolean holds();
  }

  static void waitFor(String what, int seconds, Condition condition) {
    // seconds * 1000L is worked out in long.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      sleep(20);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ex) {
      throw new AssertionError(ex);
    }
  }
}
