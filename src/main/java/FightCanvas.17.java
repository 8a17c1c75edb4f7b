import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Draws the fight scene. World positions become screen pixels as worldX * scaleNum / scaleDen,
 * heights become pixels as height * 90 >> 16, and the ground line is groundY + stageHeight - 10.
 */
public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {

    private static String version = "v1.0.1";

    // spriteFrames[i] = {srcX, srcY, width, height}
    private static short[][] spriteFrames;

    // Sprite frames cycled by drawEnemies(): attackPattern while moving right, colOffsets while moving left
    private static short[] attackPattern = {1, 2, 3, 4};
    private static short[] colOffsets = {0, 5, 6, 7};
    private static short[] unusedPositions = {8, 9};
    private static short[] bonusOrder = {10, 11};

    // Draw order of the parts drawn by drawCharacter() (indices into frameTable)
    private static short[] cornerTiles = {7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2};

    // frameTable[i] = {srcX, srcY, width, height, dstX, dstY}
    private static short[][] frameTable;

    private static short[] blockIndices = {0, 1, 2};

    // hitboxTable[i] = {srcX, srcY, width, height, dstX, dstY}
    private static short[][] hitboxTable;

    private static short[] blockSeq = {11, 12, 13};

    // frameData[i][2] = frame width on screen
    private static byte[][] frameData;

    // fighterOffsets[i][0] = frame width in world units
    private static int[][] fighterOffsets;

    private static short[] damageScale;

    private static short[] aiThresholds;

    private Graphics graphics;
    private Combo comboMeter;
    /**
     * drawEffects() reads every slot, so all 20 must be non-null; a type of 0 marks a free slot.
     */
    private Effect[] effects = new Effect[20];
    /**
     * drawEnemies() reads every slot, so all 10 must be non-null; only active slots are moved and
     * drawn.
     */
    private Effect2[] effects2 = new Effect2[10];
    private boolean allLowParts;
    private int comboCount2;
    private int comboBonus;
    private Graphics bufferGraphics;
    private Image backBuffer;
    /**
     * True only while drawBackgroundLayers() has pointed graphics at the back buffer.
     */
    private boolean drawingToBuffer;
    /**
     * When set, blitBuffer() redraws the background into backBuffer before copying it.
     */
    private boolean needsRedraw;
    private boolean paused;
    private byte phase;

    // Font / layout dimensions
    private byte fontId;
    private byte boxRows;
    private byte lineHeight;

    private int screenWidth;
    private int centerX;
    private int screenHeight;
    private int centerY;
    private long currentTime;
    private long elapsedMs;
    private int hitPauseTimer;
    private int sleepDuration;
    private int WinnerNum;
    private Fighter player1 = new Fighter(this);
    private Fighter player2 = new Fighter(this);
    private int cameraX;
    private int groundY;
    private long lastTime;
    private int uiPage;

    // Game state bit flags
    private int flags;

    private int clipWidth;
    private int clipHeight;
    /**
     * Stage width in pixels and also the numerator of the world-to-screen scale. For example,
     * worldX 500 with scaleNum 320 and scaleDen 1000 gives x = 160.
     */
    private int scaleNum;
    private int stageHeight;
    private int scaleDen;

    private boolean stateChanged;
    /**
     * Clip x, y, width and height saved by blitBuffer() so the clip can be put back after the
     * stage copy.
     */
    private int[] savedClip = new int[4];
    /**
     * One-shot request to black out the whole screen before the next message box.
     */
    private boolean clear;

    private String[] gameText;

/**
 * Keeps a fighter's frame inside world x 0..scaleDen. Does nothing while flag 0x200 is set or on
 * frame 0 of state 4.
 */
private void clampSpriteY(Fighter li) {
    if ((flags & 0x200) != 0) {
        return;
    }

    if (li.state == 4 && li.stateFrame == 0) {
        return;
    } else {
        int frameW = fighterOffsets[li.frameIndex][0];
        int overflow;

        // Right overflow example: worldX 950, frame width 100 and scaleDen 1000 give overflow 50,
        // so worldX becomes 900.
        if ((overflow = (li.worldX + frameW) - scaleDen) > 0) {
            li.worldX -= overflow;

            // In states 5 to 8, when rising or grounded, not blocking, not thrown and the
            // partner's stateFrame is not negative, the partner is moved by the same amount so the
            // pair keeps its spacing.
            if ((li.state == 5 || li.state == 8 || li.state == 6 || li.state == 7) && (li.vel > 0 || li.height == 0) &&
                    !li.blocking && !li.thrown && li.partner.stateFrame >= 0) {
                li.partner.worldX -= overflow;
            }

        } else {
            int low;
            // Left overflow: worldX -20 gives low = -20, so worldX becomes 0 and the partner moves
            // +20.
            if ((low = li.worldX) < 0) {
                li.worldX -= low;

                if ((li.state == 5 || li.state == 8 || li.state == 6 || li.state == 7) && (li.vel > 0 || li.height == 0) &&
                        !li.blocking && !li.thrown && li.partner.stateFrame >= 0) {
                    li.partner.worldX -= low;
                }
            }
        }
    }
}

private void drawMessageBox(int color) {

    if (clear) {
        setDrawColor(0, 0, 0, true);

        drawBox(0, 0, screenWidth, screenHeight);
        clear = false;
    }
    // Width grows 10 px per row. For example, boxRows 3 gives 4 * 10 + 30 = 70.
    int boxW = (boxRows + 1) * 10 + 10 + 20;
    int boxH = lineHeight + 10;
    drawPanel(centerX - boxW / 2, centerY - boxH / 2, boxW, boxH, color);
    drawTrimmed(gameText[0x1e] + "...", centerX, centerY - lineHeight / 2, fontId, 32);
    sleepDuration = 500;
    stateChanged = true;
    flushGraphics();
}

private void blitBuffer() {
    // While flag 0x1000 is set, the stage is copied only in phase 6.
    if ((flags & 0x1000) != 0 && phase != 6) {
        return;
    }

    // Only when flags is exactly 8 is the viewport changed around the copy and reset afterwards.
    if (flags == 8) {
        updateViewport(true);
    }

    if (needsRedraw) {
        drawBackgroundLayers();
    }

    Image backImage = backBuffer;
    int cameraXValue = cameraX;
    int groundValue = groundY;
    int w = scaleNum;
    int y = stageHeight;
    int h = 0;
    int x = y;
    int width = w;
    int height = groundValue;
    int widthValue = cameraXValue;
    Image image = backImage;
    FightCanvas canvas = this;

    // The clip is saved so the copy can be limited to the stage rectangle without confining later
    // drawing.
    canvas.savedClip[0] = canvas.graphics.getClipX();
    canvas.savedClip[1] = canvas.graphics.getClipY();
    canvas.savedClip[2] = canvas.graphics.getClipWidth();
    canvas.savedClip[3] = canvas.graphics.getClipHeight();
    canvas.graphics.clipRect(widthValue, height, width, x);
    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    canvas.graphics.drawImage(image, widthValue, height, 20);
    // Restore clip

    
    canvas.graphics.setClip(canvas.savedClip[0], canvas.savedClip[1], canvas.savedClip[2], canvas.savedClip[3]);
    if (flags == 8) {
        resetViewport();
    }
}

private void drawBackgroundLayers() {
    // extraW and extraH are how far the stage exceeds 256 x 192. For example, scaleNum 320 gives
    // extraW 64. Layout rows use them to keep edge pieces attached to the larger stage.
    int extraW = scaleNum - 0x100;
    int extraH = stageHeight - 0xc0;
    // graphics is swapped for the buffer's Graphics so all helpers draw into backBuffer, then
    // swapped back at the end.
    Graphics savedGraphics = graphics;

    graphics = bufferGraphics;
    drawingToBuffer = true;

    setDrawColor(16, 16, 16, true);
    drawBox(0, 0, scaleNum, stageHeight);
    short shape;{
        // At most 79 layout rows are read; a shape of -1 in column 0 ends the list early.
        for (int idx = 0; idx < 79 && (shape = player2.layout[idx][0]) != -1; idx++) {
            
                // 0xff is a full-width colour band. A row at y 0 is stretched by extraH; any other
                // row is moved down by extraH.
                if (player2.spriteBoxes[shape][0] == 0xff) {
                setDrawColor(player2.spriteBoxes[shape][1], player2.spriteBoxes[shape][2], player2.spriteBoxes[shape][3], true);
                if (player2.layout[idx][1] == 0) {
                    drawBox(0, 0 + player2.layout[idx][1], scaleNum, player2.layout[idx][2] + extraH);

                } else {
                    drawBox(0, 0 + player2.layout[idx][1] + extraH, scaleNum, player2.layout[idx][2]);
                }
            } else if (player2.spriteBoxes[shape][0] == 0xfe) {

                int offX = 0;
                int offY = 0;
                int ext = player2.layout[idx][4];

                // Column 5 anchors the piece. 0 moves it down by extraH, 1 down and right, 2
                // leaves it, 3 down and half right, 4 half right only, and 5 stretches its height
                // by extraH.
                if (player2.layout[idx][5] == 0) {
                    offY = extraH;
                } else if (player2.layout[idx][5] == 1) {
                    offX = extraW;
                    offY = extraH;

                } else if (player2.layout[idx][5] == 2) {

                } else if (player2.layout[idx][5] == 3) {
                    offX = 0 + extraW / 2;
                    offY = extraH;

                } else if (player2.layout[idx][5] == 4) {
                    offX = 0 + extraW / 2;

                } else if (player2.layout[idx][5] == 5) {
                    ext += extraH;
                }

                setDrawColor(player2.spriteBoxes[shape][1], player2.spriteBoxes[shape][2], player2.spriteBoxes[shape][3], true);
                drawBox(offX + player2.layout[idx][1], offY + player2.layout[idx][2], player2.layout[idx][3], ext);
            } else
            {
                int flagBit;

                // Because 0xfe is at least 1, a 0xfe in column 4 with a count in column 3 takes
                // the full-tile branch. flagBit therefore reaches only the single-sprite draw.
                if (player2.layout[idx][4] == 0xfe) {
                    flagBit = 1;
                } else {
                    flagBit = 0;
                }
                if (player2.layout[idx][3] >= 1 && player2.layout[idx][4] >= 1) {
                    int offY = 0 + player2.layout[idx][2] + player2.spriteBoxes[shape][3] + extraH;
                    // Tiles from the row's bottom edge upward until past the top. The last tile
                    // may start above 0. For example, y 100, tile height 32 and extraH 0 draw at
                    // 100, 68, 36, 4 and -28. A tile height of 0 or less never ends this loop.
                    while (offY > 0) {
                        int offX = 0 + player2.layout[idx][1];

                        offY -= player2.spriteBoxes[shape][3];

                        for (; offX < scaleNum; offX += player2.spriteBoxes[shape][2]) {
                            drawSprite(11, offX, offY, player2.spriteBoxes[shape][2], player2.spriteBoxes[shape][3], player2.spriteBoxes[shape][0],
                                    player2.spriteBoxes[shape][1], 0);
                        }
                    }
                } else if (player2.layout[idx][3] >= 1) {
                    int offX = 0 + player2.layout[idx][1];
                    int offY = 0;

                    if (player2.layout[idx][5] == 0) {
                        offY = extraH;
                    } else if (player2.layout[idx][5] == 1) {
                        offX += extraW;
                        offY = extraH;

                    } else if (player2.layout[idx][5] == 2) {

                    } else if (player2.layout[idx][5] == 3) {
                        offX += extraW / 2;
                        offY = extraH;
                    }

                    // A count of 1 repeats the tile to the right edge; larger counts draw exactly
                    // that many tiles.
                    if (player2.layout[idx][3] == 1) {
                        for (; offX < scaleNum; offX += player2.spriteBoxes[shape][2]) {
                            drawSprite(11, offX, offY + player2.layout[idx][2], player2.spriteBoxes[shape][2], player2.spriteBoxes[shape][3],
                                    player2.spriteBoxes[shape][0], player2.spriteBoxes[shape][1], 0);
                        }
                    } else {

                        for (int n = 0; n < player2.layout[idx][3]; n++) {
                            drawSprite(11, offX, offY + player2.layout[idx][2], player2.spriteBoxes[shape][2], player2.spriteBoxes[shape][3], player2.spriteBoxes[shape][0],
                                    player2.spriteBoxes[shape][1], 0);

                            offX += player2.spriteBoxes[shape][2];
                        }
                    }
                } else if (player2.layout[idx][4] >= 1 && player2.layout[idx][4] != 0xfe) {
                    int offX = 0;
                    int offY = 0 + player2.layout[idx][2] + player2.spriteBoxes[shape][3];

                    if (player2.layout[idx][5] == 0) {
                        offY += extraH;
                    } else if (player2.layout[idx][5] == 1) {
                        offX = extraW;
                        offY += extraH;
                    } else if (player2.layout[idx][5] == 2) {

                    } else if (player2.layout[idx][5] == 3) {
                        offX = 0 + extraW / 2;
                        offY += extraH;

                    }
                    while (offY > 0) {
                        offY -= player2.spriteBoxes[shape][3];
                        drawSprite(11, offX + player2.layout[idx][1], offY, player2.spriteBoxes[shape][2], player2.spriteBoxes[shape][3],
                                player2.spriteBoxes[shape][0], player2.spriteBoxes[shape][1], 0);
                    }
                } else {
                    int offX = 0;
                    int offY = 0;

                    if (player2.layout[idx][5] == 0) {
                        offY = extraH;
                    } else if (player2.layout[idx][5] == 1) {
                        offX = extraW;
                        offY = extraH;

                    } else if (player2.layout[idx][5] == 2) {

                    } else if (player2.layout[idx][5] == 3) {
                        offX = 0 + extraW / 2;
                        offY = extraH;

                    } else {

                        if (player2.layout[idx][5] == 4) {
                            offX = 0 + extraW / 2;

                        }
                    }

                    drawSprite(11, offX + player2.layout[idx][1], offY + player2.layout[idx][2], player2.spriteBoxes[shape][2], player2.spriteBoxes[shape][3],
                            player2.spriteBoxes[shape][0], player2.spriteBoxes[shape][1], 0 | flagBit);
                }
            }
        }
    }
    graphics = savedGraphics;
    drawingToBuffer = false;
    needsRedraw = false;
}

private void updateCamera(Fighter li) {
    if ((flags & 0x200) != 0) {
        return;
    }
    else if (flags != 1153 && li.state == 7) {
        return;
    }
    else if (screenWidth >= scaleNum) {
    // Stage narrower than the screen: it is centred. Shift binds looser than minus, so screen 240
    // and stage 200 give 20.
    cameraX = screenWidth - scaleNum >> 1;
    }
    else {
        // Scrolls just enough to show the whole frame, then holds cameraX within screenWidth -
        // scaleNum..0. For example, screen 240 and stage 320 give -80..0.
        int rightEdge;
        if ((rightEdge = cameraX + li.screenX + frameData[li.frameIndex][2] - screenWidth) > 0) {
            cameraX -= rightEdge;
        }
        int leftEdge;
        if ((leftEdge = li.screenX + cameraX) < 0) {
            cameraX -= leftEdge;
        }
        if (screenWidth - cameraX >= scaleNum) {
            cameraX = screenWidth - scaleNum;
        }
        if (cameraX > 0) {
            cameraX = 0;
        }
    }
}

private void updateSpritePosition(Fighter li) {
    // height is fixed point. 65536 lifts the sprite 90 px above the ground line.
    li.screenY = groundY + stageHeight - 10 - (li.height * 90 >> 16);
    li.screenX = li.worldX * scaleNum / scaleDen;
    li.shadow.screenX = li.shadow.worldX * scaleNum / scaleDen;

    for (int trail = 0; trail < 3; trail++) {
        // Trails with kind 127 or more, or not yet past lastTime, keep their old screenY.
        if (li.trails[trail].kind < 127 && currentTime > li.trails[trail].lastTime) {
            li.trails[trail].screenY = groundY + stageHeight - 10 - (li.trails[trail].height * 90 >> 16);
        }
    }
    // The marker is re-projected only when marked dirty, and the flag is then cleared.
    if (li.marker.dirty) {
        li.marker.screenY = groundY + stageHeight - 10 - (li.marker.height * 90 >> 16);
        li.marker.screenX = li.marker.worldX * scaleNum / scaleDen;
        li.marker.dirty = false;
    }
}

private void clearScreen() {
    setDrawColor(0, 0, 0, true);
    drawBox(0, 0, clipWidth, clipHeight);

    if ((flags & 0x100) != 0) {
        updateViewport(true);
    }
}

private void drawEffects() {

    for (int i1 = 0; i1 < 20; i1++) {
        if (effects[i1].type != 0) {

            if (!paused) {
                switch (effects[i1].type) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Motion runs only once more than 250 ms separate currentTime from
                        // lastTime. Animation and drawing still happen before that.
                        if (currentTime - lastTime > 250L) {
                            effects[i1].x += (int)(effects[i1].vx * elapsedMs / 1000L);
                            // Gravity of 200 * 1024 units/s². A 50 ms step takes 10240 off vy.
                            effects[i1].vy -= (int)(elapsedMs * (long)200 * 1024L / 1000L);
                            effects[i1].y += (int)(effects[i1].vy * elapsedMs / 1000L);
                        }
                        // Below -50 * 256 (-12800) the effect frees its slot but is still drawn
                        // this pass.
                        if (effects[i1].y < -50 * 256) {
                            effects[i1].type = 0;
                        }

                        break;
                    default:
                        break;
                }

                effects[i1].frameTimer += elapsedMs;

                if (effects[i1].frameTimer > effects[i1].frameDuration) {
                    effects[i1].frame++;

                    if (effects[i1].frame >= effects[i1].frameCount) {
                        effects[i1].frame = 0;
                    }
                    // Leftover time is dropped on each frame change rather than carried over.
                    effects[i1].frameTimer = 0L;
                }
            }

            int sx = (cameraX + (effects[i1].x * scaleNum / scaleDen));
            int sy = (groundY + stageHeight - 10 - (effects[i1].y * 90 >> 16));
            short frameIdx = effects[i1].frames[effects[i1].frame];

            short srcW = effects[i1].sprites[frameIdx][2];
            short srcH = effects[i1].sprites[frameIdx][3];
            short srcX = effects[i1].sprites[frameIdx][0];
            short srcY = effects[i1].sprites[frameIdx][1];

            drawSprite(effects[i1].kind, sx, sy, srcW, srcH, srcX, srcY, 0);
        }
    }
}

