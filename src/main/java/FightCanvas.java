import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class FightCanvas
        extends GameCanvas
        implements Runnable, PlayerListener {

    private static String VERSION = "v1.0.1";

    private static boolean initialized = false;

    private static short[][] imageGroups;

    private static short[] introImageIds = {1, 2, 3, 4};

    private static short[] menuImageIds = {0, 5, 6, 7};

    private static short[] arrowImageIds = {8, 9};

    private static short[] cursorImageIds = {10, 11};

    /**
     * Lists each id from 0 to 10 exactly once, but not in numeric order. A new id has to be added
     * here as well.
     */
    private static short[] imageLoadOrder = {7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2};

    private static short[][] spriteGroups;

    private static short[] fighterLayerIds = {0, 1, 2};

    private static short[][] effectGroups;

    private static short[] effectImageIds = {11, 12, 13};

    /**
     * There are 16 names, and every per-fighter table below holds exactly 16 entries in the same
     * order: grid positions, stats, portrait offsets and stage ids. Adding or removing a fighter
     * means changing all of them together. Stage ids run 0 to 11 and can repeat; 4 appears three
     * times, so several fighters can share one stage.
     */
    private static String[] fighterNames = {"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog",
            "vega", "sagat", "bison", "cammy", "thawk", "long", "dj"};

    private static int frameDelay = 20;

    private static int fontWidth = 11;

    private static int fontHeight = 12;

    // Column and row of each fighter on the selection grid.
    private static int[][] fighterGridPositions = {{1, 0}, {1, 1}, {2, 0}, {2, 1}, {3, 0}, {3, 1}, {4, 0}, {4, 1}, {0, 1}, {5, 1},
            {0, 2}, {5, 2}, {4, 2}, {1, 2}, {2, 2}, {3, 2}};

    /**
     * These five tables each hold three entries and are read in parallel, so a new entry has to be
     * added to all of them.
     */
    private static byte[] aiAggression = {3, 9, 6};

    private static byte[] aiDefense = {5, 8, 7};

    private static byte[] aiReaction = {5, 8, 7};

    private static byte[] aiSpeedBonus = {0, 1, 1};

    private static short[] aiStartOffset = {0, 0, 13};

    /**
     * Each row has six values. Every row begins with 52 and ends with 34, so only the middle four
     * differ between fighters.
     */
    private static short[][] fighterStats = {{52, 51, 89, 22, 24, 34}, {52, 51, 89, 10, 12, 34}, {52, 38, 63, 26, 33, 34},
            {52, 57, 98, 28, 33, 34}, {52, 38, 60, 21, 27, 34}, {52, 41, 73, 15, 24, 34}, {52, 44, 83, 26, 42, 34},
            {52, 45, 68, 14, 25, 34}, {52, 32, 60, 12, 30, 34}, {52, 39, 69, 11, 14, 34}, {52, 42, 75, 17, 18, 34},
            {52, 47, 86, 14, 18, 34}, {52, 84, 211, 13, 18, 34}, {52, 66, 194, 12, 19, 34}, {52, 62, 154, 15, 21, 34},
            {52, 68, 185, 18, 28, 34}};

    /**
     * Each entry is one {x, y} pair per fighter. Two fighters share {101, 26}.
     */
    private static short[][] portraitOffsets = {{140, 6}, {48, 2}, {120, 0}, {144, 27}, {6, 37}, {92, 0}, {24, 26}, {78, 31},
            {6, 0}, {60, 42}, {101, 26}, {101, 26}, {72, 11}, {6, 17}, {122, 42}, {44, 21}};

    // Stage used by each fighter.
    private static byte[] fighterStageIds = {3, 4, 3, 2, 5, 0, 4, 1, 4, 7, 6, 6, 8, 9, 10, 11};

    private static char[][] textLines;

    private static byte[] spriteData;

    private static byte[] spriteFlags;

    private static byte[][] moveTables;

    private static short[][] hitboxTables;

    private static byte[][] animationTables;

    private static int[][] palettes;

    private static int[] colorTable;

    private static int[][] paletteSets;

    private static int[][] tintTables;

    private static int[] soundIds;

    private static short[][] moveFrames;

    private static int[][] moveDamage;

    private static short[][][] comboTables;

    private static short[] stageFloorLevels;

    private static short[] stageLeftBounds;

    private static short[] stageRightBounds;

    private static String[] messages;

    private SSF2 midlet;

    private Graphics graphics;

    private int[] pressedKeys = new int[16];

    private int[] releasedKeys = new int[16];

    private Stage stage;

    /**
     * Fixed pools: at most 20 effects and 10 projectiles can exist at once.
     */
    private Effect[] effects = new Effect[20];

    private Projectile[] projectiles = new Projectile[10];

    private long lastFrameTime;

    private int state;

    private int nextState;

    private boolean paused;

    private int menuIndex;

    private boolean menuChanged;

    private int width;

    private int height;

    private boolean repaintNeeded;

    private long roundStartTime;

    private long roundEndTime;

    private int timeLeft;

    private int roundNumber;

    private int player1Wins;

    private int player2Wins;

    private long lastTimerTick;

    private int cameraX;

    private int cameraY;

    private int cameraTargetX;

    private boolean shaking;

    private int shakeTime;

    private boolean[] optionFlags = new boolean[3];

    private boolean loaded;

    private Graphics bufferGraphics;

    private Image bufferImage;

    private boolean bufferDirty;

    private boolean fullRepaint;

    private Runtime runtime = Runtime.getRuntime();

    private Random random = new Random();

    private boolean vsComputer;

    private boolean twoPlayers;

    private boolean demoMode;

    private byte player1Fighter;

    private byte player2Fighter;

    private byte currentStage;

    private byte difficulty;

    private byte gameSpeed;

    private byte soundVolume;

    private byte vibrationMode;

    private byte languageIndex;

    private byte cursorIndex;

    private int selectX1;

    private int selectY1;

    private int selectX2;

    private int selectY2;

    private long stateStartTime;

    private long lastInputTime;

    private long blinkTime;

    private int scrollX;

    private int scrollY;

    private int scrollLimit;

    private boolean textScrolling;

    /**
     * Fixed at 72 chars, so any text copied in has to fit that length.
     */
    private char[] textBuffer = new char[72];

    private int textLength;

    private MenuItem[] menuItems;

    private byte menuItemCount;

    private RecordStore recordStore;

    private byte[] saveData;

    private Player musicPlayer;

    private byte currentTrack;

    private byte nextTrack;

    private byte trackLoops;

    private byte musicVolume;

    private Image[] images = new Image[20];

    private boolean imagesLoaded;

    private boolean loading;

    private long loadStartTime;

    private boolean[] unlockedFighters;

    private boolean[] beatenFighters;

    private int loadProgress;

    private byte loadStep;

    /**
     * Each Fighter receives this canvas while field initialization is still running. The
     * constructor body and the initializers of every field declared further down have not run yet
     * at that point.
     */
    private Fighter player1 = new Fighter(this);

    private Fighter player2 = new Fighter(this);

    private Layer[] layers;

    private byte roundWinner;

    private byte matchWinner;

    private int comboCount;

    private int comboTimer;

    private long comboTime;

    private int hitStop;

    private byte koState;

    private int koX;

    private int koY;

    private int koFrame;

    private long koTime;

    private int scorePlayer1;

    private int scorePlayer2;

    private int hiScore;

    private int bonusScore;

    private int timeBonus;

    private int vitalityBonus;

    private boolean bonusRound;

    private boolean bonusDone;

    private int continueCount;

    private int continueTimer;

    private boolean gameOver;

    private boolean continuing;

    private boolean ending;

    /**
     * Five scores, each paired with the four-char name at the same index in highScoreNames.
     */
    private int[] highScores = new int[5];

    private char[][] highScoreNames = new char[5][4];

    private int nameEntryIndex;

    private int nameEntryChar;

    private int newHighScoreRank;

    private int endingPage;

    private int endingScroll;

    // Single-element arrays used as output parameters.
    private int[] outX = new int[1];

    private int[] outY = new int[1];

    private int[] outWidth = new int[1];

    private int[] outHeight = new int[1];

    private int[] outFrame = new int[1];

    private int[] outFlags = new int[1];

    private int[] outOffsetX = new int[1];

    private int[] outOffsetY = new int[1];

    private byte[] pendingInput = new byte[4];

    private byte[] inputHistory = new byte[30];

    private int[] inputTimes = new int[4];

    private byte[] resourceData;

    private Thread gameThread;

    private long threadStartTime;

    private byte threadState;

    private boolean running;

    private int touchX = 0;

    private int touchY = 0;

    private byte[] lastSoftKeys = {-1, -1};

    private boolean pointerPressed = false;

    /**
     * splashImages below is sized from this field. Java runs instance initializers in textual
     * order, so this declaration must stay above that array; placed after it, the array would be
     * created while splashCount is still 0.
     */
    private int splashCount = 4;

    private Image[] splashImages = new Image[splashCount];

    private String[] menuStrings;

    private String[] optionStrings;

    private String[] helpStrings;

    private String[] aboutStrings;

    private String[][] languageStrings;

    private boolean firstRun = true;

    private byte language = 0;

    private int languageCount = 0;

    private String languageStoreName = "SSF2lang";

    private boolean soundEnabled = true;

    private boolean vibrationEnabled = false;

    private String statusText;

    private boolean showIntro = true;

    private int introFrame = 0;

    private byte introStep = 0;

    private byte livesLeft = 3;

    private boolean downloadRequested = false;

    private boolean downloading = false;

    private boolean downloadDone = false;

    private boolean downloadFailed;

    private int downloadProgress;

    private int downloadSize;

    private long downloadStartTime;

    private String downloadUrl;

    private String downloadName;

    private long downloadTimeout;

    private long lastReadTime;

    private long bytesReceived;

    private boolean connectionOpen;

    private boolean cancelRequested;

    private HttpConnection connection;

    private InputStream inputStream;

    private byte[] readBuffer;

    private int readLength;

    private byte[] requestData;

    private byte[] responseData;

    private int responseCode;

    private String responseText;

    private int retryCount;

    private int retryLimit;
}
