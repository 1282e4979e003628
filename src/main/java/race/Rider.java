/*
 * Moves one race car each tick in fixed point and draws it. Positions are 16.16 pixels, speed runs
 * from a 1024 floor up to maxSpeed, and the heading is one of 32 steps backed by angleDeci, a
 * value in tenths of a step. update() runs the per-tick phases in a set order: surface sampling,
 * spin recovery, wall hits, catch-up, blocking, sparkles, lap time, movement and waypoint
 * crossing, track-relative distance, steering, heading change and speed. Each phase reads fields
 * that earlier phases left. The static methods work across RaceCanvas.cars: resolveCollisions
 * writes the blockedAhead and yieldFlags that checkBlocking reads on the next update, and the two
 * sorts rank slots into placeOrder and pointsOrder. Slot 0, kind 0, is steered by keys and is the
 * only rider the static tuning bytes affect.
 */
package race;

import javax.microedition.lcdui.Graphics;

public class Rider implements GameConstants {

   public byte kind;
   /**
    * Number of live slots in RaceCanvas.cars. Every cross-rider loop runs up to it, and the
    * per-rider arrays of size 6 bound it.
    */
   public static byte riderCount;
   /**
    * Heading in 32 steps, 0 to 31. updateVelocity subtracts 12 before indexing the cos/sin table,
    * so heading 12 reads table entry 0.
    */
   public byte angle;
   /**
    * Heading shown by the sprite and used for the sparkle offsets. It follows angle, except during
    * a spin: updateRespawn then rotates it on its own and update stops copying angle into it.
    */
   public byte frame;
   /**
    * 16.16 fixed point. The high 16 bits are the pixel coordinate used for tiles, collisions and
    * drawing.
    */
   public int posX;
   public int posY;
   public int prevPosX;
   public int prevPosY;
   /**
    * Per-tick displacement in 16.16. updateVelocity rebuilds it from speed and angle, and advance
    * adds it to posX/posY.
    */
   public int velX;
   public int velY;
   /**
    * 1 while spun out or after a wall hit. It stops steering and switches updateSpeed to plain
    * braking until updateRespawn puts the rider back on the track.
    */
   public byte turning;
   /**
    * Respawn countdown. It stays 0 while the spin animation runs, then updateRespawn arms it to 10
    * ticks.
    */
   public byte turnTimer;
   /**
    * Set each update by checkBlocking when any blockedAhead entry is set. It moves the followed
    * line sideways and halves AI braking.
    */
   public byte blocked;
   /**
    * Scalar speed, which updateVelocity multiplies into velX/velY. Most paths keep it between 1024
    * and maxSpeed, but spin braking can take it down to 0.
    */
   public int speed;
   public short maxSpeed;
   public byte progress;
   public byte place;
   /**
    * Indexed by the other rider's slot. 1 means resolveCollisions judged that rider to be in the
    * way.
    */
   public byte[] blockedAhead = new byte[6];
   /**
    * Map cell of the position: the 1024-pixel column plus 3 times the 2048-pixel row. For example,
    * pixel (1500, 2100) gives 1 + 3 = 4.
    */
   public byte zone;
   /**
    * Grows by lapTickCost for the selected track each update. It is folded into totalTicks and
    * bestLapTicks at each timed line crossing.
    */
   public int lapTicks;
   public int totalTicks;
   public int bestLapTicks;
   /**
    * Key code that drives turning: the player's last key, or a code picked by the AI steering,
    * with 0 for none.
    */
   public byte lastAction;
   public int lastLapTicks;
   /**
    * Output of sampleTrack: a point on the curve between two waypoints, in pixels.
    */
   private int sampleX;
   private int sampleY;
   /**
    * Direction of the current curve step, with y taken as first sample minus second, as
    * headingFromVector expects.
    */
   private int segDx;
   private int segDy;
   /**
    * Constant term of the crossing line built by updateDirection. Together with cosStep and
    * sinStep it forms the test in advance.
    */
   private int baseOffset;
   private int scratchA;
   private int scratchB;
   private int scratchC;
   private int scratchD;
   private int scratchE;
   private int scratchF;
   private int scratchG;
   private int scratchH;
   /**
    * Table entries for the direction byte of the next waypoint, set by updateDirection.
    */
   private int cosStep;
   private int sinStep;
   /**
    * Set when a spin starts. On the next updateTrackPosition and updateSteering, the current track
    * point and heading are copied into the finish* respawn snapshot, and then the flag is cleared.
    */
   private byte justTurned;
   /**
    * Respawn snapshot: where updateRespawn puts the rider back after a spin, and which way it
    * faces.
    */
   private byte finishFrame;
   private int finishX;
   private int finishY;
   private short finishWaypoint;
   private short finishOffset;
   private byte finishSegment;
   /**
    * Player tuning, read only for kind 0. tyres sets the lap after which boostScale drops,
    * gearRatio 0 selects the shorter gearing, aeroLoad trades top speed against turn rate, and
    * boostScale scales the turn rate out of 31.
    */
   public static byte tyres;
   public static byte gearRatio;
   public static byte aeroLoad;
   public static byte boostScale;
   /**
    * Per-slot flag from resolveCollisions. 1 means this rider is faster than that rider just ahead
    * in a close lane and should brake.
    */
   public byte[] yieldFlags = new byte[6];
   /**
    * Set by checkBlocking. It makes an AI rider brake at the strongest rate.
    */
   public byte yielding;
   /**
    * aheadDistAlt is the signed pixel distance from the centre line, written only while blocked.
    * aheadDist is the absolute distance, capped at 72, from the line the rider follows.
    */
   public int aheadDistAlt;
   public int aheadDist;
   /**
    * 1 when the signed distance behind aheadDist was zero or positive, 0 when negative. It records
    * which side of the followed line the rider is on.
    */
   public byte ahead;
   /**
    * Set by advance from sideOf: which way the direction byte turns from the current waypoint to
    * the next. It flips the normal in updateTrackPosition and picks the steering case.
    */
   public byte sideSign;
   /**
    * Percent of the way from the current waypoint to the next, measured by distances. segment is
    * this percentage cut into 20 steps.
    */
   public int segmentRatio;
   public byte segment;
   /**
    * Screen position of the sprite centre, written outside this class. draw uses it, and
    * adjustCatchMode tests it against the screen bounds.
    */
   public short screenX;
   public short screenY;
   /**
    * Surface code under the rider, the low 5 bits of the tile attribute. Codes 1 and 2 slow the
    * car and raise sparkles, 3 to 18 force a heading from targetAngles, and 19 shakes the player.
    */
   private byte surface;
   private byte lastSurface;
   private byte surfaceSamples[] = new byte[4];
   /**
    * Consecutive updates spent on surface 1 or 2. It drives the skid check in updateTurning.
    */
   private byte cornerCount;
   /**
    * Heading forced on a wall hit, looked up in isSurfaceMatch.
    */
   private byte targetAngle;
   /**
    * Spin direction used by updateRespawn: 1 rotates the frame backward, and any other value
    * rotates it forward.
    */
   public byte turnSide;
   /**
    * Extra frame steps per spin tick, computed as (speed - 1024) * 2 / (maxSpeed - 1024), which
    * gives 0 to 2.
    */
   public byte turnAmount;
   /**
    * Heading in tenths of a step, 0 to 319, so a turn can be a fraction of a step per tick.
    * syncFrame rounds it into angle.
    */
   public short angleDeci;
   public short prevAngleDeci;
   /**
    * Ticks spent in the spin animation. At 42 the respawn countdown is armed.
    */
   public byte turnTicks;
   private byte resetFlag;
   /**
    * Whole-pixel part of velX/velY for this tick, used to launch sparkles.
    */
   private short pixelVelX;
   private short pixelVelY;
   /**
    * Shared post-finish timer, set to 60 when the player finishes. While it is nonzero, AI riders
    * slow toward 1536 and the player brakes down to 1536.
    */
   public static short penaltyTicks;
   /**
    * 1 from spawn until the rider passes waypoint 1. While it is set, the AI steering makes no
    * turns.
    */
   private byte calm;
   /**
    * Index of the last waypoint passed, 0 to waypointCount-2. waypointOffset is always twice it,
    * which is the matching start in controlPoints.
    */
   public short waypoint;
   public short waypointOffset;
   /**
    * Steering error in heading steps, clamped to 0..8. It is the column into turnRateTable.
    */
   private byte turnStep;
   /**
    * Turn per tick in tenths of a heading step. It comes from turnRateTable and is scaled for the
    * player in applyHeadingChange.
    */
   private byte turnRate;
   /**
    * One-pixel bounce offset, toggled on each drawn frame while on surface 2.
    */
   private byte bump;
   private byte prevBump;
   /**
    * Per-tick speed change an AI rider applies. updateSpeedTarget sets it and updateSpeed can
    * override it.
    */
   private int speedDelta;
   /**
    * Turn rates in tenths of a step per tick. Rows are response curves picked by the steering
    * code, and columns are turnStep 0..8. For example, row 4 at step 5 turns 19 tenths per tick,
    * almost two headings.
    */
   private final byte turnRateTable[][] = { { 3, 3, 3, 2, 2, 1, 1, 1, 1 }, { 3, 3, 3, 3, 3, 3 , 4, 4, 4 }, { 3, 3, 3, 4, 5, 6, 7, 8, 9 }, { 3, 3, 3, 4, 6, 8, 11, 14, 17 }, { 3, 3, 7, 11, 15, 19, 23, 24, 24 } };
   /**
    * Top speed per kind for slots 0 to 5. Entry 6 is the base top speed for an AI rider in
    * catch-up mode 1.
    */
   private final short speedTable[] = { 2176, 2170, 2164, 2152, 2140, 2128, 2472 };
   public byte laps;
   public short points;
   /**
    * Divisor of the screen size that widens the off-screen margin for catch-up mode 2. It must not
    * be 0.
    */
   public static short spread;
   public byte finished;
   /**
    * Set when a lap is counted at the wrap to waypoint 0 and cleared at waypoint 1, so each pass
    * counts one lap.
    */
   private byte crossedFlag;
   /**
    * Slot indices ranked by points (sortByPoints) and by race position (sortPlaces).
    */
   public static byte pointsOrder[] = { 0, 1, 2, 3, 4, 5 };
   public static byte placeOrder[] = { 0, 1, 2, 3, 4, 5 };
   /**
    * AI catch-up state from adjustCatchMode: 0 normal, 1 behind the player and off screen
    * (faster), 2 ahead and far off screen (slower).
    */
   private byte catchMode;
   /**
    * Four sparkle slots of {flags, x, y, dx, dy}. Bit 15 of flags marks a live slot, and the low
    * bits count its frames and pick its image.
    */
   private short effects[][] = { { 0, 0, 0 , 0, 0 }, { 0, 0, 0 , 0, 0 }, { 0, 0, 0 , 0, 0 }, { 0, 0, 0 , 0, 0 } };
   /**
    * Counts down after a respawn. While it is nonzero, draw blinks the sprite and
    * resolveCollisions skips every contact response.
    */
   public byte stunTimer;
   // Sprite index and flip flag for each of the 32 headings
   public static final short frameInfo[][] = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 3, 8192 }, { 2, 8192 }, { 1, 8192 }, { 0, 8192 }, { 16, 8192 }, { 15, 8192 }, { 14, 8192 }, { 13, 8192 }, { 12, 8192 }, { 11, 8192 }, { 10, 8192 }, { 9, 8192 }, { 8, 8192 }, { 7, 8192 }, { 6, 8192 }, { 5, 0 }, { 6, 0 } , { 7, 0 }, { 8, 0 }, { 9, 0 }, { 10, 0 }, { 11, 0 }, { 12, 0 }, { 13, 0 }, { 14, 0 }, { 15, 0 }, { 16, 0 } };

   /**
    * kind selects speedTable and accelTable rows, and the respawn check assumes it equals this
    * rider's slot in RaceCanvas.cars. kind 0 is the player.
    */
   public void spawn(short x, short y, byte kindParam, byte angleParam, byte rankDelta) {
      kind = kindParam;
      // Pixel coordinates go into the high 16 bits.
      posX = x << 16;
      posY = y << 16;
      zone = ((byte) ((posX >> 16) / 1024 + 3 * ((posY >> 16) / 2048)));
      prevPosX = posX;
      prevPosY = posY;
      frame = angleParam;
      angle = angleParam;
      angleDeci = ((short) (angle * 10));
      prevAngleDeci = angleDeci;
      // Start speed is the 1024 floor plus a random bonus scaled by (5 - rankDelta). For example,
      // rankDelta 1 and a draw of 2 add 4*2*20 = 160, giving 1184.
      speed = 4 * 8 * 32 + (5 - rankDelta) * RaceCanvas.randomBelow(5) * 5 * 4;
      // With the short gear ratio the player uses the row-3 top speed (2152) instead of row 0.
      // aeroLoad then scales it, e.g. 2152*32/30 = 2295 at aeroLoad 0.
      maxSpeed = ((kindParam == 0) && (gearRatio == 0) ? speedTable[3] : speedTable[kindParam]);
      // Aero load 1 leaves the top speed unchanged; 0 raises it, and 2 or 3 lower it.
      if (kindParam == 0) {
         if (aeroLoad == 0) {
            maxSpeed = ((short) (maxSpeed * 32 / 30));
         } else if (aeroLoad == 2) {
            maxSpeed = ((short) (maxSpeed * 29 / 30));
         } else if (aeroLoad == 3) {
            maxSpeed = ((short) (maxSpeed * 28 / 30));
         }
      }
      progress = 0;
      updateVelocity();
      resetFlag = 0;
      laps = ((byte) 0);
      // Starting on the second-to-last waypoint means the first crossing wraps to waypoint 0,
      // which counts lap 1 without timing it.
      waypointOffset = ((short) ((RaceCanvas.waypointCount - 2) * 2));
      waypoint = ((short) (RaceCanvas.waypointCount - 2));
      segment = ((byte) 0);
      // updateSpeedTarget reads waypoint and maxSpeed, so it must run after both are set.
      // updateDirection then sets the line to cross next.
      updateSpeedTarget();
      updateDirection((short) (waypoint + 1));
      lapTicks = 0;
      totalTicks = 0;
      // Integer.MAX_VALUE, so the first timed lap always becomes the best.
      bestLapTicks = 2147483647;
      blocked = ((byte) (0));
      finished = ((byte) (0));
      // Only the first riderCount entries are reset, matching the entries checkBlocking reads.
      for (byte i = 0; i < riderCount; i += 1)
         blockedAhead[i] = 0;
      // Clearing each flag word frees all four sparkle slots.
      for (int j = 0; j < 4; j += 1)
         effects[j][0] = 0;
      calm = ((byte) (1));
      turning = ((byte) 0);
      surface = ((byte) 0);
      stunTimer = ((byte) 0);
   }

   // Integer square root by Newton's method
   public static int isqrt(int num) {
      // 0 returns at once, because the Newton step divides by the estimate.
      if (num == 0)
         return 0;
      int nxt = 0, cnt = 0, tmp = num;
      // Counts base-4 digits, so num < 4^cnt. The start guess powersOfTwo[cnt] = 2^(cnt-1) is then
      // within a factor of two of the root.
      while (tmp > 0) {
         tmp >>= 2;
         cnt += 1;
      }
      if (cnt > 21)
         while (true)
            ;
      tmp = powersOfTwo[cnt];
      // Stops when two estimates differ by at most 1, so the result can be off by one. For
      // example, 100 has 4 digits: the guess starts at 8, goes to 10, then 10 again, and 10 is
      // returned.
      do {
         nxt = tmp;
         tmp = (tmp + num / tmp) >> 1;
      } while (Math.abs(nxt - tmp) > 1);
      return tmp;
   }

   public void updateVelocity() {
      // Shifts the heading by 12 and wraps it into 0..31, then multiplies by 8 to index a 256-step
      // table of cos/sin pairs. For example, heading 0 becomes 20, which is index 160, read at
      // entries 320 and 321.
      int angle2 = ((byte) (angle - 12));
      if (angle2 < 0)
         angle2 += 32;
      angle2 = ((short) ((angle2 << 8) / 32));
      // Y is negated, so a positive table sine moves the car toward smaller posY.
      velX = (speed * RaceCanvas.cosTable[angle2 * 2] >> 5);
      velY = (-(speed * RaceCanvas.cosTable[angle2 * 2 + 1]) >> 5);
   }

   public void draw(Graphics graphics) {
      // On surface 2 while moving, bump alternates 0 and 1 on each call, so the sprite jitters by
      // a pixel. The player gets a short vibration on every raised frame.
      if ((surface == 2) && (speed != 0)) {
         bump = ((byte) (prevBump ^ 1));
         if ((bump == 1) && (speed != 0))
            if (kind == 0)
               RaceCanvas.vibrate(10);
      } else
         bump = ((byte) (0));
      prevBump = bump;
      // While stunTimer runs, the sprite is drawn 2 ticks out of every 4; at 0 it is always drawn.
      // frameInfo gives the image and flip, and the size table centres the sprite on
      // screenX/screenY with a fixed 32-pixel y offset.
      if ((stunTimer % 4) < 2)
         if (kind == 0)
            RaceCanvas.directGraphics.drawImage(RaceCanvas.imageBank4bit.images[frameInfo[frame][0]], screenX - bank4bitSizes[frameInfo[frame][0] * 2] / 2, screenY - bank4bitSizes[frameInfo[frame][0] * 2 + 1] / 2 + 32 - bump, 0, frameInfo[frame][1]);
         else if ((RaceCanvas.gameMode != 2) || (RaceCanvas.playerMode == 0))
            RaceCanvas.directGraphics.drawImage(RaceCanvas.imageBank4bitB.images[frameInfo[frame][0]], screenX - bank4bitSizes[frameInfo[frame][0] * 2] / 2, screenY - bank4bitSizes[frameInfo[frame][0] * 2 + 1] / 2 + 32 - bump, 0, frameInfo[frame][1]);
   }

   public void drawEffects() {
      // Only live slots are drawn. The low 14 bits plus 1 pick the image, and world positions are
      // moved into screen space with the camera and the same 32-pixel offset that draw uses.
      for (int i = 0; i < 4; i += 1)
         if ((effects[i][0] & Short.MIN_VALUE) != 0)
            RaceCanvas.directGraphics.drawImage(RaceCanvas.imageBank3bit.images[(effects[i][0] & 16383) + 1], effects[i][1] - RaceCanvas.cameraX, effects[i][2] - RaceCanvas.cameraY + 32, 0, 0);
   }

   public static void sortByPoints() {
      byte num = ((byte) (riderCount - 1));
      // Bubble sort over riderCount-1 passes, highest points first. Equal points are ordered by
      // higher progress.
      for (byte j = 0; j < num; j += 1) {
         for (byte k = 0; k < num - j; k += 1)
            if ((RaceCanvas.cars[pointsOrder[k]].points < RaceCanvas.cars[pointsOrder[k + 1]].points) || ((RaceCanvas.cars[pointsOrder[k]].points == RaceCanvas.cars[pointsOrder[k + 1]].points) && (RaceCanvas.cars[pointsOrder[k]].progress < RaceCanvas.cars[pointsOrder[k + 1]].progress))) {
               byte j2 = ((byte) pointsOrder[k]);
               pointsOrder[k] = pointsOrder[k + 1];
               pointsOrder[k + 1] = j2;
            }
      }
   }

   public static void sortPlaces(byte mode) {
      byte num = ((byte) (riderCount - 1));
      for (byte j = 0; j < num; j += 1) {
         for (byte k = 0; k < num - j; k += 1)
            if (comesBefore(k, k + 1, mode)) {
               byte j2 = ((byte) placeOrder[k]);
               placeOrder[k] = placeOrder[k + 1];
               placeOrder[k + 1] = j2;
            }
      }
      // place becomes the rank index, with 0 for the leader.
      for (byte i = 0; i < riderCount; i += 1)
         RaceCanvas.cars[placeOrder[i]].place = ((byte) i);
   }

   public static void resolveCollisions() {
      // Visits each unordered pair once, as slots i and i+j+1. Slot 0 is always the i side of its
      // pairs, so i == 0 means the player is involved.
      for (byte i = 0; i < riderCount - 1; i += 1)
         for (byte j = 0; j < riderCount - 1 - i; j += 1) {
            // Squared pixel distance. Below 100 is contact (10 pixels), and below 1296 is close
            // range (36 pixels).
            int distance = ((RaceCanvas.cars[i].posX >> 16) - (RaceCanvas.cars[j + i + 1].posX >> 16)) * ((RaceCanvas.cars[i].posX >> 16) - (RaceCanvas.cars[j + i + 1].posX >> 16)) + ((RaceCanvas.cars[i].posY >> 16) - (RaceCanvas.cars[j + i + 1].posY >> 16)) * (((RaceCanvas.cars[i].posY >> 16) - (RaceCanvas.cars[j + i + 1].posY >> 16)));
            // Contact responses need both riders out of catch-up mode. Otherwise a touching pair
            // falls through to the close-range lane checks.
            if ((distance < 100) && ((RaceCanvas.gameMode != 2) || (RaceCanvas.playerMode == 0)) && (RaceCanvas.cars[i].catchMode == 0) && (RaceCanvas.cars[j + i + 1].catchMode == 0)) {
               // A hard hit needs a speed difference above half the player's speed range; for
               // example, maxSpeed 2176 gives (2176-1024)/2 = 576. Both riders then spin.
               if ((Math.abs(RaceCanvas.cars[i].speed - RaceCanvas.cars[j + i + 1].speed) > (RaceCanvas.cars[0].maxSpeed - 4 * 8 * 32) / 2) && (RaceCanvas.cars[i].stunTimer == 0) && (RaceCanvas.cars[j + i + 1].stunTimer == 0)) {
                  if (i == 0)
                     RaceCanvas.vibrate(500);
                  if (RaceCanvas.cars[i].turning == 0) {
                     RaceCanvas.cars[i].turnTicks = 0;
                     RaceCanvas.cars[i].turning = 1;
                     RaceCanvas.cars[i].turnTimer = 0;
                     RaceCanvas.cars[i].justTurned = 1;
                  }
                  if (RaceCanvas.cars[i + j + 1].turning == 0) {
                     RaceCanvas.cars[j + i + 1].turnTicks = 0;
                     RaceCanvas.cars[j + i + 1].turning = 1;
                     RaceCanvas.cars[j + i + 1].turnTimer = 0;
                     RaceCanvas.cars[j + i + 1].justTurned = 1;
                  }
                  // A higher place means further back. The rider behind is slowed to 2/3 (not
                  // below 1024) and the one ahead is pushed to 4/3 (not above its maxSpeed). Each
                  // spin size comes from its speed, taken before slowing for the rider behind and
                  // after the push for the one ahead.
                  if (RaceCanvas.cars[i].place > RaceCanvas.cars[j + i + 1].place) {
                     RaceCanvas.cars[i].turnAmount = ((byte) ((RaceCanvas.cars[i].speed - 4 * 8 * 32) * 2 / (RaceCanvas.cars[0].maxSpeed - 4 * 8 * 32)));
                     scaleSpeedMin(i, ((byte) 2), ((byte) 3));
                     scaleSpeedMax( ((byte) (i + j + 1)), ((byte) 4), ((byte) 3));
                     RaceCanvas.cars[j + i + 1].turnAmount = ((byte) ((RaceCanvas.cars[j + i + 1].speed - 4 * 8 * 32) * 2 / (RaceCanvas.cars[0].maxSpeed - 4 * 8 * 32)));
                     if (RaceCanvas.cars[i].stepsTo(RaceCanvas.cars[i].angle, RaceCanvas.cars[i + j + 1].angle) > 16) {
                        if (RaceCanvas.cars[i].turning == 0)
                           RaceCanvas.cars[i].turnSide = 2;
                        if (RaceCanvas.cars[i + j + 1].turning == 0)
                           RaceCanvas.cars[i + j + 1].turnSide = 1;
                     } else {
                        if (RaceCanvas.cars[i].turning == 0)
                           RaceCanvas.cars[i].turnSide = 1;
                        if (RaceCanvas.cars[i + j + 1].turning == 0)
                           RaceCanvas.cars[i + j + 1].turnSide = 2;
                     }
                  } else {
                     // Same response with the roles swapped.
                     RaceCanvas.cars[j + i + 1].turnAmount = ((byte) ((RaceCanvas.cars[j + i + 1].speed - 4 * 8 * 32) * 2 / (RaceCanvas.cars[0].maxSpeed - 4 * 8 * 32)));
                     scaleSpeedMin( ((byte) (i + j + 1)), ((byte) 2), ((byte) 3));
                     scaleSpeedMax( i, ((byte) 4), ((byte) 3));
                     RaceCanvas.cars[i].turnAmount = ((byte) ((RaceCanvas.cars[i].speed - 4 * 8 * 32) * 2 / (RaceCanvas.cars[0].maxSpeed - 4 * 8 * 32)));
                     if (RaceCanvas.cars[i + j + 1].stepsTo(RaceCanvas.cars[i + j + 1].angle, RaceCanvas.cars[i].angle) > 16) {
                        if (RaceCanvas.cars[i + j + 1].turning == 0)
                           RaceCanvas.cars[i + j + 1].turnSide = 1;
                        if (RaceCanvas.cars[i].turning == 0)
                           RaceCanvas.cars[i].turnSide = 2;
                     } else {
                        if (RaceCanvas.cars[i + j + 1].turning == 0)
                           RaceCanvas.cars[i + j + 1].turnSide = 2;
                        if (RaceCanvas.cars[i].turning == 0)
                           RaceCanvas.cars[i].turnSide = 1;
                     }
                  }
               } else if ((RaceCanvas.cars[i].stunTimer == 0) && (RaceCanvas.cars[j + i + 1].stunTimer == 0)) {
                  if (i == 0)
                     RaceCanvas.vibrate(100);
                  if (RaceCanvas.cars[i].place > RaceCanvas.cars[j + i + 1].place) {
                     if (RaceCanvas.cars[i].turning == 0) {
                        knockBack(i, distance);
                        scaleSpeedMin(i, ((byte) 2), ((byte) 3));
                     }
                  } else if (RaceCanvas.cars[i + j + 1].turning == 0) {
                     knockBack( ((byte) (i + j + 1)), distance);
                     scaleSpeedMin( ((byte) (i + j + 1)), ((byte) 2), ((byte) 3));
                  }
               }
            } else if (distance < 1296) {
               // Lane distance for each rider: the distance to its followed line normally, and the
               // raw centre-line distance while blocked.
               int distA = ((RaceCanvas.cars[i].blocked == 0) ? RaceCanvas.cars[i].aheadDist : RaceCanvas.cars[i].aheadDistAlt);
               int distB = ((RaceCanvas.cars[i + j + 1].blocked == 0) ? RaceCanvas.cars[i + j + 1].aheadDist : RaceCanvas.cars[i + j + 1].aheadDistAlt);
               // The rider behind is marked blocked if the leader is on the ahead==0 side or
               // within 12 pixels of its line. Otherwise it yields when it is faster and their
               // lane distances differ by under 16 on the same side, or sum to under 16 on
               // opposite sides. Beyond 14 pixels apart, the leader's flag for it is cleared.
               if (RaceCanvas.cars[i].place > RaceCanvas.cars[i + j + 1].place) {
                  RaceCanvas.cars[i].yieldFlags[i + j + 1] = ((byte) 0);
                  if ((RaceCanvas.cars[i + j + 1].ahead == 0) || (distB < 12))
                     RaceCanvas.cars[i].blockedAhead[i + j + 1] = 1;
                  else if ((RaceCanvas.cars[i + j + 1].ahead == RaceCanvas.cars[i].ahead) && (Math.abs(distA - distB) < 16) && (RaceCanvas.cars[i].speed > RaceCanvas.cars[i + j + 1].speed))
                     RaceCanvas.cars[i].yieldFlags[i + j + 1] = 1;
                  else if ((RaceCanvas.cars[i + j + 1].ahead != RaceCanvas.cars[i].ahead) && (distA + distB < 16) && (RaceCanvas.cars[i].speed > RaceCanvas.cars[i + j + 1].speed))
                     RaceCanvas.cars[i].yieldFlags[i + j + 1] = 1;
                  if (distance > 14 * 14)
                     RaceCanvas.cars[i + j + 1].blockedAhead[i] = 0;
               } else {
                  // Same rules with the roles swapped. Here the yield test runs even when blocked
                  // has just been set.
                  RaceCanvas.cars[i + j + 1].yieldFlags[i] = ((byte) 0);
                  if ((RaceCanvas.cars[i].ahead == 0) || (distA < 12))
                     RaceCanvas.cars[i + j + 1].blockedAhead[i] = 1;
                  if ((RaceCanvas.cars[i + j + 1].ahead == RaceCanvas.cars[i].ahead) && (Math.abs(distA - distB) < 16) && (RaceCanvas.cars[i + j + 1].speed > RaceCanvas.cars[i].speed))
                     RaceCanvas.cars[i + j + 1].yieldFlags[i] = 1;
                  else if ((RaceCanvas.cars[i + j + 1].ahead != RaceCanvas.cars[i].ahead) && (distA + distB < 16) && (RaceCanvas.cars[i + j + 1].speed > RaceCanvas.cars[i].speed))
                     RaceCanvas.cars[i + j + 1].yieldFlags[i] = 1;
                  if (distance > 14 * 14)
                     RaceCanvas.cars[i].blockedAhead[i + j + 1] = 0;
               }
            } else {
               // Beyond 36 pixels the pair clears all flags both ways.
               RaceCanvas.cars[i].blockedAhead[i + j + 1] = 0;
               RaceCanvas.cars[i + j + 1].blockedAhead[i] = 0;
               RaceCanvas.cars[i].yieldFlags[i + j + 1] = 0;
               RaceCanvas.cars[i + j + 1].yieldFlags[i] = 0;
            }
         }
   }

   public byte stepsTo(byte targetAngle, byte currentAngle) {
      byte steps = 0;
      // Counts single forward steps from the first heading to the second, 0 to 31; for example, 30
      // to 2 takes 4. Both values must be in 0..31, or the loop never meets.
      while (targetAngle != currentAngle) {
         targetAngle = rotateForward(targetAngle, ((byte) 1));
         steps += 1;
      }
      return steps;
   }

   public void update() {
      // The surface is sampled first, so the respawn, wall-hit and speed phases see this tick's
      // tile.
      sampleSurface();
      updateRespawn();
      updateTurning();
      // Taken after any wall bounce or respawn has changed velX/velY, and before advance moves the
      // car.
      pixelVelX = ((short) (velX >> 16));
      pixelVelY = ((short) (velY >> 16));
      adjustCatchMode();
      checkBlocking();
      updateEffects();
      spawnSparkles();
      addLapTime();
      // advance moves the car and may cross a waypoint before updateTrackPosition measures against
      // the new waypoint.
      advance();
      updateTrackPosition();
      updateSteering();
      applyHeadingChange();
      updateSpeed();
      // A spinning rider keeps its rotating frame; otherwise the sprite matches the heading.
      if (turning == 0)
         frame = angle;

   }

   private void updateSpeedTarget() {
      short trackA = ((short) ((waypoint + 1) * 4));
      short trackB = ((short) (waypoint * 4));
      // Each waypoint's rating byte (low byte of entry 2) maps to a target speed of 1024 + (rating
      // + 100) * range / 330, where range = maxSpeed - 1024. speedDelta is the next target minus
      // the current one.
      speedDelta = 4 * 8 * 32 + ((RaceCanvas.waypoints[trackA + 2] & 255) + 100) * (maxSpeed - 4 * 8 * 32) / 330 - (4 * 8 * 32 + ((RaceCanvas.waypoints[trackB + 2] & 255) + 100) * (maxSpeed - 4 * 8 * 32) / 330);
      if (speedDelta >= 0) {
         // A rising target picks an acceleration from this kind's row, indexed by the change's
         // share of the range. For example, range 1152 and ratings 120 then 230 give targets 1792
         // and 2176, a delta of 384 and column 9*384/1152 = 3, which is 20 for kind 1.
         speedDelta = accelTable[kind][((byte) ( 9 * speedDelta / (maxSpeed - 4 * 8 * 32)))];
         // Catch-up mode 1 accelerates at 41 - place. Mode 2 with playerMode 0 gives up 2 per
         // place+1.
         if (catchMode == 1)
            speedDelta = 41 - place;
         else if ((catchMode == 2) && (RaceCanvas.playerMode == 0))
            speedDelta -= 2 * (place + 1);
      } else {
         // A falling target brakes by brakeTable, at an index found the same way.
         speedDelta = -(brakeTable[((byte) ( -9 * speedDelta / (maxSpeed - 4 * 8 * 32)))]);
      }
   }

   private static void scaleSpeedMin(byte index, byte numer, byte denom) {
      // Scales speed by numer/denom, keeps it at or above 1024 and rebuilds velocity.
      RaceCanvas.cars[index].speed = ((RaceCanvas.cars[index].speed * numer / denom));
      if (RaceCanvas.cars[index].speed < 4 * 8 * 32)
         RaceCanvas.cars[index].speed = 4 * 8 * 32;
      RaceCanvas.cars[index].updateVelocity();
   }

   private static void scaleSpeedMax(byte index, byte numer, byte denom) {
      // Scales speed by numer/denom, caps it at the rider's maxSpeed and rebuilds velocity.
      RaceCanvas.cars[index].speed = ((RaceCanvas.cars[index].speed * numer / denom));
      if (RaceCanvas.cars[index].speed > RaceCanvas.cars[index].maxSpeed)
         RaceCanvas.cars[index].speed = RaceCanvas.cars[index].maxSpeed;
      RaceCanvas.cars[index].updateVelocity();
   }

   private static void knockBack(byte index, int force) {
      int spd = RaceCanvas.cars[index].speed;
      byte saved = RaceCanvas.cars[index].angle;
      // Pushes the rider one step backward. Speed is set from the overlap depth; for example,
      // squared distance 36 gives (64/10)*128 = 768. The heading is turned half round.
      RaceCanvas.cars[index].speed = ((100 - force) / 10 * (4 * 8 * 4));
      RaceCanvas.cars[index].angle = ((byte) (RaceCanvas.cars[index].angle - 16));
      if (RaceCanvas.cars[index].angle < 0)
         RaceCanvas.cars[index].angle += 32;
      RaceCanvas.cars[index].updateVelocity();
      RaceCanvas.cars[index].posX += RaceCanvas.cars[index].velX;
      RaceCanvas.cars[index].posY += RaceCanvas.cars[index].velY;
      // Speed and heading are restored, but velX/velY keep the reversed step until the next
      // updateVelocity. Both callers follow with scaleSpeedMin, which rebuilds it.
      RaceCanvas.cars[index].speed = spd;
      RaceCanvas.cars[index].angle = saved;
   }

   private void sampleTrack(byte segmentIndex, short waypointIndex, short offsetIndex) {
      short trackOffset = ((short) (segmentIndex * 4));
      short trackB = ((short) (waypointIndex * 4));
      short trackC = ((short) (offsetIndex * 2));
      // interpTable holds four blend weights per segment in 14-bit fixed point. They mix two
      // waypoints (stride 4) and two controlPoints (stride 2).
      sampleX = (RaceCanvas.waypoints[trackB] * RaceCanvas.interpTable[trackOffset] + RaceCanvas.controlPoints[trackC] * RaceCanvas.interpTable[trackOffset + 1] + RaceCanvas.controlPoints[trackC + 2] * RaceCanvas.interpTable[trackOffset + 2] + RaceCanvas.waypoints[trackB + 4] * RaceCanvas.interpTable[trackOffset + 3]);
      // Adds half of 2^14 away from zero before the shift, which rounds the 14-bit blend to the
      // nearest pixel.
      if (sampleX > 0)
         sampleX += 8192;
      else
         sampleX -= 8192;
      sampleX >>= 14;
      sampleY = (RaceCanvas.waypoints[trackB + 1] * RaceCanvas.interpTable[trackOffset] + RaceCanvas.controlPoints[trackC + 1] * RaceCanvas.interpTable[trackOffset + 1] + RaceCanvas.controlPoints[trackC + 2 + 1] * RaceCanvas.interpTable[trackOffset + 2] + RaceCanvas.waypoints[trackB + 4 + 1] * RaceCanvas.interpTable[trackOffset + 3]);
      if (sampleY > 0)
         sampleY += 8192;
      else
         sampleY -= 8192;
      sampleY >>= 14;
   }

   private static boolean comesBefore(int first, int second, byte mode) {
      // Mode 0 orders by totalTicks, lower first. Otherwise unfinished riders order by more laps,
      // then later waypoint, then later segment. A pair that includes a finished rider never
      // swaps, so finished riders keep their ranks.
      if (mode == 0) {
         if (RaceCanvas.cars[placeOrder[first]].totalTicks > RaceCanvas.cars[placeOrder[second]].totalTicks)
            return true;
      } else if ((RaceCanvas.cars[placeOrder[first]].finished != 1) && (RaceCanvas.cars[placeOrder[second]].finished != 1)) {
         if (RaceCanvas.cars[placeOrder[first]].laps < RaceCanvas.cars[placeOrder[second]].laps)
            return true;
         if (RaceCanvas.cars[placeOrder[first]].laps > RaceCanvas.cars[placeOrder[second]].laps)
            return false;
         if (RaceCanvas.cars[placeOrder[first]].waypoint < RaceCanvas.cars[placeOrder[second]].waypoint)
            return true;
         if (RaceCanvas.cars[placeOrder[first]].waypoint > RaceCanvas.cars[placeOrder[second]].waypoint)
            return false;
         if (RaceCanvas.cars[placeOrder[first]].segment < RaceCanvas.cars[placeOrder[second]].segment)
            return true;
      }
      return false;
   }

   private void adjustCatchMode() {
      if (kind != 0) {
         // An AI rider behind the player and off screen (16-pixel margin) switches to mode 1, with
         // a top speed of entry 6 less 40 per place. For example, place 3 gives 2472 - 120 = 2352.
         if ((place > RaceCanvas.cars[0].place) && ((screenX > RaceCanvas.screenWidth2) || (screenX < -16) || (screenY > RaceCanvas.screenHeight2) || (screenY < -16))) {
            catchMode = ((byte) 1);
            maxSpeed = ((short) (speedTable[6] - 40 * place));
            updateSpeedTarget();
         } else if ((place < RaceCanvas.cars[0].place) && ((screenX > RaceCanvas.screenWidth2 + RaceCanvas.screenWidth2 / spread) || (screenX < -16 - RaceCanvas.screenWidth2 / spread) || (screenY > RaceCanvas.screenHeight2 + RaceCanvas.screenHeight2 / spread) || (screenY < -16 - RaceCanvas.screenHeight2 / spread))) {
            catchMode = ((byte) 2);
            int penalty = ((RaceCanvas.playerMode == 0) ? 30 : 15);
            maxSpeed = ((short) (speedTable[kind] - ((place + 1) * penalty)));
            updateSpeedTarget();
         } else if ((catchMode == 2) || (blocked == 0)) {
            catchMode = 0;
            maxSpeed = ((short) speedTable[kind]);
            updateSpeedTarget();
         }
      }
   }

   private void updateSpeed() {
      // A spinning rider brakes by 70 per tick (95 on surface 2), down to 0.
      if (turning == 1) {
         byte decel = 0;
         if (surface == 2)
            decel = 5;
         reduceSpeed( decel, ((short) 0));
      } else if ((surface == 2) || (surface == 1)) {
         reduceSpeed( ((byte) 9), ((short) (4 * 8 * 32)));
      } else if (kind != 0) {
         // After the player finishes, AI riders hold below 1536 and brake by 40 above it. A
         // yielding rider brakes at 115. Both overwrite speedDelta, which keeps the new value
         // until updateSpeedTarget next runs.
         if (penaltyTicks != 0)
            if (speed < 4 * 8 * 48)
               speedDelta = 0;
            else
               speedDelta = -40;
         else if (yielding == 1)
            speedDelta = -(brakeTable[9]);
         int speedDeltaB = speedDelta;
         // A blocked rider brakes at half rate; for example, -115 becomes -57.
         if ((speedDelta < 0) && (blocked == 1))
            speedDeltaB /= 2;
         speed += speedDeltaB;
         // The sign of the intended change picks the clamp: maxSpeed when speeding up, 1024 when
         // slowing.
         if (speedDelta >= 0) {
            if (speed > maxSpeed) {
               speed = maxSpeed;
            }
         } else if (speed < 4 * 8 * 32)
            speed = 4 * 8 * 32;
         updateVelocity();
      } else if (((RaceCanvas.lastKey != 53) && (RaceCanvas.lastKey != 55) && (RaceCanvas.lastKey != 57)) || (speed < 4 * 8 * 32)) {
         if (penaltyTicks != 0)
            reduceSpeed( ((byte) 0), ((short) (4 * 8 * 48)));
         else {
            // Resets the braking streak, so the next held brake starts from the speed-based rate.
            turnCount = 0;
            if (speed < maxSpeed) {
               // The acceleration index is the fraction of the speed range already reached (0..8
               // here, since speed is below maxSpeed). For example, at 1024 it is 35, or 40
               // with the short gear ratio.
               short accel = accelTable[0][((speed - 4 * 8 * 32) * 9 / (maxSpeed - 4 * 8 * 32))];
               if (gearRatio == 0)
                  accel = ((short) (accel * 8 / 7));
               // Holding 52 or 54 keeps 80% of the acceleration; for example, 35 becomes 28.
               if ((RaceCanvas.lastKey == 54) || (RaceCanvas.lastKey == 52))
                  accel = ((short) (accel * 8 / 10));
               speed += accel;
               if (speed > maxSpeed)
                  speed = maxSpeed;
               updateVelocity();
            }
         }
      } else {
         // Braking grows while the key stays held. The first index is 5 times the speed's share of
         // the range, and it then rises by one per tick up to 9. For example, 1600 of 2176 starts
         // at 576*5/1152 = 2, braking by 80, then 85, then 90.
         if (turnCount == 0)
            turnCount = ((byte) ((speed - 4 * 8 * 32) * 5 / (maxSpeed - 4 * 8 * 32)));
         reduceSpeed( turnCount, ((short) (4 * 8 * 32)));
         turnCount += 1;
         if  (turnCount > 9) 
            turnCount = 9;
      }
   }

   /**
    * Player braking-streak index into brakeTable, 0 to 9.
    */
   private byte turnCount;

   private void reduceSpeed(byte index, short floor) {
      // index must be in 0..9. Velocity is rebuilt after the clamp.
      speed -= brakeTable[index];
      if (speed < floor)
         speed = floor;
      updateVelocity();
   }

   /**
    * Per-tick acceleration by kind (rows, with 0 the player) and by tenths of the speed range
    * already reached (columns 0..9). The player's row falls with speed, while the AI rows rise.
    */
   private static final short accelTable[][] = { { 70 / 2, 54 / 2, 40 / 2, 40 / 2, 32 / 2, 32 / 2, 32 / 2, 24 / 2, 24 / 2, 24 / 2 }, { 32 / 2, 32 / 2, 40 / 2, 40 / 2, 50 / 2, 50 / 2, 54 / 2, 54 / 2, 70 / 2, 70 / 2 }, { 28 / 2, 28 / 2, 32 / 2, 32 / 2, 40 / 2, 40 / 2, 50 / 2, 50 / 2, 54 / 2, 70 / 2 }, { 24 / 2, 28 / 2, 28 / 2, 32 / 2, 32 / 2, 40 / 2, 40 / 2, 50 / 2, 54 / 2, 54 / 2 }, { 24 / 2, 24 / 2, 28 / 2, 28 / 2, 32 / 2, 32 / 2, 40 / 2, 50 / 2, 50 / 2, 54 / 2 }, { 20 / 2, 24 / 2, 24 / 2, 28 / 2, 28 / 2, 32 / 2, 32 / 2, 40 / 2, 40 / 2, 50 / 2 } };

   /**
    * Per-tick speed loss, from 70 at index 0 to 115 at index 9.
    */
   private static final short brakeTable[] = { 70, 75, 80, 85, 90, 95, 100, 105, 110, 115 };

   private short angleDiff(short a, short b) {
      short diff = ((short) (b - a));
      if (diff < 0)
         diff = ((short) -diff);
      if (diff > 128)
         diff = ((short) -diff);
      return ((short) (diff & 255));
   }

   private void updateTrackPosition() {
      // Straight-line pixel distances to the current and next waypoints, whose ratio places the
      // rider along the leg. For example, distances 30 and 90 give 25% and segment 5.
      int distA = isqrt(((posX >> 16) - RaceCanvas.waypoints[waypoint * 4]) * ((posX >> 16) - RaceCanvas.waypoints[waypoint * 4]) + ((posY >> 16) - RaceCanvas.waypoints[waypoint * 4 + 1]) * ((posY >> 16) - RaceCanvas.waypoints[waypoint * 4 + 1]));
      int distC = distA + isqrt(((posX >> 16) - RaceCanvas.waypoints[(waypoint + 1) * 4]) * ((posX >> 16) - RaceCanvas.waypoints[(waypoint + 1) * 4]) + ((posY >> 16) - RaceCanvas.waypoints[(waypoint + 1) * 4 + 1]) * ((posY >> 16) - RaceCanvas.waypoints[(waypoint + 1) * 4 + 1]));
      // When both distances are 0, the previous ratio is kept.
      if (distC != 0)
         segmentRatio = (distA * 100 / distC);
      segment = ((byte) (segmentRatio * 20 / 100));
      sampleTrack(segment, waypoint, waypointOffset);
      int sampleA = sampleX;
      int sampleC = sampleY;
      // A spin that started this tick stores this centre-line point as the respawn position.
      if (justTurned == 1) {
         finishX = sampleA;
         finishY = sampleC;
         finishWaypoint = waypoint;
         finishOffset = waypointOffset;
         finishSegment = segment;
      }
      byte segB = ((byte) (segment + 1));
      short wpB = waypoint;
      short offB = waypointOffset;
      // At segment 19, the next sample is segment 0 of the following waypoint. waypointOffset
      // moves by 2 per waypoint, matching the controlPoints stride.
      if (segB == 20) {
         segB = 0;
         wpB += 1;
         offB += 2;
      }
      sampleTrack(segB, wpB, offB);
      int sampleB = sampleX;
      int sampleD = sampleY;
      segDx = (sampleB - sampleA);
      segDy = (sampleC - sampleD);
      int dy = (sampleC - sampleD);
      int dx = (sampleB - sampleA);
      // isqrt of the squared length times 2^14 is the length times 128, so nx and ny form a normal
      // of length 128, in 7-bit fixed point.
      int length = isqrt((dy * dy + dx * dx << 14));
      int nx = (dy << 14) / length;
      int ny = (dx << 14) / length;
      // sideSign 0 flips the normal, so which side counts as positive depends on the bend
      // direction recorded by advance.
      if (sideSign == 0) {
         nx = -nx;
         ny = -ny;
      }
      // While blocked (except in catch-up mode 1), the raw signed distance is kept in
      // aheadDistAlt, and the reference point moves 16 pixels along the normal, so aheadDist is
      // measured from a line beside the centre line.
      if ((blocked == 1) && (catchMode != 1)) {
         aheadDistAlt = (nx * (posX >> 16) + ny * (posY >> 16) + (-sampleC * ny - sampleA * nx) >> 7);
         sampleA += nx * 2 * 8 - 0 >> 7;
         sampleC += ny * 2 * 8 - 0 >> 7;
      }
      // Signed distance in pixels: normal · (position - reference point), shifted back by 7 bits.
      aheadDist = (nx * (posX >> 16) + ny * (posY >> 16) + (-sampleC * ny - sampleA * nx) >> 7);
      int signA = 1;
      if (aheadDist < 0)
         signA = 0;
      aheadDist = Math.abs(aheadDist);
      // Capped at 72 (24*3), which keeps the steering offset within 1 to 4 steps.
      if (aheadDist > 24 * 3)
         aheadDist = 24 * 3;
      ahead = 1;
      if (signA == 0) {
         ahead = 0;
      }
   }

   private void updateSteering() {
      if (kind == 0)
         lastAction = RaceCanvas.lastKey;
      // Track heading of the current curve step, in the same 32 steps as angle.
      byte heading = headingFromVector(segDx, segDy);
      // A spin that started this tick stores this heading as the respawn heading.
      if (justTurned == 1) {
         finishFrame = heading;
         justTurned = 0;
      }
      // There are four cases, by side (ahead) and bend (sideSign). The track heading is turned 1 +
      // aheadDist*3/72 steps (1 to 4; for example, 48 pixels off gives 3), and the error from
      // angle is counted forward or backward.
      if (ahead == 0) {
         if (sideSign == 1) {
            byte angleA = rotateBack(heading, ((byte) (1 + aheadDist * 3 / (24 * 3))));
            byte stepsA = stepsBack(angle, angleA);
            // The player only gets a turn rate here; applyHeadingChange applies it when a turn key
            // is active. The row depends on whether the key matches this case and whether the
            // error is the long way round.
            if (kind == 0) {
               if ((lastAction == 54) || (RaceCanvas.lastKey == 57))
                  chooseTurnRateAt(stepsA, ((byte) 4));
               else
                  chooseTurnRate(stepsA);

            } else {
               // AI: there is no turn when the error is under 2 steps and the car is within 8
               // pixels, or while calm is set. Otherwise it chooses a turn key and a rate, using
               // the gentler row 2 when the error is the long way round.
               boolean flip = clampTurnStep(stepsA);
               if (((turnStep < 2) && (aheadDist < 8)) || (calm == 1)) {
                  turnRate = ((byte) 0);
                  lastAction = 0;
               } else if (flip == true) {
                  lastAction = 52;
                  turnRate = turnRateTable[2][turnStep];
               } else {
                  lastAction = 54;
                  turnRate = turnRateTable[4][turnStep];
               }
            }
         } else {
            byte angleB = rotateForward(heading, ((byte) (1 + aheadDist * 3 / (24 * 3))));
            byte stepsB = stepsTo(angle, angleB);
            if (kind == 0) {
               if ((lastAction == 52) || (RaceCanvas.lastKey == 55))
                  chooseTurnRateAt(stepsB, ((byte) 4));
               else
                  chooseTurnRate(stepsB);

            } else {
               boolean flip = clampTurnStep(stepsB);
               if (((turnStep < 2) && (aheadDist < 8)) || (calm == 1)) {
                  turnRate = ((byte) 0);
                  lastAction = 0;
               } else if (flip == true) {
                  lastAction = 54;
                  turnRate = turnRateTable[2][turnStep];
               } else {
                  lastAction = 52;
                  turnRate = turnRateTable[4][turnStep];
               }
            }
         }
      } else if (sideSign == 1) {
         // In these two cases a blocked rider uses the steeper row 4 instead of row 3.
         byte angleC = rotateForward(heading, ((byte) (1 + aheadDist * 3 / (24 * 3))));
         byte stepsC = stepsBack(angle, angleC);
         if (kind == 0) {
            if ((lastAction == 54) || (RaceCanvas.lastKey == 57))
               chooseTurnRateAt(stepsC, blocked == 1 ? ((byte) 4) : 3);
            else
               chooseTurnRate(stepsC);

         } else {
            boolean flip = clampTurnStep(stepsC);
            if (((turnStep < 2) && (aheadDist < 8)) || (calm == 1)) {
               turnRate = ((byte) 0);
               lastAction = 0;
            } else if (flip == true) {
               lastAction = 52;
               turnRate = turnRateTable[2][turnStep];
            } else {
               lastAction = 54;
               int idx = ((blocked == 1) && (catchMode != 1)) ? 4 : 3;
               turnRate = turnRateTable[idx][turnStep];
            }
         }
      } else {
         byte angleD = rotateBack(heading, ((byte) (1 + aheadDist * 3 / (24 * 3))));
         byte stepsD = stepsTo(angle, angleD);
         if (kind == 0) {
            if ((lastAction == 52) || (RaceCanvas.lastKey == 55))
               chooseTurnRateAt(stepsD, blocked == 1 ? ((byte) 4) : 3);
            else
               chooseTurnRate(stepsD);

         } else {
            boolean flip = clampTurnStep(stepsD);
            if (((turnStep < 2) && (aheadDist < 8)) || (calm == 1)) {
               turnRate = ((byte) 0);
               lastAction = 0;
            } else if (flip == true) {
               lastAction = 54;
               turnRate = turnRateTable[2][turnStep];
            } else {
               lastAction = 52;
               int idx = ((blocked == 1) && (catchMode != 1)) ? 4 : 3;
               turnRate = turnRateTable[idx][turnStep];
            }
         }
      }
   }

   private void chooseTurnRate(byte steps) {
      // An error the long way round (over 16 steps) uses row 1; otherwise row 0.
      if (clampTurnStep(steps) == true)
         turnRate = turnRateTable[1][turnStep];
      else
         turnRate = turnRateTable[0][turnStep];

   }

   private void chooseTurnRateAt(byte steps, byte index) {
      // An error the long way round uses row 0; otherwise the given row. For example, row 4 at 6
      // steps gives 23.
      if (clampTurnStep(steps) == true)
         turnRate = turnRateTable[0][turnStep];
      else
         turnRate = turnRateTable[index][turnStep];

   }

   private boolean clampTurnStep(byte steps) {
      // Errors over 16 steps are measured the other way: 27 becomes 5 and returns true. Other
      // errors are capped at 8 (for example, 12 gives 8) and return false.
      if (steps > 16) {
         turnStep = ((byte) (32 - steps));
         if (turnStep > 8)
            turnStep = 8;
         return true;
      }
      turnStep = steps;
      if (turnStep > 8)
         turnStep = 8;
      return false;
   }

   private byte stepsBack(byte targetAngle, byte currentAngle) {
      byte steps = 0;
      // Counts single backward steps from the first heading to the second. Both values must be in
      // 0..31.
      while (targetAngle != currentAngle) {
         targetAngle = rotateBack(targetAngle, ((byte) 1));
         steps += 1;
      }
      return steps;
   }

   private byte rotateBack(byte angleParam, byte steps) {
      // Steps one at a time, wrapping from below 0 to 31.
      for (int stepIndex = 0; stepIndex < steps; stepIndex += 1) {
         angleParam = ((byte) (angleParam - 1));
         if (angleParam < 0)
            angleParam += 32;
      }
      return angleParam;
   }

   private byte rotateForward(byte angleParam, byte steps) {
      // Steps one at a time, wrapping from 32 to 0.
      for (int stepIndex = 0; stepIndex < steps; stepIndex += 1) {
         angleParam = ((byte) (angleParam + 1));
         if (angleParam >= 32)
            angleParam = ((byte) 0);
      }
      return angleParam;
   }

   private byte sideOf(short fromAngle, short toAngle) {
      // Directions are 0 to 255 per turn. Returns 1 when the shorter way from fromAngle to toAngle
      // goes downward, and 0 when it goes upward, is exactly half a turn, or the angles are equal.
      // For example, 10 to 250 (gap 240) gives 1, and 250 to 10 gives 0.
      short gap = (short) Math.abs(toAngle - fromAngle);
      if (fromAngle > toAngle) {
         if (gap < 128)
            return ((byte) 1);
         return ((byte) 0);
      }
      if (gap > 128)
         return ((byte) 1);
      return (byte) 0;
   }

   private void checkBlocking() {
      // Rebuilt from scratch from the flags resolveCollisions left last time. A rider in catch-up
      // mode ignores them, and yielding also needs playerMode 0.
      blocked = ((byte) 0);
      yielding = ((byte) 0);
      for (byte idx = 0; idx < riderCount; idx += 1) {
         if ((blockedAhead[idx] != 0) && (catchMode == 0))
            blocked = 1;
         if ((yieldFlags[idx] != 0) && (catchMode == 0) && (RaceCanvas.playerMode == 0))
            yielding = 1;
      }
   }

   private void updateDirection(short index) {
      short trackOffset = ((short) (index * 4));
      short pointA = ((short) (RaceCanvas.waypoints[trackOffset]));
      // y is measured as 4096 - y, matching the test in advance. The line passes through waypoint
      // index.
      short pointB = ((short) (4096 - RaceCanvas.waypoints[trackOffset + 1]));
      // The final waypoint takes its direction from waypoint 0's data, while its point stays its
      // own.
      if (index == RaceCanvas.waypointCount - 1)
         trackOffset = 0;
      cosStep = RaceCanvas.cosTable[(RaceCanvas.waypoints[trackOffset + 2] >> 8 & 255) * 2];
      sinStep = RaceCanvas.cosTable[(RaceCanvas.waypoints[trackOffset + 2] >> 8 & 255) * 2 + 1];
      // advance computes cosStep*x + sinStep*(4096-y) + baseOffset. This is 0 on the line through
      // the waypoint and becomes non-negative once the car is past it along the direction.
      baseOffset = (-(pointB * sinStep) - pointA * cosStep);
   }

   /**
    * Two sparkle emit points per frame, stored as x,y pairs and indexed by frame*2.
    */
   private static final byte frameOffsetA[] = { 9, 5, 8, 5, 6, 6, 5, 5, 4, 5, 10, 5, 10, 6, 8, 5, 8, 5, 5, 4, 3, 4, 2, 5, 1, 4, 1, 5, 1, 7, 2, 8, 2, 10, 3, 11, 3, 11, 4, 12, 11, 12, 11, 12, 12, 11, 12, 11, 13, 10, 13, 8, 13, 7, 14, 5, 14, 4, 13, 4, 12, 3, 10, 3 };

   private static final byte frameOffsetB[] = { 14, 8, 13, 7, 12, 7, 11, 6, 11, 5, 4, 6, 4, 7, 2, 7, 1, 8, 1, 7, 0, 7, 1, 9, 1, 9, 2, 10, 4, 11, 6, 12, 7, 12, 8, 12, 9, 12, 11, 13, 4, 12, 4, 13, 6, 12, 7, 12, 8, 12, 9, 12, 11, 11, 13, 10, 14, 9, 14, 9, 15, 8, 14, 7 };

   /**
    * Priority per surface code when the four samples disagree: 3 to 18 beat all others, then 19,
    * then 1, then 2 and 20, then 0.
    */
   private static final byte surfaceScore[] = { 0, 2, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 1 };

   /**
    * Forced heading per wall code (surface - 3). targetAngles applies when angle is 4 to 20,
    * fallbackAngles otherwise; the two differ only at entries 6 and 7.
    */
   private static final byte fallbackAngles[] = { 15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11 };

   private static final byte targetAngles[] = { 15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11 };

   private void updateEffects() {
      for (int index = 0; index < 4; index += 1)
         if ((effects[index][0] & Short.MIN_VALUE) != 0) {
            // Each tick adds 1 to the flags and adds the velocity to the position. Slots start at
            // 0 or 2 in the low bits and are freed on reaching 2 or 4, so a slot holds image 1
            // then 2, or 3 then 4, before it is freed.
            effects[index][0] = ((short) (effects[index][0] + 1));
            effects[index][1] = ((short) (effects[index][1] + effects[index][3]));
            effects[index][2] = ((short) (effects[index][2] + effects[index][4]));
            if (((effects[index][0] & 7) == 2) || ((effects[index][0] & 7) == 4))
               effects[index][0] = 0;
         }
   }

   /**
    * Start guesses for isqrt: entry n is 2^(n-1).
    */
   private static final int powersOfTwo[] = { 0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576 };

   private void updateRespawn() {
      if (stunTimer != 0)
         stunTimer -= 1;
      if ((kind == 0) && (surface == 19) && (speed != 0))
         RaceCanvas.vibrate(10);
      // With turnTimer at 0 the frame keeps rotating. Once the countdown is armed it runs down,
      // and at 0 the rider is put back at the snapshot.
      if (turning == 1)
         if (turnTimer != 0) {
            turnTimer -= 1;
            if ((turnTimer <= 0) && (turnTimer > -40)) {
               // Wait until no other rider is near the respawn point
               for (byte idx = 0; idx < riderCount; idx += 1)
                  if (idx != kind)
                     if ((finishX - (RaceCanvas.cars[idx].posX >> 16)) * (finishX - (RaceCanvas.cars[idx].posX >> 16)) + (finishY - (RaceCanvas.cars[idx].posY >> 16)) * (finishY - (RaceCanvas.cars[idx].posY >> 16)) < 36 * 36)
                        return;

               // Reached only when no rider is near. Otherwise the return leaves turnTimer at 0,
               // and the spin branch runs on the next tick, re-arming the countdown when turnTicks
               // is 42 or speed is 0.
               turnTicks = ((byte) 0);
               turning = ((byte) 0);
               waypoint = finishWaypoint;
               waypointOffset = finishOffset;
               segment = finishSegment;
               posX = finishX << 16;
               posY = finishY << 16;
               prevPosX = posX;
               prevPosY = posY;
               frame = finishFrame;
               angle = finishFrame;
               angleDeci = ((short) (angle * 10));
               prevAngleDeci = angleDeci;
               // Back at the snapshot at the 1024 floor speed, with 36 ticks of stun. Surface and
               // the next crossing line are recomputed for the new place.
               speed = 4 * 8 * 32;
               updateVelocity();
               sampleSurface();
               stunTimer = 18 * 2 - 0;
               updateDirection((short) (waypoint + 1));
               if (kind == 0)
                  RaceCanvas.trackDirty = true;
            }
         } else {
            // Spin animation: the frame turns turnAmount + 1 steps per tick, while angle, and so
            // the direction of travel, stays fixed.
            if (turnSide == 1)
               frame = rotateBack(frame, ((byte) (turnAmount + 1)));
            else
               frame = rotateForward(frame, ((byte) (turnAmount + 1)));
            turnTicks += 1;
            // The countdown is armed after 42 ticks or once the car has stopped; respawn is tried
            // 10 ticks later.
            if ((turnTicks == 42) || (speed == 0))
               turnTimer = 10;
         }
   }

   private void spawnSparkles() {
      // Only while moving on surface 1 or 2, and for AI riders only under the same test draw uses
      // for them.
      if (!((speed <= 0) || ((surface != 2) && (surface != 1))) && ((kind == 0) || (RaceCanvas.gameMode != 2) || (RaceCanvas.playerMode == 0))) {
         // Each pass fills the first free slot for one emit point, so at most two sparkles start
         // per tick.
         for (int step = 0; step < 2; step += 1)
            for (byte effectIndex = 0; effectIndex < 4; effectIndex += 1)
               if ((effects[effectIndex][0] & Short.MIN_VALUE) == 0) {
                  effects[effectIndex][0] = ((short) ((RaceCanvas.randomBelow(1) == 0) ? Short.MIN_VALUE : (Short.MIN_VALUE | 2)));
                  if (step == 0) {
                     effects[effectIndex][1] = ((short) ((posX >> 16) - 8 + frameOffsetA[frame * 2] - 4));
                     effects[effectIndex][2] = ((short) ((posY >> 16) - 8 + frameOffsetA[frame * 2 + 1] - 4));
                  } else {
                     effects[effectIndex][1] = ((short) ((posX >> 16) - 8 + frameOffsetB[frame * 2] - 4));
                     effects[effectIndex][2] = ((short) ((posY >> 16) - 8 + frameOffsetB[frame * 2 + 1] - 4));
                  }
                  // Sparkles drift at 2/3 of the car's pixel velocity and take their first step at
                  // once. For example, a car moving 6 pixels per tick gives 4.
                  effects[effectIndex][3] = ((short) (pixelVelX * 2 / 3));
                  effects[effectIndex][4] = ((short) (pixelVelY * 2 / 3));
                  effects[effectIndex][1] = ((short) (effects[effectIndex][1] + ((short) (pixelVelX * 2 / 3))));
                  effects[effectIndex][2] = ((short) (effects[effectIndex][2] + ((short) (pixelVelY * 2 / 3))));
                  break;
               }

      }
   }

   private void addLapTime() {
      // Time runs once the player has started lap 1, or from the start when playerMode is 0. It
      // stops when this rider finishes.
      if ((RaceCanvas.playerMode == 0) || (RaceCanvas.cars[0].laps != 0))
         if (finished == 0)
            lapTicks += lapTickCost[RaceCanvas.selectedTrack];
   }

   /**
    * Per-tick time added for each of the four tracks.
    */
   private final short lapTickCost[] = { 610 / 2, 628 / 2, 690 / 2, 684 / 2 };

   private void advance() {
      prevPosX = posX;
      prevPosY = posY;
      posX += velX;
      posY += velY;
      // Crossed the line through the next waypoint
      if ((cosStep * (posX >> 16) + sinStep * (4096 - (posY >> 16)) + baseOffset >> 14) >= 0) {
         // waypointOffset keeps step with waypoint, at 2 per waypoint.
         waypoint += 1;
         waypointOffset = ((short) (waypointOffset + 2));
         // Passing the last waypoint wraps to 0 and shifts the position (and the player's camera)
         // by the track's seam offset in 1024 by 2048 map units. 67108864 and 134217728 are 1024
         // and 2048 in 16.16.
         if (waypoint == RaceCanvas.waypointCount - 1) {
            waypoint = 0;
            waypointOffset = 0;
            if (kind == 0) {
               RaceCanvas.prevCameraX += 1024 * trackSeams[RaceCanvas.selectedTrack * 4];
               RaceCanvas.prevCameraY += 2048 * trackSeams[RaceCanvas.selectedTrack * 4 + 1];
            }
            posX += 67108864 * trackSeams[RaceCanvas.selectedTrack * 4];
            posY += 134217728 * trackSeams[RaceCanvas.selectedTrack * 4 + 1];
            // crossedFlag stops a second count until waypoint 1 clears it. Lap 1 is the start
            // crossing and is not timed.
            if ((finished == 0) && (crossedFlag == 0)) {
               crossedFlag = 1;
               laps += 1;
               if (laps != 1) {
                  totalTicks += lapTicks;
                  if (lapTicks < bestLapTicks)
                     bestLapTicks = lapTicks;
                  if (kind == 0) {
                     lastLapTicks = lapTicks;
                     RaceCanvas.lapTimeHold = 15;
                     // Past lap 3 (tyres 0) or lap 5 (tyres 1), each lap lowers boostScale by 1,
                     // which scales down the player's turn rate. This does not happen in gameMode
                     // 1.
                     if ((((tyres == 0) && (laps > 3)) || ((tyres == 1) && (laps > 5))) && (RaceCanvas.gameMode != 1)) {
                        boostScale -= 1;
                     }
                  }
                  // The race ends after RaceCanvas.raceLaps timed laps, since the untimed first crossing
                  // is counted as well.
                  if (laps == RaceCanvas.raceLaps + 1) {
                     finished = 1;
                     // The player finishing sets the shared penaltyTicks to 60.
                     if (kind == 0)
                        penaltyTicks = ((short) 30 * 2);
                  }
                  lapTicks = 0;
               }
            }
         } else if (waypoint == 1) {
            calm = 0;
            crossedFlag = 0;
         }
         // The crossing line and the bend side move on to the next leg, and AI riders also
         // retarget their speed.
         updateDirection((short) (waypoint + 1));
         if (kind != 0)
            updateSpeedTarget();
         sideSign = sideOf((short) (RaceCanvas.waypoints[waypoint * 4 + 2] >> 8 & 255), (short) (RaceCanvas.waypoints[(waypoint + 1) * 4 + 2] >> 8 & 255));
      }
      // zone follows the position, including any seam shift.
      zone = ((byte) ((posX >> 16) / 1024 + 3 * ((posY >> 16) / 2048)));
   }

   private byte headingFromVector(int dx, int dy) {
      // A zero vector keeps the current heading.
      int angleResult = angle;
      int signX = 1;
      int signY = 1;
      if (dx < 0) {
         signX = 0;
         dx = ((int) -dx);
      }
      if (dy < 0) {
         signY = 0;
         dy = ((int) -dy);
      }
      if (dx + dy > 0) {
         // isqrt(len^2 * 256) is 16 * len, so the sine index is dy/len scaled to 0..128 for
         // arcSin.
         int sinVal = (dy << 11) / isqrt(dx * dx + dy * dy << 8);
         int rawAngle = RaceCanvas.arcSin[sinVal];
         // The signs of x and y pick the quadrant, turning the first-quadrant angle into 0 to 360
         // degrees.
         if (signX != 0) {
            if (signY == 0)
               rawAngle = ((int) (360 - rawAngle));
         } else if (signY == 0)
            rawAngle += 180;
         else
            rawAngle = ((int) (180 - rawAngle));
         // Degrees to one of 32 headings
         angleResult = ((byte) (((rawAngle << 14) / 1440 + 64 >> 7) + 12));
         // For example, 90 degrees gives (1024 + 64) >> 7 = 8, plus 12 is 20. 270 degrees gives 24
         // + 12 = 36, which wraps to 4.
         if (angleResult > 31)
            angleResult -= 32;
      }
      return ((byte) angleResult);
   }

   private void applyHeadingChange() {
      // boostScale and aeroLoad change only the player's turn rate. For example, 24 at
      // aeroLoad 3 becomes 24*22/20 = 26.
      if ((kind == 0) && (turnRate > 3))
         turnRate = ((byte) (turnRate * boostScale / 31));
      if ((kind == 0) && (turnRate > 3))
         if (aeroLoad == 0)
            turnRate = ((byte) (turnRate * 30 / 31));
         else if (aeroLoad == 2)
            turnRate = ((byte) (turnRate * 21 / 20));
         else if (aeroLoad == 3)
            turnRate = ((byte) (turnRate * 22 / 20));
      // Turns only while moving and not spinning. lastAction 54 or lastKey 57 lowers angleDeci by
      // turnRate, and lastAction 52 or lastKey 55 raises it.
      if ((speed != 0) && (turning == 0))
         if ((lastAction == 54) || (RaceCanvas.lastKey == 57))
            turnLeft(turnRate);
         else if ((lastAction == 52) || (RaceCanvas.lastKey == 55))
            turnRight(turnRate);

   }

   private void turnLeft(short amount) {
      decreaseAngle(amount);
      syncFrame();
   }

   private void turnRight(short amount) {
      increaseAngle(amount);
      syncFrame();
   }

   private void decreaseAngle(short amount) {
      // Wraps within 0 to 319.
      angleDeci = ((short) (angleDeci - amount));
      if (angleDeci < 0)
         angleDeci += 32 * 10;
   }

   private void increaseAngle(short amount) {
      // Wraps within 0 to 319.
      angleDeci = ((short) (angleDeci + amount));
      if (angleDeci >= 32 * 10)
         angleDeci -= 32 * 10;
   }

   private void syncFrame() {
      // Rounds to the nearest step. For example, 317 gives 32, which wraps to 0, and 244 gives 24.
      angle = ((byte) ((angleDeci + 10 / 2) / 10));
      if (angle >= 32)
         angle = 0;
      frame = angle;
      updateVelocity();
   }

   private void sampleSurface() {
      // Top-left of the sprite box in map pixels, wrapped to the 1024 by 2048 map, then snapped to
      // the 8-pixel cell grid, rounding to the nearest corner.
      short cornerX = ((short) ((posX >> 16) - bank4bitSizes[frameInfo[frame][0] * 2] / 2));
      cornerX = ((short) (cornerX & 1023));
      short cornerY = ((short) ((posY >> 16) - bank4bitSizes[frameInfo[frame][0] * 2 + 1] / 2));
      cornerY = ((short) (cornerY & 2047));
      byte remainX = ((byte) (cornerX % 8));
      byte remainY = ((byte) (cornerY % 8));
      cornerX = ((short) (cornerX / 8 * 8));
      cornerY = ((short) (cornerY / 8 * 8));
      if (remainY >= 4)
         cornerY = ((short) RaceCanvas.addMod2048(cornerY, 1 * 8));
      if (remainX >= 4)
         cornerX = ((short) RaceCanvas.addMod1024(cornerX, 1 * 8));
      // Samples the 2x2 cells there, wrapping at the map edges.
      surfaceSamples[0] = surfaceAt(cornerX, cornerY);
      surfaceSamples[1] = surfaceAt( ((short) RaceCanvas.addMod1024(cornerX, 1 * 8)), cornerY);
      surfaceSamples[2] = surfaceAt(cornerX,  ((short) RaceCanvas.addMod2048(cornerY, 1 * 8)));
      surfaceSamples[3] = surfaceAt( ((short) RaceCanvas.addMod1024(cornerX, 1 * 8)),  ((short) RaceCanvas.addMod2048(cornerY, 1 * 8)));
      surface = 0;
      // The highest surfaceScore wins; on a tie the earlier sample stays.
      for (int sampleIdx = 0; sampleIdx < 4; sampleIdx += 1)
         if (surfaceScore[surfaceSamples[sampleIdx]] > surfaceScore[surface])
            surface = surfaceSamples[sampleIdx];
      if ((surface == 1) || (surface == 2))
         cornerCount = ((byte) (cornerCount + 1));
      else
         cornerCount = 0;
   }

   private byte surfaceAt(short x, short y) {
      // Map tiles are 32 pixels, with 32 tiles to a row, and each tile has 4x4 attribute bytes for
      // its 8-pixel cells, row by row. For example, (40, 72) reads tile 2*32+1 = 65, cell row 1,
      // column 1, which is byte 5.
      int remX = x % 32;
      remX /= 8;
      int remY = y % 32;
      remY = (remY / 8 * 4);
      int mapIndex = RaceCanvas.trackData[y / 32 * 32 + x / 32];
      // Map bytes are read unsigned, 0 to 255.
      if (mapIndex < 0)
         mapIndex += 256;
      return (byte) (RaceCanvas.tileAttrs[mapIndex * 4 * 4 + remY + remX] & 31);
   }

   /**
    * Where nextSurface resumes its scan of surfaceSamples.
    */
   private byte laneIndex;

   private void updateTurning() {
      laneIndex = ((byte) 0);
      // Wall handling applies to codes 3 to 18, except in catch-up mode 1 and for AI riders when
      // playerMode is nonzero.
      if (!((surface < 3) || (surface >= 19) || (catchMode == 1) || ((kind != 0) && (RaceCanvas.playerMode != 0)))) {
         // A rider already spinning on the same code is handled again only if another sample holds
         // a different wall code; nextSurface then switches surface to that code.
         if ((turning != 1) || (surface != lastSurface) || (nextSurface( ((byte) laneIndex))))
            do {
               // Each candidate code is tried until isSurfaceMatch accepts the heading.
               // nextSurface moves on through the remaining samples.
               if (isSurfaceMatch()) {
                  lastSurface = surface;
                  if (turning == 0) {
                     turnTicks = ((byte) 0);
                     turning = 1;
                     turnTimer = 0;
                     justTurned = 1;
                  }
                  // The heading distance to the target is folded to 0..16. At 8 or more the target
                  // is turned half round; for example, angle 20 with target 5 (gap 15) gives a
                  // target of 21.
                  byte gap = ((byte) Math.abs(angle - targetAngle));
                  if (gap >= 16)
                     gap = ((byte) ((byte) (gap - 32) * -1));
                  if (gap >= 8) {
                     targetAngle += 16;
                     if (targetAngle >= 32)
                        targetAngle -= 32;
                  }
                  byte diff = ((byte) (targetAngle - angle));
                  if (diff < 0)
                     diff += 32;
                  if (turning == 0) {
                     if (diff >= 16)
                        turnSide = 1;
                     else
                        turnSide = 2;
                     turnAmount = ((byte) ((speed - 4 * 8 * 32) * 2 / (maxSpeed - 4 * 8 * 32)));
                  }
                  // The rider snaps to the target heading and keeps 2/3 of its speed.
                  angle = targetAngle;
                  angleDeci = ((short) (angle * 10));
                  speed = speed * 2 / 3;
                  if (speed < 0)
                     speed = 0;
                  if (kind == 0)
                     RaceCanvas.vibrate(500);
                  updateVelocity();
                  break;
               }
            } while (nextSurface(laneIndex));
      } else if (((surface == 2) || (surface == 1)) && (cornerCount > 2))
         if (((speed > maxSpeed * 2 / 3) && (turning == 0) && (lastAction != 0) && (lastAction != 53) && (catchMode != 1) && ((kind == (byte) 0) || (RaceCanvas.playerMode == 0))) || ((cornerCount > 6) && (turning == 0))) {
            // Skid spin: more than 2 updates on surface 1 or 2 while fast (over 2/3 of maxSpeed)
            // with a steering key, or more than 6 updates regardless. For example, speed 1600 of
            // 2176 gives turnAmount 576*2/1152 = 1, which is two frame steps per tick.
            cornerCount = ((byte) 0);
            turnTicks = ((byte) 0);
            turning = ((byte) 1);
            turnTimer = 0;
            justTurned = ((byte) 1);
            if ((lastAction == 54) || (lastAction == 57))
               turnSide = 1;
            else
               turnSide = 2;
            turnAmount = ((byte) ((speed - 4 * 8 * 32) * 2 / (maxSpeed - 4 * 8 * 32)));
         }
   }

   private boolean nextSurface(byte startIndex) {
      // Finds the next sample, from startIndex on, whose wall code (3 to 18) differs from surface.
      // It makes that code the surface and records where to resume; when none is left, laneIndex
      // becomes 4.
      int searchPos = ((int) startIndex);
      while (searchPos < 4) {
         if ((surfaceSamples[searchPos] != surface) && (surfaceSamples[searchPos] >= 3) && (surfaceSamples[searchPos] < 19)) {
            surface = surfaceSamples[searchPos];
            laneIndex = ((byte) (searchPos + 1));
            return true;
         }
         searchPos += 1;
      }
      laneIndex = ((byte) searchPos);
      return false;
   }

   private boolean isSurfaceMatch() {
      byte cursor = angle;
      // The target heading for the wall code comes from targetAngles when angle is 4 to 20,
      // otherwise from fallbackAngles.
      if ((angle >= 4) && (angle < 21))
         targetAngle = targetAngles[surface - 3];
      else
         targetAngle = fallbackAngles[surface - 3];

      // True when angle is 0 to 15 steps forward of the target, with wrapping. For example, target
      // 15 with angle 20 gives 5, which is true, and with angle 10 gives 27, which is false.
      if (cursor < targetAngle)
         cursor += 32;
      boolean within = ((byte) (cursor - targetAngle) < 16);
      if (within)
         return true;
      return false;
   }

}