private void drawEnemies() {
    int offsetX = (scaleNum - 256) / 2;

    for (int slot = 0; slot < 10; slot++) {
        if (effects2[slot].active) {
            // Enemies move only with flag 0x400, lastTime 0 and not paused. Otherwise they are
            // drawn where they stand.
            if ((flags & 0x400) != 0 && lastTime == 0L && !paused) {
                if (currentTime - lastTime > 250L) {
                    effects2[slot].x += (int)(effects2[slot].vx * elapsedMs / 1000L);
                }
                // (width << 16) / 256 is the sprite width times 256. For example, width 24 gives
                // 6144.
                if (effects2[slot].x + (spriteFrames[0][2] << 16) / 256 < 0 || effects2[slot].x > scaleDen) {
                    effects2[slot].active = false;
                    continue;
                } else if (effects2[slot].landed) {
                    if (currentTime - lastTime > 250L) {
                        effects2[slot].vy -= (int)(elapsedMs * (long)200 * 1024L / 1000L);
                        effects2[slot].y += (int)(effects2[slot].vy * elapsedMs / 1000L);
                        effects2[slot].fallTime += elapsedMs;
                    }
                    // After 500 ms of falling, the first bounce count gives one upward kick.
                    if (effects2[slot].bounces == 0 && effects2[slot].fallTime > 500L) {
                        effects2[slot].vy = 25 * 1024 * 4;
                        effects2[slot].bounces++;
                        // Halve vx when the random bit is clear
                        if ((nextRandomByte() & 1) == 0) {
                            effects2[slot].vx /= 2;
                        }
                    }
                    // The timed kick and ground bounces share the bounces counter, so only two
                    // bounce-ups happen in all. After that the enemy stays at y 0. A vx of 0 is
                    // turned into leftward motion.
                    if (effects2[slot].y < 0) {
                        effects2[slot].y = 0;
                        // Bounce off the ground while fewer than 2 bounces were made
                        if (effects2[slot].bounces < 2) {
                            effects2[slot].bounces++;
                            // Reverse horizontal direction when the two random bits are clear
                            if ((nextRandomByte() & 3) == 0) {
                                effects2[slot].vx = -effects2[slot].vx;
                            }
                            // Reset vy and set vx to a fixed magnitude keeping its direction
                            effects2[slot].vy =  75 * 1024;
                            if (effects2[slot].vx > 0) {
                                effects2[slot].vx = 31 * 256;
                            } else {
                                effects2[slot].vx = -(31 * 256);
                            }
                        }
                    }
                }
            }

            // Sets landed once a quarter of the sprite (moving right) or three quarters (moving
            // left) crosses its screen threshold. offsetX centres the 256-wide base layout.
            if (!effects2[slot].landed && (effects2[slot].vx > 0 && effects2[slot].x + (spriteFrames[0][2] << 16) / 256 / 4 > (offsetX + 98 << 16) / 256 - cameraX || effects2[slot].vx < 0 && effects2[slot].x + 3 * ((spriteFrames[0][2] << 16) / 256) / 4 < (offsetX + 158 << 16) / 256 - cameraX)) {
                effects2[slot].landed = true;
            }

            int sx = cameraX + effects2[slot].x * scaleNum / scaleDen;
            // The sprite's bottom edge sits on the ground line, using frame 0's height.
            int sy = groundY + stageHeight - 10 - (effects2[slot].y * 90 >> 16) - spriteFrames[0][3];
            short shape;
            if (effects2[slot].vx > 0) {
                shape = attackPattern[effects2[slot].frame];
            } else {
                shape = colOffsets[effects2[slot].frame];
            }
            if ((flags & 0x400) != 0 && lastTime == 0L && !paused) {
                effects2[slot].frameTimer += elapsedMs;
            }
            // The frame changes every 300 ms and wraps at 4, matching the length of both pattern
            // arrays.
            if (effects2[slot].frameTimer > 300L) {
                effects2[slot].frame++;
                if (effects2[slot].frame >= 4) {
                    effects2[slot].frame = 0;
                }
                effects2[slot].frameTimer = 0L;
            }

            short srcX = spriteFrames[shape][0], srcY = spriteFrames[shape][1];
            drawSprite(10, sx, sy, spriteFrames[shape][2], spriteFrames[shape][3], srcX, srcY, 0);
        }
    }
}

