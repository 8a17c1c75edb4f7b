import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * FightCanvas — the game canvas. Draws and advances the fighters and their
 * effects, and draws the framed menu panels.
 */
public final class FightCanvas
extends GameCanvas
implements Runnable, PlayerListener {
    private static String version = "v1.0.1";
    private static boolean initialized = false;
    private static short[] attackPattern = new short[]{1, 2, 3, 4};
    private static short[] colOffsets = new short[]{0, 5, 6, 7};
    private static short[] bonusOrder = new short[]{8, 9};
    private static short[] cornerTiles = new short[]{10, 11};
    private static short[] sequence = new short[]{7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2};
    private static short[][] frameTable;
    private static short[] blockIndices = new short[]{0, 1, 2};
    private static short[][] hitboxTable;
    private static short[] blockSeq = new short[]{11, 12, 13};
    private static String[] characterNames = new String[]{"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison", "cammy", "thawk", "long", "dj"};
    private static int gaugeLength = 20;
    private static int finalMenuIndex = 11;
    private static int[][] animPairs = new int[][]{{1, 0}, {1, 1}, {2, 0}, {2, 1}, {3, 0}, {3, 1}, {4, 0}, {4, 1}, {0, 1}, {5, 1}, {0, 2}, {5, 2}, {4, 2}, {1, 2}, {2, 2}, {3, 2}};
    private static byte[] soundIds = new byte[]{5, 8, 7};
    private static short[] defaultKeys = new short[]{0, 0, 13};
    private static short[][] moveTable = new short[][]{{140, 6}, {48, 2}, {120, 0}, {144, 27}, {6, 37}, {92, 0}, {24, 26}, {78, 31}, {6, 0}, {60, 42}, {101, 26}, {101, 26}, {72, 11}, {6, 17}, {122, 42}, {44, 21}};
    private static char[][] fighterNames;
    private static byte[][] frameData;
    private static byte[][] audioChunks;
    private static int[][] fighterOffsets;
    private static int[] bonusTable;
    private static int[][] animationTable;
    private static short[][][] frameData2;
    private static short[] damageScale;
    private static short[] altFrameIndices;
    private int frameCounter2;
    private int menuCursor;
    private int gameMode;
    private boolean paused2;
    private byte fontId;
    private byte boxRows;
    private byte lineHeight;
    private int screenWidth;
    private int centerX;
    private int clipHeight2;
    private long currentTime;
    private long elapsedMs;
    private Slot[] fighters;
    private int selectedIndex;
    private Fighter player1 = new Fighter(this);
    private Fighter player2 = new Fighter(this);
    private int cameraX;
    private byte cpuDelay;
    private int flags;
    private int scaleNum;
    private int highlight;
    private String[] gameText;
    private String[][] bootText;

    /**
     * Draws one fighter's body, special, projectiles, sparks and marker, then, unless paused,
     * advances them by one step.
     */
    private void drawFighter(Fighter f) {
        // Flag 8192 hides both fighters. Flag 512 hides only inactive ones, and also suppresses
        // the marker and facing updates.
        if ((this.flags & 8192) != 0) return;
        if ((this.flags & 512) != 0 && !f.active) return;

        short attIndex;
        int depth;

        // ---- 1. body frame ------------------------------------------------
        if (f.frame.index < 127) {
            attIndex = frameData2[f.frame.anim][f.frame.index][4];
            drawSprite(6,
                    cameraX + f.frame.offsetX + attIndex,
                    f.frame.offsetY + frameData2[f.frame.anim][f.frame.index][5],
                    frameData2[f.frame.anim][f.frame.index][2],
                    frameData2[f.frame.anim][f.frame.index][3],
                    frameData2[f.frame.anim][f.frame.index][0],
                    frameData2[f.frame.anim][f.frame.index][1],
                    0);
        }

        // ---- moving special -----------------------------------------------
        if (f.motion.frame < 127) {
            // The timer is a 16.16 fraction of the animation and column 0 holds its frame count,
            // so the product shifted right by 16 picks the frame. A timer of 32768 over 8 frames
            // gives frame 4. The timer resets before it reaches 65536, which keeps the frame below
            // the count.
            f.motion.frame = f.motion.timer * animationTable[f.motion.anim][0] >> 16;
            depth = 9;
            // Animations 23 and 24 draw on a different layer.
            if (f.motion.anim == 23 || f.motion.anim == 24) {
                depth = 15;
            }
            // Both facings share columns 0 to 3 and 5. Mirroring only swaps the x offset to column
            // 6 and passes 1 as the last argument.
            if (f.motion.mirrored == 0) {
                drawSprite(depth + (int)f.layer, cameraX + f.motion.x + frameData2[f.motion.anim][f.motion.frame][4], f.motion.y + frameData2[f.motion.anim][f.motion.frame][5], frameData2[f.motion.anim][f.motion.frame][2], frameData2[f.motion.anim][f.motion.frame][3], frameData2[f.motion.anim][f.motion.frame][0], frameData2[f.motion.anim][f.motion.frame][1], 0);
            } else {
                drawSprite(depth + (int)f.layer, cameraX + f.motion.x + frameData2[f.motion.anim][f.motion.frame][6], f.motion.y + frameData2[f.motion.anim][f.motion.frame][5], frameData2[f.motion.anim][f.motion.frame][2], frameData2[f.motion.anim][f.motion.frame][3], frameData2[f.motion.anim][f.motion.frame][0], frameData2[f.motion.anim][f.motion.frame][1], 1);
            }
        }

        // ---- projectiles --------------------------------------------------
        for (int i = 0; i < 3; ++i) {
            // A projectile is skipped once it is finished and until the clock passes its startAt,
            // which delays its first appearance. The advance loop uses the same test, so it never
            // moves before it is shown.
            if (f.projectiles[i].phase >= 127 || this.currentTime <= f.projectiles[i].startAt) continue;
            attIndex = frameData2[11][f.projectiles[i].phase][4];
            drawSprite(6,
                    cameraX + f.projectiles[i].offsetX + attIndex,
                    f.projectiles[i].offsetY + frameData2[11][f.projectiles[i].phase][5],
                    frameData2[11][f.projectiles[i].phase][2],
                    frameData2[11][f.projectiles[i].phase][3],
                    frameData2[11][f.projectiles[i].phase][0],
                    frameData2[11][f.projectiles[i].phase][1],
                    0);
        }

        // ---- sparks, for two seconds after startTime ----------------------
        if (this.currentTime - f.startTime < 2000L && this.flags == 1153) {
            for (int i = 0; i < 3; ++i) {
                short sparkW;
                // Timers run from 0 to 19, so the first spark image shows for 0 to 10 and the
                // second for 11 to 19.
                int spark = f.sparkTimers[i] > 10 ? 1 : 0;
                if (f.direction == 0) {
                    // The spark timer indexes audioChunks directly, so that table needs at least
                    // 20 rows.
                    int xOff = audioChunks[f.sparkTimers[i]][0];
                    // Scales column 1 by 90/65536; a value of 7282 lifts the spark by 10 pixels.
                    int drawY = fighterOffsets[f.moveIndex][1] * 90 >> 16;
                    drawSprite(6,
                            cameraX + f.x + xOff,
                            f.y - drawY + audioChunks[f.sparkTimers[i]][1] - 10,
                            frameData2[12][spark][2],
                            frameData2[12][spark][3],
                            frameData2[12][spark][0],
                            frameData2[12][spark][1],
                            0);
                } else {
                    // Facing the other way: mirror the offset across the fighter's width.
                    int charWidth = frameData[f.moveIndex][2];
                    int xOff = audioChunks[f.sparkTimers[i]][0];
                    int drawY = fighterOffsets[f.moveIndex][1] * 90 >> 16;
                    // Reflects the spark across the fighter's width. With width 40, offset 5 and
                    // spark width 8 it lands at 27, covering 27 to 35, the mirror of 5 to 13.
                    int drawX = charWidth - xOff - frameData2[12][spark][2];
                    sparkW = frameData2[12][spark][2];
                    drawSprite(6,
                            cameraX + f.x + drawX,
                            f.y - drawY + audioChunks[f.sparkTimers[i]][1] - 10,
                            sparkW,
                            frameData2[12][spark][3],
                            frameData2[12][spark][0],
                            frameData2[12][spark][1],
                            0);
                }
            }
        }

        // ---- marker over the active fighter -------------------------------
        if (f.active && f.moveIndex == f.combo.moveIndex && (this.flags & 512) == 0) {
            // Centres the 12-by-9 marker over the fighter's width and puts its bottom 4 pixels
            // above baseY.
            drawSprite(4,
                    this.cameraX + f.x + frameData[f.moveIndex][2] / 2 - 6,
                    f.baseY - 9 - 4,
                    12, 9, 67, 0, 0);
        }

        // While paused the fighter is still drawn, but nothing below advances.
        if (this.paused2) return;

        // ==== Advance animation frames =====================================

        // ---- body frame advance -------------------------------------------
        if (f.frame.index < 127) {
            ++f.frame.index;
            // 127 marks a finished sequence; every "< 127" test treats it as idle.
            if (f.frame.index >= f.frame.length) {
                f.frame.index = 127;
            }
        }

        // Special-move frame advance.
        if (f.motion.frame < 127) {
            f.motion.timer += this.frameStep(animationTable[f.motion.anim][1], animationTable[f.motion.anim][0]);
            // Once the timer reaches 65534 the cycle is over. Animation 6 always chains into 7.
            // Otherwise column 2 decides: zero ends the special, and any other value loops from
            // the reset timer.
            if (f.motion.timer >= 65534) {
                f.motion.timer = 0;
                if (f.motion.anim == 6) {
                    f.motion.anim = 7;
                    f.motion.frame = 0;
                    f.motion.timer = 0;
                } else if (animationTable[f.motion.anim][2] == 0) {
                    f.motion.frame = 127;
                }
            }
        }

        // Horizontal travel of the special; it ends once it leaves the range.
        if (f.motion.frame < 127) {
            if (f.motion.mirrored == 0) {
                Motion motion = f.motion;
                // The cast to long keeps speed times elapsed milliseconds from overflowing before
                // the shift by 6. Speed 128 over 50 ms moves 6400 >> 6 = 100 units.
                motion.posX = motion.posX + (int)((long)f.motion.speed * this.elapsedMs >> 6);
            } else {
                Motion motion = f.motion;
                motion.posX = motion.posX - (int)((long)f.motion.speed * this.elapsedMs >> 6);
            }
            // The special ends once its left edge reaches scaleNum, or once its right edge (x plus
            // the column 2 width) is at or left of zero.
            if (f.motion.x >= this.scaleNum) {
                f.motion.frame = 127;
            } else if (f.motion.x + frameData2[f.motion.anim][f.motion.frame][2] <= 0) {
                f.motion.frame = 127;
            } else {
                // The hit point is the horizontal centre of the drawn sprite, using the same
                // facing-dependent offset column as the draw.
                f.motion.hitX = f.motion.x + (f.motion.mirrored == 0 ? frameData2[f.motion.anim][f.motion.frame][4] : frameData2[f.motion.anim][f.motion.frame][6]) + frameData2[f.motion.anim][f.motion.frame][2] / 2;
            }
        }

        // ---- projectile advance -------------------------------------------
        for (int i = 0; i < 3; ++i) {
            if (f.projectiles[i].phase >= 127 || this.currentTime <= f.projectiles[i].startAt) continue;
            ++f.projectiles[i].phase;
            // If the projectile anim has run past its length mark as done.
            if (f.projectiles[i].phase >= animationTable[11][0]) {
                f.projectiles[i].phase = 127;
            }
            Projectile projectile = f.projectiles[i];
            projectile.posX = projectile.posX + (int)((long)f.projectiles[i].speed * this.elapsedMs >> 6);
        }

        // ---- spark advance ------------------------------------------------
        if (this.currentTime - f.startTime < 2000L) {
            for (int i = 0; i < 3; ++i) {
                ++f.sparkTimers[i];
                // Wrapping at 20 keeps the timers in the range used for the audioChunks and
                // spark-image lookups.
                if (f.sparkTimers[i] < 20) continue;
                f.sparkTimers[i] = 0;
            }
        }
    }

    /**
     * Fills the panel, optionally overlays a progress bar, then draws two outlines around it.
     */
    private void drawPanel(int x, int y, int w, int h, int progress) {
        this.setDrawColor(32, 56, 80, true);
        this.drawBox(x, y, w, h);
        // progress is a percentage of the width: 25 on a 120-pixel panel fills 30. Zero skips the
        // bar.
        if (progress != 0) {
            this.setDrawColor(172, 84, 0, true);
            this.drawBox(x, y, w * progress / 100, h);
        }
        --x;
        --y;
        this.setDrawColor(0, 92, 148, false);
        // The w += 2 and h += 2 inside these calls enlarge the box for every later line of both
        // borders. So the inner outline sits one pixel outside the fill and the outer one two
        // pixels out. Corner pixels are left off each side and single dots are set just inside,
        // which cuts the corners.
        this.drawLine(x + 1, y, x + (w += 2) - 2, y);
        this.drawLine(x + 1, y + (h += 2) - 1, x + w - 2, y + h - 1);
        this.drawLine(x, y + 1, x, y + h - 2);
        this.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        this.drawLine(x + 1, y + 1, x + 1, y + 1);
        this.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
        this.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);
        this.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
        --x;
        --y;
        this.setDrawColor(136, 172, 0, false);
        this.drawLine(x + 1, y, x + 2 + w - 2, y);
        this.drawLine(x + 1, y + 2 + h - 1, x + 2 + w - 2, y + 2 + h - 1);
        this.drawLine(x, y + 1, x, y + 2 + h - 2);
        this.drawLine(x + 2 + w - 1, y + 1, x + 2 + w - 1, y + 2 + h - 2);
        this.drawLine(x + 1, y + 1, x + 1, y + 1);
        this.drawLine(x + 1, y + 2 + h - 2, x + 1, y + 2 + h - 2);
        this.drawLine(x + 2 + w - 2, y + 1, x + 2 + w - 2, y + 1);
        this.drawLine(x + 2 + w - 2, y + 2 + h - 2, x + 2 + w - 2, y + 2 + h - 2);
    }

    /**
     * Draws the framed panel for menu states 0 to 9: layout, heading and body text, cursor, then
     * option lines.
     */
    private void drawMenuItem(int state) {
        int cur = 0;
        int y = 0;
        int x = 0;
        int w = 0;
        int h = 0;
        switch (state) {
            case 0: {
                // Every layout is centred. x is set back from centerX by a multiple of boxRows +
                // 1, and w = screenWidth - 2x leaves equal margins. Heights are padding plus rows
                // at lineHeight + 1 each; with lineHeight 10 and 8 rows that is 9 + 88 = 97.
                x = this.centerX - (this.boxRows + 1) * 6;
                y = this.getRowY((short)6);
                w = this.screenWidth - (x << 1);
                h = 6 + (this.lineHeight + 1) * 5;
                cur = this.highlight;
                break;
            }
            case 1: {
                x = this.centerX - (this.boxRows + 1) * 7;
                y = this.getRowY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1) * 7;
                cur = this.selectedIndex;
                break;
            }
            case 2: {
                x = this.centerX - (this.boxRows + 1) * 6;
                y = this.getRowY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1 << 3);
                cur = this.selectedIndex;
                break;
            }
            case 3: {
                x = this.centerX - (this.boxRows + 1) * 6;
                y = this.getRowY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1) * 6;
                cur = this.selectedIndex;
                break;
            }
            case 4: {
                x = this.centerX - (this.boxRows + 1 << 3);
                y = this.getRowY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1) * 10;
                cur = this.selectedIndex;
                break;
            }
            case 5: {
                x = this.centerX - (this.boxRows + 1) * 6;
                y = this.getRowY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1) * 7;
                cur = this.selectedIndex;
                break;
            }
            case 6: {
                x = this.centerX - (this.boxRows + 1) * 6;
                y = this.getRowY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1) * 5;
                cur = this.selectedIndex;
                break;
            }
            case 7: {
                // Only state 7 copes with a missing gameText; every other state reads gameText and
                // needs it loaded.
                if (this.gameText != null) {
                    x = this.centerX - (this.boxRows + 1 << 3);
                    y = this.getRowY((short)6);
                    w = this.screenWidth - (x << 1);
                    h = 9 + (this.lineHeight + 1 << 3);
                    cur = this.selectedIndex;
                } else {
                    // No game text loaded — nearly full-screen panel.
                    x = 2;
                    y = 2;
                    w = this.getWidth() - 4;
                    h = this.getHeight() - 4;
                    cur = this.selectedIndex;
                }
                break;
            }
            case 8: {
                x = this.centerX - (this.boxRows + 1) * 7;
                y = this.getRowY((short)6);
                w = this.screenWidth - (x << 1);
                h = 6 + (this.lineHeight + 1) * 5;
                cur = this.menuCursor;
                break;
            }
            case 9: {
                x = this.centerX - (this.boxRows + 1) * 7;
                y = this.getRowY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1 << 3);
                cur = this.selectedIndex;
                break;
            }
        }
        this.drawPanel(x, y, w, h, 0);
        // Text is laid out two pixels inside the panel on every side.
        x += 2;
        y += 2;
        w -= 4;
        h -= 4;
        int textHeight = 0;
        switch (state) {
            case 0: {
                this.drawTrimmed(this.gameText[70], this.centerX, y, (short)this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                break;
            }
            case 1: {
                this.drawTrimmed(this.gameText[71], this.centerX, y, (short)this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                // drawClippedString returns the height it used, which moves y past the wrapped
                // body.
                y += 3 + this.drawClippedString(this.gameText[72], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                break;
            }
            case 2: {
                this.drawTrimmed(this.gameText[73], this.centerX, y, (short)this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                y += 3 + this.drawClippedString(this.gameText[74], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                break;
            }
            case 3: {
                this.drawTrimmed(this.gameText[71], this.centerX, y, (short)this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                this.drawClippedString(this.gameText[75], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                // This state moves y by a fixed four rows instead of by the drawn height.
                y += 3 + (this.lineHeight + 1 << 2);
                break;
            }
            case 4: {
                this.drawTrimmed(this.gameText[71], this.centerX, y, (short)this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                y += 3 + this.drawClippedString(this.gameText[76], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                break;
            }
            case 5: {
                this.drawTrimmed(this.gameText[71], this.centerX, y, (short)this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                y += 3 + this.drawClippedString(this.gameText[77], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                break;
            }
            case 6: {
                this.drawTrimmed(this.gameText[71], this.centerX, y, (short)this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                y += 3 + this.drawClippedString(this.gameText[68], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                break;
            }
            case 7: {
                if (this.gameText != null) {
                    this.drawTrimmed(this.gameText[71], this.centerX, y, (short)this.fontId, 32);
                    y += 3 + this.lineHeight + 1;
                    y += 3 + this.drawClippedString(this.gameText[82], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                    break;
                }
                // Without game text, show the boot text lines instead.
                y += 63 + this.lineHeight + 1;
                y += 3 + this.drawClippedString(this.bootText[0][4], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                y += 3 + this.drawClippedString(this.bootText[1][4], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                y += 3 + this.drawClippedString(this.bootText[2][4], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                y += 3 + this.drawClippedString(this.bootText[3][4], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                y += 3 + this.drawClippedString(this.bootText[4][4], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                break;
            }
            case 8: {
                // Only frameCounter2 values 1 and 0 draw text; any other value leaves textHeight
                // at 0.
                if (this.frameCounter2 == 1) {
                    textHeight = this.drawClippedString(this.gameText[68], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                } else if (this.frameCounter2 == 0) {
                    textHeight = this.drawClippedString(this.gameText[69], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                }
                y += 3 + textHeight;
                cur = this.menuCursor;
                break;
            }
            case 9: {
                this.drawTrimmed(this.gameText[36], this.centerX, y, (short)this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                y += 3 + this.drawClippedString(this.gameText[78], x, y, x, y, x + w, y + h, (short)this.fontId, 16);
                break;
            }
        }
        // In state 0, row 1 is shown with a filled highlight bar instead of the marker. State 7
        // gets neither.
        if (state == 0 && cur == 1) {
            this.setDrawColor(172, 84, 0, true);
            this.drawBox(x - 2, y + (this.lineHeight + 1) * cur - 1, w + 4, this.lineHeight + 2);
        } else if (state != 7) {
            // The marker sits left of the panel at the row of cur, one lineHeight + 1 pitch per
            // row.
            this.drawChar('{', this.centerX - 4 * this.boxRows - 2 - 12, y + (this.lineHeight + 1) * cur, (short)this.fontId);
        }
        switch (state) {
            case 0: {
                this.drawTrimmed(this.gameText[79], this.centerX, y, (short)this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[33], x + 2, y, (short)this.fontId, 16);
                // Right-aligned value: the label of the current selection of option 2 on
                // fighters[2].
                this.drawTrimmed(this.fighters[2].options[2].labels[this.fighters[2].options[2].selected], x + w - 4, y, (short)this.fontId, 64);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[80], this.centerX, y, (short)this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[81], this.centerX, y, (short)this.fontId, 32);
                break;
            }
            case 1: {
                this.drawTrimmed(this.gameText[28], this.centerX, y, (short)this.fontId, 32);
                break;
            }
            case 2: {
                this.drawTrimmed(this.gameText[28], this.centerX, y, (short)this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[29], this.centerX, y, (short)this.fontId, 32);
                break;
            }
            case 3: {
                // Falls through, so this state draws gameText[28] twice at the same y.
                this.drawTrimmed(this.gameText[28], this.centerX, y, (short)this.fontId, 32);
                // falls through
            }
            case 4: {
                this.drawTrimmed(this.gameText[28], this.centerX, y, (short)this.fontId, 32);
                break;
            }
            case 5: {
                this.drawTrimmed(this.gameText[24], this.centerX, y, (short)this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[25], this.centerX, y, (short)this.fontId, 32);
                break;
            }
            case 6: {
                this.drawTrimmed(this.gameText[26], this.centerX, y, (short)this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[27], this.centerX, y, (short)this.fontId, 32);
                break;
            }
            case 8: {
                this.drawTrimmed(this.gameText[26], this.centerX, y, (short)this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[27], this.centerX, y, (short)this.fontId, 32);
                break;
            }
            case 9: {
                this.drawTrimmed(this.gameText[26], this.centerX, y, (short)this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[27], this.centerX, y, (short)this.fontId, 32);
                break;
            }
        }
    }

    private static void commitState(Fighter f) {
        // prevDirection catches up with direction only while no special is in flight and
        // combo.aiLevel is false; otherwise the old value is held.
        if (f.direction != f.prevDirection && f.motion.frame == 127 && !f.combo.aiLevel) {
            f.prevDirection = f.direction;
        }
    }

    private static void flipDirection(Fighter f) {
        // Only 0 and 1 are toggled. Any other direction stays as it is, but commitState still
        // runs.
        if (f.direction == 1) {
            f.direction = 0;
        } else if (f.direction == 0) {
            f.direction = 1;
        }
        FightCanvas.commitState(f);
    }

    /**
     * Turns the fighter toward its target by the rule of the current gameMode.
     */
    private void updateFacing(Fighter f, boolean inState) {
        if ((this.flags & 512) != 0) {
            return;
        }
        FightCanvas.commitState(f);
        if (inState) {
            // facingLeft is true while the fighter's worldX is below the target's. After that,
            // only a blocking fighter or one in state 0, 1, 5, 8 or 10 goes on to turn.
            f.facingLeft = f.worldX < f.combo.targetX;
            if (!f.combo.blocking && f.state != 1 && f.state != 0 && f.state != 5 && f.state != 10 && f.state != 8) return;
        }
        // In the default rule, direction 0 is kept while the fighter is at or left of the target
        // and direction 1 while at or right; equal positions never flip. Modes 2 and 3 apply the
        // same rule against a shifted target.
        if (this.gameMode == 3) {
            // Mode 3 shifts the target by hitboxTable[0][2] times 128 and mode 2 by
            // frameTable[3][2] times 256. A value of 20 shifts it by 2560 or 5120.
            if (f.worldX > f.combo.targetX + (hitboxTable[0][2] << 7) && f.direction == 0 || f.worldX < f.combo.targetX + (hitboxTable[0][2] << 7) && f.direction == 1) {
                FightCanvas.flipDirection(f);
                return;
            }
        } else if (this.gameMode == 2) {
            if (f.worldX > f.combo.targetX + (frameTable[3][2] << 8) && f.direction == 0 || f.worldX < f.combo.targetX + (frameTable[3][2] << 8) && f.direction == 1) {
                FightCanvas.flipDirection(f);
                return;
            }
        } else if (this.gameMode == 1) {
            // Mode 1 turns on a negative velocity and negates it, so velocity is non-negative
            // afterwards.
            if (f.velocity < 0) {
                FightCanvas.flipDirection(f);
                f.velocity = -f.velocity;
                return;
            }
        } else if (f.worldX > f.combo.targetX && f.direction == 0 || f.worldX < f.combo.targetX && f.direction == 1) {
            FightCanvas.flipDirection(f);
        }
    }

    /**
     * The gap is the right fighter's worldX plus its fighterOffsets width less its bonus, minus
     * the left fighter's worldX plus its bonus. facingLeft on player1, then on player2, then
     * player1's direction decides which fighter is taken as left. With worldX 1000 and bonus 200
     * on the left, and worldX 5000, width 3000 and bonus 200 on the right, the gap is 7800 - 1200
     * = 6600.
     */
    private int getPlayerGap() {
        if (this.player1.facingLeft) {
            return this.player2.worldX + fighterOffsets[this.player2.moveIndex][0] - bonusTable[this.player2.moveIndex] - (this.player1.worldX + bonusTable[this.player1.moveIndex]);
        }
        if (this.player2.facingLeft) {
            return this.player1.worldX + fighterOffsets[this.player1.moveIndex][0] - bonusTable[this.player1.moveIndex] - (this.player2.worldX + bonusTable[this.player2.moveIndex]);
        }
        if (this.player1.direction == 0) {
            return this.player2.worldX + fighterOffsets[this.player2.moveIndex][0] - bonusTable[this.player2.moveIndex] - (this.player1.worldX + bonusTable[this.player1.moveIndex]);
        }
        return this.player1.worldX + fighterOffsets[this.player1.moveIndex][0] - bonusTable[this.player1.moveIndex] - (this.player2.worldX + bonusTable[this.player2.moveIndex]);
    }
}
