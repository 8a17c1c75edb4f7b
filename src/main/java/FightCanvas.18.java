import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {

    private Fighter player1 = new Fighter(this);

    private int flags;
    private int direction;

    private byte activeFighter;
    private byte fontId;
    private byte boxRows;

    private static String version = "v1.0.1";
    private static boolean initialized = false;

    private int screenWidth;
    private int idleFrames = 0;
    private Fighter player2 = new Fighter(this);

    private boolean noChargeTime = false;
    private boolean hasSaveData = false;
    private boolean cheatEnabled = false;
    private byte cheatCount = 3;

    private long currentTime;

    private int centerY;
    private int centerX;
    private int selectedIndex;
    private int cursorCol;
    private int flipped;

    private byte animPhase = 0;

    private String[] gameText;
    private int keyState;

    private byte aiLevel;
    private boolean colorMode = false;
    private boolean blinking;
    private long blinkStart;
    private int boxOffset;

    private boolean gameStarted;
    private long bonusTime;
    private Slot[] fighters;

    private boolean gameOver;
    private int contentHeight;

    private static short[][] spriteFrames;
    private static short[] colOffsets = {
        0, 5, 6, 7
    };
    private static short[] bonusOrder = {
        8, 9
    };
    private static short[] cornerTiles = {
        10, 11
    };
    private static short[][] frameTable;
    private static short[] blockIndices = {
        0, 1, 2
    };
    private static short[] blockSeq = {
        11, 12, 13
    };
    private static String[] characterNames = {
        "ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison", "cammy", "thawk", "long", "dj"
    };
    private static byte[] soundIds = {
        5, 8, 7
    };
    private static byte[] charModes = {
        0, 1, 1
    };
    private static short[][] moveTable = {
        { 140, 6 },
        { 48, 2 },
        { 120, 0 },
        { 144, 27 },
        { 6, 37 },
        { 92, 0 },
        { 24, 26 },
        { 78, 31 },
        { 6, 0 },
        { 60, 42 },
        { 101, 26 },
        { 101, 26 },
        { 72, 11 },
        { 6, 17 },
        { 122, 42 },
        { 44, 21 }
    };
    private static byte[] dataBuffer;
    private static short[] altFrameIndices;

    private boolean cpuOpponent = true;
    private byte cheatIndex = 0;

    private byte lineHeight;
    private int screenHeight;
    private String[] aboutTexts;
    private String saveName;
    private int clipHeight;
    private int clipWidth;

    /**
     * Reads input for the current menu state held in flags, then draws the page that activeFighter
     * selects from fighters. Input always comes first, so a state change made here shows in the
     * same frame's drawing.
     */
    private void updateMenu() {
        // Shift binds looser than addition, so this is (lineHeight + 5) << 1. With lineHeight 10
        // the footer is 15 on screens under 128 high and 30 otherwise.
        int footerHeight = this.screenHeight < 128 ? this.lineHeight + 5 : this.lineHeight + 5 << 1;
        int selection = 0;
        int plainMenu = 1;
        this.colorMode = true;
        // Kept as 0 or 1 rather than boolean; any of the three key codes counts as a confirm.
        int confirmPressed = this.checkKeyPressed(13) || this.checkKeyPressed(18) || this.checkKeyPressed(6) ? 1 : 0;

        switch(this.flags) {
            case 25:
                if (this.checkKeyPressed(9)) {
                    if (this.fighters[this.activeFighter].itemCount == 1) {
                        // A single-item page scrolls its text by pixels. Each step is one page
                        // less a line, so one line stays on screen; with visibleRows 100 and
                        // lineHeight 10 the step is 89. The offset is capped at contentHeight -
                        // visibleRows and is left unchanged when that cap is not positive, which
                        // happens when the text fits.
                        if (min(this.boxOffset + this.fighters[this.activeFighter].visibleRows - this.lineHeight - 1, this.contentHeight - this.fighters[this.activeFighter].visibleRows) > 0) {
                            this.boxOffset = min(this.boxOffset + this.fighters[this.activeFighter].visibleRows - this.lineHeight - 1, this.contentHeight - this.fighters[this.activeFighter].visibleRows);
                        }
                    } else {
                        // Moving past the last item wraps to the top and resets the window;
                        // otherwise the window scrolls only when the selection leaves its bottom
                        // edge.
                        this.fighters[this.activeFighter].selected++;
                        if (this.fighters[this.activeFighter].selected >= this.fighters[this.activeFighter].itemCount) {
                            this.fighters[this.activeFighter].selected = 0;
                            this.fighters[this.activeFighter].firstVisible = 0;
                        } else if (this.fighters[this.activeFighter].selected >= this.fighters[this.activeFighter].firstVisible + this.fighters[this.activeFighter].visibleRows) {
                            this.fighters[this.activeFighter].firstVisible++;
                        }
                    }
                } else if (this.checkKeyPressed(3)) {
                    if (this.fighters[this.activeFighter].itemCount == 1) {
                        // Scrolling up by the same step stops at offset 0.
                        this.boxOffset = max(this.boxOffset - (this.fighters[this.activeFighter].visibleRows - this.lineHeight - 1), 0);
                    } else {
                        this.fighters[this.activeFighter].selected--;
                        if (this.fighters[this.activeFighter].selected < 0) {
                            this.fighters[this.activeFighter].selected = this.fighters[this.activeFighter].itemCount - 1;
                            // Wrapping to the last item shows the final window, e.g. 8 items with
                            // 5 rows gives firstVisible 3, and 0 when all items fit.
                            this.fighters[this.activeFighter].firstVisible = max(this.fighters[this.activeFighter].itemCount - this.fighters[this.activeFighter].visibleRows, 0);
                        } else if (this.fighters[this.activeFighter].selected < this.fighters[this.activeFighter].firstVisible) {
                            this.fighters[this.activeFighter].firstVisible--;
                        }
                    }
                }

                selection = this.fighters[this.activeFighter].selected;
                // cycle the option value of the selected item
                if (this.fighters[this.activeFighter].itemCount > 0 && this.fighters[this.activeFighter].items[selection].optionCount != 0) {
                    // Key 7 or a confirm steps the option forward and key 5 steps it back. Both
                    // directions wrap within optionCount.
                    if (!this.isKeyHeld(7) && confirmPressed == 0) {
                        if (this.isKeyHeld(5)) {
                            this.fighters[this.activeFighter].items[selection].optionIndex--;
                            if (this.fighters[this.activeFighter].items[selection].optionIndex < 0) {
                                this.fighters[this.activeFighter].items[selection].optionIndex = (byte) (this.fighters[this.activeFighter].items[selection].optionCount - 1);
                            }
                        }
                    } else {
                        this.fighters[this.activeFighter].items[selection].optionIndex++;
                        if (this.fighters[this.activeFighter].items[selection].optionIndex >= this.fighters[this.activeFighter].items[selection].optionCount) {
                            this.fighters[this.activeFighter].items[selection].optionIndex = 0;
                        }
                    }
                }

                // Key 19 follows the target of the page's last item unless that target is 27.
                // Leaving page 2 this way saves first.
                if (this.isKeyHeld(19) && this.fighters[this.activeFighter].items[this.fighters[this.activeFighter].itemCount - 1].target != 27) {
                    if (this.activeFighter == 2) {
                        this.saveGame();
                    }

                    this.activeFighter = this.fighters[this.activeFighter].items[this.fighters[this.activeFighter].itemCount - 1].target;
                    this.boxOffset = 0;
                    return;
                }

                if (confirmPressed != 0) {
                    // Called before any branch below, so every confirm on this state does it.
                    this.setPendingSlots((byte)0, (byte)1);
                    // On a single-item page a confirm always follows item 0, whatever is selected.
                    if (this.fighters[this.activeFighter].itemCount == 1) {
                        this.activeFighter = this.fighters[this.activeFighter].items[0].target;
                        return;
                    }

                    // A target of 27 keeps this page and lets the per-page actions below handle
                    // the confirm.
                    if (this.fighters[this.activeFighter].items[selection].target != 27) {
                        if (this.activeFighter == 2) {
                            this.saveGame();
                        }

                        this.activeFighter = this.fighters[this.activeFighter].items[selection].target;
                        this.boxOffset = 0;
                        return;
                    }
                }

                switch(this.activeFighter) {
                    case 0:
                        this.setPendingSlots((byte)0, (byte)3);
                        this.gameOver = false;
                        // Confirm on items 0 or 1 only calls startDelay; the action runs on a
                        // later frame once isDelayElapsed holds. Item 1 then loads the game and
                        // either opens dialog state 37 or changes state directly.
                        if (this.isDelayElapsed()) {
                            switch(selection) {
                                case 1:
                                    this.loadGame();
                                    if (this.checkRequirements()) {
                                        this.flags = 37;
                                        this.selectedIndex = 0;
                                        break;
                                    }
                                    this.player1.mode = -1;
                                    this.changeState((byte)3, 277);
                                    return;
                                default:
                                    break;
                            }
                        }

                        if (confirmPressed != 0) {
                            // The item indices depend on cpuOpponent. With it set, item 6 opens
                            // dialog 43. Without it, item 6 tries launchUrl and item 7 opens
                            // dialog 43.
                            if (this.cpuOpponent) {
                                switch(selection) {
                                    case 0:
                                    case 1:
                                        this.startDelay();
                                        break;
                                    case 3:
                                        this.player2.mode = 15;
                                        this.changeState((byte)6, 26913);
                                        return;
                                    case 6:
                                        this.selectedIndex = 0;
                                        this.aiLevel = 7;
                                        this.flags = 43;
                                        this.setPendingSlots((byte)0, (byte)1);
                                        return;
                                    default:
                                        break;
                                }
                            } else {
                                switch(selection) {
                                    case 0:
                                    case 1:
                                        this.startDelay();
                                        break;
                                    case 3:
                                        this.player2.mode = 15;
                                        this.changeState((byte)6, 26913);
                                        return;
                                    case 6:
                                        // stop(true) runs only when launchUrl reports true;
                                        // otherwise state 98 shows saveName as text.
                                        if (this.launchUrl(this.saveName)) {
                                            this.stop(true);
                                            return;
                                        }

                                        this.setPendingSlots((byte)-1, (byte)1);
                                        this.flags = 98;
                                        break;
                                    case 7:
                                        this.selectedIndex = 0;
                                        this.aiLevel = 7;
                                        this.flags = 43;
                                        this.setPendingSlots((byte)0, (byte)1);
                                        return;
                                    default:
                                        break;
                                }
                            }
                        }

                        // Key 19 here stores the current selection in aiLevel and opens dialog 43.
                        // The confirm branches above instead set it to 7.
                        if (this.isKeyHeld(19)) {
                            this.selectedIndex = 0;
                            this.aiLevel = (byte)selection;
                            this.flags = 43;
                            this.setPendingSlots((byte)0, (byte)1);
                            return;
                        }
                        break;
                    case 1:
                        // As on page 0, confirm only arms the delay, and the action runs once it
                        // has elapsed. Item 0 picks dialog 26 or 36 by checkRequirements.
                        if (confirmPressed != 0) {
                            this.startDelay();
                        } else if (this.isDelayElapsed()) {
                            switch(selection) {
                                case 0:
                                    this.gameOver = false;
                                    if (this.checkRequirements()) {
                                        this.flags = 26;
                                    } else {
                                        this.flags = 36;
                                    }

                                    this.selectedIndex = 0;
                                    break;
                                case 1:
                                    this.gameOver = true;
                                    this.player1.mode = -1;
                                    this.changeState((byte)3, 277);
                                    return;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                        // Item 4 of page 2 opens dialog 96, whose first choice resets and saves
                        // the game.
                        if (selection == 4 && confirmPressed != 0) {
                            this.flags = 96;
                        }
                        break;
                    case 25:
                        // The chosen index goes into animPhase and is written with writeRecordInt.
                        // The text is reloaded before moving to page 2. Setting selection to 3
                        // only affects this frame's highlight.
                        if (confirmPressed != 0) {
                            this.animPhase = (byte)selection;
                            this.gameText = new String[88];
                            this.readStrings(this.gameText, "gametext", 5, 88);
                            this.initCharacterData();
                            this.loadHelpText();
                            this.writeRecordInt(this.animPhase);
                            this.activeFighter = 2;
                            selection = 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                // A selection of -1 hides the row highlight and the list scroll thumb while a
                // dialog is up.
                selection = -1;
                if (confirmPressed != 0) {
                    this.resetFlags();
                    this.saveGame();
                    this.player1.mode = -1;
                    this.changeState((byte)3, 277);
                    return;
                }

                if (this.isKeyHeld(19)) {
                    this.flags = 25;
                    selection = 0;
                }
                break;
            case 36:
                selection = -1;
                if (confirmPressed != 0) {
                    if (this.selectedIndex == 0) {
                        this.resetFlags();
                        this.saveGame();
                        this.player1.mode = -1;
                        this.changeState((byte)3, 277);
                        return;
                    }

                    if (this.selectedIndex == 1) {
                        this.flags = 25;
                        selection = 0;
                    }
                } else if (this.isKeyHeld(9)) {
                    // Two choices, so up and down each wrap between 0 and 1.
                    this.selectedIndex = this.selectedIndex + 1 > 1 ? 0 : this.selectedIndex + 1;
                } else if (this.isKeyHeld(3)) {
                    this.selectedIndex = this.selectedIndex - 1 < 0 ? 1 : this.selectedIndex - 1;
                }

                if (this.isKeyHeld(19)) {
                    this.flags = 25;
                    selection = 0;
                }
                break;
            case 37:
                selection = -1;
                // Dialog 37 stays until confirm or key 19, then returns to the menu with row 1
                // highlighted.
                if (confirmPressed == 0 && !this.isKeyHeld(19)) {
                    break;
                }
                this.flags = 25;
                selection = 1;
                break;
            case 43:
                selection = -1;
                // This confirm does not return, so the toggle and key 19 checks below still run in
                // the same frame.
                if (confirmPressed != 0) {
                    if (this.selectedIndex == 0) {
                        this.stop(true);
                    } else {
                        this.flags = 25;
                    }
                }

                if (this.isKeyHeld(3) || this.isKeyHeld(9)) {
                    // With two choices, stepping either way is the same toggle.
                    this.selectedIndex = (this.selectedIndex + 1) % 2;
                }

                if (this.isKeyHeld(19)) {
                    this.flags = 25;
                }
                break;
            case 96:
                selection = -1;
                if (this.isKeyHeld(19)) {
                    this.flags = 25;
                }

                if (this.isKeyHeld(3) || this.isKeyHeld(9)) {
                    this.selectedIndex = (this.selectedIndex + 1) % 2;
                }

                if (confirmPressed != 0) {
                    if (this.selectedIndex == 0) {
                        this.resetFlags();
                        this.resetGame();
                        this.gameStarted = false;
                        this.saveGame();
                        this.flags = 25;
                        return;
                    }

                    if (this.selectedIndex == 1) {
                        this.flags = 25;
                    }
                }
                break;
            case 97:
                if (confirmPressed != 0) {
                    // hasSaveData is the flag shown as "1HitKO" below, and cheatEnabled the one
                    // shown as "INVINCIBLE".
                    if (this.cheatIndex == 0) {
                        this.cheatEnabled = !this.cheatEnabled;
                    } else if (this.cheatIndex == 1) {
                        this.hasSaveData = !this.hasSaveData;
                    } else if (this.cheatIndex == 2) {
                        this.noChargeTime = !this.noChargeTime;
                    }
                } else if (!this.isKeyHeld(3) && !this.isKeyHeld(9)) {
                    if (this.isKeyHeld(19)) {
                        this.flags = 25;
                        selection = 0;
                    }
                    break;
                } else {
                    // The cursor only moves forward, wrapping modulo cheatCount.
                    this.cheatIndex = (byte)((this.cheatIndex + 1) % this.cheatCount);
                }
                break;
            case 98:
                // Leaving state 98 resets idleFrames, so the next visit starts its
                // drawStringAligned counter from 0.
                if (this.isKeyHeld(19)) {
                    this.flags = 25;
                    selection = 6;
                    this.idleFrames = 0;
                }
                break;
            default:
                break;
        }

        // A page with no items draws nothing, though its input was still handled above.
        if (this.fighters[this.activeFighter].itemCount == 0) {
            return;
        }
        this.setDrawColor(0, 0, 0, true);
        this.drawBox(0, 0, this.clipWidth, this.clipHeight);
        this.drawBox(0, 0, 4, 4);
        // While blinking, the highlight is hidden for the first 100 ms of every 200 ms, counted
        // from blinkStart.
        if (this.blinking && (this.bonusTime - this.blinkStart) % 200L < 100L) {
            selection = -1;
        }

        // Menu content never starts above y = 117, however small centerY is.
        int menuTop = max(this.centerY + 5, 117);
        if (this.flags != 98) {
            int xOffset = 0;
            this.drawSprite(19, this.centerX - 83, menuTop - 73 - 87 + 5, 181, 73, 0, 0, 0);
            // Three frames of 250 ms each, cycling every 750 ms of currentTime.
            if (this.currentTime % 750L < 250L) {
                this.drawSprite(5, this.centerX - 80, menuTop - 87 - 15, 156, 87, 0, 0, 0);
            } else if (this.currentTime % 750L < 500L) {
                this.drawSprite(17, this.centerX - 80, menuTop - 87 - 15, 156, 87, 0, 0, 0);
            } else {
                this.drawSprite(18, this.centerX - 80, menuTop - 87 - 15, 156, 87, 0, 0, 0);
            }

            this.drawString(this.gameText[8], this.centerX, menuTop - 13, (short) this.fontId, 32);
            int textY = menuTop;
            int helpOffset = -1;
            int helpIndex = 0;
            switch(this.activeFighter) {
                case 4:
                    // contentHeight records the wrapped text height for scrolling. The text moves
                    // up by boxOffset and is clipped at textY. Afterwards textY is the footer
                    // line, e.g. 320 - 30 + 5 = 295 for clipHeight 320 and lineHeight 10.
                    this.contentHeight = this.drawClippedString(this.gameText[1] + "v" + FightCanvas.version + this.gameText[2], 3, textY - this.boxOffset, 3, textY, 0 + this.clipWidth - 15, 0 + this.clipHeight - (this.lineHeight + 5 << 1), (short) this.fontId, 16);
                    textY = 0 + this.clipHeight - (this.lineHeight + 5 << 1) + 5;
                    break;
                case 6:
                    this.contentHeight = this.drawClippedString(this.gameText[3], 3, textY - this.boxOffset, 3, textY, 0 + this.clipWidth - 15, 0 + this.clipHeight - (this.lineHeight + 5 << 1), (short) this.fontId, 16);
                    textY = 0 + this.clipHeight - (this.lineHeight + 5 << 1) + 5;
                    break;
                case 7:
                    helpOffset = 0;
                    helpIndex = 0;
                    break;
                case 8:
                    helpOffset = 558;
                    helpIndex = 1;
                    break;
                case 9:
                    helpOffset = 1567;
                    helpIndex = 2;
                    break;
                case 10:
                    helpOffset = 1708;
                    helpIndex = 3;
                    break;
                case 11:
                    helpOffset = 1819;
                    helpIndex = 4;
                    break;
                case 12:
                    helpOffset = 1977;
                    helpIndex = 5;
                    break;
                case 13:
                    helpOffset = 2188;
                    helpIndex = 6;
                    break;
                case 14:
                    helpOffset = 2343;
                    helpIndex = 7;
                    break;
                case 15:
                    helpOffset = 2618;
                    helpIndex = 8;
                    break;
                case 16:
                    helpOffset = 2713;
                    helpIndex = 9;
                    break;
                case 17:
                    helpOffset = 2852;
                    helpIndex = 10;
                    break;
                case 18:
                    helpOffset = 2964;
                    helpIndex = 11;
                    break;
                case 19:
                    helpOffset = 3096;
                    helpIndex = 12;
                    break;
                case 20:
                    helpOffset = 3218;
                    helpIndex = 13;
                    break;
                case 21:
                    helpOffset = 3386;
                    helpIndex = 14;
                    break;
                case 22:
                    helpOffset = 3523;
                    helpIndex = 15;
                    break;
                case 23:
                    helpOffset = 3686;
                    helpIndex = 16;
                    break;
                case 24:
                    helpOffset = 3809;
                    helpIndex = 17;
                    break;
                default:
                    break;
            }

            // Pages 7 to 24 show aboutTexts[helpIndex] the same way as pages 4 and 6.
            if (helpOffset >= 0) {
                this.contentHeight = this.drawClippedString(this.aboutTexts[helpIndex], 3, textY - this.boxOffset, 3, textY, 0 + this.clipWidth - 15, 0 + this.clipHeight - (this.lineHeight + 5 << 1), (short) this.fontId, 16);
                textY = 0 + this.clipHeight - (this.lineHeight + 5 << 1) + 5;
            }

            // A negative visibleRows marks a page not yet measured. It is filled in after the row
            // loop below.
            if (this.fighters[this.activeFighter].visibleRows < 0) {
                this.fighters[this.activeFighter].firstVisible = 0;
            }

            int maxLabelWidth = 0;
            // The widest label centres every plain row on a common left edge.
            for (int item = 0; item < this.fighters[this.activeFighter].itemCount; item++) {
                if (this.measureIcon(this.fighters[this.activeFighter].items[item].label, (short) this.fontId, 16) > maxLabelWidth) {
                    maxLabelWidth = this.measureIcon(this.fighters[this.activeFighter].items[item].label, (short) this.fontId, 16);
                }
            }

            int row;
            for (row = this.fighters[this.activeFighter].firstVisible; row < this.fighters[this.activeFighter].itemCount; row++) {
                // Rows with options put the label left and the value at the right margin. Any such
                // row moves the scroll bar to the screen edge.
                if (this.fighters[this.activeFighter].items[row].optionCount > 0) {
                    if (row == selection) {
                        this.setDrawColor(64, 96, 96, true);
                        this.drawBox(0, textY - 2, this.clipWidth - 13, this.lineHeight + 4);
                    }

                    this.drawString(this.fighters[this.activeFighter].items[row].label, 3, textY, (short) this.fontId, 16);
                    this.drawString(this.fighters[this.activeFighter].items[row].options[this.fighters[this.activeFighter].items[row].optionIndex], 0 + this.clipWidth - 15, textY, (short) this.fontId, 64);
                    plainMenu = 0;
                } else {
                    if (row == selection || this.fighters[this.activeFighter].itemCount == 1) {
                        // The marker sits left of the shared label column, so all labels stay
                        // aligned.
                        this.drawChar('{', 0 + this.clipWidth / 2 - maxLabelWidth / 2 - this.boxRows - 2, textY, (short) this.fontId);
                    }

                    this.drawString(this.fighters[this.activeFighter].items[row].label, 0 + this.clipWidth / 2 - maxLabelWidth / 2, textY, (short) this.fontId, 16);
                }

                // Drawing stops once the next row would pass clipHeight - 3 * lineHeight - 5.
                if ((textY += this.lineHeight + 5) > 0 + this.clipHeight - this.lineHeight * 3 - 5) {
                    break;
                }
            }

            if (this.fighters[this.activeFighter].visibleRows < 0) {
                if (this.fighters[this.activeFighter].itemCount == 1) {
                    // For a text page visibleRows is a pixel height rounded down to a multiple of
                    // lineHeight + 1. With clipHeight 320, footer 30, menuTop 117 and lineHeight
                    // 10 that is 173 / 11 * 11 = 165.
                    this.fighters[this.activeFighter].visibleRows = (0 + this.clipHeight - footerHeight - menuTop) / (this.lineHeight + 1) * (this.lineHeight + 1);
                } else {
                    this.fighters[this.activeFighter].visibleRows = row + 1;
                }
            }

            if (this.fighters[this.activeFighter].itemCount == 1) {
                textY = textY - this.lineHeight - 5;
                plainMenu = 0;
            }

            // The track spans from menuTop to just above the last row drawn.
            textY -= 5;
            // scroll bar track and its thumb
            int trackHeight = textY - menuTop;
            int trackY = menuTop;
            int trackX;
            if (plainMenu != 0) {
                // Plain menus put the bar just right of the artwork at centerX + 82, but never
                // past clipWidth - 6.
                trackX = min(this.centerX + 78 + 4, 0 + this.clipWidth - 6);
            } else {
                trackX = 0 + this.clipWidth - 6;
            }

            this.drawPanel(trackX, trackY, 1, trackHeight, 0);
            // The thumb moves inside the one-pixel border, over trackHeight - 12 pixels for a
            // 12-pixel thumb.
            trackY++;
            trackHeight -= 2;
            if (this.fighters[this.activeFighter].itemCount == 1) {
                int range;
                // A zero range is taken as 1 to avoid dividing by zero. The thumb sits at
                // boxOffset / range of the travel, e.g. 50 / 100 of 88 gives 44.
                if ((range = this.contentHeight - this.fighters[this.activeFighter].visibleRows) == 0) {
                    range = 1;
                }

                this.drawSprite(4, trackX - 5, trackY + this.boxOffset * (trackHeight - 12) / range, 11, 12, 0, 20, 0);
            } else if (selection >= 0) {
                int range;
                // A list thumb follows selection / (itemCount - 1); a one-item list uses 1. It is
                // not drawn while selection is -1.
                if ((range = this.fighters[this.activeFighter].itemCount - 1) == 0) {
                    range = 1;
                }

                this.drawSprite(4, trackX - 5, trackY + selection * (trackHeight - 12) / range, 11, 12, 0, 20, 0);
            }

            // Dialogs are drawn over the finished menu. setPendingSlots runs on every frame they
            // are shown.
            if (this.flags == 26) {
                this.drawMenuItem(1);
            } else if (this.flags == 36) {
                this.drawMenuItem(2);
            } else if (this.flags == 37) {
                this.setPendingSlots((byte)0, (byte)1);
                this.drawMenuItem(3);
            } else if (this.flags == 43) {
                this.setPendingSlots((byte)0, (byte)1);
                this.drawMenuItem(6);
            } else if (this.flags == 96) {
                this.setPendingSlots((byte)0, (byte)1);
                this.drawMenuItem(9);
            }

            // The cheat screen blanks the whole clip, then draws rows one lineHeight apart, with
            // the marker on row cheatIndex.
            if (this.flags == 97) {
                this.setDrawColor(0, 0, 0, true);
                this.drawBox(0, 0, this.clipWidth, this.clipHeight);
                this.drawString("FILTHY CHEAT", this.screenWidth / 2, 0 + this.lineHeight + 2, (short) this.fontId, 32);
                int headerGap = this.lineHeight + 2 << 1;
                this.drawChar('{', 10, 0 + this.lineHeight + 2 + headerGap + this.cheatIndex * this.lineHeight, (short) this.fontId);
                this.drawString("INVINCIBLE : " + (this.cheatEnabled ? "ON" : "OFF"), this.screenWidth / 2, 0 + this.lineHeight + 2 + headerGap, (short) this.fontId, 32);
                this.drawString("1HitKO : " + (this.hasSaveData ? "ON" : "OFF"), this.screenWidth / 2, 0 + (this.lineHeight << 1) + 2 + headerGap, (short) this.fontId, 32);
                this.drawString("No charge time : " + (this.noChargeTime ? "ON" : "OFF"), this.screenWidth / 2, 0 + this.lineHeight * 3 + 2 + headerGap, (short) this.fontId, 32);
                this.drawClippedString("Press the 1 Key before selecting character to skip to bison", 3, 0 + this.lineHeight + 2 + headerGap + (this.cheatCount + 2) * this.lineHeight, 3, 3, 0 + this.clipWidth - 15, 0 + this.clipHeight - (this.lineHeight + 5 << 1), (short) this.fontId, 16);
            }
        } else {
            ++this.idleFrames;
            this.drawStringAligned(this.gameText[17], this.centerX, 2, this.screenWidth, (short) this.fontId, this.idleFrames, this.centerX, 0);
            int textHeight = this.drawClippedString(this.gameText[41], 3, 3 + (this.lineHeight << 1), 3, 3, 0 + this.clipWidth - 15, 0 + this.clipHeight - (this.lineHeight + 5 << 1), (short) this.fontId, 16);
            // The text height is rounded down to whole lines and one more line is added. With
            // lineHeight 10 and textHeight 35 the link goes at 3 + 20 + 30 + 10 = 63, plus 2.
            int linkY = 3 + (this.lineHeight << 1) + this.lineHeight * (textHeight / this.lineHeight) + this.lineHeight;
            this.drawStringAligned(this.saveName, this.centerX, linkY + 2, this.screenWidth, (short) this.fontId, this.idleFrames, this.centerX, 0);
        }
    }

}
