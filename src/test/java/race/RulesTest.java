/*
 * Checks the game rules one by one by calling game methods straight through Phone, with the MIDlet
 * waiting in its main menu. Each test holds the canvas lock, so no frame runs between its
 * reflective writes and calls. setupRace prepares a race the way the circuit list would, update
 * runs ticks for one car, and place puts a car at pixel coordinates. The rules cover key mapping,
 * heading tables, lap counting, places, standings, collisions, surfaces, race end and points,
 * sprite decoding, race setup and records. Tests restore the shared fields they change, such as
 * palettes, tyres and lapCount, before the next test runs.
 */
package race;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called in the running MIDlet while it waits in its main menu. Each
 * test holds the canvas, so no frame runs in between.
 */
public class RulesTest {
  @BeforeClass
  public static void startMidlet() {
    Phone.start();
    Phone.waitFor("the main menu", 20, () -> Phone.num("canvas.state") == 1
        && Phone.num("canvas.frameTick") > 2);
  }

  private static Class<?> rider() {
    return Phone.type("Rider");
  }

  /** Sets a race up as the circuit list does. */
  private static void setupRace(int gameMode, int playerMode, int laps, int track) {
    // gameMode 0 is training, 1 a single race, 2 the championship; with the championship,
    // playerMode 1 is its qualifying.
    Phone.set("RaceCanvas.gameMode", gameMode);
    Phone.set("RaceCanvas.playerMode", playerMode);
    Phone.set(MenuTest.midlet(), "lapCount", laps);
    Phone.set("RaceCanvas.selectedTrack", track);
    Phone.call(Phone.canvas(), "setupRace");
  }

  private static void update(Object car, int times) {
    for (int i = 0; i < times; i++) {
      Phone.call(car, "update");
    }
  }

  private static void place(int car, int x, int y) {
    // Positions are 16.16 fixed point: the pixel goes into the upper 16 bits.
    Phone.set(Phone.car(car), "posX", x << 16);
    Phone.set(Phone.car(car), "posY", y << 16);
  }

  @Test
  public void arrowKeysActAsTwoEightFourAndSix() {
    Phone.hold(Phone.UP);
    // lastKey reads the character code: UP counts as 50 ('2') and DOWN as 56 ('8').
    Phone.waitFor("key 2", 2, () -> Phone.num("RaceCanvas.lastKey") == 50);
    Phone.release(Phone.UP);
    Phone.waitFor("no key", 2, () -> Phone.num("RaceCanvas.lastKey") == 0);
    Phone.hold(Phone.DOWN);
    Phone.waitFor("key 8", 2, () -> Phone.num("RaceCanvas.lastKey") == 56);
    Phone.release(Phone.DOWN);
    int item = Phone.num("canvas.menuIndex");
    Phone.press(Phone.LEFT);
    // LEFT moves one item back and RIGHT one item forward, as 4 and 6 do.
    assertEquals(item - 1, Phone.num("canvas.menuIndex"));
    Phone.press(Phone.RIGHT);
    assertEquals(item, Phone.num("canvas.menuIndex"));
  }

  @Test
  public void headingsTurnIntoVelocitiesAndBackThroughTheTables() {
    synchronized (Phone.canvas()) {
      Object car = Phone.car(0);
      Phone.set(car, "speed", 2048);
      // Velocity is speed << 9 at the four main headings: 2048 << 9 = 1 << 20. North, heading 20,
      // gives negative velY because the screen's y grows downward.
      int[][] velocities = {{12, 1 << 20, 0}, {20, 0, -(1 << 20)}, {28, -(1 << 20), 0}, {4, 0, 1 << 20}};
      for (int[] expected : velocities) {
        Phone.set(car, "angle", expected[0]);
        Phone.call(car, "updateVelocity");
        assertEquals("x at heading " + expected[0], expected[1], Phone.num(car, "velX"));
        assertEquals("y at heading " + expected[0], expected[2], Phone.num(car, "velY"));
      }
      // Vectors are y up: east 12, north 20, west 28, south 4, north-east 16.
      int[][] vectors = {{10, 0, 12}, {0, 10, 20}, {-10, 0, 28}, {0, -10, 4}, {10, 10, 16}};
      for (int[] vector : vectors) {
        assertEquals(vector[2], ((Number) Phone.call(car, "headingFromVector", vector[0], vector[1])).intValue());
      }
    }
  }