// Draws the parts chosen from the combo meters at player 2's position, in cornerTiles order.
// When only parts 0-2 remain and player 1 is in the air, player 1 is put into state 2.
private void drawCharacter() {

    for (int i = 0; i < 18; i++) {
        comboMeter.active[i] = false;
    }

    // Each meter below 45 shows the first part of its pair, 45 to 89 the second, and 90 or more
    // neither. For example, meterA 50 shows part 4.
    if (comboMeter.meterA < 45) {
        comboMeter.active[3] = true;
    } else if (comboMeter.meterA < 90) {
        comboMeter.active[4] = true;
    }

    if (comboMeter.meterB < 45) {
        comboMeter.active[5] = true;
    } else if (comboMeter.meterB < 90) {
        comboMeter.active[6] = true;
    }

    if (comboMeter.meterD < 45) {
        comboMeter.active[9] = true;
    } else if (comboMeter.meterD < 90) {
        comboMeter.active[10] = true;
    }

    if (comboMeter.meterC < 45) {
        comboMeter.active[7] = true;
    } else if (comboMeter.meterC < 90) {
        comboMeter.active[8] = true;
    }

    int p2x = player2.worldX * scaleNum / scaleDen;
    int p2y = groundY + stageHeight - 10 - (player2.height * 90 >> 16);

    short frameId;

    
    int zero = 0;
    // All parts hang from a top line set by part 3's height.
    int baseY = p2y - frameTable[3][3];

    for (int k = 0; k < 11; k++) {
        frameId = cornerTiles[k];

        if (comboMeter.active[frameId]) {
            drawSprite(10, cameraX + p2x + frameTable[frameId][4], baseY + frameTable[frameId][5], frameTable[frameId][2],
                    frameTable[frameId][3], frameTable[frameId][0], frameTable[frameId][1], 0);
        }
    }

    // Parts 0 to 2 are never set above, so allLowParts is true exactly when all four meters are 90
    // or more.
    allLowParts = true;

    for (int k = 0; k < 11; k++) {
        if (comboMeter.active[k] && k != 0 && k != 1 && k != 2) {
            allLowParts = false;
        }
    }

    if (player1.height > 0 && allLowParts && player1.state != 2) {
        // The direct assignments after setState() decide the final state, stateFrame and vel.
        setState(player1, (byte)20);
        player1.landed = false;
        player1.attacked = false;
        player1.state = 2;
        player1.stateFrame = 0;
        player1.vel = -1000;
    }
}

