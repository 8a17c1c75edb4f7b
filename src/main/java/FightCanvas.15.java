import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
    private static String version = "v1.0.1";
    private static short[] attackPattern = {1, 2, 3, 4};
    private static short[] colOffsets = {0, 5, 6, 7};
    private static short[] bonusOrder = {8, 9};
    private static int gaugeLength = 20;
    private static int finalMenuIndex = 11;
    private static int blockState = 12;
    private static byte[] charAdvance = {3, 9, 6};
    private static byte[] soundIds = {5, 8, 7};
    private static char[][] fighterNames;
    private static int[][] animTimes;
    private Graphics graphics;
    private int statusNumber;
    private boolean bonusAnimating;
    private long specialBonusTime;
    private int comboHits;
    private long comboTime;
    private int comboPoints;
    private int elapsedTime;
    private int bestTime;
    private boolean timeTrial;
    private int playMode;
    private boolean leavingScreen;
    private byte screenId;
    private byte smallFont;
    private byte smallCharWidth;
    private byte lineHeight;
    private byte mainFont;
    private byte colGap;
    private byte rowSpacing;
    private byte nameFont;
    private int screenWidth;
    private int centerX;
    private int screenHeight;
    private int centerY;
    private long currentTime;
    private int stateTimer;
    private int stateStep;
    private char[] textBuffer = new char[72];
    private Menu[] menus;
    private long bonusAnimStart;
    private int cursorIndex;
    private Fighter player1 = new Fighter(this);
    private Fighter player2 = new Fighter(this);
    private int arenaX;
    private int arenaY;
    private byte roundIndex;
    private int state;
    private int selection;
    private long timeLeft;
    private int textAreaWidth;
    private int layoutHeight;
    private int arenaWidth;
    private int arenaHeight;
    private int scrollOffset;
    private int textHeight;
    private int[] highScores = new int[5];
    private char[][] hiScoreNames = new char[5][4];
    private int score;
    private int healthBonus;
    private int timeBonus;
    private byte displayMode;
    private byte[] softKeyIcons = {-1, -1};
    private boolean softKeysVisible = false;
    private Image[] iconImages = new Image[iconCount];
    private String[] texts;
    private String[] hintTexts;
    private String[] altHintTexts;
    private boolean needsTextLayout = true;
    private int hintIndex = 0;
    private long bonusAnimTime;

    // Vertical position of a HUD row, depending on the current state
    private int layoutY(short row) {
        if (row == 6) {
            return 0 + layoutHeight / 4;
        }
        // With bit 0x8000 or 0x2000 set, rows 2, 3 and 5 are placed relative to the arena's
        // vertical centre rather than the fixed top rows. Row 6 ignores the state entirely.
        if ((state & 0x8000) != 0 || (state & 0x2000) != 0) {
            switch (row) {
                case 2:
                    return centerY - arenaHeight / 2;
                case 3:
                    return centerY - arenaHeight / 4 - 5 - lineHeight;
                case 5:
                    return centerY + arenaHeight / 4 + 5;
                default:
                    break;
            }
        }
        switch (row) {
            case 0:
                return 2 + soundIds[nameFont];
            case 1:
                return 19;
            case 2:
                return centerY - (arenaHeight >> 1);
            case 3:
                // Row 3 is 2 here, so it is always positive outside the two state bits; only the
                // arena-relative value can go to zero or below.
                return 2;
            case 4:
                return 3 + soundIds[nameFont];
            default:
                return 0;
        }
    }

    private void drawHud() {
        int rowY = 0;
        short leftBarEnd = (short) (centerX - 8);
        short rightBarStart = (short) (centerX + 8);
        // Shift binds looser than minus, so this is (width - 22) / 2 minus 2 * (finalMenuIndex +
        // 1), leaving room for two round markers beside each bar; with screenWidth 176 that is 77
        // - 24 = 53. The narrower of screen and arena wins.
        int barWidth = min((screenWidth - 6 - 16 >> 1) - (finalMenuIndex + 1 << 1),
                (arenaWidth - 6 - 16 >> 1) - (finalMenuIndex + 1 << 1));
        if (screenId != 6) {
            if (state == 4103 || state == 8) {
                if (playMode == 0) {
                    // animTimes[0][2] works as a 16.16 fraction of 90 px, so 32768 lifts the text
                    // 45 px above player1.
                    drawString(texts[42], centerX, player1.posY - (animTimes[0][2] * 90 >> 16), (short) mainFont, 32);
                } else {
                    drawString(texts[43], centerX, player1.posY - (animTimes[0][2] * 90 >> 16), (short) mainFont, 32);
                    drawString(texts[44], centerX, lineHeight + lineHeight / 2 + player1.posY - (animTimes[0][2] * 90 >> 16),
                            (short) mainFont, 32);
                }
                setFullRedraw(true);
            }
            if ((state & 0x800) == 0 && (state & 0x8000) == 0) {
                rowY = layoutY((short) 0);
                int offset = 0;
                if (playMode == 0) {
                    drawImagePart(4, leftBarEnd, rowY, 16, 14, 0, 36, 0);
                }
                if (arenaWidth <= screenWidth) {
                    drawChars(fighterNames[player1.characterIndex], arenaX + 2, rowY + 14 + 1, (short) nameFont, 16);
                    if (playMode == 0) {
                        drawChars(fighterNames[player2.characterIndex], arenaX + arenaWidth - 2, rowY + 14 + 1,
                                (short) nameFont, 64);
                    }
                } else if (barWidth < (charAdvance[nameFont] + 1) * 7) {
                    drawChars(fighterNames[player1.characterIndex], screenWidth / 4, rowY + 14 + 1, (short) nameFont, 32);
                    if (playMode == 0) {
                        drawChars(fighterNames[player2.characterIndex], screenWidth * 3 / 4, rowY + 14 + 1,
                                (short) nameFont, 32);
                    }
                } else {
                    drawChars(fighterNames[player1.characterIndex], leftBarEnd - barWidth, rowY + 14 + 1,
                            (short) nameFont, 16);
                    if (playMode == 0) {
                        drawChars(fighterNames[player2.characterIndex], rightBarStart + barWidth, rowY + 14 + 1,
                                (short) nameFont, 64);
                    }
                }
                // When menu 2 item 1 is nonzero, the countdown is replaced by a single '|' glyph.
                // The time bonus row further down is skipped under the same condition.
                if (menus[2].items[1].value != 0 && !timeTrial && playMode == 0) {
                    drawChar('|', centerX - smallCharWidth / 2, rowY + 14 + 3, (short) smallFont);
                } else if (timeTrial) {
                    String seconds = new StringBuffer().append(elapsedTime / 1000).append("").toString();
                    // Each millisecond digit is appended on its own so zeros are kept: 12045
                    // prints as 12"045.
                    drawString(new StringBuffer().append(seconds).append("\"").append(elapsedTime % 1000 / 100).append("")
                            .append(elapsedTime % 100 / 10).append("").append(elapsedTime % 10).toString(), centerX,
                            rowY + 14 + 3 + soundIds[nameFont], (short) smallFont, 32);
                } else {
                    // 48 is '0', so these two characters are the tens and units of whole seconds,
                    // e.g. timeLeft 45300 shows "45". This expects timeLeft below 100000 so the
                    // tens place stays one digit.
                    drawChar((char) (int) (48L + timeLeft / 10000L), centerX - smallCharWidth, rowY + 14 + 3,
                            (short) smallFont);
                    drawChar((char) (int) (48L + timeLeft % 10000L / 1000L), centerX, rowY + 14 + 3, (short) smallFont);
                }
                // Slide-in banner for the latest combo or special bonus
                if (currentTime - comboTime < 3000L || currentTime - specialBonusTime < 3000L) {
                    long lastTime;
                    // The newer of the two events decides both the slide timing and which text is
                    // shown.
                    if (comboTime > specialBonusTime) {
                        lastTime = comboTime;
                    } else {
                        lastTime = specialBonusTime;
                    }
                    // Width is measured on a fixed "1 " prefix, so the slide distance does not
                    // change with the number of digits in the combo count.
                    int labelWidth = stringWidth(new StringBuffer().append("1 ").append(texts[45]).toString(),
                            (short) mainFont);
                    int slideX;
                    if (currentTime - lastTime < 500L) {
                        // Over the first 500 ms x runs from -labelWidth up to 15, e.g. labelWidth
                        // 40 at 250 ms gives 55 * 250 / 500 - 40 = -12. It then holds at 15 and
                        // slides back out during the last 500 ms of the 3 s.
                        slideX = (int) ((labelWidth + 15) * (currentTime - lastTime) / 500L - labelWidth);
                    } else if (currentTime - lastTime < 2500L) {
                        slideX = 15;
                    } else {
                        slideX = (int) ((labelWidth + 15) * (3000L - (currentTime - lastTime)) / 500L - labelWidth);
                    }
                    if (comboTime > specialBonusTime) {
                        drawString(new StringBuffer().append(comboHits).append(" ").append(texts[45]).toString(), slideX,
                                rowY + 14 + 3 + 2 * lineHeight, (short) mainFont, 16);
                        if (!timeTrial) {
                            drawString(new StringBuffer().append(comboPoints).append(" Points").toString(), slideX,
                                    rowY + 14 + 3 + 2 * lineHeight + rowSpacing + 1, (short) nameFont, 16);
                        }
                    } else {
                        drawString(texts[47], slideX, rowY + 14 + 3 + 2 * lineHeight, (short) mainFont, 16);
                        if (!timeTrial) {
                            drawString("3000", slideX, rowY + 14 + 3 + 2 * lineHeight + rowSpacing + 1, (short) nameFont,
                                    16);
                        }
                    }
                }
                if (playMode == 0) {
                    setColor(240, 64, 0, true);
                    fillRect(leftBarEnd - barWidth, rowY + 3, barWidth, 8);
                    fillRect(rightBarStart, rowY + 3, barWidth, 8);
                    setColor(240, 240, 240, true);
                    drawLine(leftBarEnd - 1 - barWidth, rowY + 3, leftBarEnd - 1 - barWidth, rowY + 3 + 8 - 1);
                    drawLine(leftBarEnd - barWidth, rowY + 2, leftBarEnd - 1, rowY + 2);
                    drawLine(leftBarEnd - barWidth, rowY + 3 + 8, leftBarEnd - 1, rowY + 3 + 8);
                    drawLine(rightBarStart + barWidth, rowY + 3, rightBarStart + barWidth, rowY + 3 + 8 - 1);
                    drawLine(rightBarStart, rowY + 2, rightBarStart + barWidth - 1, rowY + 2);
                    drawLine(rightBarStart, rowY + 3 + 8, rightBarStart + barWidth - 1, rowY + 3 + 8);
                    setColor(240, 216, 0, true);
                    // A combined health of 96 fills the bar; with barWidth 53 and health 48 the
                    // fill is 26 px. The left bar grows leftward from leftBarEnd and the right bar
                    // rightward from rightBarStart.
                    int fillWidth = barWidth * (player1.health + player1.extraHealth) / 96;
                    fillRect(leftBarEnd - fillWidth, rowY + 3, fillWidth, 8);
                    fillRect(rightBarStart, rowY + 3, barWidth * (player2.health + player2.extraHealth) / 96, 8);
                    // Round markers sit outside the bars one marker width plus 1 apart, using the
                    // 2 * (finalMenuIndex + 1) kept free in barWidth.
                    if (player1.roundsWon >= 1) {
                        drawImagePart(4, leftBarEnd - barWidth - 1 - 2 * (finalMenuIndex + 1), rowY + 1, finalMenuIndex,
                                blockState, 0, gaugeLength, 0);
                    }
                    if (player1.roundsWon >= 2) {
                        drawImagePart(4, leftBarEnd - barWidth - 1 - 1 * (finalMenuIndex + 1), rowY + 1, finalMenuIndex,
                                blockState, 0, gaugeLength, 0);
                    }
                    if (player2.roundsWon >= 1) {
                        drawImagePart(4, rightBarStart + barWidth + 2 + (finalMenuIndex + 1), rowY + 1, finalMenuIndex,
                                blockState, 0, gaugeLength, 0);
                    }
                    if (player2.roundsWon >= 2) {
                        drawImagePart(4, rightBarStart + barWidth + 2, rowY + 1, finalMenuIndex, blockState, 0,
                                gaugeLength, 0);
                    }
                } else {
                    drawString(new StringBuffer().append(statusNumber).append("").toString(), leftBarEnd - barWidth,
                            rowY + 3, (short) smallFont, 16);
                }
                if (layoutY((short) 3) > 0 && !timeTrial) {
                    Object marker = null;
                    String leftText;
                    // Once the score reaches the best entry, the label moves to the left text and
                    // the right shows the score itself. Otherwise the right shows the label with
                    // the best score.
                    if (score >= highScores[0]) {
                        leftText = new StringBuffer().append(score).append(" ").append(texts[48]).toString();
                    } else {
                        leftText = new StringBuffer().append("").append(score).toString();
                    }
                    drawString(leftText, 2, layoutY((short) 3), (short) nameFont, 16);
                    String rightText;
                    if (score < highScores[0]) {
                        rightText = new StringBuffer().append(texts[48]).append(" ").append(highScores[0]).toString();
                    } else {
                        rightText = new StringBuffer().append("").append(score).toString();
                    }
                    // Right-aligned by hand: the x position is the screen width minus the text
                    // width.
                    drawString(rightText, screenWidth - stringWidth(rightText, (short) nameFont), layoutY((short) 3),
                            (short) nameFont, 16);
                }
            }
            if (playMode == 0) {
                if (state == 128) {
                    // Rounds are counted from 0, so one is added for display.
                    drawString(new StringBuffer().append(texts[49]).append(" ").append(roundIndex + 1).toString(),
                            centerX, centerY - 10, (short) mainFont, 32);
                }
                if (state == 132) {
                    drawString(texts[50], centerX, centerY - 10, (short) mainFont, 32);
                }
            } else if (state == 132) {
                drawString(texts[51], centerX, centerY - 10, (short) mainFont, 32);
            }
            if (state == 5) {
                drawString(texts[52], centerX, rowY + 14 + 33, (short) mainFont, 32);
            }
            if (state == 6 || selection != 0 && (state == 271 || state == 270)) {
                if (playMode == 0) {
                    if (selection == 0) {
                        drawString(new StringBuffer().append(new String(fighterNames[player1.characterIndex])).append(" ")
                                .append(texts[53]).toString(), centerX, rowY + 14 + 33, (short) mainFont, 32);
                    } else if (selection == 1) {
                        drawString(texts[54], centerX, rowY + 14 + 33, (short) mainFont, 32);
                    } else if (selection == 2) {
                        drawString(texts[55], centerX, rowY + 14 + 33, (short) mainFont, 32);
                    } else if (selection == 3) {
                        drawString(texts[56], centerX, rowY + 14 + 33, (short) mainFont, 32);
                    }
                } else {
                    drawString(new StringBuffer().append("").append(statusNumber).toString(), centerX, rowY + 14 + 33,
                            (short) mainFont, 32);
                }
            }
            if (state == 11) {
                drawString(texts[57], centerX, rowY + 14 + 33, (short) mainFont, 32);
            }
            if (selection == 0) {
                if (playMode == 0) {
                    if (timeTrial) {
                        if (state == 3 || state == 12 || state == 269 || state == 271) {
                            String seconds = new StringBuffer().append(elapsedTime / 1000).append("").toString();
                            drawString(new StringBuffer().append(seconds).append("\"").append(elapsedTime % 1000 / 100)
                                    .append("").append(elapsedTime % 100 / 10).append("").append(elapsedTime % 10)
                                    .toString(), centerX + colGap, rowY + 14 + 23, (short) mainFont, 32);
                            String bestSeconds = new StringBuffer().append(bestTime / 1000).append("").toString();
                            drawString(new StringBuffer().append(bestSeconds).append("\"").append(bestTime % 1000 / 100)
                                    .append("").append(bestTime % 100 / 10).append("").append(bestTime % 10).toString(),
                                    centerX + colGap, rowY + 14 + 33, (short) mainFont, 32);
                        }
                    } else {
                        if (state == 3 || state == 12 || state == 269 || state == 271) {
                            if (menus[2].items[1].value == 0) {
                                drawString(texts[58], centerX - colGap, rowY + 14 + 23, (short) mainFont, 64);
                                drawString(String.valueOf(timeBonus), centerX + colGap, rowY + 14 + 23, (short) mainFont,
                                        16);
                            }
                            drawString(texts[60], centerX - colGap, rowY + 14 + 33, (short) mainFont, 64);
                            drawString(String.valueOf(healthBonus), centerX + colGap, rowY + 14 + 33, (short) mainFont, 16);
                        }
                        if (state == 12 || state == 269 || state == 271) {
                            drawString(texts[43], centerX - colGap, rowY + 14 + 53, (short) mainFont, 64);
                            drawString(String.valueOf(timeBonus + healthBonus), centerX + colGap, rowY + 14 + 53,
                                    (short) mainFont, 16);
                        }
                    }
                } else if (state == 3) {
                    int startX = 0;
                    int startY = 0;
                    if (bonusAnimating) {
                        // Bonus text flies towards the score display over three seconds
                        int dx = (int) ((centerX - stringWidth("30000", (short) mainFont) / 2 - (leftBarEnd - barWidth))
                                * (bonusAnimTime - bonusAnimStart) / 3000L);
                        int dy = (int) ((rowY + 14 + 33 + 3 * (lineHeight / 2) - (layoutY((short) 0) + 3))
                                * (bonusAnimTime - bonusAnimStart) / 3000L);
                        drawString("30000", centerX - dx, rowY + 14 + 33 + 3 * (lineHeight / 2) - dy, (short) mainFont,
                                32);
                    }
                }
            }
            if (state == 6409 || state == 6154 || state == 6423) {
                // The block is laid out once with top 0 only to learn its height. It is then drawn
                // so that it ends at a third of the arena height, with a top of no less than 5.
                if (needsTextLayout) {
                    needsTextLayout = false;
                    // Picks between the first two hint texts; index 2 is the text used by the
                    // score entry screen.
                    hintIndex = nextRandom() % 2;
                    int left = max(arenaX + 2, 10);
                    int right = min(arenaX + arenaWidth - 4, screenWidth - 10);
                    if (selection == 0) {
                        textHeight = drawTextBlock(hintTexts[hintIndex], left, 0, left, 0, right, this.screenHeight,
                                (short) mainFont, 8);
                    } else {
                        textHeight = drawTextBlock(altHintTexts[hintIndex], left, 0, left, 0, right, this.screenHeight,
                                (short) mainFont, 8);
                    }
                }
                int left = max(arenaX + 2, 10);
                int right = min(arenaX + arenaWidth - 4, screenWidth - 10);
                int top = max(arenaY + arenaHeight / 3 - textHeight, 5);
                if (selection == 0) {
                    drawTextBlock(hintTexts[hintIndex], left, top, left, top, right, this.screenHeight, (short) mainFont,
                            16);
                } else {
                    drawTextBlock(altHintTexts[hintIndex], left, top, left, top, right, this.screenHeight,
                            (short) mainFont, 16);
                }
            }
        }
        if (screenId == 6 || state == 26658 || state == 26913 || state == 26915) {
            int baseY = arenaY;
            // The arena is split into seven rows: the title takes row 1 and the five entries take
            // rows 2 to 6. Label, name and score columns sit at -6, -2 and +2 times (colGap + 1)
            // from the centre.
            int rowStep = arenaHeight / 7;
            drawString(texts[61], centerX, baseY + rowStep - rowSpacing / 2, (short) mainFont, 32);
            drawString(texts[62], centerX - (colGap + 1) * 6, baseY + (rowStep << 1) - rowSpacing / 2, (short) mainFont, 16);
            drawString(texts[63], centerX - (colGap + 1) * 6, baseY + rowStep * 3 - rowSpacing / 2, (short) mainFont, 16);
            drawString(texts[64], centerX - (colGap + 1) * 6, baseY + (rowStep << 2) - rowSpacing / 2, (short) mainFont, 16);
            drawString(texts[65], centerX - (colGap + 1) * 6, baseY + rowStep * 5 - rowSpacing / 2, (short) mainFont, 16);
            drawString(texts[66], centerX - (colGap + 1) * 6, baseY + rowStep * 6 - rowSpacing / 2, (short) mainFont, 16);
            drawChars(hiScoreNames[0], centerX - (colGap + 1 << 1), baseY + (rowStep << 1) - rowSpacing / 2,
                    (short) mainFont, 16);
            drawChars(hiScoreNames[1], centerX - (colGap + 1 << 1), baseY + rowStep * 3 - rowSpacing / 2,
                    (short) mainFont, 16);
            drawChars(hiScoreNames[2], centerX - (colGap + 1 << 1), baseY + (rowStep << 2) - rowSpacing / 2,
                    (short) mainFont, 16);
            drawChars(hiScoreNames[3], centerX - (colGap + 1 << 1), baseY + rowStep * 5 - rowSpacing / 2,
                    (short) mainFont, 16);
            drawChars(hiScoreNames[4], centerX - (colGap + 1 << 1), baseY + rowStep * 6 - rowSpacing / 2,
                    (short) mainFont, 16);
            drawString(String.valueOf(highScores[0]), centerX + (colGap + 1 << 1), baseY + (rowStep << 1) - rowSpacing / 2,
                    (short) mainFont, 16);
            drawString(String.valueOf(highScores[1]), centerX + (colGap + 1 << 1), baseY + rowStep * 3 - rowSpacing / 2,
                    (short) mainFont, 16);
            drawString(String.valueOf(highScores[2]), centerX + (colGap + 1 << 1), baseY + (rowStep << 2) - rowSpacing / 2,
                    (short) mainFont, 16);
            drawString(String.valueOf(highScores[3]), centerX + (colGap + 1 << 1), baseY + rowStep * 5 - rowSpacing / 2,
                    (short) mainFont, 16);
            drawString(String.valueOf(highScores[4]), centerX + (colGap + 1 << 1), baseY + rowStep * 6 - rowSpacing / 2,
                    (short) mainFont, 16);
        }
    }

    private void setSoftKeys(byte leftIcon, byte rightIcon) {
        softKeyIcons[0] = leftIcon;
        softKeyIcons[1] = rightIcon;
    }

    private void drawSoftKeys() {
        // Display mode 1 never draws soft keys. -1 in a slot means that side has no icon.
        if (displayMode == 1) {
            return;
        }
        if (softKeysVisible) {
            if (softKeyIcons[0] != -1) {
                // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, which pins the icons to the
                // lower corners.
                graphics.drawImage(iconImages[softKeyIcons[0]], 2, screenHeight - 2, 36);
            }
            if (softKeyIcons[1] != -1) {
                graphics.drawImage(iconImages[softKeyIcons[1]], screenWidth - 2, screenHeight - 2, 40);
            }
        }
    }

    private void drawScoreEntry() {
        if (state == 34716 || state == 51101) {
            drawString(texts[67], centerX, layoutY((short) 3) - lineHeight - 2, (short) smallFont, 32);
            drawString(String.valueOf(score), centerX, layoutY((short) 3), (short) smallFont, 32);
        }
        if (state == 34716) {
            int textY = layoutY((short) 5);
            // The scrolling text is held to at most three lines and stays 10 px above the screen
            // bottom. scrollOffset shifts its start upward.
            int bottom = min(screenHeight - 10, textY + (lineHeight + 1) * 3 + 1);
            textHeight = drawTextBlock(hintTexts[2], 10, bottom - scrollOffset, 10, textY, 0 + textAreaWidth - 10, bottom,
                    (short) smallFont, 16);
        }
        if (state == 51101) {
            int textY = layoutY((short) 5);
            // selection indexes hiScoreNames below, so it must be 0 to 4. Any other value leaves
            // textBuffer as it was.
            switch (selection) {
                case 0:
                    copyText(textBuffer, texts[62]);
                    break;
                case 1:
                    copyText(textBuffer, texts[63]);
                    break;
                case 2:
                    copyText(textBuffer, texts[64]);
                    break;
                case 3:
                    copyText(textBuffer, texts[65]);
                    break;
                case 4:
                    copyText(textBuffer, texts[66]);
                    break;
                default:
                    break;
            }
            drawChars(textBuffer, 10, textY, (short) smallFont, 16);
            // The character under the cursor blinks
            if (cursorIndex != 0 || currentTime % 200L < 100L) {
                // The three initials take character cells 4, 5 and 6 after the rank label.
                drawChar(hiScoreNames[selection][0], 10 + (smallCharWidth + 1 << 2), textY, (short) smallFont);
            }
            if (cursorIndex != 1 || currentTime % 200L < 100L) {
                drawChar(hiScoreNames[selection][1], 10 + (smallCharWidth + 1) * 5, textY, (short) smallFont);
            }
            if (cursorIndex != 2 || currentTime % 200L < 100L) {
                drawChar(hiScoreNames[selection][2], 10 + (smallCharWidth + 1) * 6, textY, (short) smallFont);
            }
            // Cursor position 3 is past the initials. It is shown by a blinking ']' in cell 7.
            if (cursorIndex == 3 && currentTime % 200L < 100L) {
                drawChar(']', 10 + (smallCharWidth + 1) * 7, textY, (short) smallFont);
            }
        }
        if (leavingScreen) {
            if (displayMode == 1) {
                setScreen(7);
                // Return so that only one of the two screens is set.
                return;
            }
            setScreen(0);
        }
    }
}
