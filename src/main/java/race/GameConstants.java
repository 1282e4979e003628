/*
 * Holds the constants shared by the classes that implement this interface: interface text, menu
 * and help labels, mode, state and input-flag codes, and graphics tables. Implementing classes
 * such as MainClass and SpriteSheet use the constants unqualified. Many arrays are parallel
 * per-frame tables, with width/height pairs, palette indices and transparency flags. SpriteSheet
 * reads these together: a single-entry array applies to every frame, and a longer one must have an
 * entry for each frame.
 */
package race;

public interface GameConstants {
  static final String uiStrings[] = { "Resume", "Menu", "Loading", "", "Back", "Erase",
      "Highscores", "Controls", " ", "Ok", "press any key",
      "New Highscore", "Enter your name", "race", "CHOOSE CIRCUIT", "Ok",
      "end", "PITS", "tyres", "Gear Ratio", "aerodinamic", "soft", "medium", 
      "hard", "short", "long", "Modify", "Ok", "load", "RACE",
      "TRAINING", "FAST LAP", "STARTING GRID", "RACE STANDINGS",
      "WORLD  CHAMP. STANDINGS", "pilot", "time", "Pts", "session end",
      "CHAMPIONSHIP FINALS", "Congratulations!", "You've finished", "World Championship",
      "try to improve ", "your position", "you timings", "WC", "fast lap:",
    };
 
  static final String pilotNames[] = {
      "F Alon", "M Shum", "J Momt", "R Bari", "J Tull", "R Shum"};

  static final String menuItems[][] = {
      { "highscores>", "controls>", "play>", "options>", "exit>" },
      { "vibration", "sound", "# laps", "menu>" },
      { "training>", "race>", "championship>", "menu>" }, };

  static final String onOffLabels[] = { " off>", " on>" };
  static final String help[][] = {
    { "CONTROLS", "4 : Left", "6 : Right", "5 : Brake", "7 : Left + Brake",
      "9 : Right + Brake", },
    { "CONTROLS (II)", "gas pedal is", "automatic." , "The number of laps", "can be modified in",
      "the options menu." },
    { "PITS", "Tyres:", "soft=short races", "Gear Ratio:", "short=faster", "long=top speed" },
    {"PITS (II)", "aerodinamic load:", "low=top speed", "high=more grip", ""}
  };

  static final int lineSpacing = 34;
  static final byte MODE_IDLE = 0;
  static final byte MODE_TRAINING = 1;
  static final byte MODE_FASTLAP = 2;
  static final byte MODE_CHAMPIONSHIP = 3;
  static final byte menuStartItems[] = { 2, 0, 1, 0 };
  static final short size = 108;
  static final byte STATE_MENU = 0;
  static final byte STATE_RACE = 1;
  static final byte STATE_RESULTS = 2;
  static final byte STATE_OPTIONS = 4;
  static final long frameDelay = 100;
  static final byte stepSize = (1 << 4);
  static final byte tileSize = (1 << 5);
  
  static final byte FLAG_NOTHING = 0;
  /**
   * Each flag is its own bit, so several can share one byte. For example, FLAG_LEFT | FLAG_BRAKE
   * gives 5, and masking with & recovers each flag.
   */
  static final byte FLAG_LEFT = (1 << 0);
  static final byte FLAG_RIGHT = (1 << 1);
  static final byte FLAG_BRAKE = (1 << 2);
  static final byte FLAG_GAS = (1 << 3);
  static final byte FLAG_BOOST = (1 << 4);

  static final byte N = 0;
  static final byte E = 1;
  static final byte S = 2;
  static final byte W = 3;
  static final byte EDGE_LEFT = 4;
  static final byte EDGE_RIGHT = 5;
  static final byte GEAR_MAX = 7;
  static final byte GEAR_COUNT = 8;
  static final byte GEAR_MIN = 9;
  static final byte SPEED_LIMITER = 10;
  static final byte MAX_BYTE = 127; // The largest Java byte value.

