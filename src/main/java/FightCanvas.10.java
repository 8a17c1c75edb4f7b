import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * A MIDP GameCanvas for the fight. updateFighter advances one fighter per call.
 */
public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener
{
  //<editor-fold defaultstate="collapsed" desc=" Variable Definitions ">
  private static String version = "v1.0.1";
  private static boolean initialized = false;
  private static short[][] spriteFrames;
  private static short[] attackPattern = new short[]{1, 2, 3, 4};
  private static short[] colOffsets = new short[]{0, 5, 6, 7};
  private static short[] bonusOrder = new short[]{8, 9};
  private static short[] cornerTiles = new short[]{10, 11};
  private static short[] Input = new short[]{7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2};
  /**
   * Rows 3, 5, 7 and 9 describe the mode 2 blocks: column 2 is width, 3 height, 4 x offset, and 5
   * is subtracted from the height of row 9.
   */
  private static short[][] frameTable;
  private static short[] blockIndices = new short[]{0, 1, 2};
  /**
   * Row 0 describes the mode 3 block: column 2 is its width, column 3 its height.
   */
  private static short[][] hitboxTable;
  private static short[] blockSeq = new short[]{11, 12, 13};
  private static String[] characterNames = new String[]{"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison", "cammy", "thawk", "long", "dj"};
  private static int gaugeLength = 20;
  private static int finalMenuIndex = 11;
  private static int blockState = 12;
  private static int[][] animPairs = new int[][]{{1, 0}, {1, 1}, {2, 0}, {2, 1}, {3, 0}, {3, 1}, {4, 0}, {4, 1}, {0, 1}, {5, 1}, {0, 2}, {5, 2}, {4, 2}, {1, 2}, {2, 2}, {3, 2}};
  private static byte[] charHeight = new byte[]{5, 8, 7};
  private static byte[] charModes = new byte[]{0, 1, 1};
  private Combo comboMeter;
  private boolean allLowParts;
  private int credits;
  private static short[] defaultKeys = new short[]{0, 0, 13};
  private static short[][] moveTable = new short[][]{{140, 6}, {48, 2}, {120, 0}, {144, 27}, {6, 37}, {92, 0}, {24, 26}, {78, 31}, {6, 0}, {60, 42}, {101, 26}, {101, 26}, {72, 11}, {6, 17}, {122, 42}, {44, 21}};
  private static byte[] animOrder = new byte[]{3, 4, 3, 2, 5, 0, 4, 1, 4, 7, 6, 6, 8, 9, 10, 11};
  private int comboCount, comboHits, comboCount2, comboBonus;
  private int keyState;
  /**
   * updateFighter uses values 0 to 3. Modes 2 and 3 have stage blocks that raise the floor and
   * stop movement. Mode 0 resets heights to exactly 0 in several places.
   */
  private int gameMode;
  private boolean comboActive;
  private boolean needsRedraw;
  private static byte[] dataBuffer;
  private int screenWidth;
  private static byte[] animCodes;
  private static byte[][] frameData;
  private static short[][] frameOffsets;
  private int clipHeight2;
  /**
   * Column 0 is used as the fighter's width wherever x + width is compared with an edge.
   */
  private static int[][] fighterOffsets;
  /**
   * The step length. Every speed and acceleration in updateFighter is per 64 ms of it, applied as
   * value * elapsedMs >> 6.
   */
  private long currentTime, elapsedMs;
  private boolean fightStarted;
  private byte cmdFire, cmdJump;
  /**
   * Per-group offset from x at which the spark's worldW is anchored. It is mirrored across the
   * width when facing 1.
   */
  private static int[] bonusTable;
  private static int[][] animTimes;
  private byte aiLevel;
  /**
   * Indexed by state group. Column 5 is the gravity while airborne; columns 0, 2 and 4 serve as
   * speeds for some moves.
   */
  private static short[][] attackFrames;
  private Fighter player1 = new Fighter(this);
  private byte cmdPending;
  private byte inputMask;
  private int cameraX;
  private static short[] damageScale;
  private long lastHitTime;
  /**
   * Bit 0x200 suspends updates of fighters without isCpu.
   */
  private int flags;
  /**
   * Positions are scaled to the screen by scaleNum / scaleDen, multiplying first.
   */
  private int scaleNum, scaleDen;
  private static short[] altFrameIndices;
  /**
   * Percent chances out of 100, indexed by difficultyBand().
   */
  private static short[] aiThresholds;
  //</editor-fold>

  private void updateFighter(Fighter f)
  {
    // Advances one fighter by elapsedMs in this order: per-group move logic, vertical integration
    // and landing, horizontal movement with the stage blocks, follow-up effects, and the animCode
    // choice. While bit 0x200 of flags is set, fighters without isCpu are skipped entirely.
    if( (flags & 0x200) != 0 && !f.isCpu )
    {
      return;
    }

    if( !f.isCpu )
    {
      comboActive = true;
    }

    if( f.stun > 0 )
    {
      // Stun drops by at least 2 per update while above 25, otherwise by at least 1, or by
      // elapsedMs/64 when that is larger. For example, elapsedMs 200 removes 3. The next line
      // keeps it from going below 0.
      f.stun -= max( f.stun > 25 ? 2 : 1, (int) (elapsedMs >> 6) );
      f.stun = max( f.stun, 0 );
    }

    // State 3 returns here, after stun has decayed and comboActive was set, but before any
    // movement or landing.
    if( f.state == 3 )
    {
      return;
    }

    // This acts on player1, not on f, so it runs for whichever fighter is being updated.
    if( player1.tapped && gameMode != 0 )
    {
      player1.armed = false;
    }

    if( f.state == 4 )
    {
      // While in state 4, stateSince stays at 0.
      f.stateSince = 0L;
    }

    switch( f.stateGroup )
    {
      case 0:
      case 1:
        // Groups 0 and 1 send anim 33, and in group 0 also anim 40, to the spark branch below.
        // Every other anim goes through this chain.
        if( !(f.anim == 33 || (f.stateGroup == 0 && f.anim == 40)) )
        {
          // Anim 20 in state 4 at 14000 or higher switches to anim 35 and freezes in place. frozen
          // also stops the vertical integration further down.
          if( f.anim == 20 && f.state == 4 && f.height >= 14000 )
          {
            setState( f, (byte) 35 );
            f.height = max( 14000, f.height );
            f.frozen = true;
            f.airborne = false;
          }
          else if( f.anim == 35 && f.tick == f.tickEnd )
          {
            // When 35 ends, the fighter falls again as anim 20, starting at a downward speed equal
            // to one step of the group's column-5 gravity.
            setState( f, (byte) 20 );
            f.state = 2;
            f.hitFlag = true;
            f.height = max( 14000, f.height );
            f.speedY = -attackFrames[f.stateGroup][5];
            f.airborne = true;
            f.frozen = false;
          }
          else if( ((f.stateGroup == 1 && f.anim == 40) || f.anim == 37) && f.speedX != 0 )
          {
            if( f.speedX < 0 )
            {
              // This is friction of 391 per 64 ms, computed in long arithmetic. At elapsedMs 16
              // the step is 391*16>>6 = 97. The clamp below stops the speed at zero instead of
              // letting it cross.
              f.speedX += 391L * elapsedMs >> 6;
              if( f.speedX > 0 )
              {
                f.speedX = 0;
              }
            }
            else if( f.speedX > 0 )
            {
              f.speedX -= 391L * elapsedMs >> 6;
              if( f.speedX < 0 )
              {
                f.speedX = 0;
              }
            }
          }
          else if( ((f.stateGroup == 1 && f.anim == 40) || f.anim == 37) && f.speedY <= 0 )
          {
            setState( f, (byte) 38 );
          }
          else if( f.anim == 45 && f.subState == 1 && f.opponent.anim != 29 )
          {
            setState( f.opponent, (byte) 29 );
            flipDirection( f.opponent );
            setThrowbox( f, f.opponent, 4608, 55328 );
          }
          else if( f.anim == 46 && f.opponent.state != 8 && f.opponent.state != 7 )
          {
            f.tickEnd = 1;
            f.opponent.state = 8;
            f.opponent.speedY = 8000;
            f.opponent.speedX = -3000;
            setState( f.opponent, f.moveData[f.anim][8] );
            if( f.opponent.hitsRemaining == 0 )
            {
              f.opponent.state = 7;
            }
            f.opponent.frozen = false;
          }
          else if( f.anim == 46 && f.tick == f.tickEnd )
          {
            setState( f, (byte) 0 );
            f.state = 0;
          }
        }
        else
        {
          // spark.state 127 means the spark can be spawned. It is spawned only then, on tick 0 of
          // a tapped update. Setting state to 0 stops it from spawning again until it is released.
          if( f.spark.state == 127 && f.tick == 0 && f.tapped )
          {
            if( f.facing == 0 )
            {
              f.spark.worldX = f.x + 12000;
              // The spark's x reference is mirrored across the fighter's width when facing 1. With
              // x 100000, width 50000 and bonusTable 20000, it is 120000 facing 0 and 130000
              // facing 1, before scaling by scaleNum/scaleDen.
              f.spark.worldW = (f.x + bonusTable[f.stateGroup]) * scaleNum / scaleDen;
            }
            else
            {
              f.spark.worldX = f.x - 12000;
              f.spark.worldW = (f.x + fighterOffsets[f.stateGroup][0] - bonusTable[f.stateGroup]) * scaleNum / scaleDen;
            }
            f.spark.flip = f.facing;
            // Multiplying before dividing keeps the fraction of the scale. For example, 120000
            // with scaleNum 3 and scaleDen 4 gives 90000.
            f.spark.screenX = f.spark.worldX * scaleNum / scaleDen;
            f.spark.screenY = f.baseY - 67;
            if( f.stateGroup == 1 || f.anim == 33 )
            {
              f.spark.frame = 0;
            }
            else
            {
              f.spark.frame = 23;
            }
            f.spark.state = 0;
            f.spark.frameTime = 0;
          }
          if( f.tick == f.tickEnd )
          {
            setState( f, (byte) 10 );
          }
        }
        break;
      case 2:
        switch( f.anim )
        {
          case 33:
          case 35:
            if( f.tick == f.tickEnd )
            {
              // Outside mode 0, allLowParts skips the repeat checks and ends the chain.
              if( gameMode != 0 && allLowParts )
              {
                setState( f, (byte) 36 );
              }
              else if( matchSequence( (byte) 6, (byte) 6, (byte) 6, (byte) 6, f.facing, 0, 500 ) )
              {
                f.tick = 0;
                f.tickEnd = 2;
                setState( f, (byte) 33 );
              }
              else if( matchSequence( (byte) 7, (byte) 7, (byte) 7, (byte) 7, f.facing, 0, 350 ) )
              {
                f.tick = 0;
                f.tickEnd = 3;
                setState( f, (byte) 33 );
              }
              else if( matchSequence( (byte) 8, (byte) 8, (byte) 8, (byte) 8, f.facing, 0, 250 ) )
              {
                f.tick = 0;
                f.tickEnd = 4;
                setState( f, (byte) 35 );
              }
              else
              {
                setState( f, (byte) 36 );
              }
            }
            break;
          case 38:
            if( f.tick == f.tickEnd || f.pressed )
            {
              updateFacing( f, false );
              setState( f, (byte) 20 );
              f.speedX = -500;
              f.speedY = 8000;
              // On release, mode 0 puts the fighter back at height 0; other modes keep the current
              // height.
              if( gameMode == 0 )
              {
                f.height = 0;
              }
              f.frozen = false;
            }
            else if( f.tapped )
            {
              // While frozen, the height is held at 1 or more, above a floor of 0.
              f.height = max( f.height, 1 );
              f.frozen = true;
            }
            break;
          case 40:
            // Ends when the move finishes or the opponent reaches state 7, and launches the
            // opponent. State 5 is set only if the opponent is not already 7.
            if( f.tick == f.tickEnd || f.opponent.state == 7 )
            {
              setState( f, (byte) 0 );
              f.state = 0;
              setState( f.opponent, (byte) 29 );
              f.opponent.speedY = 13000;
              f.opponent.speedX = -2000;
              f.opponent.resetFlag = true;
              f.opponent.collided = true;
              f.opponent.frozen = false;
              if( f.opponent.state != 7 )
              {
                f.opponent.state = 5;
              }
            }
            else if( f.tapped )
            {
              applyHitbox( f, f.opponent, 16896, 74256 );
              if( !f.isCpu )
              {
                comboActive = false;
              }
              setState( f.opponent, f.moveData[f.anim][8] );
              f.effect.age = 0;
              f.effect.x = f.x;
              f.effect.x += (f.facing == 0 ? 11500 : 2000);
              f.effect.vx = 64000;
              f.effect.lifetime = 10;
              f.effect.kind = 4;
              f.effect.alive = true;
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
            }
            else if( f.subState != 0 )
            {
              applyHitbox( f, f.opponent, 16896, 71184 );
            }
            break;
          case 42:
            if( f.tick == 0 )
            {
              f.tick = 1;
              f.tickEnd = 10;
            }
            // Above 60000 the move skips ahead to its penultimate tick.
            if( f.height > 60000 )
            {
              if( f.tick < (f.tickEnd - 1) )
              {
                f.tick = f.tickEnd - 1;
              }
            }
            if( f.tick == f.tickEnd )
            {
              f.speedX = 0;
              f.speedY = 0;
              setState( f, (byte) 43 );
              f.tickEnd = 10;
            }
            break;
          case 43:
            // While tick is above 0 the fighter is driven down at 25000 per 64 ms. Gravity skips
            // group 2 anim 43 further down, so this is its only vertical speed.
            if( f.tick > 0 )
            {
              f.speedY = -25000;
              if( f.subState < 1 )
              {
                f.subState = 1;
              }
            }
            else
            {
              f.speedY = 0;
            }
            if( f.pressed )
            {
              updateFacing( f, false );
              setState( f, (byte) 20 );
              f.speedX = -1500;
              f.frozen = false;
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              flipDirection( f );
              setState( f, (byte) 0 );
              f.state = 0;
              f.opponent.resetFlag = true;
            }
            else if( f.tapped )
            {
              setState( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 8000;
              f.opponent.speedX = -2500;
              f.opponent.frozen = false;
              setThrowbox( f, f.opponent, 2048, -1 );
              setState( f.opponent, f.moveData[f.anim][8] );
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
            }
            break;
        }
        break;
      case 3:
        switch( f.anim )
        {
          case 33:
          case 35:
            if( f.tick == f.tickEnd )
            {
              if( gameMode != 0 && allLowParts )
              {
                setState( f, (byte) 36 );
              }
              else if( matchSequence( (byte) 9, (byte) 9, (byte) 9, (byte) 9, f.facing, 0, 500 ) )
              {
                f.tick = 0;
                f.tickEnd = 2;
                setState( f, (byte) 33 );
              }
              else if( matchSequence( (byte) 10, (byte) 10, (byte) 10, (byte) 10, f.facing, 0, 350 ) )
              {
                f.tick = 0;
                f.tickEnd = 3;
                setState( f, (byte) 33 );
              }
              else if( matchSequence( (byte) 11, (byte) 11, (byte) 11, (byte) 11, f.facing, 0, 250 ) )
              {
                f.tick = 0;
                f.tickEnd = 4;
                setState( f, (byte) 35 );
              }
              else
              {
                setState( f, (byte) 36 );
              }
            }
            break;
          case 38:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 39 );
              f.speedX = 0;
              f.speedY = 0;
              if( gameMode == 0 )
              {
                f.height = 0;
              }
              else
              {
                // Outside mode 0, negative heights are clamped to 0.
                f.height = max( f.height, 0 );
              }
              f.frozen = false;
              f.airborne = true;
            }
            else if( f.tapped )
            {
              f.height = max( f.height, 1 );
              f.frozen = true;
              f.airborne = false;
            }
            break;
          case 40:
            if( f.pressed )
            {
              setState( f, (byte) 20 );
              f.state = 2;
              f.speedY = 10000;
              // Jumps forward only when the opponent's span, from its dist plus cameraX to its
              // right edge within screenWidth, leaves at least 3 units on both sides. Otherwise it
              // jumps backward.
              if( f.opponent.dist + cameraX >= 3 && (screenWidth - cameraX - f.opponent.dist - frameData[f.opponent.stateGroup][2]) >= 3 )
              {
                f.speedX = 2000;
              }
              else
              {
                f.speedX = -2000;
              }
            }
            break;
          case 43:
            f.armed = true;
            if( f.spark.state == 127 && f.tick == 1 && f.subState == 0 )
            {
              if( f.subState < 1 )
              {
                f.subState = 1;
                // subStep is subState divided by moveData column 6 in 16.16 fixed point; 1 over 4
                // gives 16384. Column 6 must not be 0 for this anim.
                f.subStep = (f.subState << 16) / f.moveData[f.anim][6];
              }
              if( f.facing == 0 )
              {
                f.spark.worldX = f.x + 12000;
                f.spark.worldW = (f.x + bonusTable[f.stateGroup]) * scaleNum / scaleDen;
              }
              else
              {
                f.spark.worldX = f.x - 12000;
                f.spark.worldW = (f.x + fighterOffsets[f.stateGroup][0] - bonusTable[f.stateGroup]) * scaleNum / scaleDen;
              }
              f.spark.flip = f.facing;
              f.spark.screenX = f.spark.worldX * scaleNum / scaleDen;
              f.spark.screenY = f.baseY - 67;
              f.spark.frame = 21;
              f.spark.state = 0;
              f.spark.frameTime = 0;
            }
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 10 );
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 42 );
            }
            else if( f.tapped )
            {
              setState( f.opponent, (byte) 29 );
              setThrowbox( f, f.opponent, 15360, 21840 );
            }
            else if( f.subState == 1 && f.opponent.frozen )
            {
              // Runs once per hold, because it clears opponent.frozen, which this branch requires.
              setState( f.opponent, (byte) 44 );
              f.opponent.state = 8;
              f.opponent.height = 0;
              f.opponent.speedX = 0;
              f.opponent.speedY = 0;
              f.opponent.frozen = false;
              f.opponent.resetFlag = true;
              f.opponent.flipNext = true;
              setThrowbox( f, f.opponent, 16640, -1 );
              faceOpponent( f.opponent );
              setState( f.opponent, f.moveData[f.anim][8] );
              f.opponent.effect.age = 0;
              f.opponent.effect.x = f.x;
              f.opponent.effect.x += (f.facing == 0 ? 16640 : -4096);
              f.opponent.effect.vx = 8000;
              f.opponent.effect.lifetime = 10;
              f.opponent.effect.kind = 4;
              f.opponent.effect.alive = true;
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
            }
            break;
        }
        break;
      case 4:
        switch( f.anim )
        {
          case 32:
          case 33:
          case 34:
            updateFacing( f, false );
            if( f.tick == f.tickEnd )
            {
              if( gameMode != 0 && allLowParts )
              {
                setState( f, (byte) 10 );
              }
              else if( matchSequence( (byte) 6, (byte) 6, (byte) 6, (byte) 6, f.facing, 0, 500 ) )
              {
                f.tick = 0;
                f.tickEnd = 6;
                setState( f, (byte) 32 );
              }
              else if( matchSequence( (byte) 7, (byte) 7, (byte) 7, (byte) 7, f.facing, 0, 350 ) )
              {
                f.tick = 0;
                f.tickEnd = 8;
                setState( f, (byte) 33 );
              }
              else if( matchSequence( (byte) 8, (byte) 8, (byte) 8, (byte) 8, f.facing, 0, 250 ) )
              {
                f.tick = 0;
                f.tickEnd = 10;
                setState( f, (byte) 34 );
              }
              else
              {
                setState( f, (byte) 10 );
              }
            }
            break;
          case 35:
          case 36:
          case 37:
            // The pressed branch marks the move as cancelled by setting tickEnd to -1. After that,
            // tick never equals tickEnd, and the last branch brings speedX back up to 0.
            if( f.pressed && f.tickEnd > 0 )
            {
              updateFacing( f, false );
              f.speedX = -2000;
              f.speedY = 18000;
              if( gameMode == 0 )
              {
                f.height = 0;
              }
              else
              {
                f.height = max( f.height, 0 );
              }
              f.frozen = false;
              f.resetFlag = true;
              f.dirty = true;
              f.tickEnd = -1;
            }
            else if( f.tick == f.tickEnd )
            {
              f.speedX = 0;
              if( gameMode == 0 )
              {
                f.height = 0;
              }
              else
              {
                f.height = max( f.height, 0 );
              }
              f.frozen = false;
              f.resetFlag = true;
              setState( f, (byte) 10 );
            }
            else if( f.tickEnd < 0 && f.speedX != 0 )
            {
              // Raises a negative speedX by 64 per 64 ms, capped at 0. At elapsedMs 32, -2000
              // becomes -1968.
              f.speedX = min( (int) (f.speedX + (64L * elapsedMs >> 6)), 0 );
              f.dirty = true;
            }
            break;
          case 39:
            if( !f.isCpu )
            {
              comboActive = false;
            }
            if( f.tick == f.tickEnd || f.opponent.state == 7 )
            {
              setState( f, (byte) 0 );
              f.state = 0;
              f.frozen = false;
              setState( f.opponent, (byte) 29 );
              f.opponent.speedY = 15000;
              f.opponent.speedX = -1000;
              f.opponent.resetFlag = true;
              f.opponent.collided = true;
              if( f.opponent.state != 7 )
              {
                f.opponent.state = 5;
              }
            }
            else if( f.tapped )
            {
              setState( f.opponent, f.moveData[f.anim][8] );
              // On tick 0 the previous anim's reaction is applied after this one, so it is the
              // last setState the opponent gets in this update.
              if( f.tick == 0 )
              {
                setState( f.opponent, f.moveData[f.anim - 1][8] );
              }
              f.effect.age = 0;
              f.effect.x = f.x;
              f.effect.x += (f.facing == 0 ? 15000 : -2000);
              // The effect speed is at least 55000, or more when the opponent's group has a larger
              // animTimes column 2.
              f.effect.vx = max( animTimes[f.opponent.stateGroup][2], 55000 );
              f.effect.lifetime = 10;
              f.effect.kind = 4;
              f.effect.alive = true;
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
            }
            break;
          case 40:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
            }
            break;
          case 43:
            if( f.pressed && f.tickEnd > 0 )
            {
              updateFacing( f, false );
              f.speedX = -2000;
              f.speedY = 18000;
              f.frozen = false;
              f.resetFlag = true;
              f.dirty = true;
              f.tickEnd = -1;
            }
            else if( f.height > 50000 )
            {
              // Above 50000 the hold is broken and the fighter drops as anim 20.
              f.speedX = 0;
              f.frozen = false;
              f.resetFlag = true;
              setState( f, (byte) 20 );
              f.hitFlag = true;
            }
            else if( f.tickEnd < 0 && f.speedX != 0 )
            {
              f.speedX = min( (int) (f.speedX + (64L * elapsedMs >> 6)), 0 );
              f.dirty = true;
            }
            break;
        }
        break;
      case 5:
        switch( f.anim )
        {
          case 32:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
            }
            break;
          case 33:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
              f.opponent.resetFlag = true;
            }
            else if( f.subState == 0 )
            {
              // subState 0 holds the opponent at anim 27, state 4 and frozen on every update until
              // the sequence moves on.
              setState( f.opponent, (byte) 27 );
              f.opponent.state = 4;
              f.opponent.resetFlag = false;
              f.opponent.frozen = true;
              applyHitbox( f, f.opponent, 21760, -1 );
            }
            else if( f.subState == 2 )
            {
              setState( f.opponent, (byte) 29 );
              setThrowbox( f, f.opponent, 9984, 64792 );
            }
            else if( f.subState == 3 )
            {
              setThrowbox( f, f.opponent, -2560, 55328 );
            }
            else if( f.subState == 4 && f.opponent.frozen )
            {
              flipDirection( f.opponent );
              setState( f.opponent, (byte) 44 );
              f.opponent.state = 8;
              f.opponent.height = 0;
              f.opponent.speedX = 0;
              f.opponent.speedY = 0;
              f.opponent.frozen = false;
              f.opponent.flipNext = true;
              setThrowbox( f, f.opponent, -7168, -1 );
              faceOpponent( f.opponent );
              setState( f.opponent, f.moveData[f.anim][8] );
              lastHitTime = currentTime;
              f.opponent.effect.age = 0;
              f.opponent.effect.x = f.x;
              f.opponent.effect.x += (f.facing == 0 ? -9000 : 23000);
              f.opponent.effect.vx = 8000;
              f.opponent.effect.lifetime = 10;
              f.opponent.effect.kind = 4;
              f.opponent.effect.alive = true;
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
            }
            break;
          case 34:
            if( f.subState == 0 )
            {
              setState( f.opponent, (byte) 27 );
              f.opponent.state = 4;
              f.opponent.resetFlag = false;
              applyHitbox( f, f.opponent, 21760, -1 );
            }
            else if( f.subState == 2 && !f.opponent.frozen )
            {
              // Puts the fighter in the air at 24000 with an upward 12000. The frozen test makes
              // this happen once. tickEnd 1 selects a small forward drift; any other value selects
              // a backward one.
              f.height = 24000;
              f.speedY = 12000;
              setState( f.opponent, (byte) 29 );
              f.opponent.frozen = true;
              if( f.tickEnd == 1 )
              {
                f.speedX = 500;
              }
              else
              {
                f.speedX = -500;
              }
            }
            break;
          case 36:
            if( f.tick == f.tickEnd )
            {
              f.state = 2;
              setState( f, (byte) 20 );
            }
            break;
          case 37:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 10 );
              f.state = 0;
              f.opponent.resetFlag = true;
            }
            else if( f.subState == 0 )
            {
              setState( f.opponent, (byte) 27 );
              f.opponent.state = 4;
              f.opponent.resetFlag = false;
              f.opponent.frozen = true;
              applyHitbox( f, f.opponent, 21760, -1 );
            }
            else if( f.subState == 2 )
            {
              setState( f.opponent, (byte) 29 );
              setThrowbox( f, f.opponent, 9984, 64792 );
            }
            else if( f.subState == 3 )
            {
              setThrowbox( f, f.opponent, 20480, 46592 );
            }
            else if( f.subState == 4 && f.opponent.frozen )
            {
              setState( f.opponent, (byte) 44 );
              f.opponent.state = 8;
              f.opponent.height = 0;
              f.opponent.speedX = 0;
              f.opponent.speedY = 0;
              f.opponent.frozen = false;
              f.opponent.flipNext = true;
              setThrowbox( f, f.opponent, 20992, -1 );
              faceOpponent( f.opponent );
              setState( f.opponent, f.moveData[f.anim][8] );
              lastHitTime = currentTime;
              f.opponent.effect.age = 0;
              f.opponent.effect.x = f.x;
              f.opponent.effect.x += (f.facing == 0 ? 23000 : -9000);
              f.opponent.effect.vx = 8000;
              f.opponent.effect.lifetime = 10;
              f.opponent.effect.kind = 4;
              f.opponent.effect.alive = true;
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
            }
            break;
          case 39:
          case 43:
            if( !f.isCpu )
            {
              comboActive = false;
            }
            if( f.tick == f.tickEnd || f.opponent.state == 7 )
            {
              setState( f, (byte) 0 );
              f.state = 0;
              setState( f.opponent, (byte) 29 );
              f.opponent.speedY = 15000;
              f.opponent.speedX = -1000;
              f.opponent.resetFlag = true;
              f.opponent.collided = true;
              f.opponent.frozen = false;
              if( f.opponent.state != 7 )
              {
                f.opponent.state = 5;
              }
            }
            else if( f.tapped )
            {
              if( f.anim == 43 )
              {
                applyHitbox( f, f.opponent, 20736, 60424 );
              }
              else
              {
                applyHitbox( f, f.opponent, 19200, 56784 );
              }
              // Here the previous anim's row is applied first and this anim's row last, the
              // opposite of group 4 anim 39.
              if( f.tick == 0 )
              {
                setState( f.opponent, f.moveData[f.anim - 1][8] );
              }
              setState( f.opponent, f.moveData[f.anim][8] );
              f.effect.age = 0;
              f.effect.x = f.x;
              f.effect.vx = (f.anim == 39 ? 62000 : 58000);
              f.effect.lifetime = 10;
              f.effect.kind = 4;
              f.effect.alive = true;
              f.effect.x += (f.facing == 0 ? 18000 : -2000);
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
            }
            else if( f.subState == 2 )
            {
              if( f.anim == 43 )
              {
                applyHitbox( f, f.opponent, 21760, 60424 );
              }
              else
              {
                applyHitbox( f, f.opponent, 20224, 56784 );
              }
            }
            break;
          case 40:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 41 );
              // Values written after setState, like this tickEnd, are the ones that hold.
              f.tickEnd = 1;
              setState( f.opponent, (byte) 29 );
            }
            else if( f.tapped )
            {
              setState( f.opponent, (byte) 27 );
              f.opponent.state = 4;
              f.opponent.resetFlag = false;
              f.opponent.frozen = true;
            }
            else if( f.subState == 3 && f.speedY <= 0 )
            {
              f.speedY = 22000;
              f.speedX = 400;
            }
            break;
          case 41:
            if( f.tick == f.tickEnd )
            {
              // At the end of each pass both fighters turn, tick restarts at 0 and speedX is
              // negated. Flipping facing and negating speedX together keep the direction of travel
              // along x unchanged, so the move loops until something else changes anim.
              flipDirection( f );
              flipDirection( f.opponent );
              f.tick = 0;
              f.speedX = -f.speedX;
            }
            if( f.subState == 1 && f.facing == 1 )
            {
              f.spawn = true;
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              f.opponent.resetFlag = true;
              setState( f.opponent, f.moveData[f.anim][8] );
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
              setState( f, (byte) 10 );
              f.state = 0;
            }
            else if( f.tapped )
            {
              flipDirection( f.opponent );
              setState( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 15000;
              f.opponent.speedX = -2000;
              setThrowbox( f, f.opponent, 9728, 40768 );
            }
            break;
        }
        break;
      case 6:
        switch( f.anim )
        {
          case 19:
            if( f.armed && f.subState == 2 )
            {
              f.armed = false;
            }
            break;
          case 32:
            if( f.spark.state == 127 && f.tick == f.tickEnd )
            {
              if( f.facing == 0 )
              {
                f.spark.worldX = f.x + 11520;
                f.spark.worldW = (f.x + bonusTable[f.stateGroup]) * scaleNum / scaleDen;
              }
              else
              {
                f.spark.worldX = f.x - 11520;
                f.spark.worldW = (f.x + fighterOffsets[f.stateGroup][0] - bonusTable[f.stateGroup]) * scaleNum / scaleDen;
              }
              f.spark.flip = f.facing;
              f.spark.screenX = f.spark.worldX * scaleNum / scaleDen;
              f.spark.screenY = f.baseY - 56;
              f.spark.frame = 2;
              f.spark.state = 0;
              f.spark.frameTime = 0;
              setState( f, (byte) 0 );
              f.state = 0;
            }
            break;
          case 33:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 20 );
              f.state = 2;
              f.hitFlag = true;
            }
            break;
          case 45:
            if( f.subState == 0 )
            {
              setState( f.opponent, (byte) 27 );
              f.opponent.frozen = true;
              f.opponent.resetFlag = false;
              applyHitbox( f, f.opponent, 2560, 66976 );
            }
            else if( f.subState == 1 )
            {
              setState( f.opponent, (byte) 29 );
              setThrowbox( f, f.opponent, -3328, 47320 );
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              flipDirection( f );
              setState( f, (byte) 0 );
              f.state = 0;
            }
            else if( f.tapped && f.opponent.state != 8 )
            {
              setState( f.opponent, (byte) 44 );
              f.opponent.state = 8;
              f.opponent.height = 0;
              f.opponent.speedX = 0;
              f.opponent.speedY = 0;
              setThrowbox( f, f.opponent, -6656, -1 );
              faceOpponent( f.opponent );
              f.opponent.effect.age = 0;
              f.opponent.effect.x = f.x;
              f.opponent.effect.x += (f.facing == 0 ? -9000 : 23000);
              f.opponent.effect.vx = 8000;
              f.opponent.effect.lifetime = 10;
              f.opponent.effect.kind = 4;
              f.opponent.effect.alive = true;
              setState( f.opponent, f.moveData[f.anim][8] );
              lastHitTime = currentTime;
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.resetFlag = true;
              f.opponent.frozen = false;
              f.opponent.flipNext = true;
            }
            break;
        }
        break;
      case 7:
        switch( f.anim )
        {
          case 17:
            // subStates 1 and 3 use the slower speed, 2 the faster, and 0 and 4 stop. The break
            // inside the if leaves the switch and skips the reset to 0.
            if( f.subState != 0 && f.subState != 4 )
            {
              if( f.subState == 1 || f.subState == 3 )
              {
                f.speedX = 1500;
              }
              else if( f.subState == 2 )
              {
                f.speedX = 2000;
              }
              break;
            }
            f.speedX = 0;
            break;
          case 18:
            if( f.subState != 0 && f.subState != 4 )
            {
              if( f.subState == 1 || f.subState == 3 )
              {
                f.speedX = 2000;
              }
              else if( f.subState == 2 )
              {
                f.speedX = 2500;
              }
              break;
            }
            f.speedX = 0;
            break;
          case 19:
            if( f.subState != 0 && f.subState != 4 )
            {
              if( f.subState == 1 || f.subState == 3 )
              {
                f.speedX = 2500;
              }
              else if( f.subState == 2 )
              {
                f.speedX = 3000;
              }
              break;
            }
            f.speedX = 0;
            break;
          case 33:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 10 );
            }
            else if( f.tapped )
            {
              if( f.facing == 0 )
              {
                f.spark.worldX = f.x + 16000;
                f.spark.worldW = (f.x + bonusTable[f.stateGroup]) * scaleNum / scaleDen;
              }
              else
              {
                f.spark.worldX = f.x - 11000;
                f.spark.worldW = (f.x + fighterOffsets[f.stateGroup][0] - bonusTable[f.stateGroup]) * scaleNum / scaleDen;
              }
              f.spark.flip = f.facing;
              f.spark.screenX = f.spark.worldX * scaleNum / scaleDen;
              f.spark.screenY = f.baseY - 59;
              f.spark.frame = 4;
              f.spark.state = 0;
              f.spark.frameTime = 0;
            }
            break;
          case 35:
            if( f.tick == f.tickEnd || f.pressed )
            {
              setState( f, (byte) 10 );
              // Setting 127 releases the spark for the next spawn.
              f.spark.state = 127;
            }
            else if( f.tick == f.tickEnd - 1 && f.spark.frame != 8 )
            {
              f.spark.frame = 8;
              f.spark.state = 0;
              f.spark.frameTime = 0;
            }
            else if( f.tick == 0 && f.tapped )
            {
              f.spark.frame = 6;
              f.spark.state = 0;
              f.spark.frameTime = 0;
            }
            break;
          case 36:
          case 40:
            f.speedY = -4000;
            break;
          case 38:
            if( f.tick == f.tickEnd || f.opponent.state == 7 )
            {
              setState( f, (byte) 39 );
              f.tickEnd = 1;
            }
            if( f.tapped )
            {
              if( !f.isCpu )
              {
                comboActive = false;
              }
              // The extra 18 is given only on tick 0 while tickEnd is still 5. The 2 is added on
              // every tapped update.
              if( f.tick == 0 && f.tickEnd == 5 )
              {
                awardPoints( f.opponent, (short) 18 );
              }
              awardPoints( f.opponent, (short) 2 );
              f.effect.age = 0;
              f.effect.x = f.x;
              f.effect.x += (f.facing == 0 ? 11000 : 2000);
              f.effect.vx = 60000;
              f.effect.lifetime = 10;
              f.effect.kind = 4;
              f.effect.alive = true;
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
            }
            break;
          case 39:
            if( f.tick == f.tickEnd || f.opponent.state == 7 )
            {
              setState( f, (byte) 10 );
              setState( f.opponent, (byte) 29 );
              f.opponent.speedY = 13000;
              f.opponent.speedX = -2000;
              f.opponent.resetFlag = true;
              f.opponent.collided = true;
              // Keeps the opponent at least 100 units ahead of this fighter in its facing
              // direction.
              if( f.facing == 0 )
              {
                f.opponent.x = max( f.x + 100, f.opponent.x );
              }
              else
              {
                f.opponent.x = min( f.x - 100, f.opponent.x );
              }
              if( f.opponent.state != 7 )
              {
                f.opponent.state = 5;
              }
            }
            break;
          case 45:
            if( f.subState == 0 )
            {
              setState( f.opponent, (byte) 27 );
              f.opponent.frozen = true;
              f.opponent.resetFlag = false;
              applyHitbox( f, f.opponent, 19456, -1 );
            }
            else if( f.subState == 1 && f.opponent.anim == 27 )
            {
              flipDirection( f.opponent );
              setState( f.opponent, (byte) 29 );
              setThrowbox( f, f.opponent, 4096, 59696 );
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 10 );
            }
            else if( f.tapped )
            {
              if( f.opponent.state != 8 )
              {
                f.opponent.state = 8;
                f.opponent.speedX = -3000;
                f.opponent.speedY = 8000;
                setState( f.opponent, f.moveData[f.anim][8] );
                if( f.opponent.hitsRemaining == 0 )
                {
                  f.opponent.state = 7;
                }
                f.opponent.frozen = false;
              }
            }
            break;
        }
        break;
      case 8:
        switch( f.anim )
        {
          case 32:
            // Ends early when the fighters are closer than 10000.
            if( f.tick == f.tickEnd || opponentDistance() < 10000 )
            {
              setState( f, (byte) 33 );
              f.tickEnd = 1;
              f.speedX = 0;
            }
            break;
          case 33:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 10 );
            }
            break;
          case 34:
            // Ends early when the fighters are closer than 8000.
            if( f.tick == f.tickEnd || opponentDistance() < 8000 )
            {
              setState( f, (byte) 35 );
              f.tickEnd = 1;
              f.speedX = 0;
            }
            break;
          case 35:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 10 );
            }
            break;
          case 36:
          case 37:
          case 38:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 10 );
            }
            else if( f.subState == 2 && f.speedX <= 0 )
            {
              // Turns and starts moving only while speedX is not already positive, so this happens
              // once per pass.
              faceOpponent( f );
              f.speedX = 3000;
            }
            else if( f.subState == 4 )
            {
              f.speedX = 0;
            }
            break;
          case 39:
            f.spawn = true;
            break;
          case 40:
            if( !f.isCpu )
            {
              comboActive = false;
            }
            if( f.tick == f.tickEnd || f.opponent.state == 7 )
            {
              setState( f, (byte) 41 );
              f.tickEnd = 1;
            }
            if( f.tapped )
            {
              // Same rule with tickEnd 7: 18 once on tick 0, and 2 on every tapped update.
              if( f.tick == 0 && f.tickEnd == 7 )
              {
                awardPoints( f.opponent, (short) 18 );
              }
              awardPoints( f.opponent, (short) 2 );
              f.effect.age = 0;
              f.effect.x = f.x;
              f.effect.x += (f.facing == 0 ? 11000 : 2000);
              f.effect.vx = 60000;
              f.effect.lifetime = 10;
              f.effect.kind = 4;
              f.effect.alive = true;
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
            }
            if( f.subState == 0 )
            {
              applyHitbox( f, f.opponent, 14336, 50960 );
            }
            else
            {
              applyHitbox( f, f.opponent, 12800, 59696 );
            }
            f.spawn = true;
            break;
          case 41:
            if( f.tick == f.tickEnd || f.opponent.state == 7 )
            {
              setState( f, (byte) 10 );
              setState( f.opponent, (byte) 29 );
              f.opponent.speedY = 13000;
              f.opponent.speedX = -2000;
              f.opponent.resetFlag = true;
              f.opponent.collided = true;
              f.opponent.frozen = false;
              if( f.facing == 0 )
              {
                f.opponent.x = max( f.x + 100, f.opponent.x );
              }
              else
              {
                f.opponent.x = min( f.x - 100, f.opponent.x );
              }
              if( f.opponent.state != 7 )
              {
                f.opponent.state = 5;
              }
            }
            applyHitbox( f, f.opponent, 14336, 50960 );
            f.spawn = true;
            break;
        }
        break;
      case 9:
        switch( f.anim )
        {
          case 19:
            if( f.subState == 1 )
            {
              if( f.speedX == 0 )
              {
                // Turns to face the opponent only while still standing still.
                faceOpponent( f );
              }
              f.speedX = 3000;
            }
            else if( f.subState == 2 )
            {
              f.speedX = 2000;
            }
            else if( f.subState == 3 )
            {
              f.speedX = 1000;
            }
            else
            {
              f.speedX = 0;
            }
            break;
          case 33:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 34 );
              f.tickEnd = 1;
              f.frozen = false;
              f.resetFlag = true;
              if( gameMode == 0 )
              {
                f.height = 0;
              }
              else
              {
                f.height = max( f.height, 0 );
              }
              f.speedX = 0;
            }
            else if( f.pressed )
            {
              f.resetFlag = true;
            }
            else if( f.tapped )
            {
              faceOpponent( f );
              f.resetFlag = false;
            }
            else
            {
              f.speedX = 2000;
            }
            break;
          case 34:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 10 );
            }
            break;
          case 36:
            if( f.speedY <= 0 )
            {
              // At the top of the jump (speedY at or below 0), a fighter without isCpu holding key
              // 6, 7 or 8, or an isCpu fighter below 75000, switches to anim 37.
              if( (!f.isCpu && (isKeyMapped( 6 ) || isKeyMapped( 7 ) || isKeyMapped( 8 ))) || (f.isCpu && f.height < 75000) )
              {
                setState( f, (byte) 37 );
                f.tickEnd = 1;
              }
            }
            break;
          case 37:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 20 );
            }
            break;
          case 45:
            if( f.subState == 0 )
            {
              setState( f.opponent, (byte) 27 );
              f.opponent.frozen = true;
              f.opponent.resetFlag = false;
              applyHitbox( f, f.opponent, 12800, 56784 );
            }
            else if( f.subState == 1 )
            {
              setState( f.opponent, (byte) 29 );
              setThrowbox( f, f.opponent, 1536, 64064 );
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              flipDirection( f );
              setState( f, (byte) 0 );
              f.state = 0;
            }
            else if( f.tapped && f.opponent.state != 8 )
            {
              setState( f.opponent, (byte) 44 );
              f.opponent.state = 8;
              if( gameMode == 0 )
              {
                f.height = 0;
              }
              else
              {
                f.height = max( f.height, 0 );
              }
              f.opponent.speedX = 0;
              f.opponent.speedY = 0;
              setThrowbox( f, f.opponent, -6656, -1 );
              faceOpponent( f.opponent );
              f.opponent.effect.age = 0;
              f.opponent.effect.x = f.x;
              f.opponent.effect.x += (f.facing == 0 ? -8000 : 20000);
              f.opponent.effect.vx = 8000;
              f.opponent.effect.lifetime = 10;
              f.opponent.effect.kind = 4;
              f.opponent.effect.alive = true;
              setState( f.opponent, f.moveData[f.anim][8] );
              lastHitTime = currentTime;
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.resetFlag = true;
              f.opponent.frozen = false;
              f.opponent.flipNext = true;
            }
            break;
        }
        break;
      case 10:
        switch( f.anim )
        {
          case 33:
          case 35:
            if( f.spark.state == 127 && f.tick == 0 && f.tapped )
            {
              if( f.facing == 0 )
              {
                f.spark.worldX = f.x + 19456;
                f.spark.worldW = (f.x + bonusTable[f.stateGroup]) * scaleNum / scaleDen;
              }
              else
              {
                f.spark.worldX = f.x - 12288;
                f.spark.worldW = (f.x + fighterOffsets[f.stateGroup][0] - bonusTable[f.stateGroup]) * scaleNum / scaleDen;
              }
              f.spark.flip = f.facing;
              f.spark.screenX = f.spark.worldX * scaleNum / scaleDen;
              if( f.anim == 33 )
              {
                f.spark.screenY = f.baseY - 71;
              }
              else
              {
                f.spark.screenY = f.baseY - 37;
              }
              f.spark.frame = 15;
              f.spark.state = 0;
              f.spark.frameTime = 0;
            }
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 10 );
            }
            break;
          case 36:
            if( f.pressed )
            {
              setState( f, (byte) 20 );
              f.state = 2;
              f.resetFlag = true;
              f.hitFlag = true;
              f.speedX = 0;
              f.speedY = 1000;
            }
            else
            {
              f.speedX = 2750;
              f.speedY = 5000;
            }
            break;
          case 37:
            if( f.tick == f.tickEnd || f.pressed )
            {
              setState( f, (byte) 20 );
              f.state = 2;
              f.resetFlag = true;
              f.hitFlag = true;
              f.speedX = 0;
              f.speedY = 1000;
            }
            else
            {
              f.speedX = 2750;
              f.speedY = 5000;
            }
            break;
          case 39:
            if( f.speedX < 0 )
            {
              f.speedX += 391L * elapsedMs >> 6;
              if( f.speedX > 0 )
              {
                f.speedX = 0;
              }
            }
            else if( f.speedX > 0 )
            {
              f.speedX -= 391L * elapsedMs >> 6;
              if( f.speedX < 0 )
              {
                f.speedX = 0;
              }
            }
            if( f.speedY <= 0 )
            {
              setState( f, (byte) 20 );
              f.state = 2;
              f.hitFlag = true;
            }
            break;
          case 45:
            if( f.subState == 1 && f.opponent.anim != 29 )
            {
              setState( f.opponent, (byte) 29 );
              flipDirection( f.opponent );
              setThrowbox( f, f.opponent, 11264, 75712 );
              f.tickEnd = 1;
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
            }
            else if( f.tapped )
            {
              flipDirection( f );
              f.opponent.state = 8;
              f.opponent.speedY = 8000;
              f.opponent.speedX = -3000;
              setThrowbox( f, f.opponent, 15360, 75712 );
              setState( f.opponent, f.moveData[f.anim][8] );
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            break;
        }
        break;
      case 11:
        switch( f.anim )
        {
          case 19:
            if( f.subState == 0 )
            {
              if( f.speedX == 0 )
              {
                faceOpponent( f );
              }
              f.speedX = 4000;
            }
            else if( f.subState == 1 )
            {
              f.speedX = 3000;
            }
            else if( f.subState == 2 )
            {
              f.speedX = 2000;
            }
            else if( f.subState == 3 )
            {
              f.speedX = 1000;
            }
            else
            {
              f.speedX = 0;
            }
            break;
          case 33:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 34 );
              if( gameMode == 0 )
              {
                f.height = 0;
              }
              else
              {
                f.height = max( f.height, 0 );
              }
              f.frozen = false;
              f.resetFlag = true;
              f.tickEnd = 1;
            }
            else
            {
              f.resetFlag = false;
            }
            break;
          case 34:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 10 );
            }
            break;
          case 36:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 10 );
              if( gameMode == 0 )
              {
                f.height = 0;
              }
              else
              {
                f.height = max( f.height, 0 );
              }
              f.frozen = false;
              f.resetFlag = true;
            }
            break;
          case 37:
            if( f.pressed )
            {
              updateFacing( f, false );
              setState( f, (byte) 38 );
              f.state = 4;
              f.speedY = 10000;
              f.speedX = -5000;
              f.dirty = false;
            }
            break;
          case 38:
          case 39:
          case 40:
          case 41:
          case 42:
            // Accelerates by 1024 horizontally and 512 vertically per 64 ms for anims 38 to 42.
            f.speedX += 1024L * elapsedMs >> 6;
            f.speedY += 512L * elapsedMs >> 6;
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 42 );
              f.state = 4;
              f.hitFlag = true;
            }
            break;
          case 45:
            if( f.subState == 1 && f.facing != f.opponent.facing )
            {
              flipDirection( f.opponent );
              applyHitbox( f, f.opponent, 14848, 62608 );
              f.tickEnd = 1;
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
            }
            else if( f.tapped )
            {
              setState( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 8000;
              f.opponent.speedX = -3000;
              setThrowbox( f, f.opponent, 10752, 53872 );
              setState( f.opponent, f.moveData[f.anim][8] );
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            break;
        }
        break;
      case 12:
        switch( f.anim )
        {
          case 32:
            f.speedX = 2500;
            f.speedY = 0;
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 33 );
            }
            break;
          case 35:
            switch( f.subState )
            {
              case 0:
              case 1:
                // subState 0 or 1 moves to 2 on the first update with tick past 0 and before the
                // end. subState 2 then keeps the 2000/6000 drive.
                if( f.tick > 0 )
                {
                  if( f.tick < f.tickEnd )
                  {
                    f.subState = 2;
                    f.speedX = 2000;
                    f.speedY = 6000;
                  }
                }
                break;
              case 2:
                f.speedX = 2000;
                f.speedY = 6000;
                break;
            }
            if( f.tick == f.tickEnd )
            {
              f.tickEnd = 1;
              f.tick = 0;
              setState( f, (byte) 36 );
              f.frozen = false;
            }
            break;
          case 36:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 20 );
            }
            break;
          case 37:
            switch( f.subState )
            {
              case 1:
                f.speedX = 3500;
                f.speedY = 1500;
                break;
            }
            break;
          case 38:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
            }
            break;
          case 42:
            switch( f.subState )
            {
              case 0:
                f.opponent.anim = 29;
                setState( f.opponent, (byte) 27 );
                applyHitbox( f, f.opponent, 2560, 19660 );
                break;
              case 1:
                f.opponent.anim = 29;
                setState( f.opponent, (byte) 27 );
                applyHitbox( f, f.opponent, 3584, 26942 );
                break;
              case 2:
                f.opponent.anim = 27;
                setState( f.opponent, (byte) 29 );
                if( f.facing != f.opponent.facing )
                {
                  flipDirection( f.opponent );
                }
                setThrowbox( f, f.opponent, 17680, 26112 );
                break;
            }
            if( f.tick == f.tickEnd )
            {
              f.opponent.anim = 27;
              setState( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              setThrowbox( f, f.opponent, 20000, 1000 );
              f.opponent.speedY = 0;
              f.opponent.speedX = 1500;
              setState( f.opponent, f.moveData[f.anim][8] );
              setState( f, (byte) 31 );
              f.resetFlag = true;
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            break;
          case 45:
            if( f.subState == 1 && f.facing != f.opponent.facing )
            {
              applyHitbox( f, f.opponent, 3584, 44418 );
              f.tickEnd = 1;
              f.resetFlag = false;
            }
            break;
          case 46:
            if( f.tapped )
            {
              setState( f.opponent, (byte) 29 );
            }
            if( f.subState == 0 )
            {
              setThrowbox( f, f.opponent, 9680, 26214 );
            }
            else
            {
              f.opponent.anim = 27;
              setState( f.opponent, (byte) 29 );
              setThrowbox( f, f.opponent, 9216, 26112 );
            }
            if( f.tick == f.tickEnd )
            {
              f.opponent.anim = 27;
              setState( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              if( f.opponent.height < 2000 )
              {
                f.opponent.height = 2000;
              }
              f.opponent.speedY = 1000;
              f.opponent.speedX = -2300;
              setState( f.opponent, f.moveData[f.anim][8] );
              setState( f, (byte) 31 );
              f.resetFlag = true;
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            break;
        }
        break;
      case 13:
        switch( f.anim )
        {
          case 4:
          case 13:
            // blocking, pressed and armed are dropped only on the update where subState goes from
            // 1 to 2.
            if( f.subState == 2 && f.prevSub == 1 )
            {
              f.blocking = false;
              f.pressed = false;
              f.armed = false;
            }
            break;
          case 16:
            // Dropped only on the update where subState goes from 0 to 1.
            if( f.subState == 1 && f.prevSub == 0 )
            {
              f.blocking = false;
              f.pressed = false;
              f.armed = false;
            }
            break;
          case 35:
          case 39:
            if( f.anim == 39 )
            {
              f.spawn = true;
              switch( f.subState )
              {
                case 0:
                  applyHitbox( f, f.opponent, 10800, 81696 );
                  break;
                case 1:
                  applyHitbox( f, f.opponent, 2800, 84696 );
                  break;
              }
            }

            if( !f.isCpu )
            {
              comboActive = false;
            }
            if( f.anim == 35 )
            {
              switch( f.subState )
              {
                case 0:
                  if( f.tick == 0 )
                  {
                    applyHitbox( f, f.opponent, 20288, 51516 );
                  }
                  break;
                case 1:
                  if( f.facing == 0 )
                  {
                    applyHitbox( f, f.opponent, 15288, 51516 );
                  }
                  else
                  {
                    applyHitbox( f, f.opponent, 12288, 51516 );
                  }
                  break;
              }
            }
            if( f.tapped )
            {
              if( f.tick == 0 && f.tickEnd == 7 )
              {
                awardPoints( f.opponent, (short) 18 );
              }
              awardPoints( f.opponent, (short) 2 );
              if( f.anim == 39 )
              {
                f.effect.age = 0;
                f.effect.x = f.x;
                f.effect.x += (f.facing == 0 ? 11000 : 2000);
                f.effect.vx = 80000;
                f.effect.lifetime = 10;
                f.effect.kind = 4;
                f.effect.alive = true;
              }
              else
              {
                f.effect.age = 0;
                f.effect.x = f.x;
                f.effect.x += (f.facing == 0 ? 11000 : 2000);
                f.effect.vx = 60000;
                f.effect.lifetime = 10;
                f.effect.kind = 4;
                f.effect.alive = true;
              }
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
            }
            // Advances subState once, on the first update with tick past 0.
            if( f.tick > 0 && f.subState == 0 && f.anim == 35 )
            {
              f.subState++;
            }
            // Using >= also ends the move if tick has gone past tickEnd.
            if( f.tick >= f.tickEnd )
            {
              f.anim = 27;
              f.state = 0;
              setState( f, (byte) 10 );
              f.opponent.anim = 27;
              setState( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 4000;
              f.opponent.speedX = -3000;
              setThrowbox( f, f.opponent, 10752, 53872 );
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            break;
          case 37:
            f.opponent.anim = 29;
            setState( f.opponent, (byte) 27 );
            applyHitbox( f, f.opponent, 14080, 38593 );
            f.tickEnd = 2;
            f.resetFlag = false;
            break;
          case 38:
            f.state = 4;
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 20 );
              f.state = 2;
              f.frozen = false;
              f.resetFlag = true;
            }
            // The drive runs only while the opponent is in neither state 7 nor 8.
            if( f.opponent.state != 8 && f.opponent.state != 7 )
            {
              f.speedX = attackFrames[f.stateGroup][2];
              switch( f.subState )
              {
                case 0:
                  if( f.facing != f.opponent.facing )
                  {
                    flipDirection( f.opponent );
                  }
                  f.speedY = attackFrames[f.stateGroup][5] << 2;
                  f.opponent.anim = 27;
                  setState( f.opponent, (byte) 29 );
                  setThrowbox( f, f.opponent, 9728, 45875 );
                  break;
                case 1:
                  if( f.facing != f.opponent.facing )
                  {
                    flipDirection( f.opponent );
                  }
                  f.opponent.anim = 27;
                  setState( f.opponent, (byte) 29 );
                  f.speedY = attackFrames[f.stateGroup][5] << 2;
                  setThrowbox( f, f.opponent, 0, 44418 );
                  break;
                case 2:
                  if( f.facing == f.opponent.facing )
                  {
                    flipDirection( f.opponent );
                  }
                  f.opponent.anim = 27;
                  setState( f.opponent, (byte) 29 );
                  if( f.tick > 0 )
                  {
                    f.speedY = -attackFrames[f.stateGroup][5] << 2;
                  }
                  else
                  {
                    f.speedY = attackFrames[f.stateGroup][5] << 2;
                  }
                  setThrowbox( f, f.opponent, 0, 91022 );
                  break;
                case 3:
                  if( f.facing == f.opponent.facing )
                  {
                    flipDirection( f.opponent );
                  }
                  f.opponent.anim = 27;
                  setState( f.opponent, (byte) 29 );
                  if( f.tick > 0 )
                  {
                    f.speedY = -attackFrames[f.stateGroup][5] << 2;
                  }
                  else
                  {
                    f.speedY = attackFrames[f.stateGroup][5] << 2;
                  }
                  setThrowbox( f, f.opponent, 14752, 88837 );
                  break;
                case 4:
                  // The opponent is released only on the penultimate tick. On any other tick,
                  // subState 4 resets to 0, so subStates 0 to 4 repeat until then.
                  if( f.tick == f.tickEnd - 1 )
                  {
                    f.opponent.anim = 27;
                    setState( f.opponent, (byte) 29 );
                    f.opponent.state = 8;
                    f.opponent.height = max( f.opponent.height, 5000 );
                    f.opponent.speedY = -1000;
                    f.opponent.speedX = -1000;
                    setThrowbox( f, f.opponent, 14592, 11650 );
                    setState( f.opponent, f.moveData[f.anim][8] );
                    if( f.opponent.hitsRemaining == 0 )
                    {
                      f.opponent.state = 7;
                    }
                    f.opponent.frozen = false;
                    break;
                  }
                  f.subState = 0;
                  break;
              }
            }
            break;
          case 41:
            f.frozen = false;
            f.state = 4;
            // Keeps rising while at or below 43000, not at the last tick and not pressed.
            // Otherwise the move ends.
            if( f.height <= 43000 && f.tick != f.tickEnd && !f.pressed )
            {
              f.speedY = attackFrames[f.stateGroup][4];
              f.speedX = attackFrames[f.stateGroup][2] << 1;
            }
            else
            {
              f.speedX = 10;
              f.speedY = attackFrames[f.stateGroup][2] << 1;
              f.anim = 27;
              setState( f, (byte) 9 );
              f.frozen = false;
              f.resetFlag = true;
              f.hitFlag = true;
            }
            break;
          case 42:
          {
            // Predicts the height after this step with the same integration used further down.
            // Height 20000, speedY -8000 and elapsedMs 64 give 12000, which is still above 0, so
            // the dive goes on.
            int nextHeight = (int) (f.height + (f.speedY * elapsedMs >> 6));
            if( f.subState < 3 && !f.pressed && nextHeight > 0 )
            {
              f.frozen = false;
              f.airborne = true;
              // Unary minus binds before the shift, so this is (-v) << 2, four times the group's
              // column-5 value, pointing down.
              f.speedY = -attackFrames[f.stateGroup][5] << 2;
              f.speedX = attackFrames[f.stateGroup][2] << 2;
            }
            else
            {
              setState( f, (byte) 43 );
              f.speedY = attackFrames[f.stateGroup][5] << 2;
              f.tickEnd = 1;
              f.frozen = false;
              f.resetFlag = true;
            }
            break;
          }
          case 43:
            f.speedX = -attackFrames[f.stateGroup][2];
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 20 );
            }
            break;
          case 45:
            setState( f.opponent, (byte) 27 );
            f.opponent.frozen = true;
            f.opponent.state = 4;
            switch( f.subState )
            {
              case 0:
                applyHitbox( f, f.opponent, 8192, 48060 );
                break;
              case 1:
                applyHitbox( f, f.opponent, 0, 72090 );
                break;
              case 2:
                applyHitbox( f, f.opponent, 8192, 48060 );
                break;
            }
            if( f.subState == 1 && f.facing != f.opponent.facing )
            {
              f.tickEnd = 1;
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
            }
            else if( f.tapped )
            {
              f.opponent.anim = 27;
              setState( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 8000;
              f.opponent.speedX = -3000;
              setThrowbox( f, f.opponent, 10752, 53872 );
              setState( f.opponent, f.moveData[f.anim][8] );
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            break;
        }
        break;
      case 14:
        switch( f.anim )
        {
          case 32:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
              f.frozen = false;
            }
            else if( f.tick > 0 )
            {
              setState( f, (byte) 35 );
              f.tick = 1;
              f.speedX = 0;
            }
            break;
          case 33:
            if( f.tick >= f.tickEnd )
            {
              f.speedX = 2000;
              f.speedY = 7000;
              setState( f, (byte) 41 );
              f.frozen = false;
            }
            break;
          case 34:
            if( f.subState > 1 )
            {
              f.speedX = 5000;
            }
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
              f.frozen = false;
            }
            break;
          case 35:
            if( f.subState > 0 )
            {
              f.speedX = 5000;
            }
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
              f.frozen = false;
            }
            else if( f.tick > 1 )
            {
              setState( f, (byte) 34 );
              f.tick = 2;
              f.speedX = 0;
            }
            break;
          case 36:
            switch( f.subState )
            {
              case 0:
                if( f.facing == 0 )
                {
                  f.x = f.opponent.x - fighterOffsets[f.stateGroup][0];
                }
                else
                {
                  f.x = f.opponent.x + fighterOffsets[f.opponent.stateGroup][0];
                }
                break;
              case 1:
                if( f.facing == 0 )
                {
                  f.x = f.opponent.x;
                }
                else
                {
                  f.x = f.opponent.x + animTimes[f.opponent.stateGroup][0];
                }
                // Sits at half of the opponent group's fighterOffsets column 1, frozen there.
                f.height = fighterOffsets[f.opponent.stateGroup][1] / 2;
                f.frozen = true;
                break;
              case 2:
                if( f.facing == 0 )
                {
                  f.x = f.opponent.x + fighterOffsets[f.opponent.stateGroup][0];
                }
                else
                {
                  // Three quarters of the fighter's own width, computed as 3 * (w >> 2); 40000
                  // gives 30000.
                  f.x = f.opponent.x - 3 * (fighterOffsets[f.stateGroup][0] >> 2);
                }
                break;
            }
            break;
          case 37:
            switch( f.subState )
            {
              case 0:
                f.opponent.anim = 29;
                setState( f.opponent, (byte) 27 );
                f.height = 1;
                applyHitbox( f, f.opponent, 2560, 19660 );
                break;
              case 1:
                f.opponent.anim = 27;
                setState( f.opponent, (byte) 29 );
                if( f.facing != f.opponent.facing )
                {
                  flipDirection( f.opponent );
                }
                setThrowbox( f, f.opponent, 10680, 56112 );
                break;
            }
            if( f.tick == f.tickEnd )
            {
              f.opponent.anim = 27;
              setState( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 5000;
              f.opponent.speedX = 4000;
              f.frozen = false;
              setThrowbox( f, f.opponent, 10752, 56872 );
              setState( f.opponent, f.moveData[f.anim][8] );
              setState( f, (byte) 31 );
              f.resetFlag = true;
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            break;
          case 38:
            if( f.tick >= f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
            }
            break;
          case 39:
            // Row 14 is f.stateGroup in this case.
            f.speedY = attackFrames[14][4] / 4;
            f.frozen = false;
            // Facing alternates with the parity of tick: even ticks turn one way relative to the
            // opponent, odd ticks the other.
            if( (f.tick & 1) == 0 )
            {
              if( f.x < f.opponent.x )
              {
                if( f.facing != 0 )
                {
                  flipDirection( f );
                }
              }
              else if( f.facing != 1 )
              {
                flipDirection( f );
              }
            }
            else if( f.x < f.opponent.x )
            {
              if( f.facing != 1 )
              {
                flipDirection( f );
              }
            }
            else if( f.facing != 0 )
            {
              flipDirection( f );
            }
            // Whatever the facing, the signs always move the fighter toward the opponent at half
            // of column 0. Facing 0 adds speedX to x and facing 1 subtracts it, so each pair of
            // signs cancels out.
            if( f.x < f.opponent.x )
            {
              if( f.facing != 0 )
              {
                f.speedX = -attackFrames[14][0] / 2;
              }
              else
              {
                f.speedX = attackFrames[14][0] / 2;
              }
            }
            else if( f.facing == 0 )
            {
              f.speedX = -attackFrames[14][0] / 2;
            }
            else
            {
              f.speedX = attackFrames[14][0] / 2;
            }
            if( f.tick > 0 && f.subState < 2 )
            {
              f.subState = 2;
              // Same 16.16 ratio as elsewhere: moveData column 6 for this anim must be nonzero.
              f.subStep = (f.subState << 16) / f.moveData[f.anim][6];
            }
            if( f.tick >= f.tickEnd )
            {
              setState( f, (byte) 40 );
              f.hitFlag = true;
              f.frozen = false;
              // Lifts the fighter by 8000 and to at least 8000.
              f.height = max( f.height + 8000, 8000 );
              f.speedY = 0;
              f.speedX = 0;
              f.tickEnd = 1;
            }
            break;
          case 41:
            f.frozen = false;
            break;
          case 45:
            switch( f.subState )
            {
              case 0:
                applyHitbox( f, f.opponent, 14848, 62608 );
                break;
              case 1:
                applyHitbox( f, f.opponent, 10848, 62608 );
                break;
              case 2:
                applyHitbox( f, f.opponent, 14848, 62608 );
                f.tickEnd = 1;
                break;
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
            }
            else if( f.tapped )
            {
              f.opponent.anim = 27;
              setState( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 8000;
              f.opponent.speedX = -3000;
              setThrowbox( f, f.opponent, 10752, 53872 );
              setState( f.opponent, f.moveData[f.anim][8] );
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            break;
        }
        break;
      case 15:
        switch( f.anim )
        {
          case 15:
            if( f.subState == 2 && f.prevSub == 1 )
            {
              f.blocking = false;
              f.pressed = false;
              f.armed = false;
            }
            break;
          case 32:
            if( f.subState < 2 )
            {
              f.speedX = 2000;
              f.speedY = 2000;
            }
            if( f.tapped && f.tick > 0 )
            {
              // tickEnd 1 ends the move on landing; any other value continues into anim 35, frozen
              // above a floor of 0.
              if( f.tickEnd == 1 )
              {
                setState( f, (byte) 0 );
                f.state = 0;
                f.frozen = false;
              }
              else
              {
                setState( f, (byte) 35 );
                f.tick = 1;
                f.frozen = true;
                f.height = max( f.height, 1 );
                f.speedX = 3000;
              }
            }
            break;
          case 33:
            if( f.spark.state == 127 && f.tick == 0 && f.tapped )
            {
              if( f.facing == 0 )
              {
                f.spark.worldX = f.x + 2000;
                f.spark.worldW = (f.x + bonusTable[f.stateGroup]) * scaleNum / scaleDen;
              }
              else
              {
                f.spark.worldX = f.x - 2000;
                f.spark.worldW = (f.x + fighterOffsets[f.stateGroup][0] - bonusTable[f.stateGroup]) * scaleNum / scaleDen;
              }
              f.spark.flip = f.facing;
              f.spark.screenX = f.spark.worldX * scaleNum / scaleDen;
              f.spark.screenY = f.baseY - 67;
              f.spark.frame = 19;
              f.spark.state = 0;
              f.spark.frameTime = 0;
            }
            if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 10 );
            }
            break;
          case 34:
          case 36:
          case 37:
            // A fighter without isCpu holding key 6, 7 or 8 extends the current anim by one tick
            // per update, capped at 4.
            if( !f.isCpu && (isKeyMapped( 6 ) || isKeyMapped( 8 ) || isKeyMapped( 7 )) )
            {
              f.tickEnd++;
              if( f.tickEnd > 4 )
              {
                f.tickEnd = 4;
              }
            }
            // The first update with tick past 0 forces subState up to 3.
            if( f.tick > 0 && f.subState < 3 )
            {
              f.subState = 3;
            }
            if( f.anim == 34 )
            {
              if( f.tick >= f.tickEnd )
              {
                setState( f, (byte) 36 );
                f.tick = 0;
                f.tickEnd = 2;
              }
            }
            else if( f.anim == 36 )
            {
              if( f.tick >= f.tickEnd )
              {
                setState( f, (byte) 37 );
                f.tick = 0;
                f.tickEnd = 2;
              }
            }
            else if( f.anim == 37 )
            {
              if( f.tick == f.tickEnd )
              {
                setState( f, (byte) 38 );
                f.tickEnd = 1;
              }
            }
            break;
          case 35:
            if( f.subState > 0 )
            {
              f.speedX = 0;
            }
            if( f.tick >= f.tickEnd )
            {
              setState( f, (byte) 10 );
              f.state = 0;
              if( gameMode == 0 )
              {
                f.height = 0;
              }
              else
              {
                f.height = max( f.height, 0 );
              }
              f.frozen = false;
            }
            break;
          case 38:
            if( f.tick >= f.tickEnd )
            {
              setState( f, (byte) 10 );
              f.frozen = false;
            }
            break;
          case 45:
            if( f.opponent.anim != 29 )
            {
              f.opponent.anim = 27;
              setState( f.opponent, (byte) 29 );
              setThrowbox( f, f.opponent, 4608, 55328 );
            }
            break;
          case 46:
            if( f.anim == 46 && f.opponent.state != 8 && f.opponent.state != 7 )
            {
              f.tickEnd = 1;
              f.opponent.state = 8;
              f.opponent.speedY = 8000;
              f.opponent.speedX = -3000;
              setState( f.opponent, f.moveData[f.anim][8] );
              if( f.opponent.hitsRemaining == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            else if( f.tick == f.tickEnd )
            {
              setState( f, (byte) 0 );
              f.state = 0;
            }
            break;
        }
        break;
      default:
        break;
    }
    // A fighter touching the ground in anim 44 subState 1 bounces. With flipNext it gets the
    // bigger bounce and flipNext is cleared. Otherwise it gets a smaller bounce and is marked
    // recovering and airborne.
    if( f.anim == 44 && f.subState == 1 && f.height == 0 )
    {
      if( f.flipNext )
      {
        f.speedX = -1500;
        f.speedY = 8000;
        f.recovering = false;
        f.flipNext = false;
      }
      else
      {
        f.speedX = -750;
        f.speedY = 6000;
        f.recovering = true;
        f.resetFlag = true;
        f.airborne = true;
      }
    }

    // height of the stage floor under the fighter
    int floor = 0;
    if( gameMode == 3 )
    {
      // In mode 3, only a fighter without isCpu gets a raised floor. This happens when its span
      // overlaps the middle half (1/4 to 3/4) of hitboxTable row 0's width, measured from
      // opponent.x.
      if( !f.isCpu && f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + (hitboxTable[0][2] << 16) / 256 / 4
          && f.x < f.opponent.x + 3 * ((hitboxTable[0][2] << 16) / 256) / 4 )
      {
        // For non-negative v, (v << 16) / 256 << 1 equals v * 512. A column-3 value of 20 gives
        // 10240.
        floor = (hitboxTable[0][3] << 16) / 256 << 1;
      }
    }
    else if( gameMode == 2 )
    {
      // Mode 2 checks one block per pair of keysPressed flags. The first branch that matches sets
      // the floor, so later branches apply only when the earlier ones fail.
      if( !f.isCpu && (comboMeter.keysPressed[9] || comboMeter.keysPressed[10])
          && f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + (frameTable[9][4] << 16) / 256 + (frameTable[9][2] << 16) / 256 / 4
          && f.x < f.opponent.x + 3 * ((frameTable[9][2] << 16) / 256) / 4 + (frameTable[9][4] << 16) / 256 )
      {
        // The shift binds after the addition: (column 3 - column 5) << 16, then / 90. With 96 and
        // 6 the result is 65536.
        floor = (-frameTable[9][5] + frameTable[9][3] << 16) / 90;
      }
      else if( !f.isCpu && (comboMeter.keysPressed[4] || comboMeter.keysPressed[3])
          && f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + 3 * ((frameTable[3][2] << 16) / 256) / 4
          && f.x < f.opponent.x + (frameTable[7][2] << 16) / 256 / 2 + (frameTable[7][4] << 16) / 256 )
      {
        // Computes (column 3 - 6) << 16, then / 90, so 96 gives 65536. The next branch uses -12
        // and halves after the division.
        floor = (frameTable[3][3] - 6 << 16) / 90;
      }
      else if( !f.isCpu && (comboMeter.keysPressed[4] || comboMeter.keysPressed[3])
          && f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + (frameTable[3][2] << 16) / 256 / 4
          && f.x < f.opponent.x + (frameTable[3][2] << 16) / 256 / 2 )
      {
        floor = (frameTable[3][3] - 12 << 16) / 90 / 2;
      }
      else if( !f.isCpu && (comboMeter.keysPressed[6] || comboMeter.keysPressed[5])
          && f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + 3 * ((frameTable[7][2] << 16) / 256) / 4 + (frameTable[7][4] << 16) / 256
          && f.x < f.opponent.x + (frameTable[5][4] << 16) / 256 + (frameTable[5][2] << 16) / 256 / 4 )
      {
        floor = (frameTable[5][3] - 6 << 16) / 90;
      }
      else if( !f.isCpu && (comboMeter.keysPressed[6] || comboMeter.keysPressed[5])
          && f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + 3 * ((frameTable[7][2] << 16) / 256) / 4 + (frameTable[7][4] << 16) / 256
          && f.x < f.opponent.x + (frameTable[5][4] << 16) / 256 + (frameTable[5][2] << 16) / 256 / 2 )
      {
        floor = (frameTable[5][3] - 12 << 16) / 90 / 2;
      }
      else if( !f.isCpu && (comboMeter.keysPressed[7] || comboMeter.keysPressed[8])
          && f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + (frameTable[7][4] << 16) / 256 + (frameTable[7][2] << 16) / 256 / 4
          && f.x < f.opponent.x + (frameTable[7][4] << 16) / 256 + 3 * ((frameTable[7][2] << 16) / 256) / 4 )
      {
        floor = (frameTable[5][3] - 6 << 16) / 90;
      }
      else if( !f.isCpu && (comboMeter.keysPressed[7] || comboMeter.keysPressed[8])
          && f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + (frameTable[7][4] << 16) / 256
          && f.x < f.opponent.x + (frameTable[7][4] << 16) / 256 + (frameTable[7][2] << 16) / 256 )
      {
        // Here the halving happens before the shift, so an odd difference loses its half unit
        // first.
        floor = ((frameTable[5][3] - 6) / 2 << 16) / 90;
      }
    }
    // Outside mode 0, a fighter in anim 20, or in anim 29 at or below the floor, is lifted to
    // floor + 1. That makes the airborne test below pass, so this update integrates.
    if( ((f.height <= floor && f.anim == 29) || f.anim == 20) && gameMode != 0 )
    {
      f.height = max( f.height, floor + 1 );
    }
    // Vertical motion runs only when the fighter is not frozen and is rising, above the floor, or
    // in anim 29.
    if( (f.speedY > 0 || f.height > floor || f.anim == 29) && !f.frozen )
    {
      // Speeds are per 64 ms of elapsedMs. The product is taken before the shift, so speedY 8000
      // at elapsedMs 16 raises the height by 8000*16>>6 = 2000.
      f.height += f.speedY * elapsedMs >> 6;
      if( f.state == 0 && gameMode != 0 )
      {
        setState( f, (byte) 20 );
        f.state = 2;
      }
      // Group 4 anim 43 and group 2 anims 42 and 43 get no gravity here; they set speedY
      // themselves. Anims 29 and 44 fall at a fixed 2000 per 64 ms. Everything else uses the
      // group's column-5 value.
      if( (f.stateGroup != 4 || f.anim != 43) && (f.stateGroup != 2 || f.anim != 42) && (f.stateGroup != 2 || f.anim != 43) )
      {
        if( f.anim == 29 || f.anim == 44 )
        {
          f.speedY -= 2000L * elapsedMs >> 6;
        }
        else
        {
          f.speedY -= attackFrames[f.stateGroup][5] * elapsedMs >> 6;
        }
      }
      // A landing needs the height at or below the floor and, on a raised floor, a downward speed.
      // Rising through a raised floor is therefore not a landing.
      if( f.height <= floor && (floor == 0 || f.speedY < 0) )
      {
        // Landing on a raised floor in mode 3 sets comboMeter's timer to 500 and takes its side
        // from facing.
        if( gameMode == 3 && floor != 0 )
        {
          comboMeter.timer = 500L;
          if( f.facing == 0 )
          {
            comboMeter.leftSide = false;
          }
          else
          {
            comboMeter.leftSide = true;
          }
        }
        // Only a raised floor zeroes speedY. On floor 0 the negative speed is kept, and the
        // airborne test above then ignores it unless the anim is 29.
        if( floor > 0 )
        {
          f.speedY = 0;
        }
        f.height = floor;
        f.speedX = 0;
        if( f.state == 6 )
        {
          setState( f, (byte) 31 );
          f.state = 6;
        }
        else if( f.anim == 29 && (f.state == 7 || f.state == 8) && !f.recovering )
        {
          // The state is saved and restored around setState, so the landed fighter keeps 7 or 8.
          byte tmp = f.state;
          setState( f, (byte) 44 );
          f.state = tmp;
          faceOpponent( f );
        }
        else if( f.anim == 29 && f.state == 7 && f.recovering )
        {
          setState( f, (byte) 30 );
          f.recovering = false;
        }
        else if( f.anim == 29 && f.state == 8 && f.recovering )
        {
          setState( f, (byte) 31 );
          f.state = 6;
          f.recovering = false;
          // A stateSince of exactly 1 is replaced by the landing time. Any other value is left
          // alone.
          if( f.stateSince == 1L )
          {
            f.stateSince = currentTime;
          }
        }
        else if( f.stateGroup == 5 && ((f.anim == 35) || (f.anim == 41)) )
        {
          // The opponent's reaction is read from the landing move's moveData row before this
          // fighter is switched to 36.
          setState( f.opponent, f.moveData[f.anim][8] );
          lastHitTime = currentTime;
          setState( f, (byte) 36 );
          f.state = 2;
          f.tickEnd = 1;
          f.speedX = -500;
          f.speedY = 10000;
          setState( f.opponent, (byte) 44 );
          f.opponent.state = 8;
          f.opponent.height = 0;
          f.opponent.speedX = 0;
          f.opponent.speedY = 0;
          f.opponent.frozen = false;
          f.opponent.flipNext = true;
          faceOpponent( f.opponent );
          f.opponent.effect.age = 0;
          f.opponent.effect.x = f.x + 8000;
          f.opponent.effect.vx = 8000;
          f.opponent.effect.lifetime = 10;
          f.opponent.effect.kind = 4;
          f.opponent.effect.alive = true;
          if( f.opponent.hitsRemaining == 0 )
          {
            f.opponent.state = 7;
          }
        }
        else if( f.stateGroup == 12 && f.anim == 37 )
        {
          setState( f, (byte) 38 );
          f.tickEnd = 1;
        }
        else if( f.stateGroup == 14 && f.anim == 41 )
        {
          setState( f, (byte) 38 );
          f.tickEnd = 1;
        }
        else if( f.stateGroup == 15 && (f.anim == 32 || f.anim == 35) )
        {
          f.speedX = 0;
        }
        else if( f.state == 5 )
        {
          setState( f, (byte) 10 );
          f.state = 6;
        }
        else if( f.stateGroup != 3 || f.anim != 43 )
        {
          // Group 3 anim 43 keeps its anim on landing. Every other landing not handled above goes
          // to 10.
          setState( f, (byte) 10 );
        }
        // Landing clears these per-jump flags.
        f.blocking = false;
        f.dirty = false;
        f.collided = false;
        f.canCancel = false;
        f.canMove = false;
        f.noGravity = false;
        f.noCollide = false;
        // hitFlag survives the landing only while the fighter's keyCode is still mapped.
        if( !isKeyMapped( f.keyCode ) )
        {
          f.hitFlag = false;
        }
      }
    }
    // In state 5, anim 29 turns into 20 once it starts falling. Anims 28, 6, 27 and 7 raise a
    // negative speedX by 391 per 64 ms. At 0 they return to state 1 anim 5 (28, 6) or state 0 anim
    // 0 (27, 7).
    if( f.state == 5 )
    {
      if( f.anim == 29 )
      {
        if( f.speedY < 0 )
        {
          setState( f, (byte) 20 );
        }
      }
      else if( f.anim == 28 || f.anim == 6 || f.anim == 27 || f.anim == 7 )
      {
        f.speedX += 391L * elapsedMs >> 6;
        if( f.speedX >= 0 )
        {
          f.speedX = 0;
          if( f.anim == 28 || f.anim == 6 )
          {
            f.state = 1;
            setState( f, (byte) 5 );
          }
          else if( f.anim == 27 || f.anim == 7 )
          {
            f.state = 0;
            setState( f, (byte) 0 );
          }
          f.collided = false;
        }
      }
    }
    // Modes 2 and 3 move the fighter and then push it out of the stage blocks. Modes 0 and 1 move
    // freely. speedX is relative to facing: facing 0 adds it to x, facing 1 subtracts it.
    if( gameMode != 0 && gameMode != 1 )
    {
      if( f.facing == 0 )
      {
        f.x += f.speedX * elapsedMs >> 6;
      }
      else
      {
        f.x -= f.speedX * elapsedMs >> 6;
      }

      // keep the fighter out of the solid stage parts
      if( gameMode == 3 )
      {
        // A fighter without isCpu, below the block's height and approaching from the left, is
        // stopped with its right edge on the quarter line.
        if( !f.isCpu && f.x < f.opponent.x + (hitboxTable[0][2] << 16) / 256 / 4 && f.height < (hitboxTable[0][3] << 16) / 256 )
        {
          if( f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + (hitboxTable[0][2] << 16) / 256 / 4 )
          {
            f.x = f.opponent.x - fighterOffsets[f.stateGroup][0] + (hitboxTable[0][2] << 16) / 256 / 4;
          }
        }
        else if( !f.isCpu && f.x + fighterOffsets[f.stateGroup][0] > f.opponent.height + 3 * ((hitboxTable[0][2] << 16) / 256) / 4
            && f.height < (hitboxTable[0][3] << 16) / 256 && f.x < f.opponent.x + 3 * ((hitboxTable[0][2] << 16) / 256) / 4 )
        {
          f.x = f.opponent.x + 3 * ((hitboxTable[0][2] << 16) / 256) / 4;
        }
      }
      else if( gameMode == 2 )
      {
        // Each level tests one side of one block and falls through to the next level when the
        // fighter is clear of it. The else-if at that level moves x to that side's edge, so the
        // first side hit wins.
        if( !comboMeter.keysPressed[4] && !comboMeter.keysPressed[3] || f.isCpu
            || f.x >= f.opponent.x + (frameTable[3][2] << 16) / 256 / 4
            || f.height >= (frameTable[3][3] - 12 << 16) / 90 / 2 )
        {
          if( !comboMeter.keysPressed[4] && !comboMeter.keysPressed[3] || f.isCpu
              || f.x >= f.opponent.x + 3 * ((frameTable[3][2] << 16) / 256) / 4
              || f.height >= (frameTable[3][3] - 6 << 16) / 90 )
          {
            if( !comboMeter.keysPressed[6] && !comboMeter.keysPressed[5] || f.isCpu
                || f.x + fighterOffsets[f.stateGroup][0] <= f.opponent.x + (frameTable[5][4] << 16) / 256 + 3 * ((frameTable[5][2] << 16) / 256) / 4
                || f.height >= (frameTable[5][3] - 12 << 16) / 90 / 2 )
            {
              if( !comboMeter.keysPressed[6] && !comboMeter.keysPressed[5] || f.isCpu
                  || f.x + fighterOffsets[f.stateGroup][0] <= f.opponent.x + (frameTable[5][4] << 16) / 256 + (frameTable[5][2] << 16) / 256 / 4
                  || f.height >= (frameTable[5][3] - 6 << 16) / 90 )
              {
                if( !comboMeter.keysPressed[8] && !comboMeter.keysPressed[7] || f.isCpu
                    || f.x + fighterOffsets[f.stateGroup][0] <= f.opponent.x + (frameTable[7][4] << 16) / 256 + 3 * ((frameTable[7][2] << 16) / 256) / 4
                    || f.height >= (frameTable[7][3] - 6 << 16) / 90 )
                {
                  if( !comboMeter.keysPressed[8] && !comboMeter.keysPressed[7] || f.isCpu
                      || f.x >= f.opponent.x + (frameTable[7][4] << 16) / 256 + (frameTable[7][2] << 16) / 256 / 4
                      || f.height >= (frameTable[7][3] - 6 << 16) / 90 )
                  {
                    if( !comboMeter.keysPressed[8] && !comboMeter.keysPressed[7] || f.isCpu
                        || f.x + fighterOffsets[f.stateGroup][0] <= f.opponent.x + (frameTable[7][4] << 16) / 256 + (frameTable[7][2] << 16) / 256
                        || f.height >= (frameTable[7][3] - 6 << 16) / 90 / 2 )
                    {
                      if( !comboMeter.keysPressed[8] && !comboMeter.keysPressed[7] || f.isCpu
                          || f.x >= f.opponent.x + (frameTable[7][4] << 16) / 256
                          || f.height >= (frameTable[7][3] - 6 << 16) / 90 / 2 )
                      {
                        if( !comboMeter.keysPressed[10] && !comboMeter.keysPressed[9] || f.isCpu
                            || f.x >= f.opponent.x + (frameTable[9][4] << 16) / 256 + (frameTable[9][2] << 16) / 256 / 4
                            || f.height >= (-frameTable[9][5] + frameTable[9][3] << 16) / 90 )
                        {
                          if( (comboMeter.keysPressed[10] || comboMeter.keysPressed[9]) && !f.isCpu
                              && f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + (frameTable[9][4] << 16) / 256 + 3 * ((frameTable[9][2] << 16) / 256) / 4
                              && f.height < (-frameTable[9][5] + frameTable[9][3] << 16) / 90
                              && f.x <= f.opponent.x + (frameTable[9][4] << 16) / 256 + 3 * ((frameTable[9][2] << 16) / 256) / 4 )
                          {
                            // The +1 puts x just past the edge, so the <= test on this edge is
                            // false on the next update.
                            f.x = f.opponent.x + (frameTable[9][4] << 16) / 256 + 3 * ((frameTable[9][2] << 16) / 256) / 4 + 1;
                          }
                        }
                        else if( f.x + fighterOffsets[f.stateGroup][0] >= f.opponent.x + (frameTable[9][4] << 16) / 256 + (frameTable[9][2] << 16) / 256 / 4 )
                        {
                          // The -1 leaves the right edge just short of the line, so the >= test on
                          // this edge is false on the next update.
                          f.x = f.opponent.x - fighterOffsets[f.stateGroup][0] + (frameTable[9][4] << 16) / 256 + (frameTable[9][2] << 16) / 256 / 4 - 1;
                        }
                      }
                      else if( f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + (frameTable[7][4] << 16) / 256 )
                      {
                        f.x = f.opponent.x - fighterOffsets[f.stateGroup][0] + (frameTable[7][4] << 16) / 256;
                      }
                    }
                    else if( f.x <= f.opponent.x + (frameTable[7][4] << 16) / 256 + (frameTable[7][2] << 16) / 256 )
                    {
                      f.x = f.opponent.x + (frameTable[7][4] << 16) / 256 + (frameTable[7][2] << 16) / 256 + 1;
                    }
                  }
                  else if( f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + (frameTable[7][4] << 16) / 256 + (frameTable[7][2] << 16) / 256 / 4 )
                  {
                    f.x = f.opponent.x - fighterOffsets[f.stateGroup][0] + (frameTable[7][4] << 16) / 256 + (frameTable[7][2] << 16) / 256 / 4;
                  }
                }
                else if( f.x <= f.opponent.x + (frameTable[7][4] << 16) / 256 + 3 * ((frameTable[7][2] << 16) / 256) / 4 )
                {
                  f.x = f.opponent.x + (frameTable[7][4] << 16) / 256 + 3 * ((frameTable[7][2] << 16) / 256) / 4 + 1;
                }
              }
              else if( f.x < f.opponent.x + (frameTable[5][4] << 16) / 256 + (frameTable[5][2] << 16) / 256 / 4 )
              {
                f.x = f.opponent.x + (frameTable[5][4] << 16) / 256 + (frameTable[5][2] << 16) / 256 / 4;
              }
            }
            else if( f.x < f.opponent.x + (frameTable[5][4] << 16) / 256 + 3 * ((frameTable[5][2] << 16) / 256) / 4 )
            {
              f.x = f.opponent.x + (frameTable[5][4] << 16) / 256 + 3 * ((frameTable[5][2] << 16) / 256) / 4;
            }
          }
          else if( f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + 3 * ((frameTable[3][2] << 16) / 256) / 4 )
          {
            f.x = f.opponent.x - fighterOffsets[f.stateGroup][0] + 3 * ((frameTable[3][2] << 16) / 256) / 4;
          }
        }
        else if( f.x + fighterOffsets[f.stateGroup][0] > f.opponent.x + (frameTable[3][2] << 16) / 256 / 4 )
        {
          f.x = f.opponent.x - fighterOffsets[f.stateGroup][0] + (frameTable[3][2] << 16) / 256 / 4;
        }
      }
    }
    else if( f.facing == 0 )
    {
      f.x += f.speedX * elapsedMs >> 6;
    }
    else
    {
      f.x -= f.speedX * elapsedMs >> 6;
    }

    switch( f.stateGroup )
    {
      case 5:
        switch( f.anim )
        {
          case 34:
          case 35:
            if( f.opponent.frozen )
            {
              setThrowbox( f, f.opponent, 8192, 23296 );
            }
            break;
          case 36:
            f.hitFlag = true;
            break;
          case 40:
            if( f.opponent.frozen )
            {
              applyHitbox( f, f.opponent, 21760, 45136 );
            }
            break;
          case 41:
            if( f.opponent.frozen )
            {
              if( f.subState == 0 )
              {
                setThrowbox( f, f.opponent, 8192, 23296 );
              }
              else
              {
                setThrowbox( f, f.opponent, 6144, 23296 );
              }
            }
            break;
          default:
            break;
        }
        break;
      case 7:
        switch( f.anim )
        {
          case 35:
            f.spark.worldX = f.x;
            f.spark.worldX += (f.facing == 0 ? 17000 : -12000);
            f.spark.flip = f.facing;
            f.spark.screenX = f.spark.worldX * scaleNum / scaleDen;
            f.spark.screenY = f.baseY - 59;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // The isCpu opponent's animCode is recomputed from this fighter's state on every update.
    if( f.opponent.isCpu )
    {
      // animCode is cleared only while the spark is at 127, and only when the current move's
      // column 8 is 0 or the fighter pressed.
      if( (f.opponent.animCode != 0) && ((f.moveData[f.anim][8] == 0) || f.pressed) && f.spark.state == 127 )
      {
        f.opponent.animCode = 0;
      }
      if( f.opponent.inputState == 1 && f.opponent.animCode == 0 )
      {
        if( f.pressed )
        {
          // When this fighter pressed, 2 is chosen for 75 of 100 outcomes. Otherwise the
          // percentage comes from aiThresholds for the current difficultyBand.
          f.opponent.animCode = ((nextRandom() % 100 < 75) ? (byte) 2 : (byte) 3);
        }
        else
        {
          f.opponent.animCode = (nextRandom() % 100 < aiThresholds[difficultyBand()] ? (byte) 2 : (byte) 3);
        }
      }
      else if( f.opponent.inputState == 0 )
      {
        f.opponent.animCode = 0;
      }
    }
    if( !f.isCpu )
    {
      // A fighter without isCpu takes its animCode directly from its own inputState: 1 gives 2,
      // anything else gives 3.
      f.animCode = (f.inputState == 1 ? (byte) 2 : (byte) 3);
    }
    // pressed and tapped are cleared only after every handler has run, so each is acted on in one
    // update.
    f.pressed = false;
    f.tapped = false;
    // prevSub lets the handlers detect the update on which subState changed, as in the "2 after 1"
    // tests.
    f.prevSub = f.subState;
  }

}