private void drawAltPlayerParts() {

    int shift = 0;
    int zeroA = 0;
    int zeroB = 0;

    // Part 0 keeps its previous value here and is drawn without shake.
    for (int i = 0; i < 18; i++) {
        if (i != 0) {
            comboMeter.active[i] = false;
        }
    }
    if (comboMeter.meterA < 40) {
        comboMeter.active[16] = true;
        comboMeter.active[15] = true;
    } else {
        comboMeter.active[7] = true;
        comboMeter.active[15] = true;
    }

    if (comboMeter.meterB < 40) {
        comboMeter.active[17] = true;
    } else {
        comboMeter.active[9] = true;
    }
    // A meterC of 40 or more removes parts 7, 9 and 15 chosen from meterA and meterB.
    if (comboMeter.meterC >= 40) {
        comboMeter.active[7] = false;
        comboMeter.active[9] = false;
        comboMeter.active[15] = false;
    }

    // meterC picks parts in bands of 40. At 240 or more it adds none.
    if (comboMeter.meterC < 40) {
        comboMeter.active[14] = true;
    } else if (comboMeter.meterC < 80) {
        comboMeter.active[14] = true;
        comboMeter.active[8] = true;
        comboMeter.active[10] = true;
        comboMeter.active[1] = true;
    } else if (comboMeter.meterC < 120) {
        comboMeter.active[3] = true;
        comboMeter.active[2] = true;
    } else if (comboMeter.meterC < 160) {
        comboMeter.active[4] = true;
    } else if (comboMeter.meterC < 200) {
        comboMeter.active[5] = true;
    } else if (comboMeter.meterC < 240) {
        comboMeter.active[6] = true;
    }

    int p2x = player2.worldX * scaleNum / scaleDen;
    int p2y = groundY + stageHeight - 10 - (player2.height * 90 >> 16);

    
    int zeroC = 0;
    int baseY = p2y - hitboxTable[0][3];

    // Shake offset rises and falls over the 500 ms timer
    if (comboMeter.timer > 0L) {
        long t;
            // t folds at 250 ms, so the shake rises then falls back.
            if ((t = 500L - comboMeter.timer) > 250L) {
                t = 500L - t;
            }
            // t * 8 / 1000 peaks at 2 px. For example, timer 300 gives t = 200 and shift 1.
            shift = (int)((t << 3) / 1000L);
            comboMeter.timer -= elapsedMs;
    }
    for (int i = 0; i < 18; i++) {
        if (comboMeter.active[i]) {
            int dx;
            int dy;
            if (i != 0) {
                dy = (int)shift;
                if (comboMeter.reverse) {
                    dx = -(int)shift;
                } else {
                    dx = (int)shift;
                }
            } else {
                dy = 0;
                dx = 0;
            }

            drawSprite(10, cameraX + p2x + hitboxTable[i][4] + dx, baseY + hitboxTable[i][5] + dy, hitboxTable[i][2],
                    hitboxTable[i][3], hitboxTable[i][0], hitboxTable[i][1], 0);
        }
    }
}

}
