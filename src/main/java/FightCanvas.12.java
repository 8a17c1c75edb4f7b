import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas
    implements Runnable, PlayerListener {

  private static String version = "v1.0.1";
  private static boolean initialized2 = false;
  private static short[][] spriteFrames;
  private static short[] attackPattern = new short[] { 1, 2, 3, 4 };
  private static short[] colOffsets = new short[] { 0, 5, 6, 7 };
  private static short[] shardLeftIds = { 8, 9 };
  private static short[] shardRightIds = { 10, 11 };
  private static short[] partDrawOrder = { 7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2 };
  private static short[][] frameTable;
  private static short[] debrisIds = { 0, 1, 2 };
  private static short[][] hitboxTable;
  private static short[] hitSparkIds = { 11, 12, 13 };
  private static String[] fighterNames = { "ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim",
      "balrog", "vega", "sagat", "bison", "cammy", "thawk", "long", "dj" };
  /**
   * spawnEffect and the effects array use the literal 20, so all of them must change together.
   */
  private static int maxEffects = 20;
  /**
   * This matches the literal 11 in checkPartHits and the length of partDrawOrder.
   */
  private static int partCount = 11;
  private static int[][] selectGridPos = { { 1, 0 }, { 1, 1 }, { 2, 0 }, { 2, 1 }, { 3, 0 }, { 3, 1 }, { 4, 0 },
      { 4, 1 }, { 0, 1 }, { 5, 1 }, { 0, 2 }, { 5, 2 }, { 4, 2 }, { 1, 2 }, { 2, 2 }, { 3, 2 } };
  private static byte[] modeValues = { 5, 8, 7 };
  private static byte[] modeFlags = { 0, 1, 1 };
  private static short[] modeOffsets = { 0, 0, 13 };
  private static short[][] portraitOffsets = { { 140, 6 }, { 48, 2 }, { 120, 0 }, { 144, 27 }, { 6, 37 }, { 92, 0 },
      { 24, 26 }, { 78, 31 }, { 6, 0 }, { 60, 42 }, { 101, 26 }, { 101, 26 }, { 72, 11 }, { 6, 17 }, { 122, 42 },
      { 44, 21 } };
  private static byte[][] altFrameIndicesTable;
  private static int[][] layoutTable;
  private static int[][] animationTable;
  private static short[][][] frameData2;
  private static short[] indexTable;
  private static short[] offsetTable;
  private Combo comboMeter;
  private Effect[] effects = new Effect[20];
  private Effect2[] effects2 = new Effect2[10];
  private long lastEffectTime;
  private boolean paused;
  private int score;
  private int spawnCount;
  private int hitsInRow;
  private int bonusTimer;
  private int bonusRound;
  private int menuIndex;
  private int selectIndex;
  private boolean paused2;
  private int frameCounter;
  private int tickCounter;
  private long currentTime;
  private long elapsedMs;
  private boolean frozen;
  private byte screenMode;
  private byte nextMode;
  private byte prevMode;
  private Fighter player1 = new Fighter(this);
  private Fighter player2 = new Fighter(this);
  private byte difficulty;
  private int cameraX;
  private int groundY;
  private long lastHitTime;
  private int flags;
  private int scaleNum;
  private int stageHeight;
  private int scaleDen;

  private void applyDamage(Fighter attacker, int damage, int moveFlags, int hitX, int hitY) {
    if (damage == 0) return;
    attacker.airborne = false;
    attacker.hitFlag = true;
    attacker.groundHit = true;
    awardPoints(attacker, (short)damage);

    int spin = moveFlags;
    // A moveFlags value from 801 to 899 sets knockdown and drops by 700. After that, any spin
    // above 100 keeps only its last two digits, so 815 becomes 115 and then 15, and 250 becomes
    // 50.
    if (moveFlags > 800 && spin < 900) { spin -= 700; attacker.knockdown = true; }
    if (spin > 100) { spin %= 100; }

    switch (attacker.animId) {
      case 7:
        if (attacker.slot.frame != 127 && (attacker.slot.move == 7 || attacker.slot.move == 6)) {
          attacker.slot.move = 8; attacker.slot.frame = 0; attacker.slot.tick = 0; attacker.slot.subTick = 0;
        } break;
    }

    // A hitX of -1 skips the hit marker. Negative damage shows kind 9 at level 4. Otherwise, spin
    // up to 8 gives level 2, up to 12 gives level 3, and above that level 4.
    if (hitX != -1) {
      attacker.frame.timer = 0; attacker.frame.x = hitX; attacker.frame.y = hitY;
      if (damage < 0) { attacker.frame.kind = 9; attacker.frame.level = 4; }
      else {
        attacker.frame.kind = 10;
        if (spin <= 8) attacker.frame.level = 2; else if (spin <= 12) attacker.frame.level = 3; else attacker.frame.level = 4;
      }
    }

    // The airHit, knockdown, crumpled and wallHit checks run before the zero-health check. A
    // flagged fighter at zero health therefore launches at 12000/-1172 with nextState 7, not by
    // the 14000/-1562 path below. Negative damage with health left only clears the flag and falls
    // through.
    if (attacker.airHit || attacker.knockdown) {
      if (damage < 0 && attacker.health > 0) {
        attacker.airHit = false; attacker.knockdown = false;
      } else {
        setState(attacker, (byte)29); attacker.velX = 12000; attacker.velY = -1172;
        if (attacker.health > 0) attacker.nextState = 8; else attacker.nextState = 7;
        return;
      }
    }
    if (attacker.crumpled) {
      if (damage < 0 && attacker.health > 0) { attacker.crumpled = false; }
      else {
        setState(attacker, (byte)29); attacker.velX = 12000; attacker.velY = -1172;
        if (attacker.health > 0) attacker.nextState = 8; else attacker.nextState = 7;
        return;
      }
    }
    if (attacker.wallHit) {
      if (damage < 0 && attacker.health > 0) { attacker.wallHit = false; }
      else {
        setState(attacker, (byte)29); attacker.velX = 12000; attacker.velY = -1172;
        if (attacker.health > 0) attacker.nextState = 8; else attacker.nextState = 7;
        return;
      }
    }
    if (attacker.health == 0) {
      attacker.velY = -1562; attacker.velX = 14000; attacker.nextState = 7;
      setState(attacker, (byte)29); return;
    }
    // A stunned fighter hit with moveFlags above 300 goes on to state 8; other hits lead to state
    // 5.
    if (attacker.stunFrames > 0) {
      if (moveFlags > 300) { attacker.velY = -1172; attacker.velX = 12000; setState(attacker, (byte)29); attacker.nextState = 8; return; }
      attacker.velY = -1172; attacker.velX = 14000; setState(attacker, (byte)29); attacker.nextState = 5; return;
    }
    // At 32 or more hits in a row with damage above 2, the fighter goes to state 29 with nextState
    // 8, hitsInRow resets and comboTimer is set to 1.
    if (attacker.hitsInRow >= 32 && damage > 2) { attacker.velY = -1172; attacker.velX = 12000; setState(attacker, (byte)29); attacker.nextState = 8; attacker.hitsInRow = 0; attacker.comboTimer = 1; return; }
    // These two bands (501 to 599 and 201 to 299) test the raw moveFlags, not spin.
    if (damage > 0 && moveFlags > 500 && moveFlags < 600) { attacker.velY = -1172; attacker.velX = 12000; setState(attacker, (byte)29); attacker.nextState = 8; return; }
    if (damage > 0 && moveFlags > 200 && moveFlags < 300) { attacker.velY = -1719; attacker.velX = 10000; attacker.nextState = 6; setState(attacker, (byte)29); return; }

    // Holding the block keys caps the upward speed at -1800. Otherwise it grows with spin.
    if (checkKeyPressed(attacker.blockFlags)) { attacker.velY = -1800; }
    else if (spin < 12)  { attacker.velY = -1800; }
    else if (spin < 16) { attacker.velY = -2400; }
    else { attacker.velY = -3000; }
    attacker.velX = 0;
    attacker.projectiles[0].phase = 0; attacker.projectiles[0].startTime = currentTime;
    // Both projectiles start at the fighter's horizontal centre, half the width of box 0, and 20
    // pixels above the stage bottom.
    attacker.projectiles[0].x = attacker.posX + (attacker.moveData[0][2] >> 1);
    attacker.projectiles[0].y = groundY + stageHeight - 10 - 10;
    attacker.projectiles[0].sprite = 7281; attacker.projectiles[0].frame = 0;
    // The second projectile starts 100 ms later and is shifted 0 to 7 pixels: left when facing is
    // 0, right otherwise.
    attacker.projectiles[1].phase = 0; attacker.projectiles[1].startTime = currentTime + 100;
    attacker.projectiles[1].x = attacker.posX + (attacker.moveData[0][2] >> 1);
    if (attacker.facing == 0) attacker.projectiles[1].x -= nextRandomByte() & 7;
    else attacker.projectiles[1].x += nextRandomByte() & 7;
    attacker.projectiles[1].y = groundY + stageHeight - 10 - 10;
    attacker.projectiles[1].sprite = 7281; attacker.projectiles[1].frame = 0;
    // This reads nextState before the next line overwrites it with 5, so state 28 is chosen only
    // when the fighter entered the call with nextState 1.
    if (damage > 0) { if (attacker.nextState == 1) setState(attacker, (byte)28); else setState(attacker, (byte)27); }
    // A fighter whose input slot is not mapped is left unable to move.
    attacker.nextState = 5; if (!isKeyMapped(attacker.inputSlot)) attacker.canMove = false;
  }

  private void spawnEffect(int x, int y, int type) {
    int slot = -1;
    // Type 0 marks a free slot. When none of the 20 is free, the slot picked by nextRandomByte() %
    // 20 is overwritten.
    for (int i = 0; i < 20; i++) { if (effects[i].type == 0) { slot = i; break; } }
    if (slot == -1) slot = nextRandomByte() % 20;
    effects[slot].age = 0;
    // x is stored relative to the camera as a 16.16 fraction of 256 pixels, and y as a fraction of
    // 90. For example, x - cameraX = 128 gives 32768.
    effects[slot].x = ((x - cameraX) << 16) / 256;
    effects[slot].y = (y << 16) / 90;
    effects[slot].type = type;
    // Types outside 1 to 6 keep the velocity, sprites and timing left in the reused slot.
    switch (type) {
      case 1: case 3:
        effects[slot].vx = -6656; effects[slot].vy = 61440;
        if (type == 1) { effects[slot].spriteIds = hitSparkIds; effects[slot].spriteFrames = hitboxTable; }
        else if (type == 3) { effects[slot].spriteIds = debrisIds; effects[slot].spriteFrames = frameTable; }
        effects[slot].frameCount = 3; effects[slot].lifetime = 250L;
        effects[slot].frame = 0; effects[slot].delay = 10; break;
      case 2: case 4:
        effects[slot].vx = 6656; effects[slot].vy = 61440;
        if (type == 2) { effects[slot].spriteIds = hitSparkIds; effects[slot].spriteFrames = hitboxTable; }
        else if (type == 4) { effects[slot].spriteIds = debrisIds; effects[slot].spriteFrames = frameTable; }
        effects[slot].frameCount = 3; effects[slot].lifetime = 250L;
        effects[slot].frame = 0; effects[slot].delay = 10; break;
      case 5:
        effects[slot].vx = -6656; effects[slot].vy = 112640;
        effects[slot].spriteIds = shardLeftIds; effects[slot].spriteFrames = spriteFrames;
        effects[slot].frameCount = 2; effects[slot].lifetime = 350L;
        effects[slot].frame = 0; effects[slot].delay = 10; break;
      case 6:
        effects[slot].vx = 6656; effects[slot].vy = 112640;
        effects[slot].spriteIds = shardRightIds; effects[slot].spriteFrames = spriteFrames;
        effects[slot].frameCount = 2; effects[slot].lifetime = 350L;
        effects[slot].frame = 0; effects[slot].delay = 10; break;
    }
  }

  // Spawns the next projectile, alternating between the left and the right edge.
  private void spawnProjectile() {
    int x;
    // paused alternates the spawn side: the right edge at scaleDen - 1, or the left edge shifted
    // out by the sprite width.
    if (paused)
      x = scaleDen - 1;
    else
      x = -(((spriteFrames[0][2] << 16) / 256)) + 1;
    int i;
    for (i = 0; i < 10; i++) {
      if (!effects2[i].active) break;
      // When all 10 slots are active, this returns before paused is toggled, so the side
      // alternation resumes where it stopped.
      if (i == 9) {
        return;
      }
    }
    effects2[i].animTick = 0;
    paused = !paused;
    effects2[i].x = x;
    // 161 pixels are stored in the same 16.16 fraction of 90 that the hit checks decode.
    effects2[i].y = (161 << 16) / 90;
    effects2[i].hit = false;
    // Objects spawned at x <= 0 move right; the others move left.
    if (x <= 0)
      effects2[i].vx = 7936;
    else
      effects2[i].vx = -7936;
    spawnCount++;
    effects2[i].active = true;
    effects2[i].frame = 0;
    effects2[i].hits = 0;
    effects2[i].lastHit = 0;
    effects2[i].age = 0;
    effects2[i].hitTimer = 0;
    effects2[i].hitCount = 0;
    lastEffectTime = currentTime;
  }

  private void checkProjectileHits(Fighter attacker) {
      short curSet = 0;
      int w, h, x, y;
      // Returns while lastHitTime is nonzero. Every registered hit sets it, so no further hit is
      // checked until it is back to 0.
      if ((flags & 0x400) == 0 || lastHitTime != 0L || paused2)
        return;
      // Action sets 0 and 5 re-arm every object so it can be struck again.
      if (attacker.actionSet == 0 || attacker.actionSet == 5)
        for (int k = 0; k < 10; k++)
          effects2[k].hitOnce = false;

      // The sequence and damage are read from player1 whichever fighter is passed in. Damage is
      // the last two digits of entry 8 of the action set.
      short seq = player1.actions[player1.actionSet][player1.actionStep];
      short seqInfo = player1.actions[player1.actionSet][8];
      int damage = seqInfo % 100;
      // The extra last pass checks the thrown special move instead of a body hitbox.
      for (int idx = 0; idx < player1.moveLists[seq][4] + 1; idx++) {
          if (idx == player1.moveLists[seq][4]) {
            // The special-move pass runs only when bit 0x200 is clear, the slot frame is not 127,
            // flags equals exactly 1153 (0x400 | 0x80 | 0x1), and the slot's targetX is within
            // 32768 of player2's.
            if ((flags & 0x200) != 0 || player1.slot.frame == 127 || flags != 1153
                || abs(player1.slot.targetX - player2.targetX) > 32768)
              break;
          } else {
            curSet = player1.moveLists[seq][idx];
            short curType;
            if ((curType = player1.moveData[curSet][6]) != 1 && curType != 4 &&
              curType != 7 && curType != 8 &&
              curType != 9 && curType != 11 && curType != 12 && curType != 14)
              continue;
          }
          for (int p = 0; p < 10; p++) {
            if (effects2[p].active && effects2[p].hits >= 1 && !effects2[p].hitOnce) {
              short cw = spriteFrames[0][2];
              short ch = spriteFrames[0][3];
              if (idx == player1.moveLists[seq][4]) {
                damage = animationTable[player1.slot.move][2];
                // A zero damage entry for the slot's move ends the object loop for this pass.
                if (damage == 0)
                  break;
                damage %= 100;
                y = player1.slot.y + frameData2[player1.slot.move][player1.slot.frame][5];
                h = frameData2[player1.slot.move][player1.slot.frame][3];
                // Outside move 7, the box spans horizontally between targetY and the centre of the
                // frame's box, starting from the smaller of the two.
                if (player1.slot.move != 7) {
                    final int tmp = (player1.slot.x + ((player1.slot.reversed == 0) ? frameData2[player1.slot.move][player1.slot.frame][4] : frameData2[player1.slot.move][player1.slot.frame][6]) + frameData2[player1.slot.move][player1.slot.frame][2] / 2);
                    w = abs(player1.slot.targetY - tmp);
                    x = min(player1.slot.targetY, tmp);
                  }
                else {
                    x = player1.slot.x + ((player1.slot.reversed == 0) ? frameData2[player1.slot.move][player1.slot.frame][4] : frameData2[player1.slot.move][player1.slot.frame][6]);
                    w = frameData2[player1.slot.move][player1.slot.frame][2];
                  }
                } else {
                    w = player1.moveData[curSet][2];
                    h = player1.moveData[curSet][3];
                    if (player1.facing == 0) {
                      x = cameraX + player1.posX + (player1.moveData[curSet][4]);
                      y = player1.posY - player1.moveData[curSet][3] + player1.moveData[curSet][5];
                    } else {
                      // Mirrored facing reflects the box about the animation width: posX +
                      // animWidth - offset - boxWidth.
                      x = cameraX + player1.posX - player1.moveData[curSet][4] + altFrameIndicesTable[player1.animId][2] - player1.moveData[curSet][2];
                      y = player1.posY - player1.moveData[curSet][3] + player1.moveData[curSet][5];
                    }
                  }
                  int drawX = cameraX + effects2[p].x * scaleNum / scaleDen;
                  // This converts the stored 16.16 height back to pixels with the same factor of
                  // 90 used at spawn. The round trip truncates, so a spawn height of 161 reads
                  // back as 160.
                  int drawY = groundY + stageHeight - 10 - ((effects2[p].y * 90) >> 16) - spriteFrames[0][3];
                  if (rectsOverlap(x, y, w, h, drawX, drawY, cw, ch)) {
                    effects2[p].hitCount += damage;
                    lastHitTime = currentTime;
                    effects2[p].hitOnce = true;
                    player1.hitBlocked = true;
                    // hitCount adds up damage across separate hits, so two hits of 7 destroy the
                    // object on the second (14 > 12).
                    if (effects2[p].hitCount > 12) {
                      effects2[p].active = false;
                      hitsInRow++;
                      x = drawX;
                      y = ((effects2[p].y * 90) >> 16) + spriteFrames[0][3];
                      score += 1000;
                      spawnEffect(x, y, 5); spawnEffect(x + spriteFrames[8][2], y, 6);
                    } else {
                      score += 100;
                    }
                    // A special move that connects advances the slot to its next move and restarts
                    // its frame counters.
                    if (idx == player1.moveLists[seq][4]) {
                      player1.slot.frame = 0;
                      player1.slot.tick = 0;
                      player1.slot.subTick = 0;
                      player1.slot.move++;
                    }
                  }
                }
            }
          }

          // In this second pass, time spent overlapping any body box adds up per object. A single
          // call without contact resets it to zero.
          for (int p = 0; p < 10; p++) {
            if (effects2[p].active && effects2[p].hits >= 1) {
              boolean fDead = false;
              for (int idx = 0; idx < player1.moveLists[seq][4]; idx++) {
                  curSet = player1.moveLists[seq][idx];
                  w = player1.moveData[curSet][2];
                  h = player1.moveData[curSet][3];
                  int cw = spriteFrames[0][2];
                  int ch = spriteFrames[0][3];
                  if (player1.facing == 0) {
                    x = cameraX + player1.posX + player1.moveData[curSet][4];
                    y = player1.posY - player1.moveData[curSet][3] + player1.moveData[curSet][5];
                  } else {
                    x = cameraX + player1.posX - player1.moveData[curSet][4] + altFrameIndicesTable[player1.animId][2] - player1.moveData[curSet][2];
                    y = player1.posY - player1.moveData[curSet][3] + player1.moveData[curSet][5];
                  }
                  int drawX = cameraX + effects2[p].x * scaleNum / scaleDen;
                  int drawY = groundY + stageHeight - 10 - ((effects2[p].y * 90) >> 16) - spriteFrames[0][3];
                  if (rectsOverlap(x, y, w, h, drawX, drawY, cw, ch)) {
                    fDead = true;
                  }
                }
                if (fDead) {
                  effects2[p].hitTimer += elapsedMs;
                } else {
                  effects2[p].hitTimer = 0;
                }
                // While player1.nextState is already 6, the timer is held at zero, so the 550 ms
                // push cannot fire again until that changes.
                if (player1.nextState != 6) {
                  if (effects2[p].hitTimer > 550L) {
                    player1.nextState = 6;
                    player1.velY = -1500;
                    player1.velX = 4000;
                    player1.stunFrames = 1;
                    setState(player1, (byte)29);
                    lastHitTime = currentTime;
                    player1.airborne = false;
                  }
                } else {
                  effects2[p].hitTimer = 0;
                }
              }
        }
    }

  // Checks player one's attack against the breakable parts of the opponent object.
  private void checkPartHits() {
      short curSet = 0;
      int partBroken = 0;
      if ((flags & 0x400) == 0 || lastHitTime != 0L || paused2)
        return;
      // Only one part hit counts while bonusHit stays set.
      if (player1.bonusHit)
        return;
      short seq;
      // A sequence entry of 255 means no attack.
      if ((seq = player1.actions[player1.actionSet][player1.actionStep]) == 255)
        return;
      short seqInfo = player1.actions[player1.actionSet][8];
      int damage = seqInfo % 100;
      // A failed condition on the special-move pass returns from the whole method. Since it is the
      // last pass, the effect matches a break.
      for (int idx = 0; idx < player1.moveLists[seq][4] + 1; idx++) {
          if (idx == player1.moveLists[seq][4]) {
            if ((flags & 0x200) != 0)
              return;
            if (player1.slot.frame == 127)
              return;
            if (flags != 1153)
              return;
            if (abs(player1.slot.targetX - player2.targetX) > 32768)
              return;
          } else {
            short curType;
            if ((curSet = player1.moveLists[seq][idx]) < 0 || curSet == 255
                || (curType = player1.moveData[curSet][6]) != 1 && curType != 4 &&
              curType != 7 && curType != 8 &&
              curType != 9 && curType != 11 && curType != 12 && curType != 14)
              continue;
          }
          for (int part = 0; part < 11; part++) {
            // Parts 0 to 2 are never hittable.
            if (comboMeter.parts[part] && part != 0 && part != 1 && part != 2) {
              short pw = frameTable[part][2];
              short ph = frameTable[part][3];
              int px = player2.posX + frameTable[part][4];
              int py = player2.posY + frameTable[part][5] - frameTable[3][3];
              int w, h, x, y;
              if (idx == player1.moveLists[seq][4]) {
                int anim;
                if ((anim = animationTable[player1.slot.move][2]) == 0)
                  return;
                damage = anim % 100;
                y = player1.slot.y + frameData2[player1.slot.move][player1.slot.frame][5];
                h = frameData2[player1.slot.move][player1.slot.frame][3];
                if (player1.slot.move != 7) {
                    final int tmp = (player1.slot.x + ((player1.slot.reversed == 0) ? frameData2[player1.slot.move][player1.slot.frame][4] : frameData2[player1.slot.move][player1.slot.frame][6]) + frameData2[player1.slot.move][player1.slot.frame][2] / 2);
                    w = abs(player1.slot.targetY - tmp);
                    x = min(player1.slot.targetY, tmp);
                  }
                else {
                    x = player1.slot.x + ((player1.slot.reversed == 0) ? frameData2[player1.slot.move][player1.slot.frame][4] : frameData2[player1.slot.move][player1.slot.frame][6]);
                    w = frameData2[player1.slot.move][player1.slot.frame][2];
                  }
              } else {
                w = player1.moveData[curSet][2];
                h = player1.moveData[curSet][3];
                if (player1.facing == 0) {
                  x = player1.posX + player1.moveData[curSet][4];
                  y = player1.posY - player1.moveData[curSet][3] + player1.moveData[curSet][5];
                } else {
                  x = player1.posX - player1.moveData[curSet][4] + altFrameIndicesTable[player1.animId][2] - player1.moveData[curSet][2];
                  y = player1.posY - player1.moveData[curSet][3] + player1.moveData[curSet][5];
                }
              }
              if (rectsOverlap(x, y, w, h, px, py, pw, ph)) {
                short zone = frameTable[part][6];
                int hitX = px + frameTable[part][2] / 2;
                int hitY = ((player2.stunFrames * 90) >> 16) - frameTable[part][5] + frameTable[part][3];
                if (idx == player1.moveLists[seq][4]) {
                  player1.slot.frame = 0;
                  player1.slot.tick = 0;
                  player1.slot.subTick = 0;
                  player1.slot.move++;
                }
                // Each zone holds 90 damage; crossing a multiple of 45 breaks a piece off.
                switch (zone) {
                  case 0:
                    if (comboMeter.leftDamage < 90) {
                      int before = comboMeter.leftDamage / 45;
                      comboMeter.leftDamage += damage;
                      // For example, leftDamage 40 plus 10 gives 50, and 50 / 45 = 1 > 0 marks a
                      // piece broken. Damage can overshoot 90; the zone then takes no more.
                      if (comboMeter.leftDamage / 45 > before)
                        partBroken = 1;
                      player1.bonusHit = true;
                    }
                    break;
                  case 1:
                    if (comboMeter.rightDamage < 90) {
                      int before = comboMeter.rightDamage / 45;
                      comboMeter.rightDamage += damage;
                      if (comboMeter.rightDamage / 45 > before)
                        partBroken = 1;
                      player1.bonusHit = true;
                    }
                    break;
                  case 2:
                    // The roof takes damage only after the left, right and front zones have each
                    // reached 90.
                    if (comboMeter.roofDamage < 90 && comboMeter.leftDamage >= 90 && comboMeter.rightDamage >= 90
                        && comboMeter.frontDamage >= 90) {
                      int before = comboMeter.roofDamage / 45;
                      comboMeter.roofDamage += damage;
                      if (comboMeter.roofDamage / 45 > before)
                        partBroken = 1;
                      player1.bonusHit = true;
                    }
                    break;
                  case 3:
                    if (comboMeter.frontDamage < 90) {
                      int before = comboMeter.frontDamage / 45;
                      comboMeter.frontDamage += damage;
                      if (comboMeter.frontDamage / 45 > before)
                        partBroken = 1;
                      player1.bonusHit = true;
                    }
                    break;
                }
                // bonusHit is set only when a zone accepted damage, so a hit on a full zone moves
                // on to the next part. The first accepted hit ends the call, so at most one part
                // is damaged per call.
                if (player1.bonusHit) {
                  score += 100;
                  player1.hitBlocked = true;
                  lastHitTime = currentTime;
                  spawnEffect(hitX + cameraX, hitY, 3);
                  spawnEffect(hitX + cameraX, hitY, 4);
                  if (partBroken != 0) {
                    score += 500;
                    spawnEffect(hitX - (nextRandomByte() & 0xf) + cameraX, hitY + (nextRandomByte() & 0x1f), 3);
                    spawnEffect(hitX + (nextRandomByte() & 0xf) + cameraX, hitY + (nextRandomByte() & 0x1f), 4);
                  }
                  return;
                }
              }
            }
          }
      }
  }

}