  @Test
  public void lapsCountAfterTheUntimedFirstCrossingAndTheRaceEndsAfterTheLapSetting() {
    synchronized (Phone.canvas()) {
      // A training on the third circuit: its line runs along the start heading.
      setupRace(0, 1, 3, 2);
      Object player = Phone.car(0);
      int ticks = 0;
      // Ticks until the first crossing, at most 100.
      while (Phone.num(player, "laps") == 0 && ticks++ < 100) {
        update(player, 1);
      }
      assertEquals(1, Phone.num(player, "laps"));
      assertEquals("the first crossing is not timed", 0, Phone.num(player, "totalTicks"));
      int[] lapTicks = new int[3];
      for (int lap = 0; lap < 3; lap++) {
        // Every lap, and all of them together, must finish within 1000 ticks in total.
        while (Phone.num(player, "laps") == lap + 1 && ticks++ < 1000) {
          update(player, 1);
        }
        assertEquals(lap + 2, Phone.num(player, "laps"));
        // Each crossing moves lapTicks to lastLapTicks and starts it from 0.
        assertEquals("a new lap starts", 0, Phone.num(player, "lapTicks"));
        lapTicks[lap] = Phone.num(player, "lastLapTicks");
      }
      assertEquals("raceLaps + 1 crossings finish", 1, Phone.num(player, "finished"));
      assertEquals(60, Phone.num("Rider.penaltyTicks"));
      // The untimed first crossing adds nothing, so the total is the three laps' sum.
      assertEquals(lapTicks[0] + lapTicks[1] + lapTicks[2], Phone.num(player, "totalTicks"));
      assertEquals(Math.min(lapTicks[0], Math.min(lapTicks[1], lapTicks[2])), Phone.num(player, "bestLapTicks"));
      update(player, 5);
      assertEquals("a finished car's time stops", lapTicks[0] + lapTicks[1] + lapTicks[2], Phone.num(player, "totalTicks"));
    }
  }

  @Test
  public void placesFollowProgressDuringTheRaceAndTotalTimeAtTheEnd() {
    synchronized (Phone.canvas()) {
      setupRace(1, 0, 3, 0);
      // Rows are laps, waypoint and segment; totalTicks falls with the car index, so car 5 has the
      // lowest time.
      int[][] progress = {{2, 1, 5}, {3, 0, 0}, {2, 1, 9}, {2, 2, 0}, {1, 2, 19}, {2, 1, 9}};
      for (int car = 0; car < 6; car++) {
        Phone.set(Phone.car(car), "laps", progress[car][0]);
        Phone.set(Phone.car(car), "waypoint", progress[car][1]);
        Phone.set(Phone.car(car), "segment", progress[car][2]);
        Phone.set(Phone.car(car), "totalTicks", 1000 * (6 - car));
      }
      Phone.set("Rider.placeOrder", new byte[] {0, 1, 2, 3, 4, 5});
      // Mode 1 sorts by progress: car 1 (3 laps) first, then car 3 (waypoint 2), cars 2 and 5
      // level at segment 9 in their earlier order, car 0 (segment 5), and car 4 (1 lap) last.
      Phone.call(rider(), "sortPlaces", (byte) 1);
      assertArrayEquals(new byte[] {1, 3, 2, 5, 0, 4}, (byte[]) Phone.get("Rider.placeOrder"));
      // place is the zero-based position in placeOrder: car 0 is fifth.
      assertEquals(4, Phone.num(Phone.car(0), "place"));

      // A finished car keeps its place, whatever the laps of the cars behind it.
      Phone.set(Phone.car(4), "finished", 1);
      Phone.set("Rider.placeOrder", new byte[] {4, 0, 1, 2, 3, 5});
      Phone.call(rider(), "sortPlaces", (byte) 1);
      assertEquals(4, ((byte[]) Phone.get("Rider.placeOrder"))[0]);

      // Mode 0 sorts by totalTicks, here 1000 for car 5 up to 6000 for car 0.
      Phone.call(rider(), "sortPlaces", (byte) 0);
      assertArrayEquals(new byte[] {5, 4, 3, 2, 1, 0}, (byte[]) Phone.get("Rider.placeOrder"));
    }
  }

