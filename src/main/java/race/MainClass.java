package race;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet class. Keeps the high scores and game options, and loads
 * the sounds, palettes and front-end graphics used throughout the program.
 * Declares the application-management methods.
 */
public class MainClass extends MIDlet implements GameConstants {
  public static MainClass instance;
  private RaceCanvas gameCanvas;
  public static RecordStore recordStore; //persistance feature to store high scores and options
  /**
   * Saved and loaded in row order as 15 ints, row 0 first, so the row and column counts are part
   * of the record layout.
   */
  public static int hiScores[][]; //one row per lap setting, one entry per circuit

  public byte vibrationEnabled, soundEnabled, lapCount;

  static {
    System.gc();
    // Allocated in the static initializer so the array exists before loadHiScores fills it or
    // falls back to defaults.
    hiScores = new int[3][5];
  }

  //main constructor
  public MainClass() {
    instance = this;
  }

  /**
   * Creates game canvas; sets screen to it.
   * (Called when application execution begins)
   */
  public void startApp() {
    // Backlight full on while running; destroyApp sets it back to 0.
    DeviceControl.setLights(0, 100);
    System.gc(); //garbage collection
    // Runs before the canvas is created so the settings, sounds, palettes and sprite sheets it
    // puts on RaceCanvas are already set.
    loadHiScores(); //restores settings
    gameCanvas = new RaceCanvas();
    Display.getDisplay(this).setCurrent(gameCanvas);
  }

  /**
   * Called when application is paused.
   * (Called by a program loader or an external event)
   */
  public void pauseApp() {}

  /**
   * Switches the backlight off.
   * Called when application is being torn down.
   */
  public void destroyApp(boolean unconditional) {
    DeviceControl.setLights(0, 0);
  }

