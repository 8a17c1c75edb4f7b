import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
    private static String version = "v1.0.1";
    private static short[][] indexGroups;
    private static short[] firstIndexGroup = {1, 2, 3, 4};
    private static short[] secondIndexGroup = {0, 5, 6, 7};
    private static short[] thirdIndexGroup = {8, 9};
    private static short[][] secondaryGroups;
    private static short[][] tertiaryGroups;
    private static int baseSpacing = 20;
    private static int baseMargin = 12;
    // column and row of each roster cell
    private static int[][] animPairs = {{1, 0}, {1, 1}, {2, 0}, {2, 1}, {3, 0}, {3, 1}, {4, 0}, {4, 1}, {0, 1}, {5, 1},
            {0, 2}, {5, 2}, {4, 2}, {1, 2}, {2, 2}, {3, 2}};
    private static byte[] optionValues = {5, 8, 7};
    private static byte[] optionFlags = {0, 1, 1};
    /**
     * Per slot, the x and y of its marker relative to the banner origin (cx, cy).
     */
    private static short[][] moveTable = {{140, 6}, {48, 2}, {120, 0}, {144, 27}, {6, 37}, {92, 0}, {24, 26}, {78, 31},
            {6, 0}, {60, 42}, {101, 26}, {101, 26}, {72, 11}, {6, 17}, {122, 42}, {44, 21}};
    /**
     * Per slot, the row of its 11 px marker in sprite sheet 2.
     */
    private static byte[] animOrder = {3, 4, 3, 2, 5, 0, 4, 1, 4, 7, 6, 6, 8, 9, 10, 11};
    private static char[][] fighterNames;
    private static int[][] fighterOffsets;
    private static int[][] animTimes;
    private static int[][] attackData;
    private static short[] auxTable;
    private Graphics graphics;
    /**
     * Maps a roster cell to the fighter slot shown there, with -1 marking an empty cell.
     * releasedKeys holds the reverse, slot to cell, which is why p1 and p2 come from
     * releasedKeys[slot] and are turned back into slots through pressedKeys.
     */
    private int[] pressedKeys = new int[16];
    private int[] releasedKeys = new int[16];
    private int stepCounter;
    private boolean gameOver;
    private int gameMode;
    private boolean[] buttonHeld = new boolean[3];
    private boolean paused2;
    private byte phase;
    private byte fontId;
    private byte lineHeight;
    private int screenWidth;
    private int centerX;
    private int clipHeight2;
    private int centerY;
    private long currentTime;
    private long elapsedMs;
    private long blinkStart;
    /**
     * Both arrays are indexed by fighter slot 0..15.
     */
    private boolean[] clearedStages;
    private boolean[] blockEnabled;
    private int selectedIndex;
    private Fighter player1 = new Fighter(this);
    private Fighter player2 = new Fighter(this);
    private int groundY;
    private int flags;
    private int menuPage;
    private int clipWidth;
    private int clipHeight;
    private int stageHeight;
    private int scrollOffset;
    private boolean actionPressed;
    private boolean altActionPressed;
    private boolean gameStarted;
    private int bestScore;
    private int score;
    private String[] gameText;
    private long bonusTime;

    /**
     * Returns linear * elapsedMs / 64, clamped to 1 .. 65536 / quadratic + 1. Example: linear 80
     * and 40 ms give 3200 >> 6 = 50. quadratic must not be zero. The product is a long before the
     * cast.
     */
    private int scaleByTime(int linear, int quadratic) {
        int sec = (int) (linear * elapsedMs >> 6);
        int limit = 65536 / quadratic + 1;
        if (1 > sec) {
            return 1;
        }
        if (sec > limit) {
            return limit;
        }
        return sec;
    }

    private int countRemaining() {
        // In this state the count is fixed at 8, whatever the slot arrays hold.
        if (gameOver && phase == 2) {
            return 8;
        }
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if (blockEnabled[i] && !clearedStages[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Slots 8 to 11 are taken in order only after every enabled slot outside that range is
     * cleared. Until then a random uncleared slot outside 8..11 is picked and false is returned.
     * Returns true when a slot from 8 to 11 is set. Slot 11 is the fallback whatever its enabled
     * or cleared state.
     */
    private boolean chooseNextFoe() {
        player2.cpu = 1;
        boolean regularDone = true;
        for (int i = 0; i < 16; i++) {
            if (blockEnabled[i] && !clearedStages[i] && (i < 8 || i > 11)) {
                regularDone = false;
            }
        }
        int bossStage;
        if (!regularDone) {
            bossStage = 12; // pick a random regular opponent below
        } else if (blockEnabled[8] && !clearedStages[8]) {
            bossStage = 13;
        } else if (blockEnabled[9] && !clearedStages[9]) {
            bossStage = 14;
        } else if (blockEnabled[10] && !clearedStages[10]) {
            bossStage = 15;
        } else {
            bossStage = 16;
        }
        if (bossStage == 12) {
            int candidate;
            // This cannot spin forever, because regularDone is false only when some enabled,
            // uncleared slot outside 8..11 exists.
            do {
                candidate = nextRandomByte() % 16;
            } while (!blockEnabled[candidate] || clearedStages[candidate]
                    || candidate >= 8 && candidate <= 11);
            player2.slot = (byte) candidate;
            return false;
        }

        // fall back to the first boss not yet cleared
        if (blockEnabled[8] && !clearedStages[8]) {
            player2.slot = 8;
        } else if (blockEnabled[9] && !clearedStages[9]) {
            player2.slot = 9;
        } else if (blockEnabled[10] && !clearedStages[10]) {
            player2.slot = 10;
        } else {
            player2.slot = 11;
        }
        return true;
    }

    private void updateFight() {
        if (flags == 0x18 || flags == 0x116 || flags == 0x13
                || flags == 0x114 || flags == 0x27) {
            setPendingSlots((byte) -1, (byte) 1);
        } else {
            setPendingSlots((byte) 0, (byte) 1);
        }
        // Reset on every call, and set again only outside gameOver when an unlock threshold is
        // met.
        gameMode = 0;
        if (!gameOver) {
            int pressed = 0;
            for (int i = 0; i < 16; i++) {
                if (blockEnabled[i]) {
                    pressed++;
                }
            }
            // done counts enabled slots already cleared. The thresholds 3, 6 and 9 are tested
            // lowest first, so a lower unlock whose buttonHeld entry is false wins over a higher
            // one in the same pass.
            int done = pressed - countRemaining();
            if (flags != 0x18 && flags != 0x116 && flags != 0x11 && flags != 0x115) {
                if (done >= 3 && !buttonHeld[0]) {
                    gameMode = 3;
                } else if (done >= 6 && !buttonHeld[1]) {
                    gameMode = 2;
                } else if (done >= 9 && !buttonHeld[2]) {
                    gameMode = 1;
                }
            }

            if (gameMode != 0) {
                changeState((byte) 2, 0x1007);
            }
        }
        int p1 = 0;
        int p2 = -1;
        int i;
        boolean advance = isKeyHeld(13) || isKeyHeld(18) || isKeyHeld(6);
        if (isKeyHeld(19)) {
            // Backing out during the win display (flags 24 or 278) still records the current foe
            // as cleared and saves.
            if ((!gameOver && (flags == 0x18 || flags == 0x116))) {
                clearedStages[player2.slot] = true;
                saveGame();
            }
            changeState((byte) 1, 0x19);
            return;
        }
        switch (flags) {
            case 0x11: {
                // the cursor skips roster cells that hold no fighter
                if (isKeyHeld(5)) {
                    // Each direction below walks a fixed cycle of the 16 cells and repeats until
                    // it reaches a cell whose pressedKeys entry is not -1. At least one filled
                    // cell must lie on that cycle, or this loop never ends.
                    do {
                        switch (selectedIndex) {
                            case 0:
                                selectedIndex = 6;
                                break;

                            case 1:
                                selectedIndex = 8;
                                break;

                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                selectedIndex -= 2;
                                break;

                            case 8:
                                selectedIndex = 9;
                                break;

                            case 9:
                                selectedIndex = 7;
                                break;

                            case 10:
                                selectedIndex = 11;
                                break;

                            case 11:
                                selectedIndex = 12;
                                break;

                            case 12:
                                selectedIndex = 15;
                                break;

                            case 13:
                                selectedIndex = 10;
                                break;

                            case 14:
                                selectedIndex = 13;
                                break;

                            case 15:
                                selectedIndex = 14;
                                break;

                            default:
                                break;
                        }
                    } while (pressedKeys[selectedIndex] == -1);
                } else if (isKeyHeld(7)) {
                    do {
                        switch (selectedIndex) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                selectedIndex += 2;
                                break;

                            case 6:
                                selectedIndex = 0;
                                break;

                            case 7:
                                selectedIndex = 9;
                                break;

                            case 8:
                                selectedIndex = 1;
                                break;

                            case 9:
                                selectedIndex = 8;
                                break;

                            case 10:
                                selectedIndex = 13;
                                break;

                            case 11:
                                selectedIndex = 10;
                                break;

                            case 12:
                                selectedIndex = 11;
                                break;

                            case 15:
                                selectedIndex = 12;
                                break;

                            case 13:
                            case 14:
                                selectedIndex++;
                                break;

                            default:
                                break;
                        }
                    } while (pressedKeys[selectedIndex] == -1);
                } else if (isKeyHeld(3)) {
                    do {
                        switch (selectedIndex) {
                            case 0:
                                selectedIndex = 13;
                                break;

                            case 1:
                            case 3:
                            case 5:
                            case 7:
                                selectedIndex--;
                                break;

                            case 2:
                                selectedIndex = 14;
                                break;

                            case 4:
                                selectedIndex = 15;
                                break;

                            case 6:
                                selectedIndex = 12;
                                break;

                            case 8:
                                selectedIndex = 10;
                                break;

                            case 9:
                                selectedIndex = 11;
                                break;

                            case 10:
                                selectedIndex = 8;
                                break;

                            case 11:
                                selectedIndex = 9;
                                break;

                            case 12:
                                selectedIndex = 7;
                                break;

                            case 13:
                                selectedIndex = 1;
                                break;

                            case 14:
                                selectedIndex = 3;
                                break;

                            case 15:
                                selectedIndex = 5;
                                break;

                            default:
                                break;
                        }
                    } while (pressedKeys[selectedIndex] == -1);
                } else if (isKeyHeld(9)) {
                    do {
                        switch (selectedIndex) {
                            case 0:
                            case 2:
                            case 4:
                            case 6:
                                selectedIndex++;
                                break;

                            case 1:
                                selectedIndex = 13;
                                break;

                            case 3:
                                selectedIndex = 14;
                                break;

                            case 5:
                                selectedIndex = 15;
                                break;

                            case 7:
                                selectedIndex = 12;
                                break;

                            case 8:
                                selectedIndex = 10;
                                break;

                            case 9:
                                selectedIndex = 11;
                                break;

                            case 10:
                                selectedIndex = 8;
                                break;

                            case 11:
                                selectedIndex = 9;
                                break;

                            case 12:
                                selectedIndex = 6;
                                break;

                            case 13:
                                selectedIndex = 0;
                                break;

                            case 14:
                                selectedIndex = 2;
                                break;

                            case 15:
                                selectedIndex = 4;
                                break;

                            default:
                                break;
                        }
                    } while (pressedKeys[selectedIndex] == -1);
                } else if (advance && blockEnabled[pressedKeys[selectedIndex]]) {
                    // With gameOver set, two picks are taken in turn. The first fills player1 and
                    // puts the cursor back on cell 0; the second fills player2. A slot of -1 means
                    // not yet picked.
                    if (gameOver) {
                        if (player1.slot == -1) {
                            player1.slot = (byte) pressedKeys[selectedIndex];
                            player1.cpu = 0;
                            selectedIndex = 0;
                            return;
                        }

                        player2.slot = (byte) pressedKeys[selectedIndex];
                        player2.cpu = 1;
                        flags = 19;

                    } else {
                        player1.slot = (byte) pressedKeys[selectedIndex];
                        player1.cpu = 0;
                        // On menuPage 1 no foe is chosen here, so player2.slot keeps its earlier
                        // value. Flags 39 is used only when chooseNextFoe placed a slot from 8 to
                        // 11.
                        if (menuPage == 1) {
                            flags = 19;
                        } else if (!chooseNextFoe()) {
                            flags = 19;
                        } else {
                            flags = 39;
                        }
                    }
                    blinkStart = bonusTime;
                    return;
                }
                if (gameOver) {
                    if (player1.slot == -1) {
                        p1 = selectedIndex;
                        player2.slot = -1;
                        break;
                    }
                    p1 = releasedKeys[player1.slot];
                    if (player2.slot == -1) {
                        p2 = selectedIndex;
                        break;
                    }
                    p2 = releasedKeys[player2.slot];
                    break;
                }
                p1 = selectedIndex;
                p2 = -1;
                break;
            }
            case 19: {
                // After one second the scrolling screen (276) starts at offset 0 with both action
                // flags cleared.
                if (bonusTime - blinkStart > 1000L) {
                    score = bestScore;
                    flags = 276;
                    scrollOffset = 0;
                    actionPressed = false;
                    altActionPressed = false;
                    return;
                }
                p1 = releasedKeys[player1.slot];
                p2 = releasedKeys[player2.slot];
                break;
            }
            case 24: {
                long t = bonusTime - blinkStart;
                // Timeline from blinkStart: under 3 s the foe marker is shown for 200 ms of every
                // 400 ms. From 3 s it is hidden, and without gameOver the stage is marked cleared.
                // Past 5 s the clear is saved and the next foe chosen. With gameOver set only the
                // timer restarts, so the sequence repeats.
                if (t > 5000L) {
                    if (!gameOver) {
                        clearedStages[player2.slot] = true;
                        saveGame();
                        if (!chooseNextFoe()) {
                            flags = 19;
                        } else {
                            flags = 39;
                        }
                    }
                    blinkStart = bonusTime;
                    return;
                }
                if (t > 3000L) {
                    if (!gameOver) {
                        if (!clearedStages[player2.slot]) {
                            clearedStages[player2.slot] = true;
                        }
                        p2 = -1;
                    }
                } else if (t % 400L < 200L) {
                    p2 = releasedKeys[player2.slot];
                } else {
                    p2 = -1;
                }
                p1 = releasedKeys[player1.slot];
                break;
            }
            case 39: {
                long t = bonusTime - blinkStart;
                // Shows the chosen slot from 8 to 11 for two seconds before the matchup screen
                // (19).
                if (t > 2000L) {
                    flags = 19;
                    blinkStart = bonusTime;
                    return;
                }
                p1 = releasedKeys[player1.slot];
                p2 = releasedKeys[player2.slot];
                break;
            }
            case 0x114: {
                if (actionPressed) {
                    setPendingSlots((byte) -1, (byte) -1);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, clipHeight2);
                    if (gameStarted) {
                        selectedIndex = 0;
                        flags = 296;
                        return;
                    }
                    changeState((byte) 2, 0x1007);
                    return;
                }
                // scrollOffset grows with elapsedMs while paused2 is false; see scaleByTime.
                if (!paused2) {
                    scrollOffset += scaleByTime(centerY, 1);
                }
                p1 = releasedKeys[player1.slot];
                p2 = releasedKeys[player2.slot];
                break;
            }
            case 0x115: {
                setPendingSlots((byte) 0, (byte) 1);
                if (actionPressed) {
                    flags = 17;
                    return;
                }
                if (!paused2) {
                    scrollOffset += scaleByTime(centerY, 1);
                }
                p1 = selectedIndex;
                p2 = -1;
                break;
            }
            case 0x116: {
                if (actionPressed) {
                    flags = 24;
                    blinkStart = bonusTime;
                } else if (!paused2) {
                    scrollOffset += scaleByTime(centerY, 1);
                }
                p1 = releasedKeys[player1.slot];
                p2 = releasedKeys[player2.slot];
                break;
            }
            case 296: {
                if (advance) {
                    gameStarted = false;
                    if (!gameOver) {
                        saveGame();
                    }
                    changeState((byte) 2, 0x1007);
                    return;
                }
                p2 = releasedKeys[player2.slot];
                p1 = releasedKeys[player1.slot];
                break;
            }
            case 307: {
                setPendingSlots((byte) -1, (byte) 1);
                if (actionPressed) {
                    flags = 19;
                    blinkStart = bonusTime;
                } else if (!paused2) {
                    scrollOffset += scaleByTime(centerY, 1);
                }
                p1 = releasedKeys[player1.slot];
                p2 = releasedKeys[player2.slot];
                break;
            }
            default:
                break;
        }
        // Every flags value with bit 0x100 (276, 277, 278, 296, 307) draws into a cleared viewport
        // that resetViewport undoes at the end. Both checks must stay in step.
        if ((flags & 0x100) != 0) {
            setDrawColor(0, 0, 0, true);
            drawBox(0, 0, clipWidth, clipHeight);
            updateViewport(false);
        }
        int adjust;
        // Extra vertical spacing on taller clips: 0 below 124 px, 2 below 160 px, 4 otherwise.
        if (clipHeight2 < 0x7c) {
            adjust = 0;
        } else if (clipHeight2 < 0xa0) {
            adjust = 2;
        } else {
            adjust = 4;
        }
        setDrawColor(0, 0, 120, true);
        drawBox(0, 0, clipWidth, clipHeight);
        int cx = centerX - 79;
        // The whole sum is halved, because + binds tighter than >>. With lineHeight 12 and adjust
        // 2: (147 + 12 + 6 + 4) >> 1 = 84, so cy = centerY - 84 before the next line halves it and
        // keeps it at least 8.
        int cy = centerY - (0x93 + lineHeight + 6 + adjust + adjust >> 1);
        cy = max(cy / 2, 8);
        drawSprite(1, cx, cy, 159, 57, 0, 0, 0);
        for (i = 0; i < 16; i++) {
            // Disabled slots are skipped, and slot 11 is drawn only while p1 or p2 equals 11.
            if (!blockEnabled[i] || (p1 != 11) && (p2 != 11) && i == 11) {
                continue;
            }
            int paletteY = 0;
            if ((p1 >= 0 && i == pressedKeys[p1]) || (p2 >= 0 && i == pressedKeys[p2])) {
                paletteY = 15; // highlight
            }
            int px = cx + moveTable[i][0];
            int py = cy + moveTable[i][1];
            int sy = animOrder[i] * 11;
            drawSprite(2, px, py, 15, 11, paletteY, sy, 0);
            // && binds tighter than ||. The overlay goes on every slot when no cell is selected;
            // otherwise it goes only on cleared slots other than the selected one, and never with
            // gameOver.
            if (p1 < 0 || clearedStages[i] && i != pressedKeys[p1] && !gameOver) {
                drawSprite(4, px + 1, py - 2, 13, 20, 0, 0, 0);
            }
        }

        if (p1 >= 0 && flags != 277 && flags != 17) {
            drawSprite(4, cx + moveTable[pressedKeys[p1]][0] - 4, cy + moveTable[pressedKeys[p1]][1] - 4 - 5 - 5, 24, 36, 13, 0, 0);
        }
        if (p2 >= 0 && flags == 39) {
            drawSprite(3, cx + moveTable[pressedKeys[p2]][0] - 4 + 1, cy + moveTable[pressedKeys[p2]][1] - 4 - 5, 19, 30, p2 * 19, 0, 0);
            setDrawColor(128, 128, 128, false);
            drawBox(cx + moveTable[pressedKeys[p2]][0] - 4, cy + moveTable[pressedKeys[p2]][1] - 5 - 5, 21, 32);
        }
        if (p2 != -1) {
            drawSprite(4, cx + moveTable[pressedKeys[p2]][0] - 4, cy + moveTable[pressedKeys[p2]][1] - 4 - 5 - 5, 24, 36, 61, 0, 0);
        }
        int minX = screenWidth;
        int maxX = 0;
        int count = 0;
        for (i = 0; i < 16; i++) {
            if (blockEnabled[i]) {
                count++;
            }
        }
        for (i = 0; i < count; i++) {
            if (animPairs[i][0] < minX) {
                minX = animPairs[i][0];
            }
            if (animPairs[i][0] > maxX) {
                maxX = animPairs[i][0];
            }
        }
        // minX cancels out, so the width is maxX + 1 columns. With all 16 slots enabled maxX is 5,
        // giving 6 columns of 21 px = 126 px. On a 176 px screen that makes x = (176 - 126) >> 1 =
        // 25.
        int barWidth = maxX + minX - minX + 1;
        int x = screenWidth - barWidth * 21 >> 1;
        int y = cy - 2;
        // The result is 2 * y + 58 with y at least 14. For example, cy = 40 gives y = 38, then 38
        // + 58 + 38 = 134.
        y += 58 + max(y, 14);
        setDrawColor(128, 128, 128, false);
        // Drawing stops at the first empty cell, so only the cells before it are shown.
        for (i = 0; i < 16; i++) {
            if (pressedKeys[i] == -1) {
                break;
            }
            int frameX = animPairs[i][0];
            int frameY = animPairs[i][1];
            // Cells are 21 px wide and 32 px tall (row << 5). drawBox frames one pixel outside the
            // 19 x 30 portrait.
            int offX = frameX * 21;
            int offY = frameY << 5;
            drawBox(x + offX - 1, y + offY - 1, 21, 32);
            int borderSprite = 0;
            // Cleared fighters away from the cursor, and disabled ones, use the second portrait
            // row (offset 30). This never happens with gameOver.
            if ((clearedStages[pressedKeys[i]] && i != p1 || !blockEnabled[pressedKeys[i]])
                    && !gameOver) {
                borderSprite = 30;
            }
            drawSprite(3, x + offX, y + offY, 19, 30, pressedKeys[i] * 19, borderSprite, 0);
        }
        // With gameOver set and player1 picked, or with no cursor, p2's name is shown. A disabled
        // slot under the cursor shows gameText[40] instead, 32 px higher.
        if (gameOver && player1.slot != -1 || p1 < 0) {
            if (p2 >= 0) {
                drawNullTerminated(fighterNames[pressedKeys[p2]], centerX, y + 96 + 1 + adjust, (short) fontId, 0x20);
            }
        } else if (blockEnabled[pressedKeys[p1]]) {
            drawNullTerminated(fighterNames[pressedKeys[p1]], centerX, y + 96 + 1 + adjust, (short) fontId, 0x20);
        } else {
            drawTrimmed(gameText[40], centerX, y + 64 + 1 + adjust, (short) fontId, 0x20);
        }
        if (p1 >= 0) {
            int frameX = animPairs[p1][0];
            int frameY = animPairs[p1][1];
            int offX = frameX * 21 - 1;
            int offY = (frameY << 5) - 5;
            int borderSprite = 0;
            // The p1 frame blinks every 100 ms in states 17 and 277. It stays on the alternate
            // frame (13 + 24) once player1 is picked with gameOver set.
            if ((flags == 17 || flags == 277)
                    && (bonusTime - blinkStart) % 200L < 100L
                    || gameOver && player1.slot != -1) {
                borderSprite = 24;
            }
            drawSprite(4, x + offX, y + offY, 24, 36, 13 + borderSprite, 0, 0);
        }

        if (p2 != -1) {
            int frameX = animPairs[p2][0];
            int frameY = animPairs[p2][1];
            int offX = frameX * 21 - 1;
            int offY = (frameY << 5) - 5;
            int borderSprite = 48;
            // The p2 frame (13 + 48) blinks to 13 + 24 only while player2 is still unpicked after
            // player1 is.
            if (gameOver && player1.slot != -1
                    && (bonusTime - blinkStart) % 200L < 100L
                    && player2.slot == -1) {
                borderSprite = 24;
            }
            drawSprite(4, x + offX, y + offY, 24, 36, 13 + borderSprite, 0, 0);
        }
        if ((flags & 0x100) != 0) {
            resetViewport();
        }

        if (flags == 296) {
            drawMenuItem(4);
        }
    }

    /**
     * Places target relative to source. When source faces the other way, dx is measured back from
     * fighterOffsets[slot][0]; x 50, width 30 and dx 10 give 70 instead of 60. The target's anchor
     * for its own facing is then subtracted. A negative dy leaves y as it was, and y never ends
     * below 0.
     */
    private static void placeFighter(Fighter source, Fighter target, int dx, int dy) {
        if (source.facing == 0) {
            target.x = source.x + dx;
        } else {
            target.x = source.x + fighterOffsets[source.slot][0] - dx;
        }
        if (target.facing == 0) {
            target.x -= animTimes[target.slot][0];
        } else {
            target.x -= animTimes[target.slot][1];
        }
        if (dy >= 0) {
            target.y = source.y + dy - animTimes[target.slot][2];
        }
        target.y = max(target.y, 0);
    }

    /**
     * Same placement as placeFighter, with the anchors taken from attackData.
     */
    private static void placeFighterBox(Fighter source, Fighter target, int dx, int dy) {
        if (source.facing == 0) {
            target.x = source.x + dx;
        } else {
            target.x = source.x + fighterOffsets[source.slot][0] - dx;
        }
        if (target.facing == 0) {
            target.x -= attackData[target.slot][0];
        } else {
            target.x -= attackData[target.slot][1];
        }
        if (dy >= 0) {
            target.y = source.y + dy - attackData[target.slot][2];
        }
        target.y = max(target.y, 0);
    }

    /**
     * Includes every state isKnockedDown accepts. State 20 is not included.
     */
    private static boolean isAirborne(Fighter f) {
        switch (f.state) {
        case 2:
        case 3:
        case 4:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            return true;
        default:
            return false;
        }
    }

    private static boolean isKnockedDown(Fighter f) {
        switch (f.state) {
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            return true;
        default:
            return false;
        }
    }

    /**
     * Three sparks are placed at the frame's horizontal centre, 20 px above groundY + stageHeight,
     * starting 0, 100 and 200 ms apart. The second and third are pushed 10 to 17 px to opposite
     * sides, mirrored by facing. f.sparks needs at least three entries.
     */
    private void spawnSparks(Fighter f) {
        f.sparks[0].frame = 0;
        f.sparks[0].startTime = currentTime;
        f.sparks[0].x = f.centerX + (f.frameBounds[0][2] >> 1);
        f.sparks[0].y = groundY + stageHeight - 10 - 10;
        f.sparks[0].sprite = 0x1c71;
        f.sparks[0].scale = 10000;

        f.sparks[1].frame = 0;
        f.sparks[1].startTime = currentTime + 100;
        f.sparks[1].x = f.centerX + (f.frameBounds[0][2] >> 1);
        if (f.facing == 0) {
            f.sparks[1].x -= 10 + (nextRandomByte() & 7);
        } else {
            f.sparks[1].x += 10 + (nextRandomByte() & 7);
        }
        f.sparks[1].y = groundY + stageHeight - 10 - 10;
        f.sparks[1].sprite = 0x1c71;
        f.sparks[1].scale = 13000;

        f.sparks[2].frame = 0;
        f.sparks[2].startTime = currentTime + 200;
        f.sparks[2].x = f.centerX + (f.frameBounds[0][2] >> 1);
        if (f.facing == 0) {
            f.sparks[2].x += 10 + (nextRandomByte() & 7);
        } else {
            f.sparks[2].x -= 10 + (nextRandomByte() & 7);
        }
        f.sparks[2].y = groundY + stageHeight - 10 - 10;
        f.sparks[2].sprite = 0x1c71;
        f.sparks[2].scale = 8000;
    }
}