  @Test
  public void standingsOrderByPointsAndBreakTiesOnTheLastWinnerOfTheRidersInTheSlots() {
    synchronized (Phone.canvas()) {
      // Riders 0 and 3 are level; rider 0 won the last race.
      int[] points = {10, 18, 5, 10, 2, 0};
      for (int car = 0; car < 6; car++) {
        Phone.set(Phone.car(car), "points", points[car]);
        Phone.set(Phone.car(car), "progress", car == 0 ? 1 : 0);
      }
      Phone.set("Rider.riderCount", 6);
      Phone.set("Rider.pointsOrder", new byte[] {3, 0, 1, 2, 4, 5});
      Phone.call(rider(), "sortByPoints");
      // 18 puts rider 1 first, and rider 0 goes ahead of rider 3 at 10 through its progress of 1.
      assertArrayEquals(new byte[] {1, 0, 3, 2, 4, 5}, (byte[]) Phone.get("Rider.pointsOrder"));
    }
  }

  @Test
  public void aCloseContactKnocksTheCarBehindBackAndAFastOneSpinsBoth() {
    synchronized (Phone.canvas()) {
      setupRace(1, 0, 3, 0);
      Object behind = Phone.car(0);
      Object ahead = Phone.car(1);
      place(0, 2000, 1000);
      place(1, 2003, 1000);
      Phone.set(behind, "place", 1);
      Phone.set(ahead, "place", 0);
      Phone.set(behind, "angle", 12);
      Phone.set(behind, "speed", 1600);
      Phone.set(ahead, "speed", 1600);
      Phone.call(rider(), "resolveCollisions");
      // Squared distance 9: pushed (100 - 9) / 10 * 128 back along its heading, 9 px.
      assertEquals(2000 - 9, Phone.num(behind, "posX") >> 16);
      // The car behind loses a third of its speed: 1600 * 2 / 3 = 1066; the car ahead is left
      // alone.
      assertEquals(1600 * 2 / 3, Phone.num(behind, "speed"));
      assertEquals(2003, Phone.num(ahead, "posX") >> 16);
      assertEquals(1600, Phone.num(ahead, "speed"));
      assertEquals(0, Phone.num(behind, "turning"));

      place(0, 2000, 1000);
      // Speeds 2100 and 1100 instead of 1600 for both make the contact fast enough to spin both
      // cars.
      Phone.set(behind, "speed", 2100);
      Phone.set(ahead, "speed", 1100);
      Phone.call(rider(), "resolveCollisions");
      assertEquals(1, Phone.num(behind, "turning"));
      assertEquals(1, Phone.num(ahead, "turning"));
      assertEquals(2100 * 2 / 3, Phone.num(behind, "speed"));
      // The car ahead is pushed to 1100 * 4 / 3 = 1466, while the car behind drops to 1400.
      assertEquals(1100 * 4 / 3, Phone.num(ahead, "speed"));
    }
  }

  /** A training on the third circuit, with one surface code everywhere. */
  private static void trainOnSurface(int code) {
    setupRace(0, 1, 3, 2);
    // Every cell of the blank map is block 0: its 16 attributes set the surface everywhere.
    short[] tileAttrs = (short[]) Phone.get("RaceCanvas.tileAttrs");
    // Only the first 16 entries are overwritten, the attributes of block 0.
    for (int i = 0; i < 16; i++) {
      tileAttrs[i] = (short) code;
    }
  }

