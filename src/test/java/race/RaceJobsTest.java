/*
 * Runs three jobs from the main menu and back through key presses: a training, a single race and
 * the pause menu. @Before waits for the main menu with play> selected, so each test must end there
 * for the next one. choose and pickSecondCircuit share the menu walk. driveToResults lets
 * Phone.drive steer the player until the results screen can take keys; ChampionshipTest uses it
 * too.
 */
package race;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Training, a single race and the pause menu, each from the main menu back to it. */
public class RaceJobsTest {
  @BeforeClass
  public static void startMidlet() {
    Phone.start();
  }

  @Before
  public void atMainMenu() {
    // menuMode 1 and menuId 0 mark the main menu, not the score list or a submenu, and frameTick >
    // 2 lets the menu take keys.
    Phone.waitFor("the main menu", 20, () -> Phone.num("canvas.state") == 1
        && Phone.num("canvas.menuMode") == 1 && Phone.num("canvas.menuId") == 0
        && Phone.num("canvas.frameTick") > 2);
    assertEquals("play>", MenuTest.menuItem());
  }

  /** From the main menu, through the play menu to the circuit list of one mode. */
  private static void choose(String mode) {
    Phone.press(Phone.LEFT_SOFT);
    // Steps with 4 until the named item is selected; the mode must exist in the play menu.
    while (!MenuTest.menuItem().equals(mode)) {
      Phone.press('4');
    }
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("the circuit list", 5, () -> Phone.num("canvas.state") == 3);
  }

  /** Picks the second circuit in the circuit list, with 8 and 2. */
  private static void pickSecondCircuit() {
    // Any starting choice is brought to 0 with 8 first.
    while (Phone.num("canvas.trackChoice") != 0) {
      Phone.press('8');
    }
    // From 0, 2 wraps to 3, the last circuit of four, and 8 twice wraps 3 → 0 → 1, so both wraps
    // are checked.
    Phone.press('2');
    assertEquals(3, Phone.num("canvas.trackChoice"));
    Phone.press('8');
    Phone.press('8');
    assertEquals(1, Phone.num("canvas.trackChoice"));
  }

  static void driveToResults() {
    // Up to 150 seconds of driving until state 9, the results.
    Phone.drive("the results", 150, () -> Phone.num("canvas.state") == 9);
    // The results take no key in their first two ticks.
    Phone.waitFor("the results", 2, () -> Phone.num("canvas.frameTick") > 1);
  }

  @Test
  public void trainingRacesOneCarOverTheLapsOfTheChosenCircuitWithThePitSettings() {
    choose("training>");
    pickSecondCircuit();
    Phone.press(Phone.LEFT_SOFT);
    assertEquals("the pits", 5, Phone.num("canvas.state"));
    // In the pits RIGHT_SOFT changes the selected setting and 8 moves to the next one: tyres, gear
    // ratio, aero.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.press('8');
    Phone.press(Phone.RIGHT_SOFT);
    Phone.press('8');
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals("tyres medium", 1, Phone.num("Rider.tyres"));
    assertEquals("gear ratio short", 0, Phone.num("Rider.gearRatio"));
    assertEquals("aero 75 %", 2, Phone.num("Rider.aeroLoad"));
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(4, Phone.num("canvas.state"));
    assertEquals(1, Phone.num("RaceCanvas.selectedTrack"));
    assertEquals(1, Phone.num("Rider.riderCount"));
    assertEquals(3, Phone.num("RaceCanvas.raceLaps"));
    Object player = Phone.car(0);
    // The short gear ratio's top speed 2152, at 75 % aero 29/30 of it.
    assertEquals(2152 * 29 / 30, Phone.num(player, "maxSpeed"));

    driveToResults();
    // laps counts crossings of the line: the untimed one at the start plus three timed laps.
    assertEquals("the untimed first crossing and three laps", 4, Phone.num(player, "laps"));
    int best = Phone.num(player, "bestLapTicks");
    // Three laps each at least as long as the best lap add up to at least best * 3.
    assertTrue(best > 0 && best * 3 <= Phone.num(player, "totalTicks"));
    Phone.press('5');
    Phone.waitFor("the menu", 5, () -> Phone.num("canvas.state") == 1);
  }

