/*
 * Plays a whole four-circuit championship through key presses and checks the game's bookkeeping
 * against a tally kept here. Each circuit runs the same loop: a one-lap qualifying whose times set
 * the grid, a three-lap race, then points by finishing place and the standings screen. After the
 * fourth circuit the finals and the records screen follow. The checks read the game's static and
 * canvas fields through Phone while the MIDlet keeps running. The records check uses record-store
 * row 0, the three-lap row, which is the default lap setting.
 */
package race;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The four-circuit championship, from the main menu to the finals and the records. */
public class ChampionshipTest {
  /**
   * Every screen change in the loop goes through here: a new screen ignores keys in its first
   * ticks, so the press of 5 waits until frameTick has passed 1.
   */
  private static void nextScreen() {
    Phone.waitFor("a screen that takes keys", 2, () -> Phone.num("canvas.frameTick") > 1);
    Phone.press('5');
  }

  @Test
  public void fourCircuitsOfQualifyingRaceAndPointsThenTheFinalsAndRecords() throws Exception {
    Phone.start();
    Phone.waitFor("the main menu", 20, () -> Phone.num("canvas.state") == 1
        && Phone.num("canvas.frameTick") > 2);
    // LEFT_SOFT opens the play menu; one press of 6 moves from its first item to championship>,
    // and the second LEFT_SOFT takes it.
    Phone.press(Phone.LEFT_SOFT);
    Phone.press('6');
    assertEquals("championship>", MenuTest.menuItem());
    Phone.press(Phone.LEFT_SOFT);
    // Indexed by finishing place; points[] below keeps, by car index, what the game should have
    // awarded so far.
    byte[] placePoints = (byte[]) Phone.get("GameConstants.placePoints");
    int[] points = new int[6];
    for (int circuit = 0; circuit < 4; circuit++) {
      Phone.waitFor("the circuit", 10, () -> Phone.num("canvas.state") == 3);
      assertEquals(circuit, Phone.num("RaceCanvas.selectedTrack"));
      Phone.press(Phone.LEFT_SOFT);
      assertEquals("the pits before qualifying", 5, Phone.num("canvas.state"));
      Phone.press(Phone.LEFT_SOFT);
      assertEquals("a one-lap qualifying", 1, Phone.num("RaceCanvas.raceLaps"));
      assertEquals(6, Phone.num("Rider.riderCount"));
      RaceJobsTest.driveToResults();
      // Cloned because the race below reorders the same placeOrder array, and the grid check needs
      // the qualifying order.
      byte[] grid = ((byte[]) Phone.get("Rider.placeOrder")).clone();
      // Qualifying order must rise by total time: each place's totalTicks is no more than the next
      // one's.
      for (int place = 1; place < 6; place++) {
        assertTrue(Phone.num(Phone.car(grid[place - 1]), "totalTicks")
            <= Phone.num(Phone.car(grid[place]), "totalTicks"));
      }

      nextScreen();
      Phone.waitFor("the race", 10, () -> Phone.num("canvas.state") == 3);
      Phone.press(Phone.LEFT_SOFT);
      // Only the qualifying passes through the pits: the LEFT_SOFT here lands straight on state 4.
      assertEquals("the race skips the pits", 4, Phone.num("canvas.state"));
      assertEquals(3, Phone.num("RaceCanvas.raceLaps"));
      // Row circuit holds x,y pairs per grid slot, so slot place has its x at index place * 2;
      // posX is 16.16 fixed point, and >> 16 gives whole pixels.
      short[][] starts = (short[][]) Phone.get("canvas.trackStarts");
      for (int place = 0; place < 6; place++) {
        assertEquals("the qualifying times set the grid", starts[circuit][place * 2],
            Phone.num(Phone.car(grid[place]), "posX") >> 16);
      }
      RaceJobsTest.driveToResults();
      byte[] order = (byte[]) Phone.get("Rider.placeOrder");
      for (int place = 0; place < 6; place++) {
        // For example the winner, order[0], gets placePoints[0] added to its tally.
        points[order[place]] += placePoints[place];
      }
      for (int car = 0; car < 6; car++) {
        assertEquals("points of rider " + car, points[car], Phone.num(Phone.car(car), "points"));
      }
      byte[] standings = (byte[]) Phone.get("Rider.pointsOrder");
      for (int place = 1; place < 6; place++) {
        // pointsOrder must list riders by points, never rising from one place to the next.
        assertTrue(points[standings[place - 1]] >= points[standings[place]]);
      }
      nextScreen();
      assertEquals("the standings", 1, Phone.num("RaceCanvas.subState"));
      nextScreen();
    }
    Phone.waitFor("the finals", 5, () -> Phone.num("canvas.state") == 8);
    byte[] standings = (byte[]) Phone.get("Rider.pointsOrder");
    // playerPlace indexes pointsOrder, and the rider found at that index must be car 0, the
    // player.
    assertEquals(0, standings[Phone.num("canvas.playerPlace")]);
    int[] bestTimes = (int[]) Phone.get("canvas.bestTimes");
    nextScreen();
    Phone.waitFor("the records", 5, () -> Phone.num("canvas.state") == 1);
    assertEquals("the score list", 0, Phone.num("canvas.menuMode"));
    // The tally of finishing records covers the four circuits plus slot 4, the championship total.
    assertArrayEquals(new byte[] {1, 1, 1, 1, 1}, (byte[]) Phone.get("RaceCanvas.newRecord"));
    // Slot 4 must hold the sum of the four circuits' times.
    assertEquals(bestTimes[0] + bestTimes[1] + bestTimes[2] + bestTimes[3], bestTimes[4]);
    int[] stored = MenuTest.storedTimes(MenuTest.storedRecord());
    for (int slot = 0; slot < 5; slot++) {
      // Both the in-memory table and the saved record must carry the new times in row 0.
      assertEquals(bestTimes[slot], MenuTest.hiScores()[0][slot]);
      assertEquals(bestTimes[slot], stored[slot]);
    }
  }
}
