import java.io.InputStream;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Game screen and main loop driver. It translates key codes into the game's own input numbers and
 * tracks how long the game was paused.
 */
public final class FightCanvas
extends GameCanvas
implements Runnable, PlayerListener {
    private static boolean initialized = false;
    private static short[] colOffsets;
    private static short[] bonusOrder;
    private static short[] keyOrder;
    private static byte[] charModes;
    private static char[][] fighterNames;
    private static byte[] dataBuffer;
    private static byte[] animCodes;
    private static byte[][] frameData;
    private static short[][] frameOffsets;
    private static byte[][] audioChunks;
    private static int[][] fighterOffsets;
    private static int[] bonusTable;
    private static int[][] animTimes;
    private static int[][] attackData;
    private static int[] bonusData;
    private static short[][] attackFrames;
    private static int[][] animationTable;
    private static short[][][] frameData2;
    private static short[] damageScale;
    private static short[] altFrameIndices;
    private static short[] aiThresholds;
    private static String[] menuLabels;
    private SSF2 midlet;
    private int stateCounter;
    private boolean running;
    private boolean paused2;
    private boolean networkMode;
    private byte phase;
    private long currentTime;
    private int frameIndex;
    private int inputCode;
    private boolean fightStarted;
    private byte inputA;
    private byte currentMusic;
    private byte cmdFire;
    private byte cmdJump;
    private long blinkStart;
    private int selectedIndex;
    private int flags;
    private boolean inGame;
    private Thread gameThread;
    private byte demoMode;
    private boolean commandQueued;
    private boolean attractTimeout;
    private int cursorIndex;
    private int idleTicks;
    private long bonusTime;
    private HttpConnection connection;
    private InputStream responseStream;
    private byte[] buffer;
    /**
     * Starts as a literal and is replaced in the constructor by the MIDlet-Version property. The
     * class initializer below has already used the literal by then.
     */
    private static String version;

    static {
        FightCanvas.version = "v1.0.1";
        FightCanvas.colOffsets = new short[] { 0, 5, 6, 7 };
        FightCanvas.bonusOrder = new short[] { 8, 9 };
        // Each value 0 to 10 appears exactly once, so this is a reordering of eleven slots.
        FightCanvas.keyOrder = new short[] { 7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2 };
        FightCanvas.charModes = new byte[] { 0, 1, 1 };
        final char[][] countryNames = new char[][] { { 'U', 'S', 'S', 'R' }, { 'I', 'N', 'D', 'I', 'A' }, { 'C', 'H', 'I', 'N', 'A' }, { 'J', 'A', 'P', 'A', 'N' }, { 'U', 'S', 'A' }, { 'B', 'R', 'A', 'Z', 'I', 'L' }, { 'T', 'H', 'A', 'I', 'L', 'A', 'N', 'D' }, { 'S', 'P', 'A', 'I', 'N' }, { 'E', 'N', 'G', 'L', 'A', 'N', 'D' }, { 'M', 'E', 'X', 'I', 'C', 'O' }, { 'H', 'O', 'N', 'G', ' ', 'K', 'O', 'N', 'G' }, { 'J', 'A', 'M', 'A', 'I', 'C', 'A' } };
        // Sixteen entries. The per-fighter tables below also have sixteen rows, so inserting or
        // removing a fighter means editing every one of them in the same position.
        FightCanvas.fighterNames = new char[][] { { 'R', 'Y', 'U' }, { 'K', 'E', 'N' }, { 'E', '.', 'H', 'O', 'N', 'D', 'A' }, { 'C', 'H', 'U', 'N', ' ', 'L', 'I' }, { 'B', 'L', 'A', 'N', 'K', 'A' }, { 'Z', 'A', 'N', 'G', 'I', 'E', 'F' }, { 'G', 'U', 'I', 'L', 'E' }, { 'D', 'H', 'A', 'L', 'S', 'I', 'M' }, { 'B', 'A', 'L', 'R', 'O', 'G' }, { 'V', 'E', 'G', 'A' }, { 'S', 'A', 'G', 'A', 'T' }, { 'M', '.', 'B', 'I', 'S', 'O', 'N' }, { 'C', 'A', 'M', 'M', 'Y' }, { 'T', '.', 'H', 'A', 'W', 'K' }, { 'F', 'E', 'I', ' ', 'L', 'O', 'N', 'G' }, { 'D', 'E', 'E', ' ', 'J', 'A', 'Y' } };
        final String s = "Super Street Fighter(TM)II: The New Challengers(C) 2008 Northwind Games";
        final StringBuffer sb = new StringBuffer();
        sb.append(s);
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
        final String s2 = sb.toString();
        s2.getBytes();
        final String s3 = "*Note: The phone will need to be in portrait mode, with the number keys accessible, in order to play the game.";
        final StringBuffer sb2 = new StringBuffer();
        sb2.append(s3);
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
        final String s4 = sb2.toString();
        s4.getBytes();
        // Holds each value 1 to 12 exactly once.
        FightCanvas.dataBuffer = new byte[] { 5, 7, 3, 6, 2, 4, 8, 9, 10, 11, 1, 12 };
        // Holds each value 0 to 11 exactly once.
        FightCanvas.animCodes = new byte[] { 10, 4, 2, 5, 0, 3, 1, 6, 7, 8, 9, 11 };
        FightCanvas.frameData = new byte[][] { { 0, 0, 41, 9, 0, 0, 41, 9 }, { 0, 0, 41, 9, 0, 0, 41, 9 }, { 0, 9, 62, 10, 0, 19, 62, 10 }, { 41, 0, 49, 9, 41, 0, 49, 9 }, { 62, 9, 54, 10, 62, 19, 54, 10 }, { 58, 29, 56, 10, 58, 39, 56, 10 }, { 90, 0, 43, 9, 90, 0, 43, 9 }, { 41, 0, 49, 9, 41, 0, 49, 9 }, { 90, 0, 43, 9, 90, 0, 43, 9 }, { 0, 29, 58, 10, 0, 39, 58, 10 }, { 41, 0, 49, 9, 41, 0, 49, 9 }, { 0, 9, 62, 10, 0, 19, 62, 10 }, { 58, 29, 56, 10, 58, 39, 56, 10 }, { 0, 9, 62, 10, 0, 19, 62, 10 }, { 41, 0, 49, 9, 41, 0, 49, 9 }, { 41, 0, 49, 9, 41, 0, 49, 9 } };
        final short[] frameLengths = { 374, 241, 115, 564, 113, 232, 91, 129, 108, 194, 228, 570, 99, 92, 71, 191 };
        // The middle column equals the row index, except row 1, which repeats row 0.
        FightCanvas.frameOffsets = new short[][] { { 63, 0, 100 }, { 63, 0, 100 }, { 0, 2, 0 }, { 90, 3, 122 }, { 88, 4, 0 }, { 0, 5, 0 }, { 91, 6, 0 }, { 95, 7, 0 }, { 0, 8, 0 }, { 0, 9, 0 }, { 98, 10, 0 }, { 140, 11, 192 }, { 0, 12, 0 }, { 0, 13, 0 }, { 0, 14, 93 }, { 76, 15, 35 } };
        FightCanvas.audioChunks = new byte[][] { { 0, 0 }, { 2, 1 }, { 5, 2 }, { 9, 3 }, { 14, 4 }, { 20, 4 }, { 26, 3 }, { 30, 2 }, { 33, 1 }, { 35, 0 }, { 35, 0 }, { 33, -1 }, { 30, -2 }, { 26, -3 }, { 20, -4 }, { 14, -4 }, { 9, -3 }, { 5, -2 }, { 2, -1 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
        final byte[] audio_mod_table = { 4, 4, 4, 8, 8, 8, 4, 4, 4, 4, 4, 8, 1, 4, 4, 4, 4 };
        FightCanvas.fighterOffsets = new int[][] { { 10496, 55340 }, { 10496, 55340 }, { 15872, 53156 }, { 12544, 53156 }, { 13824, 55340 }, { 14336, 64000 }, { 11008, 55340 }, { 12544, 55340 }, { 11008, 61152 }, { 14848, 62608 }, { 12544, 66976 }, { 15872, 56784 }, { 10752, 58254 }, { 13056, 69176 }, { 11008, 56798 }, { 11264, 64808 } };
        FightCanvas.bonusTable = new int[] { 8448, 8448, 12032, 9728, 11520, 12288, 9984, 9984, 9984, 11776, 10752, 9728, 9728, 10240, 9984, 9984 };
        FightCanvas.animTimes = new int[][] { { 0, 10496, 44408 }, { 0, 10496, 44408 }, { 3584, 12288, 48048 }, { 0, 12544, 49504 }, { 0, 13824, 49504 }, { 1024, 13312, 65520 }, { 0, 11008, 50960 }, { 2560, 9984, 53144 }, { 2048, 8960, 55328 }, { 3584, 11264, 52416 }, { 1536, 11008, 66976 }, { 3072, 12800, 58240 }, { 1536, 11200, 48060 }, { 3584, 11264, 53157 }, { 1280, 11520, 49516 }, { -2816, 13312, 49107 } };
        FightCanvas.attackData = new int[][] { { 4608, 5888, 26208 }, { 4608, 5888, 26208 }, { 5632, 10240, 33488 }, { 6144, 6400, 24752 }, { 4608, 9216, 18928 }, { 5632, 8704, 29120 }, { 5120, 5888, 30576 }, { 0, 12544, 27664 }, { 5120, 5888, 17472 }, { 6144, 8704, 32760 }, { 5120, 7424, 23296 }, { 4608, 11264, 27664 }, { 6400, 8448, 15291 }, { 2560, 12288, 36409 }, { 5376, 12288, 14563 }, { 7424, 13312, 18932 } };
        FightCanvas.bonusData = new int[] { 5376, 5376, 7168, 6912, 2048, 7680, 6912, 1280, 3840, 5888, 5888, 7168, 0, 0, 0, 0 };
        FightCanvas.attackFrames = new short[][] { { 1562, -1016, 1406, -1562, 16000, 2000 }, { 1562, -1016, 1406, -1562, 16000, 2000 }, { 1100, -1016, 1300, -1350, 23000, 4000 }, { 1800, -1200, 1406, -1562, 20000, 3000 }, { 1100, -1016, 1300, -1350, 24000, 4500 }, { 1400, -900, 1300, -1350, 15000, 2500 }, { 1600, -1200, 1406, -1562, 18000, 3000 }, { 1100, -1016, 1300, -1350, 14000, 1600 }, { 1562, -1562, 1200, -1300, 16000, 2500 }, { 1800, -1600, 1600, -1700, 21000, 3500 }, { 1200, -1000, 1300, -1400, 15000, 2000 }, { 1800, -1600, 1800, -2000, 20000, 3000 }, { 1800, -1200, 1406, -1562, 18000, 3000 }, { 1100, -1016, 1300, -1350, 16000, 2600 }, { 1600, -1200, 1406, -1562, 17000, 3000 }, { 1400, -900, 1300, -1350, 16000, 2500 } };
        FightCanvas.animationTable = new int[][] { { 4, 64000, 316, 1 }, { 4, 16000, 0, 0 }, { 4, 64000, 316, 1 }, { 4, 16000, 0, 0 }, { 6, 64000, 316, 1 }, { 4, 16000, 0, 0 }, { 4, 32000, 0, 0 }, { 2, 64000, 322, 1 }, { 4, 16000, 0, 0 }, { 4, 16000, 0, 0 }, { 4, 16000, 0, 0 }, { 3, 16000, 0, 0 }, { 2, 16000, 0, 0 }, { 2, 32000, 0, 0 }, { 2, 64000, 0, 0 }, { 2, 32000, 316, 1 }, { 4, 16000, 0, 0 }, { 2, 64000, 0, 0 }, { 4, 16000, 0, 0 }, { 2, 64000, 316, 1 }, { 2, 16000, 0, 0 }, { 4, 64000, 316, 1 }, { 3, 16000, 0, 0 }, { 4, 64000, 316, 1 }, { 4, 16000, 0, 0 }, { 2, 64000, 0, 0 } };
        FightCanvas.frameData2 = new short[][][] { { { 22, 0, 25, 27, 7, -2, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 22, 27, 32, 23, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 } }, { { 0, 28, 16, 16, 16, 4, 0 }, { 54, 26, 8, 22, 24, 1, 0 }, { 47, 0, 16, 26, 16, -1, 0 }, { 0, 0, 22, 28, 10, -2, 0 } }, { { 22, 0, 37, 16, 0, 0, 8 }, { 0, 31, 34, 8, 10, 8, 1 }, { 22, 16, 37, 15, 8, 0, 0 }, { 34, 31, 33, 7, 4, 1, 8 } }, { { 75, 0, 16, 16, 36, 0, 0 }, { 75, 16, 8, 22, 44, -3, 0 }, { 59, 0, 16, 26, 36, -5, 0 }, { 0, 0, 22, 28, 30, -6, 0 } }, { { 0, 162, 27, 15, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 66, 74, 28, 19, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 66, 93, 28, 18, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 } }, { { 79, 111, 16, 16, 16, 0, 0 }, { 86, 28, 8, 22, 24, -3, 0 }, { 70, 28, 16, 26, 16, -5, 0 }, { 70, 0, 22, 28, 10, -6, 0 } }, { { 27, 162, 20, 15, 0, 4, 8 }, { 0, 0, 0, 0, 0, 0, 0 }, { 47, 151, 38, 26, 0, -4, -10 }, { 0, 0, 0, 0, 0, 0, 0 } }, { { 0, 113, 47, 49, 0, -25, -19 }, { 0, 0, 0, 0, 0, 0, 0 } }, { { 47, 113, 32, 38, 8, -17, -12 }, { 0, 0, 0, 0, 0, 0, 0 }, { 70, 54, 18, 20, 16, -5, -6 }, { 0, 0, 0, 0, 0, 0, 0 } }, { { 48, 22, 7, 8, -4, -4, 0 }, { 0, 40, 12, 12, -6, -6, 0 }, { 0, 24, 16, 16, -8, -8, 0 }, { 0, 0, 23, 24, -12, -12, 0 } }, { { 48, 30, 7, 8, -4, -4, 0 }, { 42, 40, 12, 12, -6, -6, 0 }, { 32, 24, 16, 16, -8, -8, 0 }, { 23, 0, 23, 24, -12, -12, 0 } }, { { 30, 40, 12, 11, 0, 0, 0 }, { 16, 39, 14, 13, -1, -1, 0 }, { 16, 24, 16, 15, -2, -2, 0 } }, { { 46, 0, 9, 12, 0, 0, 0 }, { 46, 12, 8, 10, 0, 0, 0 } }, { { 0, 0, 48, 87, 0, 0, 0 }, { 48, 0, 40, 81, 3, -1, 5 } }, { { 0, 0, 70, 62, -8, -5, -8 }, { 0, 62, 66, 51, -4, -5, -4 } }, { { 22, 0, 15, 26, 7, -13, 0 }, { 0, 0, 22, 28, 0, -14, 0 } }, { { 37, 0, 16, 16, 6, -8, 0 }, { 53, 0, 8, 22, 14, -11, 0 }, { 61, 0, 16, 26, 6, -13, 0 }, { 77, 0, 21, 28, 1, -14, 0 } }, { { 0, 0, 72, 62, -10, -5, -10 }, { 72, 0, 68, 62, -10, -5, -6 } }, { { 0, 77, 19, 34, 0, 0, 0 }, { 0, 28, 34, 49, 0, 0, 0 }, { 34, 28, 8, 39, 0, 0, 0 }, { 35, 67, 8, 45, 0, 0, 0 } }, { { 0, 20, 42, 4, 0, 0, 0 }, { 0, 24, 42, 4, 0, 0, 0 } }, { { 44, 0, 16, 16, 0, 0, 0 }, { 60, 0, 16, 26, 0, 0, 0 } }, { { 35, 24, 29, 28, 0, 0, 0 }, { 0, 23, 35, 27, 0, 0, 0 }, { 38, 0, 36, 24, 0, 0, 0 }, { 0, 0, 38, 23, 0, 0, 0 } }, { { 74, 0, 16, 16, 0, 0, 0 }, { 64, 24, 8, 22, 0, 0, 0 }, { 74, 16, 16, 26, 0, 0, 0 } }, { { 70, 0, 25, 27, 7, -2, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 66, 62, 32, 23, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 } }, { { 66, 85, 16, 16, 16, 4, 0 }, { 92, 27, 8, 22, 24, 1, 0 }, { 82, 85, 16, 26, 16, -1, 0 }, { 70, 27, 22, 28, 10, -2, 0 } }, { { 0, 0, 70, 62, -8, -5, -8 }, { 0, 62, 66, 51, -4, -5, -4 } } };
        // Evenly spaced from 128 to 512 in steps of 64. An index past 6 throws.
        FightCanvas.damageScale = new short[] { 128, 192, 256, 320, 384, 448, 512 };
        // Seventeen entries, never decreasing. They are read alongside aiThresholds, which has the
        // same length.
        FightCanvas.altFrameIndices = new short[] { 0, 300, 300, 500, 500, 700, 800, 900, 1000, 1100, 1200, 1300, 1500, 1500, 1500, 1600, 1600 };
        // Never increasing, from 100 down to 50.
        FightCanvas.aiThresholds = new short[] { 100, 75, 75, 70, 70, 65, 65, 60, 60, 55, 55, 50, 50, 50, 50, 50, 50 };
        // Entries 5 to 20 follow the same order as fighterNames. The five entries before them and
        // the one after are not per-fighter.
        FightCanvas.menuLabels = new String[] { "logo", "title", "select", "versus", "taunt", "ryu/ryu", "ken/ken", "ehonda/ehonda", "chunli/chunli", "blanka/blanka", "zangief/zangief", "guile/guile", "dhalsim/dhalsim", "balrog/balrog", "vega/vega", "sagat/sagat", "bison/bison", "cammy/cammy", "thawk/thawk", "long/long", "dj/dj", "bonus" };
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
        this.attractTimeout = false;
        this.cursorIndex = 4;
        this.idleTicks = 0;
        this.connection = null;
        this.responseStream = null;
        this.buffer = new byte[4096];
        this.midlet = midlet;
        // getAppProperty returns null when the descriptor lacks this attribute, so version can end
        // up null.
        FightCanvas.version = ((MIDlet)midlet).getAppProperty("MIDlet-Version");
        this.loadIcons();
        this.loadBootText();
        this.checkRequirements();
    }

    public final void start() {
        (this.gameThread = new Thread((Runnable)this)).start();
    }

    final void stop(final boolean b) {
        // Saving happens before the loop flag is cleared, so the last state is written while the
        // game is still consistent.
        this.saveGame();
        this.stopMusic();
        this.running = false;
        if (b) {
            this.midlet.start();
        }
    }

    /**
     * Idempotent. A second call while already paused returns at once, so the saved command and the
     * pause timestamp are not overwritten.
     */
    final void pause() {
        if (this.networkMode) {
            return;
        }
        this.networkMode = true;
        // 22 is treated as "nothing". The first of inputA, currentMusic and cmdJump that is not 22
        // wins; if all three are 22, cmdFire stays 22.
        if (this.inputA != 22) {
            this.cmdFire = this.inputA;
        }
        else if (this.currentMusic != 22) {
            this.cmdFire = this.currentMusic;
        }
        else if (this.cmdJump != 22) {
            this.cmdFire = this.cmdJump;
        }
        else {
            this.cmdFire = 22;
        }
        this.stopMusic();
        // May begin a fresh pause timer (phase 2 only). When it does, resume() will not shift
        // blinkStart.
        this.startTimer();
        this.currentTime = System.currentTimeMillis();
        // Records the moment of pausing so resume() can measure how long the pause lasted.
        this.bonusTime = this.currentTime;
    }

    /**
     * Does nothing unless pause() ran first. Clears the pending input so a key held before the
     * pause does not act on return.
     */
    final void resume() {
        if (!this.networkMode) {
            return;
        }
        // Moves blinkStart forward by the paused span so paused time is not counted. Example:
        // paused at 5000 ms and resumed at 8000 ms moves blinkStart 3000 ms later.
        if (!this.paused2) {
            this.blinkStart += System.currentTimeMillis() - this.bonusTime;
        }
        this.bonusTime = (this.currentTime = System.currentTimeMillis());
        this.frameIndex = 0;
        this.inputCode = 0;
        // Set after the input is cleared, so whatever reads the queued command starts from a
        // zeroed frame and input.
        this.commandQueued = true;
        // In phase 4 the timer restarts from the resume moment instead of being shifted.
        if (this.phase == 4) {
            this.blinkStart = this.bonusTime;
        }
        this.networkMode = false;
        this.inGame = true;
    }

    /**
     * Returning to the screen resets the idle count, so the attract timeout cannot trigger right
     * after a resume.
     */
    protected final void showNotify() {
        this.attractTimeout = false;
        this.idleTicks = 0;
        this.resume();
    }

    protected final void hideNotify() {
        this.attractTimeout = false;
        this.idleTicks = 0;
        this.pause();
    }

    /**
     * Applies only in phase 2 with bit 0x4000 of flags clear. Returns whether the pause timer was
     * started, and resets the selection to 0.
     */
    private boolean startTimer() {
        if (this.phase == 2 && (this.flags & 0x4000) == 0x0) {
            this.paused2 = true;
            this.blinkStart = System.currentTimeMillis();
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
            case 49: {
                result = 2;
                break;
            }
            case 50: {
                result = 3;
                break;
            }
            case 51: {
                result = 4;
                break;
            }
            case 52: {
                result = 5;
                break;
            }
            case 53: {
                result = 6;
                break;
            }
            case 54: {
                result = 7;
                break;
            }
            case 55: {
                result = 8;
                break;
            }
            case 56: {
                result = 9;
                break;
            }
            case 57: {
                result = 10;
                break;
            }
            case 48: {
                result = 1;
                break;
            }
            case 42: {
                result = 11;
                break;
            }
            case 35: {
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
                        case 6: {
                            result = 16;
                            break;
                        }
                        case 5: {
                            result = 15;
                            break;
                        }
                        case 2: {
                            result = 14;
                            break;
                        }
                        case 1: {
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
        if (this.phase == 2 && !this.paused2 && this.flags != 51101 && this.flags != 38) {
            if (result == 16) {
                result = 6;
            }
        }
        else if (result == 16) {
            result = 9;
        }
        return result;
    }

    protected final void keyPressed(final int n) {
        // Keys are ignored entirely in demo mode 1, so a demo cannot be steered by the player.
        if (this.demoMode == 1) {
            return;
        }
        // Only the latest key is kept. A second press before it is consumed replaces the first.
        this.inputCode = this.mapKey(n);
    }
}
