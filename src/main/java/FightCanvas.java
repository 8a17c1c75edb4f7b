import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class FightCanvas
        extends GameCanvas
        implements Runnable, PlayerListener {

    private static String version = "v1.0.1";

    private static boolean subscriptionRequired = false;

    private static short[][] barrelFrames;

    private static short[] barrelRightFrameIds = {1, 2, 3, 4};

    private static short[] barrelLeftFrameIds = {0, 5, 6, 7};

    private static short[] shardLeftIds = {8, 9};

    private static short[] shardRightIds = {10, 11};

    /**
     * Lists each id from 0 to 10 exactly once, but not in numeric order. A new id has to be added
     * here as well.
     */
    private static short[] partDrawOrder = {7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2};

    private static short[][] brickFrames;

    private static short[] debrisIds = {0, 1, 2};

    private static short[][] carFrames;

    private static short[] hitSparkIds = {11, 12, 13};

    /**
     * There are 16 names, and every per-fighter table below holds exactly 16 entries in the same
     * order: grid positions, stats, portrait offsets and stage ids. Adding or removing a fighter
     * means changing all of them together. Stage ids run 0 to 11 and can repeat; 4 appears three
     * times, so several fighters can share one stage.
     */
    private static String[] characterNames = {"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog",
            "vega", "sagat", "bison", "cammy", "thawk", "long", "dj"};

    private static int roundMarkerSrcY = 20;

    private static int roundMarkerWidth = 11;

    private static int roundMarkerHeight = 12;

    // Column and row of each fighter on the selection grid.
    private static int[][] selectGrid = {{1, 0}, {1, 1}, {2, 0}, {2, 1}, {3, 0}, {3, 1}, {4, 0}, {4, 1}, {0, 1}, {5, 1},
            {0, 2}, {5, 2}, {4, 2}, {1, 2}, {2, 2}, {3, 2}};

    /**
     * These five tables each hold three entries and are read in parallel, so a new entry has to be
     * added to all of them.
     */
    private static byte[] charAdvance = {3, 9, 6};

    private static byte[] fontGlyphHeights = {5, 8, 7};

    private static byte[] fontLineSpacing = {5, 8, 7};

    private static byte[] charModes = {0, 1, 1};

    private static short[] fontBaseOffsets = {0, 0, 13};

    /**
     * Each row has six values. Every row begins with 52 and ends with 34, so only the middle four
     * differ between fighters.
     */
    private static short[][] dataCounts = {{52, 51, 89, 22, 24, 34}, {52, 51, 89, 10, 12, 34}, {52, 38, 63, 26, 33, 34},
            {52, 57, 98, 28, 33, 34}, {52, 38, 60, 21, 27, 34}, {52, 41, 73, 15, 24, 34}, {52, 44, 83, 26, 42, 34},
            {52, 45, 68, 14, 25, 34}, {52, 32, 60, 12, 30, 34}, {52, 39, 69, 11, 14, 34}, {52, 42, 75, 17, 18, 34},
            {52, 47, 86, 14, 18, 34}, {52, 84, 211, 13, 18, 34}, {52, 66, 194, 12, 19, 34}, {52, 62, 154, 15, 21, 34},
            {52, 68, 185, 18, 28, 34}};

    /**
     * Each entry is one {x, y} pair per fighter. Two fighters share {101, 26}.
     */
    private static short[][] flagPositions = {{140, 6}, {48, 2}, {120, 0}, {144, 27}, {6, 37}, {92, 0}, {24, 26}, {78, 31},
            {6, 0}, {60, 42}, {101, 26}, {101, 26}, {72, 11}, {6, 17}, {122, 42}, {44, 21}};

    // Stage used by each fighter.
    private static byte[] characterStages = {3, 4, 3, 2, 5, 0, 4, 1, 4, 7, 6, 6, 8, 9, 10, 11};

    private static char[][] fighterDisplayNames;

    private static byte[] keyInputCodes;

    private static byte[] inputCommandCodes;

    private static byte[][] shadowRects;

    private static short[][] sharedGraphics;

    private static byte[][] dizzyStarPath;

    private static int[][] characterSizes;

    private static int[] frontOffsets;

    private static int[][] placeAnchors;

    private static int[][] placeBoxAnchors;

    private static int[] startOffsets;

    private static short[][] fighterVelocities;

    private static int[][] motionTable;

    private static short[][][] motionFrames;

    private static short[] damageScale;

    private static short[] aiDelays;

    private static short[] aiThresholds;

    private static String[] musicFiles;

    private SSF2 midlet;

    private Graphics graphics;

    private int[] rosterFighters = new int[16];

    private int[] fighterRosterSlots = new int[16];

    private Combo bonusObject;

    /**
     * Fixed pools: at most 20 effects and 10 projectiles can exist at once.
     */
    private Effect[] effects = new Effect[20];

    private Effect2[] barrels = new Effect2[10];

    private long lastSpawnTime;

    private int confirmAction;

    private int dialogCursor;

    private boolean spawnSide;

    private int bonusScore;

    private boolean bonusCleared;

    private int spawnCount;

    private int barrelsDestroyed;

    private boolean confirmDialog;

    private long specialBonusTime;

    private long comboTimer;

    private int comboDamage;

    private int comboHitCount;

    private int comboDamageRun;

    private int comboHitRun;

    private long comboTime;

    private int comboBonus;

    private int playTime;

    private int bestTime;

    private boolean timeTrial;

    private int gameMode;

    private boolean[] bonusFlags = new boolean[3];

    private boolean comboActive;

    private Graphics bufferGraphics;

    private Image backBuffer;

    private boolean drawingToBuffer;

    private boolean needsRedraw;

    private Runtime runtime = Runtime.getRuntime();

    private Random random = new Random();

    private boolean running;

    private boolean paused;

    private boolean suspended;

    private byte phase;

    private byte pendingPhase;

    private byte fontId;

    private byte charWidth;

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

    private long elapsedMs;

    private long realElapsedMs;

    private int currentKey;

    private int inputCode;

    private int releasedKey;

    private boolean fightStarted;

    /**
     * Fixed at 72 chars, so any text copied in has to fit that length.
     */
    private char[] textBuffer = new char[72];

    private int frameSleep;

    private Slot[] menus;

    private byte currentMenu;

    private RecordStore recordStore;

    private byte[] saveBuffer;

    private Player musicPlayer;

    private byte playingMusic;

    private byte startingMusic;

    private byte resumeMusic;

    private byte pendingMusic;

    private Image[] spriteImages = new Image[20];

    private boolean filled;

    private boolean waitingForDelay;

    private long stateStartTime;

    private boolean[] clearedStages;

    private boolean[] fighterEnabled;

    private int selectedIndex;

    private byte stageIndex;

    /**
     * Each Fighter receives this canvas while field initialization is still running. The
     * constructor body and the initializers of every field declared further down have not run yet
     * at that point.
     */
    private Fighter player1 = new Fighter(this);

    private Fighter player2 = new Fighter(this);

    private Frame[] inputHistory;

    private byte historyHead;

    private byte slowMotion;

    private int cameraX;

    private int groundY;

    private long lastHitTime;

    private int delayLength;

    private byte roundIndex;

    private int flags;

    private int pendingFlags;

    private int menuPage;

    private long timeLeft;

    private int clipWidth;

    private int clipHeight;

    private int stageWidth;

    private int stageHeight;

    private int worldWidth;

    private int scrollOffset;

    private boolean transitionDone;

    private boolean transitionOpening;

    private int boxOffset;

    private int contentHeight;

    private boolean gameStarted;

    private boolean resetTiming;

    private boolean justResumed;

    /**
     * Five scores, each paired with the four-char name at the same index in highScoreNames.
     */
    private int[] highScores = new int[5];

    private char[][] highScoreNames = new char[5][4];

    private int score;

    private int savedScore;

    private int lifeBonus;

    private int timeBonus;

    private int submenuIndex;

    // Single-element arrays used as output parameters.
    private int[] hitDamage = new int[1];

    private int[] hitMoveCode = new int[1];

    private int[] hitPointX = new int[1];

    private int[] hitPointY = new int[1];

    private int[] damageOut = new int[1];

    private int[] moveCodeOut = new int[1];

    private int[] hitXOut = new int[1];

    private int[] hitYOut = new int[1];

    private byte[] keyPattern = new byte[4];

    private byte[] candidates = new byte[30];

    private int[] clipRect = new int[4];

    private byte[] fontData;

    private Thread gameThread;

    private long lastDownTime;

    private byte orientation;

    private boolean commandQueued;

    private int loopFrames = 0;

    private int idleFrames = 0;

    private byte[] softKeyIcons = {-1, -1};

    private boolean iconsLoaded = false;

    /**
     * iconImages below is sized from this field. Java runs instance initializers in textual
     * order, so this declaration must stay above that array; placed after it, the array would be
     * created while iconCount is still 0.
     */
    private int iconCount = 4;

    private Image[] iconImages = new Image[iconCount];

    private String[] gameText;

    private String[] player1Texts;

    private String[] player2Texts;

    private String[] helpText;

    private String[][] bootText;

    private boolean needsTextLayout = true;

    private byte language = 0;

    private int hintIndex = 0;

    private String langStoreName = "SSF2lang";

    private boolean firstLaunch = true;

    private boolean autoStart = false;

    private String linkUrl;

    private boolean cpuOpponent = true;

    private int lastMenuIndex = 0;

    private byte cheatIndex = 0;

    private byte cheatCount = 3;

    private boolean cheatInvincible = false;

    private boolean cheatOneHitKO = false;

    private boolean noChargeTime = false;

    private boolean musicReady;

    private int musicLoopLimit;

    private int idleTicks;

    private long clock;

    private String subscriberId;

    private String appId;

    private long confirmedAt;

    private long confirmValidity;

    private long expiryPeriod;

    private boolean expired;

    private boolean confirmed;

    private HttpConnection connection;

    private InputStream responseStream;

    private byte[] buffer;

    private int responseLength;

    private byte[] tagBytes;

    private byte[] valueBytes;

    private int parseOffset;

    private String serverUrl;

    private int requestProgress;

    private int requestStatus;


	private static final int DIR_RIGHT = 1;


    static {
        FightCanvas.version = "v1.0.1";
        FightCanvas.barrelLeftFrameIds = new short[] { 0, 5, 6, 7 };
        FightCanvas.shardLeftIds = new short[] { 8, 9 };
        // Each value 0 to 10 appears exactly once, so this is a reordering of eleven slots.
        FightCanvas.partDrawOrder = new short[] { 7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2 };
        FightCanvas.charModes = new byte[] { 0, 1, 1 };
        final char[][] countryNames = new char[][] { { 'U', 'S', 'S', 'R' }, { 'I', 'N', 'D', 'I', 'A' }, { 'C', 'H', 'I', 'N', 'A' }, { 'J', 'A', 'P', 'A', 'N' }, { 'U', 'S', 'A' }, { 'B', 'R', 'A', 'Z', 'I', 'L' }, { 'T', 'H', 'A', 'I', 'L', 'A', 'N', 'D' }, { 'S', 'P', 'A', 'I', 'N' }, { 'E', 'N', 'G', 'L', 'A', 'N', 'D' }, { 'M', 'E', 'X', 'I', 'C', 'O' }, { 'H', 'O', 'N', 'G', ' ', 'K', 'O', 'N', 'G' }, { 'J', 'A', 'M', 'A', 'I', 'C', 'A' } };
        // Sixteen entries. The per-fighter tables below also have sixteen rows, so inserting or
        // removing a fighter means editing every one of them in the same position.
        FightCanvas.fighterDisplayNames = new char[][] { { 'R', 'Y', 'U' }, { 'K', 'E', 'N' }, { 'E', '.', 'H', 'O', 'N', 'D', 'A' }, { 'C', 'H', 'U', 'N', ' ', 'L', 'I' }, { 'B', 'L', 'A', 'N', 'K', 'A' }, { 'Z', 'A', 'N', 'G', 'I', 'E', 'F' }, { 'G', 'U', 'I', 'L', 'E' }, { 'D', 'H', 'A', 'L', 'S', 'I', 'M' }, { 'B', 'A', 'L', 'R', 'O', 'G' }, { 'V', 'E', 'G', 'A' }, { 'S', 'A', 'G', 'A', 'T' }, { 'M', '.', 'B', 'I', 'S', 'O', 'N' }, { 'C', 'A', 'M', 'M', 'Y' }, { 'T', '.', 'H', 'A', 'W', 'K' }, { 'F', 'E', 'I', ' ', 'L', 'O', 'N', 'G' }, { 'D', 'E', 'E', ' ', 'J', 'A', 'Y' } };
        final StringBuffer sb = new StringBuffer();
        sb.append("Super Street Fighter(TM)II: The New Challengers(C) 2008 Northwind Games");
        sb.append("~");
        sb.append(FightCanvas.version);
        sb.append("~");
        sb.append("~");
        sb.append("(C) 2008 Northwind Mobile");
        sb.append("~");
        sb.append("~");
        sb.append("mobile.example");
        sb.append("~");
        sb.append("555-010-0199 for support");
        sb.append("~");
        sb.append("~");
        sb.append("Credits");
        sb.append("~");
        sb.append("Code/Design");
        sb.append("~");
        sb.append("Sam Porter");
        sb.append("~");
        sb.append("Lee Carver");
        sb.append("~");
        sb.append("Robin Hale");
        sb.append("~");
        sb.append("~");
        sb.append("Art");
        sb.append("~");
        sb.append("Chris Lowell");
        sb.append("~");
        sb.append("Jordan Pike");
        sb.append("~");
        sb.append("~");
        sb.append("Music");
        sb.append("~");
        sb.append("Robin Hale");
        sb.append("~");
        sb.append("Harbor Sound Studio");
        sb.append("~");
        sb.append("~");
        sb.append("Deployment");
        sb.append("~");
        sb.append("Kim Marsh");
        sb.append("~");
        sb.append("Taylor Reed");
        sb.append("~");
        sb.append("~");
        sb.append("Compilation");
        sb.append("~");
        sb.append("Casey Brook");
        sb.append("~");
        sb.append("Jamie Frost");
        sb.append("~");
        sb.append("Drew Holt");
        sb.append("~");
        sb.append("~");
        sb.append("Lead QA");
        sb.append("~");
        sb.append("Morgan Vale");
        sb.append("~");
        sb.append("Quinn Archer");
        sb.append("~");
        sb.append("~");
        sb.append("QA");
        sb.append("~");
        sb.append("Avery Stone");
        sb.append("~");
        sb.append("Riley Vance");
        sb.append("~");
        sb.append("Cameron Lake");
        sb.append("~");
        sb.append("Parker Wells");
        sb.append("~");
        sb.append("Skyler Moss");
        sb.append("~");
        sb.append("Rowan Finch");
        sb.append("~");
        sb.append("Emerson Gray");
        sb.append("~");
        sb.append("Hayden Cross");
        sb.append("~");
        sb.append("Logan Birch");
        sb.append("~");
        sb.append("Reese Dalton");
        sb.append("~");
        sb.append("Blair Mercer");
        sb.append("~");
        sb.append("Dakota Reyes");
        sb.append("~");
        sb.append("Finley Shore");
        sb.append("~");
        sb.append("Harper Quill");
        sb.append("~");
        sb.append("Kendall Ross");
        sb.toString().getBytes();
        final StringBuffer sb2 = new StringBuffer();
        sb2.append("*Note: The phone will need to be in portrait mode, with the number keys accessible, in order to play the game.");
        sb2.append("~");
        sb2.append("~");
        sb2.append("Basic Controls");
        sb2.append("~");
        sb2.append("~");
        sb2.append("1 - Jump Left");
        sb2.append("~");
        sb2.append("2 - Jump Up");
        sb2.append("~");
        sb2.append("3 - Jump Right");
        sb2.append("~");
        sb2.append("4 - Move Left");
        sb2.append("~");
        sb2.append("5 - Toggle Crouch");
        sb2.append("~");
        sb2.append("6 - Move Right");
        sb2.append("~");
        sb2.append("7 - Light Punch");
        sb2.append("~");
        sb2.append("8 - Strong Punch");
        sb2.append("~");
        sb2.append("9 - Fierce Punch");
        sb2.append("~");
        sb2.append("* - Light Kick");
        sb2.append("~");
        sb2.append("0 - Strong Kick");
        sb2.append("~");
        sb2.append("# - Fierce Kick");
        sb2.append("~");
        sb2.append("~");
        sb2.append("Use the clear/back key or the right hotkey to pause the game at anytime. The d-pad can also control the movement of your fighter. To block an incoming attack you must press and hold the opposite direction to which your character is facing. All characters have a standing block to counter high attacks and a crouching block to counter low attacks.");
        sb2.append("~");
        sb2.append("~");
        sb2.append("Menu/World Controls");
        sb2.append("~");
        sb2.append("~");
        sb2.append("2 - Cursor Up");
        sb2.append("~");
        sb2.append("8 - Cursor Down");
        sb2.append("~");
        sb2.append("4 - Cursor Left");
        sb2.append("~");
        sb2.append("6 - Cursor Right");
        sb2.append("~");
        sb2.append("~");
        sb2.append("The OK key and left hotkey are able to select and the clear/back and right hotkey will take you back a screen. The d-pad can also be used to control your cursor. To toggle options use either left, right or the OK key.");
        sb2.toString().getBytes();
        // Holds each value 1 to 12 exactly once.
        FightCanvas.keyInputCodes = new byte[] { 5, 7, 3, 6, 2, 4, 8, 9, 10, 11, 1, 12 };
        // Holds each value 0 to 11 exactly once.
        FightCanvas.inputCommandCodes = new byte[] { 10, 4, 2, 5, 0, 3, 1, 6, 7, 8, 9, 11 };
        FightCanvas.shadowRects = new byte[][] { { 0, 0, 41, 9, 0, 0, 41, 9 }, { 0, 0, 41, 9, 0, 0, 41, 9 }, { 0, 9, 62, 10, 0, 19, 62, 10 }, { 41, 0, 49, 9, 41, 0, 49, 9 }, { 62, 9, 54, 10, 62, 19, 54, 10 }, { 58, 29, 56, 10, 58, 39, 56, 10 }, { 90, 0, 43, 9, 90, 0, 43, 9 }, { 41, 0, 49, 9, 41, 0, 49, 9 }, { 90, 0, 43, 9, 90, 0, 43, 9 }, { 0, 29, 58, 10, 0, 39, 58, 10 }, { 41, 0, 49, 9, 41, 0, 49, 9 }, { 0, 9, 62, 10, 0, 19, 62, 10 }, { 58, 29, 56, 10, 58, 39, 56, 10 }, { 0, 9, 62, 10, 0, 19, 62, 10 }, { 41, 0, 49, 9, 41, 0, 49, 9 }, { 41, 0, 49, 9, 41, 0, 49, 9 } };
        final short[] frameLengths = { 374, 241, 115, 564, 113, 232, 91, 129, 108, 194, 228, 570, 99, 92, 71, 191 };
        // The middle column equals the row index, except row 1, which repeats row 0.
        FightCanvas.sharedGraphics = new short[][] { { 63, 0, 100 }, { 63, 0, 100 }, { 0, 2, 0 }, { 90, 3, 122 }, { 88, 4, 0 }, { 0, 5, 0 }, { 91, 6, 0 }, { 95, 7, 0 }, { 0, 8, 0 }, { 0, 9, 0 }, { 98, 10, 0 }, { 140, 11, 192 }, { 0, 12, 0 }, { 0, 13, 0 }, { 0, 14, 93 }, { 76, 15, 35 } };
        FightCanvas.dizzyStarPath = new byte[][] { { 0, 0 }, { 2, 1 }, { 5, 2 }, { 9, 3 }, { 14, 4 }, { 20, 4 }, { 26, 3 }, { 30, 2 }, { 33, 1 }, { 35, 0 }, { 35, 0 }, { 33, -1 }, { 30, -2 }, { 26, -3 }, { 20, -4 }, { 14, -4 }, { 9, -3 }, { 5, -2 }, { 2, -1 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
        final byte[] audio_mod_table = { 4, 4, 4, 8, 8, 8, 4, 4, 4, 4, 4, 8, 1, 4, 4, 4, 4 };
        FightCanvas.characterSizes = new int[][] { { 10496, 55340 }, { 10496, 55340 }, { 15872, 53156 }, { 12544, 53156 }, { 13824, 55340 }, { 14336, 64000 }, { 11008, 55340 }, { 12544, 55340 }, { 11008, 61152 }, { 14848, 62608 }, { 12544, 66976 }, { 15872, 56784 }, { 10752, 58254 }, { 13056, 69176 }, { 11008, 56798 }, { 11264, 64808 } };
        FightCanvas.frontOffsets = new int[] { 8448, 8448, 12032, 9728, 11520, 12288, 9984, 9984, 9984, 11776, 10752, 9728, 9728, 10240, 9984, 9984 };
        FightCanvas.placeAnchors = new int[][] { { 0, 10496, 44408 }, { 0, 10496, 44408 }, { 3584, 12288, 48048 }, { 0, 12544, 49504 }, { 0, 13824, 49504 }, { 1024, 13312, 65520 }, { 0, 11008, 50960 }, { 2560, 9984, 53144 }, { 2048, 8960, 55328 }, { 3584, 11264, 52416 }, { 1536, 11008, 66976 }, { 3072, 12800, 58240 }, { 1536, 11200, 48060 }, { 3584, 11264, 53157 }, { 1280, 11520, 49516 }, { -2816, 13312, 49107 } };
        FightCanvas.placeBoxAnchors = new int[][] { { 4608, 5888, 26208 }, { 4608, 5888, 26208 }, { 5632, 10240, 33488 }, { 6144, 6400, 24752 }, { 4608, 9216, 18928 }, { 5632, 8704, 29120 }, { 5120, 5888, 30576 }, { 0, 12544, 27664 }, { 5120, 5888, 17472 }, { 6144, 8704, 32760 }, { 5120, 7424, 23296 }, { 4608, 11264, 27664 }, { 6400, 8448, 15291 }, { 2560, 12288, 36409 }, { 5376, 12288, 14563 }, { 7424, 13312, 18932 } };
        FightCanvas.startOffsets = new int[] { 5376, 5376, 7168, 6912, 2048, 7680, 6912, 1280, 3840, 5888, 5888, 7168, 0, 0, 0, 0 };
        FightCanvas.fighterVelocities = new short[][] { { 1562, -1016, 1406, -1562, 16000, 2000 }, { 1562, -1016, 1406, -1562, 16000, 2000 }, { 1100, -1016, 1300, -1350, 23000, 4000 }, { 1800, -1200, 1406, -1562, 20000, 3000 }, { 1100, -1016, 1300, -1350, 24000, 4500 }, { 1400, -900, 1300, -1350, 15000, 2500 }, { 1600, -1200, 1406, -1562, 18000, 3000 }, { 1100, -1016, 1300, -1350, 14000, 1600 }, { 1562, -1562, 1200, -1300, 16000, 2500 }, { 1800, -1600, 1600, -1700, 21000, 3500 }, { 1200, -1000, 1300, -1400, 15000, 2000 }, { 1800, -1600, 1800, -2000, 20000, 3000 }, { 1800, -1200, 1406, -1562, 18000, 3000 }, { 1100, -1016, 1300, -1350, 16000, 2600 }, { 1600, -1200, 1406, -1562, 17000, 3000 }, { 1400, -900, 1300, -1350, 16000, 2500 } };
        FightCanvas.motionTable = new int[][] { { 4, 64000, 316, 1 }, { 4, 16000, 0, 0 }, { 4, 64000, 316, 1 }, { 4, 16000, 0, 0 }, { 6, 64000, 316, 1 }, { 4, 16000, 0, 0 }, { 4, 32000, 0, 0 }, { 2, 64000, 322, 1 }, { 4, 16000, 0, 0 }, { 4, 16000, 0, 0 }, { 4, 16000, 0, 0 }, { 3, 16000, 0, 0 }, { 2, 16000, 0, 0 }, { 2, 32000, 0, 0 }, { 2, 64000, 0, 0 }, { 2, 32000, 316, 1 }, { 4, 16000, 0, 0 }, { 2, 64000, 0, 0 }, { 4, 16000, 0, 0 }, { 2, 64000, 316, 1 }, { 2, 16000, 0, 0 }, { 4, 64000, 316, 1 }, { 3, 16000, 0, 0 }, { 4, 64000, 316, 1 }, { 4, 16000, 0, 0 }, { 2, 64000, 0, 0 } };
        FightCanvas.motionFrames = new short[][][] { { { 22, 0, 25, 27, 7, -2, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 22, 27, 32, 23, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 } }, { { 0, 28, 16, 16, 16, 4, 0 }, { 54, 26, 8, 22, 24, 1, 0 }, { 47, 0, 16, 26, 16, -1, 0 }, { 0, 0, 22, 28, 10, -2, 0 } }, { { 22, 0, 37, 16, 0, 0, 8 }, { 0, 31, 34, 8, 10, 8, 1 }, { 22, 16, 37, 15, 8, 0, 0 }, { 34, 31, 33, 7, 4, 1, 8 } }, { { 75, 0, 16, 16, 36, 0, 0 }, { 75, 16, 8, 22, 44, -3, 0 }, { 59, 0, 16, 26, 36, -5, 0 }, { 0, 0, 22, 28, 30, -6, 0 } }, { { 0, 162, 27, 15, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 66, 74, 28, 19, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 66, 93, 28, 18, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 } }, { { 79, 111, 16, 16, 16, 0, 0 }, { 86, 28, 8, 22, 24, -3, 0 }, { 70, 28, 16, 26, 16, -5, 0 }, { 70, 0, 22, 28, 10, -6, 0 } }, { { 27, 162, 20, 15, 0, 4, 8 }, { 0, 0, 0, 0, 0, 0, 0 }, { 47, 151, 38, 26, 0, -4, -10 }, { 0, 0, 0, 0, 0, 0, 0 } }, { { 0, 113, 47, 49, 0, -25, -19 }, { 0, 0, 0, 0, 0, 0, 0 } }, { { 47, 113, 32, 38, 8, -17, -12 }, { 0, 0, 0, 0, 0, 0, 0 }, { 70, 54, 18, 20, 16, -5, -6 }, { 0, 0, 0, 0, 0, 0, 0 } }, { { 48, 22, 7, 8, -4, -4, 0 }, { 0, 40, 12, 12, -6, -6, 0 }, { 0, 24, 16, 16, -8, -8, 0 }, { 0, 0, 23, 24, -12, -12, 0 } }, { { 48, 30, 7, 8, -4, -4, 0 }, { 42, 40, 12, 12, -6, -6, 0 }, { 32, 24, 16, 16, -8, -8, 0 }, { 23, 0, 23, 24, -12, -12, 0 } }, { { 30, 40, 12, 11, 0, 0, 0 }, { 16, 39, 14, 13, -1, -1, 0 }, { 16, 24, 16, 15, -2, -2, 0 } }, { { 46, 0, 9, 12, 0, 0, 0 }, { 46, 12, 8, 10, 0, 0, 0 } }, { { 0, 0, 48, 87, 0, 0, 0 }, { 48, 0, 40, 81, 3, -1, 5 } }, { { 0, 0, 70, 62, -8, -5, -8 }, { 0, 62, 66, 51, -4, -5, -4 } }, { { 22, 0, 15, 26, 7, -13, 0 }, { 0, 0, 22, 28, 0, -14, 0 } }, { { 37, 0, 16, 16, 6, -8, 0 }, { 53, 0, 8, 22, 14, -11, 0 }, { 61, 0, 16, 26, 6, -13, 0 }, { 77, 0, 21, 28, 1, -14, 0 } }, { { 0, 0, 72, 62, -10, -5, -10 }, { 72, 0, 68, 62, -10, -5, -6 } }, { { 0, 77, 19, 34, 0, 0, 0 }, { 0, 28, 34, 49, 0, 0, 0 }, { 34, 28, 8, 39, 0, 0, 0 }, { 35, 67, 8, 45, 0, 0, 0 } }, { { 0, 20, 42, 4, 0, 0, 0 }, { 0, 24, 42, 4, 0, 0, 0 } }, { { 44, 0, 16, 16, 0, 0, 0 }, { 60, 0, 16, 26, 0, 0, 0 } }, { { 35, 24, 29, 28, 0, 0, 0 }, { 0, 23, 35, 27, 0, 0, 0 }, { 38, 0, 36, 24, 0, 0, 0 }, { 0, 0, 38, 23, 0, 0, 0 } }, { { 74, 0, 16, 16, 0, 0, 0 }, { 64, 24, 8, 22, 0, 0, 0 }, { 74, 16, 16, 26, 0, 0, 0 } }, { { 70, 0, 25, 27, 7, -2, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 66, 62, 32, 23, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 } }, { { 66, 85, 16, 16, 16, 4, 0 }, { 92, 27, 8, 22, 24, 1, 0 }, { 82, 85, 16, 26, 16, -1, 0 }, { 70, 27, 22, 28, 10, -2, 0 } }, { { 0, 0, 70, 62, -8, -5, -8 }, { 0, 62, 66, 51, -4, -5, -4 } } };
        // Evenly spaced from 128 to 512 in steps of 64. An index past 6 throws.
        FightCanvas.damageScale = new short[] { 128, 192, 256, 320, 384, 448, 512 };
        // Seventeen entries, never decreasing. They are read alongside aiThresholds, which has the
        // same length.
        FightCanvas.aiDelays = new short[] { 0, 300, 300, 500, 500, 700, 800, 900, 1000, 1100, 1200, 1300, 1500, 1500, 1500, 1600, 1600 };
        // Never increasing, from 100 down to 50.
        FightCanvas.aiThresholds = new short[] { 100, 75, 75, 70, 70, 65, 65, 60, 60, 55, 55, 50, 50, 50, 50, 50, 50 };
        // Entries 5 to 20 follow the same order as characterNames. The five entries before them and
        // the one after are not per-fighter.
        FightCanvas.musicFiles = new String[] { "logo", "title", "select", "versus", "taunt", "ryu/ryu", "ken/ken", "ehonda/ehonda", "chunli/chunli", "blanka/blanka", "zangief/zangief", "guile/guile", "dhalsim/dhalsim", "balrog/balrog", "vega/vega", "sagat/sagat", "bison/bison", "cammy/cammy", "thawk/thawk", "long/long", "dj/dj", "bonus" };
        final String s5 = "There was a network error trying to confirm your subscription to Street Fighter(R) II': Champion Edition.";
        final StringBuffer sb3 = new StringBuffer();
        sb3.append(s5);
        sb3.append("~");
        sb3.append("~");
        sb3.append("It has been over 10 days since your last network connection.");
        sb3.append("~");
        sb3.append("~");
        sb3.append("Your subscription has been suspended until you can connect to the network again to confirm your subscription status.");
        sb3.append("~");
        sb3.append("~");
        sb3.append("If you are still subscribed, please try connecting to the network again to confirm your subscription.");
        sb3.toString().getBytes();
        final String s6 = "Your subscription to Street Fighter(R) II': Champion Edition has been cancelled.";
        final StringBuffer sb4 = new StringBuffer();
        sb4.append(s6);
        sb4.append("~");
        sb4.append("~");
        sb4.append("If you would like to subscribe again, please contact Customer Care to activate Street Fighter(R) II': Champion Edition.");
        sb4.toString().getBytes();
    }


    public FightCanvas(SSF2 midlet) {
        // Passing false keeps ordinary key events flowing to keyPressed instead of suppressing
        // them.
        super(false);
        final byte[] codeDigits = { 51, 50, 56, 52, 56 };
        this.musicReady = false;
        this.musicLoopLimit = 4;
        this.idleTicks = 0;
        this.connection = null;
        this.responseStream = null;
        this.buffer = new byte[4096];
        this.midlet = midlet;
        // getAppProperty returns null when the descriptor lacks this attribute, so version can end
        // up null.
        FightCanvas.version = midlet.getAppProperty("MIDlet-Version");
        this.loadIcons();
        this.loadBootText();
        this.initialize();
    }


    public final void start() {
        (this.gameThread = new Thread(this)).start();
    }


    final void stop(final boolean exitMidlet) {
        // Saving happens before the loop flag is cleared, so the last state is written while the
        // game is still consistent.
        this.saveSettings();
        this.stopMusic();
        this.running = false;
        if (exitMidlet) {
            this.midlet.exit();
        }
    }


    /**
     * Idempotent. A second call while already paused returns at once, so the saved command and the
     * pause timestamp are not overwritten.
     */
    final void pause() {
        if (this.suspended) {
            return;
        }
        this.suspended = true;
        // 22 is treated as "nothing". The first of playingMusic, startingMusic and pendingMusic that is not 22
        // wins; if all three are 22, resumeMusic stays 22.
        if (this.playingMusic != 22) {
            this.resumeMusic = this.playingMusic;
        }
        else if (this.startingMusic != 22) {
            this.resumeMusic = this.startingMusic;
        }
        else if (this.pendingMusic != 22) {
            this.resumeMusic = this.pendingMusic;
        }
        else {
            this.resumeMusic = 22;
        }
        this.stopMusic();
        // May begin a fresh pause timer (phase 2 only). When it does, resume() will not shift
        // stateStartTime.
        this.openPauseMenu();
        this.currentTime = System.currentTimeMillis();
        // Records the moment of pausing so resume() can measure how long the pause lasted.
        this.clock = this.currentTime;
    }


    /**
     * Does nothing unless pause() ran first. Clears the pending input so a key held before the
     * pause does not act on return.
     */
    final void resume() {
        if (!this.suspended) {
            return;
        }
        // Moves stateStartTime forward by the paused span so paused time is not counted. Example:
        // paused at 5000 ms and resumed at 8000 ms moves stateStartTime 3000 ms later.
        if (!this.paused) {
            this.stateStartTime += System.currentTimeMillis() - this.clock;
        }
        this.clock = (this.currentTime = System.currentTimeMillis());
        this.currentKey = 0;
        this.inputCode = 0;
        // Set after the input is cleared, so whatever reads the queued command starts from a
        // zeroed frame and input.
        this.commandQueued = true;
        // In phase 4 the timer restarts from the resume moment instead of being shifted.
        if (this.phase == 4) {
            this.stateStartTime = this.clock;
        }
        this.suspended = false;
        this.justResumed = true;
    }


    /**
     * Returning to the screen resets the idle count, so the attract timeout cannot trigger right
     * after a resume.
     */
    protected final void showNotify() {
        this.musicReady = false;
        this.idleTicks = 0;
        this.resume();
    }


    protected final void hideNotify() {
        this.musicReady = false;
        this.idleTicks = 0;
        this.pause();
    }


    /**
     * Applies only in phase 2 with bit 0x4000 of flags clear. Returns whether the pause timer was
     * started, and resets the selection to 0.
     */
    private boolean openPauseMenu() {
        if (this.phase == 2 && (this.flags & 0x4000) == 0x0) {
            this.paused = true;
            this.stateStartTime = System.currentTimeMillis();
            this.fightStarted = false;
            this.selectedIndex = 0;
            return true;
        }
        return false;
    }


    /**
     * Maps a key code to a game input number; 0 means unmapped. Digit keys arrive as their
     * character codes: '1' (49) to '9' (57) become 2 to 10, '0' becomes 1, '*' becomes 11 and '#'
     * becomes 12.
     */
    private int mapKey(final int keyCode) {
        int result = 0;
        switch (keyCode) {
            case Canvas.KEY_NUM1: {
                result = 2;
                break;
            }
            case Canvas.KEY_NUM2: {
                result = 3;
                break;
            }
            case Canvas.KEY_NUM3: {
                result = 4;
                break;
            }
            case Canvas.KEY_NUM4: {
                result = 5;
                break;
            }
            case Canvas.KEY_NUM5: {
                result = 6;
                break;
            }
            case Canvas.KEY_NUM6: {
                result = 7;
                break;
            }
            case Canvas.KEY_NUM7: {
                result = 8;
                break;
            }
            case Canvas.KEY_NUM8: {
                result = 9;
                break;
            }
            case Canvas.KEY_NUM9: {
                result = 10;
                break;
            }
            case Canvas.KEY_NUM0: {
                result = 1;
                break;
            }
            case Canvas.KEY_STAR: {
                result = 11;
                break;
            }
            case Canvas.KEY_POUND: {
                result = 12;
                break;
            }
            // Key codes 1, 2, 5 and 6 equal the Canvas UP, LEFT, RIGHT and DOWN game-action
            // constants and are handled as those directions.
            case 1: {
                result = 17;
                break;
            }
            case 2: {
                result = 14;
                break;
            }
            case 5: {
                result = 15;
                break;
            }
            case 6: {
                result = 16;
                break;
            }
            // For any other code the device's game-action mapping is used. getGameAction throws on
            // a code it does not recognise; the catch leaves the result at 0.
            default: {
                try {
                    switch (this.getGameAction(keyCode)) {
                        case Canvas.DOWN: {
                            result = 16;
                            break;
                        }
                        case Canvas.RIGHT: {
                            result = 15;
                            break;
                        }
                        case Canvas.LEFT: {
                            result = 14;
                            break;
                        }
                        case Canvas.UP: {
                            result = 17;
                            break;
                        }
                    }
                    break;
                }
                catch (Exception ex) {
                    break;
                }
            }
            // These cases come after default but still match exactly. Both breaks inside default
            // leave the switch, so there is no fall-through.
            case -5: {
                result = 13;
                break;
            }
            // 8 equals the Canvas FIRE constant and is treated like select.
            case 8: {
                result = 13;
                break;
            }
            case -7: {
                result = 19;
                break;
            }
            case -6: {
                result = 18;
                break;
            }
            case -8: {
                result = 20;
                break;
            }
            case -99999: {
                result = 13;
                break;
            }
            case -99998: {
                result = 20;
                break;
            }
        }
        // Folds directions onto the digit keys: up becomes the '2' value (3), left the '4' value
        // (5), right the '6' value (7). The d-pad and the number pad then behave the same.
        if (result == 17) {
            result = 3;
        }
        else if (result == 14) {
            result = 5;
        }
        else if (result == 15) {
            result = 7;
        }
        // Down maps to the '5' value (6, crouch) only while a phase-2 fight is running unpaused
        // and flags is neither 51101 nor 38. Everywhere else it maps to the '8' value (9, cursor
        // down).
        if (this.phase == 2 && !this.paused && this.flags != 51101 && this.flags != 38) {
            if (result == 16) {
                result = 6;
            }
        }
        else if (result == 16) {
            result = 9;
        }
        return result;
    }


    protected final void keyPressed(final int keyCode) {
        // Keys are ignored entirely in demo mode 1, so a demo cannot be steered by the player.
        if (this.orientation == 1) {
            return;
        }
        // Only the latest key is kept. A second press before it is consumed replaces the first.
        this.inputCode = this.mapKey(keyCode);
    }


	protected final void keyReleased(int keyCode) {
		if (orientation == 1)
			return;
		releasedKey = mapKey(keyCode);
	}


	private boolean isKeyHeld(int keyCode) {
		if (confirmDialog && !paused)
			return false;
		return currentKey == keyCode;
	}


	/**
	 * Unlike isKeyHeld, this also copies the current key into releasedKey.
	 */
	private boolean checkKeyPressed(int keyCode) {
		if (confirmDialog && paused)
			return false;
		boolean pressed = currentKey == keyCode;
		releasedKey = currentKey;
		return pressed;
	}


	private boolean isFightKeyHeld(int keyCode) {
		if (player1.state == 7 || player2.state == 7 || timeLeft == 0)
			return false;
		// keyCode is translated through keyInputCodes before it is compared.
		return isKeyHeld(keyInputCodes[keyCode]);
	}


	// Checks whether the recent key history ends with the given key pattern
	private boolean matchSequence(
		byte k0,
		byte k1,
		byte k2,
		byte k3,
		byte flip,
		int minHoldTime,
		int window) {
		if (player1.state == 7 || player2.state == 7 || timeLeft == 0)
			return false;
		// When a hold is required and the first key is 0, the same pattern is tried first with key
		// 4 in that slot.
		if ((minHoldTime > 1) && (k0 == 0))
			if (matchSequence((byte) 4, k1, k2, k3, flip, minHoldTime, window))
				return true;
		keyPattern[0] = k0;
		keyPattern[1] = k1;
		keyPattern[2] = k2;
		keyPattern[3] = k3;
		int j = 0;
		// With flip set, keys 0 and 1 swap, and so do 4 and 5, so one pattern serves both facing
		// directions.
		for (; j < 4; j++) {
			if (flip == 1) // flip left and right
				if (keyPattern[j] == 1)
					keyPattern[j] = 0;
				else if (keyPattern[j] == 0)
					keyPattern[j] = 1;
				else if (keyPattern[j] == 5)
					keyPattern[j] = 4;
				else if (keyPattern[j] == 4)
					keyPattern[j] = 5;
			if (keyPattern[j] == 127)
				break;
		}
		int patternIdx = j - 1; // index of the last key in the pattern
		long lastTime = currentTime;
		// The newest entry must have been recorded with the same facing that player1 has now.
		if (inputHistory[historyHead].charged != (player1.state == 2))
			return false;
		int idx = historyHead;
		// Walks backward from the newest entry while the keys match. Each earlier key must be
		// within window of the key after it.
		while (keyPattern[patternIdx] == inputHistory[idx].command) {
			if (minHoldTime == 0 || (patternIdx != 0)) {
				if (lastTime - inputHistory[idx].time > window)
					return false;
			} else {
				if (inputHistory[idx].duration < minHoldTime)
					return false;
				if (lastTime - (inputHistory[idx].time + inputHistory[idx].duration) > window)
					return false;
			}
			lastTime = inputHistory[idx].time;
			patternIdx--;
			// The history is a ring of slots 0..3. Below slot 0 it wraps to slot 3, and stepping
			// back round to the newest slot ends the walk as a match.
			if (idx <= 0)
				idx = 4;
			if (idx == historyHead + 1 || patternIdx < 0)
				return true;
			idx--;
		}
		return false;
	}


	/**
	 * 127 marks a slot as empty. It is the same value that ends a pattern in matchSequence.
	 */
	private void resetInputHistory() {
		for (int i = 0; i < 4; i++) {
			inputHistory[i].command = 127;
			inputHistory[i].duration = 0;
			inputHistory[i].time = 0;
		}
	}


	// random functions
	private int nextRandomByte() {
		return random.nextInt() & 255;
	}


	// drawing functions
	private void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}


	/**
	 * drawRect covers w+1 by h+1 pixels, so passing w-1 and h-1 keeps the outline the same size as
	 * the filled box.
	 */
	private void drawBox(int x, int y, int w, int h) {
		if (filled)
			graphics.fillRect(x, y, w, h);
		else
			graphics.drawRect(x, y, w - 1, h - 1); //draw outline.
	}


	private void setDrawColor(int red, int green, int blue, boolean filled) {
		this.filled = filled;
		graphics.setColor(red, green, blue);
	}


	private void setClipRect(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}


	// Math functions
	private static int abs(int v) {
		return v > 0 ? v : -v;
	}


	private static int max(int a, int b) {
		return a > b ? a : b;
	}


	private static int min(int a, int b) {
		return a < b ? a : b;
	}


	// Text functions

	private int measureText(char[] chars, int start, int count, short font, int flags) {
		int charIdx;
		int charData;
		int totalWidth = 0;
		// Flag 0x04 measures each glyph at its own width. Without it, every character takes
		// charAdvance+1; five characters in font 1 measure 5 * 10 = 50.
		if ((flags & 0x04) != 0) {
			for (int i = 0; i < count; i++) {
				char ch = chars[start + i];
				if (ch < 32)
					continue;
				ch = (char) (ch - 32);
				charIdx = fontBaseOffsets[font] + (ch << 1);
				// Each character has a two-byte entry. A missing glyph above 64 steps back 32
				// characters, so 'a' (entry 65) uses 'A' (entry 33).
				if (fontData[charIdx] == 0 && ch > 64) {
					charIdx -= (64);
				}
				if (fontData[charIdx] == 0)
					continue;
				charData = fontBaseOffsets[font] + (fontData[charIdx] << 7)
					+ fontData[charIdx + 1];
				// The low nibble of the glyph's second byte is its width. The space has no boxes
				// and uses the fixed advance.
				if (ch != 0)
					totalWidth += (fontData[charData + 1] & 0xF) + 1;
				else
					totalWidth += charAdvance[font] + 1;
			}
		} else
			totalWidth = count * (charAdvance[font] + 1);
		return totalWidth;
	}


	private int measureNullTerminated(char[] chars, short font, int flags) {
		int length = 0;
		for (int i = 0; i < chars.length && chars[i] != 0; i++)
			length++;
		return measureText(chars, 0, length, font, 0x10);
	}


	private int measureString(String text, short font) {
		return measureText(text.toCharArray(), 0, text.length(), font, 0x10);
	}


	private void drawChar(char c, int x, int y, short font) {
		int i, srcY, srcX;
		// Accented Latin-1 characters are moved onto spare cells of the glyph image, and lowercase
		// letters fold to uppercase.
		if (c >= 128) {
			if (c == 161)
				c = 96;
			else if (c == 176)
				c = 123;
			else if (c >= 191 && c <= 196)
				c = (char) (c - 94);
			else if (c >= 199 && c <= 207)
				c = (char) (c - 96);
			else if (c >= 209 && c <= 214)
				c = (char) (c - 97);
			else if (c >= 217 && c <= 220)
				c = (char) (c - 99);
			else if (c == 223)
				c = 122;
		} else if (c >= 97)
			c = (char) (c - 32);
		// The image holds 8 glyphs per row. 'A' gives cell 33, which is row 4 and column 1; in
		// font 1 that is source x 9, y 32.
		i = (char) (c - 32);
		srcY = (i / 8);
		srcX = (i - (srcY << 3)) * charAdvance[font];
		srcY *= fontGlyphHeights[font];
		drawSprite(fontBaseOffsets[font], x, y, charAdvance[font], fontGlyphHeights[font], srcX, srcY, 0);
	}


	private void drawTextLine(
		String text,
		int x,
		int y,
		int maxWidth,
		short font,
		int scrollX,
		int scrollGap,
		int row) {
		int width;
		// Text wider than maxWidth scrolls by the offset in scrollX. It is drawn twice, one period apart,
		// so the gap of scrollGap pixels wraps round.
		if ((width = measureString(text, font)) >= maxWidth) { // too wide: scroll it if an offset is given
			if (scrollX > 0) {
				int period;
				period = (width + scrollGap);
				for (int k = 0; k < 2; k++)
					drawTrimmed(text, x - scrollX % (period) + k * period, y, font, 0x10);
			} else
				drawTrimmed(text, x, y, font, 0x10);
		} else
			drawTrimmed(text, x, y, font, 0x20);
	}


	private int drawCharsWithFlags(char[] chars, int start, int len, int x, int y, short font, int flags) {
		try {
			int mode;
			int startX;
			if ((flags & 0x04) != 0)
				mode = 0x04;
			else
				mode = 0;
			// 0x20 centres the text on x, and 0x40 right-aligns it to x.
			if ((flags & 0x20) != 0) {
				if (charModes[font] == 0) {
					x -= measureText(chars, start, len, font, flags) / 2;
				} else if (charModes[font] == 1) {
					x -= len * charAdvance[font] / 2 - 1;
				}
			}
			if ((flags & 0x40) != 0) {
				if (charModes[font] == 0) {
					x -= measureText(chars, start, len, font, flags);
				} else if (charModes[font] == 1) {
					x -= len * charAdvance[font] - 1;
				}
			}
			int n = 0;
			while (len > 0) {
				if (charModes[font] == 0) { // characters built from boxes
					startX = x;
					char ch = chars[start + n];
					int charWidth = 0;
					if (ch >= 32) {
						ch = (char) (ch - 32);
						int charIdx = fontBaseOffsets[font] + (ch << 1);
						if (fontData[charIdx] == 0 && ch > 64)
							charIdx -= (64);
						if (fontData[charIdx] != 0) {
							int charData = fontBaseOffsets[font] + (fontData[charIdx] << 7)
								+ fontData[charIdx + 1];
							int offsetX;
							if ((mode & 0x04) != 0) {
								offsetX = fontData[charData + 1] >> 4 & 0xF;
								charWidth = fontData[charData + 1] & 0xF;
							} else {
								offsetX = 0;
								charWidth = charAdvance[font];
							}
							// The glyph's first byte counts its boxes. Each box is two bytes: the
							// high nibbles give its x and y offset, and the low nibbles give its
							// width and height.
							for (int i = 0; i < fontData[charData]; i++) {
								int box = charData + 2 + (i << 1);
								clipRect[2] = fontData[box] & 0xF;
								clipRect[3] = fontData[box + 1] & 0xF;
								if ((mode & 0x01) != 0) //flip horizontally and adjust for width
									clipRect[0] = charAdvance[font] - (fontData[box] >> 4 & 0xF) - clipRect[2] + startX;
								else
									clipRect[0] = (fontData[box] >> 4 & 0xF) + startX;
								if ((mode & 0x02) != 0) //flip vertically and adjust for height
									clipRect[1] = fontGlyphHeights[font] - (fontData[box + 1] >> 4 & 0xF) - clipRect[3] + y;
								else
									clipRect[1] = (fontData[box + 1] >> 4 & 0xF) + y;
								clipRect[0] -= offsetX;
								drawBox(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
							}
							if (ch == 0)
								charWidth = charAdvance[font];
						}
					}
					x = startX + (charWidth + 1);
				} else if (charModes[font] == 1) { // characters drawn from an image
					drawChar(chars[start + n], x, y, font);
					x += charAdvance[font];
				}
				n++;
				len--;
			}
		} catch (Exception e) {
			System.out.println("drawStringLen1: " + e);
		}
		// Returns the x just past the last character drawn. If an exception stops drawing, it
		// returns the x reached so far.
		return x;
	}


	private int drawNullTerminated(char[] chars, int x, int y, short font, int flags) {
		int length = chars.length;
		// Setting length to i both ends the loop and becomes the length drawn.
		for (int i = 0; i < length; i++) // don't print beyond the first 0 in the array
			if (chars[i] == 0)
				length = i;
		return drawCharsWithFlags(chars, 0, length, x, y, font, flags);
	}


	private int drawTrimmed(String text, int x, int y, short font, int flags) {
		return drawNullTerminated(text.trim().toCharArray(), x, y, font, flags);
	}


	private int drawClippedString(
		String text,
		int x,
		int y,
		int x0,
		int y0,
		int x1,
		int y1,
		short font,
		int flags) {
		char[] chars = new char[text.length()];
		text.getChars(0, text.length(), chars, 0);
		return drawClippedText(chars, 0, x, y, x0, y0, x1, y1, font, flags);
	}


	// drawClippedText() - Draw wrapped text within a rectangle.
	//
	// Parameters:
	// chars - The text to render. '~' starts a new line.
	// start - Starting location in above array.
	// x - Position at which to render text.
	// y - "
	// x0 - Rectangle in which to render text.
	// y0 - "
	// x1 - "
	// y1 - "
	// font - Font to draw with.
	// flags - Drawing flags.
	//
	// Returns the height of the drawn text.
	private int drawClippedText(
		char[] chars,
		int start,
		int x,
		int y,
		int x0,
		int y0,
		int x1,
		int y1,
		short font,
		int flags) {

		int wordEnd = 0; // length up to the current word end
		int lineLength = 0; // length of the current line
		int temp3 = 0;
		int lineY = 0;
		int c;
		char endChar;
		int maxHeight;
		int end;
		boolean overflows;
		boolean stop;
		try {
			// Rounds the box height down to whole lines. In font 0, with a spacing of 5, a
			// 40-pixel box keeps 40 / 6 * 6 = 36.
			maxHeight = (y1 - y0) / (fontLineSpacing[font] + 1) * (fontLineSpacing[font] + 1);
			// Flag 0x08 measures only: nothing is clipped or drawn, but the returned height is
			// still computed.
			if ((flags & 0x08) == 0) {
				temp3 = (maxHeight + y0)
					- y0;
				lineLength = x1 - x0;
				if (graphics.getClipWidth() != 0 && graphics.getClipHeight() != 0) {
					graphics.clipRect(x0, y0, lineLength, temp3);
				}
			}
			lineY = y;
			lineLength = 0;
			end = chars.length;
			c = 0;
			while (true) {
				endChar = (char) (start + c < end ? chars[start + c] : 0);
				// A space, '~' (a forced line break) or the end of the text closes a word. wordEnd is
				// the length up to this word, and lineLength is the length of the line already known to
				// fit.
				if (endChar == 32 || endChar == 126 || endChar == 0) {
					wordEnd = c;
					overflows =
						(flags & 0x20) != 0
							? x + (measureText(chars, start, wordEnd, font, flags) >> 1) >= x1
							: x + measureText(chars, start, wordEnd, font, flags) >= x1;

					if (overflows || endChar == 0 || endChar == 126) {
						if (lineLength == 0 || (endChar == 0 || endChar == 126) && !overflows)
							lineLength = wordEnd;
						stop = false;
						if (lineY < maxHeight + y0
							&& lineY + fontGlyphHeights[font] >= y0
							&& wordEnd != 0
							&& (flags & 0x08) == 0) {
							//draw if still on the screen and nothing to stop drawing.
							drawCharsWithFlags(chars, start, lineLength, x, lineY, font, flags);
						} else if (lineY >= maxHeight + y0 && (flags & 0x02) != 0) {
							stop = true;
						}
						if (!stop) {
							lineY += 1 + fontGlyphHeights[font];
							start += lineLength + 1;
							temp3 = wordEnd - (lineLength + 1);
							c -= lineLength + 1;
							lineLength = temp3;
							if ((endChar == 126 || endChar == 0) && lineLength > 0) {
								if (lineY < maxHeight + y0
									&& lineY + fontGlyphHeights[font] >= y0
									&& (flags & 0x08) == 0) {
									drawCharsWithFlags(chars, start, lineLength, x, lineY, font, flags);
								}
								start += lineLength + 1;
								c -= lineLength + 1;
								lineLength = 0;
								lineY += 1 + fontGlyphHeights[font];
							}
						}
						if (stop || endChar == 0) {
							if ((flags & 0x08) == 0) {
								// The clip is reset to the whole screen rather than restored to
								// what it was before.
								setClipRect(0, 0, screenWidth, screenHeight);
							}
							break;
						}
					} else {
						lineLength = wordEnd;
					}
				}
				c++;
			}
		} catch (Exception e) {
			System.out.println("drawclippedText: " + e);
		}
		return (lineY - y);
	}


	private boolean openRecordStore(String name) {
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	private boolean openRecordStoreRead(String name) {
		try {
			recordStore = RecordStore.openRecordStore(name, false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	private boolean closeRecordStore() {
		try {
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * The data lives in record 1 as 0x53 bytes. addRecord on a new store creates that record.
	 */
	private boolean saveData(String name, byte[] data) {
		try {
			if (!openRecordStoreRead(name)) {
				openRecordStore(name);
				recordStore.addRecord(data, 0, 0x53);
			} else
				recordStore.setRecord(1, data, 0, 0x53);
		} catch (Exception e) {
			closeRecordStore();
			return false;
		}
		closeRecordStore();
		return true;
	}


	private boolean loadData(String name, byte[] data) {
		byte[] record;
		if (!openRecordStoreRead(name))
			return false;
		try {
			record = recordStore.getRecord(1);
			// data must have room for the whole stored record. A record that is not exactly 0x53
			// bytes is then reported as a failure.
			System.arraycopy(record, 0, data, 0, record.length);
		} catch (Exception e) {
			closeRecordStore();
			return false;
		}
		closeRecordStore();
		if (record == null)
			return false;
		if (record.length != 0x53)
			return false;
		return true;
	}


	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.STARTED) {
			// While a track plays, startingMusic is 22 and playingMusic keeps the track's key.
			playingMusic = startingMusic;
			startingMusic = 22;
		} else if (event == PlayerListener.END_OF_MEDIA) {
			// Flag 0x80 and phases 1, 3 and 6 loop the track. Once the loop count passes
			// musicLoopLimit, or a restart fails, the track is handed to setPendingMusic.
			if ((flags & 0x80) != 0
				|| phase == 1
				|| phase == 3
				|| phase == 6) {
				try {
					startingMusic = playingMusic;
					player.start();
					if (idleTicks++ > musicLoopLimit) {
						setPendingMusic(playingMusic);
						idleTicks = 0;
					}
				} catch (Exception e) {
					setPendingMusic(playingMusic);
				}
			} else
				stopMusic();

		} else if (event == PlayerListener.DEVICE_AVAILABLE) {
			stopMusic();
		}
	}


	private void playMusic(byte music) {
		InputStream stream = null;
		// Nonzero in this entry turns music off.
		if (menus[2].entries[2].value != 0)
			return;
		if (startingMusic == music)
			return;
		stopMusic();
		startingMusic = music;
		try {
			stream =
				getClass().getResourceAsStream(
					"/01/" + musicFiles[music] + ".mid");
			musicPlayer = Manager.createPlayer(stream, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			((VolumeControl) musicPlayer.getControl("VolumeControl"))
				.setLevel(50);

			musicPlayer.addPlayerListener(this);
			musicPlayer.start();
		} catch (Exception e) {
			stopMusic();
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}
	}


	/**
	 * 22 means no music. The player is dropped even if stopping or closing it throws.
	 */
	private void stopMusic() {
		playingMusic = 22;
		startingMusic = 22;
		if (musicPlayer == null)
			return;
		try {
			musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer = null;
		} catch (Exception e) {
		}
		musicPlayer = null;
	}


	private boolean isMusicActive() {
		if (playingMusic != 22)
			return true;
		if (startingMusic != 22)
			return true;
		return false;
	}


	/**
	 * The key is kept in pendingMusic after playback is stopped.
	 */
	private void setPendingMusic(byte pending) {
		pendingMusic = pending;
		stopMusic();
	}


    /**
     * Writes a fixed layout: 0-15 character flags, 16-19 savedScore, 20-39 five scores, 40-54
     * three name chars per score, 55-62 slot values and progress, 63 gameStarted, 64-65 sound levels,
     * 66-68 bonus flags, 69-82 counter digits. Needs a buffer of at least 69 bytes, or 83 with the
     * counter on.
     */
    private boolean saveSettings()
    {
        // Returns false without writing when no buffer has been allocated.
        if (this.saveBuffer == null) {
            return false;
        }
        if (this.gameStarted) {
            this.saveBuffer[63] = 1;
        }
        else {
            this.saveBuffer[63] = 0;
        }
        for (int i = 0; i < 16; ++i) {
            if (this.clearedStages[i]) {
                this.saveBuffer[i] = 1;
            }
            else {
                this.saveBuffer[i] = 0;
            }
        }
        this.saveBuffer[16] = (byte)(this.savedScore >> 24);
        this.saveBuffer[17] = (byte)(this.savedScore >> 16);
        this.saveBuffer[18] = (byte)(this.savedScore >> 8);
        this.saveBuffer[19] = (byte)this.savedScore;
        // Multi-byte values are stored big-endian, high byte first, which is the order
        // loadSettings reassembles them in.
        this.saveBuffer[20] = (byte)(this.highScores[0] >> 24);
        this.saveBuffer[21] = (byte)(this.highScores[0] >> 16);
        this.saveBuffer[22] = (byte)(this.highScores[0] >> 8);
        this.saveBuffer[23] = (byte)this.highScores[0];
        this.saveBuffer[24] = (byte)(this.highScores[1] >> 24);
        this.saveBuffer[25] = (byte)(this.highScores[1] >> 16);
        this.saveBuffer[26] = (byte)(this.highScores[1] >> 8);
        this.saveBuffer[27] = (byte)this.highScores[1];
        this.saveBuffer[28] = (byte)(this.highScores[2] >> 24);
        this.saveBuffer[29] = (byte)(this.highScores[2] >> 16);
        this.saveBuffer[30] = (byte)(this.highScores[2] >> 8);
        this.saveBuffer[31] = (byte)this.highScores[2];
        this.saveBuffer[32] = (byte)(this.highScores[3] >> 24);
        this.saveBuffer[33] = (byte)(this.highScores[3] >> 16);
        this.saveBuffer[34] = (byte)(this.highScores[3] >> 8);
        this.saveBuffer[35] = (byte)this.highScores[3];
        this.saveBuffer[36] = (byte)(this.highScores[4] >> 24);
        this.saveBuffer[37] = (byte)(this.highScores[4] >> 16);
        this.saveBuffer[38] = (byte)(this.highScores[4] >> 8);
        this.saveBuffer[39] = (byte)this.highScores[4];
        // Only the low 8 bits of each name char are kept, so characters above 255 do not survive a
        // save and load.
        this.saveBuffer[40] = (byte)this.highScoreNames[0][0];
        this.saveBuffer[41] = (byte)this.highScoreNames[0][1];
        this.saveBuffer[42] = (byte)this.highScoreNames[0][2];
        this.saveBuffer[43] = (byte)this.highScoreNames[1][0];
        this.saveBuffer[44] = (byte)this.highScoreNames[1][1];
        this.saveBuffer[45] = (byte)this.highScoreNames[1][2];
        this.saveBuffer[46] = (byte)this.highScoreNames[2][0];
        this.saveBuffer[47] = (byte)this.highScoreNames[2][1];
        this.saveBuffer[48] = (byte)this.highScoreNames[2][2];
        this.saveBuffer[49] = (byte)this.highScoreNames[3][0];
        this.saveBuffer[50] = (byte)this.highScoreNames[3][1];
        this.saveBuffer[51] = (byte)this.highScoreNames[3][2];
        this.saveBuffer[52] = (byte)this.highScoreNames[4][0];
        this.saveBuffer[53] = (byte)this.highScoreNames[4][1];
        this.saveBuffer[54] = (byte)this.highScoreNames[4][2];
        this.saveBuffer[55] = this.menus[2].entries[0].value;
        this.saveBuffer[56] = (byte)(this.bestTime >> 24);
        this.saveBuffer[57] = (byte)(this.bestTime >> 16);
        this.saveBuffer[58] = (byte)(this.bestTime >> 8);
        this.saveBuffer[59] = (byte)this.bestTime;
        this.saveBuffer[60] = this.menus[2].entries[1].value;
        this.saveBuffer[61] = this.menus[2].entries[2].value;
        this.saveBuffer[62] = 0;
        this.saveBuffer[64] = this.player1.level;
        this.saveBuffer[65] = this.player2.level;
        if (this.bonusFlags[0]) {
            this.saveBuffer[66] = 1;
        }
        else {
            this.saveBuffer[66] = 0;
        }
        if (this.bonusFlags[1]) {
            this.saveBuffer[67] = 1;
        }
        else {
            this.saveBuffer[67] = 0;
        }
        if (this.bonusFlags[2]) {
            this.saveBuffer[68] = 1;
        }
        else {
            this.saveBuffer[68] = 0;
        }
        if (subscriptionRequired) {
            // The counter is stored as a right-aligned 14-character decimal string
            String string = new StringBuffer().append("").append(this.confirmedAt).toString();
            while (string.length() < 14) {
                string = new StringBuffer().append(" ").append(string).toString();
            }
            for (int i3 = 0; i3 < 14; ++i3) {
                this.saveBuffer[i3 + 69] = (byte)string.charAt(i3);
            }
        }
        return this.saveData("SSF2", this.saveBuffer);
    }


    /**
     * When no saved record can be read, the current in-memory state is written out as the initial
     * save and the save result is returned.
     */
    private boolean loadSettings()
    {
        if (!this.loadData("SSF2", this.saveBuffer)) {
            return this.saveSettings();
        }
        this.gameStarted = (this.saveBuffer[63] == 1);
        this.clearedStages[0] = (this.saveBuffer[0] == 1);
        this.clearedStages[1] = (this.saveBuffer[1] == 1);
        this.clearedStages[2] = (this.saveBuffer[2] == 1);
        this.clearedStages[3] = (this.saveBuffer[3] == 1);
        this.clearedStages[4] = (this.saveBuffer[4] == 1);
        this.clearedStages[5] = (this.saveBuffer[5] == 1);
        this.clearedStages[6] = (this.saveBuffer[6] == 1);
        this.clearedStages[7] = (this.saveBuffer[7] == 1);
        this.clearedStages[8] = (this.saveBuffer[8] == 1);
        this.clearedStages[9] = (this.saveBuffer[9] == 1);
        this.clearedStages[10] = (this.saveBuffer[10] == 1);
        this.clearedStages[11] = (this.saveBuffer[11] == 1);
        this.clearedStages[12] = (this.saveBuffer[12] == 1);
        this.clearedStages[13] = (this.saveBuffer[13] == 1);
        this.clearedStages[14] = (this.saveBuffer[14] == 1);
        this.clearedStages[15] = (this.saveBuffer[15] == 1);
        // ~0xffffff equals 0xFF000000; each byte is masked after shifting because Java bytes are
        // signed and would otherwise spread their sign bits into the higher positions.
        this.savedScore = ((this.saveBuffer[16] << 24 & ~0xffffff) | (this.saveBuffer[17] << 16 & 0xFF0000) | (this.saveBuffer[18] << 8 & 0xFF00) | (this.saveBuffer[19] & 0xFF));
        this.highScores[0] = ((this.saveBuffer[20] << 24 & ~0xffffff) | (this.saveBuffer[21] << 16 & 0xFF0000) | (this.saveBuffer[22] << 8 & 0xFF00) | (this.saveBuffer[23] & 0xFF));
        this.highScores[1] = ((this.saveBuffer[24] << 24 & ~0xffffff) | (this.saveBuffer[25] << 16 & 0xFF0000) | (this.saveBuffer[26] << 8 & 0xFF00) | (this.saveBuffer[27] & 0xFF));
        this.highScores[2] = ((this.saveBuffer[28] << 24 & ~0xffffff) | (this.saveBuffer[29] << 16 & 0xFF0000) | (this.saveBuffer[30] << 8 & 0xFF00) | (this.saveBuffer[31] & 0xFF));
        this.highScores[3] = ((this.saveBuffer[32] << 24 & ~0xffffff) | (this.saveBuffer[33] << 16 & 0xFF0000) | (this.saveBuffer[34] << 8 & 0xFF00) | (this.saveBuffer[35] & 0xFF));
        this.highScores[4] = ((this.saveBuffer[36] << 24 & ~0xffffff) | (this.saveBuffer[37] << 16 & 0xFF0000) | (this.saveBuffer[38] << 8 & 0xFF00) | (this.saveBuffer[39] & 0xFF));
        this.highScoreNames[0][0] = (char)this.saveBuffer[40];
        this.highScoreNames[0][1] = (char)this.saveBuffer[41];
        this.highScoreNames[0][2] = (char)this.saveBuffer[42];
        this.highScoreNames[1][0] = (char)this.saveBuffer[43];
        this.highScoreNames[1][1] = (char)this.saveBuffer[44];
        this.highScoreNames[1][2] = (char)this.saveBuffer[45];
        this.highScoreNames[2][0] = (char)this.saveBuffer[46];
        this.highScoreNames[2][1] = (char)this.saveBuffer[47];
        this.highScoreNames[2][2] = (char)this.saveBuffer[48];
        this.highScoreNames[3][0] = (char)this.saveBuffer[49];
        this.highScoreNames[3][1] = (char)this.saveBuffer[50];
        this.highScoreNames[3][2] = (char)this.saveBuffer[51];
        this.highScoreNames[4][0] = (char)this.saveBuffer[52];
        this.highScoreNames[4][1] = (char)this.saveBuffer[53];
        this.highScoreNames[4][2] = (char)this.saveBuffer[54];
        // Only three name characters are stored, so the fourth slot is reset to 0 on every load.
        this.highScoreNames[0][3] = 0;
        this.highScoreNames[1][3] = 0;
        this.highScoreNames[2][3] = 0;
        this.highScoreNames[3][3] = 0;
        this.highScoreNames[4][3] = 0;
        this.menus[2].entries[0].value = this.saveBuffer[55];
        this.bestTime = ((this.saveBuffer[56] << 24 & ~0xffffff) | (this.saveBuffer[57] << 16 & 0xFF0000) | (this.saveBuffer[58] << 8 & 0xFF00) | (this.saveBuffer[59] & 0xFF));
        this.menus[2].entries[1].value = this.saveBuffer[60];
        this.player1.level = this.saveBuffer[64];
        this.player2.level = this.saveBuffer[65];
        if (this.saveBuffer[66] == 1) {
            this.bonusFlags[0] = true;
        }
        else {
            this.bonusFlags[0] = false;
        }
        if (this.saveBuffer[67] == 1) {
            this.bonusFlags[1] = true;
        }
        else {
            this.bonusFlags[1] = false;
        }
        if (this.saveBuffer[68] == 1) {
            this.bonusFlags[2] = true;
        }
        else {
            this.bonusFlags[2] = false;
        }
        if (subscriptionRequired) {
            String trim = "";
            for (int i2 = 0; i2 < 14; ++i2) {
                trim = new StringBuffer().append(trim).append((char)this.saveBuffer[i2 + 69]).toString();
            }
            // The padding spaces are trimmed before parsing; anything unparseable resets the
            // counter to 0 rather than failing the load.
            trim = trim.trim();
            try {
                this.confirmedAt = Long.parseLong(trim);
            }
            catch (NumberFormatException ex) {
                this.confirmedAt = 0L;
            }
        }
        return true;
    }


    /**
     * Clears the bonus flags, the 16 character flags and savedScore.
     */
    private void clearProgress()
    {
        for (int i = 0; i < 3; ++i) {
            this.bonusFlags[i] = false;
        }
        for (int i = 0; i < 16; ++i) {
            this.clearedStages[i] = false;
        }
        this.savedScore = 0;
    }


    /**
     * Restores default scores, names and sound levels and sets gameStarted. Nothing is written to
     * storage here; saveSettings has to run for the reset to persist.
     */
    private void reinit()
    {
        this.clearProgress();
        this.highScores[0] = 50000;
        this.highScores[1] = 40000;
        this.highScores[2] = 30000;
        this.highScores[3] = 20000;
        this.highScores[4] = 10000;
        this.copyToBuffer(this.highScoreNames[0], "ECE");
        this.copyToBuffer(this.highScoreNames[1], "CAP");
        this.copyToBuffer(this.highScoreNames[2], "COM");
        this.copyToBuffer(this.highScoreNames[3], "ZOG");
        this.copyToBuffer(this.highScoreNames[4], "JSA");
        this.gameStarted = true;
        this.player1.level = 0;
        this.player2.level = 0;
    }


    /**
     * Returns false if any checked character has its flag set or savedScore is nonzero, true
     * otherwise.
     */
    private boolean hasNoProgress()
    {
        for (int i = 0; i < 16; ++i) {
            if ((this.fighterEnabled[i] && this.clearedStages[i]) || this.savedScore != 0) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns the int stored in record 1, or -1 when the store is empty or any step fails. Opening
     * with true creates the store if it does not exist.
     */
    private int loadLanguage()
    {
        RecordStore store = null;
        int storedLanguage = -1;
        try {
            store = RecordStore.openRecordStore(this.langStoreName, true);
            if (store.getNumRecords() != 0) {
                final byte[] record = store.getRecord(1);
                final DataInputStream dataInputStream;
                storedLanguage = (dataInputStream = new DataInputStream(new ByteArrayInputStream(record))).readInt();
                dataInputStream.close();
            }
        }
        catch (Exception ex2) {
            return -1;
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex3) {}
        }
        return storedLanguage;
    }


    private void saveLanguage(final int languageId) {
        RecordStore store = null;
        try {
            // The store is deleted first so the single new record gets id 1, the id loadLanguage
            // reads. A missing store throws here, and that is ignored.
            RecordStore.deleteRecordStore(this.langStoreName);
        }
        catch (Exception ex) {}
        try {
            store = RecordStore.openRecordStore(this.langStoreName, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(languageId);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            store.addRecord(byteArray, 0, byteArray.length);
        }
        catch (Exception ex2) {}
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex3) {}
        }
    }


    /**
     * Mirrors the wipe position so it can play in the other direction from the same point. With
     * centerY 10 and scrollOffset 65, step is 3 and scrollOffset becomes 140. Ticks left over within
     * a step are dropped.
     */
    private void reverseWipe() {
        final int step = this.scrollOffset / 20;
        this.scrollOffset = (this.centerY - step) * 20;
    }


    private void updateWipe(final boolean centerOnStage) {
        // One wipe step lasts 20 frame ticks.
        int step = this.scrollOffset / 20;
        if ((this.flags & 0x8000) != 0 && this.transitionOpening) {
            step = min(step, this.stageHeight / 4);
            this.scrollOffset = min(this.scrollOffset, this.stageHeight * 5);
        }
        final boolean finished = (this.transitionOpening && step == 0) || (!this.transitionOpening && step >= this.centerY);
        if (finished) {
            // A finished wipe leaves a zero-sized clip area, so nothing is drawn until resetClip
            // is called.
            this.clipRect[0] = 0;
            this.clipRect[1] = 0;
            this.clipRect[2] = 0;
            this.clipRect[3] = 0;
        }
        else {
            this.clipRect[0] = 0;
            this.clipRect[1] = (this.transitionOpening ? (this.centerY - step) : step);
            this.clipRect[2] = this.screenWidth;
            // Forward, the visible band shrinks from both edges: with screenHeight 320 and step 10
            // it starts at 10 and is 300 tall. Reverse, it starts at centerY - step and is 2 *
            // step tall.
            this.clipRect[3] = (this.transitionOpening ? (step << 1) : (this.screenHeight - (step << 1)));
        }
        // Centre the clip area horizontally when the screen is wider than allowed
        if (centerOnStage && this.screenWidth > this.stageWidth) {
            // For example, screenWidth 240 and stageWidth 176 give an offset of 32.
            this.clipRect[0] = this.screenWidth - this.stageWidth >> 1;
            this.clipRect[2] = this.stageWidth;
        }
        this.setClipRect(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
        // transitionDone is only ever set to true here; the flagged reverse case ends at stageHeight
        // / 4 steps, every other case at half the screen height.
        if ((this.flags & 0x8000) != 0 && this.transitionOpening) {
            if (step >= this.stageHeight / 4) {
                this.transitionDone = true;
            }
        }
        else if (step >= this.screenHeight / 2) {
            this.transitionDone = true;
        }
    }


    /**
     * Restores a clip area covering the whole screen.
     */
    private void resetClip() {
        this.clipRect[0] = 0;
        this.clipRect[1] = 0;
        this.clipRect[2] = this.screenWidth;
        this.clipRect[3] = this.screenHeight;
        this.setClipRect(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
    }


    private void loadHelpText()
    {
        this.helpText = new String[18];
        this.readStrings(this.helpText, "helptext", 5, 18);
    }


    private void loadBootText()
    {
        this.bootText = new String[5][5];
        final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/boottext"));
        try {
            // The first five entries are skipped
            for (int i = 0; i < 5; ++i) {
                stream.readUTF();
            }
            for (int i = 0; i < 5; ++i) {
                for (int j = 0; j < 5; ++j) {
                    this.bootText[i][j] = stream.readUTF();
                }
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                stream.close();
            }
            catch (Exception ex2) {}
        }
    }


    /**
     * Every path returns true, even when an image or the font file fails to load; those early
     * returns leave slots and fighter tables unallocated.
     */
    private boolean initialize() {
        InputStream stream = null;
        DataInputStream dataStream = null;
        running = true;
        suspended = false;
        paused = false;

        try {
            // getAppProperty returns null for an undefined property, and toLowerCase then throws.
            // That exception is caught, so a missing property reads as false.
            if (midlet.getAppProperty("CAPCOM_ENABLE_MRC").toLowerCase().equals("true"))
                subscriptionRequired = true;
            else
                subscriptionRequired = false;
        } catch (Exception inittesExcept) {
            subscriptionRequired = false;
        }

        // This property holds the key of the property that carries the name
        String nameKey = midlet.getAppProperty("CAPCOM-GMG-Name");
        // The name is looked up in two steps: the first property gives the key of a second
        // property, which holds the value.
        linkUrl = null;
        if (nameKey != null)
            linkUrl = midlet.getAppProperty(nameKey);

        if (midlet.getAppProperty("CAPCOM-GMG-Display") != null)
            midlet.getAppProperty("CAPCOM-GMG-Display").equals("true");

        // A stored name turns off the CPU opponent. lastMenuIndex then becomes 0 and the first
        // menu gets 8 entries instead of 7.
        if (linkUrl != null)
            cpuOpponent = false;

        setFullScreenMode(true);
        bestTime = 50000;
        bonusFlags[0] = false;
        bonusFlags[1] = false;
        bonusFlags[2] = false;

        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        stageWidth = max(screenWidth, 256);
        stageHeight = max(screenHeight, 192);

        // Scale against the 256-pixel base width in 16.16 fixed point: 256 gives 65536 (1.0) and
        // 320 gives 81920 (1.25).
        worldWidth = (stageWidth << 16) / 256;
        frameSleep = 20;
        elapsedMs = 20L;
        resetTiming = false;
        justResumed = false;
        currentTime = System.currentTimeMillis();
        clock = currentTime;
        phase = 0;
        fightStarted = false;
        paused = false;
        timeTrial = false;
        gameMode = 0;
        bonusCleared = false;

        // Every effect starts with id 0.
        for (int i = 0; i < 20; i++) {
            effects[i] = new Effect();
            effects[i].type = 0;
        }

        bonusObject = new Combo();
        currentKey = 0;
        inputCode = 0;
        playingMusic = 22;
        startingMusic = 22;
        resumeMusic = 22;
        pendingMusic = 22;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        inputHistory = new Frame[4];

        for (int i = 0; i < 4; i++) {
            inputHistory[i] = new Frame();
            inputHistory[i].duration = 0;
            inputHistory[i].command = 127;
            inputHistory[i].time = 0L;
        }

        historyHead = 0;
        lastHitTime = 0L;
        lastDownTime = 0L;

        // Only a strictly wider screen sets orientation to 1; a square screen counts as portrait.
        if (screenWidth > screenHeight)
            orientation = 1;
        else
            orientation = 0;

        graphics = getGraphics();
        // The buffer is square with the larger side of the scaled stage, so it fits the stage in
        // either orientation: 256x192 gives 256x256.
        backBuffer = Image.createImage(max(stageWidth, stageHeight), max(stageWidth, stageHeight));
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
            stream = getClass().getResourceAsStream(String.valueOf(String.valueOf("/01/").concat(String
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

        // Only player2 gets aiTable, hitTable and partTable here.
        player1.animTable = new short[52][9];
        player1.frameBoxes = new short[95][5];
        player1.boxTable = new short[211][7];
        player2.animTable = new short[52][9];
        player2.frameBoxes = new short[95][5];
        player2.boxTable = new short[211][7];
        player2.aiTable = new byte[34][4];
        player2.hitTable = new short[28][5];
        player2.partTable = new short[79][6];

        menus = new Slot[26];
        for (int i = 0; i < 26; i++) {
            menus[i] = new Slot();
        }

        lastMenuIndex = cpuOpponent ? 1 : 0;
        menus[0].entryCount = 8 - lastMenuIndex;
        menus[0].cursor = 0;
        menus[0].offset = 0;
        menus[0].visibleRows = -1;
        menus[25].entryCount = 6;
        menus[25].cursor = 0;
        menus[25].offset = 0;
        menus[25].visibleRows = -1;
        menus[1].entryCount = 3;
        menus[1].cursor = 0;
        menus[1].offset = 0;
        menus[1].visibleRows = -1;
        menus[2].entryCount = 6;
        menus[2].cursor = 0;
        menus[2].offset = 0;
        menus[2].visibleRows = -1;
        menus[3].entryCount = 20;
        menus[3].cursor = 0;
        menus[3].offset = 0;
        menus[3].visibleRows = -1;
        menus[6].entryCount = 1;
        menus[6].cursor = 0;
        menus[6].offset = 0;
        menus[6].visibleRows = -1;
        menus[7].entryCount = 1;
        menus[7].cursor = 0;
        menus[7].offset = 0;
        menus[7].visibleRows = -1;
        menus[8].entryCount = 1;
        menus[8].cursor = 0;
        menus[8].offset = 0;
        menus[8].visibleRows = -1;
        menus[9].entryCount = 1;
        menus[9].cursor = 0;
        menus[9].offset = 0;
        menus[9].visibleRows = -1;
        menus[10].entryCount = 1;
        menus[10].cursor = 0;
        menus[10].offset = 0;
        menus[10].visibleRows = -1;
        menus[11].entryCount = 1;
        menus[11].cursor = 0;
        menus[11].offset = 0;
        menus[11].visibleRows = -1;
        menus[12].entryCount = 1;
        menus[12].cursor = 0;
        menus[12].offset = 0;
        menus[12].visibleRows = -1;
        menus[13].entryCount = 1;
        menus[13].cursor = 0;
        menus[13].offset = 0;
        menus[13].visibleRows = -1;
        menus[14].entryCount = 1;
        menus[14].cursor = 0;
        menus[14].offset = 0;
        menus[14].visibleRows = -1;
        menus[15].entryCount = 1;
        menus[15].cursor = 0;
        menus[15].offset = 0;
        menus[15].visibleRows = -1;
        menus[16].entryCount = 1;
        menus[16].cursor = 0;
        menus[16].offset = 0;
        menus[16].visibleRows = -1;
        menus[17].entryCount = 1;
        menus[17].cursor = 0;
        menus[17].offset = 0;
        menus[17].visibleRows = -1;
        menus[18].entryCount = 1;
        menus[18].cursor = 0;
        menus[18].offset = 0;
        menus[18].visibleRows = -1;
        menus[19].entryCount = 1;
        menus[19].cursor = 0;
        menus[19].offset = 0;
        menus[19].visibleRows = -1;
        menus[20].entryCount = 1;
        menus[20].cursor = 0;
        menus[20].offset = 0;
        menus[20].visibleRows = -1;
        menus[21].entryCount = 1;
        menus[21].cursor = 0;
        menus[21].offset = 0;
        menus[21].visibleRows = -1;
        menus[22].entryCount = 1;
        menus[22].cursor = 0;
        menus[22].offset = 0;
        menus[22].visibleRows = -1;
        menus[23].entryCount = 1;
        menus[23].cursor = 0;
        menus[23].offset = 0;
        menus[23].visibleRows = -1;
        menus[24].entryCount = 1;
        menus[24].cursor = 0;
        menus[24].offset = 0;
        menus[24].visibleRows = -1;
        menus[4].entryCount = 1;
        menus[4].cursor = 0;
        menus[4].offset = 0;
        menus[4].visibleRows = -1;

        // This must run after every entryCount is set, because each entries array is sized once
        // here. menus[5] gets no count above, so its size is whatever Slot starts with.
        for (int i = 0; i < 26; i++) {
            menus[i].entries = new SlotEntry[menus[i].entryCount];
            for (int j = 0; j < menus[i].entryCount; j++) {
                menus[i].entries[j] = new SlotEntry();
            }
        }

        currentMenu = 0;
        fontId = 1;
        mainFont = 1;
        // fontId and mainFont are both 1, so charWidth and colGap become 9 and lineHeight and
        // rowSpacing become 8.
        charWidth = charAdvance[fontId];
        lineHeight = fontLineSpacing[fontId];
        colGap = charAdvance[mainFont];
        rowSpacing = fontLineSpacing[mainFont];
        nameFont = 2;
        // mainFont was just set to 1, so this always reapplies the static gauge defaults.
        if (mainFont == 1) {
            roundMarkerSrcY = 20;
            roundMarkerWidth = 11;
            roundMarkerHeight = 12;
        }

        waitingForDelay = false;

        for (int i = 0; i < 3; i++) {
            player1.projectiles[i] = new Projectile();
            player2.projectiles[i] = new Projectile();
        }

        clearedStages = new boolean[16];
        fighterEnabled = new boolean[16];

        fighterEnabled[0] = true;
        fighterEnabled[1] = true;
        fighterEnabled[2] = true;
        fighterEnabled[3] = true;
        fighterEnabled[4] = true;
        fighterEnabled[5] = true;
        fighterEnabled[6] = true;
        fighterEnabled[7] = true;
        fighterEnabled[8] = true;
        fighterEnabled[9] = true;
        fighterEnabled[10] = true;
        fighterEnabled[11] = true;
        fighterEnabled[12] = true;
        fighterEnabled[13] = true;
        fighterEnabled[14] = true;
        fighterEnabled[15] = true;

        if (subscriptionRequired) {
            subscriberId = midlet.getAppProperty("CarrierDeviceId");
            appId = midlet.getAppProperty("mrc-appid");
            // A missing app id falls back to a fixed string, so appId is never null after this.
            if (appId == null) {
                appId = "APP_ID_PLACEHOLDER";
            }
            confirmedAt = 0L;
            expired = false;
            confirmed = false;
            confirmValidity = 0L;
            expiryPeriod = 0L;
            try {
                // The properties count days and are stored as milliseconds, 86400000 per day: a
                // value of 3 gives 259200000. If the first parses and the second does not, the
                // first keeps its value and the second stays 0.
                confirmValidity = Integer.parseInt(midlet.getAppProperty("mrc-check"));
                confirmValidity *= 86400000L;
                expiryPeriod = Integer.parseInt(midlet.getAppProperty("mrc-lock"));
                expiryPeriod *= 86400000L;
            } catch (NumberFormatException ne) {
            }
        }

        for (int i = 0; i < 16; i++) {
            rosterFighters[i] = -1;
            fighterRosterSlots[i] = -1;
        }

        int enabledCount = 0;
        // rosterFighters maps a compact index to a block id and fighterRosterSlots maps a block id back to
        // its compact index. Disabled blocks keep -1 in both. With all 16 enabled, both maps are
        // the identity.
        for (int i = 0; i < 16; i++) {
            if (fighterEnabled[i]) {
                rosterFighters[enabledCount] = i;
                fighterRosterSlots[i] = enabledCount;
                enabledCount++;
            }
        }

        saveBuffer = new byte[83];

        reinit();

        // Both calls must succeed before the menu state is entered. Slot 2 reads saveBuffer[55]
        // and [60] before they are overwritten, so this order keeps the loaded values when
        // gameStarted is false.
        if (loadSettings()) {
            if (saveSettings()) {
                menus[2].entries[0].value = gameStarted ? 2 : (saveBuffer[55]);
                menus[2].entries[1].value = gameStarted ? 0 : (saveBuffer[60]);

                if (gameStarted) {
                    saveBuffer[55] = 2;
                    saveBuffer[60] = 0;
                }

                menus[2].entries[2].value = 0;
                // The command and hit timers are cleared after the state change and before the
                // timer starts.
                changeState((byte) 4, 99);
                historyHead = 0;
                lastHitTime = 0L;
                lastDownTime = 0L;
                openPauseMenu();
                return true;
            }
        }
        return true;
    }


	private void initMenuEntries() {
		copyToBuffer(menus[0].entries[0].text, gameText[9]);
		menus[0].entries[0].target = 1;
		menus[0].entries[0].count = 0;
		copyToBuffer(menus[0].entries[1].text, gameText[11]);
		menus[0].entries[1].target = 27;
		menus[0].entries[1].count = 0;
		// Entry 6 is filled only when cpuOpponent is false.
		if (!cpuOpponent) {
			copyToBuffer(menus[0].entries[6].text, gameText[17]);
			menus[0].entries[6].target = 27;
			menus[0].entries[6].count = 0;
		}
		copyToBuffer(menus[0].entries[2].text, gameText[13]);
		menus[0].entries[2].target = 2;
		menus[0].entries[2].count = 0;
		copyToBuffer(menus[0].entries[3].text, gameText[14]);
		menus[0].entries[3].target = 27;
		menus[0].entries[3].count = 0;
		copyToBuffer(menus[0].entries[4].text, gameText[15]);
		menus[0].entries[4].target = 3;
		menus[0].entries[4].count = 0;
		copyToBuffer(menus[0].entries[5].text, gameText[16]);
		menus[0].entries[5].target = 4;
		menus[0].entries[5].count = 0;
		// With lastMenuIndex 0 this fills entry 7.
		copyToBuffer(menus[0].entries[7 - lastMenuIndex].text, gameText[18]);
		menus[0].entries[7 - lastMenuIndex].target = 27;
		menus[0].entries[7 - lastMenuIndex].count = 0;
		copyToBuffer(menus[1].entries[0].text, gameText[21]);
		menus[1].entries[0].target = 27;
		menus[1].entries[0].count = 0;
		copyToBuffer(menus[1].entries[1].text, gameText[22]);
		menus[1].entries[1].target = 27;
		menus[1].entries[1].count = 0;
		copyToBuffer(menus[1].entries[2].text, gameText[23]);
		menus[1].entries[2].target = 0;
		menus[1].entries[2].count = 0;


		copyToBuffer(menus[2].entries[0].text, gameText[31]);
		menus[2].entries[0].target = 27;
		menus[2].entries[0].count = 7;
		menus[2].entries[0].value = saveBuffer[55];
		copyToBuffer(menus[2].entries[1].text, gameText[32]);
		menus[2].entries[1].target = 27;
		menus[2].entries[1].count = 2;
		menus[2].entries[1].value = saveBuffer[60];
		copyToBuffer(menus[2].entries[3].text, gameText[35]);
		menus[2].entries[3].target = 25;
		menus[2].entries[3].count = 0;
		copyToBuffer(menus[2].entries[4].text, gameText[36]);
		menus[2].entries[4].target = 27;
		menus[2].entries[4].count = 0;
		copyToBuffer(menus[2].entries[2].text, gameText[33]);
		menus[2].entries[2].target = 27;
		menus[2].entries[2].count = 2;
		menus[2].entries[2].value = saveBuffer[61];
		copyToBuffer(menus[2].entries[5].text, gameText[23]);
		menus[2].entries[5].target = 0;
		menus[2].entries[5].count = 0;
		copyToBuffer(menus[25].entries[0].text, bootText[0][0]);
		menus[25].entries[0].target = 27;
		menus[25].entries[0].count = 0;
		copyToBuffer(menus[25].entries[1].text, bootText[1][0]);
		menus[25].entries[1].target = 27;
		menus[25].entries[1].count = 0;
		copyToBuffer(menus[25].entries[2].text, bootText[2][0]);
		menus[25].entries[2].target = 27;
		menus[25].entries[2].count = 0;
		copyToBuffer(menus[25].entries[3].text, bootText[3][0]);
		menus[25].entries[3].target = 27;
		menus[25].entries[3].count = 0;

		copyToBuffer(menus[25].entries[4].text, bootText[4][0]);
		menus[25].entries[4].target = 27;
		menus[25].entries[4].count = 0;
		copyToBuffer(menus[25].entries[5].text, gameText[23]);
		menus[25].entries[5].target = 2;
		menus[25].entries[5].count = 0;

		copyToBuffer(menus[3].entries[0].text, gameText[37]);
		menus[3].entries[0].target = 6;
		menus[3].entries[0].count = 0;
		copyToBuffer(menus[3].entries[1].text, gameText[38]);
		menus[3].entries[1].target = 7;
		menus[3].entries[1].count = 0;
		copyToBuffer(menus[3].entries[2].text, gameText[39]);
		menus[3].entries[2].target = 8;
		menus[3].entries[2].count = 0;
		// The roster entries follow characterNames order. Entry = name index + 3 and target =
		// name index + 9, so index 0 is entry 3 with frame 9 and index 15 is entry 18 with frame
		// 24.
		copyToBuffer(menus[3].entries[3].text, "RYU");
		menus[3].entries[3].target = 9;
		menus[3].entries[3].count = 0;
		copyToBuffer(menus[3].entries[4].text, "KEN");
		menus[3].entries[4].target = 10;
		menus[3].entries[4].count = 0;
		copyToBuffer(menus[3].entries[5].text, "E.HONDA");
		menus[3].entries[5].target = 11;
		menus[3].entries[5].count = 0;
		copyToBuffer(menus[3].entries[6].text, "CHUN LI");
		menus[3].entries[6].target = 12;
		menus[3].entries[6].count = 0;
		copyToBuffer(menus[3].entries[7].text, "BLANKA");
		menus[3].entries[7].target = 13;
		menus[3].entries[7].count = 0;
		copyToBuffer(menus[3].entries[8].text, "ZANGIEF");
		menus[3].entries[8].target = 14;
		menus[3].entries[8].count = 0;
		copyToBuffer(menus[3].entries[9].text, "GUILE");
		menus[3].entries[9].target = 15;
		menus[3].entries[9].count = 0;
		copyToBuffer(menus[3].entries[10].text, "DHALSIM");
		menus[3].entries[10].target = 16;
		menus[3].entries[10].count = 0;
		copyToBuffer(menus[3].entries[11].text, "BALROG");
		menus[3].entries[11].target = 17;
		menus[3].entries[11].count = 0;
		copyToBuffer(menus[3].entries[12].text, "VEGA");
		menus[3].entries[12].target = 18;
		menus[3].entries[12].count = 0;
		copyToBuffer(menus[3].entries[13].text, "SAGAT");
		menus[3].entries[13].target = 19;
		menus[3].entries[13].count = 0;
		copyToBuffer(menus[3].entries[14].text, "M.BISON");
		menus[3].entries[14].target = 20;
		menus[3].entries[14].count = 0;
		copyToBuffer(menus[3].entries[15].text, "CAMMY");
		menus[3].entries[15].target = 21;
		menus[3].entries[15].count = 0;
		copyToBuffer(menus[3].entries[16].text, "T.HAWK");
		menus[3].entries[16].target = 22;
		menus[3].entries[16].count = 0;
		copyToBuffer(menus[3].entries[17].text, "FEI LONG");
		menus[3].entries[17].target = 23;
		menus[3].entries[17].count = 0;
		copyToBuffer(menus[3].entries[18].text, "DEE JAY");
		menus[3].entries[18].target = 24;
		menus[3].entries[18].count = 0;

		copyToBuffer(menus[3].entries[19].text, gameText[23]);
		menus[3].entries[19].target = 0;
		menus[3].entries[19].count = 0;

		copyToBuffer(menus[6].entries[0].text, gameText[23]);
		menus[6].entries[0].target = 3;
		menus[6].entries[0].count = 0;
		copyToBuffer(menus[7].entries[0].text, gameText[23]);
		menus[7].entries[0].target = 3;
		menus[7].entries[0].count = 0;
		copyToBuffer(menus[8].entries[0].text, gameText[23]);
		menus[8].entries[0].target = 3;
		menus[8].entries[0].count = 0;
		copyToBuffer(menus[9].entries[0].text, gameText[23]);
		menus[9].entries[0].target = 3;
		menus[9].entries[0].count = 0;
		copyToBuffer(menus[10].entries[0].text, gameText[23]);
		menus[10].entries[0].target = 3;
		menus[10].entries[0].count = 0;
		copyToBuffer(menus[11].entries[0].text, gameText[23]);
		menus[11].entries[0].target = 3;
		menus[11].entries[0].count = 0;
		copyToBuffer(menus[12].entries[0].text, gameText[23]);
		menus[12].entries[0].target = 3;
		menus[12].entries[0].count = 0;
		copyToBuffer(menus[13].entries[0].text, gameText[23]);
		menus[13].entries[0].target = 3;
		menus[13].entries[0].count = 0;
		copyToBuffer(menus[14].entries[0].text, gameText[23]);
		menus[14].entries[0].target = 3;
		menus[14].entries[0].count = 0;
		copyToBuffer(menus[15].entries[0].text, gameText[23]);
		menus[15].entries[0].target = 3;
		menus[15].entries[0].count = 0;
		copyToBuffer(menus[16].entries[0].text, gameText[23]);
		menus[16].entries[0].target = 3;
		menus[16].entries[0].count = 0;
		copyToBuffer(menus[17].entries[0].text, gameText[23]);
		menus[17].entries[0].target = 3;
		menus[17].entries[0].count = 0;
		copyToBuffer(menus[18].entries[0].text, gameText[23]);
		menus[18].entries[0].target = 3;
		menus[18].entries[0].count = 0;
		copyToBuffer(menus[19].entries[0].text, gameText[23]);
		menus[19].entries[0].target = 3;
		menus[19].entries[0].count = 0;
		copyToBuffer(menus[20].entries[0].text, gameText[23]);
		menus[20].entries[0].target = 3;
		menus[20].entries[0].count = 0;
		copyToBuffer(menus[21].entries[0].text, gameText[23]);
		menus[21].entries[0].target = 3;
		menus[21].entries[0].count = 0;
		copyToBuffer(menus[22].entries[0].text, gameText[23]);
		menus[22].entries[0].target = 3;
		menus[22].entries[0].count = 0;
		copyToBuffer(menus[23].entries[0].text, gameText[23]);
		menus[23].entries[0].target = 3;
		menus[23].entries[0].count = 0;
		copyToBuffer(menus[24].entries[0].text, gameText[23]);
		menus[24].entries[0].target = 3;
		menus[24].entries[0].count = 0;

		copyToBuffer(menus[4].entries[0].text, gameText[23]);
		menus[4].entries[0].target = 0;
		menus[4].entries[0].count = 0;

		// allocate the line buffers of every entry that holds sub-lines
		int i;
		// This must run after every count is set and before any lines are filled. Only entries
		// with count > 0 get a count x 16 char buffer, and the others keep whatever lines they
		// had. It assumes menus holds at least 26 menus.
		for (i = 0; i < 26; i++)
			for (int k = 0; k < menus[i].entryCount; k++) {
				if (menus[i].entries[k].count == 0)
					continue;
				menus[i].entries[k].lines = new char[menus[i].entries[k].count][16];
			}

		copyToBuffer(menus[2].entries[0].lines[0], "1");
		copyToBuffer(menus[2].entries[0].lines[1], "2");
		copyToBuffer(menus[2].entries[0].lines[2], "3");
		copyToBuffer(menus[2].entries[0].lines[3], "4");
		copyToBuffer(menus[2].entries[0].lines[4], "5");
		copyToBuffer(menus[2].entries[0].lines[5], "6");
		copyToBuffer(menus[2].entries[0].lines[6], "7");

		copyToBuffer(menus[2].entries[1].lines[0], gameText[24]);
		copyToBuffer(menus[2].entries[1].lines[1], gameText[25]);
		copyToBuffer(menus[2].entries[2].lines[0], gameText[24]);
		copyToBuffer(menus[2].entries[2].lines[1], gameText[25]);
	}


	/**
	 * iconsLoaded becomes true only after all iconCount icons have loaded, so a failed load returns
	 * early and is retried on the next call. Icons loaded before the failure stay in the array.
	 */
	private void loadIcons() {
		if (iconsLoaded)
			return;
		try {
			for (int i = 0; i < iconCount; i++)
				iconImages[i] = Image.createImage("/01/ic" + i + ".png");
			iconsLoaded = true;
		} catch (Exception exception) {
			return;
		}
	}


	private void loadText(boolean forPlayer1) {
		try {
			int stringCount = 0;
			int skipCount = 0;
			String s = null;
			// Every listed character gives 3 strings after skipping 5. With language 1,
			// readStrings skips 5 + 3 = 8 strings and reads the 9th to 11th. An index outside
			// 0..15 falls to default, and then the characterNames lookup throws, which is caught
			// here.
			switch (forPlayer1 ? player1.character : player2.character) {
			case 0:
				stringCount = 3;
				skipCount = 5;
				break;

			case 1:
				stringCount = 3;
				skipCount = 5;
				break;

			case 2:
				stringCount = 3;
				skipCount = 5;
				break;

			case 3:
				stringCount = 3;
				skipCount = 5;
				break;

			case 4:
				stringCount = 3;
				skipCount = 5;
				break;

			case 5:
				stringCount = 3;
				skipCount = 5;
				break;

			case 6:
				stringCount = 3;
				skipCount = 5;
				break;

			case 7:
				stringCount = 3;
				skipCount = 5;
				break;

			case 8:
				stringCount = 3;
				skipCount = 5;
				break;

			case 9:
				stringCount = 3;
				skipCount = 5;
				break;

			case 10:
				stringCount = 3;
				skipCount = 5;
				break;

			case 11:
				stringCount = 3;
				skipCount = 5;
				break;

			case 12:
				stringCount = 3;
				skipCount = 5;
				break;

			case 13:
				stringCount = 3;
				skipCount = 5;
				break;

			case 14:
				stringCount = 3;
				skipCount = 5;
				break;

			case 15:
				stringCount = 3;
				skipCount = 5;
				break;

			default:
				break;
			}
			// The path is "/01/<name>/<name>text" built from characterNames. The flag picks
			// player1 into player1Texts or player2 into player2Texts.
			if (forPlayer1) {
				player1Texts = new String[stringCount];
				s = "/01/" + characterNames[player1.character]
						+ "/" + characterNames[player1.character]
						+ "text";
				readStrings(player1Texts, s, skipCount, stringCount);
			} else {
				player2Texts = new String[stringCount];
				s = "/01/" + characterNames[player2.character]
						+ "/" + characterNames[player2.character]
						+ "text";
				readStrings(player2Texts, s, skipCount, stringCount);
			}
		} catch (Exception exception) {
			return;
		}
	}


	/**
	 * Skips skipCount strings, then count * language more, then reads count strings into keys. Any failure, such
	 * as a missing resource or a file with too few strings, ends the read early, leaves the
	 * remaining keys null and is swallowed. The stream is still closed in finally.
	 */
	private final void readStrings(String keys[], String path, int skipCount, int count) {
		DataInputStream datainputstream = null;
		try {
			datainputstream = new DataInputStream(getClass()
					.getResourceAsStream(path));
			for (int k = 0; k < skipCount; k++)
				datainputstream.readUTF();

			for (int l = 0; l < count * language; l++)
				datainputstream.readUTF();

			for (int index = 0; index < count; index++)
				keys[index] = datainputstream.readUTF();

		} catch (Exception exception) {
		} finally {
			if (datainputstream != null)
				try {
					datainputstream.close();
				} catch (Exception exception1) {
				}
		}
	}


	/**
	 * Returns false and leaves the slot empty or null when the PNG cannot be created.
	 */
	private boolean loadImage(int slot, String name) {
		try {
			spriteImages[slot] = Image.createImage("/01/" + name + ".png");
		} catch (Exception exception) {
			return false;
		}
		if (spriteImages[slot] == null)
			return false;
		return true;
	}


	private void releaseImage(int slot) {
		// The collector is only asked to run when a slot was actually held.
		if (spriteImages[slot] != null) {
			spriteImages[slot] = null;
			runtime.gc();
		}
	}


	/**
	 * slot is the sprite slot, (x,y) the destination, width x height the size, and (srcX,srcY) the source corner.
	 * An empty slot draws nothing.
	 */
	private void drawSprite(int slot, int x, int y, int width, int height, int srcX, int srcY,
			int direction) {
		if (spriteImages[slot] == null)
			return;
		// Culling is done against the off-screen buffer size (stageWidth x stageHeight) while
		// drawing to the buffer, and against the screen size (screenWidth x screenHeight)
		// otherwise.
		if (drawingToBuffer) {
			if (!rectsOverlap(x, y, width, height, 0, 0, stageWidth, stageHeight))
				return;
		} else if (!rectsOverlap(x, y, width, height, 0, 0, screenWidth, screenHeight))
			return;
		// The DIR_RIGHT bit of direction draws the source region mirrored.
		if ((direction & DIR_RIGHT) != 0) {
			graphics.drawRegion(spriteImages[slot], srcX, srcY, width, height, Sprite.TRANS_MIRROR, x, y,
					Graphics.TOP | Graphics.LEFT);
			return;
		} else {
			graphics.drawRegion(spriteImages[slot], srcX, srcY, width, height, Sprite.TRANS_NONE, x, y,
					Graphics.TOP | Graphics.LEFT);
			return;
		}
	}


	private boolean isDelayElapsed() {
		// The comparison is strict and true only after startDelay has set waitingForDelay. With
		// delayLength 1000 and stateStartTime 2000, it becomes true once clock exceeds 3000.
		if (waitingForDelay && clock - stateStartTime > delayLength)
			return true;
		else
			return false;
	}


	private void startDelay() {
		waitingForDelay = true;
		stateStartTime = clock;
		delayLength = 1000;
	}


	private void updateHighScoreScreen() {
		// A key 13, 18 or 6 press counts only after more than 500 have passed since stateStartTime.
		// This keeps a press that entered the state from also leaving it.
		boolean confirmPressed = (((((isKeyHeld(13)) || (isKeyHeld(18)) || (isKeyHeld(6)))) && (clock - stateStartTime > 500L)));
		boolean cancelPressed = isKeyHeld(19);
		// State order is 26913, then 26658 once transitionDone is set, then 26915 on timeout or
		// key, then changeState on action. Key 19 (cancelPressed) skips straight to changeState from any
		// state.
		switch (flags) {
		case 26658:
			if (clock - stateStartTime > 10000L || confirmPressed) {
				// Resetting scroll and the input flags gives 26915 a fresh scroll and needs a new
				// action press before it will exit.
				flags = 26915;
				scrollOffset = 0;
				transitionDone = false;
				transitionOpening = false;
				break;
			}
			if (cancelPressed) {
				changeState((byte) 1, 25);
				// Returning here skips the drawing below, so nothing is painted for the state
				// being left.
				return;
			}
			break;

		case 26913:
			setSoftKeys((byte) 0, (byte) 1);
			if (transitionDone) {
				flags = 26658;
				// Restarting stateStartTime makes the 10000 timeout in 26658 count from the moment the
				// action was seen.
				stateStartTime = clock;
				break;
			}
			if (cancelPressed) {
				changeState((byte) 1, 25);
				return;
			}
			scrollOffset += scaleByTime(centerY, 1);
			break;

		case 26915:
			if (transitionDone || cancelPressed) {
				changeState((byte) 1, 25);
				return;
			}
			scrollOffset += scaleByTime(centerY, 1);
			break;
		}
		clearScreen();
		blitBuffer();
		resetClip();
		// Bit 256 (0x100) is set in 26913 (0x6921) and 26915 (0x6923) but not in 26658 (0x6822),
		// so only the first and last states update the viewport.
		if ((flags & 256) != 0)
			updateWipe(false);
		drawHud();
		resetClip();
	}


	public final void run() {
		stateStartTime = System.currentTimeMillis();
		try {
			// The loop runs while running is true, and any exception thrown inside it ends run.
			for(;running;){
				loopFrames++;
				if(!suspended) {
					// Clearing the input here closes the newest command entry below without adding
					// a new one.
					if(inputCode == releasedKey && inputCode == currentKey)
					{
						inputCode = 0;
					}

					if(inputCode != releasedKey)
						releasedKey = 0;

					// Insert input command
					if(fightStarted && currentKey != inputCode) {
						if(inputCode == 0 || currentKey != 0) {
							// The newest entry's duration runs from its start time to the current
							// game time.
							inputHistory[historyHead].duration = (int)(currentTime - inputHistory[historyHead].time); // previous command duration
							if(player1.state != 2)
								player1.specialFlag = false;
						}

					   if(inputCode >= 1 && inputCode <= 12) {
                            byte cmd = inputCommandCodes[inputCode - 1];
							if((cmd == 2 && player1.state == 1)
									|| (cmd == 1 && player1.state == 1)
							   )
							{
                                // In stance 1, a command of 1 or 2 first makes sure the newest
                                // entry is a command 3, adding one that starts at lastDownTime if
                                // needed, and brings its duration up to now.
                                if(inputHistory[historyHead].command != 3)
                                {
    								// inputHistory is a four-entry ring; historyHead wraps from 3 to 0
    								// and always points at the newest entry.
    								historyHead = (byte)(historyHead + 1 == 4 ? 0 : historyHead + 1); // switch to the next command
                                    inputHistory[historyHead].command = 3;
                                    inputHistory[historyHead].time = lastDownTime;
                                    inputHistory[historyHead].charged = false;
                                }
                                inputHistory[historyHead].duration = (int)(currentTime - inputHistory[historyHead].time);
							}

							historyHead = (byte)(historyHead + 1 == 4 ? 0 : historyHead + 1);
							inputHistory[historyHead].command = inputCommandCodes[inputCode - 1];
							inputHistory[historyHead].time = currentTime;
							inputHistory[historyHead].charged = player1.state == 2;
						   if(inputHistory[historyHead].command == 3)
							   lastDownTime = inputHistory[historyHead].time;

					   }
					}

					// Remembering this frame's input means a command is inserted only when the
					// input changes, not on every frame it is held.
					currentKey = inputCode;

                    // Outside a fight the input is cleared every frame, except while key 3 or 6 is
                    // held in phase 1 with menus[currentMenu].entryCount 1, or once initialized
                    // with flags 48 or 49.
                    if(!fightStarted &&
                       !(phase == 1 && menus[currentMenu].entryCount == 1 && (isKeyHeld(3) || isKeyHeld(6))) &&
                       !(subscriptionRequired && (flags == 48 || flags == 49) && (isKeyHeld(3) || isKeyHeld(6)) )
                       )
                        inputCode = 0;

					//-----------------------------------------------------------------
					// update current time
					//
					realElapsedMs = System.currentTimeMillis() - clock;
					// clock follows the wall clock in full, while currentTime advances by at
					// most 150 ms a frame so a stall cannot jump game timers; after a 400 ms gap
					// clock gains 400 and currentTime 150.
					clock += realElapsedMs;
					if(realElapsedMs > 150L)
						realElapsedMs = 150L;
					currentTime += realElapsedMs;

					// resetTiming gives one frame with a zero time step, after which normal timing
					// resumes.
					if(resetTiming) {
						elapsedMs = 0;
						frameSleep = 20;
						resetTiming = false;
					} else if(slowMotion == 1) {
						// In slow motion elapsedMs keeps its previous value and the sleep doubles
						// it, so 40 ms becomes an 80 ms sleep.
						frameSleep = (int)(elapsedMs << 1);
					} else {
						if(realElapsedMs > 150L)
							elapsedMs = 150L;
						else
							elapsedMs = realElapsedMs;
						frameSleep = 20;
					}

					if (pendingPhase != 5) {
						loadScreen();
					} else if (phase == 0) {
						// shown when there is not enough memory
						if (isKeyHeld(20) || isKeyHeld(13) || isKeyHeld(18) || isKeyHeld(19)) {
							stop(true);
						}

						// pendingPhase is held at 5, so this message is redrawn every frame until key
						// 20, 13, 18 or 19 calls stop(true).
						pendingPhase = 5;
						setDrawColor(255, 255, 255, true);
						drawBox(0, 0, screenWidth, screenHeight);

						if (graphics != null) {
							graphics.setColor(0, 0, 0);
							graphics.setClip(0, 0, screenWidth, screenHeight);
							graphics.drawString("NOT", screenWidth / 2,
									screenHeight / 2 - 21, Graphics.HCENTER | Graphics.TOP);
							graphics.drawString("ENOUGH", screenWidth / 2,
									screenHeight / 2 - 6, Graphics.HCENTER | Graphics.TOP);
							graphics.drawString("MEMORY", screenWidth / 2,
									screenHeight / 2 + 9, Graphics.HCENTER | Graphics.TOP);
							graphics.drawChars(textBuffer, 0, 5, screenWidth / 2,
									screenHeight / 2 + 24, Graphics.HCENTER | Graphics.TOP);
						}
					} else {
						if(musicReady) {
							if(justResumed) {
								justResumed = false;
							} else {
								// The value 22 marks an empty music request; at most one queued
								// request is played per frame, with resumeMusic first.
								if (resumeMusic != 22) {
									playMusic(resumeMusic);
									resumeMusic = 22;
								} else if (pendingMusic != 22) {
									playMusic(pendingMusic);
									pendingMusic = 22;
								} else if (startingMusic != 22) {
									playMusic(startingMusic);
								}
								if (!isMusicActive()) {
									if(menus[2].entries[2].value == 0) {
										if(phase == 1)
											playMusic((byte)1);
										else if(phase == 3)
											playMusic((byte)2);
										else if((flags & 0x80) != 0 && !paused) {
											if(gameMode == 0)
												playMusic((byte)(5 + stageIndex));
											else if(gameMode == 1 || gameMode == 2 || gameMode == 3)
												playMusic((byte)21);
										}
									}
								} else if(playingMusic != 22) {
									if(paused)
										stopMusic();
									else if(menus[2].entries[2].value != 0)
										stopMusic();
									else if((phase != 1 || currentMenu != 2) &&
											(flags == 31 || flags == 4103 || flags == 6154) &&
											clock - stateStartTime > 10000L)
										stopMusic();
								}
							}
						} else {
							idleTicks ++;
							// Music handling starts after 33 idle frames and then runs every
							// frame.
							if(idleTicks > 32) {
								musicReady = true;
								idleTicks = 0;
							}
						}

						if(phase == 2) {
							// A hit freeze lasts while lastHitTime is nonzero; after 250 ms it
							// becomes 1, which lets sprites be refreshed for one more frame before
							// it is cleared to 0 further down.
							if(currentTime - lastHitTime >= 250L &&
							   lastHitTime != 0L)
								lastHitTime = 1L;

							if(orientation == 1 && !paused)
								openPauseMenu();

							if(paused) {
								// Shifting these deadlines by each paused step keeps them from
								// expiring while the pause menu is open.
								comboTime += elapsedMs;
								specialBonusTime += elapsedMs;
								setSoftKeys((byte)0, (byte)1);
							} else {
								setSoftKeys((byte)-1, (byte)2);
							}

							// Keys are ignored for 500 ms after stateStartTime, so the press that
							// caused the last state change is not also read as a confirm.
							boolean keyPressed = (isKeyHeld(13) || isKeyHeld(18) || isKeyHeld(6)) && (clock - stateStartTime > 500L);
							boolean cancel = isKeyHeld(19);
							// Flag bit 0x4000 blocks the pause. Opening it clears cancel and
							// keyPressed so the same press does not also act on the pause menu
							// this frame.
							if(cancel && (flags & 0x4000) == 0 && !paused) {
									paused = true;
									stateStartTime = clock;
									fightStarted = false;
									selectedIndex = 0;
									cancel = false;
									keyPressed = false;
									inputCode = 0;
							}

							// set when this frame skips the fight update
							boolean handled;
							// A true handled skips the fight update and drawing below for this
							// frame; every path through the block assigns it.
							menu: {
								// In the yes/no dialog dialogCursor wraps between 0 and 1. A choice
								// of 0 acts on confirmAction: 0 returns to phase 1 with score
								// reset to savedScore, and 1 quits. A choice of 1, or cancel,
								// closes the dialog.
								if(paused && confirmDialog) {
									if(keyPressed || cancel) {
										if(dialogCursor == 1 || cancel) {
											confirmDialog = false;
											handled = true;
											break menu;
										}
										if(dialogCursor == 0) {
											if(confirmAction == 0) {
												// continue
											    paused = false;
												confirmDialog = false;
												score = savedScore;
												currentMenu = 0;
												menus[0].cursor = 0;
												changeState((byte)1, 0x19);
												currentKey = 0;
												inputCode = 0;
												handled = true;
												break menu;
											}

											if(confirmAction == 1)
											{
												midlet.exit();
												handled = true;
												break menu;
											}
										}
									} else { // toggle yes no
										if(isKeyHeld(9)) {
											dialogCursor ++;
										} else if(isKeyHeld(3)) {
											dialogCursor --;
										}
									}
									if(dialogCursor < 0) {
										dialogCursor = 1;
									}
									if(dialogCursor > 1) {
										dialogCursor = 0;
									}
									handled = true;
								} else if(paused) { // pause menu
									if(keyPressed || cancel) {
										if(submenuIndex == 0 || cancel) { // resume
											resetInputHistory();
											paused = false;
											// Fighter timers move forward by the length of the
											// pause (clock - stateStartTime); dizzyTime values of
											// 0 and 1 are left alone, and only larger ones are
											// shifted.
											if(player1.dizzyTime > 1)
												player1.dizzyTime += clock - stateStartTime;
											if(player2.dizzyTime > 1)
												player2.dizzyTime += clock - stateStartTime;
											player1.lastActionTime += clock - stateStartTime;
											player2.lastActionTime += clock - stateStartTime;

											stateStartTime = clock;
											fightStarted = true;
											handled = true;
										} else {
											// Entry 1 cycles menus[2].entries[2].value through
											// 0..count-1, while entries 2 and 3 open the dialog
											// with confirmAction set to 0 or 1.
											if(submenuIndex == 1) {
												menus[2].entries[2].value ++;
												if(menus[2].entries[2].value >= menus[2].entries[2].count) {
													menus[2].entries[2].value = 0;
												}
											}
											if(submenuIndex == 2) {
												confirmDialog = true;
												confirmAction = 0;
												handled = true;
											} else if(submenuIndex == 3) { // quit
												confirmAction = 1;
												confirmDialog = true;
												handled = true;
											} else {
												handled = false;
											}
										}
									} else {
										if(isKeyHeld(9)) {
											submenuIndex ++;
											if(submenuIndex > 3)
												submenuIndex = 0;
										} else if(isKeyHeld(3)) {
											submenuIndex --;
											if(submenuIndex < 0)
												submenuIndex = 3;
										} else if(isKeyHeld(5)) { // left
											if(submenuIndex == 1) {
												menus[2].entries[2].value --;
												if(menus[2].entries[2].value < 0) {
													menus[2].entries[2].value = (byte)(menus[2].entries[2].count - 1);
												}
											}
										} else if(isKeyHeld(7)) { // right
											if(submenuIndex == 1) {
												menus[2].entries[2].value ++;
												if(menus[2].entries[2].value >= menus[2].entries[2].count)
													menus[2].entries[2].value = 0;
											}
										}
										handled = false;
									}
								} else {
									// bonusCleared ends up true in mode 3 when, of the first 18
									// pressed entries, only 0, 11, 12 or 13 are set; in mode 2
									// when only 0, 1 or 2 of the first 11 are set; and in mode 1
									// when barrelsDestroyed reaches a positive spawnCount.
									bonusCleared = false;
									if(gameMode == 3) {
										bonusCleared = true;
										for(int i = 0; i < 18; i++) {
											if(bonusObject.parts[i] &&
											   i != 0 &&
											   i != 11 &&
											   i != 12 &&
											   i != 13
											   )
												bonusCleared = false;
										}
									} else if(gameMode == 2) {
										bonusCleared = true;
										for(int i = 0; i < 11; i++) {
											if(bonusObject.parts[i] &&
											   i != 0 &&
											   i != 1 &&
											   i != 2
											   )
												bonusCleared = false;
										}
									} else if(gameMode == 1) {
										if(spawnCount > 0 && barrelsDestroyed == spawnCount)
											bonusCleared = true;
									}

									switch(flags) {
									case 0x003:
										if(clock - stateStartTime > 3000L || keyPressed) {
											flags = 0x00C;
											stateStartTime = clock;
											if(gameMode != 0 && bonusCleared)
												bonusScore += 30000;
										}
										break;
									case 0x005:
										if(clock - stateStartTime > 3000L || keyPressed) {
											flags	= 0x006;
											stateStartTime = clock;
										}
										break;
									case 0x006:
										if(gameMode == 0) {
											if(!timeTrial) {
												if(clock - stateStartTime > 3000L || keyPressed) {
													if(menuPage == 0 && player1.health == 96) {
														flags = 0x00B;
														stateStartTime = clock;
														if(menus[2].entries[1].value == 0)
															timeBonus = (int)(timeLeft / 1000L * 100L);
														else
															timeBonus = 0;
														lifeBonus = 30000;
														score += timeBonus + lifeBonus;
														score = min(score, 9999999);
													} else if(menuPage == 0) {
														flags = 0x003;
														stateStartTime = clock;
														if(menus[2].entries[1].value == 0)
															timeBonus = (int)(timeLeft / 1000L * 100L);
														else
															timeBonus = 0;
														// The life bonus is 200 per health point, so 50
														// health adds 10000; health 96 gets a flat 30000
														// instead.
														lifeBonus = player1.health * 200;
														score += timeBonus + lifeBonus;
														score = min(score, 9999999);
													} else {
														scrollOffset = 0;
														transitionDone = false;
														transitionOpening = false;
														if(player2.wins == 2)
															flags = 0x10E;
														else
															flags = 0x10F;
													}
												}
											} else if(clock - stateStartTime > 3000L || keyPressed) {
												if(menuPage != 0) {
													scrollOffset = 0;
													transitionDone = false;
													transitionOpening = false;
													flags = 0x10E;
												} else {
												   flags = 0x003;
												   stateStartTime = clock;
												}
											}
										} else if(clock - stateStartTime > 3000L || keyPressed) {
										   if(bonusCleared) {
											   flags = 0x00B;
											   stateStartTime = clock;
										   } else {
											   flags = 0x003;
											   stateStartTime = clock;
										   }
										}

										// Progress is saved on leaving 0x006, except with timeTrial set,
										// when the next round follows with 0x10F, or when player1
										// won against character 11.
										if(flags != 0x006 && !timeTrial && flags != 0x10F && (menuPage != 0 || player2.character != 11)) {
											saveSettings();
										}
										break;
									case 0x008:
										if(transitionDone) {
											flags = 0x080;
											stateStartTime = clock;
											if(gameMode == 0) {
											  setPendingMusic((byte)(5 + stageIndex));
											  break;
											}
											setPendingMusic((byte)21);
											break;
										}
										scrollOffset += scaleByTime(centerY, 1);
										break;
									case 0x00B:
										if(clock - stateStartTime > 3000L || keyPressed) {
											flags = 0x003;
											stateStartTime = clock;
										}
										break;
									case 0x00C:
										// bestTime keeps the lowest playTime of a finished game.
										if(playTime < bestTime && timeTrial)
											bestTime = playTime;
										if(clock - stateStartTime <= 3000L && !keyPressed)
											break;
										if(!timeTrial && player1.wins != 2 && player2.wins != 2 && (gameMode == 0 || timeLeft / 1000L != 0L)) {
											if(gameMode == 0) {
												flags = 0x10F;
												scrollOffset = 0;
												transitionDone = false;
												transitionOpening = false;
											}
										} else {
											flags = 0x10D;
											scrollOffset = 0;
											transitionDone = false;
											transitionOpening = false;
										}

										if(gameMode != 0) {
											if(timeLeft / 1000L == 0L)
											{
											   // A mode finished with no time left marks
											   // bonusFlags: mode 1 sets index 2, mode 2 index 1
											   // and mode 3 index 0. bonusScore is then added to score
											   // and kept as savedScore.
											   switch(gameMode)
											   {
											   case 1:
												   bonusFlags[2] = true;
												   break;
											   case 2:
												   bonusFlags[1] = true;
												   break;
											   case 3:
												   bonusFlags[0] = true;
												   break;
											   default:
												   break;
											   }
											   score += bonusScore;
											   score = min(score, 9999999);
											   savedScore = score;
											   break;
											}
											// count the remaining time into the bonus
											bonusScore += 100;
											timeLeft -= 1000L;
											if(timeLeft / 1000L <= 0L) {
												// With stateStartTime 2000 ms ahead, the 3000 ms test
												// holds the finished tally for 5 s unless a key is
												// pressed.
												stateStartTime = clock + 2000L;
												break;
											}
											// Backdating stateStartTime by just over 3000 ms makes the
											// 3000 ms test above pass on the next frame, so one
											// second (100 points) is counted per frame; 12 seconds
											// left take 12 frames.
											stateStartTime = clock - 3001L;
										}
										break;
									case 0x080:
										if(clock - stateStartTime > 1500L)
										{
											flags = 0x084;
											stateStartTime = clock;
										}
										break;
									case 0x084:
										if(clock - stateStartTime > 1500L)
										{
											flags = 0x481;
										}
										break;
									case 0x10D:
									case 0x10E:
										if(gameMode == 0) {
											if(!transitionDone && !cancel) {
												scrollOffset += scaleByTime(centerY, 1);
												break;
											}
											flags = 0x1909;
											scrollOffset = 0;
											transitionDone = false;
											transitionOpening = true;
											needsTextLayout = true;
											resetTiming = true;

											cameraX = (screenWidth - stageWidth) >> 1;
											if(menuPage == 0) {
												// The fighters start at a third and two thirds of
												// worldWidth, adjusted by their offsets; with worldWidth
												// 300 that is 100 and 200.
												player1.worldX = worldWidth / 3
														- characterSizes[player1.character][0] / 2;
												player2.worldX = worldWidth * 2 / 3
														- characterSizes[player2.character][0]
														+ startOffsets[player2.character];
											} else {
												player1.worldX = worldWidth / 3 - startOffsets[player1.character];
												player2.worldX = worldWidth * 2 / 3
														- characterSizes[player2.character][0] / 2;
											}

											// On screens narrower than 148 pixels one fighter is
											// placed at two or three fifths of worldWidth, and the
											// other at worldWidth itself.
											if (screenWidth < 148) {
												if (menuPage == 0) {
													player1.worldX = worldWidth * 2 / 5
															- characterSizes[player1.character][0] / 2;
													player2.worldX = worldWidth;
												} else {
													player1.worldX = worldWidth;
													player2.worldX = worldWidth * 3 / 5
															- characterSizes[player2.character][0] / 2;
												}
											}

											player1.height = 0;
											player2.height = 0;

											// Altitude is scaled by 90/65536 to pixels, so 0x8000
											// would raise a sprite 45 pixels above groundY +
											// stageHeight - 10.
											player1.screenY = groundY + stageHeight - 10
													- (player1.height * 90 >> 16);
											// worldX is mapped to screen x by stageWidth/worldWidth,
											// so a worldX of worldWidth lands at screen x stageWidth.
											player1.screenX = (player1.worldX * stageWidth / worldWidth);

											player2.screenY = groundY + stageHeight - 10
													- (player2.height * 90 >> 16);
											player2.screenX = (player2.worldX * stageWidth / worldWidth);

											// After this reset player1 must face 0 and player2
											// must face 1.
											if (player1.facing == 1)
												flipDirection(player1);
											if (player2.facing == 0)
												flipDirection(player2);

											setPendingMusic((byte) 4);
											break;
										}

										setSoftKeys((byte)-1, (byte)-1);

										if(!transitionDone && !cancel) {
											scrollOffset += scaleByTime(centerY, 1);
											break;
										}

										if(gameMode == 0)
											changeState((byte) 3, 0x116);
										else
											changeState((byte) 3, 0x133);
										handled = true;
										break menu;
									case 0x10F:
										if(!transitionDone && !cancel) {
											scrollOffset += scaleByTime(centerY, 1);
											break;
										}
										setSoftKeys((byte)-1, (byte)-1);
										graphics.setColor(0);
										graphics.fillRect(0, 0, screenWidth, screenHeight);
										changeState((byte) 2, 0x190);
										handled = true;
										break menu;
									case 0x190:
										if(!transitionDone && !cancel) {
											scrollOffset += scaleByTime(centerY, 1);
											break;
										}
										flags = 0x080;
										stateStartTime = clock;
										break;
									case 0x481:
										// The round clock runs down only when
										// menus[2].entries[1].value is 0 or in any mode other
										// than 0, and it never goes below 0.
										if(menus[2].entries[1].value == 0 || gameMode != 0)
											timeLeft = max((int)(timeLeft - realElapsedMs), 0);
										playTime = (int)(playTime + realElapsedMs);
										// wait until the time runs out or a fighter is down
										if(player1.state != 7 && player2.state != 7 && (timeLeft != 0L || timeTrial)
												&& (gameMode == 0 || !bonusCleared || player1.state != 0 && player1.state != 1))
											break;
										if(gameMode == 0) {
											// menuPage now holds the round result: 0 means player1
											// is ahead on health, 1 means player2 is ahead, 3 is a
											// tie with both in stance 7, and 2 is any other tie.
											if(player1.health <= player2.health) {
												if(player1.health < player2.health)
													menuPage = 1;
												else if(player1.state == 7 && player2.state == 7)
													menuPage = 3;
												else
													menuPage = 2;
											} else {
												menuPage = 0;
											}
										} else {
											if(gameMode == 1 && player1.height > 0
													|| player1.state != 0 && player1.state != 1)
												break;
											menuPage = 0;
										}
										flags = 0x482;
										stateStartTime = clock;
										roundIndex++;
										player1.dizzyTime = 0L;
										player2.dizzyTime = 0L;
										break;
									case 0x482:
										if(gameMode == 0) {
											// wait until both fighters have settled
											if(player1.anim != 30 && player2.anim != 30 && timeLeft != 0L
													|| player1.speedX != 0 || player1.height > 1
													|| player1.motion.frame != 127 || player1.stun != 0
													|| player2.speedX != 0 || player2.height > 1
													|| player2.motion.frame != 127 || player2.stun != 0
													|| player1.anim != 30 && player1.anim != 0 && player1.anim != 1 && player1.anim != 5
													|| player2.anim != 30 && player2.anim != 0 && player2.anim != 1 && player2.anim != 5
													|| player1.state != 0 && player1.state != 1 && player1.state != 7
													|| player2.state != 0 && player2.state != 1 && player2.state != 7) {
												// While time remains, the wait for both fighters to
												// settle runs in slow motion, and slowMotion is
												// cleared once they have.
												if(timeLeft != 0L)
													slowMotion = 1;
												break;
											}
											if(menuPage == 0) {
												player1.wins++;
												setAnim(player1, (byte)48);
												if(player2.state != 7)
													setAnim(player2, (byte)50);
											} else if(menuPage == 1) {
												player2.wins++;
												setAnim(player2, (byte)48);
												if(player1.state != 7)
													setAnim(player1, (byte)50);
											} else if(menuPage == 2) {
												if(player1.state != 0)
													setAnim(player1, (byte)10);
												if(player2.state != 0)
													setAnim(player2, (byte)10);
											}
											slowMotion = 0;
											stateStartTime = clock;
											// With the clock at 0, the result passes through
											// 0x005, a 3 s hold, before reaching 0x006.
											if(timeLeft == 0L) {
												flags = 0x005;
												break;
											}
											flags = 0x006;
											break;
										}
										setAnim(player1, (byte)48);
										slowMotion = 0;
										stateStartTime = clock;
										flags = 0x006;
										break;
									case 0x1007:
										// This state waits at least 3 s, or for a key, and also
										// for the music to finish.
										if(clock - stateStartTime <= 3000L && !keyPressed || isMusicActive())
											break;
										flags = 0x008;
										stateStartTime = clock;
										scrollOffset = 0;
										transitionDone = false;
										transitionOpening = true;
										break;
									case 0x180A:
										// This state waits 5 s, or for a key, and for the music to
										// finish; cancel skips both waits.
										if((clock - stateStartTime <= 5000L && !keyPressed || isMusicActive()) && !cancel)
											break;
										flags = 0x1917;
										scrollOffset = 0;
										transitionDone = false;
										transitionOpening = false;
										break;
									case 0x1909:
										if(!transitionDone && !cancel) {
											scrollOffset += scaleByTime(centerY, 1);
											break;
										}
										flags = 0x180A;
										stateStartTime = clock;
										break;
									case 0x1917:
										if(!transitionDone && !cancel) {
											scrollOffset += scaleByTime(centerY, 1);
											break;
										}
										setSoftKeys((byte)-1, (byte)-1);
										graphics.setColor(0);
										graphics.fillRect(0, 0, screenWidth, screenHeight);
										if(menuPage == 0 && !timeTrial) {
											// highScores is kept in descending order, and menuPage is
											// reused as the first place the score beats, or 5 if
											// none. With highScores {900,800,700,600,500} and a score
											// of 750 it is 2; entries 2 and 3 move down and 500
											// drops out.
											if(countRemaining() == 1) {
												if(score > highScores[0])
													menuPage = 0;
												else if(score > highScores[1])
													menuPage = 1;
												else if(score > highScores[2])
													menuPage = 2;
												else if(score > highScores[3])
													menuPage = 3;
												else if(score > highScores[4])
													menuPage = 4;
												else
													menuPage = 5;
												// shift lower entries down to make room
												for(int i = 4; i > menuPage; --i) {
													highScores[i] = highScores[i - 1];
													System.arraycopy(highScoreNames[i - 1], 0, highScoreNames[i], 0, highScoreNames[i - 1].length);
													for(int j = highScoreNames[i - 1].length; j < highScoreNames[i].length; ++j) {
														highScoreNames[i][j] = 0;
													}
												}
												if(menuPage != 5)
													highScores[menuPage] = score;
												// When menus[2].entries[0].value is 2 or more,
												// phase 2 with 0x879B runs before any name entry.
												if(menus[2].entries[0].value >= 2) {
													player2.character = player1.character;
													changeState((byte) 2, 0x879B);
													handled = true;
													break menu;
												}
												if(menuPage != 5) {
													selectedIndex = 0;
													// Each name holds three letters and a '\0' in its
													// fourth char; a new one starts as 'A' and two
													// spaces.
													highScoreNames[menuPage][0] = 'A';
													highScoreNames[menuPage][1] = ' ';
													highScoreNames[menuPage][2] = ' ';
													highScoreNames[menuPage][3] = '\0';
												}
												changeState((byte) 4, 0x26);
												handled = true;
												break menu;
											}
											changeState((byte) 3, 0x116);
											handled = true;
											break menu;
										}
										changeState((byte) 3, 0x115);
										handled = true;
										break menu;
									case 0x6822:
										if(clock - stateStartTime <= 10000L && !keyPressed) {
											if(cancel) {
												changeState((byte)1, 0x19);
												handled = true;
												break menu;
											}
											break;
										}
										flags = 0x6923;
										scrollOffset = 0;
										transitionDone = false;
										transitionOpening = false;
										break;
									case 0x6921:
										if(transitionDone) {
											flags = 0x6822;
											stateStartTime = clock;
											break;
										}
										if(cancel) {
											changeState((byte)1, 0x19);
											handled = true;
											break menu;
										}
										scrollOffset += scaleByTime(centerY, 1);
										break;
									case 0x6923:
										if(!transitionDone && !cancel) {
											scrollOffset += scaleByTime(centerY, 1);
											break;
										}
										changeState((byte)1, 0x19);
										handled = true;
										break menu;
									case 0x879B:
										if(transitionDone) {
											flags = 0x879C;
											boxOffset = 0;
											contentHeight = 0;
											stateStartTime = clock;
						                    // From here timeLeft holds the time of the last box
						                    // step, not the round clock.
						                    timeLeft = clock;
											break;
										}
										scrollOffset += scaleByTime(centerY, 1);
										break;
									case 0x879C:
										// After a first 3 s wait the box grows one step per 200 ms
										// or per key press, and it finishes once past
										// contentHeight + 4 * (lineHeight + 1); with lineHeight 12
										// and contentHeight 100 that means beyond 152.
										if(boxOffset > contentHeight + ((lineHeight + 1) << 2)) {
											if(menuPage == 5) {
												flags = 0xC79E;
												transitionDone = false;
												transitionOpening = false;
												reverseWipe();
												clearProgress();
												saveSettings();
												break;
											}
											flags = 0xC79D;
											fightStarted = false;
											selectedIndex = 0;
											stateStartTime = clock;
											highScoreNames[menuPage][0] = 'A';
											highScoreNames[menuPage][1] = ' ';
											highScoreNames[menuPage][2] = ' ';
											highScoreNames[menuPage][3] = '\0';
											break;
										}
										if(boxOffset == 0 && (clock - stateStartTime > 3000L || keyPressed)) {
											timeLeft = clock;
											boxOffset ++;
											break;
										}
										if(boxOffset > 0 && (clock - timeLeft > 200L || keyPressed)) {
											timeLeft = clock;
											boxOffset ++;
										}
										break;
									case 0xC79D:
										// enter the name for the high score
										if(selectedIndex > 0)
											setSoftKeys((byte)0, (byte)1);
										else
											setSoftKeys((byte)0, (byte)-1);

										if(keyPressed) {
											if(selectedIndex == 3) {
												flags = 0xC79E;
												transitionDone = false;
												transitionOpening = false;
												reverseWipe();
												clearProgress();
												saveSettings();
											} else {
												selectedIndex = min(selectedIndex + 1, 3);
												if(highScoreNames[menuPage][selectedIndex] == ' ')
													highScoreNames[menuPage][selectedIndex] = 'A';
											}
										}
										// selectedIndex 3 means all three letters are set, and a
										// confirm there saves. Letters cycle from A to Z, and any
										// other char, such as a space, becomes A going up or Z
										// going down.
										if(selectedIndex < 3) {
											if(isKeyHeld(9)) {
												if(highScoreNames[menuPage][selectedIndex] < 'Z' && highScoreNames[menuPage][selectedIndex] >= 'A')
													highScoreNames[menuPage][selectedIndex] ++;
												else
													highScoreNames[menuPage][selectedIndex] = 'A';
											} else if(isKeyHeld(3)) {
												if(highScoreNames[menuPage][selectedIndex] > 'A' && highScoreNames[menuPage][selectedIndex] <= 'Z')
													highScoreNames[menuPage][selectedIndex] --;
												else
													highScoreNames[menuPage][selectedIndex] = 'Z';
											}
										}
										if(isKeyHeld(7)) {
											selectedIndex = min(selectedIndex + 1, 3);
											if(highScoreNames[menuPage][selectedIndex] == ' ')
												highScoreNames[menuPage][selectedIndex] = 'A';
										}
										if(isKeyHeld(5)) {
											selectedIndex = max(selectedIndex - 1, 0);
										}
										// Cancel blanks the letter at position 1 or 2 before
										// moving back, so position 0 always keeps a letter.
										if(cancel) {
											if(selectedIndex == 1 || selectedIndex == 2)
												highScoreNames[menuPage][selectedIndex] = ' ';
											selectedIndex = max(selectedIndex - 1, 0);
										}
										break;
									case 0xC79E:
										setSoftKeys((byte)-1, (byte)-1);
										if(transitionDone) {
											changeState((byte) 4, 0x20);
											handled = true;
											break menu;
										}
										scrollOffset += scaleByTime(centerY, 1);
										break;
									default:
										break;
									}
									// A plain break out of the switch lands here, so the fight is
									// updated and drawn this frame.
									handled = false;
								}
							}

							if(!handled) {
								// The fight advances only when flags has bit 0x400, no hit freeze
								// is active and the game is not paused.
								if(((flags & 0x400) != 0) && lastHitTime == 0L && !paused) {
									// A combo ends 650 ms after comboTimer. One of more than one
									// hit scores 500 per hit plus 15 per credit, so 3 hits and 40
									// credits give 2100.
									if(currentTime - comboTimer > 650L && comboHitRun > 1) {
										comboTimer = 0L;
										comboHitCount = comboHitRun;
										comboHitRun = 0;
										comboDamage = comboDamageRun;
										comboBonus = 500 * comboHitCount + 15 * comboDamage;
										comboDamageRun = 0;
										comboTime = currentTime;
										score += comboBonus;
									} else if(currentTime - comboTimer > 650L) {
										comboHitRun = 0;
										comboDamageRun = 0;
									}

									updateFacing(player1, true);
									if(gameMode == 0)
										updateFacing(player2, true);
									processFighterInput(player1);
									if(gameMode == 0)
										processFighterInput(player2);
									updateFighter(player1);
									if(gameMode == 0) {
										updateFighter(player2);

										// push overlapping fighters apart
										{
											Fighter fighter = player1;
											Fighter fighter2 = player2;
											int overlap;

									        // Fighters are pushed apart only when neither is in
									        // stance 7 and their altitudes differ by less than
									        // 0x8000; if either is in stance 1, the difference
									        // must be below 0x4000 and both must be
									        // crouchPushable.
									        if((flags & 0x200) == 0 &&
											   fighter.pushable &&
											   fighter2.pushable &&
											   fighter.state != 7 && fighter2.state != 7 &&
											   abs(fighter.height - fighter2.height) < 0x8000 &&
											   (fighter.state != 1 && fighter2.state != 1 || abs(fighter.height - fighter2.height) < 0x4000 && fighter.crouchPushable && fighter2.crouchPushable) &&
											   (overlap = -getPlayerGap()) > 0
											   ) {
												// Each fighter moves half the overlap plus one, so
												// together they cover at least the full overlap; an
												// overlap of 7 gives 4 each, 8 in all.
												int push = (overlap >> 1) + 1;
												if(fighter.facingLeft) {
													fighter.worldX -= push;
													fighter2.worldX += push;
												} else {
													if(!fighter2.facingLeft && fighter.facing == 0) {
														fighter.worldX -= push;
														fighter2.worldX += push;
													} else {
														fighter.worldX += push;
														fighter2.worldX -= push;
													}
												}
											}
										}
									}
									clampWorldX(player1);
									if(gameMode == 0)
									  clampWorldX(player2);
									updateSpritePosition(player1);
									if(gameMode == 0) {
										updateSpritePosition(player2);
										resolveHit(player1, player2);
										resolveThrow(player1, player2);
										resolveThrow(player2, player1);
										resolveClash(player1, player2);
									}
									updateFacing(player1, true);
									if(gameMode == 0) {
										updateFacing(player2, true);
										updateCamera(player2);
									}
									updateCamera(player1);
								}

								// During a hit freeze the fighters are not updated, but their
								// sprite positions are still refreshed.
								if(lastHitTime != 0L)
								{
									updateSpritePosition(player1);
									if(gameMode == 0)
										updateSpritePosition(player2);
								}

								if(lastHitTime == 1L)
									lastHitTime = 0L;

								clearScreen();
								blitBuffer();

								drawShadow(player1);
								if(gameMode == 0) {
									drawShadow(player2);
									// The fighter drawn second ends up on top. player2 goes on top
									// when it is not inFront and player1 is inFront or in action
									// 27, 29, 30 or 44.
									boolean behind;
									if(!player2.inFront)
									{
										behind =
											player1.inFront ||
											player1.anim == 27 ||
											player1.anim == 29 ||
											player1.anim == 44 ||
											player1.anim == 30;
									} else behind = false;

									if(behind) {
										updateAndDraw(player1);
										updateAndDraw(player2);
									} else {
										updateAndDraw(player2);
										updateAndDraw(player1);
									}
								} else {
									if(gameMode == 3) {
										checkZoneHits();
										drawCarParts();
									} else
									if(gameMode == 2) {
										checkPartHits();
										drawBrickParts();
									} else
									if(gameMode == 1)
									{
										// Mode 1 spawns a projectile at most every 1500 ms, and
										// only while flags is 0x481 with more than 13 s left.
										if((timeLeft / 1000L) > 13L && currentTime - lastSpawnTime > 1500L && flags == 0x481)
											spawnProjectile();
										checkProjectileHits(player1);
										drawEnemies();
									}
									updateAndDraw(player1);
									drawEffects();
								}
								drawFighter(player1);
								if(gameMode == 0)
								  drawFighter(player2);

			                    resetClip();

								if((flags & 0x100) != 0) {
									updateWipe(false);
								}
								drawHud();

								resetClip();

								drawScoreEntry();
							}
						} else if(phase == 1) {
							updateMenu();
						} else if(phase == 3) {
							updateSelectScreen();
						} else if(phase == 4) {
							updateState();
						} else if(phase == 6) {
							updateHighScoreScreen();
						}

						if(paused && orientation != 1) {
							if(confirmDialog)
								drawMenuPanel(8);
							else
							    drawMenuPanel(0);
						}

						if(isDelayElapsed())
							waitingForDelay = false;
					}

					if(orientation == 1)
						drawMenuPanel(7);

					drawSoftKeys();
					flushGraphics();
					if(loopFrames % 25 == 0)
					{
						System.gc();
					}
				}
				// frameSleep is 20 ms normally and longer in slow motion; an interrupt only ends
				// this sleep.
				try {
					Thread.sleep(frameSleep);
				} catch(Exception ex) {
				}
		    }
		} catch(Exception ex) {
		}
	}


	/**
	 * Requests a move to nextPhase. Because pendingPhase is no longer 5, run() calls loadScreen
	 * on the next frame. flagBits is kept in pendingFlags, and the method always returns true.
	 */
	private boolean changeState(byte nextPhase, int flagBits) {
      commandQueued = false;

      // Both softKeyIcons are cleared except when leaving phase 4.
      if(phase != 4) {
          setSoftKeys((byte)-1, (byte)-1);
      }

	  if(nextPhase == 3 || nextPhase == 1 || nextPhase == 2 || nextPhase == 6)
      {
          drawMessageBox(0);
      }
	  // Entering phase 3 with timeTrial set sets player1's character to -1.
	  if(nextPhase == 3 && timeTrial)
		  player1.character = -1;

      // Music keeps playing only when bit 0x2000 is set in the new flagBits or in the current
      // flags.
      if((flagBits & 0x2000) == 0 && (flags & 0x2000) == 0)
          stopMusic();

      pendingPhase = nextPhase;
      pendingFlags = flagBits;
      return true;
  }


    // Releases the images of the screen loaded before and loads the pending one.
    private boolean loadScreen() {
        InputStream stream = null;
        DataInputStream dataStream = null;
        // Each screen owns fixed image slots, which are freed here before the next screen loads.
        // Leaving a fight screen (2 or 6) also clears the fight flags so the next fight starts
        // fresh.
        short previous = phase;
        if (previous == 3) {
            releaseImage(3);
            releaseImage(2);
            releaseImage(1);
        } else if (previous == 1) {
            releaseImage(5);
            releaseImage(17);
            releaseImage(18);
            releaseImage(19);
            helpText = null;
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
            slowMotion = 0;
            fightStarted = false;
            paused = false;
            confirmDialog = false;
        } else if (previous == 6) {
            releaseImage(11);
            slowMotion = 0;
            fightStarted = false;
            paused = false;
            confirmDialog = false;
        }
        // phase is cleared before anything loads. If any step below returns false, it stays
        // 0 and pendingPhase keeps its value, so the next call releases nothing a second time and
        // loads the same screen again.
        phase = 0;
        // The mode switches before loading, so the mode checks below already see the new mode.
        flags = pendingFlags;
        resetTiming = true;
        inputCode = 0;
        currentKey = 0;
        // The clip is reset to the full screen for every screen.
        clipWidth = screenWidth;
        clipHeight = this.screenHeight;
        if (pendingPhase == 3) {
            if (!loadImage(1, "world")) {
                return false;
            }
            drawMessageBox(33);
            if (!loadImage(2, "flags")) {
                return false;
            }
            drawMessageBox(66);
            if (!loadImage(3, "faces")) {
                return false;
            }
            selectedIndex = 0;
            scrollOffset = 0;
            transitionDone = false;
            transitionOpening = true;
            drawMessageBox(100);
            setPendingMusic((byte) 2);
        } else if (pendingPhase == 1) {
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
            menuPage = 0;
            drawMessageBox(50);
            loadHelpText();
            drawMessageBox(100);
            // With no music playing or queued, the title track is queued.
            if (!isMusicActive()) {
                setPendingMusic((byte) 1);
            }
            // autoStart picks the first menu entry right after the logo loads.
            if (autoStart) {
                setSoftKeys((byte) 0, (byte) 1);
            }
        } else if (pendingPhase == 4) {
            if (!loadImage(14, "capcom")) {
                return false;
            }
            stateStartTime = System.currentTimeMillis();
            selectedIndex = 0;
            // The logo screen queues music 0 only when the mode is 31; otherwise the music is left
            // as it is.
            if (flags == 31) {
                setPendingMusic((byte) 0);
            }
        } else if (pendingPhase == 2) {
            comboTimer = 0L;
            specialBonusTime = 0L;
            if (gameMode == 0) {
                stageIndex = player2.character;
            } else {
                // Bonus stages map to stage indices 16, 17 and 18, past the 16 character names.
                // For example, barrels (1) gives 16. Every characterNames[stageIndex] lookup below
                // is guarded by gameMode == 0.
                stageIndex = (byte) (16 + gameMode - 1);
                bonusScore = 0;
                spawnCount = 0;
                barrelsDestroyed = 0;
            }
            // Modes with bit 0x8000 set get a fixed 192-pixel view. 34715 is 0x879B, so it has the
            // bit; 400, 4103 and 26913 do not and get max(screenHeight, 192) instead.
            if ((flags & 0x8000) == 0) {
                stageHeight = max(this.screenHeight, 192);
            } else {
                stageHeight = 192;
            }
            // The subtraction binds tighter than the shift, so this is half the leftover width and
            // centres the view. For example, a 240 screen with a 176 view gives 32.
            cameraX = screenWidth - stageWidth >> 1;
            groundY = layoutY((short) 2);
            try {
                // getResourceAsStream gives null for a missing file. The first read then throws,
                // and the method returns false through the catch below.
                stream = getClass()
                        .getResourceAsStream(new StringBuffer().append("/01/").append(characterNames[player1.character]).append("/")
                        .append("").append(characterNames[player1.character]).append(".bin").toString());
                dataStream = new DataInputStream(stream);
                // The file layout must match this read order: frame rows of 9 shorts, sprite rows
                // of 5 bytes, then move rows of 7 shorts, with the row counts taken from
                // dataCounts for that character. The player reads only these three blocks and
                // leaves the rest of the file unread.
                for (int row = 0; row < dataCounts[player1.character][0]; row++) {
                    for (int col = 0; col < 9; col++) {
                        player1.animTable[row][col] = dataStream.readShort();
                    }
                }
                for (int row = 0; row < dataCounts[player1.character][1]; row++) {
                    for (int col = 0; col < 5; col++) {
                        short value;
                        // readByte is signed. Adding 256 maps -128..-1 to 128..255, so frameBoxes
                        // always holds 0..255. For example, the byte 0xF0 reads as -16 and is
                        // stored as 240.
                        if ((value = dataStream.readByte()) < 0) {
                            value += 256;
                        }
                        player1.frameBoxes[row][col] = value;
                    }
                }
                for (int row = 0; row < dataCounts[player1.character][2]; row++) {
                    for (int col = 0; col < 7; col++) {
                        player1.boxTable[row][col] = dataStream.readShort();
                    }
                }
            } catch (Exception e) {
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ignored) {}
                return false;
            } catch (Throwable e) {
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ignored) {}
                throw e;
            }
            try {
                dataStream.close();
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {}
            loadText(true);
            drawMessageBox(10);
            // Every fight load drops all bonus frame tables. Only the branch for the current bonus
            // stage allocates its table again, and barrels exists only on the barrel stage.
            barrels = null;
            barrelFrames = null;
            carFrames = null;
            brickFrames = null;
            if (gameMode == 0) {
                try {
                    stream = getClass()
                            .getResourceAsStream(new StringBuffer().append("/01/").append(characterNames[player2.character]).append("/")
                            .append("").append(characterNames[player2.character]).append(".bin").toString());
                    dataStream = new DataInputStream(stream);
                    // The opponent also reads the hitbox rows of 5 shorts, part rows of 6 shorts
                    // and effect rows of 4 bytes, in this order.
                    for (int row = 0; row < dataCounts[player2.character][0]; row++) {
                        for (int col = 0; col < 9; col++) {
                            player2.animTable[row][col] = dataStream.readShort();
                        }
                    }
                    for (int row = 0; row < dataCounts[player2.character][1]; row++) {
                        for (int col = 0; col < 5; col++) {
                            short value;
                            if ((value = dataStream.readByte()) < 0) {
                                value += 256;
                            }
                            player2.frameBoxes[row][col] = value;
                        }
                    }
                    for (int row = 0; row < dataCounts[player2.character][2]; row++) {
                        for (int col = 0; col < 7; col++) {
                            player2.boxTable[row][col] = dataStream.readShort();
                        }
                    }
                    for (int row = 0; row < dataCounts[player2.character][3]; row++) {
                        for (int col = 0; col < 5; col++) {
                            player2.hitTable[row][col] = dataStream.readShort();
                        }
                    }
                    for (int row = 0; row < dataCounts[player2.character][4]; row++) {
                        for (int col = 0; col < 6; col++) {
                            player2.partTable[row][col] = dataStream.readShort();
                        }
                    }
                    for (int row = 0; row < dataCounts[player2.character][5]; row++) {
                        for (int col = 0; col < 4; col++) {
                            // aiTable keeps the signed byte as read (-128..127), unlike
                            // frameBoxes.
                            player2.aiTable[row][col] = dataStream.readByte();
                        }
                    }
                } catch (Exception e) {
                    return false;
                } finally {
                    try {
                        dataStream.close();
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {}
                }
                loadText(false);
            } else if (gameMode == 3) {
                try {
                    stream = getClass().getResourceAsStream("/01/car.bin");
                    dataStream = new DataInputStream(stream);
                    for (int row = 0; row < 10; row++) {
                        for (int col = 0; col < 5; col++) {
                            player2.hitTable[row][col] = dataStream.readShort();
                        }
                    }
                    for (int row = 0; row < 10; row++) {
                        for (int col = 0; col < 6; col++) {
                            player2.partTable[row][col] = dataStream.readShort();
                        }
                    }
                    carFrames = new short[18][7];
                    for (int row = 0; row < 18; row++) {
                        for (int col = 0; col < 7; col++) {
                            carFrames[row][col] = dataStream.readShort();
                        }
                    }
                } catch (Exception e) {
                    return false;
                } finally {
                    try {
                        dataStream.close();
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
                    bonusObject.parts[row] = false;
                }
                // Car part 0 starts out destroyed; parts 1 to 17 start intact.
                bonusObject.parts[0] = true;
                bonusObject.meterA = 0;
                bonusObject.meterB = 0;
                bonusObject.meterC = 0;
                // In bonus stages slot 10 holds the bonus object sheet, so the opponent's gn_
                // graphics, which also use slot 10, load only in normal fights.
                if (!loadImage(10, "car")) {
                    return false;
                }
            } else if (gameMode == 2) {
                try {
                    stream = getClass().getResourceAsStream("/01/bricks.bin");
                    dataStream = new DataInputStream(stream);
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 5; col++) {
                            player2.hitTable[row][col] = dataStream.readShort();
                        }
                    }
                    for (int row = 0; row < 4; row++) {
                        for (int col = 0; col < 6; col++) {
                            player2.partTable[row][col] = dataStream.readShort();
                        }
                    }
                    brickFrames = new short[11][7];
                    for (int row = 0; row < 11; row++) {
                        for (int col = 0; col < 7; col++) {
                            brickFrames[row][col] = dataStream.readShort();
                        }
                    }
                } catch (Exception e) {
                    return false;
                } finally {
                    try {
                        dataStream.close();
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {}
                }
                if (!loadImage(11, "bg_bricks")) {
                    return false;
                }
                for (int row = 0; row < 11; row++) {
                    bonusObject.parts[row] = false;
                }
                bonusObject.meterA = 0;
                bonusObject.meterB = 0;
                bonusObject.meterC = 0;
                bonusObject.meterD = 0;
                if (!loadImage(10, "bricks")) {
                    return false;
                }
            } else if (gameMode == 1) {
                barrels = new Effect2[10];
                for (int row = 0; row < 10; row++) {
                    barrels[row] = new Effect2();
                }
                try {
                    stream = getClass().getResourceAsStream("/01/barrels.bin");
                    dataStream = new DataInputStream(stream);
                    for (int row = 0; row < 6; row++) {
                        for (int col = 0; col < 5; col++) {
                            player2.hitTable[row][col] = dataStream.readShort();
                        }
                    }
                    for (int row = 0; row < 11; row++) {
                        for (int col = 0; col < 6; col++) {
                            player2.partTable[row][col] = dataStream.readShort();
                        }
                    }
                    barrelFrames = new short[12][7];
                    for (int row = 0; row < 12; row++) {
                        for (int col = 0; col < 7; col++) {
                            barrelFrames[row][col] = dataStream.readShort();
                        }
                    }
                } catch (Exception e) {
                    return false;
                } finally {
                    try {
                        dataStream.close();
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
                    barrels[row].landed = false;
                    barrels[row].active = false;
                }
            }
            drawMessageBox(20);
            if (gameMode == 0
                    && !loadImage(11, new StringBuffer().append(characterNames[stageIndex]).append("/").append("bg_").append(characterNames[stageIndex]).toString())) {
                return false;
            }
            drawMessageBox(30);
            drawBackgroundLayers();
            drawMessageBox(40);
            if (!loadImage(6, "gn_common")) {
                return false;
            }
            if (!loadImage(12, "shadows")) {
                return false;
            }
            drawMessageBox(50);
            if (!loadImage(7,
                    new StringBuffer().append(characterNames[player1.character]).append("/").append("ch_").append(characterNames[player1.character]).toString())) {
                return false;
            }
            drawMessageBox(60);
            // Slot 8 holds the opponent's character sheet, which exists only in normal fights.
            if (gameMode == 0 && !loadImage(8,
                    new StringBuffer().append(characterNames[player2.character]).append("/").append("ch_").append(characterNames[player2.character]).toString())) {
                return false;
            }
            drawMessageBox(70);
            // Shared gn_ graphics come from the folder of the owning character named in
            // sharedGraphics[..][1], and only when the flag in column 0 is nonzero.
            if (sharedGraphics[player1.character][0] != 0 && !loadImage(9,
                    new StringBuffer().append(characterNames[sharedGraphics[player1.character][1]]).append("/").append("gn_")
                    .append(characterNames[sharedGraphics[player1.character][1]]).toString())) {
                return false;
            }
            if (gameMode == 0 && sharedGraphics[player2.character][0] != 0 && !loadImage(10,
                    new StringBuffer().append(characterNames[sharedGraphics[player2.character][1]]).append("/").append("gn_")
                    .append(characterNames[sharedGraphics[player2.character][1]]).toString())) {
                return false;
            }
            drawMessageBox(80);
            // the second character uses the extra graphics of the first one
            int playerShift = 0;
            if (player1.character == 1) {
                playerShift = -1;
            }
            // The ex_ file lives in the owner's folder but is named after the character itself,
            // shifted for index 1. For example, character 1 loads "ex_" + characterNames[0].
            if (sharedGraphics[player1.character][2] != 0 && !loadImage(15,
                    new StringBuffer().append(characterNames[sharedGraphics[player1.character][1]]).append("/").append("ex_")
                    .append(characterNames[player1.character + playerShift]).toString())) {
                return false;
            }
            int opponentShift = 0;
            if (player2.character == 1) {
                opponentShift = -1;
            }
            if (gameMode == 0 && sharedGraphics[player2.character][2] != 0 && !loadImage(16,
                    new StringBuffer().append(characterNames[sharedGraphics[player2.character][1]]).append("/").append("ex_")
                    .append(characterNames[player2.character + opponentShift]).toString())) {
                return false;
            }
            drawMessageBox(90);
            slowMotion = 0;
            // Mode 4103 clears both win counts and queues music 3. Modes 400 and 34715 start a
            // fade and queue the stage music, where normal fights use 5 + stageIndex (5..20) and
            // bonus stages use 21. Mode 26913 only fades, and other modes leave the music
            // unchanged.
            if (flags == 4103) {
                roundIndex = 0;
                player1.wins = 0;
                player2.wins = 0;
                setPendingMusic((byte) 3);
            } else if (flags != 400 && flags != 34715) {
                if (flags == 26913) {
                    scrollOffset = 0;
                    transitionDone = false;
                    transitionOpening = true;
                }
            } else {
                scrollOffset = 0;
                transitionDone = false;
                transitionOpening = true;
                if (gameMode == 0) {
                    setPendingMusic((byte) (5 + stageIndex));
                } else {
                    setPendingMusic((byte) 21);
                }
            }
            // Only a new match restarts the round count; the next round of the same match keeps
            // it.
            if (timeTrial) {
                playTime = 0;
            }
            // -1 means the round has no time limit
            if (menus[2].entries[1].value != 0 && gameMode == 0) {
                timeLeft = -1L;
            } else if (gameMode == 0) {
                timeLeft = 99999L;
            } else {
                timeLeft = 40999L;
            }
            lifeBonus = 0;
            timeBonus = 0;
            player1.speedX = 0;
            player1.speedY = 0;
            player1.anim = 0;
            player1.animFrame = 0;
            player1.progress = 0;
            player1.height = 0;
            // The player starts centred on a fraction of the world width: one third for normal
            // fights and barrels, one sixth for the car, one eighth for bricks. For example, a
            // worldWidth of 1200 and a character width of 60 on the barrel stage give 400 - 30 =
            // 370.
            if (gameMode != 0 && gameMode != 1) {
                if (gameMode == 3) {
                    player1.worldX = worldWidth / 6 - characterSizes[player1.character][0] / 2;
                } else if (gameMode == 2) {
                    player1.worldX = worldWidth / 8 - characterSizes[player1.character][0] / 2;
                }
            } else {
                player1.worldX = worldWidth / 3 - characterSizes[player1.character][0] / 2;
            }
            // height was just set to 0, so this places the fighter 10 pixels above the bottom of
            // the view.
            player1.screenY = groundY + stageHeight - 10 - (player1.height * 90 >> 16);
            // Scales the world position to the view. For example, worldX 370, stageWidth 176 and
            // worldWidth 1200 give 54.
            player1.screenX = player1.worldX * stageWidth / worldWidth;
            if (gameMode != 0) {
                // Runs after the screen position is set, so bonus placement sees the values
                // computed above.
                placeForBonus(player1);
            }
            player1.tickEnd = 0;
            player1.tick = 0;
            player1.facing = 0;
            player1.stun = 0;
            player1.blockTimer = 0;
            player1.specialCharge = 0;
            player1.health = 96;
            player1.damageTaken = 0;
            player1.attack.screenX = 0;
            player1.attack.screenY = 0;
            player1.attack.worldX = 0;
            player1.attack.height = 0;
            player1.attack.index = 127;
            player1.attack.anim = 0;
            player1.attack.length = 0;
            player1.attack.dirty = false;
            player1.motion.worldX = 0;
            player1.motion.screenY = 0;
            player1.motion.mirrored = 0;
            player1.motion.frame = 127;
            player1.motion.speed = 0;
            player1.motion.anim = 0;
            player1.motion.timer = 0;
            player1.motion.subTimer = 0;
            for (int k = 0; k < 3; k++) {
                player1.projectiles[k].x = 0;
                player1.projectiles[k].y = 0;
                player1.projectiles[k].phase = 127;
                player1.projectiles[k].speed = 0;
                player1.projectiles[k].height = 0;
                player1.projectiles[k].startTime = 0L;
            }
            player1.lastFacing = player1.facing;
            // Each fighter must point at the other before the fight starts; the opponent link is
            // set the same way further down.
            player1.opponent = player2;
            player1.lastHitTime = 0L;
            player1.comboStep = 0;
            player1.lastInputTime = 0L;
            player1.bufferOffsets[0] = 0;
            player1.bufferOffsets[1] = 7;
            player1.bufferOffsets[2] = 14;
            player1.dizzyTime = 0L;
            player1.aiTarget = 127;
            player1.isCpu = false;
            player1.jumping = false;
            player1.crouching = false;
            player1.blocking = false;
            player1.attacking = false;
            player1.hurt = false;
            player1.knockedDown = false;
            player1.dizzy = false;
            player1.pushable = true;
            player1.crouchPushable = true;
            player1.won = false;
            player1.lost = false;
            player1.specialActive = false;
            player1.thrown = false;
            player1.throwing = false;
            player1.invulnerable = false;
            player1.finished = false;
            player1.state = 0;
            player2.speedX = 0;
            player2.speedY = 0;
            player2.anim = 0;
            player2.animFrame = 0;
            player2.progress = 0;
            player2.height = 0;
            if (gameMode == 0) {
                player2.worldX = (worldWidth << 1) / 3 - characterSizes[player2.character][0] / 2;
            } else if (gameMode == 3) {
                // Shifting left by 16 and dividing by 256 is a shift by 8, and the result is then
                // halved. For example, a frame width of 100 gives 25600, so the car sits 12800
                // left of the world centre.
                player2.worldX = worldWidth / 2 - (carFrames[0][2] << 16) / 256 / 2;
            } else if (gameMode == 2) {
                // The brick width is shifted by 8 but not halved.
                player2.worldX = worldWidth / 2 - (brickFrames[3][2] << 8);
            }
            player2.screenY = groundY + stageHeight - 10 - (player2.height * 90 >> 16);
            player2.screenX = player2.worldX * stageWidth / worldWidth;
            player2.tickEnd = 0;
            player2.tick = 0;
            player2.facing = 1;
            player2.stun = 0;
            player2.blockTimer = 0;
            player2.specialCharge = 0;
            player2.health = 96;
            player2.damageTaken = 0;
            player2.attack.screenX = 0;
            player2.attack.screenY = 0;
            player2.attack.worldX = 0;
            player2.attack.height = 0;
            player2.attack.index = 127;
            player2.attack.anim = 0;
            player2.attack.length = 0;
            player2.attack.dirty = false;
            player2.motion.worldX = 0;
            player2.motion.screenY = 0;
            player2.motion.frame = 127;
            player2.motion.mirrored = 1;
            player2.motion.speed = 0;
            player2.motion.anim = 0;
            player2.motion.timer = 0;
            player2.motion.subTimer = 0;
            for (int k = 0; k < 3; k++) {
                player2.projectiles[k].x = 0;
                player2.projectiles[k].y = 0;
                player2.projectiles[k].phase = 127;
                player2.projectiles[k].speed = 0;
                player2.projectiles[k].height = 0;
                player2.projectiles[k].startTime = 0L;
            }
            player2.lastFacing = player2.facing;
            player2.opponent = player1;
            player2.lastHitTime = 0L;
            player2.comboStep = 0;
            player2.lastInputTime = 0L;
            player2.bufferOffsets[0] = 0;
            player2.bufferOffsets[1] = 7;
            player2.bufferOffsets[2] = 14;
            player2.dizzyTime = 0L;
            player2.aiTarget = 127;
            player2.isCpu = true;
            player2.jumping = false;
            player2.crouching = false;
            player2.blocking = false;
            player2.attacking = false;
            player2.hurt = false;
            player2.knockedDown = false;
            player2.dizzy = false;
            player2.pushable = true;
            player2.crouchPushable = true;
            player2.won = false;
            player2.lost = false;
            player2.specialActive = false;
            player2.thrown = false;
            player2.throwing = false;
            player2.invulnerable = false;
            player2.finished = false;
            player2.state = 0;
            fightStarted = true;
            stateStartTime = System.currentTimeMillis();
            // This runs after the general opponent reset and must stay there. In mode 34715 it
            // overrides the start at two thirds of the world and the facing set above, placing the
            // opponent at a quarter of the world and facing the same way as the player.
            if (flags == 34715 && gameMode == 0) {
                player2.worldX = worldWidth / 4;
                player2.screenX = player2.worldX * stageWidth / worldWidth;
                player2.facing = 0;
            }
            drawMessageBox(100);
        } else if (pendingPhase == 6) {
            // Loads only the opponent's data and background; the player's data and images are left
            // as they are.
            stageIndex = player2.character;
            // Only mode 34715 gets the fixed 192 height here, matching its 0x8000 bit in the fight
            // screen.
            if (flags != 34715) {
                stageHeight = max(this.screenHeight, 192);
            } else {
                stageHeight = 192;
            }
            cameraX = screenWidth - stageWidth >> 1;
            groundY = layoutY((short) 2);
            try {
                stream = getClass()
                        .getResourceAsStream(new StringBuffer().append("/01/").append(characterNames[player2.character]).append("/")
                        .append("").append(characterNames[player2.character]).append(".bin").toString());
                dataStream = new DataInputStream(stream);
                for (int row = 0; row < dataCounts[player2.character][0]; row++) {
                    for (int col = 0; col < 9; col++) {
                        player2.animTable[row][col] = dataStream.readShort();
                    }
                }
                for (int row = 0; row < dataCounts[player2.character][1]; row++) {
                    for (int col = 0; col < 5; col++) {
                        short value;
                        if ((value = dataStream.readByte()) < 0) {
                            value += 256;
                        }
                        player2.frameBoxes[row][col] = value;
                    }
                }
                for (int row = 0; row < dataCounts[player2.character][2]; row++) {
                    for (int col = 0; col < 7; col++) {
                        player2.boxTable[row][col] = dataStream.readShort();
                    }
                }
                for (int row = 0; row < dataCounts[player2.character][3]; row++) {
                    for (int col = 0; col < 5; col++) {
                        player2.hitTable[row][col] = dataStream.readShort();
                    }
                }
                for (int row = 0; row < dataCounts[player2.character][4]; row++) {
                    for (int col = 0; col < 6; col++) {
                        player2.partTable[row][col] = dataStream.readShort();
                    }
                }
                for (int row = 0; row < dataCounts[player2.character][5]; row++) {
                    for (int col = 0; col < 4; col++) {
                        player2.aiTable[row][col] = dataStream.readByte();
                    }
                }
            } catch (Exception e) {
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ignored) {}
                return false;
            } catch (Throwable e) {
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ignored) {}
                throw e;
            }
            try {
                dataStream.close();
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {}
            if (!loadImage(11, new StringBuffer().append(characterNames[stageIndex]).append("/").append("bg_").append(characterNames[stageIndex]).toString())) {
                return false;
            }
            drawMessageBox(20);
            drawBackgroundLayers();
            // The background is released right after drawBackgroundLayers, so this screen keeps no image
            // in slot 11 afterwards.
            releaseImage(11);
            drawMessageBox(100);
            scrollOffset = 0;
            transitionDone = false;
            transitionOpening = true;
        }
        // Only a successful load gets here. The pending screen becomes the loaded one, and
        // pendingPhase becomes 5.
        phase = pendingPhase;
        pendingPhase = 5;
        return true;
    }


    /**
     * Returns rate * elapsedMs / 64, clamped to 1 .. 65536 / divisor + 1. Example: rate 80
     * and 40 ms give 3200 >> 6 = 50. divisor must not be zero. The product is a long before the
     * cast.
     */
    private int scaleByTime(int rate, int divisor) {
        int step = (int) (rate * elapsedMs >> 6);
        int limit = 65536 / divisor + 1;
        if (1 > step) {
            return 1;
        }
        if (step > limit) {
            return limit;
        }
        return step;
    }


    private int countRemaining() {
        // In this state the count is fixed at 8, whatever the slot arrays hold.
        if (timeTrial && phase == 2) {
            return 8;
        }
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if (fighterEnabled[i] && !clearedStages[i]) {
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
        player2.layer = 1;
        boolean regularDone = true;
        for (int i = 0; i < 16; i++) {
            if (fighterEnabled[i] && !clearedStages[i] && (i < 8 || i > 11)) {
                regularDone = false;
            }
        }
        int bossStage;
        if (!regularDone) {
            bossStage = 12; // pick a random regular opponent below
        } else if (fighterEnabled[8] && !clearedStages[8]) {
            bossStage = 13;
        } else if (fighterEnabled[9] && !clearedStages[9]) {
            bossStage = 14;
        } else if (fighterEnabled[10] && !clearedStages[10]) {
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
            } while (!fighterEnabled[candidate] || clearedStages[candidate]
                    || candidate >= 8 && candidate <= 11);
            player2.character = (byte) candidate;
            return false;
        }

        // fall back to the first boss not yet cleared
        if (fighterEnabled[8] && !clearedStages[8]) {
            player2.character = 8;
        } else if (fighterEnabled[9] && !clearedStages[9]) {
            player2.character = 9;
        } else if (fighterEnabled[10] && !clearedStages[10]) {
            player2.character = 10;
        } else {
            player2.character = 11;
        }
        return true;
    }


    private void updateSelectScreen() {
        if (flags == 0x18 || flags == 0x116 || flags == 0x13
                || flags == 0x114 || flags == 0x27) {
            setSoftKeys((byte) -1, (byte) 1);
        } else {
            setSoftKeys((byte) 0, (byte) 1);
        }
        // Reset on every call, and set again only outside timeTrial when an unlock threshold is
        // met.
        gameMode = 0;
        if (!timeTrial) {
            int enabledCount = 0;
            for (int i = 0; i < 16; i++) {
                if (fighterEnabled[i]) {
                    enabledCount++;
                }
            }
            // done counts enabled slots already cleared. The thresholds 3, 6 and 9 are tested
            // lowest first, so a lower unlock whose bonusFlags entry is false wins over a higher
            // one in the same pass.
            int done = enabledCount - countRemaining();
            if (flags != 0x18 && flags != 0x116 && flags != 0x11 && flags != 0x115) {
                if (done >= 3 && !bonusFlags[0]) {
                    gameMode = 3;
                } else if (done >= 6 && !bonusFlags[1]) {
                    gameMode = 2;
                } else if (done >= 9 && !bonusFlags[2]) {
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
            if ((!timeTrial && (flags == 0x18 || flags == 0x116))) {
                clearedStages[player2.character] = true;
                saveSettings();
            }
            changeState((byte) 1, 0x19);
            return;
        }
        switch (flags) {
            case 0x11: {
                // the cursor skips roster cells that hold no fighter
                if (isKeyHeld(5)) {
                    // Each direction below walks a fixed cycle of the 16 cells and repeats until
                    // it reaches a cell whose rosterFighters entry is not -1. At least one filled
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
                    } while (rosterFighters[selectedIndex] == -1);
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
                    } while (rosterFighters[selectedIndex] == -1);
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
                    } while (rosterFighters[selectedIndex] == -1);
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
                    } while (rosterFighters[selectedIndex] == -1);
                } else if (advance && fighterEnabled[rosterFighters[selectedIndex]]) {
                    // With timeTrial set, two picks are taken in turn. The first fills player1 and
                    // puts the cursor back on cell 0; the second fills player2. A slot of -1 means
                    // not yet picked.
                    if (timeTrial) {
                        if (player1.character == -1) {
                            player1.character = (byte) rosterFighters[selectedIndex];
                            player1.layer = 0;
                            selectedIndex = 0;
                            return;
                        }

                        player2.character = (byte) rosterFighters[selectedIndex];
                        player2.layer = 1;
                        flags = 19;

                    } else {
                        player1.character = (byte) rosterFighters[selectedIndex];
                        player1.layer = 0;
                        // On menuPage 1 no foe is chosen here, so player2.character keeps its earlier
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
                    stateStartTime = clock;
                    return;
                }
                if (timeTrial) {
                    if (player1.character == -1) {
                        p1 = selectedIndex;
                        player2.character = -1;
                        break;
                    }
                    p1 = fighterRosterSlots[player1.character];
                    if (player2.character == -1) {
                        p2 = selectedIndex;
                        break;
                    }
                    p2 = fighterRosterSlots[player2.character];
                    break;
                }
                p1 = selectedIndex;
                p2 = -1;
                break;
            }
            case 19: {
                // After one second the scrolling screen (276) starts at offset 0 with both action
                // flags cleared.
                if (clock - stateStartTime > 1000L) {
                    score = savedScore;
                    flags = 276;
                    scrollOffset = 0;
                    transitionDone = false;
                    transitionOpening = false;
                    return;
                }
                p1 = fighterRosterSlots[player1.character];
                p2 = fighterRosterSlots[player2.character];
                break;
            }
            case 24: {
                long t = clock - stateStartTime;
                // Timeline from stateStartTime: under 3 s the foe marker is shown for 200 ms of every
                // 400 ms. From 3 s it is hidden, and without timeTrial the stage is marked cleared.
                // Past 5 s the clear is saved and the next foe chosen. With timeTrial set only the
                // timer restarts, so the sequence repeats.
                if (t > 5000L) {
                    if (!timeTrial) {
                        clearedStages[player2.character] = true;
                        saveSettings();
                        if (!chooseNextFoe()) {
                            flags = 19;
                        } else {
                            flags = 39;
                        }
                    }
                    stateStartTime = clock;
                    return;
                }
                if (t > 3000L) {
                    if (!timeTrial) {
                        if (!clearedStages[player2.character]) {
                            clearedStages[player2.character] = true;
                        }
                        p2 = -1;
                    }
                } else if (t % 400L < 200L) {
                    p2 = fighterRosterSlots[player2.character];
                } else {
                    p2 = -1;
                }
                p1 = fighterRosterSlots[player1.character];
                break;
            }
            case 39: {
                long t = clock - stateStartTime;
                // Shows the chosen slot from 8 to 11 for two seconds before the matchup screen
                // (19).
                if (t > 2000L) {
                    flags = 19;
                    stateStartTime = clock;
                    return;
                }
                p1 = fighterRosterSlots[player1.character];
                p2 = fighterRosterSlots[player2.character];
                break;
            }
            case 0x114: {
                if (transitionDone) {
                    setSoftKeys((byte) -1, (byte) -1);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (gameStarted) {
                        selectedIndex = 0;
                        flags = 296;
                        return;
                    }
                    changeState((byte) 2, 0x1007);
                    return;
                }
                // scrollOffset grows with elapsedMs while paused is false; see scaleByTime.
                if (!paused) {
                    scrollOffset += scaleByTime(centerY, 1);
                }
                p1 = fighterRosterSlots[player1.character];
                p2 = fighterRosterSlots[player2.character];
                break;
            }
            case 0x115: {
                setSoftKeys((byte) 0, (byte) 1);
                if (transitionDone) {
                    flags = 17;
                    return;
                }
                if (!paused) {
                    scrollOffset += scaleByTime(centerY, 1);
                }
                p1 = selectedIndex;
                p2 = -1;
                break;
            }
            case 0x116: {
                if (transitionDone) {
                    flags = 24;
                    stateStartTime = clock;
                } else if (!paused) {
                    scrollOffset += scaleByTime(centerY, 1);
                }
                p1 = fighterRosterSlots[player1.character];
                p2 = fighterRosterSlots[player2.character];
                break;
            }
            case 296: {
                if (advance) {
                    gameStarted = false;
                    if (!timeTrial) {
                        saveSettings();
                    }
                    changeState((byte) 2, 0x1007);
                    return;
                }
                p2 = fighterRosterSlots[player2.character];
                p1 = fighterRosterSlots[player1.character];
                break;
            }
            case 307: {
                setSoftKeys((byte) -1, (byte) 1);
                if (transitionDone) {
                    flags = 19;
                    stateStartTime = clock;
                } else if (!paused) {
                    scrollOffset += scaleByTime(centerY, 1);
                }
                p1 = fighterRosterSlots[player1.character];
                p2 = fighterRosterSlots[player2.character];
                break;
            }
            default:
                break;
        }
        // Every flags value with bit 0x100 (276, 277, 278, 296, 307) draws into a cleared viewport
        // that resetClip undoes at the end. Both checks must stay in step.
        if ((flags & 0x100) != 0) {
            setDrawColor(0, 0, 0, true);
            drawBox(0, 0, clipWidth, clipHeight);
            updateWipe(false);
        }
        int adjust;
        // Extra vertical spacing on taller clips: 0 below 124 px, 2 below 160 px, 4 otherwise.
        if (screenHeight < 0x7c) {
            adjust = 0;
        } else if (screenHeight < 0xa0) {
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
            if (!fighterEnabled[i] || (p1 != 11) && (p2 != 11) && i == 11) {
                continue;
            }
            int srcX = 0;
            if ((p1 >= 0 && i == rosterFighters[p1]) || (p2 >= 0 && i == rosterFighters[p2])) {
                srcX = 15; // highlight
            }
            int px = cx + flagPositions[i][0];
            int py = cy + flagPositions[i][1];
            int sy = characterStages[i] * 11;
            drawSprite(2, px, py, 15, 11, srcX, sy, 0);
            // && binds tighter than ||. The overlay goes on every slot when no cell is selected;
            // otherwise it goes only on cleared slots other than the selected one, and never with
            // timeTrial.
            if (p1 < 0 || clearedStages[i] && i != rosterFighters[p1] && !timeTrial) {
                drawSprite(4, px + 1, py - 2, 13, 20, 0, 0, 0);
            }
        }

        if (p1 >= 0 && flags != 277 && flags != 17) {
            drawSprite(4, cx + flagPositions[rosterFighters[p1]][0] - 4, cy + flagPositions[rosterFighters[p1]][1] - 4 - 5 - 5, 24, 36, 13, 0, 0);
        }
        if (p2 >= 0 && flags == 39) {
            drawSprite(3, cx + flagPositions[rosterFighters[p2]][0] - 4 + 1, cy + flagPositions[rosterFighters[p2]][1] - 4 - 5, 19, 30, rosterFighters[p2] * 19, 0, 0);
            setDrawColor(128, 128, 128, false);
            drawBox(cx + flagPositions[rosterFighters[p2]][0] - 4, cy + flagPositions[rosterFighters[p2]][1] - 5 - 5, 21, 32);
        }
        if (p2 != -1) {
            drawSprite(4, cx + flagPositions[rosterFighters[p2]][0] - 4, cy + flagPositions[rosterFighters[p2]][1] - 4 - 5 - 5, 24, 36, 61, 0, 0);
        }
        int minX = screenWidth;
        int maxX = 0;
        int count = 0;
        for (i = 0; i < 16; i++) {
            if (fighterEnabled[i]) {
                count++;
            }
        }
        for (i = 0; i < count; i++) {
            if (selectGrid[i][0] < minX) {
                minX = selectGrid[i][0];
            }
            if (selectGrid[i][0] > maxX) {
                maxX = selectGrid[i][0];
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
            if (rosterFighters[i] == -1) {
                break;
            }
            int frameX = selectGrid[i][0];
            int frameY = selectGrid[i][1];
            // Cells are 21 px wide and 32 px tall (row << 5). drawBox frames one pixel outside the
            // 19 x 30 portrait.
            int offX = frameX * 21;
            int offY = frameY << 5;
            drawBox(x + offX - 1, y + offY - 1, 21, 32);
            int srcY = 0;
            // Cleared fighters away from the cursor, and disabled ones, use the second portrait
            // row (offset 30). This never happens with timeTrial.
            if ((clearedStages[rosterFighters[i]] && i != p1 || !fighterEnabled[rosterFighters[i]])
                    && !timeTrial) {
                srcY = 30;
            }
            drawSprite(3, x + offX, y + offY, 19, 30, rosterFighters[i] * 19, srcY, 0);
        }
        // With timeTrial set and player1 picked, or with no cursor, p2's name is shown. A disabled
        // slot under the cursor shows gameText[40] instead, 32 px higher.
        if (timeTrial && player1.character != -1 || p1 < 0) {
            if (p2 >= 0) {
                drawNullTerminated(fighterDisplayNames[rosterFighters[p2]], centerX, y + 96 + 1 + adjust, fontId, 0x20);
            }
        } else if (fighterEnabled[rosterFighters[p1]]) {
            drawNullTerminated(fighterDisplayNames[rosterFighters[p1]], centerX, y + 96 + 1 + adjust, fontId, 0x20);
        } else {
            drawTrimmed(gameText[40], centerX, y + 64 + 1 + adjust, fontId, 0x20);
        }
        if (p1 >= 0) {
            int frameX = selectGrid[p1][0];
            int frameY = selectGrid[p1][1];
            int offX = frameX * 21 - 1;
            int offY = (frameY << 5) - 5;
            int borderSprite = 0;
            // The p1 frame blinks every 100 ms in states 17 and 277. It stays on the alternate
            // frame (13 + 24) once player1 is picked with timeTrial set.
            if ((flags == 17 || flags == 277)
                    && (clock - stateStartTime) % 200L < 100L
                    || timeTrial && player1.character != -1) {
                borderSprite = 24;
            }
            drawSprite(4, x + offX, y + offY, 24, 36, 13 + borderSprite, 0, 0);
        }

        if (p2 != -1) {
            int frameX = selectGrid[p2][0];
            int frameY = selectGrid[p2][1];
            int offX = frameX * 21 - 1;
            int offY = (frameY << 5) - 5;
            int borderSprite = 48;
            // The p2 frame (13 + 48) blinks to 13 + 24 only while player2 is still unpicked after
            // player1 is.
            if (timeTrial && player1.character != -1
                    && (clock - stateStartTime) % 200L < 100L
                    && player2.character == -1) {
                borderSprite = 24;
            }
            drawSprite(4, x + offX, y + offY, 24, 36, 13 + borderSprite, 0, 0);
        }
        if ((flags & 0x100) != 0) {
            resetClip();
        }

        if (flags == 296) {
            drawMenuPanel(4);
        }
    }


    /**
     * Places target relative to source. When source faces the other way, dx is measured back from
     * characterSizes[character][0]; x 50, width 30 and dx 10 give 70 instead of 60. The target's anchor
     * for its own facing is then subtracted. A negative dy leaves y as it was, and y never ends
     * below 0.
     */
    private static void placeFighter(Fighter source, Fighter target, int dx, int dy) {
        if (source.facing == 0) {
            target.worldX = source.worldX + dx;
        } else {
            target.worldX = source.worldX + characterSizes[source.character][0] - dx;
        }
        if (target.facing == 0) {
            target.worldX -= placeAnchors[target.character][0];
        } else {
            target.worldX -= placeAnchors[target.character][1];
        }
        if (dy >= 0) {
            target.height = source.height + dy - placeAnchors[target.character][2];
        }
        target.height = max(target.height, 0);
    }


    /**
     * Same placement as placeFighter, with the anchors taken from placeBoxAnchors.
     */
    private static void placeFighterBox(Fighter source, Fighter target, int dx, int dy) {
        if (source.facing == 0) {
            target.worldX = source.worldX + dx;
        } else {
            target.worldX = source.worldX + characterSizes[source.character][0] - dx;
        }
        if (target.facing == 0) {
            target.worldX -= placeBoxAnchors[target.character][0];
        } else {
            target.worldX -= placeBoxAnchors[target.character][1];
        }
        if (dy >= 0) {
            target.height = source.height + dy - placeBoxAnchors[target.character][2];
        }
        target.height = max(target.height, 0);
    }


    /**
     * Includes every anim isKnockedDown accepts. Anim 20 is not included.
     */
    private static boolean isAirborne(Fighter f) {
        switch (f.anim) {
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
        switch (f.anim) {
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
     * sides, mirrored by facing. f.projectiles needs at least three entries.
     */
    private void spawnSparks(Fighter f) {
        f.projectiles[0].phase = 0;
        f.projectiles[0].startTime = currentTime;
        f.projectiles[0].x = f.screenX + (f.boxTable[0][2] >> 1);
        f.projectiles[0].y = groundY + stageHeight - 10 - 10;
        f.projectiles[0].height = 0x1c71;
        f.projectiles[0].speed = 10000;

        f.projectiles[1].phase = 0;
        f.projectiles[1].startTime = currentTime + 100;
        f.projectiles[1].x = f.screenX + (f.boxTable[0][2] >> 1);
        if (f.facing == 0) {
            f.projectiles[1].x -= 10 + (nextRandomByte() & 7);
        } else {
            f.projectiles[1].x += 10 + (nextRandomByte() & 7);
        }
        f.projectiles[1].y = groundY + stageHeight - 10 - 10;
        f.projectiles[1].height = 0x1c71;
        f.projectiles[1].speed = 13000;

        f.projectiles[2].phase = 0;
        f.projectiles[2].startTime = currentTime + 200;
        f.projectiles[2].x = f.screenX + (f.boxTable[0][2] >> 1);
        if (f.facing == 0) {
            f.projectiles[2].x += 10 + (nextRandomByte() & 7);
        } else {
            f.projectiles[2].x -= 10 + (nextRandomByte() & 7);
        }
        f.projectiles[2].y = groundY + stageHeight - 10 - 10;
        f.projectiles[2].height = 0x1c71;
        f.projectiles[2].speed = 8000;
    }


  private void updateFighter(Fighter f)
  {
    // Advances one fighter by elapsedMs in this order: per-group move logic, vertical integration
    // and landing, horizontal movement with the stage blocks, follow-up effects, and the blockMode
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
    if( player1.dirty && gameMode != 0 )
    {
      player1.locked = false;
    }

    if( f.state == 4 )
    {
      // While in state 4, dizzyTime stays at 0.
      f.dizzyTime = 0L;
    }

    switch( f.character )
    {
      case 0:
      case 1:
        // Groups 0 and 1 send anim 33, and in group 0 also anim 40, to the spark branch below.
        // Every other anim goes through this chain.
        if( !(f.anim == 33 || (f.character == 0 && f.anim == 40)) )
        {
          // Anim 20 in state 4 at 14000 or higher switches to anim 35 and freezes in place. frozen
          // also stops the vertical integration further down.
          if( f.anim == 20 && f.state == 4 && f.height >= 14000 )
          {
            setAnim( f, (byte) 35 );
            f.height = max( 14000, f.height );
            f.frozen = true;
            f.crouchPushable = false;
          }
          else if( f.anim == 35 && f.tick == f.tickEnd )
          {
            // When 35 ends, the fighter falls again as anim 20, starting at a downward speed equal
            // to one step of the group's column-5 gravity.
            setAnim( f, (byte) 20 );
            f.state = 2;
            f.holdFlag = true;
            f.height = max( 14000, f.height );
            f.speedY = -fighterVelocities[f.character][5];
            f.crouchPushable = true;
            f.frozen = false;
          }
          else if( ((f.character == 1 && f.anim == 40) || f.anim == 37) && f.speedX != 0 )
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
          else if( ((f.character == 1 && f.anim == 40) || f.anim == 37) && f.speedY <= 0 )
          {
            setAnim( f, (byte) 38 );
          }
          else if( f.anim == 45 && f.animFrame == 1 && f.opponent.anim != 29 )
          {
            setAnim( f.opponent, (byte) 29 );
            flipDirection( f.opponent );
            placeFighterBox( f, f.opponent, 4608, 55328 );
          }
          else if( f.anim == 46 && f.opponent.state != 8 && f.opponent.state != 7 )
          {
            f.tickEnd = 1;
            f.opponent.state = 8;
            f.opponent.speedY = 8000;
            f.opponent.speedX = -3000;
            applyHitResult( f.opponent, f.animTable[f.anim][8] );
            if( f.opponent.health == 0 )
            {
              f.opponent.state = 7;
            }
            f.opponent.frozen = false;
          }
          else if( f.anim == 46 && f.tick == f.tickEnd )
          {
            setAnim( f, (byte) 0 );
            f.state = 0;
          }
        }
        else
        {
          // motion.frame 127 means the spark can be spawned. It is spawned only then, on tick 0 of
          // a dirty update. Setting frame to 0 stops it from spawning again until it is released.
          if( f.motion.frame == 127 && f.tick == 0 && f.dirty )
          {
            if( f.facing == 0 )
            {
              f.motion.worldX = f.worldX + 12000;
              // The spark's x reference is mirrored across the fighter's width when facing 1. With
              // x 100000, width 50000 and frontOffsets 20000, it is 120000 facing 0 and 130000
              // facing 1, before scaling by stageWidth/worldWidth.
              f.motion.hitX = (f.worldX + frontOffsets[f.character]) * stageWidth / worldWidth;
            }
            else
            {
              f.motion.worldX = f.worldX - 12000;
              f.motion.hitX = (f.worldX + characterSizes[f.character][0] - frontOffsets[f.character]) * stageWidth / worldWidth;
            }
            f.motion.mirrored = f.facing;
            // Multiplying before dividing keeps the fraction of the scale. For example, 120000
            // with stageWidth 3 and worldWidth 4 gives 90000.
            f.motion.screenX = f.motion.worldX * stageWidth / worldWidth;
            f.motion.screenY = f.screenY - 67;
            if( f.character == 1 || f.anim == 33 )
            {
              f.motion.anim = 0;
            }
            else
            {
              f.motion.anim = 23;
            }
            f.motion.frame = 0;
            f.motion.timer = 0;
          }
          if( f.tick == f.tickEnd )
          {
            setAnim( f, (byte) 10 );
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
              // Outside mode 0, bonusCleared skips the repeat checks and ends the chain.
              if( gameMode != 0 && bonusCleared )
              {
                setAnim( f, (byte) 36 );
              }
              else if( matchSequence( (byte) 6, (byte) 6, (byte) 6, (byte) 6, f.facing, 0, 500 ) )
              {
                f.tick = 0;
                f.tickEnd = 2;
                setAnim( f, (byte) 33 );
              }
              else if( matchSequence( (byte) 7, (byte) 7, (byte) 7, (byte) 7, f.facing, 0, 350 ) )
              {
                f.tick = 0;
                f.tickEnd = 3;
                setAnim( f, (byte) 33 );
              }
              else if( matchSequence( (byte) 8, (byte) 8, (byte) 8, (byte) 8, f.facing, 0, 250 ) )
              {
                f.tick = 0;
                f.tickEnd = 4;
                setAnim( f, (byte) 35 );
              }
              else
              {
                setAnim( f, (byte) 36 );
              }
            }
            break;
          case 38:
            if( f.tick == f.tickEnd || f.hitConnected )
            {
              updateFacing( f, false );
              setAnim( f, (byte) 20 );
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
            else if( f.dirty )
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
              setAnim( f, (byte) 0 );
              f.state = 0;
              setAnim( f.opponent, (byte) 29 );
              f.opponent.speedY = 13000;
              f.opponent.speedX = -2000;
              f.opponent.pushable = true;
              f.opponent.collided = true;
              f.opponent.frozen = false;
              if( f.opponent.state != 7 )
              {
                f.opponent.state = 5;
              }
            }
            else if( f.dirty )
            {
              placeFighter( f, f.opponent, 16896, 74256 );
              if( !f.isCpu )
              {
                comboActive = false;
              }
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              f.attack.index = 0;
              f.attack.worldX = f.worldX;
              f.attack.worldX += (f.facing == 0 ? 11500 : 2000);
              f.attack.height = 64000;
              f.attack.anim = 10;
              f.attack.length = 4;
              f.attack.dirty = true;
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
            }
            else if( f.animFrame != 0 )
            {
              placeFighter( f, f.opponent, 16896, 71184 );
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
              setAnim( f, (byte) 43 );
              f.tickEnd = 10;
            }
            break;
          case 43:
            // While tick is above 0 the fighter is driven down at 25000 per 64 ms. Gravity skips
            // group 2 anim 43 further down, so this is its only vertical speed.
            if( f.tick > 0 )
            {
              f.speedY = -25000;
              if( f.animFrame < 1 )
              {
                f.animFrame = 1;
              }
            }
            else
            {
              f.speedY = 0;
            }
            if( f.hitConnected )
            {
              updateFacing( f, false );
              setAnim( f, (byte) 20 );
              f.speedX = -1500;
              f.frozen = false;
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              flipDirection( f );
              setAnim( f, (byte) 0 );
              f.state = 0;
              f.opponent.pushable = true;
            }
            else if( f.dirty )
            {
              setAnim( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 8000;
              f.opponent.speedX = -2500;
              f.opponent.frozen = false;
              placeFighterBox( f, f.opponent, 2048, -1 );
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              if( f.opponent.health == 0 )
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
              if( gameMode != 0 && bonusCleared )
              {
                setAnim( f, (byte) 36 );
              }
              else if( matchSequence( (byte) 9, (byte) 9, (byte) 9, (byte) 9, f.facing, 0, 500 ) )
              {
                f.tick = 0;
                f.tickEnd = 2;
                setAnim( f, (byte) 33 );
              }
              else if( matchSequence( (byte) 10, (byte) 10, (byte) 10, (byte) 10, f.facing, 0, 350 ) )
              {
                f.tick = 0;
                f.tickEnd = 3;
                setAnim( f, (byte) 33 );
              }
              else if( matchSequence( (byte) 11, (byte) 11, (byte) 11, (byte) 11, f.facing, 0, 250 ) )
              {
                f.tick = 0;
                f.tickEnd = 4;
                setAnim( f, (byte) 35 );
              }
              else
              {
                setAnim( f, (byte) 36 );
              }
            }
            break;
          case 38:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 39 );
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
              f.crouchPushable = true;
            }
            else if( f.dirty )
            {
              f.height = max( f.height, 1 );
              f.frozen = true;
              f.crouchPushable = false;
            }
            break;
          case 40:
            if( f.hitConnected )
            {
              setAnim( f, (byte) 20 );
              f.state = 2;
              f.speedY = 10000;
              // Jumps forward only when the opponent's span, from its screenX plus cameraX to its
              // right edge within screenWidth, leaves at least 3 units on both sides. Otherwise it
              // jumps backward.
              if( f.opponent.screenX + cameraX >= 3 && (screenWidth - cameraX - f.opponent.screenX - shadowRects[f.opponent.character][2]) >= 3 )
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
            f.locked = true;
            if( f.motion.frame == 127 && f.tick == 1 && f.animFrame == 0 )
            {
              if( f.animFrame < 1 )
              {
                f.animFrame = 1;
                // progress is animFrame divided by animTable column 6 in 16.16 fixed point; 1 over 4
                // gives 16384. Column 6 must not be 0 for this anim.
                f.progress = (f.animFrame << 16) / f.animTable[f.anim][6];
              }
              if( f.facing == 0 )
              {
                f.motion.worldX = f.worldX + 12000;
                f.motion.hitX = (f.worldX + frontOffsets[f.character]) * stageWidth / worldWidth;
              }
              else
              {
                f.motion.worldX = f.worldX - 12000;
                f.motion.hitX = (f.worldX + characterSizes[f.character][0] - frontOffsets[f.character]) * stageWidth / worldWidth;
              }
              f.motion.mirrored = f.facing;
              f.motion.screenX = f.motion.worldX * stageWidth / worldWidth;
              f.motion.screenY = f.screenY - 67;
              f.motion.anim = 21;
              f.motion.frame = 0;
              f.motion.timer = 0;
            }
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 10 );
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 42 );
            }
            else if( f.dirty )
            {
              setAnim( f.opponent, (byte) 29 );
              placeFighterBox( f, f.opponent, 15360, 21840 );
            }
            else if( f.animFrame == 1 && f.opponent.frozen )
            {
              // Runs once per hold, because it clears opponent.frozen, which this branch requires.
              setAnim( f.opponent, (byte) 44 );
              f.opponent.state = 8;
              f.opponent.height = 0;
              f.opponent.speedX = 0;
              f.opponent.speedY = 0;
              f.opponent.frozen = false;
              f.opponent.pushable = true;
              f.opponent.flipNext = true;
              placeFighterBox( f, f.opponent, 16640, -1 );
              faceOpponent( f.opponent );
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              f.opponent.attack.index = 0;
              f.opponent.attack.worldX = f.worldX;
              f.opponent.attack.worldX += (f.facing == 0 ? 16640 : -4096);
              f.opponent.attack.height = 8000;
              f.opponent.attack.anim = 10;
              f.opponent.attack.length = 4;
              f.opponent.attack.dirty = true;
              if( f.opponent.health == 0 )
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
              if( gameMode != 0 && bonusCleared )
              {
                setAnim( f, (byte) 10 );
              }
              else if( matchSequence( (byte) 6, (byte) 6, (byte) 6, (byte) 6, f.facing, 0, 500 ) )
              {
                f.tick = 0;
                f.tickEnd = 6;
                setAnim( f, (byte) 32 );
              }
              else if( matchSequence( (byte) 7, (byte) 7, (byte) 7, (byte) 7, f.facing, 0, 350 ) )
              {
                f.tick = 0;
                f.tickEnd = 8;
                setAnim( f, (byte) 33 );
              }
              else if( matchSequence( (byte) 8, (byte) 8, (byte) 8, (byte) 8, f.facing, 0, 250 ) )
              {
                f.tick = 0;
                f.tickEnd = 10;
                setAnim( f, (byte) 34 );
              }
              else
              {
                setAnim( f, (byte) 10 );
              }
            }
            break;
          case 35:
          case 36:
          case 37:
            // The hitConnected branch marks the move as cancelled by setting tickEnd to -1. After that,
            // tick never equals tickEnd, and the last branch brings speedX back up to 0.
            if( f.hitConnected && f.tickEnd > 0 )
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
              f.pushable = true;
              f.loopHitDone = true;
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
              f.pushable = true;
              setAnim( f, (byte) 10 );
            }
            else if( f.tickEnd < 0 && f.speedX != 0 )
            {
              // Raises a negative speedX by 64 per 64 ms, capped at 0. At elapsedMs 32, -2000
              // becomes -1968.
              f.speedX = min( (int) (f.speedX + (64L * elapsedMs >> 6)), 0 );
              f.loopHitDone = true;
            }
            break;
          case 39:
            if( !f.isCpu )
            {
              comboActive = false;
            }
            if( f.tick == f.tickEnd || f.opponent.state == 7 )
            {
              setAnim( f, (byte) 0 );
              f.state = 0;
              f.frozen = false;
              setAnim( f.opponent, (byte) 29 );
              f.opponent.speedY = 15000;
              f.opponent.speedX = -1000;
              f.opponent.pushable = true;
              f.opponent.collided = true;
              if( f.opponent.state != 7 )
              {
                f.opponent.state = 5;
              }
            }
            else if( f.dirty )
            {
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              // On tick 0 the previous anim's reaction is applied after this one, so it is the
              // last setAnim the opponent gets in this update.
              if( f.tick == 0 )
              {
                applyHitResult( f.opponent, f.animTable[f.anim - 1][8] );
              }
              f.attack.index = 0;
              f.attack.worldX = f.worldX;
              f.attack.worldX += (f.facing == 0 ? 15000 : -2000);
              // The effect speed is at least 55000, or more when the opponent's group has a larger
              // placeAnchors column 2.
              f.attack.height = max( placeAnchors[f.opponent.character][2], 55000 );
              f.attack.anim = 10;
              f.attack.length = 4;
              f.attack.dirty = true;
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
            }
            break;
          case 40:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 0 );
              f.state = 0;
            }
            break;
          case 43:
            if( f.hitConnected && f.tickEnd > 0 )
            {
              updateFacing( f, false );
              f.speedX = -2000;
              f.speedY = 18000;
              f.frozen = false;
              f.pushable = true;
              f.loopHitDone = true;
              f.tickEnd = -1;
            }
            else if( f.height > 50000 )
            {
              // Above 50000 the hold is broken and the fighter drops as anim 20.
              f.speedX = 0;
              f.frozen = false;
              f.pushable = true;
              setAnim( f, (byte) 20 );
              f.holdFlag = true;
            }
            else if( f.tickEnd < 0 && f.speedX != 0 )
            {
              f.speedX = min( (int) (f.speedX + (64L * elapsedMs >> 6)), 0 );
              f.loopHitDone = true;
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
              setAnim( f, (byte) 0 );
              f.state = 0;
            }
            break;
          case 33:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 0 );
              f.state = 0;
              f.opponent.pushable = true;
            }
            else if( f.animFrame == 0 )
            {
              // animFrame 0 holds the opponent at anim 27, state 4 and frozen on every update until
              // the sequence moves on.
              setAnim( f.opponent, (byte) 27 );
              f.opponent.state = 4;
              f.opponent.pushable = false;
              f.opponent.frozen = true;
              placeFighter( f, f.opponent, 21760, -1 );
            }
            else if( f.animFrame == 2 )
            {
              setAnim( f.opponent, (byte) 29 );
              placeFighterBox( f, f.opponent, 9984, 64792 );
            }
            else if( f.animFrame == 3 )
            {
              placeFighterBox( f, f.opponent, -2560, 55328 );
            }
            else if( f.animFrame == 4 && f.opponent.frozen )
            {
              flipDirection( f.opponent );
              setAnim( f.opponent, (byte) 44 );
              f.opponent.state = 8;
              f.opponent.height = 0;
              f.opponent.speedX = 0;
              f.opponent.speedY = 0;
              f.opponent.frozen = false;
              f.opponent.flipNext = true;
              placeFighterBox( f, f.opponent, -7168, -1 );
              faceOpponent( f.opponent );
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              lastHitTime = currentTime;
              f.opponent.attack.index = 0;
              f.opponent.attack.worldX = f.worldX;
              f.opponent.attack.worldX += (f.facing == 0 ? -9000 : 23000);
              f.opponent.attack.height = 8000;
              f.opponent.attack.anim = 10;
              f.opponent.attack.length = 4;
              f.opponent.attack.dirty = true;
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
            }
            break;
          case 34:
            if( f.animFrame == 0 )
            {
              setAnim( f.opponent, (byte) 27 );
              f.opponent.state = 4;
              f.opponent.pushable = false;
              placeFighter( f, f.opponent, 21760, -1 );
            }
            else if( f.animFrame == 2 && !f.opponent.frozen )
            {
              // Puts the fighter in the air at 24000 with an upward 12000. The frozen test makes
              // this happen once. tickEnd 1 selects a small forward drift; any other value selects
              // a backward one.
              f.height = 24000;
              f.speedY = 12000;
              setAnim( f.opponent, (byte) 29 );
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
              setAnim( f, (byte) 20 );
            }
            break;
          case 37:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 10 );
              f.state = 0;
              f.opponent.pushable = true;
            }
            else if( f.animFrame == 0 )
            {
              setAnim( f.opponent, (byte) 27 );
              f.opponent.state = 4;
              f.opponent.pushable = false;
              f.opponent.frozen = true;
              placeFighter( f, f.opponent, 21760, -1 );
            }
            else if( f.animFrame == 2 )
            {
              setAnim( f.opponent, (byte) 29 );
              placeFighterBox( f, f.opponent, 9984, 64792 );
            }
            else if( f.animFrame == 3 )
            {
              placeFighterBox( f, f.opponent, 20480, 46592 );
            }
            else if( f.animFrame == 4 && f.opponent.frozen )
            {
              setAnim( f.opponent, (byte) 44 );
              f.opponent.state = 8;
              f.opponent.height = 0;
              f.opponent.speedX = 0;
              f.opponent.speedY = 0;
              f.opponent.frozen = false;
              f.opponent.flipNext = true;
              placeFighterBox( f, f.opponent, 20992, -1 );
              faceOpponent( f.opponent );
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              lastHitTime = currentTime;
              f.opponent.attack.index = 0;
              f.opponent.attack.worldX = f.worldX;
              f.opponent.attack.worldX += (f.facing == 0 ? 23000 : -9000);
              f.opponent.attack.height = 8000;
              f.opponent.attack.anim = 10;
              f.opponent.attack.length = 4;
              f.opponent.attack.dirty = true;
              if( f.opponent.health == 0 )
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
              setAnim( f, (byte) 0 );
              f.state = 0;
              setAnim( f.opponent, (byte) 29 );
              f.opponent.speedY = 15000;
              f.opponent.speedX = -1000;
              f.opponent.pushable = true;
              f.opponent.collided = true;
              f.opponent.frozen = false;
              if( f.opponent.state != 7 )
              {
                f.opponent.state = 5;
              }
            }
            else if( f.dirty )
            {
              if( f.anim == 43 )
              {
                placeFighter( f, f.opponent, 20736, 60424 );
              }
              else
              {
                placeFighter( f, f.opponent, 19200, 56784 );
              }
              // Here the previous anim's row is applied first and this anim's row last, the
              // opposite of group 4 anim 39.
              if( f.tick == 0 )
              {
                applyHitResult( f.opponent, f.animTable[f.anim - 1][8] );
              }
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              f.attack.index = 0;
              f.attack.worldX = f.worldX;
              f.attack.height = (f.anim == 39 ? 62000 : 58000);
              f.attack.anim = 10;
              f.attack.length = 4;
              f.attack.dirty = true;
              f.attack.worldX += (f.facing == 0 ? 18000 : -2000);
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
            }
            else if( f.animFrame == 2 )
            {
              if( f.anim == 43 )
              {
                placeFighter( f, f.opponent, 21760, 60424 );
              }
              else
              {
                placeFighter( f, f.opponent, 20224, 56784 );
              }
            }
            break;
          case 40:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 41 );
              // Values written after setAnim, like this tickEnd, are the ones that hold.
              f.tickEnd = 1;
              setAnim( f.opponent, (byte) 29 );
            }
            else if( f.dirty )
            {
              setAnim( f.opponent, (byte) 27 );
              f.opponent.state = 4;
              f.opponent.pushable = false;
              f.opponent.frozen = true;
            }
            else if( f.animFrame == 3 && f.speedY <= 0 )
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
            if( f.animFrame == 1 && f.facing == 1 )
            {
              f.inFront = true;
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              f.opponent.pushable = true;
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
              setAnim( f, (byte) 10 );
              f.state = 0;
            }
            else if( f.dirty )
            {
              flipDirection( f.opponent );
              setAnim( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 15000;
              f.opponent.speedX = -2000;
              placeFighterBox( f, f.opponent, 9728, 40768 );
            }
            break;
        }
        break;
      case 6:
        switch( f.anim )
        {
          case 19:
            if( f.locked && f.animFrame == 2 )
            {
              f.locked = false;
            }
            break;
          case 32:
            if( f.motion.frame == 127 && f.tick == f.tickEnd )
            {
              if( f.facing == 0 )
              {
                f.motion.worldX = f.worldX + 11520;
                f.motion.hitX = (f.worldX + frontOffsets[f.character]) * stageWidth / worldWidth;
              }
              else
              {
                f.motion.worldX = f.worldX - 11520;
                f.motion.hitX = (f.worldX + characterSizes[f.character][0] - frontOffsets[f.character]) * stageWidth / worldWidth;
              }
              f.motion.mirrored = f.facing;
              f.motion.screenX = f.motion.worldX * stageWidth / worldWidth;
              f.motion.screenY = f.screenY - 56;
              f.motion.anim = 2;
              f.motion.frame = 0;
              f.motion.timer = 0;
              setAnim( f, (byte) 0 );
              f.state = 0;
            }
            break;
          case 33:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 20 );
              f.state = 2;
              f.holdFlag = true;
            }
            break;
          case 45:
            if( f.animFrame == 0 )
            {
              setAnim( f.opponent, (byte) 27 );
              f.opponent.frozen = true;
              f.opponent.pushable = false;
              placeFighter( f, f.opponent, 2560, 66976 );
            }
            else if( f.animFrame == 1 )
            {
              setAnim( f.opponent, (byte) 29 );
              placeFighterBox( f, f.opponent, -3328, 47320 );
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              flipDirection( f );
              setAnim( f, (byte) 0 );
              f.state = 0;
            }
            else if( f.dirty && f.opponent.state != 8 )
            {
              setAnim( f.opponent, (byte) 44 );
              f.opponent.state = 8;
              f.opponent.height = 0;
              f.opponent.speedX = 0;
              f.opponent.speedY = 0;
              placeFighterBox( f, f.opponent, -6656, -1 );
              faceOpponent( f.opponent );
              f.opponent.attack.index = 0;
              f.opponent.attack.worldX = f.worldX;
              f.opponent.attack.worldX += (f.facing == 0 ? -9000 : 23000);
              f.opponent.attack.height = 8000;
              f.opponent.attack.anim = 10;
              f.opponent.attack.length = 4;
              f.opponent.attack.dirty = true;
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              lastHitTime = currentTime;
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.pushable = true;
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
            // animFrame values 1 and 3 use the slower speed, 2 the faster, and 0 and 4 stop. The break
            // inside the if leaves the switch and skips the reset to 0.
            if( f.animFrame != 0 && f.animFrame != 4 )
            {
              if( f.animFrame == 1 || f.animFrame == 3 )
              {
                f.speedX = 1500;
              }
              else if( f.animFrame == 2 )
              {
                f.speedX = 2000;
              }
              break;
            }
            f.speedX = 0;
            break;
          case 18:
            if( f.animFrame != 0 && f.animFrame != 4 )
            {
              if( f.animFrame == 1 || f.animFrame == 3 )
              {
                f.speedX = 2000;
              }
              else if( f.animFrame == 2 )
              {
                f.speedX = 2500;
              }
              break;
            }
            f.speedX = 0;
            break;
          case 19:
            if( f.animFrame != 0 && f.animFrame != 4 )
            {
              if( f.animFrame == 1 || f.animFrame == 3 )
              {
                f.speedX = 2500;
              }
              else if( f.animFrame == 2 )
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
              setAnim( f, (byte) 10 );
            }
            else if( f.dirty )
            {
              if( f.facing == 0 )
              {
                f.motion.worldX = f.worldX + 16000;
                f.motion.hitX = (f.worldX + frontOffsets[f.character]) * stageWidth / worldWidth;
              }
              else
              {
                f.motion.worldX = f.worldX - 11000;
                f.motion.hitX = (f.worldX + characterSizes[f.character][0] - frontOffsets[f.character]) * stageWidth / worldWidth;
              }
              f.motion.mirrored = f.facing;
              f.motion.screenX = f.motion.worldX * stageWidth / worldWidth;
              f.motion.screenY = f.screenY - 59;
              f.motion.anim = 4;
              f.motion.frame = 0;
              f.motion.timer = 0;
            }
            break;
          case 35:
            if( f.tick == f.tickEnd || f.hitConnected )
            {
              setAnim( f, (byte) 10 );
              // Setting 127 releases the spark for the next spawn.
              f.motion.frame = 127;
            }
            else if( f.tick == f.tickEnd - 1 && f.motion.anim != 8 )
            {
              f.motion.anim = 8;
              f.motion.frame = 0;
              f.motion.timer = 0;
            }
            else if( f.tick == 0 && f.dirty )
            {
              f.motion.anim = 6;
              f.motion.frame = 0;
              f.motion.timer = 0;
            }
            break;
          case 36:
          case 40:
            f.speedY = -4000;
            break;
          case 38:
            if( f.tick == f.tickEnd || f.opponent.state == 7 )
            {
              setAnim( f, (byte) 39 );
              f.tickEnd = 1;
            }
            if( f.dirty )
            {
              if( !f.isCpu )
              {
                comboActive = false;
              }
              // The extra 18 is given only on tick 0 while tickEnd is still 5. The 2 is added on
              // every dirty update.
              if( f.tick == 0 && f.tickEnd == 5 )
              {
                applyHitResult( f.opponent, (short) 18 );
              }
              applyHitResult( f.opponent, (short) 2 );
              f.attack.index = 0;
              f.attack.worldX = f.worldX;
              f.attack.worldX += (f.facing == 0 ? 11000 : 2000);
              f.attack.height = 60000;
              f.attack.anim = 10;
              f.attack.length = 4;
              f.attack.dirty = true;
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
            }
            break;
          case 39:
            if( f.tick == f.tickEnd || f.opponent.state == 7 )
            {
              setAnim( f, (byte) 10 );
              setAnim( f.opponent, (byte) 29 );
              f.opponent.speedY = 13000;
              f.opponent.speedX = -2000;
              f.opponent.pushable = true;
              f.opponent.collided = true;
              // Keeps the opponent at least 100 units ahead of this fighter in its facing
              // direction.
              if( f.facing == 0 )
              {
                f.opponent.worldX = max( f.worldX + 100, f.opponent.worldX );
              }
              else
              {
                f.opponent.worldX = min( f.worldX - 100, f.opponent.worldX );
              }
              if( f.opponent.state != 7 )
              {
                f.opponent.state = 5;
              }
            }
            break;
          case 45:
            if( f.animFrame == 0 )
            {
              setAnim( f.opponent, (byte) 27 );
              f.opponent.frozen = true;
              f.opponent.pushable = false;
              placeFighter( f, f.opponent, 19456, -1 );
            }
            else if( f.animFrame == 1 && f.opponent.anim == 27 )
            {
              flipDirection( f.opponent );
              setAnim( f.opponent, (byte) 29 );
              placeFighterBox( f, f.opponent, 4096, 59696 );
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 10 );
            }
            else if( f.dirty )
            {
              if( f.opponent.state != 8 )
              {
                f.opponent.state = 8;
                f.opponent.speedX = -3000;
                f.opponent.speedY = 8000;
                applyHitResult( f.opponent, f.animTable[f.anim][8] );
                if( f.opponent.health == 0 )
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
            if( f.tick == f.tickEnd || getPlayerGap() < 10000 )
            {
              setAnim( f, (byte) 33 );
              f.tickEnd = 1;
              f.speedX = 0;
            }
            break;
          case 33:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 10 );
            }
            break;
          case 34:
            // Ends early when the fighters are closer than 8000.
            if( f.tick == f.tickEnd || getPlayerGap() < 8000 )
            {
              setAnim( f, (byte) 35 );
              f.tickEnd = 1;
              f.speedX = 0;
            }
            break;
          case 35:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 10 );
            }
            break;
          case 36:
          case 37:
          case 38:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 10 );
            }
            else if( f.animFrame == 2 && f.speedX <= 0 )
            {
              // Turns and starts moving only while speedX is not already positive, so this happens
              // once per pass.
              faceOpponent( f );
              f.speedX = 3000;
            }
            else if( f.animFrame == 4 )
            {
              f.speedX = 0;
            }
            break;
          case 39:
            f.inFront = true;
            break;
          case 40:
            if( !f.isCpu )
            {
              comboActive = false;
            }
            if( f.tick == f.tickEnd || f.opponent.state == 7 )
            {
              setAnim( f, (byte) 41 );
              f.tickEnd = 1;
            }
            if( f.dirty )
            {
              // Same rule with tickEnd 7: 18 once on tick 0, and 2 on every dirty update.
              if( f.tick == 0 && f.tickEnd == 7 )
              {
                applyHitResult( f.opponent, (short) 18 );
              }
              applyHitResult( f.opponent, (short) 2 );
              f.attack.index = 0;
              f.attack.worldX = f.worldX;
              f.attack.worldX += (f.facing == 0 ? 11000 : 2000);
              f.attack.height = 60000;
              f.attack.anim = 10;
              f.attack.length = 4;
              f.attack.dirty = true;
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
            }
            if( f.animFrame == 0 )
            {
              placeFighter( f, f.opponent, 14336, 50960 );
            }
            else
            {
              placeFighter( f, f.opponent, 12800, 59696 );
            }
            f.inFront = true;
            break;
          case 41:
            if( f.tick == f.tickEnd || f.opponent.state == 7 )
            {
              setAnim( f, (byte) 10 );
              setAnim( f.opponent, (byte) 29 );
              f.opponent.speedY = 13000;
              f.opponent.speedX = -2000;
              f.opponent.pushable = true;
              f.opponent.collided = true;
              f.opponent.frozen = false;
              if( f.facing == 0 )
              {
                f.opponent.worldX = max( f.worldX + 100, f.opponent.worldX );
              }
              else
              {
                f.opponent.worldX = min( f.worldX - 100, f.opponent.worldX );
              }
              if( f.opponent.state != 7 )
              {
                f.opponent.state = 5;
              }
            }
            placeFighter( f, f.opponent, 14336, 50960 );
            f.inFront = true;
            break;
        }
        break;
      case 9:
        switch( f.anim )
        {
          case 19:
            if( f.animFrame == 1 )
            {
              if( f.speedX == 0 )
              {
                // Turns to face the opponent only while still standing still.
                faceOpponent( f );
              }
              f.speedX = 3000;
            }
            else if( f.animFrame == 2 )
            {
              f.speedX = 2000;
            }
            else if( f.animFrame == 3 )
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
              setAnim( f, (byte) 34 );
              f.tickEnd = 1;
              f.frozen = false;
              f.pushable = true;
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
            else if( f.hitConnected )
            {
              f.pushable = true;
            }
            else if( f.dirty )
            {
              faceOpponent( f );
              f.pushable = false;
            }
            else
            {
              f.speedX = 2000;
            }
            break;
          case 34:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 10 );
            }
            break;
          case 36:
            if( f.speedY <= 0 )
            {
              // At the top of the jump (speedY at or below 0), a fighter without isCpu holding key
              // 6, 7 or 8, or an isCpu fighter below 75000, switches to anim 37.
              if( (!f.isCpu && (isFightKeyHeld( 6 ) || isFightKeyHeld( 7 ) || isFightKeyHeld( 8 ))) || (f.isCpu && f.height < 75000) )
              {
                setAnim( f, (byte) 37 );
                f.tickEnd = 1;
              }
            }
            break;
          case 37:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 20 );
            }
            break;
          case 45:
            if( f.animFrame == 0 )
            {
              setAnim( f.opponent, (byte) 27 );
              f.opponent.frozen = true;
              f.opponent.pushable = false;
              placeFighter( f, f.opponent, 12800, 56784 );
            }
            else if( f.animFrame == 1 )
            {
              setAnim( f.opponent, (byte) 29 );
              placeFighterBox( f, f.opponent, 1536, 64064 );
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              flipDirection( f );
              setAnim( f, (byte) 0 );
              f.state = 0;
            }
            else if( f.dirty && f.opponent.state != 8 )
            {
              setAnim( f.opponent, (byte) 44 );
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
              placeFighterBox( f, f.opponent, -6656, -1 );
              faceOpponent( f.opponent );
              f.opponent.attack.index = 0;
              f.opponent.attack.worldX = f.worldX;
              f.opponent.attack.worldX += (f.facing == 0 ? -8000 : 20000);
              f.opponent.attack.height = 8000;
              f.opponent.attack.anim = 10;
              f.opponent.attack.length = 4;
              f.opponent.attack.dirty = true;
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              lastHitTime = currentTime;
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.pushable = true;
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
            if( f.motion.frame == 127 && f.tick == 0 && f.dirty )
            {
              if( f.facing == 0 )
              {
                f.motion.worldX = f.worldX + 19456;
                f.motion.hitX = (f.worldX + frontOffsets[f.character]) * stageWidth / worldWidth;
              }
              else
              {
                f.motion.worldX = f.worldX - 12288;
                f.motion.hitX = (f.worldX + characterSizes[f.character][0] - frontOffsets[f.character]) * stageWidth / worldWidth;
              }
              f.motion.mirrored = f.facing;
              f.motion.screenX = f.motion.worldX * stageWidth / worldWidth;
              if( f.anim == 33 )
              {
                f.motion.screenY = f.screenY - 71;
              }
              else
              {
                f.motion.screenY = f.screenY - 37;
              }
              f.motion.anim = 15;
              f.motion.frame = 0;
              f.motion.timer = 0;
            }
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 10 );
            }
            break;
          case 36:
            if( f.hitConnected )
            {
              setAnim( f, (byte) 20 );
              f.state = 2;
              f.pushable = true;
              f.holdFlag = true;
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
            if( f.tick == f.tickEnd || f.hitConnected )
            {
              setAnim( f, (byte) 20 );
              f.state = 2;
              f.pushable = true;
              f.holdFlag = true;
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
              setAnim( f, (byte) 20 );
              f.state = 2;
              f.holdFlag = true;
            }
            break;
          case 45:
            if( f.animFrame == 1 && f.opponent.anim != 29 )
            {
              setAnim( f.opponent, (byte) 29 );
              flipDirection( f.opponent );
              placeFighterBox( f, f.opponent, 11264, 75712 );
              f.tickEnd = 1;
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 0 );
              f.state = 0;
            }
            else if( f.dirty )
            {
              flipDirection( f );
              f.opponent.state = 8;
              f.opponent.speedY = 8000;
              f.opponent.speedX = -3000;
              placeFighterBox( f, f.opponent, 15360, 75712 );
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              if( f.opponent.health == 0 )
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
            if( f.animFrame == 0 )
            {
              if( f.speedX == 0 )
              {
                faceOpponent( f );
              }
              f.speedX = 4000;
            }
            else if( f.animFrame == 1 )
            {
              f.speedX = 3000;
            }
            else if( f.animFrame == 2 )
            {
              f.speedX = 2000;
            }
            else if( f.animFrame == 3 )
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
              setAnim( f, (byte) 34 );
              if( gameMode == 0 )
              {
                f.height = 0;
              }
              else
              {
                f.height = max( f.height, 0 );
              }
              f.frozen = false;
              f.pushable = true;
              f.tickEnd = 1;
            }
            else
            {
              f.pushable = false;
            }
            break;
          case 34:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 10 );
            }
            break;
          case 36:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 10 );
              if( gameMode == 0 )
              {
                f.height = 0;
              }
              else
              {
                f.height = max( f.height, 0 );
              }
              f.frozen = false;
              f.pushable = true;
            }
            break;
          case 37:
            if( f.hitConnected )
            {
              updateFacing( f, false );
              setAnim( f, (byte) 38 );
              f.state = 4;
              f.speedY = 10000;
              f.speedX = -5000;
              f.loopHitDone = false;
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
              setAnim( f, (byte) 42 );
              f.state = 4;
              f.holdFlag = true;
            }
            break;
          case 45:
            if( f.animFrame == 1 && f.facing != f.opponent.facing )
            {
              flipDirection( f.opponent );
              placeFighter( f, f.opponent, 14848, 62608 );
              f.tickEnd = 1;
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 0 );
              f.state = 0;
            }
            else if( f.dirty )
            {
              setAnim( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 8000;
              f.opponent.speedX = -3000;
              placeFighterBox( f, f.opponent, 10752, 53872 );
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              if( f.opponent.health == 0 )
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
              setAnim( f, (byte) 33 );
            }
            break;
          case 35:
            switch( f.animFrame )
            {
              case 0:
              case 1:
                // animFrame 0 or 1 moves to 2 on the first update with tick past 0 and before the
                // end. animFrame 2 then keeps the 2000/6000 drive.
                if( f.tick > 0 )
                {
                  if( f.tick < f.tickEnd )
                  {
                    f.animFrame = 2;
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
              setAnim( f, (byte) 36 );
              f.frozen = false;
            }
            break;
          case 36:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 20 );
            }
            break;
          case 37:
            switch( f.animFrame )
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
              setAnim( f, (byte) 0 );
              f.state = 0;
            }
            break;
          case 42:
            switch( f.animFrame )
            {
              case 0:
                f.opponent.anim = 29;
                setAnim( f.opponent, (byte) 27 );
                placeFighter( f, f.opponent, 2560, 19660 );
                break;
              case 1:
                f.opponent.anim = 29;
                setAnim( f.opponent, (byte) 27 );
                placeFighter( f, f.opponent, 3584, 26942 );
                break;
              case 2:
                f.opponent.anim = 27;
                setAnim( f.opponent, (byte) 29 );
                if( f.facing != f.opponent.facing )
                {
                  flipDirection( f.opponent );
                }
                placeFighterBox( f, f.opponent, 17680, 26112 );
                break;
            }
            if( f.tick == f.tickEnd )
            {
              f.opponent.anim = 27;
              setAnim( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              placeFighterBox( f, f.opponent, 20000, 1000 );
              f.opponent.speedY = 0;
              f.opponent.speedX = 1500;
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              setAnim( f, (byte) 31 );
              f.pushable = true;
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            break;
          case 45:
            if( f.animFrame == 1 && f.facing != f.opponent.facing )
            {
              placeFighter( f, f.opponent, 3584, 44418 );
              f.tickEnd = 1;
              f.pushable = false;
            }
            break;
          case 46:
            if( f.dirty )
            {
              setAnim( f.opponent, (byte) 29 );
            }
            if( f.animFrame == 0 )
            {
              placeFighterBox( f, f.opponent, 9680, 26214 );
            }
            else
            {
              f.opponent.anim = 27;
              setAnim( f.opponent, (byte) 29 );
              placeFighterBox( f, f.opponent, 9216, 26112 );
            }
            if( f.tick == f.tickEnd )
            {
              f.opponent.anim = 27;
              setAnim( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              if( f.opponent.height < 2000 )
              {
                f.opponent.height = 2000;
              }
              f.opponent.speedY = 1000;
              f.opponent.speedX = -2300;
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              setAnim( f, (byte) 31 );
              f.pushable = true;
              if( f.opponent.health == 0 )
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
            // noHit, hitConnected and locked are dropped only on the update where animFrame goes from
            // 1 to 2.
            if( f.animFrame == 2 && f.prevFrame == 1 )
            {
              f.noHit = false;
              f.hitConnected = false;
              f.locked = false;
            }
            break;
          case 16:
            // Dropped only on the update where animFrame goes from 0 to 1.
            if( f.animFrame == 1 && f.prevFrame == 0 )
            {
              f.noHit = false;
              f.hitConnected = false;
              f.locked = false;
            }
            break;
          case 35:
          case 39:
            if( f.anim == 39 )
            {
              f.inFront = true;
              switch( f.animFrame )
              {
                case 0:
                  placeFighter( f, f.opponent, 10800, 81696 );
                  break;
                case 1:
                  placeFighter( f, f.opponent, 2800, 84696 );
                  break;
              }
            }

            if( !f.isCpu )
            {
              comboActive = false;
            }
            if( f.anim == 35 )
            {
              switch( f.animFrame )
              {
                case 0:
                  if( f.tick == 0 )
                  {
                    placeFighter( f, f.opponent, 20288, 51516 );
                  }
                  break;
                case 1:
                  if( f.facing == 0 )
                  {
                    placeFighter( f, f.opponent, 15288, 51516 );
                  }
                  else
                  {
                    placeFighter( f, f.opponent, 12288, 51516 );
                  }
                  break;
              }
            }
            if( f.dirty )
            {
              if( f.tick == 0 && f.tickEnd == 7 )
              {
                applyHitResult( f.opponent, (short) 18 );
              }
              applyHitResult( f.opponent, (short) 2 );
              if( f.anim == 39 )
              {
                f.attack.index = 0;
                f.attack.worldX = f.worldX;
                f.attack.worldX += (f.facing == 0 ? 11000 : 2000);
                f.attack.height = 80000;
                f.attack.anim = 10;
                f.attack.length = 4;
                f.attack.dirty = true;
              }
              else
              {
                f.attack.index = 0;
                f.attack.worldX = f.worldX;
                f.attack.worldX += (f.facing == 0 ? 11000 : 2000);
                f.attack.height = 60000;
                f.attack.anim = 10;
                f.attack.length = 4;
                f.attack.dirty = true;
              }
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
            }
            // Advances animFrame once, on the first update with tick past 0.
            if( f.tick > 0 && f.animFrame == 0 && f.anim == 35 )
            {
              f.animFrame++;
            }
            // Using >= also ends the move if tick has gone past tickEnd.
            if( f.tick >= f.tickEnd )
            {
              f.anim = 27;
              f.state = 0;
              setAnim( f, (byte) 10 );
              f.opponent.anim = 27;
              setAnim( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 4000;
              f.opponent.speedX = -3000;
              placeFighterBox( f, f.opponent, 10752, 53872 );
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            break;
          case 37:
            f.opponent.anim = 29;
            setAnim( f.opponent, (byte) 27 );
            placeFighter( f, f.opponent, 14080, 38593 );
            f.tickEnd = 2;
            f.pushable = false;
            break;
          case 38:
            f.state = 4;
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 20 );
              f.state = 2;
              f.frozen = false;
              f.pushable = true;
            }
            // The drive runs only while the opponent is in neither state 7 nor 8.
            if( f.opponent.state != 8 && f.opponent.state != 7 )
            {
              f.speedX = fighterVelocities[f.character][2];
              switch( f.animFrame )
              {
                case 0:
                  if( f.facing != f.opponent.facing )
                  {
                    flipDirection( f.opponent );
                  }
                  f.speedY = fighterVelocities[f.character][5] << 2;
                  f.opponent.anim = 27;
                  setAnim( f.opponent, (byte) 29 );
                  placeFighterBox( f, f.opponent, 9728, 45875 );
                  break;
                case 1:
                  if( f.facing != f.opponent.facing )
                  {
                    flipDirection( f.opponent );
                  }
                  f.opponent.anim = 27;
                  setAnim( f.opponent, (byte) 29 );
                  f.speedY = fighterVelocities[f.character][5] << 2;
                  placeFighterBox( f, f.opponent, 0, 44418 );
                  break;
                case 2:
                  if( f.facing == f.opponent.facing )
                  {
                    flipDirection( f.opponent );
                  }
                  f.opponent.anim = 27;
                  setAnim( f.opponent, (byte) 29 );
                  if( f.tick > 0 )
                  {
                    f.speedY = -fighterVelocities[f.character][5] << 2;
                  }
                  else
                  {
                    f.speedY = fighterVelocities[f.character][5] << 2;
                  }
                  placeFighterBox( f, f.opponent, 0, 91022 );
                  break;
                case 3:
                  if( f.facing == f.opponent.facing )
                  {
                    flipDirection( f.opponent );
                  }
                  f.opponent.anim = 27;
                  setAnim( f.opponent, (byte) 29 );
                  if( f.tick > 0 )
                  {
                    f.speedY = -fighterVelocities[f.character][5] << 2;
                  }
                  else
                  {
                    f.speedY = fighterVelocities[f.character][5] << 2;
                  }
                  placeFighterBox( f, f.opponent, 14752, 88837 );
                  break;
                case 4:
                  // The opponent is released only on the penultimate tick. On any other tick,
                  // animFrame 4 resets to 0, so animFrame values 0 to 4 repeat until then.
                  if( f.tick == f.tickEnd - 1 )
                  {
                    f.opponent.anim = 27;
                    setAnim( f.opponent, (byte) 29 );
                    f.opponent.state = 8;
                    f.opponent.height = max( f.opponent.height, 5000 );
                    f.opponent.speedY = -1000;
                    f.opponent.speedX = -1000;
                    placeFighterBox( f, f.opponent, 14592, 11650 );
                    applyHitResult( f.opponent, f.animTable[f.anim][8] );
                    if( f.opponent.health == 0 )
                    {
                      f.opponent.state = 7;
                    }
                    f.opponent.frozen = false;
                    break;
                  }
                  f.animFrame = 0;
                  break;
              }
            }
            break;
          case 41:
            f.frozen = false;
            f.state = 4;
            // Keeps rising while at or below 43000, not at the last tick and without hitConnected.
            // Otherwise the move ends.
            if( f.height <= 43000 && f.tick != f.tickEnd && !f.hitConnected )
            {
              f.speedY = fighterVelocities[f.character][4];
              f.speedX = fighterVelocities[f.character][2] << 1;
            }
            else
            {
              f.speedX = 10;
              f.speedY = fighterVelocities[f.character][2] << 1;
              f.anim = 27;
              setAnim( f, (byte) 9 );
              f.frozen = false;
              f.pushable = true;
              f.holdFlag = true;
            }
            break;
          case 42:
          {
            // Predicts the height after this step with the same integration used further down.
            // Height 20000, speedY -8000 and elapsedMs 64 give 12000, which is still above 0, so
            // the dive goes on.
            int nextHeight = (int) (f.height + (f.speedY * elapsedMs >> 6));
            if( f.animFrame < 3 && !f.hitConnected && nextHeight > 0 )
            {
              f.frozen = false;
              f.crouchPushable = true;
              // Unary minus binds before the shift, so this is (-v) << 2, four times the group's
              // column-5 value, pointing down.
              f.speedY = -fighterVelocities[f.character][5] << 2;
              f.speedX = fighterVelocities[f.character][2] << 2;
            }
            else
            {
              setAnim( f, (byte) 43 );
              f.speedY = fighterVelocities[f.character][5] << 2;
              f.tickEnd = 1;
              f.frozen = false;
              f.pushable = true;
            }
            break;
          }
          case 43:
            f.speedX = -fighterVelocities[f.character][2];
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 20 );
            }
            break;
          case 45:
            setAnim( f.opponent, (byte) 27 );
            f.opponent.frozen = true;
            f.opponent.state = 4;
            switch( f.animFrame )
            {
              case 0:
                placeFighter( f, f.opponent, 8192, 48060 );
                break;
              case 1:
                placeFighter( f, f.opponent, 0, 72090 );
                break;
              case 2:
                placeFighter( f, f.opponent, 8192, 48060 );
                break;
            }
            if( f.animFrame == 1 && f.facing != f.opponent.facing )
            {
              f.tickEnd = 1;
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 0 );
              f.state = 0;
            }
            else if( f.dirty )
            {
              f.opponent.anim = 27;
              setAnim( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 8000;
              f.opponent.speedX = -3000;
              placeFighterBox( f, f.opponent, 10752, 53872 );
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              if( f.opponent.health == 0 )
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
              setAnim( f, (byte) 0 );
              f.state = 0;
              f.frozen = false;
            }
            else if( f.tick > 0 )
            {
              setAnim( f, (byte) 35 );
              f.tick = 1;
              f.speedX = 0;
            }
            break;
          case 33:
            if( f.tick >= f.tickEnd )
            {
              f.speedX = 2000;
              f.speedY = 7000;
              setAnim( f, (byte) 41 );
              f.frozen = false;
            }
            break;
          case 34:
            if( f.animFrame > 1 )
            {
              f.speedX = 5000;
            }
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 0 );
              f.state = 0;
              f.frozen = false;
            }
            break;
          case 35:
            if( f.animFrame > 0 )
            {
              f.speedX = 5000;
            }
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 0 );
              f.state = 0;
              f.frozen = false;
            }
            else if( f.tick > 1 )
            {
              setAnim( f, (byte) 34 );
              f.tick = 2;
              f.speedX = 0;
            }
            break;
          case 36:
            switch( f.animFrame )
            {
              case 0:
                if( f.facing == 0 )
                {
                  f.worldX = f.opponent.worldX - characterSizes[f.character][0];
                }
                else
                {
                  f.worldX = f.opponent.worldX + characterSizes[f.opponent.character][0];
                }
                break;
              case 1:
                if( f.facing == 0 )
                {
                  f.worldX = f.opponent.worldX;
                }
                else
                {
                  f.worldX = f.opponent.worldX + placeAnchors[f.opponent.character][0];
                }
                // Sits at half of the opponent group's characterSizes column 1, frozen there.
                f.height = characterSizes[f.opponent.character][1] / 2;
                f.frozen = true;
                break;
              case 2:
                if( f.facing == 0 )
                {
                  f.worldX = f.opponent.worldX + characterSizes[f.opponent.character][0];
                }
                else
                {
                  // Three quarters of the fighter's own width, computed as 3 * (w >> 2); 40000
                  // gives 30000.
                  f.worldX = f.opponent.worldX - 3 * (characterSizes[f.character][0] >> 2);
                }
                break;
            }
            break;
          case 37:
            switch( f.animFrame )
            {
              case 0:
                f.opponent.anim = 29;
                setAnim( f.opponent, (byte) 27 );
                f.height = 1;
                placeFighter( f, f.opponent, 2560, 19660 );
                break;
              case 1:
                f.opponent.anim = 27;
                setAnim( f.opponent, (byte) 29 );
                if( f.facing != f.opponent.facing )
                {
                  flipDirection( f.opponent );
                }
                placeFighterBox( f, f.opponent, 10680, 56112 );
                break;
            }
            if( f.tick == f.tickEnd )
            {
              f.opponent.anim = 27;
              setAnim( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 5000;
              f.opponent.speedX = 4000;
              f.frozen = false;
              placeFighterBox( f, f.opponent, 10752, 56872 );
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              setAnim( f, (byte) 31 );
              f.pushable = true;
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            break;
          case 38:
            if( f.tick >= f.tickEnd )
            {
              setAnim( f, (byte) 0 );
              f.state = 0;
            }
            break;
          case 39:
            // Row 14 is f.character in this case.
            f.speedY = fighterVelocities[14][4] / 4;
            f.frozen = false;
            // Facing alternates with the parity of tick: even ticks turn one way relative to the
            // opponent, odd ticks the other.
            if( (f.tick & 1) == 0 )
            {
              if( f.worldX < f.opponent.worldX )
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
            else if( f.worldX < f.opponent.worldX )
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
            if( f.worldX < f.opponent.worldX )
            {
              if( f.facing != 0 )
              {
                f.speedX = -fighterVelocities[14][0] / 2;
              }
              else
              {
                f.speedX = fighterVelocities[14][0] / 2;
              }
            }
            else if( f.facing == 0 )
            {
              f.speedX = -fighterVelocities[14][0] / 2;
            }
            else
            {
              f.speedX = fighterVelocities[14][0] / 2;
            }
            if( f.tick > 0 && f.animFrame < 2 )
            {
              f.animFrame = 2;
              // Same 16.16 ratio as elsewhere: animTable column 6 for this anim must be nonzero.
              f.progress = (f.animFrame << 16) / f.animTable[f.anim][6];
            }
            if( f.tick >= f.tickEnd )
            {
              setAnim( f, (byte) 40 );
              f.holdFlag = true;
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
            switch( f.animFrame )
            {
              case 0:
                placeFighter( f, f.opponent, 14848, 62608 );
                break;
              case 1:
                placeFighter( f, f.opponent, 10848, 62608 );
                break;
              case 2:
                placeFighter( f, f.opponent, 14848, 62608 );
                f.tickEnd = 1;
                break;
            }
            break;
          case 46:
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 0 );
              f.state = 0;
            }
            else if( f.dirty )
            {
              f.opponent.anim = 27;
              setAnim( f.opponent, (byte) 29 );
              f.opponent.state = 8;
              f.opponent.speedY = 8000;
              f.opponent.speedX = -3000;
              placeFighterBox( f, f.opponent, 10752, 53872 );
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              if( f.opponent.health == 0 )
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
            if( f.animFrame == 2 && f.prevFrame == 1 )
            {
              f.noHit = false;
              f.hitConnected = false;
              f.locked = false;
            }
            break;
          case 32:
            if( f.animFrame < 2 )
            {
              f.speedX = 2000;
              f.speedY = 2000;
            }
            if( f.dirty && f.tick > 0 )
            {
              // tickEnd 1 ends the move on landing; any other value continues into anim 35, frozen
              // above a floor of 0.
              if( f.tickEnd == 1 )
              {
                setAnim( f, (byte) 0 );
                f.state = 0;
                f.frozen = false;
              }
              else
              {
                setAnim( f, (byte) 35 );
                f.tick = 1;
                f.frozen = true;
                f.height = max( f.height, 1 );
                f.speedX = 3000;
              }
            }
            break;
          case 33:
            if( f.motion.frame == 127 && f.tick == 0 && f.dirty )
            {
              if( f.facing == 0 )
              {
                f.motion.worldX = f.worldX + 2000;
                f.motion.hitX = (f.worldX + frontOffsets[f.character]) * stageWidth / worldWidth;
              }
              else
              {
                f.motion.worldX = f.worldX - 2000;
                f.motion.hitX = (f.worldX + characterSizes[f.character][0] - frontOffsets[f.character]) * stageWidth / worldWidth;
              }
              f.motion.mirrored = f.facing;
              f.motion.screenX = f.motion.worldX * stageWidth / worldWidth;
              f.motion.screenY = f.screenY - 67;
              f.motion.anim = 19;
              f.motion.frame = 0;
              f.motion.timer = 0;
            }
            if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 10 );
            }
            break;
          case 34:
          case 36:
          case 37:
            // A fighter without isCpu holding key 6, 7 or 8 extends the current anim by one tick
            // per update, capped at 4.
            if( !f.isCpu && (isFightKeyHeld( 6 ) || isFightKeyHeld( 8 ) || isFightKeyHeld( 7 )) )
            {
              f.tickEnd++;
              if( f.tickEnd > 4 )
              {
                f.tickEnd = 4;
              }
            }
            // The first update with tick past 0 forces animFrame up to 3.
            if( f.tick > 0 && f.animFrame < 3 )
            {
              f.animFrame = 3;
            }
            if( f.anim == 34 )
            {
              if( f.tick >= f.tickEnd )
              {
                setAnim( f, (byte) 36 );
                f.tick = 0;
                f.tickEnd = 2;
              }
            }
            else if( f.anim == 36 )
            {
              if( f.tick >= f.tickEnd )
              {
                setAnim( f, (byte) 37 );
                f.tick = 0;
                f.tickEnd = 2;
              }
            }
            else if( f.anim == 37 )
            {
              if( f.tick == f.tickEnd )
              {
                setAnim( f, (byte) 38 );
                f.tickEnd = 1;
              }
            }
            break;
          case 35:
            if( f.animFrame > 0 )
            {
              f.speedX = 0;
            }
            if( f.tick >= f.tickEnd )
            {
              setAnim( f, (byte) 10 );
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
              setAnim( f, (byte) 10 );
              f.frozen = false;
            }
            break;
          case 45:
            if( f.opponent.anim != 29 )
            {
              f.opponent.anim = 27;
              setAnim( f.opponent, (byte) 29 );
              placeFighterBox( f, f.opponent, 4608, 55328 );
            }
            break;
          case 46:
            if( f.anim == 46 && f.opponent.state != 8 && f.opponent.state != 7 )
            {
              f.tickEnd = 1;
              f.opponent.state = 8;
              f.opponent.speedY = 8000;
              f.opponent.speedX = -3000;
              applyHitResult( f.opponent, f.animTable[f.anim][8] );
              if( f.opponent.health == 0 )
              {
                f.opponent.state = 7;
              }
              f.opponent.frozen = false;
            }
            else if( f.tick == f.tickEnd )
            {
              setAnim( f, (byte) 0 );
              f.state = 0;
            }
            break;
        }
        break;
      default:
        break;
    }
    // A fighter touching the ground in anim 44 animFrame 1 bounces. With flipNext it gets the
    // bigger bounce and flipNext is cleared. Otherwise it gets a smaller bounce and is marked
    // recovering and airborne.
    if( f.anim == 44 && f.animFrame == 1 && f.height == 0 )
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
        f.pushable = true;
        f.crouchPushable = true;
      }
    }

    // height of the stage floor under the fighter
    int floor = 0;
    if( gameMode == 3 )
    {
      // In mode 3, only a fighter without isCpu gets a raised floor. This happens when its span
      // overlaps the middle half (1/4 to 3/4) of carFrames row 0's width, measured from
      // opponent.worldX.
      if( !f.isCpu && f.worldX + characterSizes[f.character][0] > f.opponent.worldX + (carFrames[0][2] << 16) / 256 / 4
          && f.worldX < f.opponent.worldX + 3 * ((carFrames[0][2] << 16) / 256) / 4 )
      {
        // For non-negative v, (v << 16) / 256 << 1 equals v * 512. A column-3 value of 20 gives
        // 10240.
        floor = (carFrames[0][3] << 16) / 256 << 1;
      }
    }
    else if( gameMode == 2 )
    {
      // Mode 2 checks one block per pair of bonusObject.parts flags. The first branch that matches sets
      // the floor, so later branches apply only when the earlier ones fail.
      if( !f.isCpu && (bonusObject.parts[9] || bonusObject.parts[10])
          && f.worldX + characterSizes[f.character][0] > f.opponent.worldX + (brickFrames[9][4] << 16) / 256 + (brickFrames[9][2] << 16) / 256 / 4
          && f.worldX < f.opponent.worldX + 3 * ((brickFrames[9][2] << 16) / 256) / 4 + (brickFrames[9][4] << 16) / 256 )
      {
        // The shift binds after the addition: (column 3 - column 5) << 16, then / 90. With 96 and
        // 6 the result is 65536.
        floor = (-brickFrames[9][5] + brickFrames[9][3] << 16) / 90;
      }
      else if( !f.isCpu && (bonusObject.parts[4] || bonusObject.parts[3])
          && f.worldX + characterSizes[f.character][0] > f.opponent.worldX + 3 * ((brickFrames[3][2] << 16) / 256) / 4
          && f.worldX < f.opponent.worldX + (brickFrames[7][2] << 16) / 256 / 2 + (brickFrames[7][4] << 16) / 256 )
      {
        // Computes (column 3 - 6) << 16, then / 90, so 96 gives 65536. The next branch uses -12
        // and halves after the division.
        floor = (brickFrames[3][3] - 6 << 16) / 90;
      }
      else if( !f.isCpu && (bonusObject.parts[4] || bonusObject.parts[3])
          && f.worldX + characterSizes[f.character][0] > f.opponent.worldX + (brickFrames[3][2] << 16) / 256 / 4
          && f.worldX < f.opponent.worldX + (brickFrames[3][2] << 16) / 256 / 2 )
      {
        floor = (brickFrames[3][3] - 12 << 16) / 90 / 2;
      }
      else if( !f.isCpu && (bonusObject.parts[6] || bonusObject.parts[5])
          && f.worldX + characterSizes[f.character][0] > f.opponent.worldX + 3 * ((brickFrames[7][2] << 16) / 256) / 4 + (brickFrames[7][4] << 16) / 256
          && f.worldX < f.opponent.worldX + (brickFrames[5][4] << 16) / 256 + (brickFrames[5][2] << 16) / 256 / 4 )
      {
        floor = (brickFrames[5][3] - 6 << 16) / 90;
      }
      else if( !f.isCpu && (bonusObject.parts[6] || bonusObject.parts[5])
          && f.worldX + characterSizes[f.character][0] > f.opponent.worldX + 3 * ((brickFrames[7][2] << 16) / 256) / 4 + (brickFrames[7][4] << 16) / 256
          && f.worldX < f.opponent.worldX + (brickFrames[5][4] << 16) / 256 + (brickFrames[5][2] << 16) / 256 / 2 )
      {
        floor = (brickFrames[5][3] - 12 << 16) / 90 / 2;
      }
      else if( !f.isCpu && (bonusObject.parts[7] || bonusObject.parts[8])
          && f.worldX + characterSizes[f.character][0] > f.opponent.worldX + (brickFrames[7][4] << 16) / 256 + (brickFrames[7][2] << 16) / 256 / 4
          && f.worldX < f.opponent.worldX + (brickFrames[7][4] << 16) / 256 + 3 * ((brickFrames[7][2] << 16) / 256) / 4 )
      {
        floor = (brickFrames[5][3] - 6 << 16) / 90;
      }
      else if( !f.isCpu && (bonusObject.parts[7] || bonusObject.parts[8])
          && f.worldX + characterSizes[f.character][0] > f.opponent.worldX + (brickFrames[7][4] << 16) / 256
          && f.worldX < f.opponent.worldX + (brickFrames[7][4] << 16) / 256 + (brickFrames[7][2] << 16) / 256 )
      {
        // Here the halving happens before the shift, so an odd difference loses its half unit
        // first.
        floor = ((brickFrames[5][3] - 6) / 2 << 16) / 90;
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
        setAnim( f, (byte) 20 );
        f.state = 2;
      }
      // Group 4 anim 43 and group 2 anims 42 and 43 get no gravity here; they set speedY
      // themselves. Anims 29 and 44 fall at a fixed 2000 per 64 ms. Everything else uses the
      // group's column-5 value.
      if( (f.character != 4 || f.anim != 43) && (f.character != 2 || f.anim != 42) && (f.character != 2 || f.anim != 43) )
      {
        if( f.anim == 29 || f.anim == 44 )
        {
          f.speedY -= 2000L * elapsedMs >> 6;
        }
        else
        {
          f.speedY -= fighterVelocities[f.character][5] * elapsedMs >> 6;
        }
      }
      // A landing needs the height at or below the floor and, on a raised floor, a downward speed.
      // Rising through a raised floor is therefore not a landing.
      if( f.height <= floor && (floor == 0 || f.speedY < 0) )
      {
        // Landing on a raised floor in mode 3 sets bonusObject's timer to 500 and takes its side
        // from facing.
        if( gameMode == 3 && floor != 0 )
        {
          bonusObject.timer = 500L;
          if( f.facing == 0 )
          {
            bonusObject.facing = false;
          }
          else
          {
            bonusObject.facing = true;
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
          setAnim( f, (byte) 31 );
          f.state = 6;
        }
        else if( f.anim == 29 && (f.state == 7 || f.state == 8) && !f.recovering )
        {
          // The state is saved and restored around setAnim, so the landed fighter keeps 7 or 8.
          byte savedState = f.state;
          setAnim( f, (byte) 44 );
          f.state = savedState;
          faceOpponent( f );
        }
        else if( f.anim == 29 && f.state == 7 && f.recovering )
        {
          setAnim( f, (byte) 30 );
          f.recovering = false;
        }
        else if( f.anim == 29 && f.state == 8 && f.recovering )
        {
          setAnim( f, (byte) 31 );
          f.state = 6;
          f.recovering = false;
          // A dizzyTime of exactly 1 is replaced by the landing time. Any other value is left
          // alone.
          if( f.dizzyTime == 1L )
          {
            f.dizzyTime = currentTime;
          }
        }
        else if( f.character == 5 && ((f.anim == 35) || (f.anim == 41)) )
        {
          // The opponent's reaction is read from the landing move's animTable row before this
          // fighter is switched to 36.
          applyHitResult( f.opponent, f.animTable[f.anim][8] );
          lastHitTime = currentTime;
          setAnim( f, (byte) 36 );
          f.state = 2;
          f.tickEnd = 1;
          f.speedX = -500;
          f.speedY = 10000;
          setAnim( f.opponent, (byte) 44 );
          f.opponent.state = 8;
          f.opponent.height = 0;
          f.opponent.speedX = 0;
          f.opponent.speedY = 0;
          f.opponent.frozen = false;
          f.opponent.flipNext = true;
          faceOpponent( f.opponent );
          f.opponent.attack.index = 0;
          f.opponent.attack.worldX = f.worldX + 8000;
          f.opponent.attack.height = 8000;
          f.opponent.attack.anim = 10;
          f.opponent.attack.length = 4;
          f.opponent.attack.dirty = true;
          if( f.opponent.health == 0 )
          {
            f.opponent.state = 7;
          }
        }
        else if( f.character == 12 && f.anim == 37 )
        {
          setAnim( f, (byte) 38 );
          f.tickEnd = 1;
        }
        else if( f.character == 14 && f.anim == 41 )
        {
          setAnim( f, (byte) 38 );
          f.tickEnd = 1;
        }
        else if( f.character == 15 && (f.anim == 32 || f.anim == 35) )
        {
          f.speedX = 0;
        }
        else if( f.state == 5 )
        {
          setAnim( f, (byte) 10 );
          f.state = 6;
        }
        else if( f.character != 3 || f.anim != 43 )
        {
          // Group 3 anim 43 keeps its anim on landing. Every other landing not handled above goes
          // to 10.
          setAnim( f, (byte) 10 );
        }
        // Landing clears these per-jump flags.
        f.noHit = false;
        f.loopHitDone = false;
        f.collided = false;
        f.reactFire = false;
        f.reactJump = false;
        f.reactLow = false;
        f.reactThrown = false;
        // holdFlag survives the landing only while the fighter's keyCode is still mapped.
        if( !isFightKeyHeld( f.keyCode ) )
        {
          f.holdFlag = false;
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
          setAnim( f, (byte) 20 );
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
            setAnim( f, (byte) 5 );
          }
          else if( f.anim == 27 || f.anim == 7 )
          {
            f.state = 0;
            setAnim( f, (byte) 0 );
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
        f.worldX += f.speedX * elapsedMs >> 6;
      }
      else
      {
        f.worldX -= f.speedX * elapsedMs >> 6;
      }

      // keep the fighter out of the solid stage parts
      if( gameMode == 3 )
      {
        // A fighter without isCpu, below the block's height and approaching from the left, is
        // stopped with its right edge on the quarter line.
        if( !f.isCpu && f.worldX < f.opponent.worldX + (carFrames[0][2] << 16) / 256 / 4 && f.height < (carFrames[0][3] << 16) / 256 )
        {
          if( f.worldX + characterSizes[f.character][0] > f.opponent.worldX + (carFrames[0][2] << 16) / 256 / 4 )
          {
            f.worldX = f.opponent.worldX - characterSizes[f.character][0] + (carFrames[0][2] << 16) / 256 / 4;
          }
        }
        else if( !f.isCpu && f.worldX + characterSizes[f.character][0] > f.opponent.height + 3 * ((carFrames[0][2] << 16) / 256) / 4
            && f.height < (carFrames[0][3] << 16) / 256 && f.worldX < f.opponent.worldX + 3 * ((carFrames[0][2] << 16) / 256) / 4 )
        {
          f.worldX = f.opponent.worldX + 3 * ((carFrames[0][2] << 16) / 256) / 4;
        }
      }
      else if( gameMode == 2 )
      {
        // Each level tests one side of one block and falls through to the next level when the
        // fighter is clear of it. The else-if at that level moves x to that side's edge, so the
        // first side hit wins.
        if( !bonusObject.parts[4] && !bonusObject.parts[3] || f.isCpu
            || f.worldX >= f.opponent.worldX + (brickFrames[3][2] << 16) / 256 / 4
            || f.height >= (brickFrames[3][3] - 12 << 16) / 90 / 2 )
        {
          if( !bonusObject.parts[4] && !bonusObject.parts[3] || f.isCpu
              || f.worldX >= f.opponent.worldX + 3 * ((brickFrames[3][2] << 16) / 256) / 4
              || f.height >= (brickFrames[3][3] - 6 << 16) / 90 )
          {
            if( !bonusObject.parts[6] && !bonusObject.parts[5] || f.isCpu
                || f.worldX + characterSizes[f.character][0] <= f.opponent.worldX + (brickFrames[5][4] << 16) / 256 + 3 * ((brickFrames[5][2] << 16) / 256) / 4
                || f.height >= (brickFrames[5][3] - 12 << 16) / 90 / 2 )
            {
              if( !bonusObject.parts[6] && !bonusObject.parts[5] || f.isCpu
                  || f.worldX + characterSizes[f.character][0] <= f.opponent.worldX + (brickFrames[5][4] << 16) / 256 + (brickFrames[5][2] << 16) / 256 / 4
                  || f.height >= (brickFrames[5][3] - 6 << 16) / 90 )
              {
                if( !bonusObject.parts[8] && !bonusObject.parts[7] || f.isCpu
                    || f.worldX + characterSizes[f.character][0] <= f.opponent.worldX + (brickFrames[7][4] << 16) / 256 + 3 * ((brickFrames[7][2] << 16) / 256) / 4
                    || f.height >= (brickFrames[7][3] - 6 << 16) / 90 )
                {
                  if( !bonusObject.parts[8] && !bonusObject.parts[7] || f.isCpu
                      || f.worldX >= f.opponent.worldX + (brickFrames[7][4] << 16) / 256 + (brickFrames[7][2] << 16) / 256 / 4
                      || f.height >= (brickFrames[7][3] - 6 << 16) / 90 )
                  {
                    if( !bonusObject.parts[8] && !bonusObject.parts[7] || f.isCpu
                        || f.worldX + characterSizes[f.character][0] <= f.opponent.worldX + (brickFrames[7][4] << 16) / 256 + (brickFrames[7][2] << 16) / 256
                        || f.height >= (brickFrames[7][3] - 6 << 16) / 90 / 2 )
                    {
                      if( !bonusObject.parts[8] && !bonusObject.parts[7] || f.isCpu
                          || f.worldX >= f.opponent.worldX + (brickFrames[7][4] << 16) / 256
                          || f.height >= (brickFrames[7][3] - 6 << 16) / 90 / 2 )
                      {
                        if( !bonusObject.parts[10] && !bonusObject.parts[9] || f.isCpu
                            || f.worldX >= f.opponent.worldX + (brickFrames[9][4] << 16) / 256 + (brickFrames[9][2] << 16) / 256 / 4
                            || f.height >= (-brickFrames[9][5] + brickFrames[9][3] << 16) / 90 )
                        {
                          if( (bonusObject.parts[10] || bonusObject.parts[9]) && !f.isCpu
                              && f.worldX + characterSizes[f.character][0] > f.opponent.worldX + (brickFrames[9][4] << 16) / 256 + 3 * ((brickFrames[9][2] << 16) / 256) / 4
                              && f.height < (-brickFrames[9][5] + brickFrames[9][3] << 16) / 90
                              && f.worldX <= f.opponent.worldX + (brickFrames[9][4] << 16) / 256 + 3 * ((brickFrames[9][2] << 16) / 256) / 4 )
                          {
                            // The +1 puts x just past the edge, so the <= test on this edge is
                            // false on the next update.
                            f.worldX = f.opponent.worldX + (brickFrames[9][4] << 16) / 256 + 3 * ((brickFrames[9][2] << 16) / 256) / 4 + 1;
                          }
                        }
                        else if( f.worldX + characterSizes[f.character][0] >= f.opponent.worldX + (brickFrames[9][4] << 16) / 256 + (brickFrames[9][2] << 16) / 256 / 4 )
                        {
                          // The -1 leaves the right edge just short of the line, so the >= test on
                          // this edge is false on the next update.
                          f.worldX = f.opponent.worldX - characterSizes[f.character][0] + (brickFrames[9][4] << 16) / 256 + (brickFrames[9][2] << 16) / 256 / 4 - 1;
                        }
                      }
                      else if( f.worldX + characterSizes[f.character][0] > f.opponent.worldX + (brickFrames[7][4] << 16) / 256 )
                      {
                        f.worldX = f.opponent.worldX - characterSizes[f.character][0] + (brickFrames[7][4] << 16) / 256;
                      }
                    }
                    else if( f.worldX <= f.opponent.worldX + (brickFrames[7][4] << 16) / 256 + (brickFrames[7][2] << 16) / 256 )
                    {
                      f.worldX = f.opponent.worldX + (brickFrames[7][4] << 16) / 256 + (brickFrames[7][2] << 16) / 256 + 1;
                    }
                  }
                  else if( f.worldX + characterSizes[f.character][0] > f.opponent.worldX + (brickFrames[7][4] << 16) / 256 + (brickFrames[7][2] << 16) / 256 / 4 )
                  {
                    f.worldX = f.opponent.worldX - characterSizes[f.character][0] + (brickFrames[7][4] << 16) / 256 + (brickFrames[7][2] << 16) / 256 / 4;
                  }
                }
                else if( f.worldX <= f.opponent.worldX + (brickFrames[7][4] << 16) / 256 + 3 * ((brickFrames[7][2] << 16) / 256) / 4 )
                {
                  f.worldX = f.opponent.worldX + (brickFrames[7][4] << 16) / 256 + 3 * ((brickFrames[7][2] << 16) / 256) / 4 + 1;
                }
              }
              else if( f.worldX < f.opponent.worldX + (brickFrames[5][4] << 16) / 256 + (brickFrames[5][2] << 16) / 256 / 4 )
              {
                f.worldX = f.opponent.worldX + (brickFrames[5][4] << 16) / 256 + (brickFrames[5][2] << 16) / 256 / 4;
              }
            }
            else if( f.worldX < f.opponent.worldX + (brickFrames[5][4] << 16) / 256 + 3 * ((brickFrames[5][2] << 16) / 256) / 4 )
            {
              f.worldX = f.opponent.worldX + (brickFrames[5][4] << 16) / 256 + 3 * ((brickFrames[5][2] << 16) / 256) / 4;
            }
          }
          else if( f.worldX + characterSizes[f.character][0] > f.opponent.worldX + 3 * ((brickFrames[3][2] << 16) / 256) / 4 )
          {
            f.worldX = f.opponent.worldX - characterSizes[f.character][0] + 3 * ((brickFrames[3][2] << 16) / 256) / 4;
          }
        }
        else if( f.worldX + characterSizes[f.character][0] > f.opponent.worldX + (brickFrames[3][2] << 16) / 256 / 4 )
        {
          f.worldX = f.opponent.worldX - characterSizes[f.character][0] + (brickFrames[3][2] << 16) / 256 / 4;
        }
      }
    }
    else if( f.facing == 0 )
    {
      f.worldX += f.speedX * elapsedMs >> 6;
    }
    else
    {
      f.worldX -= f.speedX * elapsedMs >> 6;
    }

    switch( f.character )
    {
      case 5:
        switch( f.anim )
        {
          case 34:
          case 35:
            if( f.opponent.frozen )
            {
              placeFighterBox( f, f.opponent, 8192, 23296 );
            }
            break;
          case 36:
            f.holdFlag = true;
            break;
          case 40:
            if( f.opponent.frozen )
            {
              placeFighter( f, f.opponent, 21760, 45136 );
            }
            break;
          case 41:
            if( f.opponent.frozen )
            {
              if( f.animFrame == 0 )
              {
                placeFighterBox( f, f.opponent, 8192, 23296 );
              }
              else
              {
                placeFighterBox( f, f.opponent, 6144, 23296 );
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
            f.motion.worldX = f.worldX;
            f.motion.worldX += (f.facing == 0 ? 17000 : -12000);
            f.motion.mirrored = f.facing;
            f.motion.screenX = f.motion.worldX * stageWidth / worldWidth;
            f.motion.screenY = f.screenY - 59;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // The isCpu opponent's blockMode is recomputed from this fighter's state on every update.
    if( f.opponent.isCpu )
    {
      // blockMode is cleared only while the spark is at 127, and only when the current move's
      // column 8 is 0 or the fighter's hitConnected is set.
      if( (f.opponent.blockMode != 0) && ((f.animTable[f.anim][8] == 0) || f.hitConnected) && f.motion.frame == 127 )
      {
        f.opponent.blockMode = 0;
      }
      if( f.opponent.holdBack == 1 && f.opponent.blockMode == 0 )
      {
        if( f.hitConnected )
        {
          // When this fighter's hitConnected is set, 2 is chosen for 75 of 100 outcomes. Otherwise the
          // percentage comes from aiThresholds at index countRemaining().
          f.opponent.blockMode = ((nextRandomByte() % 100 < 75) ? (byte) 2 : (byte) 3);
        }
        else
        {
          f.opponent.blockMode = (nextRandomByte() % 100 < aiThresholds[countRemaining()] ? (byte) 2 : (byte) 3);
        }
      }
      else if( f.opponent.holdBack == 0 )
      {
        f.opponent.blockMode = 0;
      }
    }
    if( !f.isCpu )
    {
      // A fighter without isCpu takes its blockMode directly from its own holdBack: 1 gives 2,
      // anything else gives 3.
      f.blockMode = (f.holdBack == 1 ? (byte) 2 : (byte) 3);
    }
    // hitConnected and dirty are cleared only after every handler has run, so each is acted on in one
    // update.
    f.hitConnected = false;
    f.dirty = false;
    // prevFrame lets the handlers detect the update on which animFrame changed, as in the "2 after 1"
    // tests.
    f.prevFrame = f.animFrame;
  }


	// Draw the ground sprite below the fighter, sized to the span of its current boxes
	private void drawShadow(Fighter fighter) {
		// Flag 0x2000 hides all fighters. Flag 0x200 hides every fighter except the player.
		if ((flags & 0x2000) != 0)
			return;
		if ((flags & 0x200) != 0 && !fighter.isCpu)
			return;
		byte shadowRow = fighter.character;
		if (fighter.character == 14 && fighter.anim == 39)
			return;
		short frameNo = fighter.animTable[fighter.anim][fighter.animFrame];
		int drawX = cameraX + fighter.screenX; // screen x of left sprite corner
		if (fighter.anim != 0 && !fighter.reactFire && !fighter.reactThrown
				&& !fighter.reactJump && !fighter.reactLow) {
			// These sentinels make the first box set both bounds. With no boxes, span becomes
			// -2^31 (no overflow), so the fighter's own character row is used with offset 0.
			int minX = 1073741824;
			int maxX = -1073741824;
			for (int j = 0; j < fighter.frameBoxes[frameNo][4]; j++) {
				short box = fighter.frameBoxes[frameNo][j];
				short boxX;
				if ((boxX = fighter.boxTable[box][4]) < minX)
					minX = boxX;
				int boxRight;
				if ((boxRight = boxX + fighter.boxTable[box][2]) > maxX)
					maxX = boxRight;
			}
			int span;
			// The vertical span of the boxes picks a row of shadowRects. Wider spans pick rows 8, 3,
			// 4, 5, 9 and finally 2.
			if ((span = maxX - minX) < 0)
				shadowRow = fighter.character;
			else if (span < 47)
				shadowRow = 0;
			else if (span < 49)
				shadowRow = 8;
			else if (span < 55)
				shadowRow = 3;
			else if (span < 60)
				shadowRow = 4;
			else if (span < 62)
				shadowRow = 5;
			else if (span < 63)
				shadowRow = 9;
			else
				shadowRow = 2;
			int offsetX;
			if (span < 0)
				offsetX = 0;
			else
				offsetX = span - shadowRects[shadowRow][2] >> 1;
			if (fighter.facing == 0)
				drawX = cameraX + fighter.screenX + minX + offsetX;
			else
				drawX = cameraX + fighter.screenX + shadowRects[fighter.character][2] - maxX + offsetX;
		}
		if (fighter.facing == 0)
			drawSprite(12, drawX, groundY + stageHeight - 10 - shadowRects[shadowRow][3], shadowRects[shadowRow][2], shadowRects[shadowRow][3], 
				shadowRects[shadowRow][0], shadowRects[shadowRow][1], 0);
		else
			drawSprite(12, drawX, groundY + stageHeight - 10 - shadowRects[shadowRow][7], shadowRects[shadowRow][6], shadowRects[shadowRow][7], 
				shadowRects[shadowRow][4], shadowRects[shadowRow][5], 0);
	}


	private void updateAndDraw(Fighter fighter) {
		int animIndex = 0;
		// drawY is reset before the early returns so it never keeps a stale value when the fighter
		// is hidden.
		fighter.drawY = fighter.screenY;
		if ((flags & 0x2000) != 0)
			return;
		if ((flags & 0x200) != 0 && !fighter.isCpu)
			return;
		if (!fighter.reactFire && !fighter.reactJump && !fighter.reactLow && !fighter.reactThrown) {
			short scale = fighter.animTable[fighter.anim][6];
			int animRate = fighter.animTable[fighter.anim][7] * 100;
			short actionType = fighter.animTable[fighter.anim][5];
			short frameNo = fighter.animTable[fighter.anim][fighter.animFrame];
			for (int j = 0; j < fighter.frameBoxes[frameNo][4]; j++) {
				short box = fighter.frameBoxes[frameNo][j];
				short boxType;
				// Box types 6, 10 and 11 are neither drawn nor counted in drawY. drawY ends as the
				// highest top edge of the drawn boxes.
				if ((boxType = fighter.boxTable[box][6]) != 6 && boxType != 10 && boxType != 11) {
					fighter.drawY = min(fighter.screenY
						- fighter.boxTable[box][3] + fighter.boxTable[box][5],
					 fighter.drawY);
					if (boxType == 12 || boxType == 13 || boxType == 14) {
						if (fighter.facing == 0)
							drawSprite(15 + fighter.layer, cameraX + fighter.screenX
								+ fighter.boxTable[box][4], fighter.screenY
								- fighter.boxTable[box][3]
								+ fighter.boxTable[box][5],
								fighter.boxTable[box][2], fighter.boxTable[box][3],
								fighter.boxTable[box][0], fighter.boxTable[box][1],
								0);
						else
							drawSprite(15 + fighter.layer, cameraX + fighter.screenX
								- fighter.boxTable[box][4]
								+ shadowRects[fighter.character][2]
								- fighter.boxTable[box][2], fighter.screenY
								- fighter.boxTable[box][3]
								+ fighter.boxTable[box][5],
								fighter.boxTable[box][2], fighter.boxTable[box][3],
								fighter.boxTable[box][0], fighter.boxTable[box][1],
								1);
					} else if (boxType == 15) {
						if (fighter.facing == 0)
							drawSprite(9 + fighter.layer, cameraX + fighter.screenX
								+ fighter.boxTable[box][4], fighter.screenY
								- fighter.boxTable[box][3]
								+ fighter.boxTable[box][5],
								fighter.boxTable[box][2], fighter.boxTable[box][3],
								fighter.boxTable[box][0], fighter.boxTable[box][1],
								0);
						else
							drawSprite(9 + fighter.layer, cameraX + fighter.screenX
								- fighter.boxTable[box][4]
								+ shadowRects[fighter.character][2]
								- fighter.boxTable[box][2], fighter.screenY
								- fighter.boxTable[box][3]
								+ fighter.boxTable[box][5],
								fighter.boxTable[box][2], fighter.boxTable[box][3],
								fighter.boxTable[box][0], fighter.boxTable[box][1],
								1);
					} else if (fighter.facing == 0)
						drawSprite(7 + fighter.layer, cameraX + fighter.screenX
							+ fighter.boxTable[box][4], fighter.screenY
							- fighter.boxTable[box][3] + fighter.boxTable[box][5],
							fighter.boxTable[box][2], fighter.boxTable[box][3],
							fighter.boxTable[box][0], fighter.boxTable[box][1], 0);
					else
						drawSprite(7 + fighter.layer, cameraX + fighter.screenX
							- fighter.boxTable[box][4]
							+ shadowRects[fighter.character][2]
							- fighter.boxTable[box][2], fighter.screenY
							- fighter.boxTable[box][3] + fighter.boxTable[box][5],
							fighter.boxTable[box][2], fighter.boxTable[box][3],
							fighter.boxTable[box][0], fighter.boxTable[box][1], 1);
				}
			}
			// The animation does not advance when its rate is 0, after lastHitTime is set, or
			// while paused is set.
			if (animRate == 0)
				return;
			if (lastHitTime != 0L)
				return;
			if (paused)
				return;
			// Phase 0 plays forward and phase 1 backward. Action type 0 loops, 1 ping-pongs, and 3
			// switches to the animation in column 4, taking the state from column 3 unless it is
			// 255.
			if (fighter.phase == 0) {
				if (fighter.state == 4 && fighter.counter != 0
						&& (fighter.character != 13 || fighter.anim != 38))
					fighter.progress = (int) (fighter.progress + (animRate
							* elapsedMs >> 6));
				else
					fighter.progress += scaleByTime(animRate, scale);
				if (fighter.progress >= 65534) {
					if (actionType == 0) {
						if (!fighter.isCpu && fighter.holdFlag && fighter.state != 4) {
							if (fighter.state == 1) {
								setAnim(fighter, (byte) 5);
								if (!isFightKeyHeld(fighter.keyCode))
									fighter.holdFlag = false;
							} else if (fighter.state == 2)
								setAnim(fighter, (byte) 20);
							else {
								// setAnim returns false when anim 0 is already playing, so the
								// loop is restarted by hand here.
								if (!setAnim(fighter, (byte) 0)) {
									fighter.progress = 0;
									fighter.tick++;
									fighter.dirty = true;
								}
								if (!isFightKeyHeld(fighter.keyCode))
									fighter.holdFlag = false;
							}
						} else if (fighter.isCpu && fighter.holdFlag && fighter.state != 4) {
							if (fighter.state == 1) {
								setAnim(fighter, (byte) 5);
								fighter.holdFlag = false;
							} else if (fighter.state == 2)
								setAnim(fighter, (byte) 20);
							else {
								setAnim(fighter, (byte) 0);
								fighter.holdFlag = false;
							}
						} else {
							// Subtracting instead of zeroing keeps the overshoot, so looping stays
							// in step.
							fighter.progress -= 65534;
							fighter.tick++;
							fighter.dirty = true;
							fighter.loopHitDone = false;
						}
					} else if (actionType == 1) {
						fighter.phase = 1;
						// This switches to the reverse phase near the end of the animation. With
						// scale 6, (10922 - 1) * 5 = 54605, which maps to frame 4.
						fighter.progress = (65536 / scale - 1) * (scale - 1);
					} else if (actionType == 3) {
						if (fighter.animTable[fighter.anim][3] != 255)
							fighter.state = (byte) fighter.animTable[fighter.anim][3];
						setAnim(fighter, (byte) fighter.animTable[fighter.anim][4]);
					}
				}
			} else if (fighter.phase == 1) {
				if (fighter.state == 4 && fighter.counter != 0)
					fighter.progress = (int) (fighter.progress - (animRate * elapsedMs >> 6));
				else
					fighter.progress -= scaleByTime(animRate, scale);
				if (fighter.progress <= 0) {
					if (actionType == 0) {
						fighter.progress = 65534;
						fighter.tick++;
					} else if (actionType == 1) {
						if (!fighter.isCpu && fighter.holdFlag && fighter.state != 4) {
							if (fighter.state == 1) {
								setAnim(fighter, (byte) 5);
								if (!isFightKeyHeld(fighter.keyCode))
									fighter.holdFlag = false;
							} else if (fighter.state == 2)
								setAnim(fighter, (byte) 20);
							else {
								if (!setAnim(fighter, (byte) 0)) {
									fighter.phase = 0;
									// This restarts the forward phase one step into the animation.
									// With scale 6, 10923 * 6 >> 16 = 1, so the next frame is
									// frame 1.
									fighter.progress = 65536 / scale + 1;
									fighter.tick++;
								}
								if (!isFightKeyHeld(fighter.keyCode))
									fighter.holdFlag = false;
							}
						} else if (fighter.isCpu && fighter.holdFlag && fighter.state != 4) {
							if (fighter.state == 1) {
								setAnim(fighter, (byte) 5);
								fighter.holdFlag = false;
							} else if (fighter.state == 2)
								setAnim(fighter, (byte) 20);
							else {
								if (!setAnim(fighter, (byte) 0)) {
									fighter.phase = 0;
									fighter.progress = 65536 / scale + 1;
									fighter.tick++;
								}
								fighter.holdFlag = false;
							}
						} else {
							fighter.phase = 0;
							fighter.progress = 65536 / scale + 1;
							fighter.tick++;
							fighter.loopHitDone = false;
						}
					} else if (actionType == 3) {
						if (fighter.animTable[fighter.anim][3] != 255)
							fighter.state = (byte) fighter.animTable[fighter.anim][3];
						setAnim(fighter, (byte) fighter.animTable[fighter.anim][4]);
					}
				}
			}
			// The clamp keeps frame below scale even after the time-based step overshoots.
			if (fighter.progress < 0)
				fighter.progress = 0;
			else if (fighter.progress > 65534)
				fighter.progress = 65534;
			// progress stays in 0..65534, so the frame is always in 0..scale-1. With scale 6,
			// progress 65534 gives 393204 >> 16 = 5, and progress 32767 gives 2.
			fighter.animFrame = fighter.progress * scale >> 16;
			return;
		}
		// Hit-reaction animations come from motionFrames and use the opponent's sprite index and
		// flip.
		int drawBase = 9;

		if (fighter.reactFire)
			animIndex = 14;
		else if (fighter.reactJump)
			animIndex = 13;
		else if (fighter.reactLow)
			animIndex = 17;
		else if (fighter.reactThrown) {
			animIndex = 25;
			drawBase = 15;
		}

		fighter.drawY = fighter.screenY - motionFrames[animIndex][fighter.animFrame][3] + motionFrames[animIndex][fighter.animFrame][5];

		if (fighter.opponent.lastFacing == 0)
			drawSprite(drawBase + fighter.opponent.layer, cameraX + fighter.screenX
					+ motionFrames[animIndex][fighter.animFrame][4], fighter.drawY, motionFrames[animIndex][fighter.animFrame][2], motionFrames[animIndex][fighter.animFrame][3], 
					motionFrames[animIndex][fighter.animFrame][0], motionFrames[animIndex][fighter.animFrame][1], 0);
		else
			drawSprite(drawBase + fighter.opponent.layer, cameraX + fighter.screenX
					+ motionFrames[animIndex][fighter.animFrame][6], fighter.drawY, motionFrames[animIndex][fighter.animFrame][2], motionFrames[animIndex][fighter.animFrame][3], 
					motionFrames[animIndex][fighter.animFrame][0], motionFrames[animIndex][fighter.animFrame][1], 1);
		byte frameCount = (byte) motionTable[animIndex][0];
		fighter.progress += scaleByTime(motionTable[animIndex][1], frameCount);
		// Reaction animations loop back to frame 0 instead of holding on the last frame.
		if (fighter.progress >= 65534) {
			fighter.animFrame = 0;
			fighter.progress = 0;
		} else
			fighter.animFrame = fighter.progress * frameCount >> 16;
	}


	// Change animation of fighter; false if it already plays it
	private static boolean setAnim(Fighter fighter, byte newAnim) {
		if (fighter.anim == newAnim)
			return false;
		fighter.anim = newAnim;
		fighter.phase = 0;
		fighter.animFrame = 0;
		fighter.progress = 0;
		fighter.tick = 0;
		fighter.dirty = true;
		// fighter.anim already equals newAnim here, so only character 4 with anim 42 keeps its state.
		if (fighter.animTable[newAnim][5] == 3 && (fighter.character != 4 || fighter.anim != 42))
			fighter.state = 3;
		if (fighter.isCpu && fighter.state != 2)
			fighter.holdFlag = false;
		if (fighter.anim == 0 || fighter.anim == 5)
			fighter.locked = false;
		return true;
	}


	private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// The edges are inclusive, so boxes that only touch count as overlapping. x1=0, w1=10,
		// x2=10 overlaps.
		if ((x2 >= x1 && x2 <= x1 + w1 || x2 < x1 && x2 + w2 >= x1)
				&& (y2 >= y1 && y2 <= y1 + h1 || y2 < y1 && y2 + h2 >= y1))
			return true;
		return false;
	}

	
	private void computeHit(Fighter fighter, Fighter other, int[] hitType, 
			int[] moveCode, int[] hitX, int[] hitY) {
		hitType[0] = 0; // 0=no contact, -1=blocked, -2=blocked with chip damage, n>0=damage
		hitX[0] = 0; // horizontal collision point
		hitY[0] = 0; // vertical collision point
		short boxType = 0; // type of fighter collision box
		moveCode[0] = fighter.animTable[fighter.anim][8]; // move code of the current animation
		if (moveCode[0] == 0)
			return;
		if (fighter.noHit)
			return;
		if (fighter.locked)
			return;
		if (fighter.loopHitDone)
			return;
		if (isAirborne(fighter)) {
			if (fighter.character == 7 && fighter.animTable[fighter.anim][6] == fighter.animFrame + 1)
				return;
			if (fighter.phase == 1)
				return;
		}
		// With blockMode 2, the defender is switched into anim 7 or 6 according to its state before
		// the boxes are tested.
		if (other.blockMode == 2) {
			if (other.isCpu && (fighter.state == 1 || moveCode[0] > 200 && moveCode[0] < 300))
				other.state = 1;
			if (other.state == 0 || other.state == 5 && other.anim == 27) {
				setAnim(other, (byte) 7);
				other.counter = 0;
			} else if (other.state == 1 || other.state == 5 && other.anim == 28) {
				setAnim(other, (byte) 6);
				other.counter = 0;
			}
		}
		short frameNo = fighter.animTable[fighter.anim][fighter.animFrame];
		short otherFrame = other.animTable[other.anim][other.animFrame];
		for (int j = 0; j < fighter.frameBoxes[frameNo][4]; j++) {
			short box = fighter.frameBoxes[frameNo][j];
			if ((boxType = fighter.boxTable[box][6]) == 1 || boxType == 4 
					|| boxType == 7 || boxType == 8 || boxType == 9 
					|| boxType == 11 || boxType == 12 || boxType == 14) { // fighter collision box type
				for (int k = 0; k < other.frameBoxes[otherFrame][4]; k++) {
					short otherBox = other.frameBoxes[otherFrame][k]; 
					if (other.boxTable[otherBox][6] != 3) { // opponent collision box type
						short boxW = fighter.boxTable[box][2];
						short boxH = fighter.boxTable[box][3];
						short otherBoxW = other.boxTable[otherBox][2];
						short otherBoxH = other.boxTable[otherBox][3];
						int bx;
						int by;
						if (fighter.facing == 0) {
							bx = fighter.screenX + fighter.boxTable[box][4];
							by = fighter.screenY - fighter.boxTable[box][3] + fighter.boxTable[box][5];
						} else {
							bx = fighter.screenX - fighter.boxTable[box][4] + shadowRects[fighter.character][2] - fighter.boxTable[box][2];
							by = fighter.screenY - fighter.boxTable[box][3] + fighter.boxTable[box][5];
						}
						int ox;
						int oy;
						if (other.facing == 0) {
							ox = other.screenX + other.boxTable[otherBox][4];
							oy = other.screenY - other.boxTable[otherBox][3] + other.boxTable[otherBox][5];
						} else {
							ox = other.screenX - other.boxTable[otherBox][4] + shadowRects[other.character][2] - other.boxTable[otherBox][2];
							oy = other.screenY - other.boxTable[otherBox][3] + other.boxTable[otherBox][5];
						}
						if (rectsOverlap(bx, by, boxW, boxH, ox, oy, otherBoxW, otherBoxH)) {
							// This is the defender box edge nearest the attacker's side, depending
							// on which way the defender faces.
							hitX[0] = ox + (other.facing == 0 ? otherBoxW : 0);
							hitY[0] = by + (fighter.boxTable[box][3] >> 1);
							if (other.boxTable[otherBox][6] != 2 && other.boxTable[otherBox][6] != 10) {
								// Once a pair of boxes has blocked, later pairs for the same
								// attack box cannot turn it back into a hit.
								if (hitType[0] != -1)
									hitType[0] = 1;
							} else
								hitType[0] = -1;
						}
					}
				}
				// The search stops at the first attack box that touched anything. boxType keeps
				// that box's type for the checks below.
				if (hitType[0] != 0)
					break;
			}
		}
		if (hitType[0] == 0)
			return;
		// Move codes under 100 use the table rules below, 201..299 are blocked only by anim 6, and
		// 401..499 pass through anim 19.
		if (moveCode[0] < 100) {
			int group;
			switch (fighter.anim) {
			default:
				group = 0;
				break;
			case 2:
			case 3:
			case 4:
			case 14:
			case 15:
			case 16:
				group = 1;
				break;
			}
			if (group != 0) {
				if (other.anim == 7 || other.anim == 6)
					hitType[0] = -1;
			} else if (isKnockedDown(fighter)) {
				if (other.anim == 7)
					hitType[0] = -1;
				else
					hitType[0] = 1;
			} else {
				int airGroup;
				switch (fighter.anim) {
				default:
					airGroup = 0;
					break;
				case 11:
				case 12:
				case 13:
				case 17:
				case 18:
				case 19:
					airGroup = 1;
					break;
				}
				if (airGroup != 0) {
					if (other.anim == 6)
						hitType[0] = -1;
					if (other.anim == 7) {
						if (fighter.anim == 11 || fighter.anim == 12 || fighter.anim == 13)
							hitType[0] = -1;
						if (fighter.anim == 17 || fighter.anim == 18 || fighter.anim == 19)
							hitType[0] = 1;
					}
				} else if (other.anim == 6 && fighter.comboLevel > 0)
					hitType[0] = 1;
			}
		} else if (moveCode[0] > 200 && moveCode[0] < 300) {
			if (other.anim == 6)
				hitType[0] = -1;
			else
				hitType[0] = 1;
		} else if (moveCode[0] > 400 && moveCode[0] < 500
				&& other.anim == 19) {
			hitType[0] = 0; // neither block nor hit
			return;
		}
		if (boxType == 7 || boxType == 14) {
			if (other.anim == 7 || other.anim == 6)
				hitType[0] = -1;
		} else if (boxType == 8) {
			if (other.anim == 7)
				hitType[0] = -1;
		} else if (boxType == 9) {
			if (other.anim == 6)
				hitType[0] = -1;
		} else if (boxType == 10)
			hitType[0] = 1;
		if (hitType[0] == -1) {
			// Codes 101..199 and above 300 deal chip damage on block instead of none.
			if (moveCode[0] > 100 && moveCode[0] < 200 || moveCode[0] > 300)
				hitType[0] = -2;
		} else if (hitType[0] == 1) {
			// The damage is the last two digits, so move code 215 deals 15.
			if (moveCode[0] > 100)
				hitType[0] = moveCode[0] % 100;
			else
				hitType[0] = moveCode[0];
		}
		fighter.hitConnected = true;
		other.gotHit = false;
		// After a connect, the attacker cannot hit again until noHit, locked or loopHitDone is
		// cleared. setAnim clears locked on anims 0 and 5.
		if (fighter.state == 2)
			fighter.noHit = true;
		else if (fighter.state == 0 || fighter.state == 1)
			fighter.locked = true;
		else
			fighter.loopHitDone = true;
		if (fighter.character == 7 && (fighter.anim == 36 || fighter.anim == 40))
			fighter.noHit = true;
		if (moveCode[0] > 400 && moveCode[0] < 500) {
			switch (fighter.character) {
			default:
				break;
			case 4:
				other.reactJump = true;
				return;
			case 11:
				other.reactLow = true;
				break;
			}
		}
	}


	// Apply a hit result to the fighter's energy and update score and combo counters
	private void applyHitResult(Fighter fighter, short hitResult) {
		int points = 0;
		// Points are only awarded when flags is exactly 1153.
		if (flags != 1153)
			return;
		if (fighter.isCpu && hitResult > 0) {
			if (hitResult < 10)
				score += 100;
			else if (hitResult < 12)
				score += 200;
			else if (hitResult < 14)
				score += 300;
			else if (hitResult < 16)
				score += 400;
			else if (hitResult < 18)
				score += 500;
			else
				score += 1000;
			// The score is capped at 9,999,999.
			score = min(score, 9999999);
		}
		if (hitResult > 0)
			points = hitResult;
		else if (hitResult == -2)
			points = 4;
		else if (hitResult == -1) { // block
			fighter.pendingPoints = 0;
			return;
		}
		if (!fighter.isCpu)
			points = points * damageScale[menus[2].entries[0].value] / 256;
		fighter.stun += points;
		fighter.health -= points;
		// A second score within 2000 ms of lastScoreTime clears the pending total first.
		if (currentTime - fighter.lastScoreTime < 2000L) {
			fighter.pendingPoints = 0;
			fighter.lastScoreTime = 0L;
		}
		// Hits above 2 landing within 1500 ms of the previous one add to the running combo total.
		if (hitResult > 2 && currentTime - fighter.lastComboTime <= 1500L)
			fighter.pendingPoints += hitResult; // combo
		else
			fighter.pendingPoints = hitResult; // normal
		fighter.lastComboTime = currentTime;
		// The overshoot below zero is taken back from score, so score counts only energy actually
		// removed. Energy 3 hit for 10 gives a score of +3.
		if (fighter.health < 0) {
			fighter.stun += fighter.health;
			fighter.health = 0;
		}
		if (fighter.isCpu && hitResult != -2) {
			comboTimer = currentTime;
			if (comboActive) {
				comboHitRun++;
				comboDamageRun += hitResult;
			}
			// The 3000 bonus is granted once, at energy exactly 96, because specialBonusTime is then
			// non-zero.
			if (player1.health == 96 && specialBonusTime == 0L) {
				score += 3000;
				specialBonusTime = currentTime;
			}
		}
	}


  private void applyDamage(Fighter defender, int damage, int moveCode, int hitX, int hitY) {
    if (damage == 0) return;
    defender.frozen = false;
    defender.pushable = true;
    defender.collided = true;
    applyHitResult(defender, (short)damage);

    int strength = moveCode;
    // A moveCode value from 801 to 899 sets reactJump and drops by 700. After that, any strength
    // above 100 keeps only its last two digits, so 815 becomes 115 and then 15, and 250 becomes
    // 50.
    if (moveCode > 800 && strength < 900) { strength -= 700; defender.reactJump = true; }
    if (strength > 100) { strength %= 100; }

    switch (defender.character) {
      case 7:
        if (defender.motion.frame != 127 && (defender.motion.anim == 7 || defender.motion.anim == 6)) {
          defender.motion.anim = 8; defender.motion.frame = 0; defender.motion.timer = 0; defender.motion.subTimer = 0;
        } break;
    }

    // A hitX of -1 skips the hit marker. Negative damage shows anim 9 with length 4. Otherwise, strength
    // up to 8 gives length 2, up to 12 gives length 3, and above that length 4.
    if (hitX != -1) {
      defender.attack.index = 0; defender.attack.screenX = hitX; defender.attack.screenY = hitY;
      if (damage < 0) { defender.attack.anim = 9; defender.attack.length = 4; }
      else {
        defender.attack.anim = 10;
        if (strength <= 8) defender.attack.length = 2; else if (strength <= 12) defender.attack.length = 3; else defender.attack.length = 4;
      }
    }

    // The reactFire, reactJump, reactLow and reactThrown checks run before the zero-health check. A
    // flagged fighter at zero health therefore launches at 12000/-1172 with state 7, not by
    // the 14000/-1562 path below. Negative damage with health left only clears the flag and falls
    // through.
    if (defender.reactFire || defender.reactJump) {
      if (damage < 0 && defender.health > 0) {
        defender.reactFire = false; defender.reactJump = false;
      } else {
        setAnim(defender, (byte)29); defender.speedY = 12000; defender.speedX = -1172;
        if (defender.health > 0) defender.state = 8; else defender.state = 7;
        return;
      }
    }
    if (defender.reactLow) {
      if (damage < 0 && defender.health > 0) { defender.reactLow = false; }
      else {
        setAnim(defender, (byte)29); defender.speedY = 12000; defender.speedX = -1172;
        if (defender.health > 0) defender.state = 8; else defender.state = 7;
        return;
      }
    }
    if (defender.reactThrown) {
      if (damage < 0 && defender.health > 0) { defender.reactThrown = false; }
      else {
        setAnim(defender, (byte)29); defender.speedY = 12000; defender.speedX = -1172;
        if (defender.health > 0) defender.state = 8; else defender.state = 7;
        return;
      }
    }
    if (defender.health == 0) {
      defender.speedX = -1562; defender.speedY = 14000; defender.state = 7;
      setAnim(defender, (byte)29); return;
    }
    // A stunned fighter hit with moveCode above 300 goes on to state 8; other hits lead to state
    // 5.
    if (defender.height > 0) {
      if (moveCode > 300) { defender.speedX = -1172; defender.speedY = 12000; setAnim(defender, (byte)29); defender.state = 8; return; }
      defender.speedX = -1172; defender.speedY = 14000; setAnim(defender, (byte)29); defender.state = 5; return;
    }
    // At 32 or more hits in a row with damage above 2, the fighter goes to anim 29 with state
    // 8, stun resets and dizzyTime is set to 1.
    if (defender.stun >= 32 && damage > 2) { defender.speedX = -1172; defender.speedY = 12000; setAnim(defender, (byte)29); defender.state = 8; defender.stun = 0; defender.dizzyTime = 1; return; }
    // These two bands (501 to 599 and 201 to 299) test the raw moveCode, not strength.
    if (damage > 0 && moveCode > 500 && moveCode < 600) { defender.speedX = -1172; defender.speedY = 12000; setAnim(defender, (byte)29); defender.state = 8; return; }
    if (damage > 0 && moveCode > 200 && moveCode < 300) { defender.speedX = -1719; defender.speedY = 10000; defender.state = 6; setAnim(defender, (byte)29); return; }

    // Holding the block keys caps the upward speed at -1800. Otherwise it grows with strength.
    if (checkKeyPressed(defender.blockKey)) { defender.speedX = -1800; }
    else if (strength < 12)  { defender.speedX = -1800; }
    else if (strength < 16) { defender.speedX = -2400; }
    else { defender.speedX = -3000; }
    defender.speedY = 0;
    defender.projectiles[0].phase = 0; defender.projectiles[0].startTime = currentTime;
    // Both projectiles start at the fighter's horizontal centre, half the width of box 0, and 20
    // pixels above the stage bottom.
    defender.projectiles[0].x = defender.screenX + (defender.boxTable[0][2] >> 1);
    defender.projectiles[0].y = groundY + stageHeight - 10 - 10;
    defender.projectiles[0].height = 7281; defender.projectiles[0].speed = 0;
    // The second projectile starts 100 ms later and is shifted 0 to 7 pixels: left when facing is
    // 0, right otherwise.
    defender.projectiles[1].phase = 0; defender.projectiles[1].startTime = currentTime + 100;
    defender.projectiles[1].x = defender.screenX + (defender.boxTable[0][2] >> 1);
    if (defender.facing == 0) defender.projectiles[1].x -= nextRandomByte() & 7;
    else defender.projectiles[1].x += nextRandomByte() & 7;
    defender.projectiles[1].y = groundY + stageHeight - 10 - 10;
    defender.projectiles[1].height = 7281; defender.projectiles[1].speed = 0;
    // This reads state before the next line overwrites it with 5, so anim 28 is chosen only
    // when the fighter entered the call with state 1.
    if (damage > 0) { if (defender.state == 1) setAnim(defender, (byte)28); else setAnim(defender, (byte)27); }
    // A fighter whose input slot is not mapped is left unable to move.
    defender.state = 5; if (!isFightKeyHeld(defender.keyCode)) defender.holdFlag = false;
  }


  private void spawnEffect(int x, int y, int type) {
    int slot = -1;
    // Type 0 marks a free slot. When none of the 20 is free, the slot picked by nextRandomByte() %
    // 20 is overwritten.
    for (int i = 0; i < 20; i++) { if (effects[i].type == 0) { slot = i; break; } }
    if (slot == -1) slot = nextRandomByte() % 20;
    effects[slot].frameTimer = 0;
    // x is stored relative to the camera as a 16.16 fraction of 256 pixels, and y as a fraction of
    // 90. For example, x - cameraX = 128 gives 32768.
    effects[slot].x = ((x - cameraX) << 16) / 256;
    effects[slot].y = (y << 16) / 90;
    effects[slot].type = type;
    // Types outside 1 to 6 keep the velocity, sprites and timing left in the reused slot.
    switch (type) {
      case 1: case 3:
        effects[slot].vx = -6656; effects[slot].vy = 61440;
        if (type == 1) { effects[slot].frames = hitSparkIds; effects[slot].sprites = carFrames; }
        else if (type == 3) { effects[slot].frames = debrisIds; effects[slot].sprites = brickFrames; }
        effects[slot].frameCount = 3; effects[slot].frameDuration = 250L;
        effects[slot].frame = 0; effects[slot].image = 10; break;
      case 2: case 4:
        effects[slot].vx = 6656; effects[slot].vy = 61440;
        if (type == 2) { effects[slot].frames = hitSparkIds; effects[slot].sprites = carFrames; }
        else if (type == 4) { effects[slot].frames = debrisIds; effects[slot].sprites = brickFrames; }
        effects[slot].frameCount = 3; effects[slot].frameDuration = 250L;
        effects[slot].frame = 0; effects[slot].image = 10; break;
      case 5:
        effects[slot].vx = -6656; effects[slot].vy = 112640;
        effects[slot].frames = shardLeftIds; effects[slot].sprites = barrelFrames;
        effects[slot].frameCount = 2; effects[slot].frameDuration = 350L;
        effects[slot].frame = 0; effects[slot].image = 10; break;
      case 6:
        effects[slot].vx = 6656; effects[slot].vy = 112640;
        effects[slot].frames = shardRightIds; effects[slot].sprites = barrelFrames;
        effects[slot].frameCount = 2; effects[slot].frameDuration = 350L;
        effects[slot].frame = 0; effects[slot].image = 10; break;
    }
  }


  // Spawns the next projectile, alternating between the left and the right edge.
  private void spawnProjectile() {
    int x;
    // spawnSide alternates the spawn side: the right edge at worldWidth - 1, or the left edge shifted
    // out by the sprite width.
    if (spawnSide)
      x = worldWidth - 1;
    else
      x = -(((barrelFrames[0][2] << 16) / 256)) + 1;
    int i;
    for (i = 0; i < 10; i++) {
      if (!barrels[i].active) break;
      // When all 10 slots are active, this returns before spawnSide is toggled, so the side
      // alternation resumes where it stopped.
      if (i == 9) {
        return;
      }
    }
    barrels[i].frameTimer = 0;
    spawnSide = !spawnSide;
    barrels[i].x = x;
    // 161 pixels are stored in the same 16.16 fraction of 90 that the hit checks decode.
    barrels[i].y = (161 << 16) / 90;
    barrels[i].landed = false;
    // Objects spawned at x <= 0 move right; the others move left.
    if (x <= 0)
      barrels[i].vx = 7936;
    else
      barrels[i].vx = -7936;
    spawnCount++;
    barrels[i].active = true;
    barrels[i].frame = 0;
    barrels[i].bounces = 0;
    barrels[i].lastHit = 0;
    barrels[i].fallTime = 0;
    barrels[i].hitTimer = 0;
    barrels[i].hitCount = 0;
    lastSpawnTime = currentTime;
  }


  private void checkProjectileHits(Fighter attacker) {
      short box = 0;
      int w, h, x, y;
      // Returns while lastHitTime is nonzero. Every registered hit sets it, so no further hit is
      // checked until it is back to 0.
      if ((flags & 0x400) == 0 || lastHitTime != 0L || paused)
        return;
      // Action sets 0 and 5 re-arm every object so it can be struck again.
      if (attacker.anim == 0 || attacker.anim == 5)
        for (int k = 0; k < 10; k++)
          barrels[k].hitOnce = false;

      // The sequence and damage are read from player1 whichever fighter is passed in. Damage is
      // the last two digits of entry 8 of the action set.
      short seq = player1.animTable[player1.anim][player1.animFrame];
      int damage = player1.animTable[player1.anim][8] % 100;
      // The extra last pass checks the thrown special move instead of a body hitbox.
      for (int idx = 0; idx < player1.frameBoxes[seq][4] + 1; idx++) {
          if (idx == player1.frameBoxes[seq][4]) {
            // The special-move pass runs only when bit 0x200 is clear, the slot frame is not 127,
            // flags equals exactly 1153 (0x400 | 0x80 | 0x1), and the slot's worldX is within
            // 32768 of player2's.
            if ((flags & 0x200) != 0 || player1.motion.frame == 127 || flags != 1153
                || abs(player1.motion.worldX - player2.worldX) > 32768)
              break;
          } else {
            box = player1.frameBoxes[seq][idx];
            short curType;
            if ((curType = player1.boxTable[box][6]) != 1 && curType != 4 &&
              curType != 7 && curType != 8 &&
              curType != 9 && curType != 11 && curType != 12 && curType != 14)
              continue;
          }
          for (int p = 0; p < 10; p++) {
            if (barrels[p].active && barrels[p].bounces >= 1 && !barrels[p].hitOnce) {
              short cw = barrelFrames[0][2];
              short ch = barrelFrames[0][3];
              if (idx == player1.frameBoxes[seq][4]) {
                damage = motionTable[player1.motion.anim][2];
                // A zero damage entry for the slot's move ends the object loop for this pass.
                if (damage == 0)
                  break;
                damage %= 100;
                y = player1.motion.screenY + motionFrames[player1.motion.anim][player1.motion.frame][5];
                h = motionFrames[player1.motion.anim][player1.motion.frame][3];
                // Outside move 7, the box spans horizontally between motion.hitX and the centre of the
                // frame's box, starting from the smaller of the two.
                if (player1.motion.anim != 7) {
                    final int frameCenterX = (player1.motion.screenX + ((player1.motion.mirrored == 0) ? motionFrames[player1.motion.anim][player1.motion.frame][4] : motionFrames[player1.motion.anim][player1.motion.frame][6]) + motionFrames[player1.motion.anim][player1.motion.frame][2] / 2);
                    w = abs(player1.motion.hitX - frameCenterX);
                    x = min(player1.motion.hitX, frameCenterX);
                  }
                else {
                    x = player1.motion.screenX + ((player1.motion.mirrored == 0) ? motionFrames[player1.motion.anim][player1.motion.frame][4] : motionFrames[player1.motion.anim][player1.motion.frame][6]);
                    w = motionFrames[player1.motion.anim][player1.motion.frame][2];
                  }
                } else {
                    w = player1.boxTable[box][2];
                    h = player1.boxTable[box][3];
                    if (player1.facing == 0) {
                      x = cameraX + player1.screenX + (player1.boxTable[box][4]);
                      y = player1.screenY - player1.boxTable[box][3] + player1.boxTable[box][5];
                    } else {
                      // Mirrored facing reflects the box about the animation width: screenX +
                      // shadowRects[character][2] - offset - boxTable[box][2].
                      x = cameraX + player1.screenX - player1.boxTable[box][4] + shadowRects[player1.character][2] - player1.boxTable[box][2];
                      y = player1.screenY - player1.boxTable[box][3] + player1.boxTable[box][5];
                    }
                  }
                  int drawX = cameraX + barrels[p].x * stageWidth / worldWidth;
                  // This converts the stored 16.16 height back to pixels with the same factor of
                  // 90 used at spawn. The round trip truncates, so a spawn height of 161 reads
                  // back as 160.
                  int drawY = groundY + stageHeight - 10 - ((barrels[p].y * 90) >> 16) - barrelFrames[0][3];
                  if (rectsOverlap(x, y, w, h, drawX, drawY, cw, ch)) {
                    barrels[p].hitCount += damage;
                    lastHitTime = currentTime;
                    barrels[p].hitOnce = true;
                    player1.hitConnected = true;
                    // hitCount adds up damage across separate hits, so two hits of 7 destroy the
                    // object on the second (14 > 12).
                    if (barrels[p].hitCount > 12) {
                      barrels[p].active = false;
                      barrelsDestroyed++;
                      x = drawX;
                      y = ((barrels[p].y * 90) >> 16) + barrelFrames[0][3];
                      bonusScore += 1000;
                      spawnEffect(x, y, 5); spawnEffect(x + barrelFrames[8][2], y, 6);
                    } else {
                      bonusScore += 100;
                    }
                    // A special move that connects advances the slot to its next move and restarts
                    // its frame counters.
                    if (idx == player1.frameBoxes[seq][4]) {
                      player1.motion.frame = 0;
                      player1.motion.timer = 0;
                      player1.motion.subTimer = 0;
                      player1.motion.anim++;
                    }
                  }
                }
            }
          }

          // In this second pass, time spent overlapping any body box adds up per object. A single
          // call without contact resets it to zero.
          for (int p = 0; p < 10; p++) {
            if (barrels[p].active && barrels[p].bounces >= 1) {
              boolean touching = false;
              for (int idx = 0; idx < player1.frameBoxes[seq][4]; idx++) {
                  box = player1.frameBoxes[seq][idx];
                  w = player1.boxTable[box][2];
                  h = player1.boxTable[box][3];
                  int cw = barrelFrames[0][2];
                  int ch = barrelFrames[0][3];
                  if (player1.facing == 0) {
                    x = cameraX + player1.screenX + player1.boxTable[box][4];
                    y = player1.screenY - player1.boxTable[box][3] + player1.boxTable[box][5];
                  } else {
                    x = cameraX + player1.screenX - player1.boxTable[box][4] + shadowRects[player1.character][2] - player1.boxTable[box][2];
                    y = player1.screenY - player1.boxTable[box][3] + player1.boxTable[box][5];
                  }
                  int drawX = cameraX + barrels[p].x * stageWidth / worldWidth;
                  int drawY = groundY + stageHeight - 10 - ((barrels[p].y * 90) >> 16) - barrelFrames[0][3];
                  if (rectsOverlap(x, y, w, h, drawX, drawY, cw, ch)) {
                    touching = true;
                  }
                }
                if (touching) {
                  barrels[p].hitTimer += elapsedMs;
                } else {
                  barrels[p].hitTimer = 0;
                }
                // While player1.state is already 6, the timer is held at zero, so the 550 ms
                // push cannot fire again until that changes.
                if (player1.state != 6) {
                  if (barrels[p].hitTimer > 550L) {
                    player1.state = 6;
                    player1.speedX = -1500;
                    player1.speedY = 4000;
                    player1.height = 1;
                    setAnim(player1, (byte)29);
                    lastHitTime = currentTime;
                    player1.frozen = false;
                  }
                } else {
                  barrels[p].hitTimer = 0;
                }
              }
        }
    }


  // Checks player one's attack against the breakable parts of the opponent object.
  private void checkPartHits() {
      short box = 0;
      int partBroken = 0;
      if ((flags & 0x400) == 0 || lastHitTime != 0L || paused)
        return;
      // Only one part hit counts while player1.locked stays set.
      if (player1.locked)
        return;
      short seq;
      // A sequence entry of 255 means no attack.
      if ((seq = player1.animTable[player1.anim][player1.animFrame]) == 255)
        return;
      int damage = player1.animTable[player1.anim][8] % 100;
      // A failed condition on the special-move pass returns from the whole method. Since it is the
      // last pass, the effect matches a break.
      for (int idx = 0; idx < player1.frameBoxes[seq][4] + 1; idx++) {
          if (idx == player1.frameBoxes[seq][4]) {
            if ((flags & 0x200) != 0)
              return;
            if (player1.motion.frame == 127)
              return;
            if (flags != 1153)
              return;
            if (abs(player1.motion.worldX - player2.worldX) > 32768)
              return;
          } else {
            short curType;
            if ((box = player1.frameBoxes[seq][idx]) < 0 || box == 255
                || (curType = player1.boxTable[box][6]) != 1 && curType != 4 &&
              curType != 7 && curType != 8 &&
              curType != 9 && curType != 11 && curType != 12 && curType != 14)
              continue;
          }
          for (int part = 0; part < 11; part++) {
            // Parts 0 to 2 are never hittable.
            if (bonusObject.parts[part] && part != 0 && part != 1 && part != 2) {
              short pw = brickFrames[part][2];
              short ph = brickFrames[part][3];
              int px = player2.screenX + brickFrames[part][4];
              int py = player2.screenY + brickFrames[part][5] - brickFrames[3][3];
              int w, h, x, y;
              if (idx == player1.frameBoxes[seq][4]) {
                int movePower;
                if ((movePower = motionTable[player1.motion.anim][2]) == 0)
                  return;
                damage = movePower % 100;
                y = player1.motion.screenY + motionFrames[player1.motion.anim][player1.motion.frame][5];
                h = motionFrames[player1.motion.anim][player1.motion.frame][3];
                if (player1.motion.anim != 7) {
                    final int frameCenterX = (player1.motion.screenX + ((player1.motion.mirrored == 0) ? motionFrames[player1.motion.anim][player1.motion.frame][4] : motionFrames[player1.motion.anim][player1.motion.frame][6]) + motionFrames[player1.motion.anim][player1.motion.frame][2] / 2);
                    w = abs(player1.motion.hitX - frameCenterX);
                    x = min(player1.motion.hitX, frameCenterX);
                  }
                else {
                    x = player1.motion.screenX + ((player1.motion.mirrored == 0) ? motionFrames[player1.motion.anim][player1.motion.frame][4] : motionFrames[player1.motion.anim][player1.motion.frame][6]);
                    w = motionFrames[player1.motion.anim][player1.motion.frame][2];
                  }
              } else {
                w = player1.boxTable[box][2];
                h = player1.boxTable[box][3];
                if (player1.facing == 0) {
                  x = player1.screenX + player1.boxTable[box][4];
                  y = player1.screenY - player1.boxTable[box][3] + player1.boxTable[box][5];
                } else {
                  x = player1.screenX - player1.boxTable[box][4] + shadowRects[player1.character][2] - player1.boxTable[box][2];
                  y = player1.screenY - player1.boxTable[box][3] + player1.boxTable[box][5];
                }
              }
              if (rectsOverlap(x, y, w, h, px, py, pw, ph)) {
                short zone = brickFrames[part][6];
                int hitX = px + brickFrames[part][2] / 2;
                int hitY = ((player2.height * 90) >> 16) - brickFrames[part][5] + brickFrames[part][3];
                if (idx == player1.frameBoxes[seq][4]) {
                  player1.motion.frame = 0;
                  player1.motion.timer = 0;
                  player1.motion.subTimer = 0;
                  player1.motion.anim++;
                }
                // Each zone holds 90 damage; crossing a multiple of 45 breaks a piece off.
                switch (zone) {
                  case 0:
                    if (bonusObject.meterA < 90) {
                      int before = bonusObject.meterA / 45;
                      bonusObject.meterA += damage;
                      // For example, meterA 40 plus 10 gives 50, and 50 / 45 = 1 > 0 marks a
                      // piece broken. Damage can overshoot 90; the zone then takes no more.
                      if (bonusObject.meterA / 45 > before)
                        partBroken = 1;
                      player1.locked = true;
                    }
                    break;
                  case 1:
                    if (bonusObject.meterB < 90) {
                      int before = bonusObject.meterB / 45;
                      bonusObject.meterB += damage;
                      if (bonusObject.meterB / 45 > before)
                        partBroken = 1;
                      player1.locked = true;
                    }
                    break;
                  case 2:
                    // The roof takes damage only after the left, right and front zones have each
                    // reached 90.
                    if (bonusObject.meterC < 90 && bonusObject.meterA >= 90 && bonusObject.meterB >= 90
                        && bonusObject.meterD >= 90) {
                      int before = bonusObject.meterC / 45;
                      bonusObject.meterC += damage;
                      if (bonusObject.meterC / 45 > before)
                        partBroken = 1;
                      player1.locked = true;
                    }
                    break;
                  case 3:
                    if (bonusObject.meterD < 90) {
                      int before = bonusObject.meterD / 45;
                      bonusObject.meterD += damage;
                      if (bonusObject.meterD / 45 > before)
                        partBroken = 1;
                      player1.locked = true;
                    }
                    break;
                }
                // player1.locked is set only when a zone accepted damage, so a hit on a full zone moves
                // on to the next part. The first accepted hit ends the call, so at most one part
                // is damaged per call.
                if (player1.locked) {
                  bonusScore += 100;
                  player1.hitConnected = true;
                  lastHitTime = currentTime;
                  spawnEffect(hitX + cameraX, hitY, 3);
                  spawnEffect(hitX + cameraX, hitY, 4);
                  if (partBroken != 0) {
                    bonusScore += 500;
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


    // Hits that land on the opponent's zones fill the combo meter bars.
    private void checkZoneHits() {
        if ((flags & 0x400) == 0 || lastHitTime != 0L || paused) {
            return;
        }
        if (player1.locked) {
            return;
        } else {
            int box = 0;
            int barFilled = 0;
            short frameSet = player1.animTable[player1.anim][player1.animFrame];
            int power = player1.animTable[player1.anim][8] % 100;

            // The loop runs one slot past the box count. That extra slot stands for the fighter's
            // active move data (player1.motion) instead of a frame box, and it must also pass the
            // checks below.
            for (int slot = 0; slot < player1.frameBoxes[frameSet][4] + 1; ++slot) {
                if (slot == player1.frameBoxes[frameSet][4]) {
                    if ((flags & 0x200) != 0) {
                        return;
                    }

                    if (player1.motion.frame == 127) {
                        return;
                    }

                    // Besides bit 0x400, which was checked on entry, the extra slot needs flags to
                    // equal exactly 1153.
                    if (flags != 1153) {
                        return;
                    }

                    if (abs(player1.motion.worldX - player2.worldX) > 32768) {
                        return;
                    }
                } else {
                    box = player1.frameBoxes[frameSet][slot];
                    short boxType = player1.boxTable[box][6];
                    // Only boxes of these types can fill the meter. Every other box type is
                    // skipped for this slot.
                    if (boxType != 1 && boxType != 4 && boxType != 7 && boxType != 8 && boxType != 9 && boxType != 11 && boxType != 12 && boxType != 14) {
                        continue;
                    }
                }

                for (int zone = 0; zone < 18; ++zone) {
                    if (bonusObject.parts[zone] && zone != 0 && zone != 11 && zone != 12 && zone != 13) {
                        int hitW = player1.boxTable[box][2];
                        short hitH = player1.boxTable[box][3];
                        short zoneW = carFrames[zone][2];
                        short zoneH = carFrames[zone][3];
                        int hitX;
                        int hitY;
                        if (slot == player1.frameBoxes[frameSet][4]) {
                            int movePower = motionTable[player1.motion.anim][2];
                            if (movePower == 0) {
                                return;
                            }

                            // For the extra slot, the move's own power replaces the frame's power.
                            // For example, 315 % 100 gives 15.
                            power = movePower % 100;
                            hitY = player1.motion.screenY + motionFrames[player1.motion.anim][player1.motion.frame][5];
                            hitH = motionFrames[player1.motion.anim][player1.motion.frame][3];
                            if (player1.motion.anim != 7) {
                                int frameCenterX = player1.motion.mirrored == 0 ? motionFrames[player1.motion.anim][player1.motion.frame][4] : motionFrames[player1.motion.anim][player1.motion.frame][6];
                                frameCenterX += player1.motion.screenX;
                                frameCenterX += motionFrames[player1.motion.anim][player1.motion.frame][2] / 2;
                                // The hit rectangle spans from motion.hitX to the horizontal centre of
                                // the frame, on whichever side that centre lies. For example,
                                // motion.hitX 100 and centre 140 give hitX 100 and hitW 40.
                                hitW = abs(player1.motion.hitX - frameCenterX);
                                hitX = min(player1.motion.hitX, frameCenterX);
                            } else {
                                hitX = player1.motion.mirrored == 0 ? motionFrames[player1.motion.anim][player1.motion.frame][4] : motionFrames[player1.motion.anim][player1.motion.frame][6];
                                hitX += player1.motion.screenX;
                                hitW = motionFrames[player1.motion.anim][player1.motion.frame][2];
                            }
                        } else if (player1.facing == 0) {
                            hitX = player1.screenX + player1.boxTable[box][4];
                            hitY = player1.screenY - player1.boxTable[box][3] + player1.boxTable[box][5];
                        } else {
                            // While airborne, the box offset is mirrored inside the jump frame
                            // width (shadowRects[player1.character][2]) rather than added to screenX.
                            hitX = player1.screenX - player1.boxTable[box][4] + shadowRects[player1.character][2] - player1.boxTable[box][2];
                            hitY = player1.screenY - player1.boxTable[box][3] + player1.boxTable[box][5];
                        }

                        // Zone rectangles are placed relative to player2, raised by the height of
                        // zone 0. That is why zone 0 itself is never tested.
                        if (rectsOverlap(hitX, hitY, hitW, hitH, player2.screenX + carFrames[zone][4], player2.screenY + carFrames[zone][5] - carFrames[0][3], zoneW, zoneH)) {
                            short bar = carFrames[zone][6];
                            // The screen X of the effect comes from player2.worldX, scaled by
                            // stageWidth/worldWidth and shifted by cameraX, then centred on the zone.
                            int fxX = cameraX + player2.worldX * stageWidth / worldWidth + carFrames[zone][4] + carFrames[zone][2] / 2;
                            int fxY = (player2.height * 90 >> 16) + carFrames[0][3] - carFrames[zone][5];
                            int before;
                            switch (bar) {
                                case 0:
                                    if (bonusObject.meterA < 40) {
                                        // Because meterA is below 40 here, before is always 0.
                                        // barFilled is set only when this hit lifts meterA to 40
                                        // or more. For example, 30 plus 15 gives 45.
                                        before = bonusObject.meterA / 40;
                                        bonusObject.meterA += power;
                                        if (bonusObject.meterA / 40 > before) {
                                            barFilled = 1;
                                        }

                                        // Once player1.locked is set, this method returns at its start
                                        // for as long as the flag stays set. At most one zone hit
                                        // is counted per call.
                                        player1.locked = true;
                                    }
                                    break;
                                case 1:
                                    if (bonusObject.meterB < 40) {
                                        before = bonusObject.meterB / 40;
                                        bonusObject.meterB += power;
                                        if (bonusObject.meterB / 40 > before) {
                                            barFilled = 1;
                                        }

                                        player1.locked = true;
                                    }
                                    break;
                                case 2: // only once both other bars are full
                                    // Bar 2 has no upper cap. Every time meterC crosses a multiple
                                    // of 40, it counts as a filled bar.
                                    if (bonusObject.meterA >= 40 && bonusObject.meterB >= 40) {
                                        before = bonusObject.meterC / 40;
                                        bonusObject.meterC += power;
                                        if (bonusObject.meterC / 40 > before) {
                                            barFilled = 1;
                                        }

                                        player1.locked = true;
                                    }
                            }

                            if (player1.locked) {
                                // When the hit came from the extra slot, the active move data
                                // advances to its next stage and its frame counters restart.
                                if (slot == player1.frameBoxes[frameSet][4]) {
                                    player1.motion.frame = 0;
                                    player1.motion.timer = 0;
                                    player1.motion.subTimer = 0;
                                    ++player1.motion.anim;
                                }

                                bonusObject.timer = 500L;
                                player1.hitConnected = true;
                                bonusScore += 100;
                                if (player1.worldX < player2.worldX) {
                                    bonusObject.facing = false;
                                } else {
                                    bonusObject.facing = true;
                                }

                                lastHitTime = currentTime;
                                spawnEffect(fxX, fxY, 1);
                                if (barFilled != 0) {
                                    bonusScore += 500;
                                    spawnEffect(fxX - (nextRandomByte() & 15), fxY + (nextRandomByte() & 15), 1);
                                    spawnEffect(fxX, fxY, 2);
                                    spawnEffect(fxX + (nextRandomByte() & 15), fxY + (nextRandomByte() & 15), 2);
                                }

                                // Only the first overlapping zone scores. The return stops any
                                // further slots and zones.
                                return;
                            }
                        }
                    }
                }
            }

        }
    }


    private void resolveHit(Fighter first, Fighter second) {
        if ((flags & 0x200) != 0) {
            return;
        }

        if (first.state == 6 || second.state == 6 || first.state == 7 || second.state == 7 || first.state == 8 || second.state == 8) {
            return;
        }

        if (first.anim == 29 || second.anim == 29 || first.anim == 30 || second.anim == 30 || first.anim == 31 || second.anim == 31 || first.anim == 44 || second.anim == 44) {
            return;
        }

        if (first.state == 5 && first.height > 0 || second.state == 5 && second.height > 0) {
            return;
        }

        // Both computeHit calls run before either applyDamage, so a trade is judged on the state
        // before any damage. The outputs cross over: first receives what second dealt, and second
        // receives what first dealt.
        computeHit(first, second, damageOut, moveCodeOut, hitXOut, hitYOut);
        computeHit(second, first, hitDamage, hitMoveCode, hitPointX, hitPointY);
        applyDamage(first, hitDamage[0], hitMoveCode[0], hitPointX[0], hitPointY[0]);
        applyDamage(second, damageOut[0], moveCodeOut[0], hitXOut[0], hitYOut[0]);
        // lastHitTime changes only when damage actually landed in at least one direction.
        if (hitDamage[0] != 0 || damageOut[0] != 0) {
            lastHitTime = currentTime;
        }

    }


    private void resolveThrow(Fighter attacker, Fighter defender) {
        if ((flags & 0x200) != 0) {
            return;
        }

        if (attacker.motion.frame == 127) {
            return;
        }

        if (flags == 1154) {
            return;
        }

        if (abs(attacker.motion.worldX - defender.worldX) > 32768) {
            return;
        }

        if (defender.state == 6 || defender.state == 7 || defender.state == 8) {
            return;
        }

        if (defender.anim == 29 || defender.anim == 30 || defender.anim == 31 || defender.anim == 44) {
            return;
        }

        if (defender.state == 5 && defender.height > 0) {
            return;
        }

        int power = motionTable[attacker.motion.anim][2];
        if (power == 0) {
            return;
        }

        // With blockMode 2, the defender is first switched to anim 7 or 6, depending on its state
        // and anim. This happens before the overlap test, so it happens even on a miss.
        if (defender.blockMode == 2) {
            if (defender.state != 0 && (defender.state != 5 || defender.anim != 27)) {
                if (defender.state == 1 || defender.state == 5 && defender.anim == 28) {
                    setAnim(defender, (byte) 6);
                    defender.counter = 0;
                }
            } else {
                setAnim(defender, (byte) 7);
                defender.counter = 0;
            }
        }

        int result = 0;
        int hitY = motionFrames[attacker.motion.anim][attacker.motion.frame][5];
        hitY += attacker.motion.screenY;
        short hitH = motionFrames[attacker.motion.anim][attacker.motion.frame][3];
        int hitW;
        int hitX;
        if (attacker.motion.anim != 7) {
            int frameCenterX = attacker.motion.mirrored == 0 ? motionFrames[attacker.motion.anim][attacker.motion.frame][4] : motionFrames[attacker.motion.anim][attacker.motion.frame][6];
            frameCenterX += attacker.motion.screenX;
            frameCenterX += motionFrames[attacker.motion.anim][attacker.motion.frame][2] / 2;
            hitW = abs(attacker.motion.hitX - frameCenterX);
            hitX = min(attacker.motion.hitX, frameCenterX);
        } else {
            hitX = attacker.motion.mirrored == 0 ? motionFrames[attacker.motion.anim][attacker.motion.frame][4] : motionFrames[attacker.motion.anim][attacker.motion.frame][6];
            hitX += attacker.motion.screenX;
            hitW = motionFrames[attacker.motion.anim][attacker.motion.frame][2];
        }

        short frameSet = defender.animTable[defender.anim][defender.animFrame];

        for (int slot = 0; slot < defender.frameBoxes[frameSet][4]; ++slot) {
            short box = defender.frameBoxes[frameSet][slot];
            // Box types 3, 4 and 5 on the defender never take a hit.
            if (defender.boxTable[box][6] != 3 && defender.boxTable[box][6] != 4 && defender.boxTable[box][6] != 5) {
                short boxW = defender.boxTable[box][2];
                short boxH = defender.boxTable[box][3];
                int boxY;
                int boxX;
                if (defender.facing == 0) {
                    boxX = defender.screenX + defender.boxTable[box][4];
                    boxY = defender.screenY - defender.boxTable[box][3] + defender.boxTable[box][5];
                } else {
                    boxX = defender.screenX - defender.boxTable[box][4] + shadowRects[defender.character][2] - defender.boxTable[box][2];
                    boxY = defender.screenY - defender.boxTable[box][3] + defender.boxTable[box][5];
                }

                if (rectsOverlap(hitX, hitY, hitW, hitH, boxX, boxY, boxW, boxH)) {
                    if (defender.boxTable[box][6] != 2 && defender.boxTable[box][6] != 10) {
                        // Guard boxes (types 2 and 10) win. Once result is -2, a later plain
                        // overlap cannot turn it back into 1.
                        if (result != -2) {
                            result = 1;
                        }
                    } else {
                        result = -2;
                    }

                    if (attacker.motion.anim == 4 || attacker.motion.anim == 7) {
                        defender.reactFire = true;
                    }

                    if (attacker.motion.anim == 23) {
                        defender.reactThrown = true;
                    }
                }
            }
        }

        if (result == 0) {
            return;
        }

        // In anim 6 or 7, any contact counts as guarded.
        if (defender.anim == 7 || defender.anim == 6) {
            result = -2;
        }

        if (result == 1) {
            // On a clean hit, power is reduced to damage. For example, 315 gives 15, 150 gives 50,
            // and 100 or less leaves 1.
            if (power > 300) {
                result = power - 300;
            } else if (power > 100) {
                result = power - 100;
            }
        }

        applyDamage(defender, result, power, -1, -1);

        if (result > 0) {
            lastHitTime = currentTime;
        }

        defender.gotHit = true;
        attacker.hitConnected = true;
        // Except for motion.anim 7, any contact ends the current stage and advances the move. Move 7
        // keeps running, but a guarded contact pushes tick to its final hit.
        if (attacker.motion.anim != 7) {
            attacker.motion.frame = 0;
            attacker.motion.timer = 0;
            attacker.motion.subTimer = 0;
            ++attacker.motion.anim;
        } else if (result == -2) {
            attacker.tick = attacker.tickEnd - 1;
        }

    }


    private void resolveClash(Fighter first, Fighter second) {
        if ((flags & 0x200) != 0) {
            return;
        }

        if (first.motion.frame == 127 || second.motion.frame == 127) {
            return;
        }

        // Both active moves must carry bit 1 in motionTable column 3 to clash.
        if ((motionTable[first.motion.anim][3] & 1) != 0 && (motionTable[second.motion.anim][3] & 1) != 0) {
            int firstX;
            if (first.motion.mirrored == 0) {
                firstX = first.motion.screenX + motionFrames[first.motion.anim][first.motion.frame][4];
            } else {
                firstX = first.motion.screenX + motionFrames[first.motion.anim][first.motion.frame][6];
            }

            short firstW = motionFrames[first.motion.anim][first.motion.frame][2];
            int secondX;
            if (second.motion.mirrored == 0) {
                secondX = second.motion.screenX + motionFrames[second.motion.anim][second.motion.frame][4];
            } else {
                secondX = second.motion.screenX + motionFrames[second.motion.anim][second.motion.frame][6];
            }

            // Both heights are zero, so only the horizontal extents are compared. On overlap, both
            // moves advance to their next stage.
            if (rectsOverlap(firstX, 0, firstW, 0, secondX, 0, motionFrames[second.motion.anim][second.motion.frame][2], 0)) {
                first.motion.frame = 0;
                first.motion.timer = 0;
                first.motion.subTimer = 0;
                ++first.motion.anim;
                second.motion.frame = 0;
                second.motion.timer = 0;
                second.motion.subTimer = 0;
                ++second.motion.anim;
            }
        }
    }


    private void chooseAiAction(Fighter fighter) {
        fighter.lastActionTime = this.currentTime;
        if ((flags & 0x200) != 0) {
            // With 0x200 set, lastActionTime is cleared so that the next call is not held back by
            // the time just stored. A worldX above 15000 maps to action 30 and one below 10000 maps
            // to 31. Values in between fall through to normal selection.
            fighter.lastActionTime = 0L;
            if (flags == 34715) {
                fighter.aiTarget = 127;
                return;
            }

            if (fighter.worldX > 15000 && fighter.height == 0) {
                fighter.aiTarget = 30;
                return;
            }

            if (fighter.worldX < 10000 && fighter.height == 0) {
                fighter.aiTarget = 31;
                return;
            }
        }

        if (flags == 1154) {
            fighter.aiTarget = 127;
            return;
        }

        // This reacts to the opponent's active move data when it lies 15000 to 40000 away on the
        // side it faces, choosing 32 or 33.
        if (fighter.opponent.motion.frame != 127) {
            int gap;
            if (fighter.opponent.motion.mirrored == 0) {
                gap = fighter.worldX - fighter.opponent.motion.worldX;
                if (gap > 15000 && gap < 40000) {
                    fighter.aiTarget = 32;
                    return;
                }
            } else if (fighter.opponent.motion.mirrored == 1) {
                gap = fighter.opponent.motion.worldX - fighter.worldX;
                if (gap > 15000 && gap < 40000) {
                    fighter.aiTarget = 33;
                    return;
                }
            }
        }

        int totalWeight = 0;
        int count = 0;
        int distance = abs(fighter.worldX - fighter.opponent.worldX);

        for (int action = 0; action < 30; ++action) {
            // An action is a candidate only if its range (column 0 × 1000) covers the distance.
            // For example, 20 reaches 20000. In state 2, only actions whose column 1 equals 2
            // qualify. There are at most 30 actions, which matches the size of candidates.
            if (fighter.aiTable[action][0] * 1000 >= distance && (fighter.state != 2 || fighter.aiTable[action][1] == 2)) {
                // The weight is tripled when the opponent's state matches column 3. The same
                // rule must be used in the pick loop below, or the picks drift from totalWeight.
                totalWeight += fighter.opponent.state == fighter.aiTable[action][3] ? fighter.aiTable[action][2] * 3 : fighter.aiTable[action][2];
                candidates[count++] = (byte) action;
            }
        }

        int roll = nextRandomByte();
        int chance;
        // This threshold shrinks with distance, so fewer rolls pass it and weighted picks get
        // rarer the farther apart the fighters are.
        if (distance > 40000) {
            chance = 10;
        } else if (distance > 15000) {
            chance = 64;
        } else {
            chance = 192;
        }

        int sum;
        if (totalWeight > 0 && roll < chance) {
            int pick = abs(this.nextRandomByte() << 24 | this.nextRandomByte() << 16 | this.nextRandomByte() << 8 | this.nextRandomByte());
            // This is a weighted pick. For example, with weights 2 and 15 the total is 17, so pick
            // values 0 and 1 choose the first candidate and 2 to 16 choose the second.
            pick %= totalWeight;
            sum = 0;

            for (int k = 0; k < count; ++k) {
                sum += fighter.opponent.state == fighter.aiTable[candidates[k]][3] ? fighter.aiTable[candidates[k]][2] * 3 : fighter.aiTable[candidates[k]][2];
                if (pick < sum) {
                    fighter.aiTarget = candidates[k];
                    break;
                }
            }
        } else {
            int range = fighter.opponent.state == fighter.aiTable[30][3] ? fighter.aiTable[30][2] * 3 : fighter.aiTable[30][2];
            range += fighter.opponent.state == fighter.aiTable[30][3] ? fighter.aiTable[32][2] * 3 : fighter.aiTable[32][2];
            int pick = this.nextRandomByte() % range;
            sum = fighter.opponent.state == fighter.aiTable[30][3] ? fighter.aiTable[30][2] * 3 : fighter.aiTable[30][2];
            // The fallback chooses between the 30/31 pair and the 32/33 pair using the weights of
            // rows 30 and 32, with the direction taken from which fighter has the larger worldX.
            if (pick < sum) {
                if (fighter.worldX > fighter.opponent.worldX) {
                    fighter.aiTarget = 30;
                } else {
                    fighter.aiTarget = 31;
                }
            } else if (fighter.worldX > fighter.opponent.worldX) {
                fighter.aiTarget = 32;
            } else {
                fighter.aiTarget = 33;
            }

            int swapChance;
            if (distance > 40000) {
                // Beyond 40000, the direction is never swapped.
                swapChance = 0;
            } else if (distance > 15000) {
                swapChance = 64;
            } else {
                swapChance = 192;
            }

            // Sometimes move the opposite way
            if (this.nextRandomByte() < swapChance) {
                if (fighter.aiTarget == 30) {
                    fighter.aiTarget = 31;
                } else if (fighter.aiTarget == 31) {
                    fighter.aiTarget = 30;
                } else if (fighter.aiTarget == 32) {
                    fighter.aiTarget = 33;
                } else if (fighter.aiTarget == 33) {
                    fighter.aiTarget = 32;
                }
            }
        }

        // While 0x200 is set, actions 30 and 31 from normal selection become 127.
        if ((flags & 0x200) != 0 && (fighter.aiTarget == 30 || fighter.aiTarget == 31)) {
            fighter.aiTarget = 127;
        }

    }


    // Reads the player's input (or the CPU's chosen action) and starts the fighter's next move.
    private void processFighterInput(Fighter fighter) {
        // frameAction defaults to 0 and is replaced only for human fighters.
        int frameAction = 0;
        // holdBack and inFront are cleared on every call before any early return, so a fighter that
        // leaves early this tick has neither flag set. Only the branches below set holdBack back to
        // 1.
        fighter.holdBack = 0;
        fighter.inFront = false;
        // Bit 0x200 of flags shuts out human control for the whole tick. A CPU fighter keeps
        // acting, but the same bit later zeroes both range flags, so even the CPU cannot start a
        // move gated on them.
        if ((flags & 0x200) != 0 && !fighter.isCpu) {
            return;
        }
        // Within 2000 ms of fighter.dizzyTime, measured against currentTime, the fighter takes no input at
        // all. A fighter found in state 9 is first dropped to state 0 and then given state 47. The
        // return leaves holdBack and inFront at the cleared values set above.
        if (currentTime - fighter.dizzyTime < 2000L) {
            if (fighter.state == 9) {
                fighter.state = 0;
                setAnim(fighter, (byte) 47);
            }
            return;
        }
        // A CPU fighter re-plans only after aiDelays[countRemaining()] ms have passed since
        // fighter.lastActionTime. In between it keeps acting on its current aiTarget.
        if (fighter.isCpu && currentTime - fighter.lastActionTime >= aiDelays[countRemaining()]) {
            chooseAiAction(fighter);
        }
        // While either fighter is in state 7, the CPU's target is forced to 127, overriding any
        // choice made just above. 127 matches none of the aiTarget values tested below, and every
        // aiTable lookup checks for it first.
        if (fighter.isCpu && (player1.state == 7 || player2.state == 7)) {
            fighter.aiTarget = 127;
        }
        // When isKnockedDown(fighter) holds, the fighter is marked as already moved and all input
        // handling below is skipped. Otherwise, a fighter in state 2 whose anim lies outside
        // 32–41 is switched to state 20.
        if (isKnockedDown(fighter)) {
            fighter.holdFlag = true;
        } else if (fighter.state == 2 && (fighter.anim < 32 || fighter.anim > 41)) {
            setAnim(fighter, (byte) 20);
        }
        // holdFlag means a move was already started for this fighter, so no second one is read
        // this tick.
        if (fighter.holdFlag) {
            return;
        }
        // State 3 accepts no input.
        if (fighter.state == 3) {
            return;
        }
        // Non-zero when the opponent is near enough for a throw (short and long range).
        int closeRange;
        int farRange;
        if (gameMode == 0) {
            // closeRange is 1 when the gap is under 4096 and the opponent is not a projectile.
            // farRange can only be 1 when closeRange is 0, so the two flags never hold together:
            // a gap of 3000 gives (1, 0), 6000 gives (0, 1) and 9000 gives (0, 0). Outside
            // gameMode 0 both stay 0, so no move gated on either flag can start.
            farRange = (closeRange = getPlayerGap() < 4096 && !isKnockedDown(fighter.opponent) ? 1 : 0) == 0 && getPlayerGap() < 8192 && !isKnockedDown(fighter.opponent) ? 1 : 0;
        } else {
            closeRange = 0;
            farRange = 0;
        }
        // resetHistory stays 1 unless a branch below clears it. When a human starts a move inside the
        // switch, resetInputHistory is called only while resetHistory is still 1, so the branches that clear it
        // leave that call out.
        int resetHistory = 1;
        // State 9 is consumed here. A CPU with no pending target (127) that is within either range
        // gets a fresh choice first. Then state is reset to 0, so the tests below treat the
        // fighter as being in state 0.
        if (fighter.state == 9) {
            if (fighter.isCpu && fighter.aiTarget == 127 && (closeRange != 0 || farRange != 0)) {
                chooseAiAction(fighter);
            }
            fighter.state = 0;
        }
        // Only human fighters read inputHistory[historyHead].command. It is stored into keyCode when a move
        // starts, and stays 0 for the CPU.
        if (!fighter.isCpu) {
            frameAction = inputHistory[historyHead].command;
        }
        // This comes after the state-9 re-plan, so that re-plan still sees the real range flags;
        // only the moves in the switch lose them.
        if ((flags & 0x200) != 0) {
            closeRange = 0;
            farRange = 0;
        }
        // Each character case is a ladder of nested tests. Every test is the negation of one
        // special's trigger, so when a test fails, control skips its block, runs the setup written
        // just after that block's closing brace, and breaks. Tests are evaluated outermost first,
        // so when two triggers match in the same tick the outer one wins, and moving a test inward
        // lowers its priority. A human triggers a special through matchSequence and the CPU
        // through an exact aiTarget value. Every setup sets holdFlag, so the generic state
        // handling after the switch is skipped.
        switch (fighter.character) {
            case 0:
            // Characters 0 and 1 share this ladder. The first three tests also require character
            // 0, so character 1 starts at the second group, and a CPU target of 20–22 starts a
            // different move for each of the two characters.
            case 1:
                {
                    // The three tests below pair sequence key 6, 7 and 8 with last matchSequence
                    // arguments 500, 350 and 250, and set motion.speed to 1526, 2344 and 3125. The
                    // same pairing recurs in the ladder that follows. All of them require state 0
                    // or 1 and a target whose stance is 127.
                    if (fighter.character == 0 && (fighter.state == 0 || fighter.state == 1) && fighter.motion.frame == 127 && (!fighter.isCpu
                            && matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 6, fighter.facing, 0, 500) || fighter.isCpu && fighter.aiTarget == 20)) {
                        setAnim(fighter, (byte) 39);
                        fighter.holdFlag = true;
                        fighter.tickEnd = 5;
                        fighter.speedX = 0;
                        fighter.motion.speed = 1526;
                        break;
                    }
                    if (fighter.character == 0 && (fighter.state == 0 || fighter.state == 1) && fighter.motion.frame == 127 && (!fighter.isCpu
                            && matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 7, fighter.facing, 0, 350) || fighter.isCpu && fighter.aiTarget == 21)) {
                        setAnim(fighter, (byte) 39);
                        fighter.holdFlag = true;
                        fighter.tickEnd = 5;
                        fighter.speedX = 0;
                        fighter.motion.speed = 2344;
                        break;
                    }
                    if (fighter.character == 0 && (fighter.state == 0 || fighter.state == 1) && fighter.motion.frame == 127 && (!fighter.isCpu
                            && matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 8, fighter.facing, 0, 250) || fighter.isCpu && fighter.aiTarget == 22)) {
                        setAnim(fighter, (byte) 39);
                        fighter.holdFlag = true;
                        fighter.tickEnd = 5;
                        fighter.speedX = 0;
                        fighter.motion.speed = 3125;
                        break;
                    }
                    // Throughout this method, sequences shorter than four entries are padded with
                    // 127 in the unused slots.
                    if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                            || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 500)) && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                && (!fighter.isCpu || fighter.aiTarget != 21)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                    || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                    && (!fighter.isCpu || fighter.aiTarget != 22)) {
                                // These three also accept state 2 and need no stance-127 target.
                                // They set tickEnd 3, 4 and 5 with speedY 8000 and speedX
                                // 1250, 1526 and 1875.
                                if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || (fighter.isCpu
                                        || !matchSequence((byte) 3, (byte) 0, (byte) 9, (byte) 127, fighter.facing, 0, 500))
                                        && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                    if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || (fighter.isCpu
                                            || !matchSequence((byte) 3, (byte) 0, (byte) 10, (byte) 127, fighter.facing, 0, 350))
                                            && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                        // For the CPU, target 29 starts the same move as target
                                        // 25.
                                        if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || (fighter.isCpu
                                                || !matchSequence((byte) 3, (byte) 0, (byte) 11, (byte) 127, fighter.facing, 0, 250))
                                                && (!fighter.isCpu || fighter.aiTarget != 25 && fighter.aiTarget != 29)) {
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                                    || !matchSequence((byte) 1, (byte) 3, (byte) 6, (byte) 127, fighter.facing, 0, 500))
                                                    && (!fighter.isCpu || fighter.aiTarget != 26)) {
                                                if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                                        || !matchSequence((byte) 1, (byte) 3, (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                                        && (!fighter.isCpu || fighter.aiTarget != 27)) {
                                                    // On this match, character 1 gets state 39 and
                                                    // character 0 gets state 36.
                                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 1, (byte) 3,
                                                            (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                                            && (!fighter.isCpu || fighter.aiTarget != 28)) {
                                                        // Throws need state 0, the close range flag and an
                                                        // opponent in state 0 or 1. The sequence starting
                                                        // with 0 throws without repositioning. The variant
                                                        // starting with 1, below, also flips both fighters
                                                        // and swaps their worldX values.
                                                        if (fighter.state == 0 && closeRange != 0
                                                                && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                                && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127,
                                                                fighter.facing, 1, 350) || matchSequence((byte) 0, (byte) 8, (byte) 127,
                                                                (byte) 127, fighter.facing, 1, 350)) || fighter.isCpu && fighter.aiTarget == 19)) {
                                                            // updateFacing on the opponent runs before any flip
                                                            // and before either setAnim call. Both fighters are
                                                            // then held in state 4 with speedX 0, and the
                                                            // opponent's pushable is cleared and frozen set
                                                            // before placeFighter.
                                                            updateFacing(fighter.opponent, false);
                                                            setAnim(fighter, (byte) 45);
                                                            fighter.state = 4;
                                                            fighter.holdFlag = true;
                                                            fighter.speedX = 0;
                                                            setAnim(fighter.opponent, (byte) 27);
                                                            fighter.opponent.state = 4;
                                                            fighter.opponent.speedX = 0;
                                                            fighter.opponent.pushable = false;
                                                            fighter.opponent.frozen = true;
                                                            placeFighter(fighter, fighter.opponent, 14336, -1);
                                                            break;
                                                        }
                                                        if (fighter.state == 0 && closeRange != 0
                                                                && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                                && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127,
                                                                fighter.facing, 1, 350) || matchSequence((byte) 1, (byte) 8, (byte) 127,
                                                                (byte) 127, fighter.facing, 1, 350)) || fighter.isCpu && fighter.aiTarget == 18)) {
                                                            updateFacing(fighter.opponent, false);
                                                            flipDirection(fighter);
                                                            flipDirection(fighter.opponent);
                                                            // The worldX swap runs after both flips and before
                                                            // either state is set.
                                                            int opponentX = fighter.opponent.worldX;
                                                            fighter.opponent.worldX = fighter.worldX;
                                                            fighter.worldX = opponentX;
                                                            setAnim(fighter, (byte) 45);
                                                            fighter.state = 4;
                                                            fighter.holdFlag = true;
                                                            fighter.speedX = 0;
                                                            setAnim(fighter.opponent, (byte) 27);
                                                            fighter.opponent.state = 4;
                                                            fighter.opponent.speedX = 0;
                                                            fighter.opponent.pushable = false;
                                                            fighter.opponent.frozen = true;
                                                            placeFighter(fighter, fighter.opponent, 14336, -1);
                                                        }
                                                        break;
                                                    }
                                                    if (fighter.character == 1) {
                                                        setAnim(fighter, (byte) 39);
                                                    } else {
                                                        setAnim(fighter, (byte) 36);
                                                    }
                                                    fighter.holdFlag = true;
                                                    fighter.speedY = 14000;
                                                    fighter.speedX = 2734;
                                                    break;
                                                }
                                                setAnim(fighter, (byte) 36);
                                                fighter.holdFlag = true;
                                                fighter.speedY = 11000;
                                                fighter.speedX = 1953;
                                                break;
                                            }
                                            setAnim(fighter, (byte) 36);
                                            fighter.holdFlag = true;
                                            fighter.speedY = 8000;
                                            fighter.speedX = 1172;
                                            break;
                                        }
                                        setAnim(fighter, (byte) 34);
                                        fighter.holdFlag = true;
                                        fighter.speedY = 8000;
                                        fighter.speedX = 1875;
                                        fighter.tickEnd = 5;
                                        break;
                                    }
                                    setAnim(fighter, (byte) 34);
                                    fighter.holdFlag = true;
                                    fighter.speedY = 8000;
                                    fighter.speedX = 1526;
                                    fighter.tickEnd = 4;
                                    break;
                                }
                                setAnim(fighter, (byte) 34);
                                fighter.holdFlag = true;
                                fighter.speedY = 8000;
                                fighter.speedX = 1250;
                                fighter.tickEnd = 3;
                                break;
                            }
                            setAnim(fighter, (byte) 32);
                            fighter.holdFlag = true;
                            fighter.tickEnd = 5;
                            fighter.speedX = 0;
                            fighter.motion.speed = 3125;
                            break;
                        }
                        setAnim(fighter, (byte) 32);
                        fighter.holdFlag = true;
                        fighter.tickEnd = 5;
                        fighter.speedX = 0;
                        fighter.motion.speed = 2344;
                        break;
                    }
                    setAnim(fighter, (byte) 32);
                    fighter.holdFlag = true;
                    fighter.tickEnd = 5;
                    fighter.speedX = 0;
                    fighter.motion.speed = 1526;
                    break;
                }
            case 2:
                {
                    // This ladder has no stance-127 requirement. The key 6, 7 and 8 sequences
                    // repeated four times come first, and each of them clears resetHistory.
                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                            || !matchSequence((byte) 6, (byte) 6, (byte) 6, (byte) 6, fighter.facing, 0, 500)) && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                || !matchSequence((byte) 7, (byte) 7, (byte) 7, (byte) 7, fighter.facing, 0, 350))
                                && (!fighter.isCpu || fighter.aiTarget != 21)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                    || !matchSequence((byte) 8, (byte) 8, (byte) 8, (byte) 8, fighter.facing, 0, 250))
                                    && (!fighter.isCpu || fighter.aiTarget != 22)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                        || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                        && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                            || !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                            && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                                || !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                                && (!fighter.isCpu || fighter.aiTarget != 25)) {
                                            // For the CPU, targets 23–25 are already caught by the
                                            // 0,1 tests above, so the state-41 jumps here start
                                            // only from a human sequence.
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                                    || !matchSequence((byte) 3, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                                    && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                                if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 3, (byte) 1,
                                                        (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                                        && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 3, (byte) 1,
                                                            (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                                            && (!fighter.isCpu || fighter.aiTarget != 25)) {
                                                        // This throw accepts key 8 or key 11, in either
                                                        // direction.
                                                        if (fighter.state == 0 && closeRange != 0
                                                                && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                                && (matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127,
                                                                fighter.facing, 1, 350) || matchSequence((byte) 0, (byte) 8, (byte) 127,
                                                                (byte) 127, fighter.facing, 1, 350) || matchSequence((byte) 1, (byte) 11,
                                                                (byte) 127, (byte) 127, fighter.facing, 1, 350) || matchSequence((byte) 0,
                                                                (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                                || fighter.isCpu && fighter.aiTarget == 26)) {
                                                            updateFacing(fighter.opponent, false);
                                                            setAnim(fighter, (byte) 39);
                                                            fighter.state = 4;
                                                            fighter.holdFlag = true;
                                                            fighter.tickEnd = 8;
                                                            fighter.speedX = 0;
                                                            setAnim(fighter.opponent, (byte) 27);
                                                            fighter.opponent.state = 4;
                                                            fighter.opponent.pushable = false;
                                                            fighter.opponent.frozen = true;
                                                            fighter.opponent.speedX = 0;
                                                            placeFighter(fighter, fighter.opponent, 16896, 74256);
                                                            // Runs after placeFighter and reads the animTable row
                                                            // for fighter.anim as it stands after setAnim(fighter, 39);
                                                            // column 8 of that row gives the opponent's next
                                                            // state.
                                                            applyHitResult(fighter.opponent, fighter.animTable[fighter.anim][8]);
                                                            fighter.attack.index = 0;
                                                            fighter.attack.worldX = fighter.worldX;
                                                            // attack.worldX becomes worldX plus 11500 when
                                                            // facing 0, or plus 2000 otherwise: worldX 40000
                                                            // facing 0 gives 51500.
                                                            fighter.attack.worldX += fighter.facing == 0 ? 11500 : 2000;
                                                            fighter.attack.height = 64000;
                                                            fighter.attack.anim = 10;
                                                            fighter.attack.length = 4;
                                                            fighter.attack.dirty = true;
                                                            // An opponent whose health is already 0 goes
                                                            // straight to state 7, replacing the state 4 set
                                                            // above.
                                                            if (fighter.opponent.health == 0) {
                                                                fighter.opponent.state = 7;
                                                            }
                                                            break;
                                                        }
                                                        if (fighter.state == 0 && closeRange != 0
                                                                && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                                && matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing,
                                                                1, 350) || fighter.isCpu && fighter.aiTarget == 19)) {
                                                            updateFacing(fighter.opponent, false);
                                                            // Only the opponent is flipped here; the mirrored
                                                            // throw below flips the attacker and swaps worldX
                                                            // instead.
                                                            flipDirection(fighter.opponent);
                                                            setAnim(fighter, (byte) 45);
                                                            fighter.state = 4;
                                                            fighter.holdFlag = true;
                                                            fighter.tickEnd = 1;
                                                            fighter.speedX = 0;
                                                            setAnim(fighter.opponent, (byte) 27);
                                                            fighter.opponent.state = 4;
                                                            fighter.opponent.speedX = 0;
                                                            fighter.opponent.pushable = false;
                                                            fighter.opponent.frozen = true;
                                                            placeFighter(fighter, fighter.opponent, 13824, 59696);
                                                            break;
                                                        }
                                                        if (fighter.state == 0 && closeRange != 0
                                                                && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                                && matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing,
                                                                1, 350) || fighter.isCpu && fighter.aiTarget == 18)) {
                                                            updateFacing(fighter.opponent, false);
                                                            flipDirection(fighter);
                                                            int opponentX = fighter.opponent.worldX;
                                                            fighter.opponent.worldX = fighter.worldX;
                                                            fighter.worldX = opponentX;
                                                            setAnim(fighter, (byte) 45);
                                                            fighter.state = 4;
                                                            fighter.holdFlag = true;
                                                            fighter.tickEnd = 1;
                                                            fighter.speedX = 0;
                                                            setAnim(fighter.opponent, (byte) 27);
                                                            fighter.opponent.state = 4;
                                                            fighter.opponent.speedX = 0;
                                                            fighter.opponent.pushable = false;
                                                            fighter.opponent.frozen = true;
                                                            placeFighter(fighter, fighter.opponent, 13824, 59696);
                                                        }
                                                        break;
                                                    }
                                                    setAnim(fighter, (byte) 41);
                                                    fighter.holdFlag = true;
                                                    fighter.tickEnd = 4;
                                                    fighter.speedX = 4500;
                                                    fighter.speedY = 20000;
                                                    break;
                                                }
                                                setAnim(fighter, (byte) 41);
                                                fighter.holdFlag = true;
                                                fighter.tickEnd = 4;
                                                fighter.speedX = 4000;
                                                fighter.speedY = 20000;
                                                break;
                                            }
                                            setAnim(fighter, (byte) 41);
                                            fighter.holdFlag = true;
                                            fighter.tickEnd = 4;
                                            fighter.speedX = 3500;
                                            fighter.speedY = 20000;
                                            break;
                                        }
                                        setAnim(fighter, (byte) 37);
                                        fighter.holdFlag = true;
                                        fighter.tickEnd = 4;
                                        fighter.speedX = 3500;
                                        break;
                                    }
                                    setAnim(fighter, (byte) 37);
                                    fighter.holdFlag = true;
                                    fighter.tickEnd = 4;
                                    fighter.speedX = 3000;
                                    break;
                                }
                                setAnim(fighter, (byte) 37);
                                fighter.holdFlag = true;
                                fighter.tickEnd = 4;
                                fighter.speedX = 2500;
                                break;
                            }
                            setAnim(fighter, (byte) 34);
                            fighter.holdFlag = true;
                            fighter.tickEnd = 4;
                            fighter.speedX = 0;
                            resetHistory = 0;
                            break;
                        }
                        setAnim(fighter, (byte) 32);
                        fighter.holdFlag = true;
                        fighter.tickEnd = 3;
                        fighter.speedX = 0;
                        resetHistory = 0;
                        break;
                    }
                    setAnim(fighter, (byte) 32);
                    fighter.holdFlag = true;
                    fighter.tickEnd = 2;
                    fighter.speedX = 0;
                    resetHistory = 0;
                    break;
                }
            case 3:
                {
                    // The first two tests have no CPU path, so a CPU reaches this character's
                    // state-43 moves only through target 22 on the third.
                    if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || fighter.isCpu
                            || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 500)) {
                        if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || fighter.isCpu
                                || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 0, 350)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                    || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                    && (!fighter.isCpu || fighter.aiTarget != 22)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                        || !matchSequence((byte) 9, (byte) 9, (byte) 9, (byte) 9, fighter.facing, 0, 500))
                                        && (!fighter.isCpu || fighter.aiTarget != 20)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                            || !matchSequence((byte) 10, (byte) 10, (byte) 10, (byte) 10, fighter.facing, 0, 350))
                                            && (!fighter.isCpu || fighter.aiTarget != 21)) {
                                        // Target 22 is caught first by the 3,1,8 test above, so
                                        // the CPU never starts this move; it comes only from the
                                        // human sequence.
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                                || !matchSequence((byte) 11, (byte) 11, (byte) 11, (byte) 11, fighter.facing, 0, 250))
                                                && (!fighter.isCpu || fighter.aiTarget != 22)) {
                                            // These three need state 0–2 and height below 12000. They
                                            // set tickEnd 3, 5 and 7 for keys 9, 10 and 11.
                                            if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.isCpu
                                                    || !matchSequence((byte) 3, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                                    && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                                if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.isCpu
                                                        || !matchSequence((byte) 3, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1000,
                                                        350)) && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                                    if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000
                                                            || (fighter.isCpu || !matchSequence((byte) 3, (byte) 1, (byte) 11, (byte) 127,
                                                            fighter.facing, 1000, 250)) && (!fighter.isCpu || fighter.aiTarget != 25)) {
                                                        // Needs state 2, no move started yet, and either
                                                        // speedY below 0 or height above 25000.
                                                        if (fighter.state == 2 && !fighter.holdFlag && (fighter.speedY < 0 || fighter.height > 25000)
                                                                && (!fighter.isCpu && matchSequence((byte) 3, (byte) 10, (byte) 127,
                                                                (byte) 127, fighter.facing, 1, 350) || fighter.isCpu && fighter.aiTarget == 26)) {
                                                            setAnim(fighter, (byte) 40);
                                                            fighter.state = 4;
                                                            fighter.holdFlag = true;
                                                            break;
                                                        }
                                                        // This throw flips both fighters but keeps their
                                                        // worldX; the key-1 throw below flips nothing.
                                                        if (fighter.state == 0 && closeRange != 0
                                                                && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                                && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127,
                                                                fighter.facing, 1, 350) || matchSequence((byte) 0, (byte) 8, (byte) 127,
                                                                (byte) 127, fighter.facing, 1, 350)) || fighter.isCpu && fighter.aiTarget == 19)) {
                                                            updateFacing(fighter.opponent, false);
                                                            flipDirection(fighter);
                                                            flipDirection(fighter.opponent);
                                                            setAnim(fighter, (byte) 45);
                                                            fighter.state = 4;
                                                            fighter.holdFlag = true;
                                                            fighter.tickEnd = 1;
                                                            fighter.speedX = 0;
                                                            setAnim(fighter.opponent, (byte) 27);
                                                            fighter.opponent.state = 4;
                                                            fighter.opponent.speedX = 0;
                                                            fighter.opponent.pushable = false;
                                                            fighter.opponent.frozen = true;
                                                            placeFighter(fighter, fighter.opponent, 8960, 50960);
                                                            break;
                                                        }
                                                        if (fighter.state == 0 && closeRange != 0
                                                                && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                                && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127,
                                                                fighter.facing, 1, 350) || matchSequence((byte) 1, (byte) 8, (byte) 127,
                                                                (byte) 127, fighter.facing, 1, 350)) || fighter.isCpu && fighter.aiTarget == 18)) {
                                                            updateFacing(fighter.opponent, false);
                                                            setAnim(fighter, (byte) 45);
                                                            fighter.state = 4;
                                                            fighter.holdFlag = true;
                                                            fighter.tickEnd = 1;
                                                            fighter.speedX = 0;
                                                            setAnim(fighter.opponent, (byte) 27);
                                                            fighter.opponent.state = 4;
                                                            fighter.opponent.speedX = 0;
                                                            fighter.opponent.pushable = false;
                                                            fighter.opponent.frozen = true;
                                                            placeFighter(fighter, fighter.opponent, 8960, 50960);
                                                            break;
                                                        }
                                                        // Needs state 2, height above 30000 and speedY below
                                                        // 0. fighter.screenX plus min(cameraX, 0) must be under 2:
                                                        // screenX 1 with cameraX = -3 gives -2 and passes, while
                                                        // a positive cameraX adds nothing. speedX must be
                                                        // negative when facing 0 or positive when facing 1.
                                                        // A fighter facing 1 is flipped before state 41.
                                                        if (fighter.state == 2 && fighter.height > 30000 && fighter.speedY < 0
                                                                && fighter.screenX + min(cameraX, 0) < 2
                                                                && (fighter.speedX < 0 && fighter.facing == 0 || fighter.speedX > 0 && fighter.facing == 1)
                                                                && (!fighter.isCpu && (isFightKeyHeld(5) || isFightKeyHeld(1)) || fighter.isCpu && fighter.aiTarget == 33)) {
                                                            if (fighter.facing == 1) {
                                                                flipDirection(fighter);
                                                            }
                                                            setAnim(fighter, (byte) 41);
                                                            // Vertical speed comes from fighterVelocities column 4
                                                            // and horizontal speed from column 2, whichever way
                                                            // the fighter now faces. aiming is cleared.
                                                            fighter.speedY = fighterVelocities[fighter.character][4];
                                                            fighter.speedX = fighterVelocities[fighter.character][2];
                                                            fighter.aiming = false;
                                                            break;
                                                        }
                                                        // Counterpart to the test above. min(screenWidth,
                                                        // stageWidth), minus min(cameraX, 0), fighter.screenX and
                                                        // shadowRects column 2, must be under 2. With
                                                        // screenWidth 176, stageWidth 200, cameraX = -3, screenX 150
                                                        // and a shadowRects entry of 22: 176 + 3 − 150 − 22
                                                        // = 7, so the test fails. Only a fighter facing 0 is
                                                        // flipped here.
                                                        if (fighter.state == 2 && fighter.height > 30000 && fighter.speedY < 0
                                                                && min(screenWidth, stageWidth) - min(cameraX, 0) - fighter.screenX - shadowRects[fighter.character][2] < 2
                                                                && (fighter.speedX < 0 && fighter.facing == 1 || fighter.speedX > 0 && fighter.facing == 0)
                                                                && (!fighter.isCpu && (isFightKeyHeld(4) || isFightKeyHeld(0)) || fighter.isCpu && fighter.aiTarget == 32)) {
                                                            if (fighter.facing == 0) {
                                                                flipDirection(fighter);
                                                            }
                                                            setAnim(fighter, (byte) 41);
                                                            fighter.speedY = fighterVelocities[fighter.character][4];
                                                            fighter.speedX = fighterVelocities[fighter.character][2];
                                                            fighter.aiming = false;
                                                        }
                                                        break;
                                                    }
                                                    setAnim(fighter, (byte) 37);
                                                    fighter.holdFlag = true;
                                                    fighter.tickEnd = 7;
                                                    fighter.speedX = 1800;
                                                    fighter.speedY = 0;
                                                    // In gameMode 0 height is set to 0; otherwise only a
                                                    // negative height is raised to 0.
                                                    if (gameMode == 0) {
                                                        fighter.height = 0;
                                                        break;
                                                    }
                                                    fighter.height = max(fighter.height, 0);
                                                    break;
                                                }
                                                setAnim(fighter, (byte) 37);
                                                fighter.holdFlag = true;
                                                fighter.tickEnd = 5;
                                                fighter.speedX = 1800;
                                                fighter.speedY = 0;
                                                if (gameMode == 0) {
                                                    fighter.height = 0;
                                                    break;
                                                }
                                                fighter.height = max(fighter.height, 0);
                                                break;
                                            }
                                            setAnim(fighter, (byte) 37);
                                            fighter.holdFlag = true;
                                            fighter.tickEnd = 3;
                                            fighter.speedX = 1800;
                                            fighter.speedY = 0;
                                            if (gameMode == 0) {
                                                fighter.height = 0;
                                                break;
                                            }
                                            fighter.height = max(fighter.height, 0);
                                            break;
                                        }
                                        setAnim(fighter, (byte) 34);
                                        fighter.holdFlag = true;
                                        fighter.tickEnd = 4;
                                        fighter.speedX = 0;
                                        resetHistory = 0;
                                        break;
                                    }
                                    setAnim(fighter, (byte) 32);
                                    fighter.holdFlag = true;
                                    fighter.tickEnd = 3;
                                    fighter.speedX = 0;
                                    resetHistory = 0;
                                    break;
                                }
                                setAnim(fighter, (byte) 32);
                                fighter.holdFlag = true;
                                fighter.tickEnd = 2;
                                fighter.speedX = 0;
                                resetHistory = 0;
                                break;
                            }
                            setAnim(fighter, (byte) 43);
                            fighter.holdFlag = true;
                            fighter.tickEnd = 2;
                            fighter.speedX = 0;
                            fighter.motion.speed = 3125;
                            fighter.state = 4;
                            break;
                        }
                        setAnim(fighter, (byte) 43);
                        fighter.holdFlag = true;
                        fighter.tickEnd = 2;
                        fighter.speedX = 0;
                        fighter.motion.speed = 2344;
                        fighter.state = 4;
                        break;
                    }
                    // Setup for the 3,1,6 match; the two blocks above it use 2344 and 3125.
                    setAnim(fighter, (byte) 43);
                    fighter.holdFlag = true;
                    fighter.tickEnd = 2;
                    fighter.speedX = 0;
                    fighter.motion.speed = 1526;
                    fighter.state = 4;
                    break;
                }
            case 4:
                {
                    // Every move started in this ladder forces state 4 directly.
                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                            || !matchSequence((byte) 6, (byte) 6, (byte) 6, (byte) 6, fighter.facing, 0, 500)) && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                || !matchSequence((byte) 7, (byte) 7, (byte) 7, (byte) 7, fighter.facing, 0, 350))
                                && (!fighter.isCpu || fighter.aiTarget != 21)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                    || !matchSequence((byte) 8, (byte) 8, (byte) 8, (byte) 8, fighter.facing, 0, 250))
                                    && (!fighter.isCpu || fighter.aiTarget != 22)) {
                                // All three of these pass 500 as the last matchSequence argument,
                                // instead of the 500/350/250 steps used elsewhere.
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                        || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                        && (!fighter.isCpu || fighter.aiTarget != 26)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                            || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.isCpu || fighter.aiTarget != 27)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                                || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 500))
                                                && (!fighter.isCpu || fighter.aiTarget != 28)) {
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                                    || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                                    && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                                if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 0, (byte) 1,
                                                        (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                                        && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 0, (byte) 1,
                                                            (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                                            && (!fighter.isCpu || fighter.aiTarget != 25)) {
                                                        // The attacker's own frozen is set here, along
                                                        // with tickEnd 8.
                                                        if (fighter.state == 0 && closeRange != 0
                                                                && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                                && matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing,
                                                                1, 350) || fighter.isCpu && fighter.aiTarget == 18)) {
                                                            updateFacing(fighter.opponent, false);
                                                            setAnim(fighter, (byte) 38);
                                                            fighter.state = 4;
                                                            fighter.holdFlag = true;
                                                            fighter.frozen = true;
                                                            fighter.tickEnd = 8;
                                                            fighter.speedX = 0;
                                                            setAnim(fighter.opponent, (byte) 27);
                                                            fighter.opponent.state = 4;
                                                            fighter.opponent.pushable = false;
                                                            fighter.opponent.speedX = 0;
                                                            placeFighter(fighter, fighter.opponent, 17920, -1);
                                                            // height is the opponent's placeAnchors column 2
                                                            // minus 53872, floored at 0. An entry of 60000 gives
                                                            // 6128; anything at or below 53872 gives 0.
                                                            fighter.height = max(placeAnchors[fighter.opponent.character][2] - 53872, 0);
                                                            break;
                                                        }
                                                        // This test reads getPlayerGap() directly. Unlike
                                                        // the flags, it is not cleared outside gameMode 0
                                                        // or by bit 0x200, and it needs no opponent state.
                                                        if (fighter.state == 0 && getPlayerGap() < 8192 && (!fighter.isCpu && (matchSequence((byte) 1,
                                                                (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                                || matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing,
                                                                1, 350)) || fighter.isCpu && fighter.aiTarget == 19)) {
                                                            setAnim(fighter, (byte) 40);
                                                            fighter.state = 4;
                                                            fighter.holdFlag = true;
                                                            fighter.tickEnd = 1;
                                                            fighter.speedX = 0;
                                                        }
                                                        break;
                                                    }
                                                    // The three 0,1 moves (tickEnd 12, 8, 4) clear
                                                    // pushable, raise height to at least 1 and set
                                                    // frozen.
                                                    setAnim(fighter, (byte) 37);
                                                    fighter.holdFlag = true;
                                                    fighter.tickEnd = 12;
                                                    fighter.speedX = 3500;
                                                    fighter.state = 4;
                                                    fighter.pushable = false;
                                                    fighter.height = max(1, fighter.height);
                                                    fighter.frozen = true;
                                                    break;
                                                }
                                                setAnim(fighter, (byte) 36);
                                                fighter.holdFlag = true;
                                                fighter.tickEnd = 8;
                                                fighter.speedX = 3000;
                                                fighter.state = 4;
                                                fighter.pushable = false;
                                                fighter.height = max(1, fighter.height);
                                                fighter.frozen = true;
                                                break;
                                            }
                                            setAnim(fighter, (byte) 35);
                                            fighter.holdFlag = true;
                                            fighter.tickEnd = 4;
                                            fighter.speedX = 2500;
                                            fighter.state = 4;
                                            fighter.pushable = false;
                                            fighter.height = max(1, fighter.height);
                                            fighter.frozen = true;
                                            break;
                                        }
                                        setAnim(fighter, (byte) 43);
                                        fighter.holdFlag = true;
                                        fighter.tickEnd = 4;
                                        fighter.speedX = 2500;
                                        fighter.speedY = 20000;
                                        fighter.state = 4;
                                        fighter.pushable = false;
                                        fighter.height = max(1, fighter.height);
                                        break;
                                    }
                                    setAnim(fighter, (byte) 43);
                                    fighter.holdFlag = true;
                                    fighter.tickEnd = 4;
                                    fighter.speedX = 2000;
                                    fighter.speedY = 15000;
                                    fighter.state = 4;
                                    fighter.pushable = false;
                                    fighter.height = max(1, fighter.height);
                                    break;
                                }
                                setAnim(fighter, (byte) 43);
                                fighter.holdFlag = true;
                                fighter.tickEnd = 4;
                                fighter.speedX = 1500;
                                fighter.speedY = 10000;
                                fighter.state = 4;
                                fighter.pushable = false;
                                fighter.height = max(1, fighter.height);
                                break;
                            }
                            setAnim(fighter, (byte) 34);
                            fighter.holdFlag = true;
                            fighter.tickEnd = 10;
                            fighter.speedX = 0;
                            fighter.state = 4;
                            resetHistory = 0;
                            break;
                        }
                        setAnim(fighter, (byte) 33);
                        fighter.holdFlag = true;
                        fighter.tickEnd = 8;
                        fighter.speedX = 0;
                        fighter.state = 4;
                        resetHistory = 0;
                        break;
                    }
                    // The repeated-key moves clear resetHistory and use tickEnd 6, 8 and 10.
                    setAnim(fighter, (byte) 32);
                    fighter.holdFlag = true;
                    fighter.tickEnd = 6;
                    fighter.speedX = 0;
                    fighter.state = 4;
                    resetHistory = 0;
                    break;
                }
            case 5:
                {
                    // The 3,3 sequence matches with key 8, 7 or 6, each with last argument 250.
                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 3, (byte) 3, (byte) 8, (byte) 127, fighter.facing, 0,
                            250) && !matchSequence((byte) 3, (byte) 3, (byte) 7, (byte) 127, fighter.facing, 0, 250)
                            && !matchSequence((byte) 3, (byte) 3, (byte) 6, (byte) 127, fighter.facing, 0, 250)) && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        // This command throw accepts either range flag, so it reaches gaps up to
                        // 8191; most throws below need the close flag.
                        if (fighter.state != 0 && fighter.state != 1 || closeRange == 0 && farRange == 0 || fighter.opponent.state != 0 && fighter.opponent.state != 1
                                || (fighter.isCpu || !matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 8, fighter.facing, 1, 250)
                                && !matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 7, fighter.facing, 1, 250)
                                && !matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 6, fighter.facing, 1, 250))
                                && (!fighter.isCpu || fighter.aiTarget != 21)) {
                            // The throws from here to the state-38 one stop both fighters and hold
                            // the opponent in state 4 without calling setAnim on it or calling
                            // placeFighter.
                            if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                    && matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                    || fighter.isCpu && fighter.aiTarget == 22)) {
                                updateFacing(fighter.opponent, false);
                                flipDirection(fighter);
                                flipDirection(fighter.opponent);
                                setAnim(fighter, (byte) 33);
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                fighter.speedX = 0;
                                fighter.opponent.speedX = 0;
                                fighter.opponent.state = 4;
                                break;
                            }
                            if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                    && matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                    || fighter.isCpu && fighter.aiTarget == 23)) {
                                updateFacing(fighter.opponent, false);
                                setAnim(fighter, (byte) 33);
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                fighter.speedX = 0;
                                fighter.opponent.speedX = 0;
                                fighter.opponent.state = 4;
                                break;
                            }
                            if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                    && matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                    || fighter.isCpu && fighter.aiTarget == 24)) {
                                updateFacing(fighter.opponent, false);
                                setAnim(fighter, (byte) 34);
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                fighter.speedX = 0;
                                fighter.opponent.speedX = 0;
                                fighter.opponent.state = 4;
                                break;
                            }
                            if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                    && matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                    || fighter.isCpu && fighter.aiTarget == 25)) {
                                updateFacing(fighter.opponent, false);
                                setAnim(fighter, (byte) 34);
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.speedX = 0;
                                fighter.opponent.speedX = 0;
                                fighter.opponent.state = 4;
                                fighter.tickEnd = 2;
                                break;
                            }
                            if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu && (matchSequence((byte) 1,
                                    (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                    || matchSequence((byte) 1, (byte) 10, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                    || fighter.isCpu && fighter.aiTarget == 26)) {
                                updateFacing(fighter.opponent, false);
                                setAnim(fighter, (byte) 37);
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                fighter.speedX = 0;
                                fighter.opponent.speedX = 0;
                                fighter.opponent.state = 4;
                                break;
                            }
                            if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu && (matchSequence((byte) 0,
                                    (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                    || matchSequence((byte) 0, (byte) 10, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                    || fighter.isCpu && fighter.aiTarget == 27)) {
                                updateFacing(fighter.opponent, false);
                                flipDirection(fighter);
                                flipDirection(fighter.opponent);
                                setAnim(fighter, (byte) 37);
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                fighter.speedX = 0;
                                fighter.opponent.speedX = 0;
                                fighter.opponent.state = 4;
                                break;
                            }
                            // This throw uses farRange only, so it fires at gaps from 4096 to
                            // 8191 and never closer.
                            if (fighter.state == 0 && farRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu && (matchSequence((byte) 1,
                                    (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                    || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                    || matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                    || matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                    || fighter.isCpu && fighter.aiTarget == 28)) {
                                updateFacing(fighter.opponent, false);
                                setAnim(fighter, (byte) 38);
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.tickEnd = 4;
                                fighter.speedX = 0;
                                setAnim(fighter.opponent, (byte) 27);
                                fighter.opponent.state = 4;
                                fighter.opponent.pushable = false;
                                fighter.opponent.frozen = true;
                                fighter.opponent.speedX = 0;
                                placeFighter(fighter, fighter.opponent, 20224, 56784);
                                break;
                            }
                            // In state 1 the far throw (state 42) is tested before the close one
                            // (state 45). Since the flags never hold together, only one can match
                            // for a human. CPU targets 18 and 19 are tested independently.
                            if (fighter.state == 1 && farRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                    && (!fighter.isCpu && (isFightKeyHeld(8) || isFightKeyHeld(7)) || fighter.isCpu && fighter.aiTarget == 18)) {
                                updateFacing(fighter.opponent, false);
                                setAnim(fighter, (byte) 42);
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.tickEnd = 4;
                                fighter.speedX = 0;
                                setAnim(fighter.opponent, (byte) 27);
                                fighter.opponent.state = 4;
                                fighter.opponent.pushable = false;
                                fighter.opponent.frozen = true;
                                fighter.opponent.speedX = 0;
                                placeFighter(fighter, fighter.opponent, 21760, 60424);
                                break;
                            }
                            if (fighter.state == 1 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                    && (!fighter.isCpu && (isFightKeyHeld(8) || isFightKeyHeld(7)) || fighter.isCpu && fighter.aiTarget == 19)) {
                                updateFacing(fighter.opponent, false);
                                setAnim(fighter, (byte) 45);
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                fighter.speedX = 0;
                                setAnim(fighter.opponent, (byte) 27);
                                fighter.opponent.state = 4;
                                fighter.opponent.pushable = false;
                                fighter.opponent.speedX = 0;
                                placeFighter(fighter, fighter.opponent, 23040, -1);
                            }
                            break;
                        }
                        // The opponent is held in state 4 at rest but gets no new state through
                        // setAnim.
                        updateFacing(fighter.opponent, false);
                        setAnim(fighter, (byte) 40);
                        fighter.state = 4;
                        fighter.holdFlag = true;
                        fighter.tickEnd = 1;
                        fighter.speedX = 0;
                        fighter.opponent.speedX = 0;
                        fighter.opponent.state = 4;
                        break;
                    }
                    // Reached through the 3,3 sequence with key 6, 7 or 8, or target 20; resetHistory
                    // stays 1.
                    setAnim(fighter, (byte) 32);
                    fighter.holdFlag = true;
                    fighter.tickEnd = 3;
                    fighter.state = 4;
                    fighter.speedX = 0;
                    break;
                }
            case 6:
                {
                    // The first three need a stance-127 target; the next three need state 0–2 and
                    // height below 12000.
                    if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                            || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                            && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                || !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                && (!fighter.isCpu || fighter.aiTarget != 21)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                    || !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                    && (!fighter.isCpu || fighter.aiTarget != 22)) {
                                if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.isCpu
                                        || !matchSequence((byte) 3, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                        && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                    if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.isCpu
                                            || !matchSequence((byte) 3, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                            && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                        if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.isCpu
                                                || !matchSequence((byte) 3, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                                && (!fighter.isCpu || fighter.aiTarget != 25)) {
                                            // Neither throw in this case calls placeFighter; the
                                            // opponent only gets state 27 and is held in state 4.
                                            if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                    && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                    || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                    || fighter.isCpu && fighter.aiTarget == 19)) {
                                                updateFacing(fighter.opponent, false);
                                                flipDirection(fighter.opponent);
                                                setAnim(fighter, (byte) 45);
                                                fighter.state = 4;
                                                fighter.holdFlag = true;
                                                fighter.tickEnd = 1;
                                                fighter.speedX = 0;
                                                setAnim(fighter.opponent, (byte) 27);
                                                fighter.opponent.state = 4;
                                                fighter.opponent.speedX = 0;
                                                break;
                                            }
                                            if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                    && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                    || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                    || fighter.isCpu && fighter.aiTarget == 18)) {
                                                updateFacing(fighter.opponent, false);
                                                flipDirection(fighter);
                                                setAnim(fighter, (byte) 45);
                                                fighter.state = 4;
                                                fighter.holdFlag = true;
                                                fighter.tickEnd = 1;
                                                fighter.speedX = 0;
                                                setAnim(fighter.opponent, (byte) 27);
                                                fighter.opponent.state = 4;
                                                fighter.opponent.speedX = 0;
                                            }
                                            break;
                                        }
                                        setAnim(fighter, (byte) 33);
                                        fighter.state = 4;
                                        fighter.holdFlag = true;
                                        fighter.tickEnd = 1;
                                        fighter.speedX = 500;
                                        fighter.speedY = 19000;
                                        break;
                                    }
                                    setAnim(fighter, (byte) 33);
                                    fighter.state = 4;
                                    fighter.holdFlag = true;
                                    fighter.tickEnd = 1;
                                    fighter.speedX = 400;
                                    fighter.speedY = 17000;
                                    break;
                                }
                                setAnim(fighter, (byte) 33);
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                fighter.speedX = 300;
                                fighter.speedY = 15000;
                                break;
                            }
                            setAnim(fighter, (byte) 32);
                            fighter.state = 4;
                            fighter.holdFlag = true;
                            fighter.tickEnd = 1;
                            fighter.speedX = 0;
                            fighter.motion.speed = 3125;
                            break;
                        }
                        setAnim(fighter, (byte) 32);
                        fighter.state = 4;
                        fighter.holdFlag = true;
                        fighter.tickEnd = 1;
                        fighter.speedX = 0;
                        fighter.motion.speed = 2344;
                        break;
                    }
                    setAnim(fighter, (byte) 32);
                    fighter.state = 4;
                    fighter.holdFlag = true;
                    fighter.tickEnd = 1;
                    fighter.speedX = 0;
                    fighter.motion.speed = 1526;
                    break;
                }
            case 7:
                {
                    if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                            || !matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 6, fighter.facing, 0, 500)) && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                || !matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 7, fighter.facing, 0, 350))
                                && (!fighter.isCpu || fighter.aiTarget != 21)) {
                            // The key-8 variants in this ladder pass 200 as the last argument
                            // instead of 250.
                            if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                    || !matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 8, fighter.facing, 0, 200))
                                    && (!fighter.isCpu || fighter.aiTarget != 22)) {
                                if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                        || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 500))
                                        && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                    if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                            || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                            && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                        if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                                || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 0, 200))
                                                && (!fighter.isCpu || fighter.aiTarget != 25)) {
                                            // Both air moves need state 2, no move started yet,
                                            // and speedY strictly between −1500 and 1500. They
                                            // set tickEnd 99.
                                            if (fighter.state == 2 && !fighter.holdFlag && fighter.speedY < 1500 && fighter.speedY > -1500
                                                    && (!fighter.isCpu && isFightKeyHeld(8) || fighter.isCpu && fighter.aiTarget == 26)) {
                                                setAnim(fighter, (byte) 36);
                                                fighter.state = 4;
                                                fighter.holdFlag = true;
                                                fighter.speedX = 2000;
                                                fighter.tickEnd = 99;
                                                break;
                                            }
                                            if (fighter.state == 2 && !fighter.holdFlag && fighter.speedY < 1500 && fighter.speedY > -1500
                                                    && (!fighter.isCpu && isFightKeyHeld(11) || fighter.isCpu && fighter.aiTarget == 27)) {
                                                // The fighter is flipped before state 40 and then
                                                // moves with speedX −1000.
                                                flipDirection(fighter);
                                                setAnim(fighter, (byte) 40);
                                                fighter.state = 4;
                                                fighter.holdFlag = true;
                                                fighter.speedX = -1000;
                                                fighter.tickEnd = 99;
                                                break;
                                            }
                                            // This throw accepts key 7 in either direction and
                                            // uses CPU target 28.
                                            if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                    && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                    || matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                    || fighter.isCpu && fighter.aiTarget == 28)) {
                                                updateFacing(fighter.opponent, false);
                                                setAnim(fighter, (byte) 37);
                                                fighter.state = 4;
                                                fighter.holdFlag = true;
                                                fighter.tickEnd = 5;
                                                fighter.speedX = 0;
                                                setAnim(fighter.opponent, (byte) 27);
                                                fighter.opponent.state = 4;
                                                fighter.opponent.speedX = 0;
                                                fighter.opponent.pushable = false;
                                                placeFighter(fighter, fighter.opponent, 13312, -1);
                                                break;
                                            }
                                            if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                    && matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                    || fighter.isCpu && fighter.aiTarget == 18)) {
                                                updateFacing(fighter.opponent, false);
                                                flipDirection(fighter);
                                                flipDirection(fighter.opponent);
                                                setAnim(fighter, (byte) 45);
                                                fighter.state = 4;
                                                fighter.holdFlag = true;
                                                fighter.tickEnd = 1;
                                                fighter.speedX = 0;
                                                setAnim(fighter.opponent, (byte) 27);
                                                fighter.opponent.state = 4;
                                                fighter.opponent.speedX = 0;
                                                fighter.opponent.pushable = false;
                                                break;
                                            }
                                            if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                    && matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                    || fighter.isCpu && fighter.aiTarget == 19)) {
                                                updateFacing(fighter.opponent, false);
                                                setAnim(fighter, (byte) 45);
                                                fighter.state = 4;
                                                fighter.holdFlag = true;
                                                fighter.tickEnd = 1;
                                                fighter.speedX = 0;
                                                setAnim(fighter.opponent, (byte) 27);
                                                fighter.opponent.state = 4;
                                                fighter.opponent.speedX = 0;
                                                fighter.opponent.pushable = false;
                                            }
                                            break;
                                        }
                                        setAnim(fighter, (byte) 32);
                                        fighter.holdFlag = true;
                                        fighter.tickEnd = 1;
                                        fighter.speedX = 0;
                                        fighter.motion.speed = 2800;
                                        break;
                                    }
                                    setAnim(fighter, (byte) 32);
                                    fighter.holdFlag = true;
                                    fighter.tickEnd = 1;
                                    fighter.speedX = 0;
                                    fighter.motion.speed = 2100;
                                    break;
                                }
                                setAnim(fighter, (byte) 32);
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                fighter.speedX = 0;
                                fighter.motion.speed = 1500;
                                break;
                            }
                            setAnim(fighter, (byte) 34);
                            fighter.holdFlag = true;
                            fighter.tickEnd = 6;
                            fighter.speedX = 0;
                            // The 0,3,1 moves leave motion.speed at 0.
                            fighter.motion.speed = 0;
                            break;
                        }
                        setAnim(fighter, (byte) 34);
                        fighter.holdFlag = true;
                        fighter.tickEnd = 5;
                        fighter.speedX = 0;
                        fighter.motion.speed = 0;
                        break;
                    }
                    setAnim(fighter, (byte) 34);
                    fighter.holdFlag = true;
                    fighter.tickEnd = 4;
                    fighter.speedX = 0;
                    fighter.motion.speed = 0;
                    break;
                }
            case 8:
                {
                    // Every move in this ladder forces state 4. The 0,1 moves also set speedX
                    // 3000 and call spawnSparks after the state is set.
                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                            || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                            && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                || !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                && (!fighter.isCpu || fighter.aiTarget != 21)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                    || !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                    && (!fighter.isCpu || fighter.aiTarget != 22)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                        || !matchSequence((byte) 0, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                        && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                            || !matchSequence((byte) 0, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                            && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                                || !matchSequence((byte) 0, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                                && (!fighter.isCpu || fighter.aiTarget != 25)) {
                                            // All three 3,1 variants pass 350 as the last argument
                                            // and start states 36, 37 and 38.
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                                    || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 350))
                                                    && (!fighter.isCpu || fighter.aiTarget != 26)) {
                                                if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                                        || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                                        && (!fighter.isCpu || fighter.aiTarget != 27)) {
                                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 3, (byte) 1,
                                                            (byte) 8, (byte) 127, fighter.facing, 0, 350))
                                                            && (!fighter.isCpu || fighter.aiTarget != 28)) {
                                                        // The only throw here, with key 8 in either
                                                        // direction.
                                                        if (fighter.state == 0 && closeRange != 0
                                                                && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                                && (matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127,
                                                                fighter.facing, 1, 350) || matchSequence((byte) 0, (byte) 8, (byte) 127,
                                                                (byte) 127, fighter.facing, 1, 350)) || fighter.isCpu && fighter.aiTarget == 18)) {
                                                            updateFacing(fighter.opponent, false);
                                                            setAnim(fighter, (byte) 39);
                                                            fighter.state = 4;
                                                            fighter.holdFlag = true;
                                                            fighter.tickEnd = 7;
                                                            fighter.speedX = 0;
                                                            setAnim(fighter.opponent, (byte) 27);
                                                            fighter.opponent.state = 4;
                                                            fighter.opponent.frozen = true;
                                                            fighter.opponent.pushable = false;
                                                            fighter.opponent.speedX = 0;
                                                            placeFighter(fighter, fighter.opponent, 12800, 59696);
                                                        }
                                                        break;
                                                    }
                                                    setAnim(fighter, (byte) 38);
                                                    fighter.holdFlag = true;
                                                    fighter.tickEnd = 1;
                                                    fighter.state = 4;
                                                    break;
                                                }
                                                setAnim(fighter, (byte) 37);
                                                fighter.holdFlag = true;
                                                fighter.tickEnd = 1;
                                                fighter.state = 4;
                                                break;
                                            }
                                            setAnim(fighter, (byte) 36);
                                            fighter.holdFlag = true;
                                            fighter.tickEnd = 1;
                                            fighter.state = 4;
                                            break;
                                        }
                                        setAnim(fighter, (byte) 34);
                                        fighter.holdFlag = true;
                                        fighter.tickEnd = 3;
                                        fighter.speedX = 3000;
                                        fighter.state = 4;
                                        spawnSparks(fighter);
                                        break;
                                    }
                                    setAnim(fighter, (byte) 34);
                                    fighter.holdFlag = true;
                                    fighter.tickEnd = 2;
                                    fighter.speedX = 3000;
                                    fighter.state = 4;
                                    spawnSparks(fighter);
                                    break;
                                }
                                setAnim(fighter, (byte) 34);
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                fighter.speedX = 3000;
                                fighter.state = 4;
                                spawnSparks(fighter);
                                break;
                            }
                            setAnim(fighter, (byte) 32);
                            fighter.holdFlag = true;
                            fighter.tickEnd = 3;
                            fighter.speedX = 3000;
                            fighter.state = 4;
                            spawnSparks(fighter);
                            break;
                        }
                        setAnim(fighter, (byte) 32);
                        fighter.holdFlag = true;
                        fighter.tickEnd = 2;
                        fighter.speedX = 3000;
                        fighter.state = 4;
                        spawnSparks(fighter);
                        break;
                    }
                    setAnim(fighter, (byte) 32);
                    fighter.holdFlag = true;
                    fighter.tickEnd = 1;
                    fighter.speedX = 3000;
                    fighter.state = 4;
                    spawnSparks(fighter);
                    break;
                }
            case 9:
                {
                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                            || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                            && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                || !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                && (!fighter.isCpu || fighter.aiTarget != 21)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                    || !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                    && (!fighter.isCpu || fighter.aiTarget != 22)) {
                                // One test covers keys 9, 10 and 11 with last argument 350, so all
                                // three start the same move.
                                if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.isCpu || !matchSequence((byte) 3,
                                        (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 350)
                                        && !matchSequence((byte) 3, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1000, 350)
                                        && !matchSequence((byte) 3, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 1000, 350))
                                        && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                    if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                            && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                            || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                            || fighter.isCpu && fighter.aiTarget == 19)) {
                                        updateFacing(fighter.opponent, false);
                                        flipDirection(fighter.opponent);
                                        setAnim(fighter, (byte) 45);
                                        fighter.state = 4;
                                        fighter.holdFlag = true;
                                        fighter.tickEnd = 1;
                                        fighter.speedX = 0;
                                        setAnim(fighter.opponent, (byte) 27);
                                        fighter.opponent.state = 4;
                                        fighter.opponent.speedX = 0;
                                        break;
                                    }
                                    if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                            && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                            || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                            || fighter.isCpu && fighter.aiTarget == 18)) {
                                        updateFacing(fighter.opponent, false);
                                        flipDirection(fighter);
                                        int opponentX = fighter.opponent.worldX;
                                        fighter.opponent.worldX = fighter.worldX;
                                        fighter.worldX = opponentX;
                                        setAnim(fighter, (byte) 45);
                                        fighter.state = 4;
                                        fighter.holdFlag = true;
                                        fighter.tickEnd = 1;
                                        fighter.speedX = 0;
                                        setAnim(fighter.opponent, (byte) 27);
                                        fighter.opponent.state = 4;
                                        fighter.opponent.speedX = 0;
                                        break;
                                    }
                                    // The same edge tests as character 3's state-41 moves, but
                                    // these start state 35 and leave aiming untouched.
                                    if (fighter.state == 2 && fighter.height > 30000 && fighter.speedY < 0 && fighter.screenX + min(cameraX, 0) < 2
                                            && (fighter.speedX < 0 && fighter.facing == 0 || fighter.speedX > 0 && fighter.facing == 1)
                                            && (!fighter.isCpu && (isFightKeyHeld(5) || isFightKeyHeld(1)) || fighter.isCpu && fighter.aiTarget == 33)) {
                                        if (fighter.facing == 1) {
                                            flipDirection(fighter);
                                        }
                                        setAnim(fighter, (byte) 35);
                                        fighter.speedY = fighterVelocities[fighter.character][4];
                                        fighter.speedX = fighterVelocities[fighter.character][2];
                                        break;
                                    }
                                    if (fighter.state == 2 && fighter.height > 30000 && fighter.speedY < 0
                                            && min(screenWidth, stageWidth) - min(cameraX, 0) - fighter.screenX - shadowRects[fighter.character][2] < 2
                                            && (fighter.speedX < 0 && fighter.facing == 1 || fighter.speedX > 0 && fighter.facing == 0)
                                            && (!fighter.isCpu && (isFightKeyHeld(4) || isFightKeyHeld(0)) || fighter.isCpu && fighter.aiTarget == 32)) {
                                        if (fighter.facing == 0) {
                                            flipDirection(fighter);
                                        }
                                        setAnim(fighter, (byte) 35);
                                        fighter.speedY = fighterVelocities[fighter.character][4];
                                        fighter.speedX = fighterVelocities[fighter.character][2];
                                    }
                                    break;
                                }
                                setAnim(fighter, (byte) 36);
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                // Horizontal speed is the worldX gap over 16, and vertical speed
                                // is four thirds of fighterVelocities column 4, both truncated by int
                                // division. A gap of 32000 gives 2000; a column value of 15000
                                // gives 20000.
                                fighter.speedX = abs(fighter.worldX - fighter.opponent.worldX) / 16;
                                fighter.speedY = 4 * fighterVelocities[fighter.character][4] / 3;
                                break;
                            }
                            setAnim(fighter, (byte) 32);
                            fighter.state = 4;
                            fighter.holdFlag = true;
                            fighter.tickEnd = 3;
                            fighter.speedX = 0;
                            fighter.speedY = 0;
                            if (gameMode == 0) {
                                fighter.height = 0;
                            } else {
                                fighter.height = max(fighter.height, 0);
                            }
                            fighter.pushable = false;
                            // Whichever branch ran above, height ends at least 1, so in gameMode 0 it
                            // ends at exactly 1.
                            fighter.height = max(fighter.height, 1);
                            fighter.frozen = true;
                            break;
                        }
                        setAnim(fighter, (byte) 32);
                        fighter.state = 4;
                        fighter.holdFlag = true;
                        fighter.tickEnd = 2;
                        fighter.speedX = 0;
                        fighter.speedY = 0;
                        if (gameMode == 0) {
                            fighter.height = 0;
                        } else {
                            fighter.height = max(fighter.height, 0);
                        }
                        fighter.pushable = false;
                        fighter.height = max(fighter.height, 1);
                        fighter.frozen = true;
                        break;
                    }
                    setAnim(fighter, (byte) 32);
                    fighter.state = 4;
                    fighter.holdFlag = true;
                    fighter.tickEnd = 1;
                    fighter.speedX = 0;
                    fighter.speedY = 0;
                    if (gameMode == 0) {
                        fighter.height = 0;
                    } else {
                        fighter.height = max(fighter.height, 0);
                    }
                    fighter.pushable = false;
                    fighter.height = 1;
                    fighter.frozen = true;
                    break;
                }
            case 10:
                {
                    if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                            || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 500)) && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                && (!fighter.isCpu || fighter.aiTarget != 21)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                    || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                    && (!fighter.isCpu || fighter.aiTarget != 22)) {
                                if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                        || !matchSequence((byte) 3, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 0, 500))
                                        && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                    if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                            || !matchSequence((byte) 3, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 0, 350))
                                            && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                        if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                                || !matchSequence((byte) 3, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 0, 250))
                                                && (!fighter.isCpu || fighter.aiTarget != 25)) {
                                            // Besides state 0–2 and a stance-127 target, this
                                            // needs height equal to 0, or height below 12000 with
                                            // speedY above 0. Keys 9–11 all start it, and the
                                            // CPU uses target 29.
                                            if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.motion.frame != 127
                                                    || fighter.height != 0 && (fighter.height >= 12000 || fighter.speedY <= 0) || (fighter.isCpu
                                                    || !matchSequence((byte) 1, (byte) 3, (byte) 9, (byte) 127, fighter.facing, 0, 350)
                                                    && !matchSequence((byte) 1, (byte) 3, (byte) 10, (byte) 127, fighter.facing, 0, 350)
                                                    && !matchSequence((byte) 1, (byte) 3, (byte) 11, (byte) 127, fighter.facing, 0, 350))
                                                    && (!fighter.isCpu || fighter.aiTarget != 29)) {
                                                if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                                        || !matchSequence((byte) 1, (byte) 3, (byte) 6, (byte) 127, fighter.facing, 0, 500))
                                                        && (!fighter.isCpu || fighter.aiTarget != 26)) {
                                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 1, (byte) 3,
                                                            (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                                            && (!fighter.isCpu || fighter.aiTarget != 27)) {
                                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 1,
                                                                (byte) 3, (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                                                && (!fighter.isCpu || fighter.aiTarget != 28)) {
                                                            if (fighter.state == 0 && closeRange != 0
                                                                    && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                                    && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127,
                                                                    fighter.facing, 1, 350) || matchSequence((byte) 0, (byte) 8, (byte) 127,
                                                                    (byte) 127, fighter.facing, 1, 350)) || fighter.isCpu && fighter.aiTarget == 19)) {
                                                                updateFacing(fighter.opponent, false);
                                                                setAnim(fighter, (byte) 45);
                                                                fighter.state = 4;
                                                                fighter.holdFlag = true;
                                                                fighter.speedX = 0;
                                                                setAnim(fighter.opponent, (byte) 27);
                                                                fighter.opponent.state = 4;
                                                                fighter.opponent.speedX = 0;
                                                                fighter.opponent.pushable = false;
                                                                fighter.opponent.frozen = true;
                                                                placeFighter(fighter, fighter.opponent, 16896, 58240);
                                                                break;
                                                            }
                                                            if (fighter.state == 0 && closeRange != 0
                                                                    && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                                                    && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127,
                                                                    fighter.facing, 1, 350) || matchSequence((byte) 1, (byte) 8, (byte) 127,
                                                                    (byte) 127, fighter.facing, 1, 350)) || fighter.isCpu && fighter.aiTarget == 18)) {
                                                                updateFacing(fighter.opponent, false);
                                                                flipDirection(fighter);
                                                                flipDirection(fighter.opponent);
                                                                int opponentX = fighter.opponent.worldX;
                                                                fighter.opponent.worldX = fighter.worldX;
                                                                fighter.worldX = opponentX;
                                                                setAnim(fighter, (byte) 45);
                                                                fighter.state = 4;
                                                                fighter.holdFlag = true;
                                                                fighter.speedX = 0;
                                                                setAnim(fighter.opponent, (byte) 27);
                                                                fighter.opponent.state = 4;
                                                                fighter.opponent.speedX = 0;
                                                                fighter.opponent.pushable = false;
                                                                fighter.opponent.frozen = true;
                                                                placeFighter(fighter, fighter.opponent, 16896, 58240);
                                                            }
                                                            break;
                                                        }
                                                        // The same speed pairs as the 1,3 moves of
                                                        // characters 0 and 1 (14000/2734, 11000/1953,
                                                        // 8000/1172), but in state 38.
                                                        setAnim(fighter, (byte) 38);
                                                        fighter.holdFlag = true;
                                                        fighter.speedY = 14000;
                                                        fighter.speedX = 2734;
                                                        break;
                                                    }
                                                    setAnim(fighter, (byte) 38);
                                                    fighter.holdFlag = true;
                                                    fighter.speedY = 11000;
                                                    fighter.speedX = 1953;
                                                    break;
                                                }
                                                setAnim(fighter, (byte) 38);
                                                fighter.holdFlag = true;
                                                fighter.speedY = 8000;
                                                fighter.speedX = 1172;
                                                break;
                                            }
                                            setAnim(fighter, (byte) 36);
                                            fighter.state = 4;
                                            fighter.holdFlag = true;
                                            fighter.pushable = false;
                                            fighter.tickEnd = 1;
                                            break;
                                        }
                                        setAnim(fighter, (byte) 34);
                                        fighter.holdFlag = true;
                                        fighter.tickEnd = 5;
                                        fighter.speedX = 0;
                                        fighter.motion.speed = 3125;
                                        break;
                                    }
                                    setAnim(fighter, (byte) 34);
                                    fighter.holdFlag = true;
                                    fighter.tickEnd = 5;
                                    fighter.speedX = 0;
                                    fighter.motion.speed = 2344;
                                    break;
                                }
                                setAnim(fighter, (byte) 34);
                                fighter.holdFlag = true;
                                fighter.tickEnd = 5;
                                fighter.speedX = 0;
                                fighter.motion.speed = 1526;
                                break;
                            }
                            setAnim(fighter, (byte) 32);
                            fighter.holdFlag = true;
                            fighter.tickEnd = 5;
                            fighter.speedX = 0;
                            fighter.motion.speed = 3125;
                            break;
                        }
                        setAnim(fighter, (byte) 32);
                        fighter.holdFlag = true;
                        fighter.tickEnd = 5;
                        fighter.speedX = 0;
                        fighter.motion.speed = 2344;
                        break;
                    }
                    setAnim(fighter, (byte) 32);
                    fighter.holdFlag = true;
                    fighter.tickEnd = 5;
                    fighter.speedX = 0;
                    fighter.motion.speed = 1526;
                    break;
                }
            case 11:
                {
                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                            || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                            && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                || !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                && (!fighter.isCpu || fighter.aiTarget != 21)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                    || !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                    && (!fighter.isCpu || fighter.aiTarget != 22)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                        || !matchSequence((byte) 0, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                        && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                            || !matchSequence((byte) 0, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                            && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                                || !matchSequence((byte) 0, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                                && (!fighter.isCpu || fighter.aiTarget != 25)) {
                                            if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.isCpu
                                                    || !matchSequence((byte) 3, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 350)
                                                    && !matchSequence((byte) 3, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1000, 350)
                                                    && !matchSequence((byte) 3, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 1000, 350))
                                                    && (!fighter.isCpu || fighter.aiTarget != 26)) {
                                                // Follow-ups need anim 38 and animFrame of at least
                                                // 2. A human picks state 39, 40 or 41 with key 6, 7
                                                // or 8. The CPU only needs height below 75000, and since
                                                // the key-6 test comes first it always gets state
                                                // 39.
                                                if (fighter.anim == 38 && fighter.animFrame >= 2 && (!fighter.isCpu && isFightKeyHeld(6) || fighter.isCpu && fighter.height < 75000)) {
                                                    setAnim(fighter, (byte) 39);
                                                    fighter.holdFlag = true;
                                                    fighter.tickEnd = 1;
                                                    fighter.state = 4;
                                                    break;
                                                }
                                                if (fighter.anim == 38 && fighter.animFrame >= 2 && (!fighter.isCpu && isFightKeyHeld(7) || fighter.isCpu && fighter.height < 75000)) {
                                                    setAnim(fighter, (byte) 40);
                                                    fighter.holdFlag = true;
                                                    fighter.tickEnd = 1;
                                                    fighter.state = 4;
                                                    break;
                                                }
                                                if (fighter.anim == 38 && fighter.animFrame >= 2 && (!fighter.isCpu && isFightKeyHeld(8) || fighter.isCpu && fighter.height < 75000)) {
                                                    setAnim(fighter, (byte) 41);
                                                    fighter.holdFlag = true;
                                                    fighter.tickEnd = 1;
                                                    fighter.state = 4;
                                                    break;
                                                }
                                                // Both throws in this case also set the opponent's
                                                // height to 0.
                                                if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                                        && (!fighter.isCpu && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127,
                                                        fighter.facing, 1, 350)
                                                        || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.isCpu && fighter.aiTarget == 19)) {
                                                    updateFacing(fighter.opponent, false);
                                                    setAnim(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.holdFlag = true;
                                                    fighter.speedX = 0;
                                                    setAnim(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.speedX = 0;
                                                    fighter.opponent.height = 0;
                                                    fighter.opponent.pushable = false;
                                                    fighter.opponent.frozen = true;
                                                    placeFighter(fighter, fighter.opponent, 17408, 56784);
                                                    break;
                                                }
                                                if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                                        && (!fighter.isCpu && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127,
                                                        fighter.facing, 1, 350)
                                                        || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.isCpu && fighter.aiTarget == 18)) {
                                                    updateFacing(fighter.opponent, false);
                                                    flipDirection(fighter);
                                                    flipDirection(fighter.opponent);
                                                    int opponentX = fighter.opponent.worldX;
                                                    fighter.opponent.worldX = fighter.worldX;
                                                    fighter.worldX = opponentX;
                                                    setAnim(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.holdFlag = true;
                                                    fighter.speedX = 0;
                                                    setAnim(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.speedX = 0;
                                                    fighter.opponent.height = 0;
                                                    fighter.opponent.pushable = false;
                                                    fighter.opponent.frozen = true;
                                                    placeFighter(fighter, fighter.opponent, 17408, 56784);
                                                }
                                                break;
                                            }
                                            setAnim(fighter, (byte) 37);
                                            fighter.state = 4;
                                            fighter.holdFlag = true;
                                            fighter.tickEnd = 1;
                                            // Horizontal speed is the worldX gap over 12: a gap of
                                            // 24000 gives 2000.
                                            fighter.speedX = abs(fighter.worldX - fighter.opponent.worldX) / 12;
                                            fighter.speedY = fighterVelocities[fighter.character][4];
                                            break;
                                        }
                                        // The 0,1 dashes raise height to at least 1 and set
                                        // frozen, with speedX 4500, 3750 and 3000.
                                        setAnim(fighter, (byte) 35);
                                        fighter.holdFlag = true;
                                        fighter.tickEnd = 1;
                                        fighter.speedX = 4500;
                                        fighter.state = 4;
                                        fighter.height = max(fighter.height, 1);
                                        fighter.frozen = true;
                                        break;
                                    }
                                    setAnim(fighter, (byte) 35);
                                    fighter.holdFlag = true;
                                    fighter.tickEnd = 1;
                                    fighter.speedX = 3750;
                                    fighter.state = 4;
                                    fighter.height = max(fighter.height, 1);
                                    fighter.frozen = true;
                                    break;
                                }
                                setAnim(fighter, (byte) 35);
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                fighter.speedX = 3000;
                                fighter.state = 4;
                                fighter.height = max(fighter.height, 1);
                                fighter.frozen = true;
                                break;
                            }
                            setAnim(fighter, (byte) 32);
                            fighter.holdFlag = true;
                            fighter.tickEnd = 4;
                            fighter.speedX = 2500;
                            fighter.state = 4;
                            fighter.height = max(fighter.height, 1);
                            fighter.frozen = true;
                            break;
                        }
                        setAnim(fighter, (byte) 32);
                        fighter.holdFlag = true;
                        fighter.tickEnd = 3;
                        fighter.speedX = 2500;
                        fighter.state = 4;
                        fighter.height = max(fighter.height, 1);
                        fighter.frozen = true;
                        break;
                    }
                    setAnim(fighter, (byte) 32);
                    fighter.holdFlag = true;
                    fighter.tickEnd = 2;
                    fighter.speedX = 2500;
                    fighter.state = 4;
                    fighter.height = max(fighter.height, 1);
                    fighter.frozen = true;
                    break;
                }
            case 12:
                {
                    // In this case throws are tested before any special, so a throw sequence wins
                    // over every move below. This one flips both fighters; the next one swaps
                    // worldX instead.
                    if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu && (matchSequence((byte) 0,
                            (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                            || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)) || fighter.isCpu && fighter.aiTarget == 19)) {
                        updateFacing(fighter.opponent, false);
                        flipDirection(fighter);
                        flipDirection(fighter.opponent);
                        setAnim(fighter, (byte) 45);
                        fighter.state = 4;
                        fighter.holdFlag = true;
                        fighter.speedX = 0;
                        setAnim(fighter.opponent, (byte) 27);
                        fighter.opponent.state = 4;
                        fighter.opponent.speedX = 0;
                        fighter.opponent.height = 0;
                        fighter.opponent.pushable = false;
                        fighter.opponent.frozen = true;
                        placeFighter(fighter, fighter.opponent, 3584, 44418);
                        break;
                    }
                    if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu && (matchSequence((byte) 1,
                            (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                            || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)) || fighter.isCpu && fighter.aiTarget == 18)) {
                        updateFacing(fighter.opponent, false);
                        int opponentX = fighter.opponent.worldX;
                        fighter.opponent.worldX = fighter.worldX;
                        fighter.worldX = opponentX;
                        setAnim(fighter, (byte) 45);
                        fighter.state = 4;
                        fighter.holdFlag = true;
                        fighter.speedX = 0;
                        setAnim(fighter.opponent, (byte) 27);
                        fighter.opponent.state = 4;
                        fighter.opponent.speedX = 0;
                        fighter.opponent.height = 0;
                        fighter.opponent.pushable = false;
                        fighter.opponent.frozen = true;
                        // placeFighter gets 0 here and 3584 in the flipped variant above.
                        placeFighter(fighter, fighter.opponent, 0, 44418);
                        break;
                    }
                    if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.isCpu
                            || !matchSequence((byte) 0, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                            && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.isCpu
                                || !matchSequence((byte) 0, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                && (!fighter.isCpu || fighter.aiTarget != 21)) {
                            if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.isCpu
                                    || !matchSequence((byte) 0, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                    && (!fighter.isCpu || fighter.aiTarget != 22)) {
                                if (fighter.state != 0 && fighter.state != 1 || fighter.isCpu || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127,
                                        fighter.facing, 1, 350) && !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1, 350)
                                        && !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1, 350)
                                        && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 3, (byte) 1, (byte) 9,
                                            (byte) 127, fighter.facing, 1, 350)
                                            && !matchSequence((byte) 3, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1, 350)
                                            && !matchSequence((byte) 3, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 1, 350))
                                            && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                        // When nothing matches here, the case ends without
                                        // starting a move.
                                        if (fighter.state != 0 && fighter.state != 1 || closeRange == 0 || fighter.opponent.state != 0 && fighter.opponent.state != 1
                                                || (fighter.isCpu || !matchSequence((byte) 1, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1,
                                                350) && !matchSequence((byte) 0, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                && (!fighter.isCpu || fighter.aiTarget != 25)) {
                                            break;
                                        }
                                        // A human's 1,11 sequence moves the opponent to the
                                        // attacker's worldX; any other path flips both fighters.
                                        // The attacker is then set 5120 from the opponent's
                                        // worldX, minus when facing 1 and plus when facing 0:
                                        // opponent at 40000 and facing 1 gives 34880.
                                        if (matchSequence((byte) 1, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350)) {
                                            fighter.opponent.worldX = fighter.worldX;
                                        } else {
                                            updateFacing(fighter.opponent, false);
                                            flipDirection(fighter);
                                            flipDirection(fighter.opponent);
                                        }
                                        fighter.worldX = fighter.opponent.worldX;
                                        if (fighter.facing == 1) {
                                            fighter.worldX -= 5120;
                                        } else {
                                            fighter.worldX += 5120;
                                        }
                                        setAnim(fighter, (byte) 41);
                                        fighter.state = 4;
                                        fighter.holdFlag = true;
                                        fighter.tickEnd = 1;
                                        fighter.speedX = 0;
                                        setAnim(fighter.opponent, (byte) 27);
                                        fighter.opponent.state = 4;
                                        fighter.opponent.frozen = true;
                                        fighter.opponent.pushable = false;
                                        fighter.opponent.speedX = 0;
                                        break;
                                    }
                                    setAnim(fighter, (byte) 35);
                                    fighter.state = 4;
                                    // tickEnd is 1 for a human 1,3,1,9 match and 2 for a human
                                    // 1,3,1,10 match. It is always 2 for the CPU and 3 for any
                                    // other human input.
                                    if (matchSequence((byte) 1, (byte) 3, (byte) 1, (byte) 9, fighter.facing, 1, 350) && !fighter.isCpu) {
                                        fighter.tickEnd = 1;
                                    } else if (!matchSequence((byte) 1, (byte) 3, (byte) 1, (byte) 10, fighter.facing, 1, 350) && !fighter.isCpu) {
                                        fighter.tickEnd = 3;
                                    } else {
                                        fighter.tickEnd = 2;
                                    }
                                    fighter.holdFlag = true;
                                    fighter.speedX = 0;
                                    fighter.speedY = 0;
                                    if (gameMode == 0) {
                                        fighter.height = 0;
                                        break;
                                    }
                                    fighter.height = max(fighter.height, 0);
                                    break;
                                }
                                // tick is reset to 0 with this move.
                                setAnim(fighter, (byte) 37);
                                fighter.tick = 0;
                                fighter.tickEnd = 1;
                                fighter.holdFlag = true;
                                fighter.state = 4;
                                break;
                            }
                            setAnim(fighter, (byte) 34);
                            fighter.holdFlag = true;
                            fighter.tickEnd = 4;
                            fighter.speedX = 0;
                            fighter.speedY = 0;
                            if (gameMode == 0) {
                                fighter.height = 0;
                                break;
                            }
                            fighter.height = max(fighter.height, 0);
                            break;
                        }
                        setAnim(fighter, (byte) 34);
                        fighter.holdFlag = true;
                        fighter.tickEnd = 3;
                        fighter.speedX = 0;
                        fighter.speedY = 0;
                        if (gameMode == 0) {
                            fighter.height = 0;
                            break;
                        }
                        fighter.height = max(fighter.height, 0);
                        break;
                    }
                    setAnim(fighter, (byte) 34);
                    fighter.holdFlag = true;
                    fighter.tickEnd = 2;
                    fighter.speedX = 0;
                    fighter.speedY = 0;
                    if (gameMode == 0) {
                        fighter.height = 0;
                        break;
                    }
                    fighter.height = max(fighter.height, 0);
                    break;
                }
            case 13:
                {
                    // The first three specials are throw-range moves that need the close flag and
                    // an opponent in state 0 or 1.
                    if (fighter.state != 0 && fighter.state != 1 || closeRange == 0 || fighter.opponent.state != 0 && fighter.opponent.state != 1 || (fighter.isCpu
                            || !matchSequence((byte) 1, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1, 350)) && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        if (fighter.state != 0 && fighter.state != 1 || closeRange == 0 || fighter.opponent.state != 0 && fighter.opponent.state != 1 || (fighter.isCpu
                                || !matchSequence((byte) 1, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                && (!fighter.isCpu || fighter.aiTarget != 21)) {
                            if (fighter.state != 0 && fighter.state != 1 || closeRange == 0 || fighter.opponent.state != 0 && fighter.opponent.state != 1 || (fighter.isCpu
                                    || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1, 350))
                                    && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                if (fighter.state == 2 && (!fighter.isCpu
                                        && matchSequence((byte) 3, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || fighter.isCpu && fighter.aiTarget == 22)) {
                                    // height is raised to at least half of characterSizes column 1: an
                                    // entry of 50000 lifts height to 25000 unless it is already
                                    // higher.
                                    if (fighter.height < characterSizes[fighter.character][1] / 2) {
                                        fighter.height = characterSizes[fighter.character][1] / 2;
                                    }
                                    setAnim(fighter, (byte) 33);
                                    fighter.tickEnd = 2;
                                    fighter.state = 4;
                                    fighter.holdFlag = true;
                                    fighter.speedX = 0;
                                    fighter.speedY = 0;
                                    fighter.frozen = true;
                                    break;
                                }
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 1, (byte) 3, (byte) 6, (byte) 127,
                                        fighter.facing, 1, 350) && !matchSequence((byte) 1, (byte) 3, (byte) 8, (byte) 127, fighter.facing, 1, 350)
                                        && !matchSequence((byte) 1, (byte) 3, (byte) 7, (byte) 127, fighter.facing, 1, 350))
                                        && (!fighter.isCpu || fighter.aiTarget != 23)) {
                                    // These throws put the opponent in state 29, zero its height, and
                                    // call placeFighterBox instead of placeFighter.
                                    if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                            && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                            || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                            || fighter.isCpu && fighter.aiTarget == 19)) {
                                        updateFacing(fighter.opponent, false);
                                        flipDirection(fighter);
                                        flipDirection(fighter.opponent);
                                        setAnim(fighter, (byte) 45);
                                        fighter.state = 4;
                                        fighter.holdFlag = true;
                                        fighter.speedX = 0;
                                        setAnim(fighter.opponent, (byte) 29);
                                        fighter.opponent.state = 4;
                                        fighter.opponent.speedX = 0;
                                        fighter.opponent.height = 0;
                                        fighter.opponent.pushable = false;
                                        fighter.opponent.frozen = true;
                                        placeFighterBox(fighter, fighter.opponent, 0, 56784);
                                        break;
                                    }
                                    if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu
                                            && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                            || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                            || fighter.isCpu && fighter.aiTarget == 18)) {
                                        updateFacing(fighter.opponent, false);
                                        int opponentX = fighter.opponent.worldX;
                                        fighter.opponent.worldX = fighter.worldX;
                                        fighter.worldX = opponentX;
                                        setAnim(fighter, (byte) 45);
                                        fighter.state = 4;
                                        fighter.holdFlag = true;
                                        fighter.speedX = 0;
                                        setAnim(fighter.opponent, (byte) 29);
                                        fighter.opponent.state = 4;
                                        fighter.opponent.speedX = 0;
                                        fighter.opponent.height = 0;
                                        fighter.opponent.pushable = false;
                                        fighter.opponent.frozen = true;
                                        placeFighterBox(fighter, fighter.opponent, 0, 56784);
                                    }
                                    break;
                                }
                                setAnim(fighter, (byte) 32);
                                // height is set to exactly 1000.
                                fighter.height = 1000;
                                fighter.frozen = true;
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                break;
                            }
                            setAnim(fighter, (byte) 37);
                            fighter.tickEnd = 1;
                            fighter.state = 4;
                            fighter.holdFlag = true;
                            fighter.speedX = 0;
                            fighter.speedY = 0;
                            // Here placeFighter runs before the opponent's state is forced to 4.
                            setAnim(fighter.opponent, (byte) 27);
                            placeFighter(fighter, fighter.opponent, 10752, 53872);
                            fighter.opponent.state = 4;
                            break;
                        }
                        updateFacing(fighter.opponent, false);
                        setAnim(fighter, (byte) 35);
                        fighter.state = 4;
                        fighter.holdFlag = true;
                        fighter.tickEnd = 7;
                        fighter.speedX = 0;
                        setAnim(fighter.opponent, (byte) 27);
                        fighter.opponent.state = 4;
                        fighter.opponent.frozen = true;
                        fighter.opponent.pushable = false;
                        fighter.opponent.speedX = 0;
                        placeFighter(fighter, fighter.opponent, 15800, 49696);
                        break;
                    }
                    // Throw-range special for the 1,1,8 sequence or target 20; it holds the
                    // opponent in state 4 before placeFighter.
                    updateFacing(fighter.opponent, false);
                    setAnim(fighter, (byte) 39);
                    fighter.state = 4;
                    fighter.holdFlag = true;
                    fighter.tickEnd = 7;
                    fighter.speedX = 0;
                    setAnim(fighter.opponent, (byte) 27);
                    fighter.opponent.state = 4;
                    fighter.opponent.frozen = true;
                    fighter.opponent.pushable = false;
                    fighter.opponent.speedX = 0;
                    placeFighter(fighter, fighter.opponent, 12288, 51516);
                    break;
                }
            case 14:
                {
                    if (fighter.state == 0 && closeRange != 0 && !fighter.isCpu && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (matchSequence((byte) 1,
                            (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                            || matchSequence((byte) 0, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350) || fighter.isCpu && fighter.aiTarget == 20
                            || fighter.isCpu && fighter.aiTarget == 21)) {
                        // Unless a human entered the 1,11 sequence, both fighters are flipped.
                        // Either way the attacker is then set 5120 from the opponent's worldX,
                        // minus when facing 1 and plus when facing 0.
                        if (!matchSequence((byte) 1, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350) && (!fighter.isCpu || fighter.aiTarget != 20)) {
                            updateFacing(fighter.opponent, false);
                            flipDirection(fighter);
                            flipDirection(fighter.opponent);
                        } else {
                            fighter.opponent.worldX = fighter.worldX;
                        }
                        fighter.worldX = fighter.opponent.worldX;
                        if (fighter.facing == 1) {
                            fighter.worldX -= 5120;
                        } else {
                            fighter.worldX += 5120;
                        }
                        setAnim(fighter, (byte) 36);
                        fighter.state = 4;
                        fighter.holdFlag = true;
                        fighter.tickEnd = 1;
                        fighter.speedX = 0;
                        setAnim(fighter.opponent, (byte) 27);
                        fighter.opponent.state = 4;
                        fighter.opponent.frozen = true;
                        fighter.opponent.pushable = false;
                        fighter.opponent.speedX = 0;
                        break;
                    }
                    if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu && (matchSequence((byte) 0,
                            (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                            || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)) || fighter.isCpu && fighter.aiTarget == 19)) {
                        updateFacing(fighter.opponent, false);
                        flipDirection(fighter);
                        flipDirection(fighter.opponent);
                        setAnim(fighter, (byte) 45);
                        fighter.state = 4;
                        fighter.holdFlag = true;
                        fighter.speedX = 0;
                        setAnim(fighter.opponent, (byte) 29);
                        fighter.opponent.state = 4;
                        fighter.opponent.speedX = 0;
                        fighter.opponent.height = 0;
                        fighter.opponent.pushable = false;
                        fighter.opponent.frozen = true;
                        placeFighterBox(fighter, fighter.opponent, 0, 56784);
                        break;
                    }
                    if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu && (matchSequence((byte) 1,
                            (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                            || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)) || fighter.isCpu && fighter.aiTarget == 18)) {
                        updateFacing(fighter.opponent, false);
                        int opponentX = fighter.opponent.worldX;
                        fighter.opponent.worldX = fighter.worldX;
                        fighter.worldX = opponentX;
                        setAnim(fighter, (byte) 45);
                        fighter.state = 4;
                        fighter.holdFlag = true;
                        fighter.speedX = 0;
                        setAnim(fighter.opponent, (byte) 29);
                        fighter.opponent.state = 4;
                        fighter.opponent.speedX = 0;
                        if (gameMode == 0) {
                            fighter.height = 0;
                        } else {
                            fighter.height = max(fighter.height, 0);
                        }
                        fighter.opponent.pushable = false;
                        fighter.opponent.frozen = true;
                        placeFighterBox(fighter, fighter.opponent, 0, 56784);
                        break;
                    }
                    // CPU targets 23, 24 and 25 all select this move, as do the 3,1 sequences with
                    // keys 6–8.
                    if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1,
                            350) && !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1, 350)
                            && !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1, 350)) && (!fighter.isCpu || fighter.aiTarget != 23)
                            && (!fighter.isCpu || fighter.aiTarget != 24) && (!fighter.isCpu || fighter.aiTarget != 25)) {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu
                                || !matchSequence((byte) 1, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                && (!fighter.isCpu || fighter.aiTarget != 22)) {
                            // CPU targets 26–28 or the 0,3 sequences with keys 9–11 start this
                            // move.
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.isCpu || !matchSequence((byte) 0, (byte) 3, (byte) 9, (byte) 127,
                                    fighter.facing, 1, 350) && !matchSequence((byte) 0, (byte) 3, (byte) 10, (byte) 127, fighter.facing, 1, 350)
                                    && !matchSequence((byte) 0, (byte) 3, (byte) 11, (byte) 127, fighter.facing, 1, 350))
                                    && (!fighter.isCpu || fighter.aiTarget != 26) && (!fighter.isCpu || fighter.aiTarget != 27) && (!fighter.isCpu || fighter.aiTarget != 28)) {
                                break;
                            }
                            setAnim(fighter, (byte) 39);
                            // height rises by 3640 but never ends below 3640: −1000 gives 3640, and
                            // 5000 gives 8640.
                            fighter.height = max(fighter.height + 3640, 3640);
                            fighter.speedX = 500;
                            fighter.state = 4;
                            fighter.frozen = true;
                            fighter.holdFlag = true;
                            fighter.tickEnd = 2;
                            // tickEnd starts at 2 and becomes 4 for the key-10 sequence (target
                            // 27) or 6 for key 11 (target 28).
                            if (!matchSequence((byte) 0, (byte) 3, (byte) 10, (byte) 127, fighter.facing, 1, 350) && (!fighter.isCpu || fighter.aiTarget != 27)) {
                                if (!matchSequence((byte) 0, (byte) 3, (byte) 11, (byte) 127, fighter.facing, 1, 350)
                                        && (!fighter.isCpu || fighter.aiTarget != 28)) {
                                    break;
                                }
                                fighter.tickEnd += 4;
                                break;
                            }
                            fighter.tickEnd += 2;
                            break;
                        }
                        setAnim(fighter, (byte) 33);
                        fighter.tick = 0;
                        fighter.tickEnd = 1;
                        fighter.speedX = 0;
                        fighter.holdFlag = true;
                        fighter.state = 4;
                        // height is set to exactly 1.
                        fighter.height = 1;
                        fighter.frozen = true;
                        break;
                    }
                    setAnim(fighter, (byte) 32);
                    fighter.state = 4;
                    fighter.holdFlag = true;
                    fighter.frozen = true;
                    fighter.height = max(fighter.height, 1);
                    fighter.speedX = 5000;
                    // tickEnd is 1 for the key-6 sequence or target 23, 2 for key 7 or target
                    // 24, and 3 otherwise.
                    if (!matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1, 350) && (!fighter.isCpu || fighter.aiTarget != 23)) {
                        if (!matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1, 350) && (!fighter.isCpu || fighter.aiTarget != 24)) {
                            fighter.tickEnd = 3;
                            break;
                        }
                        fighter.tickEnd = 2;
                        break;
                    }
                    fighter.tickEnd = 1;
                    break;
                }
            case 15:
                {
                    // One test takes keys 6, 7 and 8 of the 3,1 sequence, all with last argument
                    // 500; the CPU uses target 20.
                    if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                            || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                            && (fighter.isCpu || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 500))
                            && (fighter.isCpu || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 500))
                            && (!fighter.isCpu || fighter.aiTarget != 20)) {
                        if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu && (matchSequence((byte) 0,
                                (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                || fighter.isCpu && fighter.aiTarget == 19)) {
                            updateFacing(fighter.opponent, false);
                            flipDirection(fighter);
                            flipDirection(fighter.opponent);
                            // This throw flips both fighters and swaps worldX; the key-1 throw
                            // below does neither.
                            int opponentX = fighter.opponent.worldX;
                            fighter.opponent.worldX = fighter.worldX;
                            fighter.worldX = opponentX;
                            setAnim(fighter, (byte) 45);
                            fighter.state = 4;
                            fighter.holdFlag = true;
                            fighter.speedX = 0;
                            setAnim(fighter.opponent, (byte) 27);
                            fighter.opponent.state = 4;
                            fighter.opponent.speedX = 0;
                            fighter.opponent.pushable = false;
                            fighter.opponent.frozen = true;
                            placeFighter(fighter, fighter.opponent, 14336, -1);
                            break;
                        }
                        if (fighter.state == 0 && closeRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.isCpu && (matchSequence((byte) 1,
                                (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                || fighter.isCpu && fighter.aiTarget == 18)) {
                            updateFacing(fighter.opponent, false);
                            setAnim(fighter, (byte) 45);
                            fighter.state = 4;
                            fighter.holdFlag = true;
                            fighter.speedX = 0;
                            setAnim(fighter.opponent, (byte) 27);
                            fighter.opponent.state = 4;
                            fighter.opponent.speedX = 0;
                            fighter.opponent.pushable = false;
                            fighter.opponent.frozen = true;
                            placeFighter(fighter, fighter.opponent, 14336, -1);
                            break;
                        }
                        if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                && (!fighter.isCpu || fighter.aiTarget != 23)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                    || !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                    && (!fighter.isCpu || fighter.aiTarget != 24)) {
                                if (fighter.state != 0 && fighter.state != 1 || fighter.motion.frame != 127 || (fighter.isCpu
                                        || !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                        && (!fighter.isCpu || fighter.aiTarget != 25)) {
                                    // Keys 9–11 share one test. tickEnd is 1 only when the key-9
                                    // sequence matched, and 2 otherwise.
                                    if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.isCpu
                                            || !matchSequence((byte) 0, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 250)
                                            && !matchSequence((byte) 0, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1000, 250)
                                            && !matchSequence((byte) 0, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                            && (!fighter.isCpu || fighter.aiTarget != 21)) {
                                        break;
                                    }
                                    setAnim(fighter, (byte) 32);
                                    fighter.state = 4;
                                    fighter.holdFlag = true;
                                    fighter.tick = 0;
                                    if (matchSequence((byte) 0, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 250)) {
                                        fighter.tickEnd = 1;
                                        break;
                                    }
                                    fighter.tickEnd = 2;
                                    break;
                                }
                                setAnim(fighter, (byte) 33);
                                fighter.state = 4;
                                fighter.holdFlag = true;
                                fighter.tickEnd = 1;
                                fighter.speedX = 0;
                                fighter.motion.speed = 3000;
                                break;
                            }
                            setAnim(fighter, (byte) 33);
                            fighter.state = 4;
                            fighter.holdFlag = true;
                            fighter.tickEnd = 1;
                            fighter.speedX = 0;
                            fighter.motion.speed = 2300;
                            break;
                        }
                        setAnim(fighter, (byte) 33);
                        fighter.state = 4;
                        fighter.holdFlag = true;
                        fighter.tickEnd = 1;
                        fighter.speedX = 0;
                        fighter.motion.speed = 1500;
                        break;
                    }
                    setAnim(fighter, (byte) 34);
                    fighter.state = 4;
                    fighter.holdFlag = true;
                    if (fighter.isCpu) {
                        // The CPU's tickEnd is nextRandomByte() % 2 + 2, which gives 2 or 3 for
                        // a non-negative value. Java's % keeps the dividend's sign, so a negative
                        // value gives 1 or 2.
                        fighter.tickEnd = nextRandomByte() % 2 + 2;
                    } else {
                        fighter.tickEnd = 1;
                    }
                    fighter.speedX = 0;
                    fighter.height = 1;
                    fighter.frozen = true;
                    break;
                }
            // A character outside 0–15 starts no special and goes straight to the generic state
            // handling.
            default:
                break;
        }
        // A move started in the switch ends the tick here. For a human, keyCode takes frameAction
        // and resetInputHistory runs unless a branch cleared resetHistory. For the CPU, aiTarget goes back to
        // 127, which matches no action, so the same special is not triggered again on the next
        // tick.
        if (fighter.holdFlag) {
            if (!fighter.isCpu) {
                if (resetHistory != 0) {
                    resetInputHistory();
                }
                fighter.keyCode = frameAction;
                return;
            }
            fighter.aiTarget = 127;
            return;
        }
        // In state 5 with anim 27, 28, 7 or 6, a CPU always has holdBack set, while a human has it
        // only when holding key 0 while facing 0 or key 1 while facing 1. Key 3 then swaps anim
        // 7 to state 6 and anim 6 to state 7. The CPU makes the same swap from column 1 of its
        // aiTable row: 1 for 7 to 6, 0 for 6 to 7.
        if (fighter.state == 5) {
            if (fighter.anim == 27 || fighter.anim == 28 || fighter.anim == 7 || fighter.anim == 6) {
                if (fighter.isCpu || !fighter.isCpu && (fighter.facing == 0 && isFightKeyHeld(0) || fighter.facing == 1 && isFightKeyHeld(1))) {
                    fighter.holdBack = 1;
                }
                if (fighter.anim == 7 && (!fighter.isCpu && isFightKeyHeld(3) || fighter.isCpu && fighter.aiTarget != 127 && fighter.aiTable[fighter.aiTarget][1] == 1)) {
                    setAnim(fighter, (byte) 6);
                    fighter.holdFlag = true;
                } else if (fighter.anim == 6 && (!fighter.isCpu && isFightKeyHeld(3) || fighter.isCpu && fighter.aiTarget != 127 && fighter.aiTable[fighter.aiTarget][1] == 0)) {
                    setAnim(fighter, (byte) 7);
                    fighter.holdFlag = true;
                }
            }
        } else if (fighter.state == 2) {
            // In state 2, a fighter with speedY of 0 or more and height at most 25000 cannot attack
            // here; it only drops to state 20 when its anim is outside 32–41. Otherwise keys
            // 6–11, or CPU targets 12–17, start states 21–26 in that order.
            if (fighter.speedY >= 0 && fighter.height <= 25000) {
                if (fighter.anim < 32 || fighter.anim > 41) {
                    setAnim(fighter, (byte) 20);
                }
            } else if (!fighter.isCpu && isFightKeyHeld(6) || fighter.isCpu && fighter.aiTarget == 12) {
                setAnim(fighter, (byte) 21);
                fighter.holdFlag = true;
                fighter.aiTarget = 127;
            } else if (!fighter.isCpu && isFightKeyHeld(7) || fighter.isCpu && fighter.aiTarget == 13) {
                setAnim(fighter, (byte) 22);
                fighter.holdFlag = true;
                fighter.aiTarget = 127;
            } else if (!fighter.isCpu && isFightKeyHeld(8) || fighter.isCpu && fighter.aiTarget == 14) {
                setAnim(fighter, (byte) 23);
                fighter.holdFlag = true;
                fighter.aiTarget = 127;
            } else if (!fighter.isCpu && isFightKeyHeld(9) || fighter.isCpu && fighter.aiTarget == 15) {
                setAnim(fighter, (byte) 24);
                fighter.holdFlag = true;
                fighter.aiTarget = 127;
            } else if (!fighter.isCpu && isFightKeyHeld(10) || fighter.isCpu && fighter.aiTarget == 16) {
                setAnim(fighter, (byte) 25);
                fighter.holdFlag = true;
                fighter.aiTarget = 127;
            } else if (!fighter.isCpu && isFightKeyHeld(11) || fighter.isCpu && fighter.aiTarget == 17) {
                setAnim(fighter, (byte) 26);
                fighter.holdFlag = true;
                fighter.aiTarget = 127;
            }
        } else if (fighter.state == 1) {
            // Key 2 starts state 9 with vertical speed only, and only for a human; the CPU has no
            // target for this variant. In the next two branches, key 5 takes column 2 when facing
            // 0 and column 3 when facing 1, and key 4 the reverse.
            if (fighter.anim == 5 && !fighter.isCpu && isFightKeyHeld(2)) {
                setAnim(fighter, (byte) 9);
                fighter.speedY = fighterVelocities[fighter.character][4];
            } else if (fighter.anim == 5 && (!fighter.isCpu && isFightKeyHeld(5) || fighter.isCpu && fighter.aiTarget == 33)) {
                setAnim(fighter, (byte) 9);
                if (fighter.facing == 0) {
                    fighter.speedX = fighterVelocities[fighter.character][2];
                } else {
                    fighter.speedX = fighterVelocities[fighter.character][3];
                }
                fighter.speedY = fighterVelocities[fighter.character][4];
            } else if (fighter.anim == 5 && (!fighter.isCpu && isFightKeyHeld(4) || fighter.isCpu && fighter.aiTarget == 32)) {
                setAnim(fighter, (byte) 9);
                if (fighter.facing == 0) {
                    fighter.speedX = fighterVelocities[fighter.character][3];
                } else {
                    fighter.speedX = fighterVelocities[fighter.character][2];
                }
                fighter.speedY = fighterVelocities[fighter.character][4];
            } else if (fighter.isCpu && fighter.anim == 5 && fighter.aiTarget != 127 && fighter.aiTable[fighter.aiTarget][1] == 2) {
                setAnim(fighter, (byte) 9);
                fighter.speedX = fighterVelocities[fighter.character][2];
                fighter.speedY = fighterVelocities[fighter.character][4];
            } else if (!fighter.isCpu && isFightKeyHeld(6) || fighter.isCpu && fighter.aiTarget == 6) {
                setAnim(fighter, (byte) 11);
                fighter.holdFlag = true;
                fighter.aiTarget = 127;
                fighter.speedX = 0;
            } else if (!fighter.isCpu && isFightKeyHeld(7) || fighter.isCpu && fighter.aiTarget == 7) {
                setAnim(fighter, (byte) 12);
                fighter.holdFlag = true;
                fighter.aiTarget = 127;
                fighter.speedX = 0;
            } else if (!fighter.isCpu && isFightKeyHeld(8) || fighter.isCpu && fighter.aiTarget == 8) {
                setAnim(fighter, (byte) 13);
                fighter.holdFlag = true;
                fighter.aiTarget = 127;
                fighter.speedX = 0;
            } else if (!fighter.isCpu && isFightKeyHeld(9) || fighter.isCpu && fighter.aiTarget == 9) {
                setAnim(fighter, (byte) 17);
                fighter.holdFlag = true;
                fighter.aiTarget = 127;
                fighter.speedX = 0;
            } else if (!fighter.isCpu && isFightKeyHeld(10) || fighter.isCpu && fighter.aiTarget == 10) {
                setAnim(fighter, (byte) 18);
                fighter.holdFlag = true;
                fighter.aiTarget = 127;
                fighter.speedX = 0;
            } else if (!fighter.isCpu && isFightKeyHeld(11) || fighter.isCpu && fighter.aiTarget == 11) {
                setAnim(fighter, (byte) 19);
                fighter.holdFlag = true;
                fighter.aiTarget = 127;
                fighter.speedX = 0;
            } else if (fighter.anim == 5 && (gameMode == 1 && (isFightKeyHeld(1) || isFightKeyHeld(0))
                    || !fighter.isCpu && (isFightKeyHeld(3) || fighter.facing == 0 && isFightKeyHeld(1) || fighter.facing == 1 && isFightKeyHeld(0))
                    || fighter.isCpu && fighter.aiTarget != 127 && fighter.aiTable[fighter.aiTarget][1] == 0)) {
                setAnim(fighter, (byte) 10);
                fighter.speedX = 0;
                if (isFightKeyHeld(3)) {
                    fighter.holdFlag = true;
                }
            } else if (!fighter.isCpu && isFightKeyHeld(0)) {
                fighter.speedX = 0;
                setAnim(fighter, (byte) 5);
                if (fighter.facing == 0) {
                    fighter.holdBack = 1;
                }
            } else if (!fighter.isCpu && isFightKeyHeld(1)) {
                fighter.speedX = 0;
                setAnim(fighter, (byte) 5);
                if (fighter.facing == 1) {
                    fighter.holdBack = 1;
                }
            } else {
                setAnim(fighter, (byte) 5);
                fighter.speedX = 0;
                if (fighter.isCpu) {
                    fighter.holdBack = 1;
                }
            }
        } else if (fighter.state == 0) {
            // Key 0 (CPU target 30) is tested before key 1 (target 31), so holding both takes the
            // key-0 branch. These walk branches apply only in anim 0, 1 or 7, and for anim 7
            // the current speedX is kept.
            if (fighter.anim != 1 && fighter.anim != 0 && fighter.anim != 7 || (fighter.isCpu || !isFightKeyHeld(0)) && (!fighter.isCpu || fighter.aiTarget != 30)) {
                if (fighter.anim != 1 && fighter.anim != 0 && fighter.anim != 7 || (fighter.isCpu || !isFightKeyHeld(1)) && (!fighter.isCpu || fighter.aiTarget != 31)) {
                    // Keys 6–11, or CPU targets 0–5, start states 2, 3, 4, 14, 15 and 16 from
                    // state 0.
                    if (!fighter.isCpu && isFightKeyHeld(6) || fighter.isCpu && fighter.aiTarget == 0) {
                        setAnim(fighter, (byte) 2);
                        fighter.speedX = 0;
                        fighter.holdFlag = true;
                        fighter.aiTarget = 127;
                    } else if (!fighter.isCpu && isFightKeyHeld(7) || fighter.isCpu && fighter.aiTarget == 1) {
                        setAnim(fighter, (byte) 3);
                        fighter.speedX = 0;
                        fighter.holdFlag = true;
                        fighter.aiTarget = 127;
                    } else if (!fighter.isCpu && isFightKeyHeld(8) || fighter.isCpu && fighter.aiTarget == 2) {
                        setAnim(fighter, (byte) 4);
                        fighter.holdFlag = true;
                        fighter.aiTarget = 127;
                        fighter.speedX = 0;
                    } else if (!fighter.isCpu && isFightKeyHeld(9) || fighter.isCpu && fighter.aiTarget == 3) {
                        setAnim(fighter, (byte) 14);
                        fighter.holdFlag = true;
                        fighter.aiTarget = 127;
                        fighter.speedX = 0;
                    } else if (!fighter.isCpu && isFightKeyHeld(10) || fighter.isCpu && fighter.aiTarget == 4) {
                        setAnim(fighter, (byte) 15);
                        fighter.holdFlag = true;
                        fighter.aiTarget = 127;
                        fighter.speedX = 0;
                    } else if (!fighter.isCpu && isFightKeyHeld(11) || fighter.isCpu && fighter.aiTarget == 5) {
                        setAnim(fighter, (byte) 16);
                        fighter.holdFlag = true;
                        fighter.aiTarget = 127;
                        fighter.speedX = 0;
                    } else if (fighter.anim != 0 && fighter.anim != 1 || fighter.isCpu || !isFightKeyHeld(2)) {
                        if (fighter.anim != 0 && fighter.anim != 1 || (fighter.isCpu || !isFightKeyHeld(5)) && (!fighter.isCpu || fighter.aiTarget != 33)) {
                            if (fighter.anim != 0 && fighter.anim != 1 || (fighter.isCpu || !isFightKeyHeld(4)) && (!fighter.isCpu || fighter.aiTarget != 32)) {
                                // The aiTarget == 127 test short-circuits before aiTable is
                                // indexed; that order has to stay.
                                if (fighter.anim != 0 && fighter.anim != 1
                                        || (fighter.isCpu || !isFightKeyHeld(3)) && (!fighter.isCpu || fighter.aiTarget == 127 || fighter.aiTable[fighter.aiTarget][1] != 1)) {
                                    // A CPU in anim 0 whose action has column 1 equal to 2
                                    // starts state 9 with column 2 speed whatever its facing.
                                    // Otherwise the fighter goes to state 0 at rest, and the CPU
                                    // keeps holdBack set.
                                    if (fighter.isCpu && fighter.anim == 0 && fighter.aiTarget != 127 && fighter.aiTable[fighter.aiTarget][1] == 2) {
                                        setAnim(fighter, (byte) 9);
                                        fighter.speedX = fighterVelocities[fighter.character][2];
                                        fighter.speedY = fighterVelocities[fighter.character][4];
                                    } else {
                                        fighter.speedX = 0;
                                        setAnim(fighter, (byte) 0);
                                        if (fighter.isCpu) {
                                            fighter.holdBack = 1;
                                        }
                                    }
                                } else {
                                    setAnim(fighter, (byte) 8);
                                    fighter.holdFlag = true;
                                    fighter.speedX = 0;
                                }
                            } else {
                                setAnim(fighter, (byte) 9);
                                if (fighter.facing == 0) {
                                    fighter.speedX = fighterVelocities[fighter.character][3];
                                } else {
                                    fighter.speedX = fighterVelocities[fighter.character][2];
                                }
                                fighter.speedY = fighterVelocities[fighter.character][4];
                            }
                        } else {
                            setAnim(fighter, (byte) 9);
                            if (fighter.facing == 0) {
                                fighter.speedX = fighterVelocities[fighter.character][2];
                            } else {
                                fighter.speedX = fighterVelocities[fighter.character][3];
                            }
                            fighter.speedY = fighterVelocities[fighter.character][4];
                        }
                    } else {
                        setAnim(fighter, (byte) 9);
                        fighter.speedX = 0;
                        fighter.speedY = fighterVelocities[fighter.character][4];
                    }
                } else {
                    // In the key-1 branch, facing 0 takes fighterVelocities column 0 and sets holdBack
                    // only for the CPU, while facing 1 takes column 1 and always sets holdBack. The
                    // key-0 branch mirrors this, so column 1 always goes with holdBack set for a
                    // human and column 0 never does.
                    if (fighter.facing == 0) {
                        if (fighter.anim != 7) {
                            fighter.speedX = fighterVelocities[fighter.character][0];
                        }
                        if (fighter.isCpu) {
                            fighter.holdBack = 1;
                        }
                    } else {
                        if (fighter.anim != 7) {
                            fighter.speedX = fighterVelocities[fighter.character][1];
                        }
                        fighter.holdBack = 1;
                    }
                    setAnim(fighter, (byte) 1);
                }
            } else {
                if (fighter.facing == 0) {
                    if (fighter.anim != 7) {
                        fighter.speedX = fighterVelocities[fighter.character][1];
                    }
                    fighter.holdBack = 1;
                } else {
                    if (fighter.anim != 7) {
                        fighter.speedX = fighterVelocities[fighter.character][0];
                    }
                    if (fighter.isCpu) {
                        fighter.holdBack = 1;
                    }
                }
                setAnim(fighter, (byte) 1);
            }
        }
        // A CPU fighter keeps holdBack set only while its anim is 0, 1, 5, 6, 7, 27 or 28; any
        // other move clears it.
        if (fighter.isCpu) {
            if (fighter.anim != 0 && fighter.anim != 1 && fighter.anim != 27 && fighter.anim != 28 && fighter.anim != 5 && fighter.anim != 7 && fighter.anim != 6) {
                fighter.holdBack = 0;
                return;
            }
            // For targets 32 and 33, the CPU holds still only when all of these hold. The other
            // fighter's target has a stance other than 127. It sits strictly between 15000 and
            // 40000 away horizontally. Either its direction is 0 with worldX above motion.worldX, or its
            // direction is 1 with worldX below motion.worldX. Example: worldX 50000, motion.worldX 30000, direction
            // 0 gives a gap of 20000 with worldX above motion.worldX, so holdBack ends 0. Every other case
            // leaves holdBack at 1.
            if (fighter.aiTarget != 32 && fighter.aiTarget != 33 || fighter.opponent.motion.frame == 127 || abs(fighter.opponent.motion.worldX - fighter.worldX) <= 15000
                    || abs(fighter.opponent.motion.worldX - fighter.worldX) >= 40000
                    || (fighter.opponent.motion.mirrored != 0 || fighter.worldX <= fighter.opponent.motion.worldX) && (fighter.opponent.motion.mirrored != 1 || fighter.worldX >= fighter.opponent.motion.worldX)) {
                fighter.holdBack = 1;
                return;
            }
            fighter.holdBack = 0;
            return;
        }
        // Moves started by the generic state handling above also record frameAction, but
        // resetInputHistory is never called on this path.
        if (fighter.holdFlag) {
            fighter.keyCode = frameAction;
        }
    }


    // Vertical position of a HUD row, depending on the current state
    private int layoutY(short row) {
        if (row == 6) {
            return 0 + clipHeight / 4;
        }
        // With bit 0x8000 or 0x2000 set, rows 2, 3 and 5 are placed relative to the arena's
        // vertical centre rather than the fixed top rows. Row 6 ignores the state entirely.
        if ((flags & 0x8000) != 0 || (flags & 0x2000) != 0) {
            switch (row) {
                case 2:
                    return centerY - stageHeight / 2;
                case 3:
                    return centerY - stageHeight / 4 - 5 - lineHeight;
                case 5:
                    return centerY + stageHeight / 4 + 5;
                default:
                    break;
            }
        }
        switch (row) {
            case 0:
                return 2 + fontLineSpacing[nameFont];
            case 1:
                return 19;
            case 2:
                return centerY - (stageHeight >> 1);
            case 3:
                // Row 3 is 2 here, so it is always positive outside the two state bits; only the
                // arena-relative value can go to zero or below.
                return 2;
            case 4:
                return 3 + fontLineSpacing[nameFont];
            default:
                return 0;
        }
    }


    private void drawHud() {
        int rowY = 0;
        short leftBarEnd = (short) (centerX - 8);
        short rightBarStart = (short) (centerX + 8);
        // Shift binds looser than minus, so this is (width - 22) / 2 minus 2 * (roundMarkerWidth +
        // 1), leaving room for two round markers beside each bar; with screenWidth 176 that is 77
        // - 24 = 53. The narrower of screen and arena wins.
        int barWidth = min((screenWidth - 6 - 16 >> 1) - (roundMarkerWidth + 1 << 1),
                (stageWidth - 6 - 16 >> 1) - (roundMarkerWidth + 1 << 1));
        if (phase != 6) {
            if (flags == 4103 || flags == 8) {
                if (gameMode == 0) {
                    // placeAnchors[0][2] works as a 16.16 fraction of 90 px, so 32768 lifts the text
                    // 45 px above player1.
                    drawTrimmed(gameText[42], centerX, player1.screenY - (placeAnchors[0][2] * 90 >> 16), mainFont, 32);
                } else {
                    drawTrimmed(gameText[43], centerX, player1.screenY - (placeAnchors[0][2] * 90 >> 16), mainFont, 32);
                    drawTrimmed(gameText[44], centerX, lineHeight + lineHeight / 2 + player1.screenY - (placeAnchors[0][2] * 90 >> 16),
                            mainFont, 32);
                }
                setFullRedraw(true);
            }
            if ((flags & 0x800) == 0 && (flags & 0x8000) == 0) {
                rowY = layoutY((short) 0);
                if (gameMode == 0) {
                    drawSprite(4, leftBarEnd, rowY, 16, 14, 0, 36, 0);
                }
                if (stageWidth <= screenWidth) {
                    drawNullTerminated(fighterDisplayNames[player1.character], cameraX + 2, rowY + 14 + 1, nameFont, 16);
                    if (gameMode == 0) {
                        drawNullTerminated(fighterDisplayNames[player2.character], cameraX + stageWidth - 2, rowY + 14 + 1,
                                nameFont, 64);
                    }
                } else if (barWidth < (charAdvance[nameFont] + 1) * 7) {
                    drawNullTerminated(fighterDisplayNames[player1.character], screenWidth / 4, rowY + 14 + 1, nameFont, 32);
                    if (gameMode == 0) {
                        drawNullTerminated(fighterDisplayNames[player2.character], screenWidth * 3 / 4, rowY + 14 + 1,
                                nameFont, 32);
                    }
                } else {
                    drawNullTerminated(fighterDisplayNames[player1.character], leftBarEnd - barWidth, rowY + 14 + 1,
                            nameFont, 16);
                    if (gameMode == 0) {
                        drawNullTerminated(fighterDisplayNames[player2.character], rightBarStart + barWidth, rowY + 14 + 1,
                                nameFont, 64);
                    }
                }
                // When menu 2 item 1 is nonzero, the countdown is replaced by a single '|' glyph.
                // The time bonus row further down is skipped under the same condition.
                if (menus[2].entries[1].value != 0 && !timeTrial && gameMode == 0) {
                    drawChar('|', centerX - charWidth / 2, rowY + 14 + 3, fontId);
                } else if (timeTrial) {
                    String seconds = new StringBuffer().append(playTime / 1000).append("").toString();
                    // Each millisecond digit is appended on its own so zeros are kept: 12045
                    // prints as 12"045.
                    drawTrimmed(new StringBuffer().append(seconds).append("\"").append(playTime % 1000 / 100).append("")
                            .append(playTime % 100 / 10).append("").append(playTime % 10).toString(), centerX,
                            rowY + 14 + 3 + fontLineSpacing[nameFont], fontId, 32);
                } else {
                    // 48 is '0', so these two characters are the tens and units of whole seconds,
                    // e.g. timeLeft 45300 shows "45". This expects timeLeft below 100000 so the
                    // tens place stays one digit.
                    drawChar((char) (48L + timeLeft / 10000L), centerX - charWidth, rowY + 14 + 3,
                            fontId);
                    drawChar((char) (48L + timeLeft % 10000L / 1000L), centerX, rowY + 14 + 3, fontId);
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
                    int labelWidth = measureString(new StringBuffer().append("1 ").append(gameText[45]).toString(),
                            mainFont);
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
                        drawTrimmed(new StringBuffer().append(comboHitCount).append(" ").append(gameText[45]).toString(), slideX,
                                rowY + 14 + 3 + 2 * lineHeight, mainFont, 16);
                        if (!timeTrial) {
                            drawTrimmed(new StringBuffer().append(comboBonus).append(" Points").toString(), slideX,
                                    rowY + 14 + 3 + 2 * lineHeight + rowSpacing + 1, nameFont, 16);
                        }
                    } else {
                        drawTrimmed(gameText[47], slideX, rowY + 14 + 3 + 2 * lineHeight, mainFont, 16);
                        if (!timeTrial) {
                            drawTrimmed("3000", slideX, rowY + 14 + 3 + 2 * lineHeight + rowSpacing + 1, nameFont,
                                    16);
                        }
                    }
                }
                if (gameMode == 0) {
                    setDrawColor(240, 64, 0, true);
                    drawBox(leftBarEnd - barWidth, rowY + 3, barWidth, 8);
                    drawBox(rightBarStart, rowY + 3, barWidth, 8);
                    setDrawColor(240, 240, 240, true);
                    drawLine(leftBarEnd - 1 - barWidth, rowY + 3, leftBarEnd - 1 - barWidth, rowY + 3 + 8 - 1);
                    drawLine(leftBarEnd - barWidth, rowY + 2, leftBarEnd - 1, rowY + 2);
                    drawLine(leftBarEnd - barWidth, rowY + 3 + 8, leftBarEnd - 1, rowY + 3 + 8);
                    drawLine(rightBarStart + barWidth, rowY + 3, rightBarStart + barWidth, rowY + 3 + 8 - 1);
                    drawLine(rightBarStart, rowY + 2, rightBarStart + barWidth - 1, rowY + 2);
                    drawLine(rightBarStart, rowY + 3 + 8, rightBarStart + barWidth - 1, rowY + 3 + 8);
                    setDrawColor(240, 216, 0, true);
                    // A combined health of 96 fills the bar; with barWidth 53 and health 48 the
                    // fill is 26 px. The left bar grows leftward from leftBarEnd and the right bar
                    // rightward from rightBarStart.
                    int fillWidth = barWidth * (player1.health + player1.damageTaken) / 96;
                    drawBox(leftBarEnd - fillWidth, rowY + 3, fillWidth, 8);
                    drawBox(rightBarStart, rowY + 3, barWidth * (player2.health + player2.damageTaken) / 96, 8);
                    // Round markers sit outside the bars one marker width plus 1 apart, using the
                    // 2 * (roundMarkerWidth + 1) kept free in barWidth.
                    if (player1.wins >= 1) {
                        drawSprite(4, leftBarEnd - barWidth - 1 - 2 * (roundMarkerWidth + 1), rowY + 1, roundMarkerWidth,
                                roundMarkerHeight, 0, roundMarkerSrcY, 0);
                    }
                    if (player1.wins >= 2) {
                        drawSprite(4, leftBarEnd - barWidth - 1 - 1 * (roundMarkerWidth + 1), rowY + 1, roundMarkerWidth,
                                roundMarkerHeight, 0, roundMarkerSrcY, 0);
                    }
                    if (player2.wins >= 1) {
                        drawSprite(4, rightBarStart + barWidth + 2 + (roundMarkerWidth + 1), rowY + 1, roundMarkerWidth,
                                roundMarkerHeight, 0, roundMarkerSrcY, 0);
                    }
                    if (player2.wins >= 2) {
                        drawSprite(4, rightBarStart + barWidth + 2, rowY + 1, roundMarkerWidth, roundMarkerHeight, 0,
                                roundMarkerSrcY, 0);
                    }
                } else {
                    drawTrimmed(new StringBuffer().append(bonusScore).append("").toString(), leftBarEnd - barWidth,
                            rowY + 3, fontId, 16);
                }
                if (layoutY((short) 3) > 0 && !timeTrial) {
                    String leftText;
                    // Once the score reaches the best entry, the label moves to the left text and
                    // the right shows the score itself. Otherwise the right shows the label with
                    // the best score.
                    if (score >= highScores[0]) {
                        leftText = new StringBuffer().append(score).append(" ").append(gameText[48]).toString();
                    } else {
                        leftText = new StringBuffer().append("").append(score).toString();
                    }
                    drawTrimmed(leftText, 2, layoutY((short) 3), nameFont, 16);
                    String rightText;
                    if (score < highScores[0]) {
                        rightText = new StringBuffer().append(gameText[48]).append(" ").append(highScores[0]).toString();
                    } else {
                        rightText = new StringBuffer().append("").append(score).toString();
                    }
                    // Right-aligned by hand: the x position is the screen width minus the text
                    // width.
                    drawTrimmed(rightText, screenWidth - measureString(rightText, nameFont), layoutY((short) 3),
                            nameFont, 16);
                }
            }
            if (gameMode == 0) {
                if (flags == 128) {
                    // Rounds are counted from 0, so one is added for display.
                    drawTrimmed(new StringBuffer().append(gameText[49]).append(" ").append(roundIndex + 1).toString(),
                            centerX, centerY - 10, mainFont, 32);
                }
                if (flags == 132) {
                    drawTrimmed(gameText[50], centerX, centerY - 10, mainFont, 32);
                }
            } else if (flags == 132) {
                drawTrimmed(gameText[51], centerX, centerY - 10, mainFont, 32);
            }
            if (flags == 5) {
                drawTrimmed(gameText[52], centerX, rowY + 14 + 33, mainFont, 32);
            }
            if (flags == 6 || menuPage != 0 && (flags == 271 || flags == 270)) {
                if (gameMode == 0) {
                    if (menuPage == 0) {
                        drawTrimmed(new StringBuffer().append(new String(fighterDisplayNames[player1.character])).append(" ")
                                .append(gameText[53]).toString(), centerX, rowY + 14 + 33, mainFont, 32);
                    } else if (menuPage == 1) {
                        drawTrimmed(gameText[54], centerX, rowY + 14 + 33, mainFont, 32);
                    } else if (menuPage == 2) {
                        drawTrimmed(gameText[55], centerX, rowY + 14 + 33, mainFont, 32);
                    } else if (menuPage == 3) {
                        drawTrimmed(gameText[56], centerX, rowY + 14 + 33, mainFont, 32);
                    }
                } else {
                    drawTrimmed(new StringBuffer().append("").append(bonusScore).toString(), centerX, rowY + 14 + 33,
                            mainFont, 32);
                }
            }
            if (flags == 11) {
                drawTrimmed(gameText[57], centerX, rowY + 14 + 33, mainFont, 32);
            }
            if (menuPage == 0) {
                if (gameMode == 0) {
                    if (timeTrial) {
                        if (flags == 3 || flags == 12 || flags == 269 || flags == 271) {
                            String seconds = new StringBuffer().append(playTime / 1000).append("").toString();
                            drawTrimmed(new StringBuffer().append(seconds).append("\"").append(playTime % 1000 / 100)
                                    .append("").append(playTime % 100 / 10).append("").append(playTime % 10)
                                    .toString(), centerX + colGap, rowY + 14 + 23, mainFont, 32);
                            String bestSeconds = new StringBuffer().append(bestTime / 1000).append("").toString();
                            drawTrimmed(new StringBuffer().append(bestSeconds).append("\"").append(bestTime % 1000 / 100)
                                    .append("").append(bestTime % 100 / 10).append("").append(bestTime % 10).toString(),
                                    centerX + colGap, rowY + 14 + 33, mainFont, 32);
                        }
                    } else {
                        if (flags == 3 || flags == 12 || flags == 269 || flags == 271) {
                            if (menus[2].entries[1].value == 0) {
                                drawTrimmed(gameText[58], centerX - colGap, rowY + 14 + 23, mainFont, 64);
                                drawTrimmed(String.valueOf(timeBonus), centerX + colGap, rowY + 14 + 23, mainFont,
                                        16);
                            }
                            drawTrimmed(gameText[60], centerX - colGap, rowY + 14 + 33, mainFont, 64);
                            drawTrimmed(String.valueOf(lifeBonus), centerX + colGap, rowY + 14 + 33, mainFont, 16);
                        }
                        if (flags == 12 || flags == 269 || flags == 271) {
                            drawTrimmed(gameText[43], centerX - colGap, rowY + 14 + 53, mainFont, 64);
                            drawTrimmed(String.valueOf(timeBonus + lifeBonus), centerX + colGap, rowY + 14 + 53,
                                    mainFont, 16);
                        }
                    }
                } else if (flags == 3) {
                    if (bonusCleared) {
                        // Bonus text flies towards the score display over three seconds
                        int dx = (int) ((centerX - measureString("30000", mainFont) / 2 - (leftBarEnd - barWidth))
                                * (clock - stateStartTime) / 3000L);
                        int dy = (int) ((rowY + 14 + 33 + 3 * (lineHeight / 2) - (layoutY((short) 0) + 3))
                                * (clock - stateStartTime) / 3000L);
                        drawTrimmed("30000", centerX - dx, rowY + 14 + 33 + 3 * (lineHeight / 2) - dy, mainFont,
                                32);
                    }
                }
            }
            if (flags == 6409 || flags == 6154 || flags == 6423) {
                // The block is laid out once with top 0 only to learn its height. It is then drawn
                // so that it ends at a third of the arena height, with a top of no less than 5.
                if (needsTextLayout) {
                    needsTextLayout = false;
                    // Picks between the first two hint texts; index 2 is the text used by the
                    // score entry screen.
                    hintIndex = nextRandomByte() % 2;
                    int left = max(cameraX + 2, 10);
                    int right = min(cameraX + stageWidth - 4, screenWidth - 10);
                    if (menuPage == 0) {
                        contentHeight = drawClippedString(player1Texts[hintIndex], left, 0, left, 0, right, this.screenHeight,
                                mainFont, 8);
                    } else {
                        contentHeight = drawClippedString(player2Texts[hintIndex], left, 0, left, 0, right, this.screenHeight,
                                mainFont, 8);
                    }
                }
                int left = max(cameraX + 2, 10);
                int right = min(cameraX + stageWidth - 4, screenWidth - 10);
                int top = max(groundY + stageHeight / 3 - contentHeight, 5);
                if (menuPage == 0) {
                    drawClippedString(player1Texts[hintIndex], left, top, left, top, right, this.screenHeight, mainFont,
                            16);
                } else {
                    drawClippedString(player2Texts[hintIndex], left, top, left, top, right, this.screenHeight,
                            mainFont, 16);
                }
            }
        }
        if (phase == 6 || flags == 26658 || flags == 26913 || flags == 26915) {
            int baseY = groundY;
            // The arena is split into seven rows: the title takes row 1 and the five entries take
            // rows 2 to 6. Label, name and score columns sit at -6, -2 and +2 times (colGap + 1)
            // from the centre.
            int rowStep = stageHeight / 7;
            drawTrimmed(gameText[61], centerX, baseY + rowStep - rowSpacing / 2, mainFont, 32);
            drawTrimmed(gameText[62], centerX - (colGap + 1) * 6, baseY + (rowStep << 1) - rowSpacing / 2, mainFont, 16);
            drawTrimmed(gameText[63], centerX - (colGap + 1) * 6, baseY + rowStep * 3 - rowSpacing / 2, mainFont, 16);
            drawTrimmed(gameText[64], centerX - (colGap + 1) * 6, baseY + (rowStep << 2) - rowSpacing / 2, mainFont, 16);
            drawTrimmed(gameText[65], centerX - (colGap + 1) * 6, baseY + rowStep * 5 - rowSpacing / 2, mainFont, 16);
            drawTrimmed(gameText[66], centerX - (colGap + 1) * 6, baseY + rowStep * 6 - rowSpacing / 2, mainFont, 16);
            drawNullTerminated(highScoreNames[0], centerX - (colGap + 1 << 1), baseY + (rowStep << 1) - rowSpacing / 2,
                    mainFont, 16);
            drawNullTerminated(highScoreNames[1], centerX - (colGap + 1 << 1), baseY + rowStep * 3 - rowSpacing / 2,
                    mainFont, 16);
            drawNullTerminated(highScoreNames[2], centerX - (colGap + 1 << 1), baseY + (rowStep << 2) - rowSpacing / 2,
                    mainFont, 16);
            drawNullTerminated(highScoreNames[3], centerX - (colGap + 1 << 1), baseY + rowStep * 5 - rowSpacing / 2,
                    mainFont, 16);
            drawNullTerminated(highScoreNames[4], centerX - (colGap + 1 << 1), baseY + rowStep * 6 - rowSpacing / 2,
                    mainFont, 16);
            drawTrimmed(String.valueOf(highScores[0]), centerX + (colGap + 1 << 1), baseY + (rowStep << 1) - rowSpacing / 2,
                    mainFont, 16);
            drawTrimmed(String.valueOf(highScores[1]), centerX + (colGap + 1 << 1), baseY + rowStep * 3 - rowSpacing / 2,
                    mainFont, 16);
            drawTrimmed(String.valueOf(highScores[2]), centerX + (colGap + 1 << 1), baseY + (rowStep << 2) - rowSpacing / 2,
                    mainFont, 16);
            drawTrimmed(String.valueOf(highScores[3]), centerX + (colGap + 1 << 1), baseY + rowStep * 5 - rowSpacing / 2,
                    mainFont, 16);
            drawTrimmed(String.valueOf(highScores[4]), centerX + (colGap + 1 << 1), baseY + rowStep * 6 - rowSpacing / 2,
                    mainFont, 16);
        }
    }


    private void setSoftKeys(byte leftIcon, byte rightIcon) {
        softKeyIcons[0] = leftIcon;
        softKeyIcons[1] = rightIcon;
    }


    private void drawSoftKeys() {
        // Display mode 1 never draws soft keys. -1 in a slot means that side has no icon.
        if (orientation == 1) {
            return;
        }
        if (iconsLoaded) {
            if (softKeyIcons[0] != -1) {
                // The icons are pinned to the lower corners.
                graphics.drawImage(iconImages[softKeyIcons[0]], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (softKeyIcons[1] != -1) {
                graphics.drawImage(iconImages[softKeyIcons[1]], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }


    private void drawScoreEntry() {
        if (flags == 34716 || flags == 51101) {
            drawTrimmed(gameText[67], centerX, layoutY((short) 3) - lineHeight - 2, fontId, 32);
            drawTrimmed(String.valueOf(score), centerX, layoutY((short) 3), fontId, 32);
        }
        if (flags == 34716) {
            int textY = layoutY((short) 5);
            // The scrolling text is held to at most three lines and stays 10 px above the screen
            // bottom. scrollOffset shifts its start upward.
            int bottom = min(screenHeight - 10, textY + (lineHeight + 1) * 3 + 1);
            contentHeight = drawClippedString(player1Texts[2], 10, bottom - scrollOffset, 10, textY, 0 + clipWidth - 10, bottom,
                    fontId, 16);
        }
        if (flags == 51101) {
            int textY = layoutY((short) 5);
            // menuPage indexes highScoreNames below, so it must be 0 to 4. Any other value leaves
            // textBuffer as it was.
            switch (menuPage) {
                case 0:
                    copyToBuffer(textBuffer, gameText[62]);
                    break;
                case 1:
                    copyToBuffer(textBuffer, gameText[63]);
                    break;
                case 2:
                    copyToBuffer(textBuffer, gameText[64]);
                    break;
                case 3:
                    copyToBuffer(textBuffer, gameText[65]);
                    break;
                case 4:
                    copyToBuffer(textBuffer, gameText[66]);
                    break;
                default:
                    break;
            }
            drawNullTerminated(textBuffer, 10, textY, fontId, 16);
            // The character under the cursor blinks
            if (selectedIndex != 0 || currentTime % 200L < 100L) {
                // The three initials take character cells 4, 5 and 6 after the rank label.
                drawChar(highScoreNames[menuPage][0], 10 + (charWidth + 1 << 2), textY, fontId);
            }
            if (selectedIndex != 1 || currentTime % 200L < 100L) {
                drawChar(highScoreNames[menuPage][1], 10 + (charWidth + 1) * 5, textY, fontId);
            }
            if (selectedIndex != 2 || currentTime % 200L < 100L) {
                drawChar(highScoreNames[menuPage][2], 10 + (charWidth + 1) * 6, textY, fontId);
            }
            // Cursor position 3 is past the initials. It is shown by a blinking ']' in cell 7.
            if (selectedIndex == 3 && currentTime % 200L < 100L) {
                drawChar(']', 10 + (charWidth + 1) * 7, textY, fontId);
            }
        }
        if (paused) {
            if (orientation == 1) {
                drawMenuPanel(7);
                // Return so that only one of the two screens is set.
                return;
            }
            drawMenuPanel(0);
        }
    }


    /**
     * Draws one fighter's body, special, projectiles, sparks and marker, then, unless paused,
     * advances them by one step.
     */
    private void drawFighter(Fighter f) {
        // Flag 8192 hides both fighters. Flag 512 hides only inactive ones, and also suppresses
        // the marker and facing updates.
        if ((this.flags & 8192) != 0) return;
        if ((this.flags & 512) != 0 && !f.isCpu) return;

        short offsetX;
        int spriteSlot;

        // ---- body frame ------------------------------------------------
        if (f.attack.index < 127) {
            offsetX = motionFrames[f.attack.anim][f.attack.index][4];
            drawSprite(6,
                    cameraX + f.attack.screenX + offsetX,
                    f.attack.screenY + motionFrames[f.attack.anim][f.attack.index][5],
                    motionFrames[f.attack.anim][f.attack.index][2],
                    motionFrames[f.attack.anim][f.attack.index][3],
                    motionFrames[f.attack.anim][f.attack.index][0],
                    motionFrames[f.attack.anim][f.attack.index][1],
                    0);
        }

        // ---- moving special -----------------------------------------------
        if (f.motion.frame < 127) {
            // The timer is a 16.16 fraction of the animation and column 0 holds its frame count,
            // so the product shifted right by 16 picks the frame. A timer of 32768 over 8 frames
            // gives frame 4. The timer resets before it reaches 65536, which keeps the frame below
            // the count.
            f.motion.frame = f.motion.timer * motionTable[f.motion.anim][0] >> 16;
            spriteSlot = 9;
            // Animations 23 and 24 draw on a different layer.
            if (f.motion.anim == 23 || f.motion.anim == 24) {
                spriteSlot = 15;
            }
            // Both facings share columns 0 to 3 and 5. Mirroring only swaps the x offset to column
            // 6 and passes 1 as the last argument.
            if (f.motion.mirrored == 0) {
                drawSprite(spriteSlot + f.layer, cameraX + f.motion.screenX + motionFrames[f.motion.anim][f.motion.frame][4], f.motion.screenY + motionFrames[f.motion.anim][f.motion.frame][5], motionFrames[f.motion.anim][f.motion.frame][2], motionFrames[f.motion.anim][f.motion.frame][3], motionFrames[f.motion.anim][f.motion.frame][0], motionFrames[f.motion.anim][f.motion.frame][1], 0);
            } else {
                drawSprite(spriteSlot + f.layer, cameraX + f.motion.screenX + motionFrames[f.motion.anim][f.motion.frame][6], f.motion.screenY + motionFrames[f.motion.anim][f.motion.frame][5], motionFrames[f.motion.anim][f.motion.frame][2], motionFrames[f.motion.anim][f.motion.frame][3], motionFrames[f.motion.anim][f.motion.frame][0], motionFrames[f.motion.anim][f.motion.frame][1], 1);
            }
        }

        // ---- projectiles --------------------------------------------------
        for (int i = 0; i < 3; ++i) {
            // A projectile is skipped once it is finished and until the clock passes its startTime,
            // which delays its first appearance. The advance loop uses the same test, so it never
            // moves before it is shown.
            if (f.projectiles[i].phase >= 127 || this.currentTime <= f.projectiles[i].startTime) continue;
            offsetX = motionFrames[11][f.projectiles[i].phase][4];
            drawSprite(6,
                    cameraX + f.projectiles[i].x + offsetX,
                    f.projectiles[i].y + motionFrames[11][f.projectiles[i].phase][5],
                    motionFrames[11][f.projectiles[i].phase][2],
                    motionFrames[11][f.projectiles[i].phase][3],
                    motionFrames[11][f.projectiles[i].phase][0],
                    motionFrames[11][f.projectiles[i].phase][1],
                    0);
        }

        // ---- sparks, for two seconds after dizzyTime ----------------------
        if (this.currentTime - f.dizzyTime < 2000L && this.flags == 1153) {
            for (int i = 0; i < 3; ++i) {
                // Timers run from 0 to 19, so the first spark image shows for 0 to 10 and the
                // second for 11 to 19.
                int spark = f.sparkTimers[i] > 10 ? 1 : 0;
                if (f.facing == 0) {
                    // The spark timer indexes dizzyStarPath directly, so that table needs at least
                    // 20 rows.
                    int xOff = dizzyStarPath[f.sparkTimers[i]][0];
                    // Scales column 1 by 90/65536; a value of 7282 lifts the spark by 10 pixels.
                    int fighterHeight = characterSizes[f.character][1] * 90 >> 16;
                    drawSprite(6,
                            cameraX + f.screenX + xOff,
                            f.screenY - fighterHeight + dizzyStarPath[f.sparkTimers[i]][1] - 10,
                            motionFrames[12][spark][2],
                            motionFrames[12][spark][3],
                            motionFrames[12][spark][0],
                            motionFrames[12][spark][1],
                            0);
                } else {
                    // Facing the other way: mirror the offset across the fighter's width.
                    int fighterWidth = shadowRects[f.character][2];
                    int xOff = dizzyStarPath[f.sparkTimers[i]][0];
                    int fighterHeight = characterSizes[f.character][1] * 90 >> 16;
                    // Reflects the spark across the fighter's width. With width 40, offset 5 and
                    // spark width 8 it lands at 27, covering 27 to 35, the mirror of 5 to 13.
                    int drawX = fighterWidth - xOff - motionFrames[12][spark][2];
                    drawSprite(6,
                            cameraX + f.screenX + drawX,
                            f.screenY - fighterHeight + dizzyStarPath[f.sparkTimers[i]][1] - 10,
                            motionFrames[12][spark][2],
                            motionFrames[12][spark][3],
                            motionFrames[12][spark][0],
                            motionFrames[12][spark][1],
                            0);
                }
            }
        }

        // ---- marker over the active fighter -------------------------------
        if (f.isCpu && f.character == f.opponent.character && (this.flags & 512) == 0) {
            // Centres the 12-by-9 marker over the fighter's width and puts its bottom 4 pixels
            // above drawY.
            drawSprite(4,
                    this.cameraX + f.screenX + shadowRects[f.character][2] / 2 - 6,
                    f.drawY - 9 - 4,
                    12, 9, 67, 0, 0);
        }

        // While paused the fighter is still drawn, but nothing below advances.
        if (this.paused) return;

        // ==== Advance animation frames =====================================

        // ---- body frame advance -------------------------------------------
        if (f.attack.index < 127) {
            ++f.attack.index;
            // 127 marks a finished sequence; every "< 127" test treats it as idle.
            if (f.attack.index >= f.attack.length) {
                f.attack.index = 127;
            }
        }

        // Special-move frame advance.
        if (f.motion.frame < 127) {
            f.motion.timer += this.scaleByTime(motionTable[f.motion.anim][1], motionTable[f.motion.anim][0]);
            // Once the timer reaches 65534 the cycle is over. Animation 6 always chains into 7.
            // Otherwise column 2 decides: zero ends the special, and any other value loops from
            // the reset timer.
            if (f.motion.timer >= 65534) {
                f.motion.timer = 0;
                if (f.motion.anim == 6) {
                    f.motion.anim = 7;
                    f.motion.frame = 0;
                    f.motion.timer = 0;
                } else if (motionTable[f.motion.anim][2] == 0) {
                    f.motion.frame = 127;
                }
            }
        }

        // Horizontal travel of the special; it ends once it leaves the range.
        if (f.motion.frame < 127) {
            if (f.motion.mirrored == 0) {
                // As elapsedMs is a long, speed times elapsed milliseconds does not overflow before
                // the shift by 6. Speed 128 over 50 ms moves 6400 >> 6 = 100 units.
                f.motion.worldX = f.motion.worldX + (int)(f.motion.speed * this.elapsedMs >> 6);
            } else {
                f.motion.worldX = f.motion.worldX - (int)(f.motion.speed * this.elapsedMs >> 6);
            }
            // The special ends once its left edge reaches stageWidth, or once its right edge (x plus
            // the column 2 width) is at or left of zero.
            if (f.motion.screenX >= this.stageWidth) {
                f.motion.frame = 127;
            } else if (f.motion.screenX + motionFrames[f.motion.anim][f.motion.frame][2] <= 0) {
                f.motion.frame = 127;
            } else {
                // The hit point is the horizontal centre of the drawn sprite, using the same
                // facing-dependent offset column as the draw.
                f.motion.hitX = f.motion.screenX + (f.motion.mirrored == 0 ? motionFrames[f.motion.anim][f.motion.frame][4] : motionFrames[f.motion.anim][f.motion.frame][6]) + motionFrames[f.motion.anim][f.motion.frame][2] / 2;
            }
        }

        // ---- projectile advance -------------------------------------------
        for (int i = 0; i < 3; ++i) {
            if (f.projectiles[i].phase >= 127 || this.currentTime <= f.projectiles[i].startTime) continue;
            ++f.projectiles[i].phase;
            // If the projectile anim has run past its length mark as done.
            if (f.projectiles[i].phase >= motionTable[11][0]) {
                f.projectiles[i].phase = 127;
            }
            Projectile projectile = f.projectiles[i];
            projectile.height = projectile.height + (int)(f.projectiles[i].speed * this.elapsedMs >> 6);
        }

        // ---- spark advance ------------------------------------------------
        if (this.currentTime - f.dizzyTime < 2000L) {
            for (int i = 0; i < 3; ++i) {
                ++f.sparkTimers[i];
                // Wrapping at 20 keeps the timers in the range used for the dizzyStarPath and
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
    private void drawMenuPanel(int state) {
        int cur = 0;
        int y = 0;
        int x = 0;
        int w = 0;
        int h = 0;
        switch (state) {
            case 0: {
                // Every layout is centred. x is set back from centerX by a multiple of charWidth +
                // 1, and w = screenWidth - 2x leaves equal margins. Heights are padding plus rows
                // at lineHeight + 1 each; with lineHeight 10 and 8 rows that is 9 + 88 = 97.
                x = this.centerX - (this.charWidth + 1) * 6;
                y = this.layoutY((short)6);
                w = this.screenWidth - (x << 1);
                h = 6 + (this.lineHeight + 1) * 5;
                cur = this.submenuIndex;
                break;
            }
            case 1: {
                x = this.centerX - (this.charWidth + 1) * 7;
                y = this.layoutY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1) * 7;
                cur = this.selectedIndex;
                break;
            }
            case 2: {
                x = this.centerX - (this.charWidth + 1) * 6;
                y = this.layoutY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1 << 3);
                cur = this.selectedIndex;
                break;
            }
            case 3: {
                x = this.centerX - (this.charWidth + 1) * 6;
                y = this.layoutY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1) * 6;
                cur = this.selectedIndex;
                break;
            }
            case 4: {
                x = this.centerX - (this.charWidth + 1 << 3);
                y = this.layoutY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1) * 10;
                cur = this.selectedIndex;
                break;
            }
            case 5: {
                x = this.centerX - (this.charWidth + 1) * 6;
                y = this.layoutY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1) * 7;
                cur = this.selectedIndex;
                break;
            }
            case 6: {
                x = this.centerX - (this.charWidth + 1) * 6;
                y = this.layoutY((short)6);
                w = this.screenWidth - (x << 1);
                h = 9 + (this.lineHeight + 1) * 5;
                cur = this.selectedIndex;
                break;
            }
            case 7: {
                // Only state 7 copes with a missing gameText; every other state reads gameText and
                // needs it loaded.
                if (this.gameText != null) {
                    x = this.centerX - (this.charWidth + 1 << 3);
                    y = this.layoutY((short)6);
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
                x = this.centerX - (this.charWidth + 1) * 7;
                y = this.layoutY((short)6);
                w = this.screenWidth - (x << 1);
                h = 6 + (this.lineHeight + 1) * 5;
                cur = this.dialogCursor;
                break;
            }
            case 9: {
                x = this.centerX - (this.charWidth + 1) * 7;
                y = this.layoutY((short)6);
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
                this.drawTrimmed(this.gameText[70], this.centerX, y, this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                break;
            }
            case 1: {
                this.drawTrimmed(this.gameText[71], this.centerX, y, this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                // drawClippedString returns the height it used, which moves y past the wrapped
                // body.
                y += 3 + this.drawClippedString(this.gameText[72], x, y, x, y, x + w, y + h, this.fontId, 16);
                break;
            }
            case 2: {
                this.drawTrimmed(this.gameText[73], this.centerX, y, this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                y += 3 + this.drawClippedString(this.gameText[74], x, y, x, y, x + w, y + h, this.fontId, 16);
                break;
            }
            case 3: {
                this.drawTrimmed(this.gameText[71], this.centerX, y, this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                this.drawClippedString(this.gameText[75], x, y, x, y, x + w, y + h, this.fontId, 16);
                // This state moves y by a fixed four rows instead of by the drawn height.
                y += 3 + (this.lineHeight + 1 << 2);
                break;
            }
            case 4: {
                this.drawTrimmed(this.gameText[71], this.centerX, y, this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                y += 3 + this.drawClippedString(this.gameText[76], x, y, x, y, x + w, y + h, this.fontId, 16);
                break;
            }
            case 5: {
                this.drawTrimmed(this.gameText[71], this.centerX, y, this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                y += 3 + this.drawClippedString(this.gameText[77], x, y, x, y, x + w, y + h, this.fontId, 16);
                break;
            }
            case 6: {
                this.drawTrimmed(this.gameText[71], this.centerX, y, this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                y += 3 + this.drawClippedString(this.gameText[68], x, y, x, y, x + w, y + h, this.fontId, 16);
                break;
            }
            case 7: {
                if (this.gameText != null) {
                    this.drawTrimmed(this.gameText[71], this.centerX, y, this.fontId, 32);
                    y += 3 + this.lineHeight + 1;
                    y += 3 + this.drawClippedString(this.gameText[82], x, y, x, y, x + w, y + h, this.fontId, 16);
                    break;
                }
                // Without game text, show the boot text lines instead.
                y += 63 + this.lineHeight + 1;
                y += 3 + this.drawClippedString(this.bootText[0][4], x, y, x, y, x + w, y + h, this.fontId, 16);
                y += 3 + this.drawClippedString(this.bootText[1][4], x, y, x, y, x + w, y + h, this.fontId, 16);
                y += 3 + this.drawClippedString(this.bootText[2][4], x, y, x, y, x + w, y + h, this.fontId, 16);
                y += 3 + this.drawClippedString(this.bootText[3][4], x, y, x, y, x + w, y + h, this.fontId, 16);
                y += 3 + this.drawClippedString(this.bootText[4][4], x, y, x, y, x + w, y + h, this.fontId, 16);
                break;
            }
            case 8: {
                // Only confirmAction values 1 and 0 draw text; any other value leaves textHeight
                // at 0.
                if (this.confirmAction == 1) {
                    textHeight = this.drawClippedString(this.gameText[68], x, y, x, y, x + w, y + h, this.fontId, 16);
                } else if (this.confirmAction == 0) {
                    textHeight = this.drawClippedString(this.gameText[69], x, y, x, y, x + w, y + h, this.fontId, 16);
                }
                y += 3 + textHeight;
                cur = this.dialogCursor;
                break;
            }
            case 9: {
                this.drawTrimmed(this.gameText[36], this.centerX, y, this.fontId, 32);
                y += 3 + this.lineHeight + 1;
                y += 3 + this.drawClippedString(this.gameText[78], x, y, x, y, x + w, y + h, this.fontId, 16);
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
            this.drawChar('{', this.centerX - 4 * this.charWidth - 2 - 12, y + (this.lineHeight + 1) * cur, this.fontId);
        }
        switch (state) {
            case 0: {
                this.drawTrimmed(this.gameText[79], this.centerX, y, this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[33], x + 2, y, this.fontId, 16);
                // Right-aligned value: the label of the current selection of option 2 on
                // menus[2].
                this.drawNullTerminated(this.menus[2].entries[2].lines[this.menus[2].entries[2].value], x + w - 4, y, this.fontId, 64);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[80], this.centerX, y, this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[81], this.centerX, y, this.fontId, 32);
                break;
            }
            case 1: {
                this.drawTrimmed(this.gameText[28], this.centerX, y, this.fontId, 32);
                break;
            }
            case 2: {
                this.drawTrimmed(this.gameText[28], this.centerX, y, this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[29], this.centerX, y, this.fontId, 32);
                break;
            }
            case 3: {
                // Falls through, so this state draws gameText[28] twice at the same y.
                this.drawTrimmed(this.gameText[28], this.centerX, y, this.fontId, 32);
                // falls through
            }
            case 4: {
                this.drawTrimmed(this.gameText[28], this.centerX, y, this.fontId, 32);
                break;
            }
            case 5: {
                this.drawTrimmed(this.gameText[24], this.centerX, y, this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[25], this.centerX, y, this.fontId, 32);
                break;
            }
            case 6: {
                this.drawTrimmed(this.gameText[26], this.centerX, y, this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[27], this.centerX, y, this.fontId, 32);
                break;
            }
            case 8: {
                this.drawTrimmed(this.gameText[26], this.centerX, y, this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[27], this.centerX, y, this.fontId, 32);
                break;
            }
            case 9: {
                this.drawTrimmed(this.gameText[26], this.centerX, y, this.fontId, 32);
                y += this.lineHeight + 1;
                this.drawTrimmed(this.gameText[27], this.centerX, y, this.fontId, 32);
                break;
            }
        }
    }


    private static void commitFacing(Fighter f) {
        // lastFacing catches up with facing only while no special is in flight and
        // opponent.aiLevel is false; otherwise the old value is held.
        if (f.facing != f.lastFacing && f.motion.frame == 127 && !f.opponent.aiLevel) {
            f.lastFacing = f.facing;
        }
    }


    private static void flipDirection(Fighter f) {
        // Only 0 and 1 are toggled. Any other direction stays as it is, but commitFacing still
        // runs.
        if (f.facing == 1) {
            f.facing = 0;
        } else if (f.facing == 0) {
            f.facing = 1;
        }
        FightCanvas.commitFacing(f);
    }


    /**
     * Turns the fighter toward its target by the rule of the current gameMode.
     */
    private void updateFacing(Fighter f, boolean inState) {
        if ((this.flags & 512) != 0) {
            return;
        }
        FightCanvas.commitFacing(f);
        if (inState) {
            // facingLeft is true while the fighter's worldX is below the target's. After that,
            // only a blocking fighter or one in state 0, 1, 5, 8 or 10 goes on to turn.
            f.facingLeft = f.worldX < f.opponent.worldX;
            if (!f.opponent.turnFlag && f.state != 1 && f.state != 0 && f.state != 5 && f.state != 10 && f.state != 8) return;
        }
        // In the default rule, direction 0 is kept while the fighter is at or left of the target
        // and direction 1 while at or right; equal positions never flip. Modes 2 and 3 apply the
        // same rule against a shifted target.
        if (this.gameMode == 3) {
            // Mode 3 shifts the target by carFrames[0][2] times 128 and mode 2 by
            // brickFrames[3][2] times 256. A value of 20 shifts it by 2560 or 5120.
            if (f.worldX > f.opponent.worldX + (carFrames[0][2] << 7) && f.facing == 0 || f.worldX < f.opponent.worldX + (carFrames[0][2] << 7) && f.facing == 1) {
                FightCanvas.flipDirection(f);
                return;
            }
        } else if (this.gameMode == 2) {
            if (f.worldX > f.opponent.worldX + (brickFrames[3][2] << 8) && f.facing == 0 || f.worldX < f.opponent.worldX + (brickFrames[3][2] << 8) && f.facing == 1) {
                FightCanvas.flipDirection(f);
                return;
            }
        } else if (this.gameMode == 1) {
            // Mode 1 turns on a negative velocity and negates it, so velocity is non-negative
            // afterwards.
            if (f.speedX < 0) {
                FightCanvas.flipDirection(f);
                f.speedX = -f.speedX;
                return;
            }
        } else if (f.worldX > f.opponent.worldX && f.facing == 0 || f.worldX < f.opponent.worldX && f.facing == 1) {
            FightCanvas.flipDirection(f);
        }
    }


    /**
     * The gap is the right fighter's worldX plus its characterSizes width less its frontOffsets, minus
     * the left fighter's worldX plus its frontOffsets. facingLeft on player1, then on player2, then
     * player1's direction decides which fighter is taken as left. With worldX 1000 and frontOffsets 200
     * on the left, and worldX 5000, width 3000 and frontOffsets 200 on the right, the gap is 7800 - 1200
     * = 6600.
     */
    private int getPlayerGap() {
        if (this.player1.facingLeft) {
            return this.player2.worldX + characterSizes[this.player2.character][0] - frontOffsets[this.player2.character] - (this.player1.worldX + frontOffsets[this.player1.character]);
        }
        if (this.player2.facingLeft) {
            return this.player1.worldX + characterSizes[this.player1.character][0] - frontOffsets[this.player1.character] - (this.player2.worldX + frontOffsets[this.player2.character]);
        }
        if (this.player1.facing == 0) {
            return this.player2.worldX + characterSizes[this.player2.character][0] - frontOffsets[this.player2.character] - (this.player1.worldX + frontOffsets[this.player1.character]);
        }
        return this.player1.worldX + characterSizes[this.player1.character][0] - frontOffsets[this.player1.character] - (this.player2.worldX + frontOffsets[this.player2.character]);
    }


/**
 * Keeps a fighter's frame inside world x 0..worldWidth. Does nothing while flag 0x200 is set or on
 * frame 0 of state 4.
 */
private void clampWorldX(Fighter f) {
    if ((flags & 0x200) != 0) {
        return;
    }

    if (f.state == 4 && f.speedX == 0) {
        return;
    } else {
        int frameW = characterSizes[f.character][0];
        int overflow;

        // Right overflow example: worldX 950, frame width 100 and worldWidth 1000 give overflow 50,
        // so worldX becomes 900.
        if ((overflow = (f.worldX + frameW) - worldWidth) > 0) {
            f.worldX -= overflow;

            // In states 5 to 8, when rising or grounded, not blocking, not thrown and the
            // opponent's speedX is not negative, the partner is moved by the same amount so the
            // pair keeps its spacing.
            if ((f.state == 5 || f.state == 8 || f.state == 6 || f.state == 7) && (f.speedY > 0 || f.height == 0) &&
                    !f.pushGuard && !f.reactThrown && f.opponent.speedX >= 0) {
                f.opponent.worldX -= overflow;
            }

        } else {
            int low;
            // Left overflow: worldX -20 gives low = -20, so worldX becomes 0 and the partner moves
            // +20.
            if ((low = f.worldX) < 0) {
                f.worldX -= low;

                if ((f.state == 5 || f.state == 8 || f.state == 6 || f.state == 7) && (f.speedY > 0 || f.height == 0) &&
                        !f.pushGuard && !f.reactThrown && f.opponent.speedX >= 0) {
                    f.opponent.worldX -= low;
                }
            }
        }
    }
}


private void drawMessageBox(int progress) {

    if (commandQueued) {
        setDrawColor(0, 0, 0, true);

        drawBox(0, 0, screenWidth, screenHeight);
        commandQueued = false;
    }
    // Width grows 10 px per row. For example, charWidth 3 gives 4 * 10 + 30 = 70.
    int boxW = (charWidth + 1) * 10 + 10 + 20;
    int boxH = lineHeight + 10;
    drawPanel(centerX - boxW / 2, centerY - boxH / 2, boxW, boxH, progress);
    drawTrimmed(gameText[0x1e] + "...", centerX, centerY - lineHeight / 2, fontId, 32);
    frameSleep = 500;
    resetTiming = true;
    flushGraphics();
}


private void blitBuffer() {
    // While flag 0x1000 is set, the stage is copied only in phase 6.
    if ((flags & 0x1000) != 0 && phase != 6) {
        return;
    }

    // Only when flags is exactly 8 is the viewport changed around the copy and reset afterwards.
    if (flags == 8) {
        updateWipe(true);
    }

    if (needsRedraw) {
        drawBackgroundLayers();
    }

    // The clip is saved so the copy can be limited to the stage rectangle without confining later
    // drawing.
    clipRect[0] = graphics.getClipX();
    clipRect[1] = graphics.getClipY();
    clipRect[2] = graphics.getClipWidth();
    clipRect[3] = graphics.getClipHeight();
    graphics.clipRect(cameraX, groundY, stageWidth, stageHeight);
    graphics.drawImage(backBuffer, cameraX, groundY, Graphics.TOP | Graphics.LEFT);
    // Restore clip

    
    graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    if (flags == 8) {
        resetClip();
    }
}


private void drawBackgroundLayers() {
    // extraW and extraH are how far the stage exceeds 256 x 192. For example, stageWidth 320 gives
    // extraW 64. Layout rows use them to keep edge pieces attached to the larger stage.
    int extraW = stageWidth - 0x100;
    int extraH = stageHeight - 0xc0;
    // graphics is swapped for the buffer's Graphics so all helpers draw into backBuffer, then
    // swapped back at the end.
    Graphics savedGraphics = graphics;

    graphics = bufferGraphics;
    drawingToBuffer = true;

    setDrawColor(16, 16, 16, true);
    drawBox(0, 0, stageWidth, stageHeight);
    short shape;{
        // At most 79 layout rows are read; a shape of -1 in column 0 ends the list early.
        for (int idx = 0; idx < 79 && (shape = player2.partTable[idx][0]) != -1; idx++) {
            
                // 0xff is a full-width colour band. A row at y 0 is stretched by extraH; any other
                // row is moved down by extraH.
                if (player2.hitTable[shape][0] == 0xff) {
                setDrawColor(player2.hitTable[shape][1], player2.hitTable[shape][2], player2.hitTable[shape][3], true);
                if (player2.partTable[idx][1] == 0) {
                    drawBox(0, 0 + player2.partTable[idx][1], stageWidth, player2.partTable[idx][2] + extraH);

                } else {
                    drawBox(0, 0 + player2.partTable[idx][1] + extraH, stageWidth, player2.partTable[idx][2]);
                }
            } else if (player2.hitTable[shape][0] == 0xfe) {

                int offX = 0;
                int offY = 0;
                int ext = player2.partTable[idx][4];

                // Column 5 anchors the piece. 0 moves it down by extraH, 1 down and right, 2
                // leaves it, 3 down and half right, 4 half right only, and 5 stretches its height
                // by extraH.
                if (player2.partTable[idx][5] == 0) {
                    offY = extraH;
                } else if (player2.partTable[idx][5] == 1) {
                    offX = extraW;
                    offY = extraH;

                } else if (player2.partTable[idx][5] == 2) {

                } else if (player2.partTable[idx][5] == 3) {
                    offX = 0 + extraW / 2;
                    offY = extraH;

                } else if (player2.partTable[idx][5] == 4) {
                    offX = 0 + extraW / 2;

                } else if (player2.partTable[idx][5] == 5) {
                    ext += extraH;
                }

                setDrawColor(player2.hitTable[shape][1], player2.hitTable[shape][2], player2.hitTable[shape][3], true);
                drawBox(offX + player2.partTable[idx][1], offY + player2.partTable[idx][2], player2.partTable[idx][3], ext);
            } else
            {
                int flagBit;

                // Because 0xfe is at least 1, a 0xfe in column 4 with a count in column 3 takes
                // the full-tile branch. flagBit therefore reaches only the single-sprite draw.
                if (player2.partTable[idx][4] == 0xfe) {
                    flagBit = 1;
                } else {
                    flagBit = 0;
                }
                if (player2.partTable[idx][3] >= 1 && player2.partTable[idx][4] >= 1) {
                    int offY = 0 + player2.partTable[idx][2] + player2.hitTable[shape][3] + extraH;
                    // Tiles from the row's bottom edge upward until past the top. The last tile
                    // may start above 0. For example, y 100, tile height 32 and extraH 0 draw at
                    // 100, 68, 36, 4 and -28. A tile height of 0 or less never ends this loop.
                    while (offY > 0) {
                        int offX = 0 + player2.partTable[idx][1];

                        offY -= player2.hitTable[shape][3];

                        for (; offX < stageWidth; offX += player2.hitTable[shape][2]) {
                            drawSprite(11, offX, offY, player2.hitTable[shape][2], player2.hitTable[shape][3], player2.hitTable[shape][0],
                                    player2.hitTable[shape][1], 0);
                        }
                    }
                } else if (player2.partTable[idx][3] >= 1) {
                    int offX = 0 + player2.partTable[idx][1];
                    int offY = 0;

                    if (player2.partTable[idx][5] == 0) {
                        offY = extraH;
                    } else if (player2.partTable[idx][5] == 1) {
                        offX += extraW;
                        offY = extraH;

                    } else if (player2.partTable[idx][5] == 2) {

                    } else if (player2.partTable[idx][5] == 3) {
                        offX += extraW / 2;
                        offY = extraH;
                    }

                    // A count of 1 repeats the tile to the right edge; larger counts draw exactly
                    // that many tiles.
                    if (player2.partTable[idx][3] == 1) {
                        for (; offX < stageWidth; offX += player2.hitTable[shape][2]) {
                            drawSprite(11, offX, offY + player2.partTable[idx][2], player2.hitTable[shape][2], player2.hitTable[shape][3],
                                    player2.hitTable[shape][0], player2.hitTable[shape][1], 0);
                        }
                    } else {

                        for (int n = 0; n < player2.partTable[idx][3]; n++) {
                            drawSprite(11, offX, offY + player2.partTable[idx][2], player2.hitTable[shape][2], player2.hitTable[shape][3], player2.hitTable[shape][0],
                                    player2.hitTable[shape][1], 0);

                            offX += player2.hitTable[shape][2];
                        }
                    }
                } else if (player2.partTable[idx][4] >= 1 && player2.partTable[idx][4] != 0xfe) {
                    int offX = 0;
                    int offY = 0 + player2.partTable[idx][2] + player2.hitTable[shape][3];

                    if (player2.partTable[idx][5] == 0) {
                        offY += extraH;
                    } else if (player2.partTable[idx][5] == 1) {
                        offX = extraW;
                        offY += extraH;
                    } else if (player2.partTable[idx][5] == 2) {

                    } else if (player2.partTable[idx][5] == 3) {
                        offX = 0 + extraW / 2;
                        offY += extraH;

                    }
                    while (offY > 0) {
                        offY -= player2.hitTable[shape][3];
                        drawSprite(11, offX + player2.partTable[idx][1], offY, player2.hitTable[shape][2], player2.hitTable[shape][3],
                                player2.hitTable[shape][0], player2.hitTable[shape][1], 0);
                    }
                } else {
                    int offX = 0;
                    int offY = 0;

                    if (player2.partTable[idx][5] == 0) {
                        offY = extraH;
                    } else if (player2.partTable[idx][5] == 1) {
                        offX = extraW;
                        offY = extraH;

                    } else if (player2.partTable[idx][5] == 2) {

                    } else if (player2.partTable[idx][5] == 3) {
                        offX = 0 + extraW / 2;
                        offY = extraH;

                    } else {

                        if (player2.partTable[idx][5] == 4) {
                            offX = 0 + extraW / 2;

                        }
                    }

                    drawSprite(11, offX + player2.partTable[idx][1], offY + player2.partTable[idx][2], player2.hitTable[shape][2], player2.hitTable[shape][3],
                            player2.hitTable[shape][0], player2.hitTable[shape][1], 0 | flagBit);
                }
            }
        }
    }
    graphics = savedGraphics;
    drawingToBuffer = false;
    needsRedraw = false;
}


private void updateCamera(Fighter f) {
    if ((flags & 0x200) != 0) {
        return;
    }
    else if (flags != 1153 && f.state == 7) {
        return;
    }
    else if (screenWidth >= stageWidth) {
    // Stage narrower than the screen: it is centred. Shift binds looser than minus, so screen 240
    // and stage 200 give 20.
    cameraX = screenWidth - stageWidth >> 1;
    }
    else {
        // Scrolls just enough to show the whole frame, then holds cameraX within screenWidth -
        // stageWidth..0. For example, screen 240 and stage 320 give -80..0.
        int rightEdge;
        if ((rightEdge = cameraX + f.screenX + shadowRects[f.character][2] - screenWidth) > 0) {
            cameraX -= rightEdge;
        }
        int leftEdge;
        if ((leftEdge = f.screenX + cameraX) < 0) {
            cameraX -= leftEdge;
        }
        if (screenWidth - cameraX >= stageWidth) {
            cameraX = screenWidth - stageWidth;
        }
        if (cameraX > 0) {
            cameraX = 0;
        }
    }
}


private void updateSpritePosition(Fighter f) {
    // height is fixed point. 65536 lifts the sprite 90 px above the ground line.
    f.screenY = groundY + stageHeight - 10 - (f.height * 90 >> 16);
    f.screenX = f.worldX * stageWidth / worldWidth;
    f.motion.screenX = f.motion.worldX * stageWidth / worldWidth;

    for (int i = 0; i < 3; i++) {
        // Projectiles with phase 127 or more, or not yet past startTime, keep their old y.
        if (f.projectiles[i].phase < 127 && currentTime > f.projectiles[i].startTime) {
            f.projectiles[i].y = groundY + stageHeight - 10 - (f.projectiles[i].height * 90 >> 16);
        }
    }
    // The marker is re-projected only when marked dirty, and the flag is then cleared.
    if (f.attack.dirty) {
        f.attack.screenY = groundY + stageHeight - 10 - (f.attack.height * 90 >> 16);
        f.attack.screenX = f.attack.worldX * stageWidth / worldWidth;
        f.attack.dirty = false;
    }
}


private void clearScreen() {
    setDrawColor(0, 0, 0, true);
    drawBox(0, 0, clipWidth, clipHeight);

    if ((flags & 0x100) != 0) {
        updateWipe(true);
    }
}


private void drawEffects() {

    for (int i = 0; i < 20; i++) {
        if (effects[i].type != 0) {

            if (!paused) {
                switch (effects[i].type) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Motion runs only once more than 250 ms separate currentTime from
                        // lastHitTime. Animation and drawing still happen before that.
                        if (currentTime - lastHitTime > 250L) {
                            effects[i].x += (int)(effects[i].vx * elapsedMs / 1000L);
                            // Gravity of 200 * 1024 units/s². A 50 ms step takes 10240 off vy.
                            effects[i].vy -= (int)(elapsedMs * 200 * 1024L / 1000L);
                            effects[i].y += (int)(effects[i].vy * elapsedMs / 1000L);
                        }
                        // Below -50 * 256 (-12800) the effect frees its slot but is still drawn
                        // this pass.
                        if (effects[i].y < -50 * 256) {
                            effects[i].type = 0;
                        }

                        break;
                    default:
                        break;
                }

                effects[i].frameTimer += elapsedMs;

                if (effects[i].frameTimer > effects[i].frameDuration) {
                    effects[i].frame++;

                    if (effects[i].frame >= effects[i].frameCount) {
                        effects[i].frame = 0;
                    }
                    // Leftover time is dropped on each frame change rather than carried over.
                    effects[i].frameTimer = 0L;
                }
            }

            int sx = (cameraX + (effects[i].x * stageWidth / worldWidth));
            int sy = (groundY + stageHeight - 10 - (effects[i].y * 90 >> 16));
            short frameIdx = effects[i].frames[effects[i].frame];

            short srcW = effects[i].sprites[frameIdx][2];
            short srcH = effects[i].sprites[frameIdx][3];
            short srcX = effects[i].sprites[frameIdx][0];
            short srcY = effects[i].sprites[frameIdx][1];

            drawSprite(effects[i].image, sx, sy, srcW, srcH, srcX, srcY, 0);
        }
    }
}


private void drawEnemies() {
    int offsetX = (stageWidth - 256) / 2;

    for (int slot = 0; slot < 10; slot++) {
        if (barrels[slot].active) {
            // Enemies move only with flag 0x400, lastHitTime 0 and not paused. Otherwise they are
            // drawn where they stand.
            if ((flags & 0x400) != 0 && lastHitTime == 0L && !paused) {
                if (currentTime - lastHitTime > 250L) {
                    barrels[slot].x += (int)(barrels[slot].vx * elapsedMs / 1000L);
                }
                // (width << 16) / 256 is the sprite width times 256. For example, width 24 gives
                // 6144.
                if (barrels[slot].x + (barrelFrames[0][2] << 16) / 256 < 0 || barrels[slot].x > worldWidth) {
                    barrels[slot].active = false;
                    continue;
                } else if (barrels[slot].landed) {
                    if (currentTime - lastHitTime > 250L) {
                        barrels[slot].vy -= (int)(elapsedMs * 200 * 1024L / 1000L);
                        barrels[slot].y += (int)(barrels[slot].vy * elapsedMs / 1000L);
                        barrels[slot].fallTime += elapsedMs;
                    }
                    // After 500 ms of falling, the first bounce count gives one upward kick.
                    if (barrels[slot].bounces == 0 && barrels[slot].fallTime > 500L) {
                        barrels[slot].vy = 25 * 1024 * 4;
                        barrels[slot].bounces++;
                        // Halve vx when the random bit is clear
                        if ((nextRandomByte() & 1) == 0) {
                            barrels[slot].vx /= 2;
                        }
                    }
                    // The timed kick and ground bounces share the bounces counter, so only two
                    // bounce-ups happen in all. After that the enemy stays at y 0. A vx of 0 is
                    // turned into leftward motion.
                    if (barrels[slot].y < 0) {
                        barrels[slot].y = 0;
                        // Bounce off the ground while fewer than 2 bounces were made
                        if (barrels[slot].bounces < 2) {
                            barrels[slot].bounces++;
                            // Reverse horizontal direction when the two random bits are clear
                            if ((nextRandomByte() & 3) == 0) {
                                barrels[slot].vx = -barrels[slot].vx;
                            }
                            // Reset vy and set vx to a fixed magnitude keeping its direction
                            barrels[slot].vy =  75 * 1024;
                            if (barrels[slot].vx > 0) {
                                barrels[slot].vx = 31 * 256;
                            } else {
                                barrels[slot].vx = -(31 * 256);
                            }
                        }
                    }
                }
            }

            // Sets landed once a quarter of the sprite (moving right) or three quarters (moving
            // left) crosses its screen threshold. offsetX centres the 256-wide base layout.
            if (!barrels[slot].landed && (barrels[slot].vx > 0 && barrels[slot].x + (barrelFrames[0][2] << 16) / 256 / 4 > (offsetX + 98 << 16) / 256 - cameraX || barrels[slot].vx < 0 && barrels[slot].x + 3 * ((barrelFrames[0][2] << 16) / 256) / 4 < (offsetX + 158 << 16) / 256 - cameraX)) {
                barrels[slot].landed = true;
            }

            int sx = cameraX + barrels[slot].x * stageWidth / worldWidth;
            // The sprite's bottom edge sits on the ground line, using frame 0's height.
            int sy = groundY + stageHeight - 10 - (barrels[slot].y * 90 >> 16) - barrelFrames[0][3];
            short shape;
            if (barrels[slot].vx > 0) {
                shape = barrelRightFrameIds[barrels[slot].frame];
            } else {
                shape = barrelLeftFrameIds[barrels[slot].frame];
            }
            if ((flags & 0x400) != 0 && lastHitTime == 0L && !paused) {
                barrels[slot].frameTimer += elapsedMs;
            }
            // The frame changes every 300 ms and wraps at 4, matching the length of both pattern
            // arrays.
            if (barrels[slot].frameTimer > 300L) {
                barrels[slot].frame++;
                if (barrels[slot].frame >= 4) {
                    barrels[slot].frame = 0;
                }
                barrels[slot].frameTimer = 0L;
            }

            short srcX = barrelFrames[shape][0], srcY = barrelFrames[shape][1];
            drawSprite(10, sx, sy, barrelFrames[shape][2], barrelFrames[shape][3], srcX, srcY, 0);
        }
    }
}


// Draws the parts chosen from the combo meters at player 2's position, in partDrawOrder order.
// When only parts 0-2 remain and player 1 is in the air, player 1 is put into state 2.
private void drawBrickParts() {

    for (int i = 0; i < 18; i++) {
        bonusObject.parts[i] = false;
    }

    // Each meter below 45 shows the first part of its pair, 45 to 89 the second, and 90 or more
    // neither. For example, meterA 50 shows part 4.
    if (bonusObject.meterA < 45) {
        bonusObject.parts[3] = true;
    } else if (bonusObject.meterA < 90) {
        bonusObject.parts[4] = true;
    }

    if (bonusObject.meterB < 45) {
        bonusObject.parts[5] = true;
    } else if (bonusObject.meterB < 90) {
        bonusObject.parts[6] = true;
    }

    if (bonusObject.meterD < 45) {
        bonusObject.parts[9] = true;
    } else if (bonusObject.meterD < 90) {
        bonusObject.parts[10] = true;
    }

    if (bonusObject.meterC < 45) {
        bonusObject.parts[7] = true;
    } else if (bonusObject.meterC < 90) {
        bonusObject.parts[8] = true;
    }

    int p2x = player2.worldX * stageWidth / worldWidth;
    int p2y = groundY + stageHeight - 10 - (player2.height * 90 >> 16);

    short frameId;

    
    // All parts hang from a top line set by part 3's height.
    int baseY = p2y - brickFrames[3][3];

    for (int k = 0; k < 11; k++) {
        frameId = partDrawOrder[k];

        if (bonusObject.parts[frameId]) {
            drawSprite(10, cameraX + p2x + brickFrames[frameId][4], baseY + brickFrames[frameId][5], brickFrames[frameId][2],
                    brickFrames[frameId][3], brickFrames[frameId][0], brickFrames[frameId][1], 0);
        }
    }

    // Parts 0 to 2 are never set above, so bonusCleared is true exactly when all four meters are 90
    // or more.
    bonusCleared = true;

    for (int k = 0; k < 11; k++) {
        if (bonusObject.parts[k] && k != 0 && k != 1 && k != 2) {
            bonusCleared = false;
        }
    }

    if (player1.height > 0 && bonusCleared && player1.state != 2) {
        // The direct assignments after setAnim() decide the final state, speedX and speedY.
        setAnim(player1, (byte)20);
        player1.frozen = false;
        player1.pushable = false;
        player1.state = 2;
        player1.speedX = 0;
        player1.speedY = -1000;
    }
}


private void drawCarParts() {

    int shift = 0;

    // Part 0 keeps its previous value here and is drawn without shake.
    for (int i = 0; i < 18; i++) {
        if (i != 0) {
            bonusObject.parts[i] = false;
        }
    }
    if (bonusObject.meterA < 40) {
        bonusObject.parts[16] = true;
        bonusObject.parts[15] = true;
    } else {
        bonusObject.parts[7] = true;
        bonusObject.parts[15] = true;
    }

    if (bonusObject.meterB < 40) {
        bonusObject.parts[17] = true;
    } else {
        bonusObject.parts[9] = true;
    }
    // A meterC of 40 or more removes parts 7, 9 and 15 chosen from meterA and meterB.
    if (bonusObject.meterC >= 40) {
        bonusObject.parts[7] = false;
        bonusObject.parts[9] = false;
        bonusObject.parts[15] = false;
    }

    // meterC picks parts in bands of 40. At 240 or more it adds none.
    if (bonusObject.meterC < 40) {
        bonusObject.parts[14] = true;
    } else if (bonusObject.meterC < 80) {
        bonusObject.parts[14] = true;
        bonusObject.parts[8] = true;
        bonusObject.parts[10] = true;
        bonusObject.parts[1] = true;
    } else if (bonusObject.meterC < 120) {
        bonusObject.parts[3] = true;
        bonusObject.parts[2] = true;
    } else if (bonusObject.meterC < 160) {
        bonusObject.parts[4] = true;
    } else if (bonusObject.meterC < 200) {
        bonusObject.parts[5] = true;
    } else if (bonusObject.meterC < 240) {
        bonusObject.parts[6] = true;
    }

    int p2x = player2.worldX * stageWidth / worldWidth;
    int p2y = groundY + stageHeight - 10 - (player2.height * 90 >> 16);

    
    int baseY = p2y - carFrames[0][3];

    // Shake offset rises and falls over the 500 ms timer
    if (bonusObject.timer > 0L) {
        long t;
            // t folds at 250 ms, so the shake rises then falls back.
            if ((t = 500L - bonusObject.timer) > 250L) {
                t = 500L - t;
            }
            // t * 8 / 1000 peaks at 2 px. For example, timer 300 gives t = 200 and shift 1.
            shift = (int)((t << 3) / 1000L);
            bonusObject.timer -= elapsedMs;
    }
    for (int i = 0; i < 18; i++) {
        if (bonusObject.parts[i]) {
            int dx;
            int dy;
            if (i != 0) {
                dy = shift;
                if (bonusObject.facing) {
                    dx = -shift;
                } else {
                    dx = shift;
                }
            } else {
                dy = 0;
                dx = 0;
            }

            drawSprite(10, cameraX + p2x + carFrames[i][4] + dx, baseY + carFrames[i][5] + dy, carFrames[i][2],
                    carFrames[i][3], carFrames[i][0], carFrames[i][1], 0);
        }
    }
}


    /**
     * Reads input for the current menu state held in flags, then draws the page that currentMenu
     * selects from menus. Input always comes first, so a state change made here shows in the
     * same frame's drawing.
     */
    private void updateMenu() {
        // Shift binds looser than addition, so this is (lineHeight + 5) << 1. With lineHeight 10
        // the footer is 15 on screens under 128 high and 30 otherwise.
        int footerHeight = this.screenHeight < 128 ? this.lineHeight + 5 : this.lineHeight + 5 << 1;
        int selection = 0;
        int plainMenu = 1;
        this.autoStart = true;
        // Kept as 0 or 1 rather than boolean; any of the three key codes counts as a confirm.
        int confirmPressed = this.checkKeyPressed(13) || this.checkKeyPressed(18) || this.checkKeyPressed(6) ? 1 : 0;

        switch(this.flags) {
            case 25:
                if (this.checkKeyPressed(9)) {
                    if (this.menus[this.currentMenu].entryCount == 1) {
                        // A single-item page scrolls its text by pixels. Each step is one page
                        // less a line, so one line stays on screen; with visibleRows 100 and
                        // lineHeight 10 the step is 89. The offset is capped at contentHeight -
                        // visibleRows and is left unchanged when that cap is not positive, which
                        // happens when the text fits.
                        if (min(this.boxOffset + this.menus[this.currentMenu].visibleRows - this.lineHeight - 1, this.contentHeight - this.menus[this.currentMenu].visibleRows) > 0) {
                            this.boxOffset = min(this.boxOffset + this.menus[this.currentMenu].visibleRows - this.lineHeight - 1, this.contentHeight - this.menus[this.currentMenu].visibleRows);
                        }
                    } else {
                        // Moving past the last item wraps to the top and resets the window;
                        // otherwise the window scrolls only when the selection leaves its bottom
                        // edge.
                        this.menus[this.currentMenu].cursor++;
                        if (this.menus[this.currentMenu].cursor >= this.menus[this.currentMenu].entryCount) {
                            this.menus[this.currentMenu].cursor = 0;
                            this.menus[this.currentMenu].offset = 0;
                        } else if (this.menus[this.currentMenu].cursor >= this.menus[this.currentMenu].offset + this.menus[this.currentMenu].visibleRows) {
                            this.menus[this.currentMenu].offset++;
                        }
                    }
                } else if (this.checkKeyPressed(3)) {
                    if (this.menus[this.currentMenu].entryCount == 1) {
                        // Scrolling up by the same step stops at offset 0.
                        this.boxOffset = max(this.boxOffset - (this.menus[this.currentMenu].visibleRows - this.lineHeight - 1), 0);
                    } else {
                        this.menus[this.currentMenu].cursor--;
                        if (this.menus[this.currentMenu].cursor < 0) {
                            this.menus[this.currentMenu].cursor = this.menus[this.currentMenu].entryCount - 1;
                            // Wrapping to the last item shows the final window, e.g. 8 items with
                            // 5 rows gives offset 3, and 0 when all items fit.
                            this.menus[this.currentMenu].offset = max(this.menus[this.currentMenu].entryCount - this.menus[this.currentMenu].visibleRows, 0);
                        } else if (this.menus[this.currentMenu].cursor < this.menus[this.currentMenu].offset) {
                            this.menus[this.currentMenu].offset--;
                        }
                    }
                }

                selection = this.menus[this.currentMenu].cursor;
                // cycle the option value of the selected item
                if (this.menus[this.currentMenu].entryCount > 0 && this.menus[this.currentMenu].entries[selection].count != 0) {
                    // Key 7 or a confirm steps the option forward and key 5 steps it back. Both
                    // directions wrap within count.
                    if (!this.isKeyHeld(7) && confirmPressed == 0) {
                        if (this.isKeyHeld(5)) {
                            this.menus[this.currentMenu].entries[selection].value--;
                            if (this.menus[this.currentMenu].entries[selection].value < 0) {
                                this.menus[this.currentMenu].entries[selection].value = (byte) (this.menus[this.currentMenu].entries[selection].count - 1);
                            }
                        }
                    } else {
                        this.menus[this.currentMenu].entries[selection].value++;
                        if (this.menus[this.currentMenu].entries[selection].value >= this.menus[this.currentMenu].entries[selection].count) {
                            this.menus[this.currentMenu].entries[selection].value = 0;
                        }
                    }
                }

                // Key 19 follows the target of the page's last item unless that target is 27.
                // Leaving page 2 this way saves first.
                if (this.isKeyHeld(19) && this.menus[this.currentMenu].entries[this.menus[this.currentMenu].entryCount - 1].target != 27) {
                    if (this.currentMenu == 2) {
                        this.saveSettings();
                    }

                    this.currentMenu = this.menus[this.currentMenu].entries[this.menus[this.currentMenu].entryCount - 1].target;
                    this.boxOffset = 0;
                    return;
                }

                if (confirmPressed != 0) {
                    // Called before any branch below, so every confirm on this state does it.
                    this.setSoftKeys((byte)0, (byte)1);
                    // On a single-item page a confirm always follows item 0, whatever is selected.
                    if (this.menus[this.currentMenu].entryCount == 1) {
                        this.currentMenu = this.menus[this.currentMenu].entries[0].target;
                        return;
                    }

                    // A target of 27 keeps this page and lets the per-page actions below handle
                    // the confirm.
                    if (this.menus[this.currentMenu].entries[selection].target != 27) {
                        if (this.currentMenu == 2) {
                            this.saveSettings();
                        }

                        this.currentMenu = this.menus[this.currentMenu].entries[selection].target;
                        this.boxOffset = 0;
                        return;
                    }
                }

                switch(this.currentMenu) {
                    case 0:
                        this.setSoftKeys((byte)0, (byte)3);
                        this.timeTrial = false;
                        // Confirm on items 0 or 1 only calls startDelay; the action runs on a
                        // later frame once isDelayElapsed holds. Item 1 then loads the game and
                        // either opens dialog state 37 or changes state directly.
                        if (this.isDelayElapsed()) {
                            switch(selection) {
                                case 1:
                                    this.loadSettings();
                                    if (this.hasNoProgress()) {
                                        this.flags = 37;
                                        this.selectedIndex = 0;
                                        break;
                                    }
                                    this.player1.character = -1;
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
                                        this.player2.character = 15;
                                        this.changeState((byte)6, 26913);
                                        return;
                                    case 6:
                                        this.selectedIndex = 0;
                                        this.stageIndex = 7;
                                        this.flags = 43;
                                        this.setSoftKeys((byte)0, (byte)1);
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
                                        this.player2.character = 15;
                                        this.changeState((byte)6, 26913);
                                        return;
                                    case 6:
                                        // stop(true) runs only when launchUrl reports true;
                                        // otherwise state 98 shows linkUrl as text.
                                        if (this.launchUrl(this.linkUrl)) {
                                            this.stop(true);
                                            return;
                                        }

                                        this.setSoftKeys((byte)-1, (byte)1);
                                        this.flags = 98;
                                        break;
                                    case 7:
                                        this.selectedIndex = 0;
                                        this.stageIndex = 7;
                                        this.flags = 43;
                                        this.setSoftKeys((byte)0, (byte)1);
                                        return;
                                    default:
                                        break;
                                }
                            }
                        }

                        // Key 19 here stores the current selection in stageIndex and opens dialog 43.
                        // The confirm branches above instead set it to 7.
                        if (this.isKeyHeld(19)) {
                            this.selectedIndex = 0;
                            this.stageIndex = (byte)selection;
                            this.flags = 43;
                            this.setSoftKeys((byte)0, (byte)1);
                            return;
                        }
                        break;
                    case 1:
                        // As on page 0, confirm only arms the delay, and the action runs once it
                        // has elapsed. Item 0 picks dialog 26 or 36 by hasNoProgress.
                        if (confirmPressed != 0) {
                            this.startDelay();
                        } else if (this.isDelayElapsed()) {
                            switch(selection) {
                                case 0:
                                    this.timeTrial = false;
                                    if (this.hasNoProgress()) {
                                        this.flags = 26;
                                    } else {
                                        this.flags = 36;
                                    }

                                    this.selectedIndex = 0;
                                    break;
                                case 1:
                                    this.timeTrial = true;
                                    this.player1.character = -1;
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
                        // The chosen index goes into language and is written with saveLanguage.
                        // The text is reloaded before moving to page 2. Setting selection to 3
                        // only affects this frame's highlight.
                        if (confirmPressed != 0) {
                            this.language = (byte)selection;
                            this.gameText = new String[88];
                            this.readStrings(this.gameText, "gametext", 5, 88);
                            this.initMenuEntries();
                            this.loadHelpText();
                            this.saveLanguage(this.language);
                            this.currentMenu = 2;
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
                    this.clearProgress();
                    this.saveSettings();
                    this.player1.character = -1;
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
                        this.clearProgress();
                        this.saveSettings();
                        this.player1.character = -1;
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
                        this.clearProgress();
                        this.reinit();
                        this.gameStarted = false;
                        this.saveSettings();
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
                    if (this.cheatIndex == 0) {
                        this.cheatInvincible = !this.cheatInvincible;
                    } else if (this.cheatIndex == 1) {
                        this.cheatOneHitKO = !this.cheatOneHitKO;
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
                // drawTextLine counter from 0.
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
        if (this.menus[this.currentMenu].entryCount == 0) {
            return;
        }
        this.setDrawColor(0, 0, 0, true);
        this.drawBox(0, 0, this.clipWidth, this.clipHeight);
        this.drawBox(0, 0, 4, 4);
        // While blinking, the highlight is hidden for the first 100 ms of every 200 ms, counted
        // from stateStartTime.
        if (this.waitingForDelay && (this.clock - this.stateStartTime) % 200L < 100L) {
            selection = -1;
        }

        // Menu content never starts above y = 117, however small centerY is.
        int menuTop = max(this.centerY + 5, 117);
        if (this.flags != 98) {
            this.drawSprite(19, this.centerX - 83, menuTop - 73 - 87 + 5, 181, 73, 0, 0, 0);
            // Three frames of 250 ms each, cycling every 750 ms of currentTime.
            if (this.currentTime % 750L < 250L) {
                this.drawSprite(5, this.centerX - 80, menuTop - 87 - 15, 156, 87, 0, 0, 0);
            } else if (this.currentTime % 750L < 500L) {
                this.drawSprite(17, this.centerX - 80, menuTop - 87 - 15, 156, 87, 0, 0, 0);
            } else {
                this.drawSprite(18, this.centerX - 80, menuTop - 87 - 15, 156, 87, 0, 0, 0);
            }

            this.drawTrimmed(this.gameText[8], this.centerX, menuTop - 13, this.fontId, 32);
            int textY = menuTop;
            int helpOffset = -1;
            int helpIndex = 0;
            switch(this.currentMenu) {
                case 4:
                    // contentHeight records the wrapped text height for scrolling. The text moves
                    // up by boxOffset and is clipped at textY. Afterwards textY is the footer
                    // line, e.g. 320 - 30 + 5 = 295 for clipHeight 320 and lineHeight 10.
                    this.contentHeight = this.drawClippedString(this.gameText[1] + "v" + FightCanvas.version + this.gameText[2], 3, textY - this.boxOffset, 3, textY, 0 + this.clipWidth - 15, 0 + this.clipHeight - (this.lineHeight + 5 << 1), this.fontId, 16);
                    textY = 0 + this.clipHeight - (this.lineHeight + 5 << 1) + 5;
                    break;
                case 6:
                    this.contentHeight = this.drawClippedString(this.gameText[3], 3, textY - this.boxOffset, 3, textY, 0 + this.clipWidth - 15, 0 + this.clipHeight - (this.lineHeight + 5 << 1), this.fontId, 16);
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

            // Pages 7 to 24 show helpText[helpIndex] the same way as pages 4 and 6.
            if (helpOffset >= 0) {
                this.contentHeight = this.drawClippedString(this.helpText[helpIndex], 3, textY - this.boxOffset, 3, textY, 0 + this.clipWidth - 15, 0 + this.clipHeight - (this.lineHeight + 5 << 1), this.fontId, 16);
                textY = 0 + this.clipHeight - (this.lineHeight + 5 << 1) + 5;
            }

            // A negative visibleRows marks a page not yet measured. It is filled in after the row
            // loop below.
            if (this.menus[this.currentMenu].visibleRows < 0) {
                this.menus[this.currentMenu].offset = 0;
            }

            int maxLabelWidth = 0;
            // The widest label centres every plain row on a common left edge.
            for (int item = 0; item < this.menus[this.currentMenu].entryCount; item++) {
                if (this.measureNullTerminated(this.menus[this.currentMenu].entries[item].text, this.fontId, 16) > maxLabelWidth) {
                    maxLabelWidth = this.measureNullTerminated(this.menus[this.currentMenu].entries[item].text, this.fontId, 16);
                }
            }

            int row;
            for (row = this.menus[this.currentMenu].offset; row < this.menus[this.currentMenu].entryCount; row++) {
                // Rows with options put the label left and the value at the right margin. Any such
                // row moves the scroll bar to the screen edge.
                if (this.menus[this.currentMenu].entries[row].count > 0) {
                    if (row == selection) {
                        this.setDrawColor(64, 96, 96, true);
                        this.drawBox(0, textY - 2, this.clipWidth - 13, this.lineHeight + 4);
                    }

                    this.drawNullTerminated(this.menus[this.currentMenu].entries[row].text, 3, textY, this.fontId, 16);
                    this.drawNullTerminated(this.menus[this.currentMenu].entries[row].lines[this.menus[this.currentMenu].entries[row].value], 0 + this.clipWidth - 15, textY, this.fontId, 64);
                    plainMenu = 0;
                } else {
                    if (row == selection || this.menus[this.currentMenu].entryCount == 1) {
                        // The marker sits left of the shared label column, so all labels stay
                        // aligned.
                        this.drawChar('{', 0 + this.clipWidth / 2 - maxLabelWidth / 2 - this.charWidth - 2, textY, this.fontId);
                    }

                    this.drawNullTerminated(this.menus[this.currentMenu].entries[row].text, 0 + this.clipWidth / 2 - maxLabelWidth / 2, textY, this.fontId, 16);
                }

                // Drawing stops once the next row would pass clipHeight - 3 * lineHeight - 5.
                if ((textY += this.lineHeight + 5) > 0 + this.clipHeight - this.lineHeight * 3 - 5) {
                    break;
                }
            }

            if (this.menus[this.currentMenu].visibleRows < 0) {
                if (this.menus[this.currentMenu].entryCount == 1) {
                    // For a text page visibleRows is a pixel height rounded down to a multiple of
                    // lineHeight + 1. With clipHeight 320, footer 30, menuTop 117 and lineHeight
                    // 10 that is 173 / 11 * 11 = 165.
                    this.menus[this.currentMenu].visibleRows = (0 + this.clipHeight - footerHeight - menuTop) / (this.lineHeight + 1) * (this.lineHeight + 1);
                } else {
                    this.menus[this.currentMenu].visibleRows = row + 1;
                }
            }

            if (this.menus[this.currentMenu].entryCount == 1) {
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
            if (this.menus[this.currentMenu].entryCount == 1) {
                int range;
                // A zero range is taken as 1 to avoid dividing by zero. The thumb sits at
                // boxOffset / range of the travel, e.g. 50 / 100 of 88 gives 44.
                if ((range = this.contentHeight - this.menus[this.currentMenu].visibleRows) == 0) {
                    range = 1;
                }

                this.drawSprite(4, trackX - 5, trackY + this.boxOffset * (trackHeight - 12) / range, 11, 12, 0, 20, 0);
            } else if (selection >= 0) {
                int range;
                // A list thumb follows selection / (entryCount - 1); a one-item list uses 1. It is
                // not drawn while selection is -1.
                if ((range = this.menus[this.currentMenu].entryCount - 1) == 0) {
                    range = 1;
                }

                this.drawSprite(4, trackX - 5, trackY + selection * (trackHeight - 12) / range, 11, 12, 0, 20, 0);
            }

            // Dialogs are drawn over the finished menu. Dialogs 37, 43 and 96 also call setSoftKeys on
            // every frame they are shown.
            if (this.flags == 26) {
                this.drawMenuPanel(1);
            } else if (this.flags == 36) {
                this.drawMenuPanel(2);
            } else if (this.flags == 37) {
                this.setSoftKeys((byte)0, (byte)1);
                this.drawMenuPanel(3);
            } else if (this.flags == 43) {
                this.setSoftKeys((byte)0, (byte)1);
                this.drawMenuPanel(6);
            } else if (this.flags == 96) {
                this.setSoftKeys((byte)0, (byte)1);
                this.drawMenuPanel(9);
            }

            // The cheat screen blanks the whole clip, then draws rows one lineHeight apart, with
            // the marker on row cheatIndex.
            if (this.flags == 97) {
                this.setDrawColor(0, 0, 0, true);
                this.drawBox(0, 0, this.clipWidth, this.clipHeight);
                this.drawTrimmed("FILTHY CHEAT", this.screenWidth / 2, 0 + this.lineHeight + 2, this.fontId, 32);
                int headerGap = this.lineHeight + 2 << 1;
                this.drawChar('{', 10, 0 + this.lineHeight + 2 + headerGap + this.cheatIndex * this.lineHeight, this.fontId);
                this.drawTrimmed("INVINCIBLE : " + (this.cheatInvincible ? "ON" : "OFF"), this.screenWidth / 2, 0 + this.lineHeight + 2 + headerGap, this.fontId, 32);
                this.drawTrimmed("1HitKO : " + (this.cheatOneHitKO ? "ON" : "OFF"), this.screenWidth / 2, 0 + (this.lineHeight << 1) + 2 + headerGap, this.fontId, 32);
                this.drawTrimmed("No charge time : " + (this.noChargeTime ? "ON" : "OFF"), this.screenWidth / 2, 0 + this.lineHeight * 3 + 2 + headerGap, this.fontId, 32);
                this.drawClippedString("Press the 1 Key before selecting character to skip to bison", 3, 0 + this.lineHeight + 2 + headerGap + (this.cheatCount + 2) * this.lineHeight, 3, 3, 0 + this.clipWidth - 15, 0 + this.clipHeight - (this.lineHeight + 5 << 1), this.fontId, 16);
            }
        } else {
            ++this.idleFrames;
            this.drawTextLine(this.gameText[17], this.centerX, 2, this.screenWidth, this.fontId, this.idleFrames, this.centerX, 0);
            int textHeight = this.drawClippedString(this.gameText[41], 3, 3 + (this.lineHeight << 1), 3, 3, 0 + this.clipWidth - 15, 0 + this.clipHeight - (this.lineHeight + 5 << 1), this.fontId, 16);
            // The text height is rounded down to whole lines and one more line is added. With
            // lineHeight 10 and textHeight 35 the link goes at 3 + 20 + 30 + 10 = 63, plus 2.
            int linkY = 3 + (this.lineHeight << 1) + this.lineHeight * (textHeight / this.lineHeight) + this.lineHeight;
            this.drawTextLine(this.linkUrl, this.centerX, linkY + 2, this.screenWidth, this.fontId, this.idleFrames, this.centerX, 0);
        }
    }


    private void updateState()
    {
        boolean confirm = (this.isKeyHeld(13) || this.isKeyHeld(18) || this.isKeyHeld(2) || this.isKeyHeld(4));
        if (stateStartTime == 0L)
        {
            stateStartTime = clock;
        }

        switch (flags)
        {
            case 31:
            {
                if (!this.isKeyHeld(13) && !this.isKeyHeld(6) && clock - stateStartTime <= 5000L)
                {
                    this.setDrawColor(0, 0, 0, true);
                    this.drawBox(0, 0, clipWidth, clipHeight);
                    this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 10, 95, 20, 0, 0, 0);
                    if (clock - stateStartTime > 2350L)
                    {
                        if (clock - stateStartTime < 2400L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 + 5, 95, 5, 0, 35, 0);
                            return;
                        }
                        if (clock - stateStartTime < 2450L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2, 95, 10, 0, 30, 0);
                            return;
                        }
                        if (clock - stateStartTime < 2500L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 5, 95, 15, 0, 25, 0);
                            return;
                        }
                        if (clock - stateStartTime < 2550L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 10, 95, 20, 0, 20, 0);
                            return;
                        }
                        if (clock - stateStartTime < 2600L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 5, 95, 15, 0, 25, 0);
                            return;
                        }
                        if (clock - stateStartTime < 2650L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2, 95, 10, 0, 30, 0);
                            return;
                        }
                        if (clock - stateStartTime < 2700L)
                        {
                            this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 + 5, 95, 5, 0, 35, 0);
                            return;
                        }
                    }
                    return;
                }
                if (!subscriptionRequired)
                {
                    changeState((byte) 1, 25);
                    return;
                }
                changeState((byte) 4, 47);
                return;
            }
            case 32:
            {
                if (!confirm && !this.isKeyHeld(19))
                {
                    setSoftKeys((byte) -1, (byte) -1);
                    this.setDrawColor(0, 0, 0, true);
                    this.drawBox(0, 0, clipWidth, clipHeight);
                    this.drawTrimmed(gameText[83], centerX, clipHeight / 4 - lineHeight / 2, fontId, 32);
                    this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 10, 95, 20, 0, 0, 0);
                    this.drawTrimmed(gameText[84], centerX, clipHeight * 3 / 4, fontId, 32);
                    this.drawTrimmed(gameText[85], centerX, clipHeight * 3 / 4 + lineHeight + 1, fontId, 32);
                    return;
                }
                changeState((byte) 1, 25);
                return;
            }
            case 38:
            {
                if (menuPage != 5)
                {
                    if (confirm)
                    {
                        if (selectedIndex == 3)
                        {
                            this.clearProgress();
                            this.saveSettings();
                            changeState((byte) 1, 25);
                            return;
                        }
                        selectedIndex = min(selectedIndex + 1, 3);
                        if (highScoreNames[menuPage][selectedIndex] == ' ')
                        {
                            highScoreNames[menuPage][selectedIndex] = 'A';
                        }
                    }
                    if (selectedIndex < 3)
                    {
                        if (this.isKeyHeld(9))
                        {
                            if (highScoreNames[menuPage][selectedIndex] < 'Z' && highScoreNames[menuPage][selectedIndex] >= 'A')
                            {
                                highScoreNames[menuPage][selectedIndex]++;
                            }
                            else
                            {
                                highScoreNames[menuPage][selectedIndex] = 'A';
                            }
                        }
                        if (this.isKeyHeld(3))
                        {
                            if (highScoreNames[menuPage][selectedIndex] > 'A' && highScoreNames[menuPage][selectedIndex] <= 'Z')
                            {
                                highScoreNames[menuPage][selectedIndex]--;
                            }
                            else
                            {
                                highScoreNames[menuPage][selectedIndex] = 'Z';
                            }
                        }
                    }
                    if (this.isKeyHeld(7))
                    {
                        selectedIndex = min(selectedIndex + 1, 3);
                        if (highScoreNames[menuPage][selectedIndex] == ' ')
                        {
                            highScoreNames[menuPage][selectedIndex] = 'A';
                        }
                    }
                    if (this.isKeyHeld(5))
                    {
                        selectedIndex = max(selectedIndex - 1, 0);
                    }
                    if (this.isKeyHeld(19))
                    {
                        if (selectedIndex == 1 || selectedIndex == 2)
                        {
                            highScoreNames[menuPage][selectedIndex] = ' ';
                        }
                        selectedIndex = max(selectedIndex - 1, 0);
                    }
                    this.setDrawColor(0, 0, 0, true);
                    this.drawBox(0, 0, clipWidth, clipHeight);
                    switch (menuPage)
                    {
                        case 0:
                            copyToBuffer(textBuffer, gameText[62]);
                            break;
                        case 1:
                            copyToBuffer(textBuffer, gameText[63]);
                            break;
                        case 2:
                            copyToBuffer(textBuffer, gameText[64]);
                            break;
                        case 3:
                            copyToBuffer(textBuffer, gameText[65]);
                            break;
                        case 4:
                            copyToBuffer(textBuffer, gameText[66]);
                            break;
                        default:
                            break;
                    }
                    this.drawNullTerminated(textBuffer, 10, 10, fontId, 16);
                    if (selectedIndex != 0 || currentTime % 200L < 100L)
                    {
                        this.drawChar(highScoreNames[menuPage][0], 10 + (charWidth + 1 << 2), 10, fontId);
                    }
                    if (selectedIndex != 1 || currentTime % 200L < 100L)
                    {
                        this.drawChar(highScoreNames[menuPage][1], 10 + (charWidth + 1) * 5, 10, fontId);
                    }
                    if (selectedIndex != 2 || currentTime % 200L < 100L)
                    {
                        this.drawChar(highScoreNames[menuPage][2], 10 + (charWidth + 1) * 6, 10, fontId);
                    }
                    if (selectedIndex == 3 && currentTime % 200L < 100L)
                    {
                        this.drawChar(']', 10 + (charWidth + 1) * 7, 10, fontId);
                    }
                }
                else
                {
                    if (confirm || this.isKeyHeld(19))
                    {
                        changeState((byte) 1, 25);
                        return;
                    }
                    this.setDrawColor(0, 0, 0, true);
                    this.drawBox(0, 0, clipWidth, clipHeight);
                }
                this.drawTrimmed(gameText[86], centerX, clipHeight / 4 - lineHeight / 2, fontId, 32);
                this.drawTrimmed(gameText[83], centerX, screenHeight / 2 - lineHeight - 1, fontId, 32);
                this.drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 + 1, 95, 20, 0, 0, 0);
                this.drawClippedString(gameText[87], centerX, clipHeight * 3 / 4, 10, 0, clipWidth - 10, screenHeight, fontId, 32);
                return;
            }
            case 42:
                if (confirm)
                {
                    menus[2].entries[2].value = (byte) selectedIndex;
                    changeState((byte) 4, 31);
                    setSoftKeys((byte) -1, (byte) -1);
                    return;
                }
                if (this.isKeyHeld(9) || this.isKeyHeld(3))
                {
                    selectedIndex = (selectedIndex + 1) % 2;
                }
                this.setDrawColor(0, 0, 0, true);
                this.drawBox(0, 0, clipWidth, clipHeight);
                this.drawMenuPanel(5);
                return;
            case 47:
                if (System.currentTimeMillis() - confirmedAt <= confirmValidity)
                {
                    confirmed = true;
                    changeState((byte) 1, 25);
                    return;
                }
                if (this.isKeyHeld(20) || this.isKeyHeld(19))
                {
                    this.stop(true);
                }
                boxOffset = 0;
                contentHeight = 0;
                if (confirmed)
                {
                    if (clock - stateStartTime > 3000L || confirm)
                    {
                        this.setDrawColor(0, 0, 0, true);
                        this.drawBox(0, 0, screenWidth, screenHeight);
                        changeState((byte) 1, 25);
                        return;
                    }
                }
                else
                {
                    for (int i = 0; i < buffer.length; i++)
                    {
                        buffer[i] = 0;
                    }
                    requestProgress = 0;
                    this.drawStatus();
                    serverUrl = "http://subscriptions.example/servlet/CarrierCheckMRCNew?xup=" + subscriberId + "&appid=" + appId;
                    requestStatus = 0;
                    try
                    {
                        connection = (HttpConnection) Connector.open(serverUrl);
                        if (connection.getResponseCode() == 200)
                        {
                            responseStream = connection.openInputStream();
                            responseLength = (int) connection.getLength();
                            if (responseLength > 0)
                            {
                                int totalBytes = 0;
                                while (true)
                                {
                                    if (flags == 48)
                                    {
                                        requestStatus = 3;
                                        break;
                                    }
                                    int bytesRead;
                                    if ((bytesRead = responseStream.read(buffer, totalBytes, buffer.length - totalBytes)) == -1)
                                    {
                                        break;
                                    }
                                    totalBytes += bytesRead;
                                    requestProgress = totalBytes * 100 / responseLength;
                                    this.drawStatus();
                                }
                            }
                            else
                            {
                                responseLength = 0;
                                while (true)
                                {
                                    if (flags == 48)
                                    {
                                        requestStatus = 3;
                                        break;
                                    }
                                    int bytesRead;
                                    if ((bytesRead = responseStream.read()) == -1)
                                    {
                                        break;
                                    }
                                    buffer[responseLength] = (byte) bytesRead;
                                    responseLength++;
                                }
                            }
                        }
                        else
                        {
                            requestStatus = 3;
                        }
                    }
                    catch (Exception error)
                    {
                        requestStatus = 3;
                    }
                    finally
                    {
                        try
                        {
                            if (responseStream != null)
                            {
                                responseStream.close();
                            }
                            if (connection != null)
                            {
                                connection.close();
                            }
                        }
                        catch (IOException ioError)
                        {
                        }
                    }
                    if (requestStatus == 3)
                    {
                        flags = 48;
                        requestStatus = 1;
                        if (System.currentTimeMillis() - confirmedAt > expiryPeriod)
                        {
                            expired = true;
                        }
                    }
                    else
                    {
                        requestProgress = 100;
                        this.drawStatus();
                        this.parseResponse();
                        requestStatus = 1;
                    }
                }
                if (flags == 47)
                {
                    break;
                }
                return;
            case 48:
                if (!expired)
                {
                    this.setDrawColor(0, 0, 0, true);
                    this.drawBox(0, 0, screenWidth, screenHeight);
                    changeState((byte) 1, 25);
                    return;
                }
                if (confirm || this.isKeyHeld(20) || this.isKeyHeld(19))
                {
                    this.stop(true);
                }
                if (this.isKeyHeld(6))
                {
                    boxOffset = min(boxOffset + 4, max(contentHeight - (screenHeight - lineHeight * 3 - 17), 0));
                }
                else if (this.isKeyHeld(3))
                {
                    boxOffset = max(boxOffset - 4, 0);
                }
                this.drawStatus();
                return;
            case 49:
                if (confirm || this.isKeyHeld(20) || this.isKeyHeld(19))
                {
                    this.stop(true);
                }
                if (this.isKeyHeld(6))
                {
                    boxOffset = min(boxOffset + 4, max(contentHeight - (screenHeight - lineHeight * 3 - 17), 0));
                    break;
                }
                if (this.isKeyHeld(3))
                {
                    boxOffset = max(boxOffset - 4, 0);
                }
                break;
            case 99:
            {
                setSoftKeys((byte) 0, (byte) 3);
                if (firstLaunch)
                {
                    language = (byte) loadLanguage();
                    if (language < 0)
                    {
                        language = 0;
                    }
                    firstLaunch = false;
                }
                if (confirm)
                {
                    setSoftKeys((byte) 0, (byte) -1);
                    gameText = new String[88];
                    this.readStrings(gameText, "gametext", 5, 88);
                    initMenuEntries();
                    saveLanguage(language);
                    changeState((byte) 4, 42);
                }
                else if (!this.isKeyHeld(9) && !this.isKeyHeld(16))
                {
                    if (!this.isKeyHeld(3) && !this.isKeyHeld(17))
                    {
                        if (this.isKeyHeld(19))
                        {
                            this.stop(true);
                        }
                    }
                    else
                    {
                        language--;
                        if (language < 0)
                        {
                            language = 4;
                        }
                        idleFrames = 0;
                    }
                }
                else
                {
                    language++;
                    if (language >= 5)
                    {
                        language = 0;
                    }
                    idleFrames = 0;
                }
                idleFrames++;
                this.setDrawColor(0, 0, 0, true);
                this.drawBox(0, 0, clipWidth, clipHeight);
                this.drawTextLine(bootText[language][3], centerX, 2, screenWidth, fontId, idleFrames, centerX, 0);
                int baseY = centerY - (2 + (lineHeight + 4) << 1) - lineHeight / 2 + 4;
                this.setDrawColor(64, 96, 96, true);
                this.drawBox(0, 2 + (lineHeight + 4) * language + baseY - 1, screenWidth, lineHeight + 2);
                for (int i = 0; i < 5; i++)
                {
                    this.drawTrimmed(bootText[i][0], centerX, 2 + (lineHeight + 4) * i + baseY, fontId, 32);
                }
                return;
            }
            default:
                return;
        }
        this.drawStatus();
    }


    private boolean launchUrl(String url)
    {
        try
        {
            this.midlet.platformRequest(url);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }


    // Copies the text into the buffer and clears the rest of it.
    private static void copyToBuffer(char[] target, String text)
    {
        System.arraycopy(text.toCharArray(), 0, target, 0, text.length());
        for (int i = text.length(); i < target.length; i++)
        {
            target[i] = '\0';
        }
    }


    protected final void sizeChanged(int width, int height)
    {
        // A host may give the canvas a new off-screen buffer for the new size; drawing must go to
        // that one.
        graphics = getGraphics();
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        if (screenWidth > screenHeight)
        {
            orientation = 1;
        }
        else
        {
            orientation = 0;
        }
        computeLayout();
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        int oldScale = worldWidth;
        stageWidth = max(screenWidth, 256);
        worldWidth = (stageWidth << 16) / 256;
        if ((flags & 0x8000) == 0)
        {
            stageHeight = max(screenHeight, 192);
        }
        else
        {
            stageHeight = 192;
        }
        cameraX = screenWidth - stageWidth >> 1;
        groundY = layoutY((short) 2);
        if ((flags & 0x400) == 0)
        {
            player1.screenX = (int) ((long) player1.screenX * worldWidth / oldScale);
            player2.screenX = (int) ((long) player2.screenX * worldWidth / oldScale);
        }
        updateSpritePosition(player1);
        updateSpritePosition(player2);
        for (int i = 0; i < 26; i++)
        {
            menus[i].offset = 0;
            menus[i].visibleRows = -1;
        }
        needsRedraw = true;
        commandQueued = true;
    }


    // Draws the subscription status screen.
    private void drawStatus()
    {
        this.setDrawColor(0, 0, 0, true);
        this.drawBox(0, 0, screenWidth, screenHeight);
        this.drawTrimmed("SUBSCRIPTION", centerX, 4, (short) fontId, 32);
        int statusY = 4 + (lineHeight + 1);
        this.drawTrimmed("STATUS", centerX, statusY, (short) fontId, 32);
        int contentTop = statusY + (lineHeight + 4);
        switch (flags)
        {
            case 47:
            {
                int barWidth = (charWidth + 1) * 13 + 10;
                int barHeight = lineHeight + 10;
                this.drawPanel(centerX - barWidth / 2, centerY - barHeight / 2, barWidth, barHeight, requestProgress);
                if (confirmed)
                {
                    this.drawTrimmed("CONFIRMED!", centerX, centerY - lineHeight / 2, (short) fontId, 32);
                }
                else
                {
                    this.drawTrimmed("CONFIRMING...", centerX, centerY - lineHeight / 2, (short) fontId, 32);
                }
                flushGraphics();
                return;
            }
            case 48:
            {
                int visibleHeight = screenHeight - (lineHeight + 8) - contentTop;
                if (contentHeight > visibleHeight)
                {
                    this.drawPanel(screenWidth - 6, contentTop, 1, visibleHeight, 0);
                    this.drawSprite(4, screenWidth - 6 - 5, contentTop + boxOffset * (visibleHeight - 12) / (contentHeight - visibleHeight), 11, 12, 0, 20, 0);
                }
                int buttonY = screenHeight - lineHeight - 4;
                this.drawChar('{', centerX - (charWidth + 1 << 2) - 2, buttonY, (short) fontId);
                this.drawTrimmed("DONE", centerX - (charWidth + 1) * 3, buttonY, (short) fontId, 16);
                return;
            }
            case 49:
            {
                int visibleHeight = screenHeight - (lineHeight + 8) - contentTop;
                if (contentHeight > visibleHeight)
                {
                    this.drawPanel(screenWidth - 6, contentTop, 1, visibleHeight, 0);
                    this.drawSprite(4, screenWidth - 6 - 5, contentTop + boxOffset * (visibleHeight - 12) / (contentHeight - visibleHeight), 11, 12, 0, 20, 0);
                }
                int buttonY = screenHeight - lineHeight - 4;
                this.drawChar('{', centerX - (charWidth + 1 << 2) - 2, buttonY, (short) fontId);
                this.drawTrimmed("DONE", centerX - (charWidth + 1) * 3, buttonY, (short) fontId, 16);
                break;
            }
            default:
                break;
        }
    }


    // Scans the response for a <Status> tag and updates the subscription state from its value.
    private void parseResponse()
    {
        parseOffset = 0;
        while (true)
        {
            tagBytes = new byte[0];
            int tagStart;
            int tagEnd;
            int nextTagStart;
            int nextTagEnd;
            if ((tagStart = this.indexOfByte(parseOffset, (byte) 60)) != -1 && (tagEnd = this.indexOfByte(tagStart + 1, (byte) 62)) != -1
                    && (nextTagStart = this.indexOfByte(tagEnd + 1, (byte) 60)) != -1 && (nextTagEnd = this.indexOfByte(nextTagStart + 1, (byte) 62)) != -1)
            {
                tagBytes = new byte[tagEnd - tagStart + 1];
                for (int i = tagStart; i <= tagEnd; i++)
                {
                    tagBytes[i - tagStart] = buffer[i];
                }
                valueBytes = new byte[nextTagStart - tagEnd - 1];
                for (int i = tagEnd + 1; i < nextTagStart; i++)
                {
                    valueBytes[i - tagEnd - 1] = buffer[i];
                }
                parseOffset = nextTagEnd + 1;
            }
            if (tagBytes.length == 0)
            {
                break;
            }
            if (bytesEqual(tagBytes, "<Status>"))
            {
                if (bytesEqual(valueBytes, "Active"))
                {
                    confirmedAt = System.currentTimeMillis();
                    this.saveSettings();
                    confirmed = true;
                    stateStartTime = clock;
                    return;
                }
                if (bytesEqual(valueBytes, "Dead"))
                {
                    flags = 49;
                    expired = true;
                    return;
                }
            }
        }
        flags = 48;
        if (System.currentTimeMillis() - confirmedAt > expiryPeriod)
        {
            expired = true;
        }
    }


    // Returns the index of the next matching byte, or -1 when a zero byte comes first.
    private int indexOfByte(int index, byte value)
    {
        for (; buffer[index] != 0 && buffer[index] != value; index++)
        {
        }
        if (buffer[index] == 0)
        {
            return -1;
        }
        return index;
    }


    private static boolean bytesEqual(byte[] data, String text)
    {
        byte[] bytes = text.getBytes();
        if (data.length != bytes.length)
        {
            return false;
        }
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] != bytes[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Lays out again what depends on the screen size once sizeChanged has the new size: the hint
     * text block is measured anew at its next draw.
     */
    private void computeLayout() {
        needsTextLayout = true;
    }

    /**
     * Places a fighter at the start of a bonus stage: the camera follows it from its new screen
     * position.
     */
    private void placeForBonus(Fighter f) {
        updateCamera(f);
    }

    // Raises or clears the flag that makes blitBuffer draw the background layers again.
    private void setFullRedraw(boolean redraw) {
        needsRedraw = redraw;
    }

    /**
     * Turns the fighter toward its opponent: direction 0 while it is left of the opponent and 1
     * while right of it; equal positions keep the direction.
     */
    private static void faceOpponent(Fighter f) {
        if (f.worldX > f.opponent.worldX && f.facing == 0 || f.worldX < f.opponent.worldX && f.facing == 1) {
            FightCanvas.flipDirection(f);
        }
    }
}