  static final byte TF_LAP_PENALTY = 0;
  static final byte TF_PITSTOP_PENALTY = 1;
  static final byte COMP_DRIVER = 0;
  static final byte COMP_ENGINEER = 1;
  static final boolean allOpaque[] = { false, };
  static final byte backgroundPalette[] = { 5, };

  static final short titleY = 108;
  // width/height pairs of the front-end scenes
  static final short backdropSizes[] = { 128, 28, 88, 16, 32, 32 };
  /**
   * Three palettes and three transparency flags pair with the three width/height pairs. MainClass
   * reads three backdrop frames with format 6. Because 6 & 0x1c is 4, SpriteSheet draws them into
   * Images, and because 6 & 3 is 2, the pixels are packed at 4 bits.
   */
  static final byte backdropPalettes[] = { 0, 1, 2 };
  static final boolean backdropTransparent[] = { true, true, false };
  /**
   * MainClass reads 91 font frames with format 8, so SpriteSheet keeps them as packed pixel data
   * at 2 bits per pixel. Each 8x16 frame therefore takes 128 / 4 = 32 bytes of the file.
   */
  static final byte fontPalette[] = { 4 };
  static final byte backdropFrames = 3;
  static final byte helpPages = 4;
  /**
   * A single pair plus the single entries in fontPalette and allTransparent apply to every font
   * frame.
   */
  static final short fontSizes[] = { 8, 16 };
  static final boolean allTransparent[] = { true };

  static final byte charWidths[] = { 5, 7, 8, 7, 7, 7, 7, 3, 7, 7, 7, 7, 7, 9, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 7, 6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 7, 7, 7, 7, 7, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5, 6, 3, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6 };
  /**
   * MainClass seeds hiScores with (3 + 2 * row) * lapTimes[circuit] when the record store is
   * empty. For example, row 0 of the first circuit gives 3 * 115100 = 345300, and row 2 of the
   * last gives 7 * 541600 = 3791200. The five entries match hiScores' five columns.
   */
  static final int lapTimes[] = { 115100, 146800, 145200, 134500, 541600 }; // base lap time of each circuit
  static final byte sizextext = 5;
  static final byte loadingBarSize[] = { 68, 6 };
  static final byte mainmenu_rows = 8;
  static final byte autoshow = 0;
  /**
   * Six entries, as many as pilotNames.
   */
  static final byte placePoints[] = { 
      10, 8, 6, 5, 4, 3 };
  static final byte carW = 32;
  static final short carH = 10;
  static final short wheelH = 6;

  static final byte footerH = 9;

  /**
   * ssFPU equals FP_ONE_10, and ssHFPU is one and a half times it: 1024 + 512 = 1536.
   */
  static final short ssFPU = 1024;
  static final short ssHFPU = 1536;

  static final byte nFrameCoche = 14;

  static final short carFrameSize = 72;
  static final byte CAM_BEHIND = 0;
  static final byte CAM_FRONT = 1;
  static final byte CAM_INSIDE = 2;
  static final byte CAM_GLOBAL = 3;
  static final byte CAM_SKY = 4;
  static final byte CAM_SIZE = 6;
  static final byte GLOBAL_LEVEL_MIN = 0;
  static final byte GLOBAL_LEVEL_MAX = 1;

  /**
   * tileNone is derived, so with 18 tiles it is 17, the last tile index. bank4bitPalettes and
   * bank4bitSizes hold one entry or pair per tile and must grow with nTiles.
   */
  static final byte nTiles = 18;
  static final byte tileNone = (nTiles - 1);
  /**
   * SpriteSheet multiplies a palette value by 16 to find its colours in the 32 * 16 palette table.
   * Each value must therefore stay in the range 0 to 31: here 19 reads entries 304 to 319, and 22
   * reads entries 352 to 367.
   */
  static final byte bank4bitPalettes[] = { 19, 19, 19, 19, 19, 19,
    19, 19, 19, 19, 19, 19,
    19, 19, 19, 19, 19, 22 };
  
