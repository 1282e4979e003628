/*
 * Runs a top-down racing game on a full-screen canvas: run is rescheduled through
 * Display.callSerially each frame, calls updateState for the logic of the current screen and then
 * paints it through renderState, and both of those hold the canvas lock. Screens form a state
 * machine in which setState(127) moves along a fixed flow from splash and loading through the
 * menus, track select and pits to the race, standings and championship end. keyPressed and
 * keyReleased only record lastKey, pressedSoft or nextState, which the next frame consumes. A race
 * is prepared by setupRace, stepped by updateRace and drawn by drawRace, which scrolls the
 * previous frame's track pixels saved in blockPixels and draws only the newly exposed 8x8 tiles.
 * The large static arrays are shared buffers, so blockPixels, trackData and controlPoints hold
 * different data at different times, and their users must run in the order the code calls them.
 */
package race;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Extends the Nokia FullCanvas so the whole screen, soft key rows included, can be drawn, and is
 * itself the Runnable that run hands back to Display.callSerially every frame.
 */
public class RaceCanvas extends FullCanvas implements Runnable, GameConstants
{
    /**
     * Shared generator behind randomBelow, created in initGame; randomBelow can only be used after
     * that.
     */
    public static Random       random;
    public static int          screenWidth2;
    public static int          screenHeight2;
    public static DirectGraphics directGraphics;
    /**
     * Width and height handed to SpriteSheet when decoding a single image row; loadImageRows
     * overwrites entry 0 with the row width, while entry 1 keeps the row height of 1.
     */
    public static short[]      spriteArgs        =
    {
        128, 1
    };
    /**
     * Map of one circuit: 64 rows of 32 bytes, each the unsigned index of the 32x32-pixel block
     * placed there, so the world is 1024 by 2048 pixels. drawScoreList also uses its start as a
     * byte buffer for the flag bitmap, and setupRace reloads the map before each race.
     */
    public static byte[]       trackData         = new byte[2048];
    /**
     * Cells of the 256 track blocks, 16 per block in row order. Each short packs the character
     * index in bits 8 to 15, a 3-bit draw transform in bits 5 to 7 and a shape code in bits 0 to
     * 4; loadBlocks builds it and readTileAttr unpacks it.
     */
    public static short[]      tileAttrs         = new short[4096];
    /**
     * Characters 0 to 63 as images, drawn with Graphics or DirectGraphics.drawImage.
     */
    public static SpriteSheet  charset;
    /**
     * Characters from 64 upward as raw 8x8 pixel frames; drawTiles reads frame tile - 64 for any
     * character index of 64 or more.
     */
    public static SpriteSheet  charsetExtra;
    /**
     * These arrays receive waypointCount * 4 and (waypointCount - 1) * 4 shorts, so waypointCount
     * can be at most 35.
     */
    public static short[]      waypoints         = new short[140];
    /**
     * Bezier control points of the racing line, filled by loadRacingLine. flipBlock and
     * mirrorBlock also use its first 16 entries as scratch, which is why loadTrack builds the
     * blocks before it reads the racing line.
     */
    public static short[]      controlPoints     = new short[140];
    /**
     * 12288 shorts, exactly one 128x96 viewport of 4444 ARGB pixels. At different times it holds
     * the source block cells and track block table during loadBlocks, the last drawn track
     * viewport between race frames, decoded image rows, saved pit marker backgrounds and flag
     * pixels; each user overwrites what the previous one left.
     */
    public static short[]      blockPixels       = new short[12288];
    public static SpriteSheet  backdrop;
    public static Sound        soundStart;
    public static Sound        soundMenu;
    public static Sound        soundCountdown;
    public static Sound        soundFinish;
    public static Sound        soundResult;
    public static short[]      palettes;
    /**
     * 0 while running, -1 while the pause menu is up. While it is nonzero, frameTick does not
     * advance and playSound stays silent.
     */
    public static byte         paused;
    /**
     * Highlighted pause row: 0 for the first row, 1 for the second, which returns to the menus
     * when confirmed.
     */
    public static byte         pauseChoice;
    public static byte         raceLaps;
    public static SpriteSheet  fontBank;
    public static SpriteSheet  tempSprite;
    public static int          resetFlag;
    /**
     * Last pressed key, mapped onto the number key codes 49 to 57. keyReleased clears it, and
     * handlers that act on a press clear it as well, so one press acts only once.
     */
    public static byte         lastKey;
    public static byte         selectedTrack;
    public static byte         gameMode;
    public static byte         playerMode;
    /**
     * Championship step within one track when gameMode is 2 and playerMode 0: 0 while the race
     * result is shown, 1 while the points table is shown.
     */
    public static byte         subState;
    /**
     * Cubic Bezier weights for 20 steps, four 14-bit fixed point values per step, built once by
     * initInterpolation.
     */
    public static int[]        interpTable;
    public static short        waypointCount;
    /**
     * Frames left during which drawHud shows the previous lap time instead of the running one.
     */
    public static short        lapTimeHold;
    /**
     * cars[0] is the car that the camera, the HUD and the pit settings follow.
     */
    public static Rider[]      cars              = new Rider[6];
    public static SpriteSheet  imageBank4bit;
    public static SpriteSheet  imageBank3bit;
    public static SpriteSheet  imageBank4bitB;
    public static SpriteSheet  tileBank3;
    /**
     * Set by setupRace so that the next drawTrack paints every tile instead of scrolling the saved
     * viewport.
     */
    public static boolean      trackDirty;
    /**
     * World pixel at the top-left of the view, before wrapping; drawTrack masks it to the world
     * size.
     */
    public static int          cameraX;
    public static int          cameraY;
    /**
     * Camera position of the previous frame, from which updateCamera gets the per-frame scroll
     * delta.
     */
    public static int          prevCameraX;
    public static int          prevCameraY;
    public static byte[]       arcSin            = new byte[129];
    public static short[]      cosTable          = new short[512];
    /**
     * Current screen, dispatched by updateState and renderState: 7 drawSplash, 2 drawLoading, 1
     * drawMenu, 3 drawTrackSelect, 5 drawPits, 4 drawRace, 9 drawStandings, 8 drawChampionshipEnd.
     */
    private byte               state;
    /**
     * Pending state for the next updateState: 0 means none and 127 means advance along the flow.
     * Queuing the change lets key callbacks request it while the change itself runs inside the
     * locked frame update.
     */
    private byte               nextState;
    /**
     * Counts the loading steps down from 5; the loading bar grows by one fifth per step.
     */
    private byte               loadStep;
    /**
     * Frames since the last state change; setState, startMode, showControls and some handlers
     * reset it, and one-shot drawing and sounds are keyed to ticks 0, 1 and 5.
     */
    private int                frameTick;
    /**
     * Last values drawn on the HUD. drawHud redraws a digit only when it differs, and setupRace
     * sets them to -1 so that every digit is drawn on the first race frame.
     */
    private byte               prevTenths;
    private byte               prevSecTens;
    private byte               prevSecOnes;
    private byte               prevMinutes;
    private byte               prevLap;
    private byte               prevPosition;
    /**
     * Place of the player found in the last drawRanking pass, shown later by drawChampionshipEnd.
     */
    private byte               playerPlace;
    private Font               fontBig;
    private Font               fontSmall;
    /**
     * Joined labels of the current menu, built by setMenu and scrolled by drawMenuBar so that the
     * selected label sits in the centre.
     */
    private String             menuText;
    /**
     * Left x of the menu strip; drawMenuBar recomputes it from the widths every time it redraws.
     */
    private short              menuX;
    private byte               menuIndex;
    private byte               menuId;
    /**
     * Menu screen within state 1: 1 the scrolling item bar, 0 the record list, 2 the help pages.
     */
    private byte               menuMode;
    /**
     * Pixel width of each item label of the current menu, in the same order as
     * GameConstants.menuItems.
     */
    private byte[]             menuWidths;
    /**
     * Pit setting row being edited: 0 changes Rider.tyres, 1 Rider.gearRatio, 2 Rider.aeroLoad.
     */
    private byte               selectedRow;
    /**
     * Chooses the record list title: uiStrings[11] when 0, uiStrings[6] otherwise.
     */
    private byte               startParam;
    private byte               trackChoice;
    /**
     * Pending soft key code, -6 or -7, set by keyPressed and cleared by the handler that consumes
     * it; 0 means none.
     */
    private byte               pressedSoft;
    /**
     * Index into GameConstants.help of the page shown.
     */
    private byte               helpPage;
    /**
     * Set to 1 to redraw the changing part of the track select or pits screen on the next paint;
     * the painter sets it back to 0.
     */
    private byte               redrawFlag;
    /**
     * Side output of readTileAttr and readTileAttrB: the 3-bit transform of the tile just read,
     * used as the index into blendShift.
     */
    private byte               tileAttr;
    /**
     * Destination of the copied old viewport: x in scrollRowOffset and y in scrollColOffset, the
     * latter added to the viewport top at y 32.
     */
    private int                scrollRowOffset;
    private int                scrollColOffset;
    /**
     * Size of the part of the old viewport that is still visible after the scroll: 96 and 128
     * minus the absolute deltas.
     */
    private int                scrollHeight;
    private int                scrollWidth;
    /**
     * Source x and y inside blockPixels where the reused part of the old viewport starts.
     */
    private int                scrollStartX;
    private int                scrollStartY;
    /**
     * Strip of new tile columns: screen x of its first column, number of columns and world x of
     * the first column; the Y fields below do the same for rows.
     */
    private int                tileOffsetX;
    private int                tileCountX;
    private int                tileStartX;
    private int                tileOffsetY;
    private int                tileCountY;
    private int                tileStartY;
    /**
     * Camera movement since the previous frame in pixels; its signs choose the scroll case in
     * drawTrack.
     */
    private int                deltaX;
    private int                deltaY;
    /**
     * Camera position wrapped into the 1024 by 2048 pixel world.
     */
    private int                worldX;
    private int                worldY;
    /**
     * One entry per pit row: the number of blinking markers, then an x and a y for each marker.
     */
    private final byte[][]     menuLayouts       =
    {
        {
            4, 21, 62, 21, 95, 92, 62, 92, 95
        },
        {
            1, 89, 79
        },
        {
            2, 8, 79, 104, 79
        }
    };
    /**
     * Set by setupRace so that drawRace loads the top panel image and its fixed digits only once
     * per race.
     */
    private boolean            firstDraw;
    /**
     * Grid positions per track as six x,y pairs in world pixels. setupRace gives pair i to grid
     * slot i, and pair 5 to every car when all cars share one start point.
     */
    private final short[][]    trackStarts       =
    {
        {
            480, 1668, 536, 1684, 544, 1732, 600, 1748, 608, 1796, 664, 1812
        },

        {
            1384, 1556, 1376, 1604, 1320, 1620, 1312, 1668, 1256, 1684, 1248, 1732
        },

        {
            2280, 1268, 2272, 1316, 2216, 1332, 2208, 1380, 2152, 1396, 2144, 1444
        },

        {
            1352, 1332, 1344, 1380, 1288, 1396, 1280, 1444, 1224, 1460, 1216, 1508
        }
    };
    /**
     * Per-track value passed as the fourth argument of Rider.spawn.
     */
    private final byte[]       lapsPerTrack      =
    {
        24, 16, 16, 16
    };
    /**
     * Maps the 3-bit tile transform to a DirectGraphics manipulation: bit 0 adds FLIP_HORIZONTAL
     * (0x2000), bit 1 FLIP_VERTICAL (0x4000) and bit 2 ROTATE_90 (90). Entry 0 adds nothing, which
     * lets drawTiles use plain Graphics.drawImage.
     */
    private static final short[] blendShift      =
    {
        0x0000, 0x2000, 0x4000, 0x6000, 0x005A, 0x205A, 0x405A, 0x605A
    };
    /**
     * These give source positions for each cell of a 4 by 4 block, read row by row. rotateOrder
     * turns the block a quarter turn, since output row 0 is source column 3. flipOrder flips the
     * block top to bottom, and mirrorOrder mirrors it left to right.
     */
    private final byte[]       rotateOrder       =
    {
        3, 7, 11, 15, 2, 6, 10, 14, 1, 5, 9, 13, 0, 4, 8, 12
    };
    /**
     * Cell order for a top-to-bottom flip of a 4 by 4 block; mirrorOrder below reverses each row
     * instead.
     */
    private final byte[]       flipOrder         =
    {
        12, 13, 14, 15, 8, 9, 10, 11, 4, 5, 6, 7, 0, 1, 2, 3
    };
    private final byte[]       mirrorOrder       =
    {
        3, 2, 1, 0, 7, 6, 5, 4, 11, 10, 9, 8, 15, 14, 13, 12
    };
    /**
     * Start time of the current frame and of the previous one in milliseconds, used by run to
     * space frames.
     */
    private long               startTime;
    private long               lastTime;
    /**
     * Championship time of each track in slots 0 to 3; updateRecords writes their sum into slot 4.
     */
    private static int[]       bestTimes         = new int[5];
    /**
     * 1 where updateRecords set a new record; drawScoreList highlights those rows.
     */
    private static byte[]      newRecord         = new byte[5];
    /**
     * The 16 cells of the block that loadBlocks is building, updated in place by the rotate, flip
     * and mirror steps.
     */
    private short[]            rowBuffer         = new short[16];
    /**
     * Shape code that each shape code (cell bits 0 to 4) becomes when the block is turned, so a
     * shape keeps matching its turned cell; flipShapes and mirrorShapes do the same for flip and
     * mirror. Codes 0, 1, 2, 19 and 20 map to themselves in all three.
     */
    private final byte[]       rotateShapes      =
    {
        0, 1, 2, 7, 8, 9, 10, 4, 3, 6, 5, 15, 16, 17, 18, 12, 11, 14, 13, 19, 20
    };
    private final byte[]       flipShapes        =
    {
        0, 1, 2, 7, 8, 5, 6, 3, 4, 10, 9, 17, 18, 15, 16, 13, 14, 11, 12, 19, 20
    };
    private final byte[]       mirrorShapes      =
    {
        0, 1, 2, 8, 7, 6, 5, 4, 3, 9, 10, 18, 17, 16, 15, 14, 13, 12, 11, 19, 20
    };
    /**
     * New 3-bit transform after a quarter turn, indexed by the old transform.
     */
    private final byte[]       rotateTransforms  =
    {
        4, 6, 5, 7, 3, 1, 2, 0
    };
    /**
     * Extra camera offset set by computeTrackOffset and added to the base 24, so the player's car
     * sits away from the top-left corner of the view.
     */
    private short              scrollOffsetX;
    private short              scrollOffsetY;