  @Test
  public void aWallBouncesTheCarAndARoughSurfaceSpinsIt() {
    synchronized (Phone.canvas()) {
      Object player = Phone.car(0);
      trainOnSurface(3);
      int speed = Phone.num(player, "speed");
      // The third circuit's start heading is 16.
      assertEquals(16, Phone.num(player, "angle"));
      update(player, 1);
      assertEquals(1, Phone.num(player, "turning"));
      assertEquals("the bounce heading of wall 3", 15, Phone.num(player, "angle"));
      // A wall hit costs a third of the speed and 70 more.
      assertEquals(speed * 2 / 3 - 70, Phone.num(player, "speed"));

      trainOnSurface(2);
      Phone.set(player, "speed", Phone.num(player, "maxSpeed"));
      // 52 is '4', held so the car steers on the rough surface.
      Phone.set("RaceCanvas.lastKey", 52);
      update(player, 2);
      assertEquals(0, Phone.num(player, "turning"));
      update(player, 1);
      assertEquals("steering fast on the third tick", 1, Phone.num(player, "turning"));
      assertEquals(2, Phone.num(player, "turnSide"));

      trainOnSurface(2);
      Phone.set("RaceCanvas.lastKey", 0);
      update(player, 6);
      assertEquals(0, Phone.num(player, "turning"));
      // Without steering, speed settles at 1024 on the rough surface before it spins.
      assertEquals(1024, Phone.num(player, "speed"));
      update(player, 1);
      assertEquals("otherwise on the seventh", 1, Phone.num(player, "turning"));
      setupRace(0, 1, 3, 2);
    }
  }

  @Test
  public void unfinishedCarsAreChargedWhenTheRaceEndsAndTheChampionshipAwardsPoints() {
    synchronized (Phone.canvas()) {
      setupRace(2, 0, 3, 0);
      int[] totals = {50000, 40000, 60000, 60000, 60000, 60000};
      for (int car = 0; car < 6; car++) {
        Phone.set(Phone.car(car), "finished", car < 2 ? 1 : 0);
        Phone.set(Phone.car(car), "totalTicks", totals[car]);
        Phone.set(Phone.car(car), "points", 0);
      }
      Phone.set("Rider.penaltyTicks", 1);
      Phone.call(Phone.canvas(), "updateRace");
      assertEquals("the results", 9, Phone.num("canvas.nextState"));
      Phone.set("canvas.nextState", 0);
      for (int car = 0; car < 6; car++) {
        int charge = Phone.num(Phone.car(car), "totalTicks") - totals[car];
        if (car < 2) {
          assertEquals(0, charge);
        } else {
          charge -= Phone.num(Phone.car(car), "lapTicks");
          assertTrue("charge " + charge, charge >= 0 && charge <= 5000 && charge % 100 == 0);
        }
      }
      byte[] order = (byte[]) Phone.get("Rider.placeOrder");
      assertEquals(1, order[0]);
      assertEquals(0, order[1]);
      byte[] placePoints = (byte[]) Phone.get("GameConstants.placePoints");
      for (int place = 0; place < 6; place++) {
        assertEquals(placePoints[place], Phone.num(Phone.car(order[place]), "points"));
      }
      assertEquals("the winner's count", 1, Phone.num(Phone.car(1), "progress"));

      // A qualifying awards nothing.
      setupRace(2, 1, 3, 0);
      Phone.set("Rider.penaltyTicks", 1);
      Phone.call(Phone.canvas(), "updateRace");
      Phone.set("canvas.nextState", 0);
      assertEquals(10, Phone.num(Phone.car(1), "points"));
    }
  }

  private static Object sheet(byte[] data, int frames, int skip, byte[] palettes, boolean[] transparent,
      int format, short[] sizes) throws Exception {
    // A stream may hand over fewer bytes than asked: this one gives one byte a read or a skip.
    InputStream trickle = new ByteArrayInputStream(data) {
      // The read and skip overrides make the sheet loop until it has every byte it asked for.
      @Override
      public synchronized int read(byte[] bytes, int offset, int length) {
        return super.read(bytes, offset, Math.min(length, 1));
      }

      @Override
      public synchronized long skip(long count) {
        return super.skip(Math.min(count, 1));
      }
    };
    // Arguments: stream, null, frame count, frames to skip, palette per frame, transparency per
    // frame, format and width/height pairs.
    Constructor<?> constructor = Phone.type("SpriteSheet").getConstructors()[0];
    return constructor.newInstance(trickle, null, (short) frames, (short) skip, palettes, transparent,
        (byte) format, sizes);
  }

