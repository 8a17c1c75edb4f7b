import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener
{
    private static String version = "v1.0.1";
    private static boolean debugMode = false;
    private static short[][] barrelFrames;
    private static short[] mainMenuItems = {1, 2, 3, 4};
    private static short[] optionItems = {0, 5, 6, 7};
    private static short[] pauseItems = {8, 9};
    private static short[] confirmItems = {10, 11};
    private static short[] keyOrder = {7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2};
    private static short[][] brickFrames;
    private static short[] modeItems = {0, 1, 2};
    private static short[][] carFrames;
    private static short[] bonusItems = {11, 12, 13};
    /**
     * The index into this table is the character number, and the name forms every resource path,
     * for example "/01/<name>/<name>.bin".
     */
    private static String[] characterNames = {"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog",
            "vega", "sagat", "bison", "cammy", "thawk", "long", "dj"};
    private static int lineHeight = 20;
    private static int charWidth = 11;
    private static int charHeight = 12;
    // column and row of each character on the select screen
    private static int[][] selectGrid = {{1, 0}, {1, 1}, {2, 0}, {2, 1}, {3, 0}, {3, 1}, {4, 0}, {4, 1}, {0, 1}, {5, 1},
            {0, 2}, {5, 2}, {4, 2}, {1, 2}, {2, 2}, {3, 2}};
    /**
     * levelSpeeds, levelDamage, levelDefense, levelFlags and levelBonus each hold three entries.
     */
    private static byte[] levelSpeeds = {3, 9, 6};
    private static byte[] levelDamage = {5, 8, 7};
    private static byte[] levelDefense = {5, 8, 7};
    private static byte[] levelFlags = {0, 1, 1};
    private static short[] levelBonus = {0, 0, 13};
    // position of each character's flag on the world map
    private static short[][] flagPositions = {{140, 6}, {48, 2}, {120, 0}, {144, 27}, {6, 37}, {92, 0}, {24, 26}, {78, 31},
            {6, 0}, {60, 42}, {101, 26}, {101, 26}, {72, 11}, {6, 17}, {122, 42}, {44, 21}};
    /**
     * One entry per character, in characterNames order; selectGrid and flagPositions also hold 16
     * entries each.
     */
    private static byte[] characterStages = {3, 4, 3, 2, 5, 0, 4, 1, 4, 7, 6, 6, 8, 9, 10, 11};
    private static char[][] textLines;
    private static byte[] textWidths;
    private static byte[][] fontWidths;
    // per character: shared graphics flag, owner of the shared graphics, extra graphics flag
    private static short[][] sharedGraphics;
    private static byte[][] moveInputs;
    private static int[][] characterSizes;
    private static int[] highScores;
    private static int[][] animationTable;
    private static int[][] hitTable;
    private static short[][] layoutTable;
    private static int[][] damageTable;
    private static short[] soundIds;
    private static short[] soundLengths;
    private static short[] soundVolumes;
    private BonusObject bonusObject;
    private Barrel[] barrels = new Barrel[10];
    private int bonusScore;
    private int bonusHits;
    private int bonusTime;
    private boolean matchOver;
    private long pauseTime;
    private long elapsedTime;
    private int cursorX;
    private int cursorY;
    private int menuIndex;
    private int menuOffset;
    private int menuCount;
    private int roundNumber;
    private int stageNumber;
    private boolean newMatch;
    // 0 = normal fight, 1 = barrels, 2 = bricks, 3 = car
    private int bonusStage;
    private boolean soundOn;
    private boolean vibrationOn;
    private boolean roundOver;
    private byte loadedScreen;
    private byte pendingScreen;
    private int screenWidth;
    private int screenHeight;
    private int scrollX;
    private int scrollY;
    private boolean fightStarted;
    private int selection;
    private MenuPage[] menuPages;
    private byte previousState;
    private byte gameState;
    private long stateStartTime;
    private int animationTick;
    private byte stageIndex;
    private Fighter player = new Fighter(this);
    private Fighter opponent = new Fighter(this);
    private byte menuCursor;
    private byte fightPhase;
    private int viewOffsetX;
    private int viewOffsetY;
    private byte winner;
    private int mode;
    private int nextMode;
    private int logoFrame;
    private long roundTime;
    private int clipWidth;
    private int clipHeight;
    private int viewWidth;
    private int viewHeight;
    private int worldWidth;
    private int frameCounter;
    private boolean fadeDone;
    private boolean fading;
    private boolean redrawAll;
    private int shakeX;
    private int shakeY;
    private String[] infoLines;
    private boolean autoStart = false;

    // Releases the images of the screen loaded before and loads the pending one.
    private boolean loadScreen() {
        InputStream stream = null;
        DataInputStream stream1 = null;
        // Each screen owns fixed image slots, which are freed here before the next screen loads.
        // Leaving a fight screen (2 or 6) also clears the fight flags so the next fight starts
        // fresh.
        short previous = (short) loadedScreen;
        if (previous == 3) {
            releaseImage(3);
            releaseImage(2);
            releaseImage(1);
        } else if (previous == 1) {
            releaseImage(5);
            releaseImage(17);
            releaseImage(18);
            releaseImage(19);
            infoLines = null;
        } else if (previous == 4) {
            releaseImage(14);
        } else if (previous == 2) {
            releaseImage(7);
            releaseImage(8);
            releaseImage(9);
            releaseImage(10);
            releaseImage(15);
            releaseImage(16);
            releaseImage(11);
            releaseImage(6);
            fightPhase = 0;
            fightStarted = false;
            roundOver = false;
            matchOver = false;
        } else if (previous == 6) {
            releaseImage(11);
            fightPhase = 0;
            fightStarted = false;
            roundOver = false;
            matchOver = false;
        }
        // loadedScreen is cleared before anything loads. If any step below returns false, it stays
        // 0 and pendingScreen keeps its value, so the next call releases nothing a second time and
        // loads the same screen again.
        loadedScreen = 0;
        // The mode switches before loading, so the mode checks below already see the new mode.
        mode = nextMode;
        redrawAll = true;
        scrollY = 0;
        scrollX = 0;
        // The clip is reset to the full screen for every screen.
        clipWidth = screenWidth;
        clipHeight = this.screenHeight;
        if (pendingScreen == 3) {
            if (!loadImage(1, "world")) {
                return false;
            }
            setProgress(33);
            if (!loadImage(2, "flags")) {
                return false;
            }
            setProgress(66);
            if (!loadImage(3, "faces")) {
                return false;
            }
            animationTick = 0;
            frameCounter = 0;
            fadeDone = false;
            fading = true;
            setProgress(100);
            setState((byte) 2);
        } else if (pendingScreen == 1) {
            if (!loadImage(5, "bigLogo1")) {
                return false;
            }
            if (!loadImage(17, "bigLogo2")) {
                return false;
            }
            if (!loadImage(18, "bigLogo3")) {
                return false;
            }
            if (!loadImage(19, "newLogo1")) {
                return false;
            }
            logoFrame = 0;
            setProgress(50);
            prepareLogo();
            setProgress(100);
            // A failed settings load switches to state 1.
            if (!loadSettings()) {
                setState((byte) 1);
            }
            // autoStart picks the first menu entry right after the logo loads.
            if (autoStart) {
                selectMenu((byte) 0, (byte) 1);
            }
        } else if (pendingScreen == 4) {
            if (!loadImage(14, "capcom")) {
                return false;
            }
            stateStartTime = System.currentTimeMillis();
            animationTick = 0;
            // The logo screen enters state 0 only when the mode is 31; otherwise the state is left
            // as it is.
            if (mode == 31) {
                setState((byte) 0);
            }
        } else if (pendingScreen == 2) {
            elapsedTime = 0L;
            pauseTime = 0L;
            if (bonusStage == 0) {
                stageIndex = opponent.character;
            } else {
                // Bonus stages map to stage indices 16, 17 and 18, past the 16 character names.
                // For example, barrels (1) gives 16. Every characterNames[stageIndex] lookup below
                // is guarded by bonusStage == 0.
                stageIndex = (byte) (16 + bonusStage - 1);
                bonusScore = 0;
                bonusHits = 0;
                bonusTime = 0;
            }
            // Modes with bit 0x8000 set get a fixed 192-pixel view. 34715 is 0x879B, so it has the
            // bit; 400, 4103 and 26913 do not and get fitHeight instead.
            if ((mode & 0x8000) == 0) {
                viewHeight = fitHeight(this.screenHeight, 192);
            } else {
                viewHeight = 192;
            }
            // The subtraction binds tighter than the shift, so this is half the leftover width and
            // centres the view. For example, a 240 screen with a 176 view gives 32.
            viewOffsetX = screenWidth - viewWidth >> 1;
            viewOffsetY = layoutY((short) 2);
            try {
                // getResourceAsStream gives null for a missing file. The first read then throws,
                // and the method returns false through the catch below.
                stream = getClass()
                        .getResourceAsStream(new StringBuffer().append("/01/").append(characterNames[player.character]).append("/")
                        .append("").append(characterNames[player.character]).append(".bin").toString());
                stream1 = new DataInputStream(stream);
                // The file layout must match this read order: frame rows of 9 shorts, sprite rows
                // of 5 bytes, then move rows of 7 shorts, with the row counts taken from
                // dataCounts for that character. The player reads only these three blocks and
                // leaves the rest of the file unread.
                for (int row = 0; row < dataCounts[player.character][0]; row++) {
                    for (int col = 0; col < 9; col++) {
                        player.frameData[row][col] = stream1.readShort();
                    }
                }
                for (int row = 0; row < dataCounts[player.character][1]; row++) {
                    for (int col = 0; col < 5; col++) {
                        short value;
                        // readByte is signed. Adding 256 maps -128..-1 to 128..255, so spriteData
                        // always holds 0..255. For example, the byte 0xF0 reads as -16 and is
                        // stored as 240.
                        if ((value = (short) stream1.readByte()) < 0) {
                            value += 256;
                        }
                        player.spriteData[row][col] = value;
                    }
                }
                for (int row = 0; row < dataCounts[player.character][2]; row++) {
                    for (int col = 0; col < 7; col++) {
                        player.moveData[row][col] = stream1.readShort();
                    }
                }
            } catch (Exception e) {
                try {
                    if (stream1 != null) {
                        stream1.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ignored) {}
                return false;
            } catch (Throwable e) {
                try {
                    if (stream1 != null) {
                        stream1.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ignored) {}
                throw e;
            }
            try {
                stream1.close();
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {}
            prepareFighter(true);
            setProgress(10);
            // Every fight load drops all bonus frame tables. Only the branch for the current bonus
            // stage allocates its table again, and barrels exists only on the barrel stage.
            barrels = null;
            barrelFrames = null;
            carFrames = null;
            brickFrames = null;
            if (bonusStage == 0) {
                try {
                    stream = getClass()
                            .getResourceAsStream(new StringBuffer().append("/01/").append(characterNames[opponent.character]).append("/")
                            .append("").append(characterNames[opponent.character]).append(".bin").toString());
                    stream1 = new DataInputStream(stream);
                    // The opponent also reads the hitbox rows of 5 shorts, part rows of 6 shorts
                    // and effect rows of 4 bytes, in this order.
                    for (int row = 0; row < dataCounts[opponent.character][0]; row++) {
                        for (int col = 0; col < 9; col++) {
                            opponent.frameData[row][col] = stream1.readShort();
                        }
                    }
                    for (int row = 0; row < dataCounts[opponent.character][1]; row++) {
                        for (int col = 0; col < 5; col++) {
                            short value;
                            if ((value = (short) stream1.readByte()) < 0) {
                                value += 256;
                            }
                            opponent.spriteData[row][col] = value;
                        }
                    }
                    for (int row = 0; row < dataCounts[opponent.character][2]; row++) {
                        for (int col = 0; col < 7; col++) {
                            opponent.moveData[row][col] = stream1.readShort();
                        }
                    }
                    for (int row = 0; row < dataCounts[opponent.character][3]; row++) {
                        for (int col = 0; col < 5; col++) {
                            opponent.hitboxData[row][col] = stream1.readShort();
                        }
                    }
                    for (int row = 0; row < dataCounts[opponent.character][4]; row++) {
                        for (int col = 0; col < 6; col++) {
                            opponent.partData[row][col] = stream1.readShort();
                        }
                    }
                    for (int row = 0; row < dataCounts[opponent.character][5]; row++) {
                        for (int col = 0; col < 4; col++) {
                            // effectData keeps the signed byte as read (-128..127), unlike
                            // spriteData.
                            opponent.effectData[row][col] = stream1.readByte();
                        }
                    }
                } catch (Exception e) {
                    return false;
                } finally {
                    try {
                        stream1.close();
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {}
                }
                prepareFighter(false);
            } else if (bonusStage == 3) {
                try {
                    stream = getClass().getResourceAsStream("/01/car.bin");
                    stream1 = new DataInputStream(stream);
                    for (int row = 0; row < 10; row++) {
                        for (int col = 0; col < 5; col++) {
                            opponent.hitboxData[row][col] = stream1.readShort();
                        }
                    }
                    for (int row = 0; row < 10; row++) {
                        for (int col = 0; col < 6; col++) {
                            opponent.partData[row][col] = stream1.readShort();
                        }
                    }
                    carFrames = new short[18][7];
                    for (int row = 0; row < 18; row++) {
                        for (int col = 0; col < 7; col++) {
                            carFrames[row][col] = stream1.readShort();
                        }
                    }
                } catch (Exception e) {
                    return false;
                } finally {
                    try {
                        stream1.close();
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {}
                }
                // The car stage loads the background of characterNames[1] into slot 11, so the
                // stage background load further down is skipped for bonus stages.
                if (!loadImage(11, new StringBuffer().append(characterNames[1]).append("/").append("bg_").append(characterNames[1]).toString())) {
                    return false;
                }
                for (int row = 0; row < 18; row++) {
                    bonusObject.destroyed[row] = false;
                }
                // Car part 0 starts out destroyed; parts 1 to 17 start intact.
                bonusObject.destroyed[0] = true;
                bonusObject.hits = 0;
                bonusObject.damage = 0;
                bonusObject.frame = 0;
                // In bonus stages slot 10 holds the bonus object sheet, so the opponent's gn_
                // graphics, which also use slot 10, load only in normal fights.
                if (!loadImage(10, "car")) {
                    return false;
                }
            } else if (bonusStage == 2) {
                try {
                    stream = getClass().getResourceAsStream("/01/bricks.bin");
                    stream1 = new DataInputStream(stream);
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 5; col++) {
                            opponent.hitboxData[row][col] = stream1.readShort();
                        }
                    }
                    for (int row = 0; row < 4; row++) {
                        for (int col = 0; col < 6; col++) {
                            opponent.partData[row][col] = stream1.readShort();
                        }
                    }
                    brickFrames = new short[11][7];
                    for (int row = 0; row < 11; row++) {
                        for (int col = 0; col < 7; col++) {
                            brickFrames[row][col] = stream1.readShort();
                        }
                    }
                } catch (Exception e) {
                    return false;
                } finally {
                    try {
                        stream1.close();
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {}
                }
                if (!loadImage(11, "bg_bricks")) {
                    return false;
                }
                for (int row = 0; row < 11; row++) {
                    bonusObject.destroyed[row] = false;
                }
                bonusObject.hits = 0;
                bonusObject.damage = 0;
                bonusObject.frame = 0;
                bonusObject.timer = 0;
                if (!loadImage(10, "bricks")) {
                    return false;
                }
            } else if (bonusStage == 1) {
                barrels = new Barrel[10];
                for (int row = 0; row < 10; row++) {
                    barrels[row] = new Barrel();
                }
                try {
                    stream = getClass().getResourceAsStream("/01/barrels.bin");
                    stream1 = new DataInputStream(stream);
                    for (int row = 0; row < 6; row++) {
                        for (int col = 0; col < 5; col++) {
                            opponent.hitboxData[row][col] = stream1.readShort();
                        }
                    }
                    for (int row = 0; row < 11; row++) {
                        for (int col = 0; col < 6; col++) {
                            opponent.partData[row][col] = stream1.readShort();
                        }
                    }
                    barrelFrames = new short[12][7];
                    for (int row = 0; row < 12; row++) {
                        for (int col = 0; col < 7; col++) {
                            barrelFrames[row][col] = stream1.readShort();
                        }
                    }
                } catch (Exception e) {
                    return false;
                } finally {
                    try {
                        stream1.close();
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {}
                }
                if (!loadImage(11, "bg_barrels")) {
                    return false;
                }
                if (!loadImage(10, "barrels")) {
                    return false;
                }
                for (int row = 0; row < 10; row++) {
                    barrels[row].falling = false;
                    barrels[row].broken = false;
                }
            }
            setProgress(20);
            if (bonusStage == 0
                    && !loadImage(11, new StringBuffer().append(characterNames[stageIndex]).append("/").append("bg_").append(characterNames[stageIndex]).toString())) {
                return false;
            }
            setProgress(30);
            loadCommonData();
            setProgress(40);
            if (!loadImage(6, "gn_common")) {
                return false;
            }
            if (!loadImage(12, "shadows")) {
                return false;
            }
            setProgress(50);
            if (!loadImage(7,
                    new StringBuffer().append(characterNames[player.character]).append("/").append("ch_").append(characterNames[player.character]).toString())) {
                return false;
            }
            setProgress(60);
            // Slot 8 holds the opponent's character sheet, which exists only in normal fights.
            if (bonusStage == 0 && !loadImage(8,
                    new StringBuffer().append(characterNames[opponent.character]).append("/").append("ch_").append(characterNames[opponent.character]).toString())) {
                return false;
            }
            setProgress(70);
            // Shared gn_ graphics come from the folder of the owning character named in
            // sharedGraphics[..][1], and only when the flag in column 0 is nonzero.
            if (sharedGraphics[player.character][0] != 0 && !loadImage(9,
                    new StringBuffer().append(characterNames[sharedGraphics[player.character][1]]).append("/").append("gn_")
                    .append(characterNames[sharedGraphics[player.character][1]]).toString())) {
                return false;
            }
            if (bonusStage == 0 && sharedGraphics[opponent.character][0] != 0 && !loadImage(10,
                    new StringBuffer().append(characterNames[sharedGraphics[opponent.character][1]]).append("/").append("gn_")
                    .append(characterNames[sharedGraphics[opponent.character][1]]).toString())) {
                return false;
            }
            setProgress(80);
            // the second character uses the extra graphics of the first one
            int playerShift = 0;
            if (player.character == 1) {
                playerShift = -1;
            }
            // The ex_ file lives in the owner's folder but is named after the character itself,
            // shifted for index 1. For example, character 1 loads "ex_" + characterNames[0].
            if (sharedGraphics[player.character][2] != 0 && !loadImage(15,
                    new StringBuffer().append(characterNames[sharedGraphics[player.character][1]]).append("/").append("ex_")
                    .append(characterNames[player.character + playerShift]).toString())) {
                return false;
            }
            int opponentShift = 0;
            if (opponent.character == 1) {
                opponentShift = -1;
            }
            if (bonusStage == 0 && sharedGraphics[opponent.character][2] != 0 && !loadImage(16,
                    new StringBuffer().append(characterNames[sharedGraphics[opponent.character][1]]).append("/").append("ex_")
                    .append(characterNames[opponent.character + opponentShift]).toString())) {
                return false;
            }
            setProgress(90);
            fightPhase = 0;
            // Mode 4103 clears both win counts and goes to state 3. Modes 400 and 34715 start a
            // fade and enter the stage state, where normal fights use 5 + stageIndex (5..20) and
            // bonus stages use 21. Mode 26913 only fades, and other modes leave the state
            // unchanged.
            if (mode == 4103) {
                winner = 0;
                player.wins = 0;
                opponent.wins = 0;
                setState((byte) 3);
            } else if (mode != 400 && mode != 34715) {
                if (mode == 26913) {
                    frameCounter = 0;
                    fadeDone = false;
                    fading = true;
                }
            } else {
                frameCounter = 0;
                fadeDone = false;
                fading = true;
                if (bonusStage == 0) {
                    setState((byte) (5 + stageIndex));
                } else {
                    setState((byte) 21);
                }
            }
            // Only a new match restarts the round count; the next round of the same match keeps
            // it.
            if (newMatch) {
                roundNumber = 0;
            }
            // -1 means the round has no time limit
            if (menuPages[2].items[1].value != 0 && bonusStage == 0) {
                roundTime = -1L;
            } else if (bonusStage == 0) {
                roundTime = 99999L;
            } else {
                roundTime = 40999L;
            }
            shakeX = 0;
            shakeY = 0;
            player.speedX = 0;
            player.speedY = 0;
            player.animation = 0;
            player.animationFrame = 0;
            player.frameTimer = 0;
            player.height = 0;
            // The player starts centred on a fraction of the world width: one third for normal
            // fights and barrels, one sixth for the car, one eighth for bricks. For example, a
            // worldWidth of 1200 and a character width of 60 on the barrel stage give 400 - 30 =
            // 370.
            if (bonusStage != 0 && bonusStage != 1) {
                if (bonusStage == 3) {
                    player.posX = worldWidth / 6 - characterSizes[player.character][0] / 2;
                } else if (bonusStage == 2) {
                    player.posX = worldWidth / 8 - characterSizes[player.character][0] / 2;
                }
            } else {
                player.posX = worldWidth / 3 - characterSizes[player.character][0] / 2;
            }
            // height was just set to 0, so this places the fighter 10 pixels above the bottom of
            // the view.
            player.screenY = viewOffsetY + viewHeight - 10 - (player.height * 90 >> 16);
            // Scales the world position to the view. For example, posX 370, viewWidth 176 and
            // worldWidth 1200 give 54.
            player.screenX = player.posX * viewWidth / worldWidth;
            if (bonusStage != 0) {
                // Runs after the screen position is set, so bonus placement sees the values
                // computed above.
                placeForBonus(player);
            }
            player.comboCount = 0;
            player.hitCount = 0;
            player.facing = 0;
            player.stun = 0;
            player.blockTimer = 0;
            player.specialCharge = 0;
            player.life = 96;
            player.damageTaken = 0;
            player.attack.x = 0;
            player.attack.y = 0;
            player.attack.width = 0;
            player.attack.height = 0;
            player.attack.alpha = 127;
            player.attack.damage = 0;
            player.attack.timer = 0;
            player.attack.active = false;
            player.projectile.x = 0;
            player.projectile.y = 0;
            player.projectile.direction = 0;
            player.projectile.alpha = 127;
            player.projectile.speed = 0;
            player.projectile.frame = 0;
            player.projectile.timer = 0;
            player.projectile.state = 0;
            for (int k = 0; k < 3; k++) {
                player.effects[k].x = 0;
                player.effects[k].y = 0;
                player.effects[k].alpha = 127;
                player.effects[k].frame = 0;
                player.effects[k].type = 0;
                player.effects[k].startTime = 0L;
            }
            player.lastFacing = player.facing;
            // Each fighter must point at the other before the fight starts; the opponent link is
            // set the same way further down.
            player.opponent = opponent;
            player.lastHitTime = 0L;
            player.comboStep = 0;
            player.lastInputTime = 0L;
            player.bufferOffsets[0] = 0;
            player.bufferOffsets[1] = 7;
            player.bufferOffsets[2] = 14;
            player.stateTime = 0L;
            player.alpha = 127;
            player.computer = false;
            player.jumping = false;
            player.crouching = false;
            player.blocking = false;
            player.attacking = false;
            player.hurt = false;
            player.knockedDown = false;
            player.dizzy = false;
            player.onGround = true;
            player.canMove = true;
            player.won = false;
            player.lost = false;
            player.specialActive = false;
            player.thrown = false;
            player.throwing = false;
            player.invulnerable = false;
            player.finished = false;
            player.comboTimer = 0;
            opponent.speedX = 0;
            opponent.speedY = 0;
            opponent.animation = 0;
            opponent.animationFrame = 0;
            opponent.frameTimer = 0;
            opponent.height = 0;
            if (bonusStage == 0) {
                opponent.posX = (worldWidth << 1) / 3 - characterSizes[opponent.character][0] / 2;
            } else if (bonusStage == 3) {
                // Shifting left by 16 and dividing by 256 is a shift by 8, and the result is then
                // halved. For example, a frame width of 100 gives 25600, so the car sits 12800
                // left of the world centre.
                opponent.posX = worldWidth / 2 - (carFrames[0][2] << 16) / 256 / 2;
            } else if (bonusStage == 2) {
                // The brick width is shifted by 8 but not halved.
                opponent.posX = worldWidth / 2 - (brickFrames[3][2] << 8);
            }
            opponent.screenY = viewOffsetY + viewHeight - 10 - (opponent.height * 90 >> 16);
            opponent.screenX = opponent.posX * viewWidth / worldWidth;
            opponent.comboCount = 0;
            opponent.hitCount = 0;
            opponent.facing = 1;
            opponent.stun = 0;
            opponent.blockTimer = 0;
            opponent.specialCharge = 0;
            opponent.life = 96;
            opponent.damageTaken = 0;
            opponent.attack.x = 0;
            opponent.attack.y = 0;
            opponent.attack.width = 0;
            opponent.attack.height = 0;
            opponent.attack.alpha = 127;
            opponent.attack.damage = 0;
            opponent.attack.timer = 0;
            opponent.attack.active = false;
            opponent.projectile.x = 0;
            opponent.projectile.y = 0;
            opponent.projectile.alpha = 127;
            opponent.projectile.direction = 1;
            opponent.projectile.speed = 0;
            opponent.projectile.frame = 0;
            opponent.projectile.timer = 0;
            opponent.projectile.state = 0;
            for (int k = 0; k < 3; k++) {
                opponent.effects[k].x = 0;
                opponent.effects[k].y = 0;
                opponent.effects[k].alpha = 127;
                opponent.effects[k].frame = 0;
                opponent.effects[k].type = 0;
                opponent.effects[k].startTime = 0L;
            }
            opponent.lastFacing = opponent.facing;
            opponent.opponent = player;
            opponent.lastHitTime = 0L;
            opponent.comboStep = 0;
            opponent.lastInputTime = 0L;
            opponent.bufferOffsets[0] = 0;
            opponent.bufferOffsets[1] = 7;
            opponent.bufferOffsets[2] = 14;
            opponent.stateTime = 0L;
            opponent.alpha = 127;
            opponent.computer = true;
            opponent.jumping = false;
            opponent.crouching = false;
            opponent.blocking = false;
            opponent.attacking = false;
            opponent.hurt = false;
            opponent.knockedDown = false;
            opponent.dizzy = false;
            opponent.onGround = true;
            opponent.canMove = true;
            opponent.won = false;
            opponent.lost = false;
            opponent.specialActive = false;
            opponent.thrown = false;
            opponent.throwing = false;
            opponent.invulnerable = false;
            opponent.finished = false;
            opponent.comboTimer = 0;
            fightStarted = true;
            stateStartTime = System.currentTimeMillis();
            // This runs after the general opponent reset and must stay there. In mode 34715 it
            // overrides the start at two thirds of the world and the facing set above, placing the
            // opponent at a quarter of the world and facing the same way as the player.
            if (mode == 34715 && bonusStage == 0) {
                opponent.posX = worldWidth / 4;
                opponent.screenX = opponent.posX * viewWidth / worldWidth;
                opponent.facing = 0;
            }
            setProgress(100);
        } else if (pendingScreen == 6) {
            // Loads only the opponent's data and background; the player's data and images are left
            // as they are.
            stageIndex = opponent.character;
            // Only mode 34715 gets the fixed 192 height here, matching its 0x8000 bit in the fight
            // screen.
            if (mode != 34715) {
                viewHeight = fitHeight(this.screenHeight, 192);
            } else {
                viewHeight = 192;
            }
            viewOffsetX = screenWidth - viewWidth >> 1;
            viewOffsetY = layoutY((short) 2);
            try {
                stream = getClass()
                        .getResourceAsStream(new StringBuffer().append("/01/").append(characterNames[opponent.character]).append("/")
                        .append("").append(characterNames[opponent.character]).append(".bin").toString());
                stream1 = new DataInputStream(stream);
                for (int row = 0; row < dataCounts[opponent.character][0]; row++) {
                    for (int col = 0; col < 9; col++) {
                        opponent.frameData[row][col] = stream1.readShort();
                    }
                }
                for (int row = 0; row < dataCounts[opponent.character][1]; row++) {
                    for (int col = 0; col < 5; col++) {
                        short value;
                        if ((value = (short) stream1.readByte()) < 0) {
                            value += 256;
                        }
                        opponent.spriteData[row][col] = value;
                    }
                }
                for (int row = 0; row < dataCounts[opponent.character][2]; row++) {
                    for (int col = 0; col < 7; col++) {
                        opponent.moveData[row][col] = stream1.readShort();
                    }
                }
                for (int row = 0; row < dataCounts[opponent.character][3]; row++) {
                    for (int col = 0; col < 5; col++) {
                        opponent.hitboxData[row][col] = stream1.readShort();
                    }
                }
                for (int row = 0; row < dataCounts[opponent.character][4]; row++) {
                    for (int col = 0; col < 6; col++) {
                        opponent.partData[row][col] = stream1.readShort();
                    }
                }
                for (int row = 0; row < dataCounts[opponent.character][5]; row++) {
                    for (int col = 0; col < 4; col++) {
                        opponent.effectData[row][col] = stream1.readByte();
                    }
                }
            } catch (Exception e) {
                try {
                    if (stream1 != null) {
                        stream1.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ignored) {}
                return false;
            } catch (Throwable e) {
                try {
                    if (stream1 != null) {
                        stream1.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ignored) {}
                throw e;
            }
            try {
                stream1.close();
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {}
            if (!loadImage(11, new StringBuffer().append(characterNames[stageIndex]).append("/").append("bg_").append(characterNames[stageIndex]).toString())) {
                return false;
            }
            setProgress(20);
            loadCommonData();
            // The background is released right after loadCommonData, so this screen keeps no image
            // in slot 11 afterwards.
            releaseImage(11);
            setProgress(100);
            frameCounter = 0;
            fadeDone = false;
            fading = true;
        }
        // Only a successful load gets here. The pending screen becomes the loaded one, and
        // pendingScreen becomes 5.
        loadedScreen = pendingScreen;
        pendingScreen = 5;
        return true;
    }
}
