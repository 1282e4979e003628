/*
 * Walks the main menu's jobs in the order a player meets them, all on one running MIDlet. JUnit
 * runs the tests in name order, so test1 to test5 and then test9 each start where the previous one
 * left the menu: on the main menu with play> selected. The @BeforeClass start records the loading
 * steps it sees. The helpers read the high-score table, the single record saved in the record
 * store and the selected menu item; ChampionshipTest, RaceJobsTest and RulesTest use them too.
 * test9 exits the MIDlet, so it has to come last.
 */
package race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, in the order a player meets them, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  /**
   * Each distinct loadStep seen while the state is 2, in order, filled by startMidlet for test1 to
   * check.
   */
  private static final List<Integer> loadSteps = new ArrayList<Integer>();

  @BeforeClass
  public static void startMidlet() {
    Phone.start();
    assertEquals("splash", 7, Phone.num("canvas.state"));
    Phone.waitFor("loading", 10, () -> Phone.num("canvas.state") == 2);
    // Polls every 10 ms and records a step only when it differs from the last one kept, so each
    // step appears once.
    while (Phone.num("canvas.state") == 2) {
      int step = Phone.num("canvas.loadStep");
      // The state changes a moment before setState puts loadStep at 5.
      if (loadSteps.isEmpty() ? step == 5 : loadSteps.get(loadSteps.size() - 1) != step) {
        loadSteps.add(step);
      }
      Phone.sleep(10);
    }
    Phone.waitFor("the menu bar", 5, () -> Phone.num("canvas.frameTick") > 2);
  }

  static int[][] hiScores() {
    // Rows are the lap settings 3, 5 and 7, and columns are five slots: four circuits and the
    // championship total.
    return (int[][]) Phone.get("MainClass.hiScores");
  }

  static Object midlet() {
    return Phone.get("MainClass.instance");
  }

  static byte[] storedRecord() throws Exception {
    // false: the store must already exist, and the game writes it at start, as test1 checks.
    RecordStore store = RecordStore.openRecordStore("HiScore", false);
    try {
      // The game keeps exactly one record, always at id 1.
      assertEquals(1, store.getNumRecords());
      return store.getRecord(1);
    } finally {
      // Closed in finally so the store is released even when the count check fails.
      store.closeRecordStore();
    }
  }

  /**
   * Reads the first 60 bytes as 15 big-endian ints, row by row: index row * 5 + slot, so the 5-lap
   * third circuit is index 7.
   */
  static int[] storedTimes(byte[] record) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
    int[] times = new int[15];
    for (int i = 0; i < 15; i++) {
      times[i] = in.readInt();
    }
    return times;
  }

  static String menuItem() {
    String[][] items = (String[][]) Phone.get("GameConstants.menuItems");
    // The item under the cursor: menuId picks the menu and menuIndex the item within it.
    return items[Phone.num("canvas.menuId")][Phone.num("canvas.menuIndex")];
  }

  @Test
  public void test1StartShowsSplashLoadingAndMenuAndWritesDefaults() throws Exception {
    // The loading steps count down from 5 to 0.
    assertEquals(Arrays.asList(5, 4, 3, 2, 1, 0), loadSteps);
    assertEquals(1, Phone.num("canvas.state"));
    assertEquals(1, Phone.num("canvas.menuMode"));
    assertEquals("play>", menuItem());
    assertEquals(3, Phone.num(midlet(), "lapCount"));
    assertEquals(1, Phone.num(midlet(), "soundEnabled"));
    assertEquals(1, Phone.num(midlet(), "vibrationEnabled"));
    int[] lapTimes = (int[]) Phone.get("GameConstants.lapTimes");
    byte[] record = storedRecord();
    // 15 ints take 60 bytes, and three more bytes hold the options.
    assertEquals(63, record.length);
    for (int row = 0; row < 3; row++) {
      for (int circuit = 0; circuit < 5; circuit++) {
        // Defaults are laps times the per-circuit lap time, with laps 3, 5, 7 for rows 0 to 2; for
        // example row 1, slot 2 is 5 * lapTimes[2].
        assertEquals((3 + 2 * row) * lapTimes[circuit], hiScores()[row][circuit]);
        assertEquals(hiScores()[row][circuit], storedTimes(record)[row * 5 + circuit]);
      }
    }
    // Bytes 60, 61 and 62 hold sound, vibration and the lap count, here the defaults 1, 1 and 3.
    assertEquals(Arrays.asList(1, 1, 3), Arrays.asList((int) record[60], (int) record[61], (int) record[62]));
    assertNotNull("the sprite sheets are loaded", Phone.get("RaceCanvas.imageBank4bitB"));
  }

  @Test
  public void test2OptionsToggleAndStepLapsAndAreSavedAndLoaded() throws Exception {
    Phone.press('6');
    assertEquals("options>", menuItem());
    Phone.press(Phone.LEFT_SOFT);
    assertEquals("vibration", menuItem());
    // On an option, either soft key toggles it: LEFT_SOFT switches vibration off here, and
    // RIGHT_SOFT switches sound off below.
    Phone.press(Phone.LEFT_SOFT);
    Phone.press('6');
    assertEquals("sound", menuItem());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.press('6');
    String menuText = (String) Phone.get("canvas.menuText");
    assertTrue(menuText, menuText.startsWith("vibration off>sound off># laps 3>menu>"));
    List<String> laps = new ArrayList<String>();
    // Each LEFT_SOFT steps the lap setting 3, 5, 7 and back to 3, so four presses read 5, 7, 3, 5.
    // The digit after "# laps " is read as a single character.
    for (int i = 0; i < 4; i++) {
      Phone.press(Phone.LEFT_SOFT);
      laps.add(((String) Phone.get("canvas.menuText")).split("# laps ")[1].substring(0, 1));
    }
    assertEquals(Arrays.asList("5", "7", "3", "5"), laps);
    // RIGHT acts as 6 and moves to the next item.
    Phone.press(Phone.RIGHT);
    assertEquals("menu>", menuItem());
    Phone.press(Phone.LEFT_SOFT);
    assertEquals("play>", menuItem());

    byte[] record = storedRecord();
    // Leaving the options saves them: sound and vibration 0, laps 5.
    assertEquals(Arrays.asList(0, 0, 5), Arrays.asList((int) record[60], (int) record[61], (int) record[62]));
    // MainClass's own loading reads the options back from the record store.
    Object midlet = midlet();
    // Holding the canvas lock keeps a frame from running between the writes and the reload.
    synchronized (Phone.canvas()) {
      Phone.set(midlet, "soundEnabled", 1);
      Phone.set(midlet, "vibrationEnabled", 1);
      Phone.set(midlet, "lapCount", 7);
      Phone.call(midlet, "loadHiScores");
    }
    // The values just written are replaced by the saved ones, which shows loadHiScores reads bytes
    // 60 to 62.
    assertEquals(0, Phone.num(midlet, "soundEnabled"));
    assertEquals(0, Phone.num(midlet, "vibrationEnabled"));
    assertEquals(5, Phone.num(midlet, "lapCount"));
  }

  @Test
  public void test3HighScoresEraseRestoresDefaultsAndBackReturns() throws Exception {
    int[] lapTimes = (int[]) Phone.get("GameConstants.lapTimes");
    // Two scores and a new-record flag are spoiled so the erase below has something to restore.
    hiScores()[1][2] = 1000;
    hiScores()[2][4] = 2000;
    ((byte[]) Phone.get("RaceCanvas.newRecord"))[2] = 1;
    // From play>, two presses of 4 step back to highscores>.
    Phone.press('4');
    Phone.press('4');
    assertEquals("highscores>", menuItem());
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals("the score list", 0, Phone.num("canvas.menuMode"));
    // startParam 1 marks the list as opened from the menu; RaceJobsTest sees 0 when it opens after
    // a new record.
    assertEquals("opened from the menu, not as a new record", 1, Phone.num("canvas.startParam"));
    // LEFT_SOFT in the score list erases: defaults come back, the flag clears and menuMode stays
    // 0.
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(0, Phone.num("canvas.menuMode"));
    assertEquals(5 * lapTimes[2], hiScores()[1][2]);
    assertEquals(7 * lapTimes[4], hiScores()[2][4]);
    assertEquals(0, ((byte[]) Phone.get("RaceCanvas.newRecord"))[2]);
    int[] stored = storedTimes(storedRecord());
    // The saved record is rewritten too: row 1 starts at index 5 and row 2 at index 10.
    assertEquals(5 * lapTimes[2], stored[5 + 2]);
    assertEquals(7 * lapTimes[4], stored[10 + 4]);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(1, Phone.num("canvas.menuMode"));
    assertEquals("play>", menuItem());
  }

  @Test
  public void test4ControlsPageThroughFourHelpPages() {
    Phone.press('4');
    assertEquals("controls>", menuItem());
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(2, Phone.num("canvas.menuMode"));
    List<Integer> pages = new ArrayList<Integer>();
    // Page 0 ignores 2 and page 3 ignores 8, so the pages read 0, 1, 2, 3, 3, 2.
    int[] keys = {'2', '8', '8', '8', '8', '2'};
    for (int key : keys) {
      Phone.press(key);
      pages.add(Phone.num("canvas.helpPage"));
    }
    assertEquals(Arrays.asList(0, 1, 2, 3, 3, 2), pages);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(1, Phone.num("canvas.menuMode"));
    assertEquals("play>", menuItem());
  }

  @Test
  public void test5ShowingTheMainMenuClearsThePointsOfAllSixRiders() {
    for (int car = 0; car < 6; car++) {
      Phone.set(Phone.car(car), "points", 7);
    }
    // 4 and then 6 moves away from play> and back; the points of all six riders must then read 0.
    Phone.press('4');
    Phone.press('6');
    assertEquals("play>", menuItem());
    for (int car = 0; car < 6; car++) {
      assertEquals("points of rider " + car, 0, Phone.num(Phone.car(car), "points"));
    }
  }

  @Test
  public void test9ExitDestroysTheMidletAndStopsTheFrames() {
    Phone.press('6');
    Phone.press('6');
    assertEquals("exit>", menuItem());
    Phone.press(Phone.LEFT_SOFT);
    // Exiting clears MainClass.instance.
    assertNull(midlet());
    int tick = Phone.num("canvas.frameTick");
    // Half a second with no new frameTick shows the frame loop has stopped.
    Phone.sleep(500);
    assertEquals(tick, Phone.num("canvas.frameTick"));
  }
}