  /**
   * 18 width/height pairs, the same count as nTiles and as the entries in bank4bitPalettes,
   * bank3bitPalettes and bank3bitTransparent.
   */
  static final short bank4bitSizes[] = {
    16, 16,
    16, 16,
    16, 16,
    16, 16,
    16, 16,
    16, 14,
    16, 14,
    16, 14,
    16, 14,
    16, 14,
    16, 13,
    16, 12,
    16, 11,
    16, 9,
    16, 11,
    16, 12,
    16, 14,
    128, 8
  };
  static final byte rivalPalette[] = { 20 };
  static final byte adSlots = 5;
  static final byte adStep = 8;
  static final byte t1 = 1;
  static final byte nCortaAds = 5;
  static final byte adSeqBase = 6;
  
  /**
   * These palettes line up with the 18 size pairs and 18 transparency flags below. SpriteSheet
   * copies all three from index indexBegin when frames are skipped, so removing an entry from only
   * one table shifts every later frame.
   */
  static final byte bank3bitPalettes[] = { 23, 25, 25, 25, 25, 28, 30, 31,
      24, 24, 24, 24, 24, 24, 24, 24, 24, 24 };
  static final short bank3bitSizes[] = { 88, 8, 8, 8,  8, 8, 8, 8,
      8, 8, 16, 16,
      8, 8, 8, 8, 8, 13, 8, 13, 8, 13, 8, 13, 8, 13, 8, 13, 8, 13, 8, 13, 8, 13, 8, 13  };

  static final boolean bank3bitTransparent[] = { false,
      true,
      true,
      true,
      true,
      true,
      false,
      false,
      false,
      false,
      false,
      false, false, false, false, false, false, false,
  };

  static final short adPanelW = 16;
  static final short adPanelH = 12;
  static final short adAreaW = 96;
  static final short adAreaH = 64;

  static final byte boxesPalette[] = { 29 }; 
  static final short ssFHAD = 24;
  static final byte circuitPalette[] = { 21 }; 
  static final short billboardW = 16;
  static final byte flagPalette[] = { 27 }; 

  static final short cameraDirection = 112;

  static final short ALTURA_MODELO_CAM_BEHIND = 48;

  static final byte panelPalette[] = { 26 };
  
  static final byte BORDE_PANEL_HUD = 16;

  static final byte TAMANYO_FONT_MAPS = 12;

  static final short screenW = 128;
  static final short screenH = 96;
  static final short horizonY = 32;
  /**
   * roadWidth is twice roadHalfWidth and screenHalfW is half of screenW. Neither pair is computed
   * from the other, so changing one value means changing its partner by hand.
   */
  static final short roadHalfWidth = 108;
  static final short roadWidth = 216;
  static final short screenHalfW = 64;

  static final byte POS_FONT = 6;
  static final short CAM_STAB_HUD = 256;
  static final short hudBaseY = 103;
  static final int COLOR_HUE_DEEP = 4;
  static final int COLOR_HUE_DARK = 4;
  static final byte COLOR_VALUE_FINE = 2;

  static final int cellW = 32;
  static final int cellH = 32;
  static final int viewRange = 64;
  static final int viewStep = 32;
  /**
   * FP_ONE_27 is twice FP_ONE_26, and FP_ONE_11 is twice FP_ONE_10.
   */
  static final int FP_ONE_26 = 67108864; // 1 << 26
  static final int FP_ONE_10 = 1024; // 1 << 10
  static final int FP_ONE_27 = 134217728; // 1 << 27
  static final int FP_ONE_11 = 2048; // 1 << 11

  static final byte trackSeams[] = { 2, 1, 0, 5, 1, 1, 1, 5, -2, 1, 2, 3, -1, 1, 1, 3 };
  static final byte paramsPerOpponent = 4;
  /**
   * The three spacing values keep minGap < gridSpacing < maxGap, that is 2 < 20 < 35.
   */
  static final byte minGap = 2;
  static final byte gridSpacing = 20;
  static final byte maxGap = 35;
}
