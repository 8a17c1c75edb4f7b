import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
    private static String version = "v1.0.1";
    private static boolean initialized = false;
    private static short[] colOffsets = { 0, 5, 6, 7 };
    private static short[] bonusOrder = { 8, 9 };
    private static short[] cornerTiles = { 10, 11 };
    private static short[] Input = { 7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2 };
    private static short[] blockIndices = { 0, 1, 2 };
    private static short[] blockSeq = { 11, 12, 13 };
    private static int gaugeLength = 20;
    private static int finalMenuIndex = 11;
    private static int gaugeRow = 12;
    private static byte[] charAdvance = { 3, 9, 6 };
    private static byte[] soundIds = { 5, 8, 7 };
    private static byte[] charModes = { 0, 1, 1 };
    private static short[] defaultKeys = { 0, 0, 13 };
    private static short[][] moveTable = { { 140, 6 }, { 48, 2 }, { 120, 0 }, { 144, 27 }, { 6, 37 }, { 92, 0 },
            { 24, 26 }, { 78, 31 }, { 6, 0 }, { 60, 42 }, { 101, 26 }, { 101, 26 }, { 72, 11 }, { 6, 17 }, { 122, 42 },
            { 44, 21 } };
    private static byte[] animCodes;
    private static byte[][] frameData;
    private static byte[][] frameImageCounts;
    private static int[] bonusTable;
    private static int[][] animTimes;
    private static int[][] attackData;
    private static int[][] timeout_time;
    private static short[] altFrameIndices;
    private SSF2 midlet;
    private Graphics graphics;
    private int[] pressedKeys = new int[16];
    private int[] releasedKeys = new int[16];
    private Combo comboMeter;
    private Effect[] effects = new Effect[20];
    private boolean menuActive;
    private int credits;
    private int bestTime;
    private boolean gameOver;
    private int gameMode;
    private boolean[] buttonHeld = new boolean[3];
    private Graphics bufferGraphics;
    private Image backBuffer;
    private boolean drawingToBuffer;
    private boolean needsRedraw;
    private boolean running;
    private boolean paused2;
    private boolean networkMode;
    private byte phase;
    private byte fontId;
    private byte boxRows;
    private byte lineHeight;
    private byte colorIndex;
    private byte columnGap;
    private byte p2Facing;
    private byte fontType;
    private int screenWidth;
    private int centerX;
    private int clipHeight2;
    private int centerY;
    private long currentTime;
    private long elapsedMs;
    private int frameIndex;
    private int inputCode;
    private boolean fightStarted;
    private int frameSleep;
    private Slot[] slots;
    private byte activeFighter;
    private byte[] soundState;
    private byte inputA;
    private byte currentMusic;
    private byte cmdFire;
    private byte cmdJump;
    private Image[] spriteImages = new Image[20];
    private boolean blinking;
    private boolean[] clearedStages;
    private boolean[] blockEnabled;
    private Fighter player1 = new Fighter(this);
    private Fighter player2 = new Fighter(this);
    private Frame[] frames;
    private byte cmdPending;
    private long lastHitTime;
    private int clipWidth;
    private int clipHeight;
    private int scaleNum;
    private int stageHeight;
    private int scaleDen;
    private boolean gameStarted;
    private boolean cameraReset;
    private boolean inGame;
    private byte[] fontData;
    private long lastHitTime2;
    private byte demoMode;
    private boolean commandQueued;
    private String saveName;
    private boolean cpuOpponent = true;
    private int lastMenuIndex = 0;
    private long bonusTime;
    private String playerName;
    private String appId;
    private long counter;
    private long lastUpdateTime;
    private long connectTimeout;
    private boolean connected;
    private boolean confirmed;

    /**
     * Every path returns true, even when an image or the font file fails to load; those early
     * returns leave slots, fighter tables and soundState unallocated.
     */
    private boolean initialize() {
        InputStream stream = null;
        DataInputStream dataStream = null;
        running = true;
        networkMode = false;
        paused2 = false;

        try {
            // getAppProperty returns null for an undefined property, and toLowerCase then throws.
            // That exception is caught, so a missing property reads as false.
            if (midlet.getAppProperty("CAPCOM_ENABLE_MRC").toLowerCase().equals("true"))
                initialized = true;
            else
                initialized = false;
        } catch (Exception inittesExcept) {
            initialized = false;
        }

        // This property holds the key of the property that carries the name
        String nameKey = midlet.getAppProperty("CAPCOM-GMG-Name");
        // The name is looked up in two steps: the first property gives the key of a second
        // property, which holds the value.
        saveName = null;
        if (nameKey != null)
            saveName = midlet.getAppProperty(nameKey);

        if (midlet.getAppProperty("CAPCOM-GMG-Display") != null)
            midlet.getAppProperty("CAPCOM-GMG-Display").equals("true");

        // A stored name turns off the CPU opponent. lastMenuIndex then becomes 0 and the first
        // menu gets 8 entries instead of 7.
        if (saveName != null)
            cpuOpponent = false;

        setFullScreenMode(true);
        bestTime = 50000;
        buttonHeld[0] = false;
        buttonHeld[1] = false;
        buttonHeld[2] = false;

        screenWidth = ((Canvas) this).getWidth();
        clipHeight2 = ((Canvas) this).getHeight();
        centerX = screenWidth / 2;
        centerY = clipHeight2 / 2;

        scaleNum = max(screenWidth, 256);
        stageHeight = max(clipHeight2, 192);

        // Scale against the 256-pixel base width in 16.16 fixed point: 256 gives 65536 (1.0) and
        // 320 gives 81920 (1.25).
        scaleDen = (scaleNum << 16) / 256;
        frameSleep = 20;
        elapsedMs = 20L;
        cameraReset = false;
        inGame = false;
        currentTime = System.currentTimeMillis();
        bonusTime = currentTime;
        phase = 0;
        fightStarted = false;
        paused2 = false;
        gameOver = false;
        gameMode = 0;
        menuActive = false;

        // Every effect starts with id 0.
        for (int i = 0; i < 20; i++) {
            effects[i] = new Effect();
            effects[i].effectId = 0;
        }

        comboMeter = new Combo();
        frameIndex = 0;
        inputCode = 0;
        inputA = 22;
        currentMusic = 22;
        cmdFire = 22;
        cmdJump = 22;
        clipWidth = screenWidth;
        clipHeight = clipHeight2;
        frames = new Frame[4];

        for (int i = 0; i < 4; i++) {
            frames[i] = new Frame();
            frames[i].state = 0;
            frames[i].level = 127;
            frames[i].time = 0L;
        }

        cmdPending = 0;
        lastHitTime = 0L;
        lastHitTime2 = 0L;

        // Only a strictly wider screen sets demoMode to 1; a square screen counts as portrait.
        if (screenWidth > clipHeight2)
            demoMode = 1;
        else
            demoMode = 0;

        graphics = ((GameCanvas) this).getGraphics();
        // The buffer is square with the larger side of the scaled stage, so it fits the stage in
        // either orientation: 256x192 gives 256x256.
        backBuffer = Image.createImage(max(scaleNum, stageHeight), max(scaleNum, stageHeight));
        bufferGraphics = backBuffer.getGraphics();
        drawingToBuffer = false;
        needsRedraw = false;
        commandQueued = false;

        // This replaces the array created with the field, so a repeated call drops all earlier
        // images.
        spriteImages = new Image[20];
        for (int i = 0; i < 20; i++) {
            spriteImages[i] = null;
        }

        if (!loadImage(0, "font"))
            return true;
        if (!loadImage(4, "multi"))
            return true;
        if (!loadImage(13, "font_sm"))
            return true;

        // font.bin must hold at least 716 bytes. A shorter file throws EOFException, which returns
        // early with fontData only partly filled.
        fontData = new byte[716];

        try {
            stream = ((Object) this).getClass().getResourceAsStream(String.valueOf(String.valueOf("/01/").concat(String
                    .valueOf("font.bin"))));
            dataStream = new DataInputStream(stream);
            for (int i = 0; i < 716; i++)
                fontData[i] = dataStream.readByte();
        } catch (Exception e) {
            return true;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (IOException e) {
            }
        }

        // Only player2 gets box, hit and motion tables here.
        player1.spriteTable = new short[52][9];
        player1.animTable = new short[95][5];
        player1.frameTable = new short[211][7];
        player2.spriteTable = new short[52][9];
        player2.animTable = new short[95][5];
        player2.frameTable = new short[211][7];
        player2.boxTable = new byte[34][4];
        player2.hitTable = new short[28][5];
        player2.motionTable = new short[79][6];

        slots = new Slot[26];
        for (int i = 0; i < 26; i++) {
            slots[i] = new Slot();
        }

        lastMenuIndex = cpuOpponent ? 1 : 0;
        slots[0].entryCount = 8 - lastMenuIndex;
        slots[0].cursor = 0;
        slots[0].offset = 0;
        slots[0].choice = -1;
        slots[25].entryCount = 6;
        slots[25].cursor = 0;
        slots[25].offset = 0;
        slots[25].choice = -1;
        slots[1].entryCount = 3;
        slots[1].cursor = 0;
        slots[1].offset = 0;
        slots[1].choice = -1;
        slots[2].entryCount = 6;
        slots[2].cursor = 0;
        slots[2].offset = 0;
        slots[2].choice = -1;
        slots[3].entryCount = 20;
        slots[3].cursor = 0;
        slots[3].offset = 0;
        slots[3].choice = -1;
        slots[6].entryCount = 1;
        slots[6].cursor = 0;
        slots[6].offset = 0;
        slots[6].choice = -1;
        slots[7].entryCount = 1;
        slots[7].cursor = 0;
        slots[7].offset = 0;
        slots[7].choice = -1;
        slots[8].entryCount = 1;
        slots[8].cursor = 0;
        slots[8].offset = 0;
        slots[8].choice = -1;
        slots[9].entryCount = 1;
        slots[9].cursor = 0;
        slots[9].offset = 0;
        slots[9].choice = -1;
        slots[10].entryCount = 1;
        slots[10].cursor = 0;
        slots[10].offset = 0;
        slots[10].choice = -1;
        slots[11].entryCount = 1;
        slots[11].cursor = 0;
        slots[11].offset = 0;
        slots[11].choice = -1;
        slots[12].entryCount = 1;
        slots[12].cursor = 0;
        slots[12].offset = 0;
        slots[12].choice = -1;
        slots[13].entryCount = 1;
        slots[13].cursor = 0;
        slots[13].offset = 0;
        slots[13].choice = -1;
        slots[14].entryCount = 1;
        slots[14].cursor = 0;
        slots[14].offset = 0;
        slots[14].choice = -1;
        slots[15].entryCount = 1;
        slots[15].cursor = 0;
        slots[15].offset = 0;
        slots[15].choice = -1;
        slots[16].entryCount = 1;
        slots[16].cursor = 0;
        slots[16].offset = 0;
        slots[16].choice = -1;
        slots[17].entryCount = 1;
        slots[17].cursor = 0;
        slots[17].offset = 0;
        slots[17].choice = -1;
        slots[18].entryCount = 1;
        slots[18].cursor = 0;
        slots[18].offset = 0;
        slots[18].choice = -1;
        slots[19].entryCount = 1;
        slots[19].cursor = 0;
        slots[19].offset = 0;
        slots[19].choice = -1;
        slots[20].entryCount = 1;
        slots[20].cursor = 0;
        slots[20].offset = 0;
        slots[20].choice = -1;
        slots[21].entryCount = 1;
        slots[21].cursor = 0;
        slots[21].offset = 0;
        slots[21].choice = -1;
        slots[22].entryCount = 1;
        slots[22].cursor = 0;
        slots[22].offset = 0;
        slots[22].choice = -1;
        slots[23].entryCount = 1;
        slots[23].cursor = 0;
        slots[23].offset = 0;
        slots[23].choice = -1;
        slots[24].entryCount = 1;
        slots[24].cursor = 0;
        slots[24].offset = 0;
        slots[24].choice = -1;
        slots[4].entryCount = 1;
        slots[4].cursor = 0;
        slots[4].offset = 0;
        slots[4].choice = -1;

        // This must run after every entryCount is set, because each entries array is sized once
        // here. slots[5] gets no count above, so its size is whatever Slot starts with.
        for (int i = 0; i < 26; i++) {
            slots[i].entries = new SlotEntry[slots[i].entryCount];
            for (int j_26 = 0; j_26 < slots[i].entryCount; j_26++) {
                slots[i].entries[j_26] = new SlotEntry();
            }
        }

        activeFighter = 0;
        fontId = 1;
        colorIndex = 1;
        // fontId and colorIndex are both 1, so boxRows and columnGap become 9 and lineHeight and
        // p2Facing become 8.
        boxRows = charAdvance[fontId];
        lineHeight = soundIds[fontId];
        columnGap = charAdvance[colorIndex];
        p2Facing = soundIds[colorIndex];
        fontType = 2;
        // colorIndex was just set to 1, so this always reapplies the static gauge defaults.
        if (colorIndex == 1) {
            gaugeLength = 20;
            finalMenuIndex = 11;
            gaugeRow = 12;
        }

        blinking = false;

        for (int i = 0; i < 3; i++) {
            player1.projectiles[i] = new Projectile();
            player2.projectiles[i] = new Projectile();
        }

        clearedStages = new boolean[16];
        blockEnabled = new boolean[16];

        blockEnabled[0] = true;
        blockEnabled[1] = true;
        blockEnabled[2] = true;
        blockEnabled[3] = true;
        blockEnabled[4] = true;
        blockEnabled[5] = true;
        blockEnabled[6] = true;
        blockEnabled[7] = true;
        blockEnabled[8] = true;
        blockEnabled[9] = true;
        blockEnabled[10] = true;
        blockEnabled[11] = true;
        blockEnabled[12] = true;
        blockEnabled[13] = true;
        blockEnabled[14] = true;
        blockEnabled[15] = true;

        if (initialized) {
            playerName = midlet.getAppProperty("CarrierDeviceId");
            appId = midlet.getAppProperty("mrc-appid");
            // A missing app id falls back to a fixed string, so appId is never null after this.
            if (appId == null) {
                appId = "APP_ID_PLACEHOLDER";
            }
            counter = 0L;
            connected = false;
            confirmed = false;
            lastUpdateTime = 0L;
            connectTimeout = 0L;
            try {
                // The properties count days and are stored as milliseconds, 86400000 per day: a
                // value of 3 gives 259200000. If the first parses and the second does not, the
                // first keeps its value and the second stays 0.
                lastUpdateTime = Integer.parseInt(midlet.getAppProperty("mrc-check"));
                lastUpdateTime *= 86400000L;
                connectTimeout = Integer.parseInt(midlet.getAppProperty("mrc-lock"));
                connectTimeout *= 86400000L;
            } catch (NumberFormatException ne) {
            }
        }

        for (int i = 0; i < 16; i++) {
            pressedKeys[i] = -1;
            releasedKeys[i] = -1;
        }

        int d = 0;
        // pressedKeys maps a compact index to a block id and releasedKeys maps a block id back to
        // its compact index. Disabled blocks keep -1 in both. With all 16 enabled, both maps are
        // the identity.
        for (int i = 0; i < 16; i++) {
            if (blockEnabled[i] != false) {
                pressedKeys[d] = i;
                releasedKeys[i] = d;
                d++;
            }
        }

        soundState = new byte[83];

        resetGame();

        // Both calls must succeed before the menu state is entered. Slot 2 reads soundState[55]
        // and [60] before they are overwritten, so this order keeps the loaded values when
        // gameStarted is false.
        if (loadGame()) {
            if (saveGame()) {
                slots[2].entries[0].value = gameStarted ? ((byte) (2)) : (soundState[55]);
                slots[2].entries[1].value = gameStarted ? ((byte) (0)) : (soundState[60]);

                if (gameStarted != false) {
                    soundState[55] = 2;
                    soundState[60] = 0;
                }

                slots[2].entries[2].value = 0;
                // The command and hit timers are cleared after the state change and before the
                // timer starts.
                changeState((byte) 4, 99);
                cmdPending = 0;
                lastHitTime = 0L;
                lastHitTime2 = 0L;
                startTimer();
                return true;
            }
        }
        return true;
    }
}