  private static short[] decode(Object sheet, int frame, int length) {
    short[] pixels = new short[length];
    // decodeFrame fills the given array and takes the frame index as a byte.
    Phone.call(sheet, "decodeFrame", pixels, (byte) frame);
    return pixels;
  }

  @Test
  public void spriteSheetsDecodeTwoThreeAndFourBitPixelsAndSkipFrames() throws Exception {
    synchronized (Phone.canvas()) {
      short[] palettes = (short[]) Phone.get("RaceCanvas.palettes");
      // Each palette entry's value is its own index, so a decoded pixel shows palette * 16 +
      // colour index.
      short[] numbered = new short[512];
      for (int i = 0; i < numbered.length; i++) {
        numbered[i] = (short) i;
      }
      Phone.set("RaceCanvas.palettes", numbered);
      try {
        boolean[] opaque = {false};
        // Format 8 packs 2 bits a pixel: 0x1b is 00 01 10 11, so 0 to 3, plus palette 2 * 16,
        // gives 32 to 35.
        Object twoBits = sheet(new byte[] {0x1b}, 1, 0, new byte[] {2}, opaque, 8, new short[] {4, 1});
        assertArrayEquals(new short[] {32, 33, 34, 35}, decode(twoBits, 0, 4));
        // Format 9 packs 3 bits a pixel across bytes: 00000101 00111001 01110111 reads 000 001 010
        // 011 100 101 110 111, 0 to 7.
        Object threeBits = sheet(new byte[] {0x05, 0x39, 0x77}, 1, 0, new byte[] {0}, opaque, 9,
            new short[] {8, 1});
        assertArrayEquals(new short[] {0, 1, 2, 3, 4, 5, 6, 7}, decode(threeBits, 0, 8));
        // Format 10 packs 4 bits, high nibble first: 0xf1 gives 15 then 1.
        Object fourBits = sheet(new byte[] {(byte) 0xf1}, 1, 0, new byte[] {0}, opaque, 10, new short[] {2, 1});
        assertArrayEquals(new short[] {15, 1}, decode(fourBits, 0, 2));

        // Frame 0 (two bytes) is skipped; the per-frame sizes and palettes move with the frames.
        Object skipped = sheet(new byte[] {0x11, 0x11, 0x23, 0x45, 0x67}, 2, 1, new byte[] {0, 1, 2},
            new boolean[] {false, true, false}, 10, new short[] {4, 1, 4, 1, 2, 1});
        assertArrayEquals(new short[] {4, 1, 2, 1}, (short[]) Phone.get(skipped, "dimensions"));
        // Decoding starts at byte 2: 0x23 0x45 with palette 1 gives 16 + 2 through 16 + 5.
        assertArrayEquals(new short[] {18, 19, 20, 21}, decode(skipped, 0, 4));
        // The second frame kept uses palette 2 and 2 by 1 pixels: 0x67 gives 32 + 6 and 32 + 7.
        assertArrayEquals(new short[] {38, 39}, decode(skipped, 1, 2));
        assertTrue(((boolean[]) Phone.get(skipped, "transparent"))[0]);

        // Kept as decoded rows, and drawn into an image, two rows of four pixels each.
        byte[] rows = {0x12, 0x34, 0x56, 0x78};
        Object decoded = sheet(rows, 1, 0, new byte[] {0}, opaque, 18, new short[] {4, 2});
        // Format 18 keeps each frame as a short array with one entry per pixel, here 1 to 8.
        assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6, 7, 8}, ((short[][]) Phone.get(decoded, "frames"))[0]);
        // Format 2 builds Image objects instead; the same four bytes fill a 4 by 2 image.
        Image image = ((Image[]) Phone.get(sheet(rows, 1, 0, new byte[] {0}, opaque, 2, new short[] {4, 2}), "images"))[0];
        int[] argb = new int[8];
        image.getRGB(argb, 0, 4, 0, 0, 4, 2);
        for (int i = 0; i < 8; i++) {
          // Palette entry i + 1 comes out as opaque 0xff000000 | (i + 1) * 0x11, so entry 3 gives
          // 0xff000033.
          assertEquals("opaque colour " + (i + 1), 0xff000000 | (i + 1) * 0x11, argb[i]);
        }
      } finally {
        // Restored in finally, since every later test and frame reads these palettes.
        Phone.set("RaceCanvas.palettes", palettes);
      }
    }
  }

  @Test
  public void setupRaceSetsLapsSpreadRidersAndTurnScaleByMode() {
    synchronized (Phone.canvas()) {
      // gameMode, playerMode, lap setting, tyres -> raceLaps, spread, riderCount, boostScale
      int[][] cases = {
        {0, 1, 3, 2, 3, 8, 1, 29},
        {1, 0, 5, 2, 5, 4, 6, 31},
        {2, 1, 7, 1, 1, 8, 6, 30},
        {2, 0, 5, 2, 5, 4, 6, 30},
        {2, 0, 7, 1, 7, 2, 6, 31},
      };
      for (int[] setting : cases) {
        Phone.set("Rider.tyres", setting[3]);
        // The third case shows a qualifying racing one lap whatever the lap setting.
        setupRace(setting[0], setting[1], setting[2], 0);
        String name = "mode " + setting[0] + "/" + setting[1] + ", " + setting[2] + " laps, tyres " + setting[3];
        assertEquals(name, setting[4], Phone.num("RaceCanvas.raceLaps"));
        assertEquals(name, setting[5], Phone.num("Rider.spread"));
        assertEquals(name, setting[6], Phone.num("Rider.riderCount"));
        assertEquals(name, setting[7], Phone.num("Rider.boostScale"));
      }
      // Tyres go back to 0 so later races start from it.
      Phone.set("Rider.tyres", 0);
    }
  }

  @Test
  public void recordsAreKeptPerLapSettingAndSaved() throws Exception {
    synchronized (Phone.canvas()) {
      int[][] hiScores = MenuTest.hiScores();
      int[] before = hiScores[1].clone();
      setupRace(1, 0, 5, 2);
      Phone.set(Phone.car(0), "totalTicks", before[2]);
      // Equalling a record isn't enough; only a strictly lower total is saved.
      assertFalse((Boolean) Phone.call(Phone.canvas(), "updateRecords"));
      Phone.set(Phone.car(0), "totalTicks", before[2] - 1);
      assertTrue((Boolean) Phone.call(Phone.canvas(), "updateRecords"));
      assertEquals(before[2] - 1, hiScores[1][2]);
      assertEquals(before[1], hiScores[1][1]);
      assertEquals(1, ((byte[]) Phone.get("RaceCanvas.newRecord"))[2]);
      // Row 1 is the 5-lap row, so the saved index is 5 + 2.
      assertEquals(before[2] - 1, MenuTest.storedTimes(MenuTest.storedRecord())[5 + 2]);

      // The championship keeps each circuit's race time and their total, here at 7 laps.
      Phone.set("RaceCanvas.gameMode", 2);
      Phone.set(MenuTest.midlet(), "lapCount", 7);
      int[] sevenLaps = hiScores[2].clone();
      int[] bestTimes = (int[]) Phone.get("canvas.bestTimes");
      // Circuits 0 and 2 improve and circuit 1 is slower, so only 0 and 2 take the new times, and
      // circuit 3 ties.
      int[] change = {-10, 10, -20, 0};
      for (int circuit = 0; circuit < 4; circuit++) {
        bestTimes[circuit] = sevenLaps[circuit] + change[circuit];
      }
      assertTrue((Boolean) Phone.call(Phone.canvas(), "updateRecords"));
      // The total slot takes the sum of this championship's four times, the slower circuit
      // included: -10 + 10 - 20 + 0 = -20.
      assertArrayEquals(new int[] {sevenLaps[0] - 10, sevenLaps[1], sevenLaps[2] - 20, sevenLaps[3],
          sevenLaps[0] + sevenLaps[1] + sevenLaps[2] + sevenLaps[3] - 20}, hiScores[2]);
      // lapCount goes back to the default 3 for the tests that follow.
      Phone.set(MenuTest.midlet(), "lapCount", 3);
    }
  }
}