    /**
     * initGame starts the frame loop from here; any exception it throws is dropped.
     */
    public RaceCanvas()
    {
        try
        {
            this.initGame();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Plays only when MainClass.instance.soundEnabled is 1, the game is not paused and the
     * sound is in state 1 (stopped). A playing sound is therefore never restarted.
     */
    public static void playSound(final Sound sound, final int loops)
    {
        if (MainClass.instance.soundEnabled == 1 && RaceCanvas.paused == 0 && sound.getState() == 1)
        {
            sound.play(loops);
        }
    }

    /**
     * Gated by MainClass.instance.vibrationEnabled. If the vibrator refuses to start, it is stopped
     * instead.
     */
    public static void vibrate(final int duration)
    {
        if (MainClass.instance.vibrationEnabled == 1)
        {
            try
            {
                DeviceControl.startVibra(100, duration);
            }
            catch (IllegalStateException ex)
            {
                DeviceControl.stopVibra();
            }
        }
    }

    /**
     * One frame: spins until at least 100 ms have passed since the previous frame, so the game
     * runs at no more than 10 frames per second, then updates, paints synchronously through
     * serviceRepaints and queues itself again with callSerially. The loop stops once
     * MainClass.instance is null.
     */
    public void run()
    {
        // Wait until at least 100 ms have passed since the previous frame
        do
        {
            this.startTime = System.currentTimeMillis();
        }
        while (this.startTime - this.lastTime < 100L);
        this.lastTime = this.startTime;
        this.updateState();
        this.repaint();
        this.serviceRepaints();
        if (MainClass.instance != null)
        {
            Display.getDisplay(MainClass.instance)
            .callSerially(this);
        }
    }

    /**
     * Returns a value from 0 to max: a 0..99 random number is divided into bands of width 101 /
     * (max + 1). For max 15 the width is 6, so 0..99 gives 0..16 and the clamp turns 16 into 15;
     * for max 50 the width is 1 and every value from 51 to 99 clamps to 50.
     */
    public static int randomBelow(final int max)
    {
        int value = Math.abs(RaceCanvas.random.nextInt()) % 100 / (101 / (max + 1));
        if (value > max)
        {
            value = max;
        }
        return value;
    }

    /**
     * Runs once from the constructor: creates the six cars, reads the screen size, picks the two
     * fonts, enters splash state 7 and calls run to start the frame loop.
     */
    private void initGame()  throws Exception
    {
        System.gc();
        this.lastTime = System.currentTimeMillis();
        this.startTime = this.lastTime;
        RaceCanvas.random = new Random();
        // The six Rider objects are created once here and are reused for every race.
        for (int i = 0; i < 6; ++i)
        {
            RaceCanvas.cars[i] = new Rider();
        }
        RaceCanvas.resetFlag = 0;
        RaceCanvas.lastKey = 0;
        this.pressedSoft = 0;
        this.frameTick = 0;
        RaceCanvas.paused = 0;
        RaceCanvas.screenWidth2 = this.getWidth();
        RaceCanvas.screenHeight2 = this.getHeight();
        // Font.getFont face 0 and style 1 (system, bold), with size 0 (medium) for fontBig and 8
        // (small) for fontSmall.
        this.fontBig = Font.getFont(0, 1, 0);
        this.fontSmall = Font.getFont(0, 1, 8);
        this.setState((byte)7);
        this.nextState = 0;
        this.trackChoice = 0;
        this.run();
    }

    // Per-frame logic of the current screen state
    private synchronized void updateState()
    {
        // A queued state change takes the whole frame; the new state's logic starts on the next
        // frame with frameTick at 0.
        if (this.nextState != 0)
        {
            this.setState(this.nextState);
            this.nextState = 0;
        }
        else
        {
            // frameTick stops while paused, so the countdown and the one-shot checks resume where
            // they were. If it ever wraps back to 0 it is set to 5000, which keeps the tick 0, 1
            // and 5 actions from firing again.
            if (RaceCanvas.paused == 0)
            {
                ++this.frameTick;
                if (this.frameTick == 0)
                {
                    this.frameTick = 5000;
                }
            }
            // Splash: starts the menu sound on tick 5 and queues the loading state once more than
            // 50 frames have passed and that sound has stopped.
            if (this.state == 7)
            {
                if (this.frameTick == 5)
                {
                    playSound(RaceCanvas.soundMenu, 1);
                }
                if (this.frameTick > 50)
                {
                    final int soundState = RaceCanvas.soundMenu.getState();
                    if (soundState == 1)
                    {
                        this.nextState = 127;
                    }
                }
            }
            else if (this.state == 2)
            {
                // Loading: one loadNextResource step per frame until loadStep reaches 0, then on
                // to the menus; doing one step per frame lets the loading bar repaint between
                // steps.
                if (this.frameTick == 1)
                {
                    playSound(RaceCanvas.soundStart, 1);
                }
                if (this.loadStep != 0)
                {
                    this.loadNextResource();
                }
                else
                {
                    this.nextState = 127;
                }
            }
            else if (this.state == 1)
            {
                this.updateMenuNav();
            }
            else if (this.state == 4)
            {
                // The race logic, and with it the pause key, waits 30 frames, which overlaps the
                // start lights drawn while frameTick is below 34.
                if (this.frameTick > 30)
                {
                    this.togglePause();
                    if (RaceCanvas.paused == 0)
                    {
                        this.updateRace();
                    }

                }
            }
            else if (this.state == 3)
            {
                // Track select: keys 8 and 2 step trackChoice through 0..3 with wrap, but only
                // below gameMode 2, where the championship fixes the track. Soft key -6 confirms
                // at once through setState(127), and -7 queues the return to the menus.
                if (RaceCanvas.lastKey == 56 && RaceCanvas.gameMode < 2)
                {
                    this.redrawFlag = 1;
                    RaceCanvas.lastKey = 0;
                    ++this.trackChoice;
                    if (this.trackChoice == 4)
                    {
                        this.trackChoice = 0;
                    }
                }
                else if (RaceCanvas.lastKey == 50 && RaceCanvas.gameMode < 2)
                {
                    this.redrawFlag = 1;
                    RaceCanvas.lastKey = 0;
                    --this.trackChoice;
                    if (this.trackChoice == -1)
                    {
                        this.trackChoice = 3;
                    }
                }
                else if (this.pressedSoft == -6)
                {
                    if (RaceCanvas.gameMode < 2)
                    {
                        RaceCanvas.selectedTrack = this.trackChoice;
                    }
                    this.pressedSoft = 0;
                    this.setState((byte)127);
                }
                else if (this.pressedSoft == -7)
                {
                    this.pressedSoft = 0;
                    this.nextState = 1;
                }
            }
            else if (this.state == 5)
            {
                // Pits: keys 2 and 8 move selectedRow through 0..2 with wrap and mark the screen
                // for redrawing.
                if (RaceCanvas.lastKey == 50)
                {
                    RaceCanvas.lastKey = 0;
                    --this.selectedRow;
                    if (this.selectedRow < 0)
                    {
                        this.selectedRow = 2;
                    }
                    this.redrawFlag = 1;
                }
                else if (RaceCanvas.lastKey == 56)
                {
                    RaceCanvas.lastKey = 0;
                    ++this.selectedRow;
                    if (this.selectedRow > 2)
                    {
                        this.selectedRow = 0;
                    }
                    this.redrawFlag = 1;
                }
                else if (this.pressedSoft == -6)
                {
                    // Soft key -6 leaves the pits and starts the race through setState(127).
                    this.pressedSoft = 0;
                    this.setState((byte)127);
                }
                else if (this.pressedSoft == -7)
                {
                    this.pressedSoft = 0;
                    // The right soft key cycles the highlighted option: tyres 0..2, gearRatio 0..1
                    // and aeroLoad 0..3.
                    if (this.selectedRow == 0)
                    {
                        ++Rider.tyres;
                        if (Rider.tyres == (byte)3)
                        {
                            Rider.tyres = 0;
                        }
                    }
                    else if (this.selectedRow == 1)
                    {
                        ++Rider.gearRatio;
                        // The & 1 wraps 2 back to 0, so gearRatio alternates between 0 and 1.
                        Rider.gearRatio &= 0x1;
                    }
                    else
                    {
                        ++Rider.aeroLoad;
                        if (Rider.aeroLoad == (byte)4)
                        {
                            Rider.aeroLoad = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * One race step after the start delay: moves every car, sorts places, resolves collisions,
     * runs the race-end countdown and finally moves the camera.
     */
    private void updateRace()
    {
        for (int i = 0; i < Rider.riderCount; ++i)
        {
            RaceCanvas.cars[i].update();
        }
        Rider.sortPlaces((byte)1);
        Rider.resolveCollisions();
        // Rider.penaltyTicks counts down once it is nonzero; when it reaches 0 the race is scored
        // and the standings screen is queued.
        if (Rider.penaltyTicks != 0)
        {
            --Rider.penaltyTicks;
            if (Rider.penaltyTicks == 0)
            {
                for (byte car = 0; car < Rider.riderCount; ++car)
                {
                    if (RaceCanvas.cars[car].finished == 0)
                    {
                        // Cars still running are given a total: their current lap ticks plus 0 to
                        // 5000, because randomBelow(50) returns 0..50 and each step is worth 100.
                        // sortPlaces then runs again with argument 0 to settle the final order.
                        RaceCanvas.cars[car].totalTicks += RaceCanvas.cars[car].lapTicks + RaceCanvas.randomBelow(50) * 100;
                    }
                }
                Rider.sortPlaces((byte)0);
                // Only the gameMode 2 race with playerMode 0 awards wins and points.
                // GameConstants.placePoints is indexed by final place.
                if (RaceCanvas.gameMode == 2 && RaceCanvas.playerMode == 0)
                {
                    // The car in place 0 has its progress count raised by one.
                    ++RaceCanvas.cars[Rider.placeOrder[0]].progress;
                    for (byte place = 0; place < Rider.riderCount; ++place)
                    {
                        RaceCanvas.cars[Rider.placeOrder[place]].points += GameConstants.placePoints[place];
                    }
                    Rider.sortByPoints();
                }
                this.nextState = 9;
            }
        }
        // The camera keeps following during the race-end countdown as well.
        this.updateCamera();
    }

    /**
     * Defaults for a new session: track 0, aeroLoad 1, gearRatio 1, tyres 0, first pit row, no new
     * records and zero points for all six cars. setMenu runs it each time menu 0 is built.
     */
    private void resetRace()
    {
        RaceCanvas.selectedTrack = 0;
        Rider.aeroLoad = 1;
        Rider.gearRatio = 1;
        Rider.tyres = 0;
        this.selectedRow = 0;
        for (byte i = 0; i < 5; ++i)
        {
            RaceCanvas.newRecord[i] = 0;
            RaceCanvas.cars[i].points = 0;
        }
        RaceCanvas.cars[5].points = 0;
    }

    /**
     * Prepares a race on selectedTrack: loads its data, sets the laps, the field size and the
     * grid, places the camera, and resets the HUD caches and the end countdown. It is called from
     * setState, so the next frame draws the first race frame.
     */
    private void setupRace()
    {
        this.loadTrack(RaceCanvas.selectedTrack);
        // raceLaps takes the lap setting (3, 5 or 7), or 1 in gameMode 2 with playerMode 1.
        // drawHud uses it as the lap limit.
        RaceCanvas.raceLaps = (byte)((RaceCanvas.gameMode == 2 && RaceCanvas.playerMode == 1) ? 1 : MainClass.instance.lapCount);
        // Rider.spread is 8 for 3 laps and for the single-lap case, 4 for 5 laps and 2 for 7 laps.
        Rider.spread = 8;
        if (RaceCanvas.raceLaps == 5)
        {
            Rider.spread = 4;
        }
        else if (RaceCanvas.raceLaps == 7)
        {
            Rider.spread = 2;
        }
        // gameMode 0 races the player alone; every other mode runs all six cars.
        if (RaceCanvas.gameMode == 0)
        {
            Rider.riderCount = 1;
        }
        else
        {
            Rider.riderCount = 6;
        }
        // Forces a full tile draw and a panel reload on the first race frame.
        RaceCanvas.trackDirty = true;
        this.firstDraw = true;
        for (byte i = 0; i < Rider.riderCount; ++i)
        {
            // gameMode 1 puts car i + 1 on grid slot i and the player on the last slot 5. The
            // other modes, except gameMode 2 with playerMode 0, put car i on slot i; that case
            // keeps whatever Rider.placeOrder holds, so its grid follows the previous sort.
            if (RaceCanvas.gameMode == 1)
            {
                Rider.placeOrder[i] = (byte)((i == 5) ? 0 : (i + 1));
            }
            else if (RaceCanvas.gameMode != 2 || RaceCanvas.playerMode == 1)
            {
                Rider.placeOrder[i] = i;
            }
            // Where the grid is used, car placeOrder[i] starts on slot i. gameMode 0 and gameMode
            // 2 with playerMode 1 start every car on pair 5 instead, with 0 as the last spawn
            // argument.
            if (RaceCanvas.gameMode != 0 && (RaceCanvas.gameMode != 2 || RaceCanvas.playerMode != 1))
            {
                RaceCanvas.cars[Rider.placeOrder[i]].spawn(this.trackStarts[RaceCanvas.selectedTrack][i * 2], this.trackStarts[RaceCanvas.selectedTrack][i * 2 + 1], Rider.placeOrder[i], this.lapsPerTrack[RaceCanvas.selectedTrack], i);
            }
            else
            {
                RaceCanvas.cars[i].spawn(this.trackStarts[RaceCanvas.selectedTrack][10], this.trackStarts[RaceCanvas.selectedTrack][11], i, this.lapsPerTrack[RaceCanvas.selectedTrack], (byte)0);
            }
        }
        // Places the camera for the new positions, then copies it into the previous camera so that
        // the first frame's scroll delta is zero.
        this.updateCars();
        RaceCanvas.prevCameraX = RaceCanvas.cameraX;
        RaceCanvas.prevCameraY = RaceCanvas.cameraY;
        this.deltaX = 0;
        this.deltaY = 0;
        this.prevTenths = -1;
        this.prevSecTens = -1;
        this.prevSecOnes = -1;
        this.prevMinutes = -1;
        this.prevLap = -1;
        this.prevPosition = -1;
        RaceCanvas.lapTimeHold = 0;
        Rider.penaltyTicks = 0;
        Rider.boostScale = 31;
        // Outside gameMode 1, with raceLaps of 3 or less, boostScale is 30 at tyres 1 and 29 at
        // tyres 2. With 5 laps and tyres 2 it is 30. Otherwise it stays 31.
        if (RaceCanvas.gameMode != 1 || RaceCanvas.gameMode == 2 && RaceCanvas.playerMode == 0)
        {
            if (RaceCanvas.raceLaps <= 3)
            {
                if (Rider.tyres == 1)
                {
                    Rider.boostScale = 30;
                }
                else if (Rider.tyres == 2)
                {
                    Rider.boostScale = 29;
                }
            }
            else if (RaceCanvas.raceLaps == 5 && Rider.tyres == 2)
            {
                Rider.boostScale = 30;
            }
        }
    }

    /**
     * Moves the camera with the player and records how far it moved; drawTrack scrolls the saved
     * viewport by exactly that delta.
     */
    private void updateCamera()
    {
        this.updateCars();
        this.deltaX = RaceCanvas.cameraX - RaceCanvas.prevCameraX;
        this.deltaY = RaceCanvas.cameraY - RaceCanvas.prevCameraY;
        RaceCanvas.prevCameraX = RaceCanvas.cameraX;
        RaceCanvas.prevCameraY = RaceCanvas.cameraY;
    }

    /**
     * Eases the camera heading towards the player's heading, derives the camera from the player's
     * position, then gives every car its screen position relative to the camera. Angles run from 0
     * to 319, with 320 for a full turn.
     */
    private void updateCars()
    {
        // Turn the camera angle towards the player's heading by at most 6 units per frame
        int turn = RaceCanvas.cars[0].angleDeci - RaceCanvas.cars[0].prevAngleDeci;
        byte forward = 0;
        // turn is reduced to the shorter way round, and forward ends as 1 when prevAngleDeci has
        // to increase. Example: angle 10 and prev 310 give -300, then 300, then 320 - 300 = 20
        // with forward still 1, so prev moves to 316 and wraps on towards 10. Angle 100 and prev
        // 90 give 10, forward flips to 1 and prev becomes 96.
        if (turn < 0)
        {
            turn = -turn;
            forward = 1;
        }
        if (turn > 160)
        {
            turn = 320 - turn;
        }
        else
        {
            forward ^= 0x1;
        }
        // A gap under 6 snaps straight to the target, so the eased heading settles exactly on it.
        if (turn < 6)
        {
            RaceCanvas.cars[0].prevAngleDeci = RaceCanvas.cars[0].angleDeci;
        }
        else if (forward != 0)
        {
            RaceCanvas.cars[0].prevAngleDeci += 6;
            if (RaceCanvas.cars[0].prevAngleDeci >= 320)
            {
                RaceCanvas.cars[0].prevAngleDeci -= 320;
            }
        }
        else
        {
            RaceCanvas.cars[0].prevAngleDeci -= 6;
            if (RaceCanvas.cars[0].prevAngleDeci < 0)
            {
                RaceCanvas.cars[0].prevAngleDeci += 320;
            }
        }
        this.computeTrackOffset(RaceCanvas.cars[0].prevAngleDeci);
        // Shifting the positions right by 16 gives whole world pixels; the player then sits 24 +
        // scrollOffset pixels from the camera's top-left corner.
        final int offsetX = 24 + this.scrollOffsetX;
        final int offsetY = 24 + this.scrollOffsetY;
        RaceCanvas.cameraX = (RaceCanvas.cars[0].posX >> 16) - offsetX;
        RaceCanvas.cameraY = (RaceCanvas.cars[0].posY >> 16) - offsetY;
        for (int i = 0; i < Rider.riderCount; ++i)
        {
            int x = RaceCanvas.cars[i].posX >> 16;
            int y = RaceCanvas.cars[i].posY >> 16;
            // Cars on the other side of a wrapped track seam are shifted into the player's frame
            if (i != 0 && (RaceCanvas.cars[0].zone == GameConstants.trackSeams[RaceCanvas.selectedTrack * 4 + 2] && RaceCanvas.cars[i].zone == GameConstants.trackSeams[RaceCanvas.selectedTrack * 4 + 3] || RaceCanvas.cars[0].zone == GameConstants.trackSeams[RaceCanvas.selectedTrack * 4 + 3] && RaceCanvas.cars[i].zone == GameConstants.trackSeams[RaceCanvas.selectedTrack * 4 + 2]))
            {
                if (RaceCanvas.cars[0].zone == GameConstants.trackSeams[RaceCanvas.selectedTrack * 4 + 2])
                {
                    // trackSeams holds four entries per track: x and y shifts in whole world
                    // widths (1024) and heights (2048), then the two zone values that meet at the
                    // seam.
                    x -= 1024 * GameConstants.trackSeams[RaceCanvas.selectedTrack * 4];
                    y -= 2048 * GameConstants.trackSeams[RaceCanvas.selectedTrack * 4 + 1];
                }
                else
                {
                    x += 1024 * GameConstants.trackSeams[RaceCanvas.selectedTrack * 4];
                    y += 2048 * GameConstants.trackSeams[RaceCanvas.selectedTrack * 4 + 1];
                }
            }
            // Screen positions are kept as shorts relative to the camera.
            RaceCanvas.cars[i].screenX = (short)(x - RaceCanvas.cameraX);
            RaceCanvas.cars[i].screenY = (short)(y - RaceCanvas.cameraY);
        }
    }

    /**
     * Splits the camera heading into four quarters of 80 and moves the player's offset around the
     * edges of a rectangle: stepX is 100 and stepY 60, so x offsets span 0..80 and y offsets
     * 0..48. Example: angle 20 is side 0 with offset 20, giving x 60 and y 0; angle 100 is side 1
     * with offset 20, giving x 0 and y 12.
     */
    private void computeTrackOffset( final short angle)
    {
        final int quarter = 80;
        final short stepX = (short)(8000 / quarter);
        final short stepY = (short)(4800 / quarter);
        int side = 0;
        // For angles below 320, side ends between 0 and 3.
        while (side < 4 && angle >= (side + 1) * quarter)
        {
            ++side;
        }
        final short offset = (short)(angle % quarter);
        if (side == 0)
        {
            this.scrollOffsetX = (short)((quarter - offset) * stepX / 100);
            this.scrollOffsetY = 0;
        }
        else if (side == 1)
        {
            this.scrollOffsetX = 0;
            this.scrollOffsetY = (short)(offset * stepY / 100);
        }
        else if (side == 2)
        {
            this.scrollOffsetX = (short)(offset * stepX / 100);
            this.scrollOffsetY = (short)((quarter - 1) * stepY / 100);
        }
        else
        {
            this.scrollOffsetX = (short)((quarter - 1) * stepX / 100);
            this.scrollOffsetY = (short)((quarter - offset) * stepY / 100);
        }
    }

    /**
     * Dispatches painting by state. The DirectGraphics wrapper is fetched again on each paint
     * because it belongs to the Graphics passed in, and keeping it in a static field lets the
     * helpers draw pixels without a parameter.
     */
    private synchronized void renderState( final Graphics graphics)
    {
        RaceCanvas.directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (this.state == 7)
        {
            this.drawSplash(graphics);
        }
        else if (this.state == 2)
        {
            this.drawLoading(graphics);
        }
        else if (this.state == 1)
        {
            this.drawMenu(graphics);
        }
        else if (this.state == 3)
        {
            this.drawTrackSelect(graphics);
        }
        else if (this.state == 5)
        {
            this.drawPits(graphics);
        }
        else if (this.state == 9)
        {
            this.drawStandings(graphics);
        }
        else if (this.state == 8)
        {
            this.drawChampionshipEnd(graphics);
        }
        else if (this.state == 4)
        {
            this.drawRace(graphics);
        }
    }

    /**
     * Bottom bar: fills from y 108 to the screen bottom, draws a one-pixel line along its top and
     * centres uiStrings[10] in it.
     */
    private void drawHeader(final Graphics graphics,  final DirectGraphics directGraphics)
    {
        graphics.setColor(-11184811);
        graphics.fillRect(0, 108, RaceCanvas.screenWidth2, RaceCanvas.screenHeight2 - 108);
        graphics.setColor(0);
        graphics.fillRect(0, 108, RaceCanvas.screenWidth2, 1);
        this.drawText(GameConstants.uiStrings[10], RaceCanvas.screenWidth2 / 2, 111, 1);
    }

    /**
     * While running, draws the track, clips the cars to the 128x96 viewport at y 32, restores a
     * 128x128 clip and draws the HUD and any overlay; while paused, only the pause menu is painted
     * over the last frame.
     */
    private void drawRace(final Graphics graphics)
    {
        if (RaceCanvas.paused == 0)
        {
            if (this.firstDraw)
            {
                // The panel image fills the top 24 rows. The lap total at x 28 and the field size
                // at x 59 stay the same for the whole race, so they are drawn only here.
                final InputStream resourceAsStream = this.getClass().getResourceAsStream("/f1/Resources/panel.bin");
                this.loadImageRows((short)RaceCanvas.screenWidth2, (short)24, resourceAsStream, GameConstants.panelPalette, (short)0, (short)0, (byte)2);
                this.drawDigit(RaceCanvas.raceLaps, (short)28, (short)7);
                this.drawDigit(Rider.riderCount, (short)59, (short)7);
                this.firstDraw = false;
            }
            this.drawTrack(graphics);
            graphics.setClip(0, 32, 128, 96);
            for (int i = 0; i < Rider.riderCount; ++i)
            {
                RaceCanvas.cars[i].draw(graphics);
                RaceCanvas.cars[i].drawEffects();
            }
            graphics.setClip(0, 0, 128, 128);
            this.drawHud(graphics);
            // Overlay priority: start lights during the first 34 frames, then a banner while the
            // end countdown is above 50, then the best lap while it is between 31 and 50 with
            // playerMode 0.
            if (this.frameTick < 34)
            {
                this.drawCountdown(graphics);
            }
            else if (Rider.penaltyTicks > 50)
            {
                if (RaceCanvas.playerMode == 1)
                {
                    this.drawBanner(GameConstants.uiStrings[38], graphics, -16742194, (short)86, (short)50);
                }
                else
                {
                    this.drawBanner(GameConstants.uiStrings[13] + " " + GameConstants.uiStrings[16], graphics, -16742194, (short)96, (short)50);
                }
            }
            else if (Rider.penaltyTicks > 30 && Rider.penaltyTicks <= 50 && RaceCanvas.playerMode == 0)
            {
                this.drawBanner(GameConstants.uiStrings[47], graphics, -16742194, (short)86, (short)40);
                // Formats bestLapTicks as minutes'seconds''tenths with the seconds padded to two
                // digits: 83400 gives 1'23''4 and 65000 gives 1'05''0.
                final String s = (RaceCanvas.cars[0].bestLapTicks % 60000 < 10000) ? "0" : "";
                this.drawBanner(Integer.toString(RaceCanvas.cars[0].bestLapTicks / 60000) + "'" + s + Integer.toString(RaceCanvas.cars[0].bestLapTicks % 60000 / 1000) + "''" + Integer.toString(RaceCanvas.cars[0].bestLapTicks % 1000 / 100), graphics, -1, (short)86, (short)62);
            }
        }
        else
        {
            this.drawPauseMenu(graphics);
        }
    }

    /**
     * Redraws the speed gauge every frame, but the lap, place and lap-time digits only when they
     * change, because nothing repaints the panel behind them after the first race frame.
     */
    private void drawHud(final Graphics graphics)
    {
        int speed = RaceCanvas.cars[0].speed;
        if (speed < 1024)
        {
            speed = 1024;
        }
        // gauge runs from 0 to 28 as speed goes from 1024 to maxSpeed. The first image is clipped
        // to end before x 44 + 3 * gauge and the second to start at x 40 + 3 * gauge: gauge 0
        // gives 0..43 and 40..127, and gauge 28 gives the full width and 124..127.
        final byte gauge = (byte)((speed - 1024) * 28 / (RaceCanvas.cars[0].maxSpeed - 1024));
        graphics.setClip(0, 24, 128 - (28 - gauge) * 3, 8);
        graphics.drawImage(RaceCanvas.imageBank4bit.images[17], 0, 24, 20);
        graphics.setClip(40 + gauge * 3, 24, 88 - gauge * 3, 8);
        graphics.drawImage(RaceCanvas.imageBank3bit.images[0], 40, 24, 20);
        graphics.setClip(0, 0, RaceCanvas.screenWidth2, RaceCanvas.screenHeight2);
        // The lap shown is clamped to 1..raceLaps.
        byte lap = RaceCanvas.cars[0].laps;
        if (lap == 0)
        {
            lap = 1;
        }
        if (lap > RaceCanvas.raceLaps)
        {
            lap = RaceCanvas.raceLaps;
        }
        if (lap != this.prevLap)
        {
            this.drawDigit(lap, (short)13, (short)7);
            this.prevLap = lap;
        }
        // The place is the index of car 0 in Rider.placeOrder; the search stops at riderCount.
        byte position;
        for (position = 0; position < Rider.riderCount && Rider.placeOrder[position] != 0; ++position)
        {
        }
        if (position != this.prevPosition)
        {
            this.drawDigit((byte)(position + 1), (short)44, (short)7);
            this.prevPosition = position;
        }
        int time = RaceCanvas.cars[0].lapTicks;
        // While lapTimeHold counts down, the last lap time stays on screen. The count freezes once
        // the player has finished.
        if (RaceCanvas.lapTimeHold != 0)
        {
            time = RaceCanvas.cars[0].lastLapTicks;
            if (RaceCanvas.cars[0].finished == 0)
            {
                --RaceCanvas.lapTimeHold;
            }
        }
        // Digits are only redrawn when they change
        final short tenthsX = 107;
        // The time is shown as minutes, tens of seconds, seconds and tenths at x 75, 86, 95 and
        // 107. Example: 83400 gives 1, 2, 3 and 4.
        final byte tenths = (byte)(time % 1000 / 100);
        if (tenths != this.prevTenths)
        {
            this.drawDigit(tenths, tenthsX, (short)7);
        }
        this.prevTenths = tenths;
        final byte minutes = (byte)(time / 60000);
        short digitX = (short)(tenthsX - 32);
        if (minutes != this.prevMinutes)
        {
            this.drawDigit(minutes, digitX, (short)7);
        }
        this.prevMinutes = minutes;
        digitX+=11;
        final int seconds = time % 60000;
        final byte secondTens = (byte)(seconds / 10000);
        if (secondTens != this.prevSecTens)
        {
            this.drawDigit(secondTens, digitX, (short)7);
        }
        this.prevSecTens = secondTens;
        final byte secondOnes = (byte)(seconds % 10000 / 1000);
        digitX+=9;
        if (secondOnes != this.prevSecOnes)
        {
            this.drawDigit(secondOnes, digitX, (short)7);
        }
        this.prevSecOnes = secondOnes;
    }

    /**
     * Decodes frame digit + 3 of tileBank3 into its frames[0] buffer and blits it, so frames 3 to
     * 12 hold the digits 0 to 9. That shared frames[0] buffer is overwritten on every call.
     */
    private void drawDigit(final byte digit, final short x, final short y)
    {
        RaceCanvas.tileBank3.decodeFrames((byte)(digit + 3), (byte)1);
        RaceCanvas.directGraphics.drawPixels(RaceCanvas.tileBank3.frames[0], GameConstants.bank3bitTransparent[8], 0, GameConstants.bank3bitSizes[16], x, y, GameConstants.bank3bitSizes[16], GameConstants.bank3bitSizes[17], 0, 4444);
    }

    /**
     * Start lights: redLights lamps drawn with frame 1 from x 48 rightward and the rest drawn with
     * frame 2 from x 72 leftward, 8 pixels apart. From tick 4 the count drops every 6 frames:
     * ticks 4..9 give 3, 10..15 give 2, 16..21 give 1 and 22..27 give 0; every other tick gives 4.
     */
    private void drawCountdown(final Graphics graphics)
    {
        final byte redLights;
        if (this.frameTick >= 4 && this.frameTick <= 27)
        {
            redLights = (byte)(4 - ((this.frameTick - 4) / 6 + 1));
        }
        else
        {
            redLights = 4;
        }
        RaceCanvas.tileBank3.decodeFrames((byte)1, (byte)1);
        for (byte i = 0; i < redLights; ++i)
        {
            RaceCanvas.directGraphics.drawPixels(RaceCanvas.tileBank3.frames[0], GameConstants.bank3bitTransparent[6], 0, GameConstants.bank3bitSizes[12], 48 + i * 8, 32, GameConstants.bank3bitSizes[12], GameConstants.bank3bitSizes[13], 0, 4444);
        }
        final byte offLights = (byte)(4 - redLights);
        RaceCanvas.tileBank3.decodeFrames((byte)2, (byte)1);
        for (byte i = 0; i < offLights; ++i)
        {
            RaceCanvas.directGraphics.drawPixels(RaceCanvas.tileBank3.frames[0], GameConstants.bank3bitTransparent[6], 0, GameConstants.bank3bitSizes[12], 72 - i * 8, 32, GameConstants.bank3bitSizes[12], GameConstants.bank3bitSizes[13], 0, 4444);
        }
    }

    /**
     * Draws the whole standings screen once on tick 0 and starts a sound on tick 5. The title and
     * table depend on the mode: gameMode 0 lists best laps, gameMode 1 and the first championship
     * pass list total times, and subState 1 lists championship points under a different colour and
     * column heading.
     */
    private void drawStandings(final Graphics graphics)
    {
        if (this.frameTick == 0)
        {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/f1/Resources/flag.bin");
            this.loadImageRows((short)RaceCanvas.screenWidth2, (short)16, resourceAsStream, GameConstants.flagPalette, (short)0, (short)0, (byte)1);
            graphics.setColor(-1);
            graphics.fillRect(33, 36, 95, 71);
            graphics.setFont(this.fontSmall);
            int n = 0;
            int color = -16384;
            int columnIndex = 36;
            int titleIndex;
            if (RaceCanvas.gameMode == 0)
            {
                titleIndex = 31;
                this.drawRanking(graphics, (byte)0, (short)61);
            }
            else if (RaceCanvas.gameMode == 1)
            {
                titleIndex = 33;
                this.drawRanking(graphics, (byte)0, (short)37);
            }
            else if (RaceCanvas.playerMode == 1)
            {
                titleIndex = 32;
                this.drawRanking(graphics, (byte)0, (short)37);
            }
            else if (RaceCanvas.subState == 0)
            {
                titleIndex = 33;
                this.drawRanking(graphics, (byte)0, (short)37);
                // In the championship race, the player's total is stored as that track's time for
                // updateRecords.
                RaceCanvas.bestTimes[RaceCanvas.selectedTrack] = RaceCanvas.cars[0].totalTicks;
            }
            else
            {
                color = -16736001;
                titleIndex = 34;
                columnIndex = 37;
                this.drawRanking(graphics, (byte)1, (short)37);
            }
            this.drawText(GameConstants.uiStrings[titleIndex], 2, 2, 4);
            graphics.setColor(color);
            graphics.fillRect(0, 16, 128, 19);
            graphics.fillRect(0, 108, 128, 20);
            graphics.setColor(-16777216);
            graphics.drawLine(0, 35, 128, 35);
            graphics.drawLine(0, 107, 128, 107);
            graphics.drawLine(32, 16, 32, 128);
            graphics.drawString(GameConstants.uiStrings[10], 125, 117, 24);
            graphics.drawString(GameConstants.uiStrings[35], 38, 25, 20);
            graphics.drawString(GameConstants.uiStrings[columnIndex], 92, 25, 20);
            // The picture is drawn from x -49 and clipped to the 32-pixel left column, so only
            // part of it shows.
            graphics.setClip(0, 36, 32, 71);
            final InputStream portraitStream = this.getClass().getResourceAsStream("/f1/Resources/alonso_scr.bin");
            this.loadImageRows((short)RaceCanvas.screenWidth2, (short)71, portraitStream, GameConstants.backgroundPalette, (short)(-49), (short)36, (byte)2);
            graphics.setClip(0, 0, RaceCanvas.screenWidth2, RaceCanvas.screenHeight2);
        }
        if (this.frameTick == 5)
        {
            playSound(RaceCanvas.soundCountdown, 0);
        }
    }

    /**
     * One row per car, 12 pixels apart from top: mode 0 takes Rider.placeOrder with times (best
     * lap in gameMode 0, total otherwise), mode 1 takes Rider.pointsOrder with points.
     */
    private void drawRanking( final Graphics graphics, final byte mode, final  short top)
    {
        for (byte place = 0; place < Rider.riderCount; ++place)
        {
            byte driver;
            int value;
            if (mode == 0)
            {
                driver = Rider.placeOrder[place];
                if (RaceCanvas.gameMode == 0)
                {
                    value = RaceCanvas.cars[driver].bestLapTicks;
                }
                else
                {
                    value = RaceCanvas.cars[driver].totalTicks;
                }
            }
            else
            {
                driver = Rider.pointsOrder[place];
                value = RaceCanvas.cars[driver].points;
            }
            // driver 0 is the player. playerPlace keeps that place for drawChampionshipEnd.
            if (driver == 0)
            {
                graphics.setColor(-1166558);
                this.playerPlace = place;
            }
            else
            {
                graphics.setColor(-16777216);
            }
            // The place number is left out in gameMode 0, where only one car races.
            String prefix = Integer.toString(place + 1) + " ";
            if (RaceCanvas.gameMode == 0)
            {
                prefix = "";
            }
            graphics.drawString(prefix + GameConstants.pilotNames[driver], 37, top + place * 12, 20);
            this.drawTime((short)85, (short)(top + place * 12), value, graphics, mode);
        }
    }

    /**
     * Tick 0 draws the fixed frame and labels; whenever redrawFlag is set, the preview of
     * trackChoice, or of selectedTrack in gameMode 2, is read from the circuit resource.
     */
    private void drawTrackSelect(final Graphics graphics)
    {
        if (this.frameTick == 0)
        {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/f1/Resources/flag.bin");
            this.loadImageRows((short)RaceCanvas.screenWidth2, (short)16, resourceAsStream, GameConstants.flagPalette, (short)0, (short)0, (byte)1);
            if (RaceCanvas.gameMode < 2)
            {
                this.drawText(GameConstants.uiStrings[14], 2, 2, 4);
            }
            else if (RaceCanvas.playerMode == 1)
            {
                this.drawText(GameConstants.uiStrings[30], 2, 2, 4);
            }
            else
            {
                this.drawText(GameConstants.uiStrings[29], 2, 2, 4);
            }
            graphics.setColor(-1);
            graphics.fillRect(0, 16, RaceCanvas.screenWidth2, RaceCanvas.screenHeight2 - 16);
            if (RaceCanvas.gameMode < 2)
            {
                this.drawText("^", 61, 20, 1);
                this.drawText("_", 61, 100, 1);
            }
            this.drawText(GameConstants.uiStrings[4], 127, 115, 8);
            this.drawText(GameConstants.uiStrings[15], 1, 115, 4);
        }
        if (this.redrawFlag == 1)
        {
            this.redrawFlag = 0;
            final InputStream circuitStream = this.getClass().getResourceAsStream("/f1/Resources/circuitos.bin");
            // The stream is opened afresh and the earlier previews are skipped: each is 96 * 64 *
            // 3 / 8 = 2304 bytes, so track 2 skips 4608 bytes before its rows are decoded at
            // 16,34.
            final byte track = (byte)((RaceCanvas.gameMode < 2) ? this.trackChoice : RaceCanvas.selectedTrack);
            try
            {
                // Each circuit preview is a 96x64 image at 3 bits per pixel
                new DataInputStream(circuitStream).readFully(new byte[track * 96 * 64 * 3 / 8]);
            }
            catch (Exception ex)
            {
            }
            this.loadImageRows((short)96, (short)64, circuitStream, GameConstants.circuitPalette, (short)16, (short)34, (byte)1);
        }
    }

    /**
     * Championship end: drawn once on tick 0 with the player's final place from playerPlace and a
     * line chosen by whether that place is 0; the header text then blinks, shown for 4 frames and
     * cleared for 4.
     */
    private void drawChampionshipEnd(final Graphics graphics)
    {
        graphics.setFont(this.fontSmall);
        if (this.frameTick == 0)
        {
            graphics.setColor(-1);
            graphics.fillRect(0, 16, 128, 112);
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/f1/Resources/flag.bin");
            this.loadImageRows((short)RaceCanvas.screenWidth2, (short)16, resourceAsStream, GameConstants.flagPalette, (short)0, (short)0, (byte)1);
            this.drawText(GameConstants.uiStrings[39], 2, 2, 4);
            graphics.setColor(-16777216);
            graphics.drawString(GameConstants.uiStrings[41] + Integer.toString(this.playerPlace + 1), RaceCanvas.screenWidth2 / 2, 38, 17);
            graphics.drawString(GameConstants.uiStrings[42], RaceCanvas.screenWidth2 / 2, 48, 17);
            final String s = (this.playerPlace == 0) ? GameConstants.uiStrings[45] : GameConstants.uiStrings[44];
            graphics.drawString(GameConstants.uiStrings[43], RaceCanvas.screenWidth2 / 2, 62, 17);
            graphics.drawString(s, RaceCanvas.screenWidth2 / 2, 72, 17);
            graphics.setColor(-11184658);
            graphics.drawString(GameConstants.uiStrings[10], RaceCanvas.screenWidth2 / 2, 116, 17);
        }
        if (this.frameTick == 5)
        {
            playSound(RaceCanvas.soundFinish, 0);
        }
        if (this.frameTick % 8 < 4)
        {
            graphics.setColor(-43691);
            graphics.drawString(GameConstants.uiStrings[40], RaceCanvas.screenWidth2 / 2, 23, 17);
        }
        else
        {
            graphics.setColor(-1);
            graphics.fillRect(0, 20, 128, 12);
        }
    }

    /**
     * Pit setup screen. Tick 0 draws the labels and decodes the marker frame into
     * tileBank3.frames[0]; redrawFlag redraws the car image and saves the pixels under the
     * selected row's markers; every frame the markers blink and the three settings are redrawn.
     */
    private void drawPits(final Graphics graphics)
    {
        graphics.setFont(this.fontSmall);
        if (this.frameTick == 0)
        {
            graphics.setColor(-1);
            graphics.fillRect(0, 16, 128, 112);
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/f1/Resources/flag.bin");
            this.loadImageRows((short)RaceCanvas.screenWidth2, (short)16, resourceAsStream, GameConstants.flagPalette, (short)0, (short)0, (byte)1);
            this.drawText(GameConstants.uiStrings[17], 2, 2, 4);
            RaceCanvas.tileBank3.decodeFrames((byte)0, (byte)1);
            graphics.setColor(-16777216);
            graphics.drawString(GameConstants.uiStrings[18], 2, 19, 20);
            graphics.drawString(GameConstants.uiStrings[19], 2, 29, 20);
            graphics.drawString(GameConstants.uiStrings[20], 2, 39, 20);
            graphics.drawString(GameConstants.uiStrings[28], 2, 49, 20);
            graphics.setColor(-1199343);
            this.drawText("^", RaceCanvas.screenWidth2 / 2, 110, 1);
            this.drawText("_", RaceCanvas.screenWidth2 / 2, 116, 1);
            this.drawText(GameConstants.uiStrings[26], 127, 115, 8);
            this.drawText(GameConstants.uiStrings[27], 1, 115, 4);
        }
        if (this.redrawFlag == 1)
        {
            this.redrawFlag = 0;
            final InputStream boxesStream = this.getClass().getResourceAsStream("/f1/Resources/car_boxes.bin");
            this.loadImageRows((short)112, (short)48, boxesStream, GameConstants.boxesPalette, (short)8, (short)64, (byte)2);
            // Save the pixels under each marker so they can be restored while blinking
            for (byte i = 0; i < this.menuLayouts[this.selectedRow][0]; ++i)
            {
                RaceCanvas.directGraphics.getPixels(RaceCanvas.blockPixels, GameConstants.bank3bitSizes[10] * GameConstants.bank3bitSizes[11] * i, GameConstants.bank3bitSizes[10], this.menuLayouts[this.selectedRow][1 + i * 2], this.menuLayouts[this.selectedRow][2 + i * 2], GameConstants.bank3bitSizes[10], GameConstants.bank3bitSizes[11], 4444);
            }
            graphics.setColor(-1);
            graphics.fillRect(75, 16, 53, 48);
        }
        // Every 3 frames each marker switches between the marker frame and its saved background,
        // marker i using the slot at i * width * height in blockPixels.
        for (byte i = 0; i < this.menuLayouts[this.selectedRow][0]; ++i)
        {
            if (this.frameTick % 6 < 3)
            {
                RaceCanvas.directGraphics.drawPixels(RaceCanvas.tileBank3.frames[0], GameConstants.bank3bitTransparent[5], 0, GameConstants.bank3bitSizes[10], this.menuLayouts[this.selectedRow][1 + i * 2], this.menuLayouts[this.selectedRow][2 + i * 2], GameConstants.bank3bitSizes[10], GameConstants.bank3bitSizes[11], 0, 4444);
            }
            else
            {
                RaceCanvas.directGraphics.drawPixels(RaceCanvas.blockPixels, GameConstants.bank3bitTransparent[5], GameConstants.bank3bitSizes[10] * GameConstants.bank3bitSizes[11] * i, GameConstants.bank3bitSizes[10], this.menuLayouts[this.selectedRow][1 + i * 2], this.menuLayouts[this.selectedRow][2 + i * 2], GameConstants.bank3bitSizes[10], GameConstants.bank3bitSizes[11], 0, 4444);
                graphics.setColor(-1);
                graphics.fillRect(21, 60, 16, 4);
            }
        }
        graphics.setColor(-4144960);
        // The highlight band sits at y 18 for row 0, at 28 for row 1 and at 48 for row 2.
        graphics.fillRect(75, (this.selectedRow < 2) ? (18 + this.selectedRow * 10) : 48, 53, 11);
        graphics.setColor(-1166558);
        graphics.drawString(GameConstants.uiStrings[21 + Rider.tyres], 77, 19, 20);
        graphics.drawString(GameConstants.uiStrings[24 + Rider.gearRatio], 77, 29, 20);
        // aeroLoad 0..3 is shown as 25% to 100%.
        graphics.drawString(Integer.toString((Rider.aeroLoad + 1) * 25) + "%", 77, 49, 20);
    }

    /**
     * Mode 0 formats value as minutes'seconds''tenths like the best lap banner; mode 1 prints it
     * as a number followed by uiStrings[37].
     */
    private void drawTime( final short x,  final short y,  final int value,  final Graphics graphics,  final byte mode)
    {
        if (mode == 0)
        {
            final String s = (value % 60000 < 10000) ? "0" : "";
            graphics.drawString(Integer.toString(value / 60000) + "'" + s + Integer.toString(value % 60000 / 1000) + "''" + Integer.toString(value % 1000 / 100), x, y, 20);
        }
        else
        {
            graphics.drawString(Integer.toString(value) + " " + GameConstants.uiStrings[37], x, y, 20);
        }
    }

    // Scrolls the previous frame's track image and draws only the newly exposed tiles
    private void drawTrack(final Graphics graphics)
    {
        // The masks wrap camera coordinates into the world, negatives included: -3 becomes 1021 in
        // x and 2045 in y.
        this.worldX = (RaceCanvas.cameraX & 0x3FF);
        this.worldY = (RaceCanvas.cameraY & 0x7FF);
        if (RaceCanvas.trackDirty)
        {
            // Full redraw: 17 columns and 13 rows of 8-pixel tiles cover 128x96 plus one partial
            // tile. They start at the tile boundary at or left of worldX and are shifted by
            // -(worldX % 8) so the view lands on exact pixels, and the result is captured into
            // blockPixels for the next frame.
            this.drawTiles(this.worldX - this.worldX % 8, this.worldY - this.worldY % 8, 17, 13, -this.worldX % 8, -this.worldY % 8 + 32, graphics);
            RaceCanvas.directGraphics.getPixels(RaceCanvas.blockPixels, 0, 128, 0, 32, 128, 96, 4444);
            RaceCanvas.trackDirty = false;
        }
        else
        {
            // Scrolling: the part of last frame's viewport still on screen is copied back shifted
            // by the delta, and only the exposed strips are drawn as tiles, a vertical strip of
            // tileCountX columns over the full height and a horizontal strip over the other 17 -
            // tileCountX columns.
            this.scrollHeight = 96 - Math.abs(this.deltaY);
            this.scrollWidth = 128 - Math.abs(this.deltaX);
            // deltaX <= 0 means the camera moved left or not at all: the old pixels move right and
            // the new columns appear on the left.
            if (this.deltaX <= 0)
            {
                this.prepareScrollLeft();
                // Camera moving up: new rows appear at the top, drawn to the right of the left
                // column strip.
                if (this.deltaY <= 0)
                {
                    this.prepareScrollUp();
                    this.blitBuffer();
                    this.drawTilesColumn(this.tileStartX, this.tileStartY, this.tileCountX, 13, this.tileOffsetX, this.tileOffsetY + 32, graphics);
                    this.drawTiles(addMod1024(this.tileStartX, this.tileCountX * 8), this.tileStartY, 17 - this.tileCountX, this.tileCountY, this.tileOffsetX + this.tileCountX * 8, this.tileOffsetY + 32, graphics);
                    RaceCanvas.directGraphics.getPixels(RaceCanvas.blockPixels, 0, 128, 0, 32, 128, 96, 4444);
                }
                else if (this.deltaY > 0)
                {
                    // Camera moving down: the column strip starts at the current top tile row, and
                    // the row strip fills the bottom.
                    this.prepareScrollDown();
                    this.blitBuffer();
                    this.drawTilesColumn(this.tileStartX, this.worldY - this.worldY % 8, this.tileCountX, 13, this.tileOffsetX, -this.worldY % 8 + 32, graphics);
                    this.drawTiles(addMod1024(this.tileStartX, this.tileCountX * 8), this.tileStartY, 17 - this.tileCountX, this.tileCountY, this.tileOffsetX + this.tileCountX * 8, this.tileOffsetY + 32, graphics);
                    RaceCanvas.directGraphics.getPixels(RaceCanvas.blockPixels, 0, 128, 0, 32, 128, 96, 4444);
                }
                else
                {
                    // No vertical move: source and destination y stay at 0 and only the column
                    // strip is drawn.
                    this.scrollStartY = 0;
                    this.scrollColOffset = 0;
                    this.blitBuffer();
                    this.drawTilesColumn(this.tileStartX, this.worldY - this.worldY % 8, this.tileCountX, 13, this.tileOffsetX, -this.worldY % 8 + 32, graphics);
                    RaceCanvas.directGraphics.getPixels(RaceCanvas.blockPixels, 0, 128, 0, 32, 128, 96, 4444);
                }
            }
            else if (this.deltaX > 0)
            {
                // deltaX > 0: the camera moved right, so the old pixels move left, the new columns
                // appear on the right and the row strip covers the columns from the left edge.
                this.prepareScrollRight();
                if (this.deltaY < 0)
                {
                    this.prepareScrollUp();
                    this.blitBuffer();
                    this.drawTilesColumn(this.tileStartX, this.tileStartY, this.tileCountX, 13, this.tileOffsetX, this.tileOffsetY + 32, graphics);
                    this.drawTiles(this.worldX - this.worldX % 8, this.tileStartY, 17 - this.tileCountX, this.tileCountY, -this.worldX % 8, this.tileOffsetY + 32, graphics);
                    RaceCanvas.directGraphics.getPixels(RaceCanvas.blockPixels, 0, 128, 0, 32, 128, 96, 4444);
                }
                else if (this.deltaY > 0)
                {
                    this.prepareScrollDown();
                    this.blitBuffer();
                    this.drawTilesColumn(this.tileStartX, this.worldY - this.worldY % 8, this.tileCountX, 13, this.tileOffsetX, -this.worldY % 8 + 32, graphics);
                    this.drawTiles(this.worldX - this.worldX % 8, this.tileStartY, 17 - this.tileCountX, this.tileCountY, -this.worldX % 8, this.tileOffsetY + 32, graphics);
                    RaceCanvas.directGraphics.getPixels(RaceCanvas.blockPixels, 0, 128, 0, 32, 128, 96, 4444);
                }
                else
                {
                    this.scrollStartY = 0;
                    this.scrollColOffset = 0;
                    this.blitBuffer();
                    this.drawTilesColumn(this.tileStartX, this.worldY - this.worldY % 8, this.tileCountX, 13, this.tileOffsetX, -this.worldY % 8 + 32, graphics);
                    RaceCanvas.directGraphics.getPixels(RaceCanvas.blockPixels, 0, 128, 0, 32, 128, 96, 4444);
                }
            }
            else if (this.deltaY < 0)
            {
                this.prepareScrollUp();
                this.scrollStartX = 0;
                this.scrollRowOffset = 0;
                this.blitBuffer();
                this.drawTiles(this.worldX - this.worldX % 8, this.tileStartY, 17, this.tileCountY, -this.worldX % 8, this.tileOffsetY + 32, graphics);
                RaceCanvas.directGraphics.getPixels(RaceCanvas.blockPixels, 0, 128, 0, 32, 128, 96, 4444);
            }
            else if (this.deltaY > 0)
            {
                this.prepareScrollDown();
                this.scrollStartX = 0;
                this.scrollRowOffset = 0;
                this.blitBuffer();
                this.drawTiles(this.worldX - this.worldX % 8, this.tileStartY, 17, this.tileCountY, -this.worldX % 8, this.tileOffsetY + 32, graphics);
                RaceCanvas.directGraphics.getPixels(RaceCanvas.blockPixels, 0, 128, 0, 32, 128, 96, 4444);
            }
        }
    }

    /**
     * Left scroll setup: keeps old columns 0..scrollWidth-1 and draws them from x -deltaX, and the
     * new columns start at the tile at or left of the view. Example: worldX 100 and deltaX -5 give
     * tileOffsetX -4, tileCountX (4 + 5 + 7) / 8 = 2 and tileStartX 96, covering screen x -4..11,
     * which includes the 5 exposed pixels.
     */
    private void prepareScrollLeft()
    {
        this.scrollStartX = 0;
        this.scrollRowOffset = -this.deltaX;
        this.tileOffsetX = -this.worldX % 8;
        this.tileCountX = (-this.tileOffsetX - this.deltaX + 7) / 8;
        this.tileStartX = subMod1024(this.worldX, -this.tileOffsetX);
    }

    /**
     * Right scroll setup: copies old columns from x deltaX to x 0. tileOffsetX is the last tile
     * boundary at or before the kept width, and the tiles run from there up to x 128. Example:
     * worldX 100 and deltaX 5 give scrollWidth 123, firstEdge 4, tileOffsetX 4 + 14 * 8 = 116, two
     * columns and tileStartX 216.
     */
    private void prepareScrollRight()
    {
        this.scrollStartX = this.deltaX;
        this.scrollRowOffset = 0;
        final int firstEdge = 8 - this.worldX % 8;
        this.tileOffsetX = firstEdge + (this.scrollWidth - firstEdge) / 8 * 8;
        this.tileCountX = (128 - this.tileOffsetX + 7) / 8;
        this.tileStartX = addMod1024(this.worldX, this.tileOffsetX);
    }

    /**
     * Vertical counterpart of prepareScrollLeft for an upward camera move; tileOffsetY is 0 or
     * negative, and the sum in tileStartY cannot drop below 0.
     */
    private void prepareScrollUp()
    {
        this.scrollStartY = 0;
        this.scrollColOffset = -this.deltaY;
        this.tileOffsetY = -this.worldY % 8;
        this.tileCountY = (-this.tileOffsetY - this.deltaY + 7) / 8;
        this.tileStartY = addMod2048(this.worldY, this.tileOffsetY);
    }

    /**
     * Vertical counterpart of prepareScrollRight for a downward move. Example: worldY 50 and
     * deltaY 3 give scrollHeight 93, firstEdge 6, tileOffsetY 6 + 10 * 8 = 86, two rows and
     * tileStartY 136.
     */
    private void prepareScrollDown()
    {
        this.scrollStartY = this.deltaY;
        this.scrollColOffset = 0;
        final int firstEdge = 8 - this.worldY % 8;
        this.tileOffsetY = firstEdge + (this.scrollHeight - firstEdge) / 8 * 8;
        this.tileCountY = (96 - this.tileOffsetY + 7) / 8;
        this.tileStartY = addMod2048(this.worldY, this.tileOffsetY);
    }

    /**
     * Copies the kept region of the previous viewport from blockPixels back to the screen at its
     * new place, opaque, with a row length of 128.
     */
    private void blitBuffer()
    {
        RaceCanvas.directGraphics.drawPixels(RaceCanvas.blockPixels, false, this.scrollStartX + this.scrollStartY * 128, 128, this.scrollRowOffset, this.scrollColOffset + 32, this.scrollWidth, this.scrollHeight, 0, 4444);
    }

    /**
     * Draws rows of 8x8 tiles from world position startX,startY at screen position
     * screenX,screenY, wrapping world x at 1024 and y at 2048 so the track continues across its
     * edges.
     */
    private void drawTiles( final int startX,  final int startY,  final int columns,  final int rows,  final int screenX,  final int screenY,  final Graphics graphics)
    {
        int x = startX;
        int y = startY;
        int drawX = screenX;
        int drawY = screenY;
        for (int i = 0; i < rows; ++i)
        {
            final int rowX = x;
            final int rowDrawX = drawX;
            // blockRow picks the 32-pixel block row in trackData, and subRow is the cell row
            // inside the block times 4, ready to index the 16 cells. Example: y 90 gives blockRow
            // 2 and subRow 12.
            final int blockRow = y / 32;
            final int subRow = y % 32 / 8 * 4;
            for (int j = 0; j < columns; ++j)
            {
                final int tile = this.readTileAttr(x, subRow, this.tileIndexA(x, blockRow));
                // Characters below 64 are images: transform 0 uses plain Graphics.drawImage, other
                // transforms go through DirectGraphics with the blendShift manipulation. Higher
                // characters are raw 8x8 frames drawn with drawPixels and the same manipulation.
                if (tile < 64)
                {
                    if (RaceCanvas.blendShift[this.tileAttr] == 0)
                    {
                        graphics.drawImage(RaceCanvas.charset.images[tile], drawX, drawY, 0);
                    }
                    else
                    {
                        RaceCanvas.directGraphics.drawImage(RaceCanvas.charset.images[tile], drawX, drawY, 0, RaceCanvas.blendShift[this.tileAttr]);
                    }
                }
                else
                {
                    RaceCanvas.directGraphics.drawPixels(RaceCanvas.charsetExtra.frames[tile - 64], false, 0, 8, drawX, drawY, 8, 8, RaceCanvas.blendShift[this.tileAttr], 4444);
                }
                drawX += 8;
                x = addMod1024(x, 8);
            }
            drawY += 8;
            y = addMod2048(y, 8);
            drawX = rowDrawX;
            x = rowX;
        }
    }

    /**
     * Same as drawTiles but walks column by column; it draws the vertical strip exposed by a
     * horizontal scroll.
     */
    private void drawTilesColumn( final int startX,  final int startY,  final int columns,  final int rows,  final int screenX,  final int screenY,  final Graphics graphics)
    {
        int x = startX;
        int y = startY;
        int drawX = screenX;
        int drawY = screenY;
        for (int i = 0; i < columns; ++i)
        {
            final int columnY = y;
            final int columnDrawY = drawY;
            final int blockColumn = x / 32;
            final int subColumn = x % 32 / 8;
            for (int j = 0; j < rows; ++j)
            {
                final int block = this.tileIndexB(blockColumn, y);
                final int tile = this.readTileAttrB(subColumn, y, block);
                if (tile < 64)
                {
                    if (RaceCanvas.blendShift[this.tileAttr] == 0)
                    {
                        graphics.drawImage(RaceCanvas.charset.images[tile], drawX, drawY, 0);
                    }
                    else
                    {
                        RaceCanvas.directGraphics.drawImage(RaceCanvas.charset.images[tile], drawX, drawY, 0, RaceCanvas.blendShift[this.tileAttr]);
                    }
                }
                else
                {
                    RaceCanvas.directGraphics.drawPixels(RaceCanvas.charsetExtra.frames[tile - 64], false, 0, 8, drawX, drawY, 8, 8, RaceCanvas.blendShift[this.tileAttr], 4444);
                }
                drawY += 8;
                y = addMod2048(y, 8);
            }
            drawX += 8;
            x = addMod1024(x, 8);
            drawY = columnDrawY;
            y = columnY;
        }
    }

    /**
     * Block index at world x in the given block row, turned from a signed byte into 0..255: -3
     * becomes 253.
     */
    private int tileIndexA( final int x,  final int blockRow)
    {
        int block = RaceCanvas.trackData[blockRow * 32 + x / 32];
        if (block < 0)
        {
            block += 256;
        }
        return block;
    }

    /**
     * Same as tileIndexA, but with the block column given and world y turned into the block row.
     */
    private int tileIndexB(final int blockColumn,  final int y)
    {
        int block = RaceCanvas.trackData[y / 32 * 32 + blockColumn];
        if (block < 0)
        {
            block += 256;
        }
        return block;
    }

    // Returns the character index of a tile and stores its transform in tileAttr
    private int readTileAttr( final int x,  final int subRow,  final int block)
    {
        // The cell is trackAttrs entry block * 16 + subRow + subColumn. Example: 0x1A65 >> 5 is
        // 0xD3, giving transform 3 and character 0x1A = 26. The final & 0xFF drops the sign bits
        // that >> copies down from a negative short.
        final int subColumn = x % 32 / 8;
        final short packed = (short)(RaceCanvas.tileAttrs[block * 4 * 4 + subRow + subColumn] >> 5);
        this.tileAttr = (byte)(packed & 0x7);
        return (short)(packed >> 3) & 0xFF;
    }

    /**
     * Column-strip twin of readTileAttr: takes the cell column directly and derives the cell row
     * from world y.
     */
    private int readTileAttrB( final int subColumn,  final int y,  final int block)
    {
        final int subRow = y % 32 / 8 * 4;
        final short packed = (short)(RaceCanvas.tileAttrs[block * 4 * 4 + subRow + subColumn] >> 5);
        this.tileAttr = (byte)(packed & 0x7);
        return (short)(packed >> 3) & 0xFF;
    }

    /**
     * Wraps only once, so the result is in range only for a value of 0..1023 and a delta of
     * 0..1024: 1020 + 8 gives 4.
     */
    public static int addMod1024( final int value,  final int delta)
    {
        int result = value + delta;
        if (result >= 1024)
        {
            result -= 1024;
        }
        return result;
    }

    /**
     * Subtracts with one wrap at 1024: 4 - 8 gives 1020.
     */
    public static int subMod1024(final int value,  final int delta)
    {
        int result = value - delta;
        if (result < 0)
        {
            result += 1024;
        }
        return result;
    }

    /**
     * Same as addMod1024 for the 2048-pixel world height: 2044 + 8 gives 4.
     */
    public static int addMod2048( final int value,  final int delta)
    {
        int result = value + delta;
        if (result >= 2048)
        {
            result -= 2048;
        }
        return result;
    }

    /**
     * Subtracts with one wrap at 2048: 4 - 8 gives 2044.
     */
    public static int subMod2048( final int value,  final int delta)
    {
        int result = value - delta;
        if (result < 0)
        {
            result += 2048;
        }
        return result;
    }

    // 127 advances to the next screen in the flow; any other value jumps to that state
    private void setState( final byte state)
    {
        // Every change starts with a garbage collection and frameTick 0, so the new screen's tick
        // 0 and tick 1 drawing runs again.
        System.gc();
        this.frameTick = 0;
        if (state != 127)
        {
            this.state = state;
        }
        else if (this.state == 7)
        {
            // Flow for 127: splash to loading, loading to the menus, the menus to track select
            // (stopping and releasing soundStart), track select to the race or the pits, and the
            // pits to the race.
            this.state = 2;
        }
        else if (this.state == 2)
        {
            this.state = 1;
            this.menuMode = 1;
        }
        else if (this.state == 1)
        {
            if (RaceCanvas.soundStart != null)
            {
                RaceCanvas.soundStart.stop();
                RaceCanvas.soundStart = null;
            }
            this.redrawFlag = 1;
            this.state = 3;
        }
        else if (this.state == 3)
        {
            // The race follows directly for gameMode 1 or when playerMode is not 1; otherwise the
            // pits come first.
            if (RaceCanvas.gameMode == 1 || RaceCanvas.playerMode != 1)
            {
                this.setupRace();
                this.state = 4;
            }
            else
            {
                this.redrawFlag = 1;
                this.state = 5;
            }
        }
        else if (this.state == 5)
        {
            this.setupRace();
            this.state = 4;
        }
        else if (this.state == 9)
        {
            // From standings, gameMode 0 returns to the menus; gameMode 1 does too and shows the
            // record list when updateRecords reports a new record. In gameMode 2 a playerMode 1
            // race is followed by the playerMode 0 race on the same track, that race's result by
            // its points table (subState 1), and then the next track or, after track 3, the
            // championship end.
            RaceCanvas.soundCountdown.stop();
            this.menuMode = 1;
            if (RaceCanvas.gameMode == 0)
            {
                this.state = 1;
            }
            else if (RaceCanvas.gameMode == 1)
            {
                this.state = 1;
                if (this.updateRecords())
                {
                    this.startMode((byte)0);
                }
            }
            else if (RaceCanvas.gameMode == 2)
            {
                if (RaceCanvas.playerMode == 1)
                {
                    RaceCanvas.playerMode = 0;
                    RaceCanvas.subState = 0;
                    this.redrawFlag = 1;
                    this.state = 3;
                }
                else if (RaceCanvas.subState == 0)
                {
                    RaceCanvas.subState = 1;
                }
                else
                {
                    ++RaceCanvas.selectedTrack;
                    if (RaceCanvas.selectedTrack == 4)
                    {
                        this.frameTick = 0;
                        this.state = 8;
                    }
                    else
                    {
                        RaceCanvas.playerMode = 1;
                        this.redrawFlag = 1;
                        this.state = 3;
                    }
                }
            }
        }
        else if (this.state == 8)
        {
            RaceCanvas.soundFinish.stop();
            this.state = 1;
            this.menuMode = 1;
            if (this.updateRecords())
            {
                this.startMode((byte)0);
            }
        }
        // Entering loading frees the splash sound and backdrop before loading starts at step 5;
        // entering the menus with menuMode 1 rebuilds menu 0, which also calls resetRace.
        if (this.state == 2)
        {
            RaceCanvas.soundMenu.stop();
            RaceCanvas.soundMenu = null;
            RaceCanvas.backdrop = null;
            System.gc();
            this.loadStep = 5;
        }
        else if (this.state == 1 && this.menuMode == 1)
        {
            this.setMenu((byte)0, GameConstants.menuStartItems[0]);
        }
    }

    /**
     * Compares times with MainClass.hiScores for the current lap setting, where lower is better,
     * marks each improved slot in newRecord and saves when anything improved. Row (lapCount >> 1)
     * - 1 maps 3, 5 and 7 laps to rows 0, 1 and 2.
     */
    private boolean updateRecords()
    {
        boolean improved = false;
        if (RaceCanvas.gameMode != 1)
        {
            // Slot 4 holds the total of the four track times
            RaceCanvas.bestTimes[4] = 0;
            for (byte slot = 0; slot < 5; ++slot)
            {
                // Slot 4 is fully summed before its own comparison, because the loop reaches it
                // last.
                if (slot < 4)
                {
                    RaceCanvas.bestTimes[4] += RaceCanvas.bestTimes[slot];
                }
                if (RaceCanvas.bestTimes[slot] < MainClass.hiScores[(MainClass.instance.lapCount >> 1) - 1][slot])
                {
                    improved = true;
                    MainClass.hiScores[(MainClass.instance.lapCount >> 1) - 1][slot] = RaceCanvas.bestTimes[slot];
                    RaceCanvas.newRecord[slot] = 1;
                }
            }
        }
        else
        {
            // gameMode 1 compares only the player's total with the record of the track just raced.
            if (RaceCanvas.cars[0].totalTicks < MainClass.hiScores[(MainClass.instance.lapCount >> 1) - 1][RaceCanvas.selectedTrack])
            {
                improved = true;
                MainClass.hiScores[(MainClass.instance.lapCount >> 1) - 1][RaceCanvas.selectedTrack] = RaceCanvas.cars[0].totalTicks;
                RaceCanvas.newRecord[RaceCanvas.selectedTrack] = 1;
            }
        }
        if (improved)
        {
            MainClass.instance.saveHiScores((byte)0);
        }
        return improved;
    }

    // Loads one group of resources per frame while the loading bar is shown
    private void loadNextResource()
    {
        // Called once per loading frame: step 5 loads nothing, so the bar gets drawn first; steps
        // 4 to 1 each load one group, and the decrement after the branches moves the next call on.
        if (this.loadStep == 4)
        {
            this.loadCharset();
        }
        else if (this.loadStep == 3)
        {
            // Steps 3, 2 and 1 build the image banks from the 3-bit and 4-bit image files; the pit
            // marker, the start lights and the HUD digits all come from tileBank3.
            RaceCanvas.tileBank3 = new SpriteSheet(null, "/f1/Resources/imag_3bit.bin", (short)13, (short)5, GameConstants.bank3bitPalettes, GameConstants.bank3bitTransparent, (byte)9, GameConstants.bank3bitSizes);
        }
        else if (this.loadStep == 2)
        {
            RaceCanvas.imageBank4bit = new SpriteSheet(null, "/f1/Resources/imag_4bit.bin", (short)18, (short)0, GameConstants.bank4bitPalettes, GameConstants.allTransparent, (byte)6, GameConstants.bank4bitSizes);
        }
        else if (this.loadStep == 1)
        {
            // The last step also builds the Bezier weights and fills arcSin and cosTable through
            // loadSinTable.
            RaceCanvas.imageBank3bit = new SpriteSheet(null, "/f1/Resources/imag_3bit.bin", (short)5, (short)0, GameConstants.bank3bitPalettes, GameConstants.bank3bitTransparent, (byte)5, GameConstants.bank3bitSizes);
            RaceCanvas.imageBank4bitB = new SpriteSheet(null, "/f1/Resources/imag_4bit.bin", (short)17, (short)0, GameConstants.rivalPalette, GameConstants.allTransparent, (byte)6, GameConstants.bank4bitSizes);
            this.initInterpolation();
            this.loadSinTable();
        }
        --this.loadStep;
    }

    private void loadTrack( byte track)
    {
        System.gc();
        // loadBlocks uses controlPoints as scratch, so it must run before loadRacingLine fills
        // controlPoints.
        this.loadBlocks(track);
        this.loadTrackMap(track);
        this.loadRacingLine(track);
        System.gc();
    }

    /**
     * The resource holds one record per track: a short waypoint count n, then n * 4 shorts of
     * waypoints and (n - 1) * 4 shorts of control points. Earlier records are skipped by size: for
     * n 10 that is 2 + 80 + 72 bytes.
     */
    private void loadRacingLine( byte track)
    {
        InputStream resourceAsStream = this.getClass().getResourceAsStream("/f1/Resources/trazadas.bin");
        try
        {
            DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            for (byte i = 0; i < track; ++i)
            {
                RaceCanvas.waypointCount = dataInputStream.readShort();
                dataInputStream.readFully(new byte[RaceCanvas.waypointCount * 4 * 2 + (RaceCanvas.waypointCount - 1) * 2 * 2 * 2]);
            }
            RaceCanvas.waypointCount = dataInputStream.readShort();
            for (int i = 0; i < RaceCanvas.waypointCount * 4; ++i)
            {
                RaceCanvas.waypoints[i] = dataInputStream.readShort();
            }
            for (int i = 0; i < (RaceCanvas.waypointCount - 1) * 2 * 2; ++i)
            {
                RaceCanvas.controlPoints[i] = dataInputStream.readShort();
            }
            dataInputStream.close();
            resourceAsStream = null;
            dataInputStream = null;
        }
        catch (IOException ex)
        {
        }
    }

    // Cubic Bezier weights for 20 steps in 14-bit fixed point
    private void initInterpolation()
    {
        // t advances by 819, about 16384 / 20, from 0 to 15561, so t = 1 itself is not in the
        // table. Each group of four holds (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3; at t 0 that is
        // 16384, 0, 0 and 0, and the four weights of a step add up to about 16384.
        RaceCanvas.interpTable = new int[80];
        int t = 0;
        for (int step = 819, i = 0; i < 80; i += 4)
        {
            RaceCanvas.interpTable[i] = ((16384 - t) * (16384 - t) >> 14) * (16384 - t) >> 14;
            RaceCanvas.interpTable[i + 1] = (3 * t * (16384 - t) >> 14) * (16384 - t) >> 14;
            RaceCanvas.interpTable[i + 2] = 3 * (t * t >> 14) * (16384 - t) >> 14;
            RaceCanvas.interpTable[i + 3] = (t * t >> 14) * t >> 14;
            t += step;
        }
    }

    /**
     * Reads 129 bytes into arcSin and 512 shorts into cosTable from two resources.
     */
    private void loadSinTable()
    {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/f1/Resources/tabArcSen.bin");
        try
        {
            new DataInputStream(resourceAsStream).readFully(RaceCanvas.arcSin);
            resourceAsStream.close();
            InputStream cosStream = this.getClass().getResourceAsStream("/f1/Resources/tabCosSen.bin");
            DataInputStream dataInputStream = new DataInputStream(cosStream);
            for (int i = 0; i < 512; ++i)
            {
                RaceCanvas.cosTable[i] = dataInputStream.readShort();
            }
            dataInputStream.close();
            cosStream = null;
            dataInputStream = null;
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Skips the maps of earlier tracks, 2048 bytes each, and reads this track's map into
     * trackData.
     */
    private void loadTrackMap( byte track)
    {
        InputStream resourceAsStream = this.getClass().getResourceAsStream("/f1/Resources/tracks.bin");
        try
        {
            DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            dataInputStream.readFully(new byte[track * 64 * 32]);
            dataInputStream.readFully(RaceCanvas.trackData);
            dataInputStream.close();
            resourceAsStream = null;
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Reads 216 palette bytes, adding 6 to each, and builds two sheets from the same character
     * file: one supplies the images for characters 0 to 63 and the other the raw frames for
     * characters from 64 upward, as drawTiles reads them.
     */
    private void loadCharset()
    {
        InputStream resourceAsStream = this.getClass().getResourceAsStream("/f1/Resources/PALTABLE.BIN");
        byte[] palette = new byte[216];
        short[] size =
        {
            8, 8
        };
        try
        {
            for (int i = 0; i < 216; ++i)
            {
                palette[i] = (byte)(resourceAsStream.read() + 6);
            }
            resourceAsStream.close();
            RaceCanvas.charset = new SpriteSheet(null, "/f1/Resources/CARACTER.BIN", (short)64, (short)0, palette, GameConstants.allOpaque, (byte)6, size);
            RaceCanvas.charsetExtra = new SpriteSheet(null, "/f1/Resources/CARACTER.BIN", (short)152, (short)64, palette, GameConstants.allOpaque, (byte)18, size);
            resourceAsStream = null;
            palette = null;
            size = null;
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Builds tileAttrs for one track. BLOQUES gives 1648 shorts, the 16 cells of each source
     * block, read into the start of blockPixels; trackst gives 256 shorts per track, read into
     * blockPixels[12032..12287]. Each entry names a source block in its high byte and flags in its
     * low byte: 0x80 turn, 0x40 flip, 0x20 mirror.
     */
    private void loadBlocks( byte track)
    {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/f1/Resources/BLOQUES.BIN");
        try
        {
            DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            for (int i = 0; i < 1648; ++i)
            {
                RaceCanvas.blockPixels[i] = dataInputStream.readShort();
            }
            final InputStream trackStream = this.getClass().getResourceAsStream("/f1/Resources/trackst.bin");
            DataInputStream trackDataStream = new DataInputStream(trackStream);
            trackDataStream.readFully(new byte[track * 512]);
            for (int i = 0; i < 256; ++i)
            {
                RaceCanvas.blockPixels[12032 + i] = trackDataStream.readShort();
            }
            dataInputStream.close();
            trackDataStream.close();
            dataInputStream = null;
            trackDataStream = null;
        }
        catch (IOException ex)
        {
        }
        // Each track block entry is a source block index plus mirror/flip flags
        for (int k = 0; k < 256; ++k)
        {
            // Example: entry 0x0560 copies source block 5, then flips and mirrors it. rotateBlock
            // reads the untouched source from blockPixels, so a turn always comes first, and flip
            // and mirror then work on rowBuffer.
            final short source = (short)(RaceCanvas.blockPixels[12032 + k] >> 8 & 0xFF);
            final short flags = (short)(RaceCanvas.blockPixels[12032 + k] & 0xFF);
            for (int i = 0; i < 16; ++i)
            {
                this.rowBuffer[i] = RaceCanvas.blockPixels[i + source * 4 * 4];
            }
            if ((flags & 0x80) != 0x0)
            {
                this.rotateBlock(source);
            }
            if ((flags & 0x40) != 0x0)
            {
                this.flipBlock();
            }
            if ((flags & 0x20) != 0x0)
            {
                this.mirrorBlock();
            }
            for (int i = 0; i < 16; ++i)
            {
                RaceCanvas.tileAttrs[k * 4 * 4 + i] = this.rowBuffer[i];
            }
        }
    }

    /**
     * Rebuilds rowBuffer as the source block turned a quarter: each cell keeps its character byte,
     * its shape code is remapped through rotateShapes and its 3-bit transform through
     * rotateTransforms, so each tile is also drawn turned.
     */
    private void rotateBlock( final short source)
    {
        for (int i = 0; i < 16; ++i)
        {
            final short cell = RaceCanvas.blockPixels[this.rotateOrder[i] + source * 4 * 4];
            final short shape = (short)this.rotateShapes[(byte)(cell & 0x1F)];
            final short transform = (short)(this.rotateTransforms[(byte)((cell & 0xE0) >> 5)] << 5);
            this.rowBuffer[i] = (short)((cell & 0xFF00) | shape | transform);
        }
    }

    private void flipBlock()
    {
        for (int i = 0; i < 16; ++i)
        {
            final short cell = this.rowBuffer[this.flipOrder[i]];
            final short shape = (short)this.flipShapes[(byte)(cell & 0x1F)];
            // Toggling bit 0x40 flips blendShift index bit 1, the vertical flip, so each cell is
            // also flipped when drawn. controlPoints serves only as scratch here.
            RaceCanvas.controlPoints[i] = (short)((cell & 0xFF00) | shape | (short)((cell & 0xE0) ^ 0x40));
        }
        for (int i = 0; i < 16; ++i)
        {
            this.rowBuffer[i] = RaceCanvas.controlPoints[i];
        }
    }

    /**
     * Mirror counterpart of flipBlock: reorders cells left to right, remaps shapes through
     * mirrorShapes and toggles transform bit 0x20, which selects FLIP_HORIZONTAL in blendShift.
     */
    private void mirrorBlock()
    {
        for (int i = 0; i < 16; ++i)
        {
            final short cell = this.rowBuffer[this.mirrorOrder[i]];
            final short shape = (short)this.mirrorShapes[(byte)(cell & 0x1F)];
            RaceCanvas.controlPoints[i] = (short)((cell & 0xFF00) | shape | (short)((cell & 0xE0) ^ 0x20));
        }
        for (int i = 0; i < 16; ++i)
        {
            this.rowBuffer[i] = RaceCanvas.controlPoints[i];
        }
    }

    /**
     * Tick 0 draws the background and the label; every frame redraws the bar as an outline box in
     * colour 0 and a fill of loadingBarSize[0] / 5 per finished step, so loadStep 3 fills two
     * fifths.
     */
    private void drawLoading(final Graphics graphics)
    {
        if (this.frameTick == 0)
        {
            this.drawScreenBackground();
            graphics.setColor(-11184811);
            graphics.fillRect(0, 108, RaceCanvas.screenWidth2, RaceCanvas.screenHeight2 - 108);
            graphics.setColor(0);
            graphics.fillRect(0, 108, RaceCanvas.screenWidth2, 1);
            RaceCanvas.fontBank.paletteIndices[0] = 3;
            this.drawText(GameConstants.uiStrings[2], 4, 110, 4);
        }
        graphics.setColor(0);
        graphics.fillRect(this.textWidth(GameConstants.uiStrings[2]) + 8, 114, GameConstants.loadingBarSize[0] + 2, GameConstants.loadingBarSize[1] + 2);
        graphics.setColor(-65536);
        graphics.fillRect(this.textWidth(GameConstants.uiStrings[2]) + 9, 115, GameConstants.loadingBarSize[0] / 5 * (5 - this.loadStep), GameConstants.loadingBarSize[1]);
    }

    /**
     * Animated splash: backdrop image 2 is tiled 4 by 4 with rotations stepping 90 degrees per
     * column, odd rows offset by 180 and the whole pattern advanced by 90 each frame. Every even
     * screen line is then covered in one colour, and images 0 and 1 are drawn shifted by a few
     * random pixels when jitter is 1, skipped on frames that are multiples of a random period.
     */
    private void drawSplash(final Graphics graphics)
    {
        final int angle = this.frameTick % 4 * 90;
        final int period = randomBelow(15) + 1;
        // jitter is 0 or 1: with period 4, ticks 0 and 1 of each cycle give 0 and ticks 2 and 3
        // give 1.
        final int jitter = this.frameTick % period * 2 / period;
        int row = 0;
        int y = 0;
        while (row < 4)
        {
            int rotation = angle + row % 2 * 180;
            if (rotation >= 360)
            {
                rotation = 0;
            }
            for (int column = 0, x = 0; column < 4; ++column, x += RaceCanvas.backdrop.dimensions[4])
            {
                RaceCanvas.directGraphics.drawImage(RaceCanvas.backdrop.images[2], x, y, 0, rotation);
                rotation += 90;
                if (rotation >= 360)
                {
                    rotation = 0;
                }
            }
            ++row;
            y += RaceCanvas.backdrop.dimensions[5];
        }
        graphics.setColor(153, 170, 0);
        for (int line = 0; line < RaceCanvas.screenHeight2 / 2; ++line)
        {
            graphics.fillRect(0, line * 2, RaceCanvas.screenWidth2, 1);
        }
        if (this.frameTick % (30 + randomBelow(5)) != 0)
        {
            RaceCanvas.directGraphics.drawImage(RaceCanvas.backdrop.images[0], 0 + randomBelow(4) * jitter, 49 + randomBelow(3) * jitter, 0, 0);
        }
        if (this.frameTick % (20 + randomBelow(6)) != 0)
        {
            RaceCanvas.directGraphics.drawImage(RaceCanvas.backdrop.images[1], 41 + randomBelow(2) * jitter, 90 + randomBelow(1) * jitter, 0, 0);
        }
    }

    /**
     * Draws the 108 rows of the background picture at the top of the screen.
     */
    private void drawScreenBackground()
    {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/f1/Resources/alonso_scr.bin");
        this.loadImageRows((short)RaceCanvas.screenWidth2, (short)108, resourceAsStream, GameConstants.backgroundPalette, (short)0, (short)0, (byte)2);
    }

    // Decodes an image from the stream one row at a time and draws each row
    private void loadImageRows( final short width,  final short rows,  InputStream inputStream,  final byte[] palette,  final short x,  final short y,  final byte depth)
    {
        // Each row gets its own one-row SpriteSheet read from the stream, is decoded into
        // blockPixels as 4444 pixels and is drawn at x, y + i with a row length of screenWidth2.
        // An exception ends the image early and is dropped; the stream is closed after the last
        // row.
        RaceCanvas.spriteArgs[0] = width;
        try
        {
            for (int i = 0; i < rows; ++i)
            {
                RaceCanvas.tempSprite = new SpriteSheet(inputStream, null, (short)1, (short)0, palette, GameConstants.allOpaque, (byte)(depth | 0x8), RaceCanvas.spriteArgs);
                SpriteSheet.decodeBytes(RaceCanvas.tempSprite.pixelData[0], RaceCanvas.blockPixels, RaceCanvas.tempSprite.paletteIndices[0], width, 0, 0, (byte)(depth | 0x8));
                RaceCanvas.directGraphics.drawPixels(RaceCanvas.blockPixels, false, 0, RaceCanvas.screenWidth2, x, i + y, width, 1, 0, 4444);
            }
            inputStream.close();
            inputStream = null;
            RaceCanvas.tempSprite = null;
            System.gc();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Draws a band 22 pixels tall and width pixels wide, centred on the screen and filled through
     * DirectGraphics.fillPolygon with a fixed ARGB value, then the text centred 7 pixels below its
     * top.
     */
    private void drawBanner(final String text,  final Graphics graphics, final int color,  final short width,  final short top)
    {
        final int[] xs =
        {
            RaceCanvas.screenWidth2 / 2 - width / 2, RaceCanvas.screenWidth2 / 2 + width / 2, RaceCanvas.screenWidth2 / 2 + width / 2, RaceCanvas.screenWidth2 / 2 - width / 2
        };
        final int[] ys =
        {
            top, top, top + 22, top + 22
        };
        RaceCanvas.directGraphics.fillPolygon(xs, 0, ys, 0, 4, -1269476011);
        graphics.setColor(color);
        graphics.setFont(this.fontSmall);
        graphics.drawString(text, RaceCanvas.screenWidth2 / 2, top + 7, 17);
    }

    /**
     * A soft key opens the pause menu at row 0, or closes it; closing on row 1 also queues the
     * return to the menus. While paused, keys 2 and 8 select row 0 or row 1.
     */
    private void togglePause()
    {
        if (this.pressedSoft != 0)
        {
            if (RaceCanvas.paused == 0)
            {
                RaceCanvas.paused = -1;
                RaceCanvas.pauseChoice = 0;
            }
            else
            {
                if (RaceCanvas.pauseChoice != 0)
                {
                    this.nextState = 1;
                    RaceCanvas.paused = 0;
                }
                RaceCanvas.paused = 0;
            }
            this.pressedSoft = 0;
        }
        else if (RaceCanvas.lastKey == 50 && RaceCanvas.paused != 0 && RaceCanvas.pauseChoice != 0)
        {
            RaceCanvas.pauseChoice = 0;
            RaceCanvas.lastKey = 0;
        }
        else if (RaceCanvas.lastKey == 56 && RaceCanvas.paused != 0 && RaceCanvas.pauseChoice != 1)
        {
            RaceCanvas.pauseChoice = 1;
            RaceCanvas.lastKey = 0;
        }
    }

    /**
     * Draws the two pause rows 12 pixels apart below y 34, with the band behind row pauseChoice
     * highlighted.
     */
    private void drawPauseMenu( final Graphics graphics)
    {
        final int top = 34;
        if (RaceCanvas.paused != 0)
        {
            graphics.setColor(0);
            graphics.fillRect(9, top, 112, 26);
            graphics.setColor(-11184811);
            graphics.fillRect(10, top + 1, 110, 24);
            graphics.setColor(-33024);
            graphics.fillRect(10, top + 1 + RaceCanvas.pauseChoice * 12, 110, 12);
            graphics.setFont(this.fontSmall);
            graphics.setColor(-1);
            graphics.drawString(GameConstants.uiStrings[0], RaceCanvas.screenWidth2 / 2, top + 3, 17);
            graphics.drawString(GameConstants.uiStrings[1], RaceCanvas.screenWidth2 / 2, top + 15, 17);
        }
    }

    // An index of 127 keeps the current menu selection
    private void setMenu( final byte menuId,  final byte index)
    {
        // Building menu 0 also calls resetRace, so returning to the main menu resets the session.
        // Items of menu 1 get their current values appended, items 0 and 1 from onOffLabels and
        // item 2 the lap count, and each label's width is kept for centring.
        if (index != 127)
        {
            this.menuIndex = index;
        }
        this.menuId = menuId;
        if (this.menuId == 0)
        {
            this.resetRace();
        }
        this.menuMode = 1;
        this.menuText = "";
        // menuWidths is allocated again on each call to match the item count of the menu.
        this.menuWidths = new byte[GameConstants.menuItems[this.menuId].length];
        for (int i = 0; i < GameConstants.menuItems[this.menuId].length; ++i)
        {
            String s = GameConstants.menuItems[this.menuId][i];
            if (this.menuId == 1)
            {
                if (i == 0)
                {
                    s += GameConstants.onOffLabels[MainClass.instance.vibrationEnabled];
                }
                else if (i == 1)
                {
                    s += GameConstants.onOffLabels[MainClass.instance.soundEnabled];
                }
                else if (i == 2)
                {
                    s = s + " " + Integer.toString(MainClass.instance.lapCount) + ">";
                }
            }
            this.menuText += s;
            this.menuWidths[i] = (byte)this.textWidth(s);
        }
        this.menuText = this.menuText + this.menuText + this.menuText;
    }

    /**
     * Switches state 1 to the record list; startParam picks its title, and frameTick 0 makes it
     * draw again on tick 1.
     */
    private void startMode( final byte startParam)
    {
        this.startParam = startParam;
        this.menuMode = 0;
        this.frameTick = 0;
    }

    /**
     * Switches state 1 to the help pages, starting at page 0.
     */
    private void showControls()
    {
        this.menuMode = 2;
        this.frameTick = 0;
        this.helpPage = 0;
    }

    /**
     * In the item bar a soft key activates the current item, and keys 4 and 6 move left and right
     * with wrap. In the record list either soft key goes to updateResult, and the help pages
     * handle their own keys.
     */
    private void updateMenuNav()
    {
        if (this.menuMode == 1)
        {
            if (this.pressedSoft != 0)
            {
                this.activateMenuItem();
                this.pressedSoft = 0;
            }
            else if (RaceCanvas.lastKey == 52)
            {
                --this.menuIndex;
                if (this.menuIndex < 0)
                {
                    this.menuIndex = (byte)(GameConstants.menuItems[this.menuId].length - 1);
                }
                this.menuX += this.menuWidths[this.menuIndex];
                // Landing on the menu's menuStartItems entry rebuilds the menu. For menu 0 this
                // also calls resetRace.
                if (GameConstants.menuStartItems[this.menuId] == this.menuIndex)
                {
                    this.setMenu(this.menuId, GameConstants.menuStartItems[this.menuId]);
                }
                RaceCanvas.lastKey = 0;
            }
            else if (RaceCanvas.lastKey == 54)
            {
                this.menuX -= this.menuWidths[this.menuIndex];
                ++this.menuIndex;
                if (this.menuIndex > GameConstants.menuItems[this.menuId].length - 1)
                {
                    this.menuIndex = 0;
                }
                if (GameConstants.menuStartItems[this.menuId] == this.menuIndex)
                {
                    this.setMenu(this.menuId, GameConstants.menuStartItems[this.menuId]);
                }
                RaceCanvas.lastKey = 0;
            }
        }
        else if (this.menuMode == 0 && this.pressedSoft != 0)
        {
            this.updateResult();
            this.pressedSoft = 0;
        }
        else if (this.menuMode == 2)
        {
            this.updateControls();
        }
    }

    /**
     * -7 leaves the record list for menu 0. -6 resets every record to its default,
     * GameConstants.lapTimes[slot] times the lap count (3, 5 or 7), saves it and redraws the list;
     * for setting 1 that is lapTimes[slot] * 5.
     */
    private void updateResult()
    {
        if (this.pressedSoft == -7)
        {
            RaceCanvas.soundResult.stop();
            this.setMenu((byte)0, GameConstants.menuStartItems[0]);
        }
        else if (this.pressedSoft == -6)
        {
            // Restore the default record table for every lap setting
            for (byte setting = 0; setting < 3; ++setting)
            {
                for (int slot = 0; slot < 5; ++slot)
                {
                    RaceCanvas.newRecord[slot] = 0;
                    MainClass.hiScores[setting][slot] = GameConstants.lapTimes[slot] * (3 + setting * 2);
                }
            }
            MainClass.instance.saveHiScores((byte)0);
        }
        this.frameTick = 0;
    }

    /**
     * Acts on the selected item: menu 0 opens the record list, help, mode menu 2 or settings menu
     * 1, or quits; menu 1 toggles vibration or sound, steps the lap count, or returns and saves
     * for any other item; menu 2 stores the item as gameMode and starts the race flow, except item
     * 3, which returns.
     */
    private void activateMenuItem()
    {
        if (this.menuId == 0)
        {
            if (this.menuIndex == 0)
            {
                this.startMode((byte)1);
            }
            else if (this.menuIndex == 1)
            {
                this.showControls();
            }
            else if (this.menuIndex == 2)
            {
                this.setMenu((byte)2, GameConstants.menuStartItems[2]);
            }
            else if (this.menuIndex == 3)
            {
                this.setMenu((byte)1, GameConstants.menuStartItems[1]);
            }
            else if (this.menuIndex == 4)
            {
                MainClass.quit();
            }
        }
        else if (this.menuId == 1)
        {
            if (this.menuIndex == 0)
            {
                // ~x & 1 turns 0 into 1 and 1 into 0; 127 in setMenu keeps the cursor on the same
                // item.
                MainClass.instance.vibrationEnabled = (byte)(~MainClass.instance.vibrationEnabled & 0x1);
                this.setMenu((byte)1, (byte)127);
            }
            else if (this.menuIndex == 1)
            {
                MainClass.instance.soundEnabled = (byte)(~MainClass.instance.soundEnabled & 0x1);
                this.setMenu((byte)1, (byte)127);
            }
            else if (this.menuIndex == 2)
            {
                // The lap count cycles 3, 5, 7, 3.
                MainClass.instance.lapCount += 2;
                if (MainClass.instance.lapCount > 7)
                {
                    MainClass.instance.lapCount = 3;
                }
                this.setMenu((byte)1, (byte)127);
            }
            else
            {
                this.setMenu((byte)0, GameConstants.menuStartItems[0]);
                MainClass.instance.saveHiScores((byte)0);
            }
        }
        else if (this.menuId == 2)
        {
            RaceCanvas.gameMode = (byte)this.menuIndex;
            // gameMode 1 runs with playerMode 0 and skips the pits; every other mode starts with
            // playerMode 1.
            if (RaceCanvas.gameMode == 1)
            {
                RaceCanvas.playerMode = 0;
            }
            else
            {
                RaceCanvas.playerMode = 1;
            }
            if (this.menuIndex == 3)
            {
                this.setMenu((byte)0, GameConstants.menuStartItems[0]);
            }
            else
            {
                this.nextState = 127;
            }
        }
    }

    /**
     * -7 returns to menu 0; keys 2 and 8 turn the page within GameConstants.help and reset
     * frameTick so the page is drawn again on tick 1.
     */
    private void updateControls()
    {
        if (this.pressedSoft == -7)
        {
            this.setMenu((byte)0, GameConstants.menuStartItems[0]);
            this.pressedSoft = 0;
            this.frameTick = 0;
        }
        else if (RaceCanvas.lastKey == 50 && this.helpPage != 0)
        {
            --this.helpPage;
            RaceCanvas.lastKey = 0;
            this.frameTick = 0;
        }
        else if (RaceCanvas.lastKey == 56 && this.helpPage < GameConstants.help.length - 1)
        {
            ++this.helpPage;
            RaceCanvas.lastKey = 0;
            this.frameTick = 0;
        }
    }

    private void drawMenu(final Graphics graphics)
    {
        if (this.menuMode == 1)
        {
            this.drawMenuBar(graphics);
        }
        else if (this.menuMode == 0)
        {
            this.drawScoreList(graphics);
        }
        else if (this.menuMode == 2)
        {
            this.drawControls(graphics);
        }
    }

    /**
     * Tick 1 draws the background; each later frame without a pending soft key redraws the strip.
     * menuX starts at the centre, moves back one whole copy so the middle copy is used, then back
     * over the earlier items and about half the selected one. Example with widths 30, 40 and 20,
     * index 1 and a '>' 6 wide: 64 - 90 - 30 - 17 = -73, so item 1 of the middle copy spans
     * 47..86.
     */
    private void drawMenuBar(final Graphics graphics)
    {
        if (this.frameTick == 1)
        {
            this.drawScreenBackground();
        }
        else if (this.frameTick >= 1)
        {
            if (this.pressedSoft == 0)
            {
                // The item list is repeated three times so the strip can wrap around
                this.menuX = (short)(RaceCanvas.screenWidth2 / 2);
                for (int i = 0; i < GameConstants.menuItems[this.menuId].length; ++i)
                {
                    this.menuX -= (short)this.menuWidths[i];
                }
                for (int i = 0; i < this.menuIndex; ++i)
                {
                    this.menuX -= (short)this.menuWidths[i];
                }
                this.menuX -= (short)(this.menuWidths[this.menuIndex] / 2 - this.textWidth(">") / 2);
                graphics.setColor(-11184811);
                graphics.fillRect(0, 108, RaceCanvas.screenWidth2, RaceCanvas.screenHeight2 - 108);
                // The strip is drawn with font palette 4, then the selected item is drawn over it
                // with palette 3, a '<' in front and, in the settings menu, its current value.
                RaceCanvas.fontBank.paletteIndices[0] = 4;
                this.drawText(this.menuText, this.menuX, 111, 4);
                RaceCanvas.fontBank.paletteIndices[0] = 3;
                String s = "<" + GameConstants.menuItems[this.menuId][this.menuIndex];
                if (this.menuId == 1)
                {
                    if (this.menuIndex == 0)
                    {
                        s += GameConstants.onOffLabels[MainClass.instance.vibrationEnabled];
                    }
                    else if (this.menuIndex == 1)
                    {
                        s += GameConstants.onOffLabels[MainClass.instance.soundEnabled];
                    }
                    else if (this.menuIndex == 2)
                    {
                        s = s + " " + Integer.toString(MainClass.instance.lapCount) + ">";
                    }
                }
                this.drawText(s, RaceCanvas.screenWidth2 / 2 - this.menuWidths[this.menuIndex] / 2 - this.textWidth(">") / 2 - 1, 111, 4);
            }
            // The soft key boxes in both bottom corners are redrawn on every frame after tick 1
            // and filled while their key is pending.
            graphics.setColor(0);
            graphics.fillRect(0, 108, RaceCanvas.screenWidth2, 1);
            graphics.fillRect(0, 108, 20, RaceCanvas.screenWidth2 - 108);
            if (this.pressedSoft == -6)
            {
                graphics.setColor(-33024);
                graphics.fillRect(1, 109, 18, RaceCanvas.screenWidth2 - 108 - 2);
            }
            graphics.setColor(0);
            graphics.fillRect(RaceCanvas.screenWidth2 - 20, 108, 20, RaceCanvas.screenWidth2 - 108);
            if (this.pressedSoft == -7)
            {
                graphics.setColor(-33024);
                graphics.fillRect(RaceCanvas.screenWidth2 - 19, 109, 18, RaceCanvas.screenWidth2 - 108 - 2);
            }
            this.drawText(GameConstants.uiStrings[9], 3, 111, 4);
            this.drawText(GameConstants.uiStrings[9], RaceCanvas.screenWidth2 - 17, 111, 4);
        }
    }

    /**
     * Record list, drawn once on tick 1 with its sound: reads 288 bytes of flag bitmaps into
     * trackData and decodes them as 768 pixels, four 16x12 flags of 192 pixels each, then lists
     * the five record times of the current lap setting with new records on a highlighted band.
     * Rows 0 to 3 show a flag, row 4 the label uiStrings[46].
     */
    private void drawScoreList(final Graphics graphics)
    {
        if (this.frameTick == 1)
        {
            playSound(RaceCanvas.soundResult, 1);
            this.drawFrame(graphics, (byte)((this.startParam == 0) ? 11 : 6), (byte)5, (byte)4);
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/f1/Resources/banderas.bin");
            try
            {
                new DataInputStream(resourceAsStream).readFully(RaceCanvas.trackData, 0, 768 * 3 / 8);
                resourceAsStream.close();
            }
            catch (Exception ex)
            {
            }
            SpriteSheet.decodeBytes(RaceCanvas.trackData, RaceCanvas.blockPixels, GameConstants.circuitPalette[0], 768, 0, 0, (byte)1);
            for (int i = 0; i < 5; ++i)
            {
                if (RaceCanvas.newRecord[i] == 1)
                {
                    graphics.setColor(-11184641);
                    graphics.fillRect(4, 28 + 16 * i, RaceCanvas.screenWidth2 - 8, 14);
                }
                final String s = (MainClass.hiScores[(MainClass.instance.lapCount >> 1) - 1][i] % 60000 < 10000) ? "0" : "";
                this.drawText(Integer.toString(MainClass.hiScores[(MainClass.instance.lapCount >> 1) - 1][i] / 60000) + "'" + s + Integer.toString(MainClass.hiScores[(MainClass.instance.lapCount >> 1) - 1][i] % 60000 / 1000) + "''" + Integer.toString(MainClass.hiScores[(MainClass.instance.lapCount >> 1) - 1][i] % 1000 / 100), 76, 28 + 16 * i, 4);
                if (i < 4)
                {
                    RaceCanvas.directGraphics.drawPixels(RaceCanvas.blockPixels, false, i * 16 * 12, 16, 16, 29 + i * 16, 16, 12, 0, 4444);
                }
                else
                {
                    this.drawText(GameConstants.uiStrings[46], 14, 28 + 16 * i, 4);
                }
            }
        }
    }

    private void drawControls(final Graphics graphics)
    {
        final int top = 29;
        if (this.frameTick == 1)
        {
            this.drawFrame(graphics, (byte)7, (byte)8, (byte)4);
            this.drawText(GameConstants.help[this.helpPage][0], RaceCanvas.screenWidth2 / 2, top, 1);
            for (int i = 0; i < GameConstants.help[this.helpPage].length - 1; ++i)
            {
                this.drawText(GameConstants.help[this.helpPage][i + 1], 8, top + 13 * (i + 1), 4);
            }
        }
        if (this.helpPage > 0)
        {
            this.drawText("^", RaceCanvas.screenWidth2 / 2, 108, 1);
        }
        if (this.helpPage < GameConstants.help.length - 1)
        {
            this.drawText("_", RaceCanvas.screenWidth2 / 2, 113, 1);
        }
    }

    /**
     * Common frame for the record list and the help pages: background picture, a panel inset 4
     * pixels drawn with DirectGraphics.fillPolygon, a title bar and the bottom bar with left and
     * right labels.
     */
    private void drawFrame(final Graphics graphics,  final byte titleIndex,  final byte leftIndex,  final byte rightIndex)
    {
        this.drawScreenBackground();
        final int[] xs =
        {
            4, RaceCanvas.screenWidth2 - 4, RaceCanvas.screenWidth2 - 4, 4
        };
        final int[] ys =
        {
            4, 4, RaceCanvas.screenHeight2 - 4, RaceCanvas.screenHeight2 - 4
        };
        RaceCanvas.directGraphics.fillPolygon(xs, 0, ys, 0, 4, -816491179);
        RaceCanvas.fontBank.paletteIndices[0] = 3;
        graphics.setColor(-33024);
        graphics.fillRect(4, 4, RaceCanvas.screenWidth2 - 8, 17);
        this.drawText(GameConstants.uiStrings[titleIndex], RaceCanvas.screenWidth2 / 2, 6, 1);
        graphics.setColor(-11184811);
        graphics.fillRect(0, 108, RaceCanvas.screenWidth2, RaceCanvas.screenHeight2 - 108);
        graphics.setColor(0);
        graphics.fillRect(0, 108, RaceCanvas.screenWidth2, 1);
        this.drawText(GameConstants.uiStrings[leftIndex], 2, 111, 4);
        this.drawText(GameConstants.uiStrings[rightIndex], RaceCanvas.screenWidth2 - 2, 111, 8);
    }

    // Draws text with the bitmap font; anchor 8 aligns right, 1 centres
    private void drawText(final String text,  final int x,  final int y,  final int anchor)
    {
        // Each character c uses glyph c - 32 and advances by charWidths[c - 32], so only
        // characters from 32 upward are handled. One glyph buffer, sized from the font sheet's
        // first two dimensions, is reused for every character.
        final byte[] bytes = text.getBytes();
        final int width = this.textWidth(text);
        int drawX;
        if (anchor == 8)
        {
            drawX = x - width;
        }
        else if (anchor == 1)
        {
            drawX = x - width / 2;
        }
        else
        {
            drawX = x;
        }
        short[] glyph = new short[RaceCanvas.fontBank.dimensions[0] * RaceCanvas.fontBank.dimensions[1]];
        for (int i = 0; i < text.length(); ++i)
        {
            if (drawX > -10 || drawX < RaceCanvas.screenWidth2)
            {
                RaceCanvas.fontBank.decodeFrame(glyph, (byte)(bytes[i] - 32));
                RaceCanvas.directGraphics.drawPixels(glyph, true, 0, RaceCanvas.fontBank.dimensions[0], drawX, y, RaceCanvas.fontBank.dimensions[0], RaceCanvas.fontBank.dimensions[1], 0, 4444);
            }
            drawX += charWidths[bytes[i] - 32];
        }
        glyph = null;
    }

    /**
     * Sum of charWidths over the text, the same advance that drawText uses, so centred and
     * right-aligned text lines up with its measured width.
     */
    private int textWidth(final String text)
    {
        final byte[] bytes = text.getBytes();
        int width = 0;
        for (int length = text.length(), i = 0; i < length; ++i)
        {
            width += charWidths[bytes[i] - 32];
        }
        return width;
    }

    /**
     * When the canvas is hidden during a race, the pause menu is raised, which stops the race
     * logic until the player resumes.
     */
    @Override
    protected void hideNotify()
    {
        if (this.state == 4)
        {
            RaceCanvas.paused = -1;
            RaceCanvas.pauseChoice = 0;
        }
    }

    /**
     * Only lastKey is cleared; a pending soft key stays until a handler consumes it.
     */
    @Override
    protected synchronized void keyReleased(final int keyCode)
    {
        RaceCanvas.lastKey = 0;
    }

    /**
     * Soft keys -6 and -7 are stored in pressedSoft where a screen uses them, and in the menus a
     * repaint is forced at once so the pressed corner box shows. On standings, championship end
     * and splash, a soft key after tick 1 queues the next state. Other keys are mapped into
     * lastKey, and while not paused they also advance states 7 and 8 at once, and state 9 after
     * tick 1.
     */
    @Override
    protected synchronized void keyPressed(final int keyCode)
    {
        if (keyCode == -6 || keyCode == -7)
        {
            if (this.state == 1)
            {
                this.pressedSoft = (byte)keyCode;
                this.repaint();
                this.serviceRepaints();
            }
            else if (RaceCanvas.paused != 0 || this.state == 3 || this.state == 5 || this.state == 4 && RaceCanvas.paused == 0)
            {
                this.pressedSoft = (byte)keyCode;
            }
            else if ((this.state == 9 || this.state == 8 || this.state == 7) && this.frameTick > 1)
            {
                this.nextState = 127;
            }
        }
        else
        {
            // Arrow keys are mapped onto the matching number keys
            if (keyCode == -1 || keyCode == 50)
            {
                RaceCanvas.lastKey = 50;
            }
            else if (keyCode == -2 || keyCode == 56)
            {
                RaceCanvas.lastKey = 56;
            }
            else if (keyCode == -3 || keyCode == 52)
            {
                RaceCanvas.lastKey = 52;
            }
            else if (keyCode == -4 || keyCode == 54)
            {
                RaceCanvas.lastKey = 54;
            }
            else if (keyCode == 53)
            {
                RaceCanvas.lastKey = 53;
            }
            else if (keyCode == 49)
            {
                RaceCanvas.lastKey = 49;
            }
            else if (keyCode == 51)
            {
                RaceCanvas.lastKey = 51;
            }
            else if (keyCode == 55)
            {
                RaceCanvas.lastKey = 55;
            }
            else if (keyCode == 57)
            {
                RaceCanvas.lastKey = 57;
            }
            if (RaceCanvas.paused == 0 && this.state != 3 && this.state != 5 && this.state != 4 && this.state != 1 && this.state != 2 && (this.state != 9 || this.frameTick > 1))
            {
                this.nextState = 127;
            }
        }
    }

    /**
     * All drawing goes through renderState, which holds the same lock as updateState.
     */
    @Override
    protected void paint(final Graphics graphics)
    {
        this.renderState(graphics);
    }
}