  @Test
  public void raceStartsThePlayerLastAndEndsWithStandingsAndANewRecord() throws Exception {
    choose("race>");
    pickSecondCircuit();
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(4, Phone.num("canvas.state"));
    assertEquals(6, Phone.num("Rider.riderCount"));
    // The player, car 0, starts last on the grid and cars 1 to 5 ahead of it.
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 0}, (byte[]) Phone.get("Rider.placeOrder"));
    int track = Phone.num("RaceCanvas.selectedTrack");

    driveToResults();
    assertEquals(1, Phone.num(Phone.car(0), "finished"));
    byte[] order = (byte[]) Phone.get("Rider.placeOrder");
    // Places must rise by total time: each place's totalTicks is no more than the next one's.
    for (int place = 1; place < 6; place++) {
      assertTrue(Phone.num(Phone.car(order[place - 1]), "totalTicks")
          <= Phone.num(Phone.car(order[place]), "totalTicks"));
    }
    int total = Phone.num(Phone.car(0), "totalTicks");
    Phone.press('5');
    Phone.waitFor("the menu", 5, () -> Phone.num("canvas.state") == 1);
    assertEquals("the score list", 0, Phone.num("canvas.menuMode"));
    // startParam 0 means the score list opened after a new record, while the menu opens it with 1.
    assertEquals("marked as new", 0, Phone.num("canvas.startParam"));
    assertEquals(1, ((byte[]) Phone.get("RaceCanvas.newRecord"))[track]);
    // Row 0 is the three-lap row, and with the default setting the player's total becomes the
    // record.
    assertEquals(total, MenuTest.hiScores()[0][track]);
    assertEquals(total, MenuTest.storedTimes(MenuTest.storedRecord())[track]);
    // RIGHT_SOFT leaves the score list for the main menu that @Before waits for.
    Phone.press(Phone.RIGHT_SOFT);
  }

  @Test
  public void pauseStopsTheRaceUntilResumeAndMenuLeavesIt() {
    choose("race>");
    Phone.press(Phone.LEFT_SOFT);
    // Waits past frame 40 so the race is running before the pause.
    Phone.waitFor("the start lights", 10, () -> Phone.num("canvas.frameTick") > 40);
    Object player = Phone.car(0);
    Phone.press(Phone.RIGHT_SOFT);
    // RIGHT_SOFT pauses the race; pauseChoice selects Resume or Menu.
    assertNotEquals(0, Phone.num("RaceCanvas.paused"));
    int position = Phone.num(player, "posX");
    int tick = Phone.num("canvas.frameTick");
    Phone.press('8');
    assertEquals("Menu", 1, Phone.num("RaceCanvas.pauseChoice"));
    Phone.press('2');
    assertEquals("Resume", 0, Phone.num("RaceCanvas.pauseChoice"));
    // While the race is paused neither the car nor the frame counter moves.
    assertEquals(position, Phone.num(player, "posX"));
    assertEquals(tick, Phone.num("canvas.frameTick"));
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(0, Phone.num("RaceCanvas.paused"));
    Phone.sleep(300);
    // 300 ms after the resume the car has moved.
    assertNotEquals(position, Phone.num(player, "posX"));

    Object canvas = Phone.canvas();
    // Showing another screen over the canvas pauses the race by itself.
    Phone.display().setCurrent(new Form("another screen"));
    Phone.waitFor("the race to pause", 5, () -> Phone.num("RaceCanvas.paused") != 0);
    Phone.display().setCurrent((Displayable) canvas);
    // 8 selects Menu in the pause menu, and LEFT_SOFT takes it back to the main menu.
    Phone.press('8');
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("the menu", 5, () -> Phone.num("canvas.state") == 1);
    assertEquals("play>", MenuTest.menuItem());
  }
}
