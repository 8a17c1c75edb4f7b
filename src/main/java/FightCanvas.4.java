import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class FightCanvas
extends GameCanvas
implements Runnable, PlayerListener
{

    private static String version = "v1.0.1";
    private static boolean counterEnabled = false;
    private static short[] numbers = { 0, 5, 6, 7 };
    private static short[] names = { 8, 9 };
    private static short[] characters = { 0, 1, 2 };
    private static short[] numbers2 = { 11, 12, 13 };
    private static String[] CHAR = { "ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog",
            "vega", "sagat", "bison", "cammy", "thawk", "long", "dj" };
    private static byte[] FRAMES2 = { 5, 8, 7 };
    private static byte[] FACES = { 0, 1, 1 };
    private static short[] moves = { 0, 0, 13 };
    private static short[][] STAGES = { { 140, 6 }, { 48, 2 }, { 120, 0 }, { 144, 27 }, { 6, 37 }, { 92, 0 }, { 24, 26 },
            { 78, 31 }, { 6, 0 }, { 60, 42 }, { 101, 26 }, { 101, 26 }, { 72, 11 }, { 6, 17 }, { 122, 42 }, { 44, 21 } };
    private static byte[] images;
    private static short[] shorts5;
    private static short[] shorts2;
    private static short[] MOVES;
    private int progress;
    private boolean[] bonusFlags = new boolean[3];
    private int screenWidth;
    private int screenHeight;
    private int wipeSteps;
    private Slot[] slots;
    private byte[] saveBuffer;
    private boolean[] charFlags;
    private boolean[] charChecks;
    private Sound primarySound = new Sound(this);
    private Sound secondarySound = new Sound(this);
    private int stateFlags;
    private int maxWidth;
    private int wipeLimit;
    private int frameTicks;
    private boolean transitionDone;
    private boolean reverse;
    private boolean gameOver;
    private int[] highScores = new int[5];
    private char[][] highScoreNames = new char[5][4];
    private int extraFlags;
    private int[] clipRect = new int[4];
    private String[] helpText;
    private String[][] bootText;
    private String langStoreName = "SSF2lang";
    private long counter;

    /**
     * Writes a fixed layout: 0-15 character flags, 16-19 extraFlags, 20-39 five scores, 40-54
     * three name chars per score, 55-62 slot values and progress, 63 gameOver, 64-65 sound levels,
     * 66-68 bonus flags, 69-82 counter digits. Needs a buffer of at least 69 bytes, or 83 with the
     * counter on.
     */
    private boolean saveSettings()
    {
        // Returns false without writing when no buffer has been allocated.
        if (this.saveBuffer == null) {
            return false;
        }
        if (this.gameOver) {
            this.saveBuffer[63] = 1;
        }
        else {
            this.saveBuffer[63] = 0;
        }
        for (int i2 = 0; i2 < 16; ++i2) {
            if (this.charFlags[i2]) {
                this.saveBuffer[i2] = 1;
            }
            else {
                this.saveBuffer[i2] = 0;
            }
        }
        this.saveBuffer[16] = (byte)(this.extraFlags >> 24);
        this.saveBuffer[17] = (byte)(this.extraFlags >> 16);
        this.saveBuffer[18] = (byte)(this.extraFlags >> 8);
        this.saveBuffer[19] = (byte)this.extraFlags;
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
        this.saveBuffer[55] = this.slots[2].entries[0].value;
        this.saveBuffer[56] = (byte)(this.progress >> 24);
        this.saveBuffer[57] = (byte)(this.progress >> 16);
        this.saveBuffer[58] = (byte)(this.progress >> 8);
        this.saveBuffer[59] = (byte)this.progress;
        this.saveBuffer[60] = this.slots[2].entries[1].value;
        this.saveBuffer[61] = this.slots[2].entries[2].value;
        this.saveBuffer[62] = 0;
        this.saveBuffer[64] = this.primarySound.level;
        this.saveBuffer[65] = this.secondarySound.level;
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
        if (counterEnabled) {
            // The counter is stored as a right-aligned 14-character decimal string
            String string = new StringBuffer().append("").append(this.counter).toString();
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
        this.gameOver = (this.saveBuffer[63] == 1);
        this.charFlags[0] = (this.saveBuffer[0] == 1);
        this.charFlags[1] = (this.saveBuffer[1] == 1);
        this.charFlags[2] = (this.saveBuffer[2] == 1);
        this.charFlags[3] = (this.saveBuffer[3] == 1);
        this.charFlags[4] = (this.saveBuffer[4] == 1);
        this.charFlags[5] = (this.saveBuffer[5] == 1);
        this.charFlags[6] = (this.saveBuffer[6] == 1);
        this.charFlags[7] = (this.saveBuffer[7] == 1);
        this.charFlags[8] = (this.saveBuffer[8] == 1);
        this.charFlags[9] = (this.saveBuffer[9] == 1);
        this.charFlags[10] = (this.saveBuffer[10] == 1);
        this.charFlags[11] = (this.saveBuffer[11] == 1);
        this.charFlags[12] = (this.saveBuffer[12] == 1);
        this.charFlags[13] = (this.saveBuffer[13] == 1);
        this.charFlags[14] = (this.saveBuffer[14] == 1);
        this.charFlags[15] = (this.saveBuffer[15] == 1);
        // ~0xffffff equals 0xFF000000; each byte is masked after shifting because Java bytes are
        // signed and would otherwise spread their sign bits into the higher positions.
        this.extraFlags = ((this.saveBuffer[16] << 24 & ~0xffffff) | (this.saveBuffer[17] << 16 & 0xFF0000) | (this.saveBuffer[18] << 8 & 0xFF00) | (this.saveBuffer[19] & 0xFF));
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
        this.highScoreNames[0][3] = (char)0;
        this.highScoreNames[1][3] = (char)0;
        this.highScoreNames[2][3] = (char)0;
        this.highScoreNames[3][3] = (char)0;
        this.highScoreNames[4][3] = (char)0;
        this.slots[2].entries[0].value = this.saveBuffer[55];
        this.progress = ((this.saveBuffer[56] << 24 & ~0xffffff) | (this.saveBuffer[57] << 16 & 0xFF0000) | (this.saveBuffer[58] << 8 & 0xFF00) | (this.saveBuffer[59] & 0xFF));
        this.slots[2].entries[1].value = this.saveBuffer[60];
        this.primarySound.level = this.saveBuffer[64];
        this.secondarySound.level = this.saveBuffer[65];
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
        if (counterEnabled) {
            String trim = "";
            for (int i2 = 0; i2 < 14; ++i2) {
                trim = new StringBuffer().append(trim).append((char)this.saveBuffer[i2 + 69]).toString();
            }
            // The padding spaces are trimmed before parsing; anything unparseable resets the
            // counter to 0 rather than failing the load.
            trim = trim.trim();
            try {
                this.counter = Long.parseLong(trim);
            }
            catch (NumberFormatException ex) {
                this.counter = 0L;
            }
        }
        return true;
    }

    /**
     * Clears the bonus flags, the 16 character flags and extraFlags.
     */
    private void hasCond()
    {
        for (int i2 = 0; i2 < 3; ++i2) {
            this.bonusFlags[i2] = false;
        }
        for (int i2 = 0; i2 < 16; ++i2) {
            this.charFlags[i2] = false;
        }
        this.extraFlags = 0;
    }

    /**
     * Restores default scores, names and sound levels and sets gameOver. Nothing is written to
     * storage here; saveSettings has to run for the reset to persist.
     */
    private void reinit()
    {
        this.hasCond();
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
        this.gameOver = true;
        this.primarySound.level = 0;
        this.secondarySound.level = 0;
    }

    /**
     * Returns false if any checked character has its flag set or extraFlags is nonzero, true
     * otherwise.
     */
    private boolean vrfStage()
    {
        for (int i2 = 0; i2 < 16; ++i2) {
            if ((this.charChecks[i2] && this.charFlags[i2]) || this.extraFlags != 0) {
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
        RecordStore openRecordStore = null;
        int int2 = -1;
        try {
            openRecordStore = RecordStore.openRecordStore(this.langStoreName, true);
            if (openRecordStore.getNumRecords() != 0) {
                final byte[] record = openRecordStore.getRecord(1);
                final DataInputStream dataInputStream;
                int2 = (dataInputStream = new DataInputStream(new ByteArrayInputStream(record))).readInt();
                dataInputStream.close();
            }
        }
        catch (Exception ex2) {
            return -1;
        }
        finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            }
            catch (Exception ex3) {}
        }
        return int2;
    }

    private void saveLanguage(final int v) {
        RecordStore openRecordStore = null;
        try {
            // The store is deleted first so the single new record gets id 1, the id loadLanguage
            // reads. A missing store throws here, and that is ignored.
            RecordStore.deleteRecordStore(this.langStoreName);
        }
        catch (Exception ex) {}
        try {
            openRecordStore = RecordStore.openRecordStore(this.langStoreName, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(v);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            openRecordStore.addRecord(byteArray, 0, byteArray.length);
        }
        catch (Exception ex2) {}
        finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            }
            catch (Exception ex3) {}
        }
    }

    /**
     * Mirrors the wipe position so it can play in the other direction from the same point. With
     * wipeSteps 10 and frameTicks 65, step is 3 and frameTicks becomes 140. Ticks left over within
     * a step are dropped.
     */
    private void reverseWipe() {
        final int step = this.frameTicks / 20;
        this.frameTicks = (this.wipeSteps - step) * 20;
    }

    private void updateWipe(final boolean b) {
        // One wipe step lasts 20 frame ticks.
        int step = this.frameTicks / 20;
        if ((this.stateFlags & 0x8000) != 0 && this.reverse) {
            step = limit(step, this.wipeLimit / 4);
            this.frameTicks = limit(this.frameTicks, this.wipeLimit * 5);
        }
        final boolean finished = (this.reverse && step == 0) || (!this.reverse && step >= this.wipeSteps);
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
            this.clipRect[1] = (this.reverse ? (this.wipeSteps - step) : step);
            this.clipRect[2] = this.screenWidth;
            // Forward, the visible band shrinks from both edges: with screenHeight 320 and step 10
            // it starts at 10 and is 300 tall. Reverse, it starts at wipeSteps - step and is 2 *
            // step tall.
            this.clipRect[3] = (this.reverse ? (step << 1) : (this.screenHeight - (step << 1)));
        }
        // Centre the clip area horizontally when the screen is wider than allowed
        if (b && this.screenWidth > this.maxWidth) {
            // For example, screenWidth 240 and maxWidth 176 give an offset of 32.
            this.clipRect[0] = this.screenWidth - this.maxWidth >> 1;
            this.clipRect[2] = this.maxWidth;
        }
        this.setClipRect(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
        // transitionDone is only ever set to true here; the flagged reverse case ends at wipeLimit
        // / 4 steps, every other case at half the screen height.
        if ((this.stateFlags & 0x8000) != 0 && this.reverse) {
            if (step >= this.wipeLimit / 4) {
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
            for (int i2 = 0; i2 < 5; ++i2) {
                stream.readUTF();
            }
            for (int i2 = 0; i2 < 5; ++i2) {
                for (int i3 = 0; i3 < 5; ++i3) {
                    this.bootText[i2][i3] = stream.readUTF();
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
}