  /**
   * Calls destroyApp on instance, which destroys app,
   * Calls notifyDestroyed() method in MIDlet class.
   * Finally sets instance of MainClass to null.
   */
  public static void quit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    // Cleared last, because the two calls above are made through this reference.
    instance = null;
  }

  /**
   * Saves hi-scores and user settings (vibration, sound, number of laps)
   * to the record store.
   * @param startNew 1 to add a new record, otherwise the first record is overwritten
   */
  public void saveHiScores(byte startNew) {
    // Record layout is 15 ints (60 bytes) then sound, vibration and lap count bytes, 63 bytes in
    // all. loadHiScores reads the same order, so reordering these writes breaks records already
    // stored.
    ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteArrayOut);
    try {
      //there are 3 sets of high scores (one per lap setting), and 5 lap times per set
      for (byte i = 0; i < 3; i++) {
        for (byte j = 0; j < 5; j++) {
          dataOut.writeInt(hiScores[i][j]);
        }
      }
      //and any other settings
      dataOut.writeByte(soundEnabled);
      dataOut.writeByte(vibrationEnabled);
      //save number of laps
      dataOut.writeByte(lapCount);

      // Closing flushes the data stream, so toByteArray below sees every byte written.
      dataOut.close();
      byte[] data = byteArrayOut.toByteArray();
      //(name, create record if necessary)
      recordStore = RecordStore.openRecordStore("HiScore", true);
      if (startNew == 1) {
        recordStore.addRecord(data, 0, data.length);
      } else {
        // Record ID 1 is the first record added to a new store. If it is missing, setRecord throws
        // and the empty catch drops the save.
        recordStore.setRecord(1, data, 0, data.length);
      }
      recordStore.closeRecordStore();
    } catch (Exception ex) {}
  }

  
  /**
   * Loads game settings. Used to get high scores and to grab options from a prior game.
   * Intializes tracker records if no data found in persistant storage.
   * Also creates the sound objects used throughout the game and loads
   * the palettes, the menu backdrop and the font.
   */
  private void loadHiScores() {
    try {
      recordStore = RecordStore.openRecordStore("HiScore", true);
      //if no records are located,
      if (recordStore.getNumRecords() == 0) {
        //initialize tracker records with time for each circuit #laps
        for (byte i = 0; i < 3; i++) {
          for (int k = 0; k < 5; k++) {
           // Default time is (3 + 2 * i) times the circuit's base time, so the multiplier is 3, 5
           // or 7 by row. For example, row 1 on circuit 0 gives 5 * 115100 = 575500.
           hiScores[i][k] = 3 + 2 * i; 
           hiScores[i][k] *= lapTimes[k];
          }
        }
        //and set default values for other settings (vibrate=yes/sound=yes/defaultLapCount=3)
        soundEnabled = 1;
        vibrationEnabled = 1;
        lapCount = 3;
        // Closed before saveHiScores opens the store again. With startNew 1 the first record is
        // added, and it becomes record 1.
        recordStore.closeRecordStore();
        saveHiScores((byte)1);
      } else {
        //else grab values from record store
        byte[] loadedData = recordStore.getRecord(1);
        DataInputStream dataInput =
          new DataInputStream(new ByteArrayInputStream(loadedData));
        for (byte i = 0; i < 3; i++) {
          for (int k = 0; k < 5; k++) {
            hiScores[i][k] = dataInput.readInt();
          }
        }
        soundEnabled = dataInput.readByte();
        vibrationEnabled = dataInput.readByte();
        lapCount = dataInput.readByte();
        dataInput.close();
        recordStore.closeRecordStore();
      }
    } catch (Exception ex) {}

    //create the resource sound objects used throughout game
    byte startSounds[] = new byte[114];
    try {
      DataInputStream tuneInput =
        new DataInputStream(this.getClass().getResourceAsStream("/f1/Resources/tunes.bin"));
      tuneInput.readFully(startSounds);
      RaceCanvas.soundStart = new Sound(startSounds, Sound.FORMAT_TONE);
      byte menuSnd[] = new byte[114];
      tuneInput.readFully(menuSnd);
      RaceCanvas.soundMenu = new Sound(menuSnd, Sound.FORMAT_TONE);
      byte endSnd[] = new byte[36];
      tuneInput.readFully(endSnd);
      RaceCanvas.soundFinish = new Sound(endSnd, Sound.FORMAT_TONE);
      byte resultsSnd[] = new byte[55];
      tuneInput.readFully(resultsSnd);
      RaceCanvas.soundResult = new Sound(resultsSnd, Sound.FORMAT_TONE);
      byte contSnd[] = new byte[44];
      tuneInput.readFully(contSnd);
      RaceCanvas.soundCountdown = new Sound(contSnd, Sound.FORMAT_TONE);
      tuneInput.close();
    } catch (IOException ex) {}
    
    //load the colour palettes (16 colours each)
    try {
      DataInputStream palInput = new DataInputStream(this.getClass().getResourceAsStream("/f1/Resources/paletas.bin"));

      // 32 palettes of 16 colours, 512 shorts read big-endian. SpriteSheet finds a colour at
      // palette * 16 + pixel value, so this must load before the sheets below.
      RaceCanvas.palettes = new short[32 * 16];
      for (int i = 0; i < RaceCanvas.palettes.length; i++) {
        RaceCanvas.palettes[i] = palInput.readShort();
      }
      palInput.close();
      palInput = null;
    } catch (Exception ex) {}
    
    //front-end scenes, drawn into Image objects
    RaceCanvas.backdrop = new SpriteSheet(null, "/f1/Resources/topgam_total.bin", (short) 3, (short) 0,
        backdropPalettes, backdropTransparent, (byte) 6, backdropSizes);
    
    //font, kept as packed pixel data
    RaceCanvas.fontBank = new SpriteSheet(null, "/f1/Resources/typo.bin", (short) 91, (short) 0,
        fontPalette, allTransparent, (byte) 8, fontSizes);
  }
}
