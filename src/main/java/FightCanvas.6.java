import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable,
		PlayerListener {

	private static String version = "v1.0.1";

	private static short[][] spriteFrames;
	private static short colOffsets[] = { 0, 5, 6, 7 };
	private static short bonusOrder[] = { 8, 9 };
	private static short frameTable[][];
	/**
	 * Lower-case names form the resource folder and file names in loadText. There are 16 entries,
	 * matching its cases 0..15.
	 */
	private static String characterNames[] = { "ryu", "ken", "ehonda", "chunli",
			"blanka", "zangief", "guile", "dhalsim", "balrog", "vega",
			"sagat", "bison", "cammy", "thawk", "long", "dj" };
	private static int animPairs[][] = { { 1, 0 }, { 1, 1 }, { 2, 0 },
			{ 2, 1 }, { 3, 0 }, { 3, 1 }, { 4, 0 }, { 4, 1 }, { 0, 1 },
			{ 5, 1 }, { 0, 2 }, { 5, 2 }, { 4, 2 }, { 1, 2 }, { 2, 2 },
			{ 3, 2 } };
	private static byte audioChunks[][];
	private static short damageScale[];

	private static final int DIR_RIGHT = 1;

	private Graphics graphics;
	private int flipped;
	private int comboCount2;
	private int comboBonus;
	private int keyState;
	private int bestTime;
	private boolean drawingToBuffer;
	private Runtime runtime = Runtime.getRuntime();
	private int screenWidth;
	private int clipHeight2;
	private int centerY;
	private int viewOffset;
	private Menu fighters[];
	private byte[] optionValues;
	private Image state_sprites[] = new Image[20];
	private boolean blinking;
	private long blinkStart;
	private int auxCounter;
	private Fighter player1 = new Fighter(this);
	private Fighter player2 = new Fighter(this);
	private int cameraLimit;
	private int flags;
	private int scaleNum;
	private int stageHeight;
	private int scrollOffset;
	private boolean actionPressed;
	private boolean introDone;
	private boolean debugMode = false;
	private int iconCount = 4;
	private Image iconImages[] = new Image[iconCount];
	private String gameText[];
	private String errorTexts[];
	private String hudTexts[];
	private String bootText[][];
	private byte animPhase = 0;
	private boolean compactMenu = true;
	private int lastMenuIndex = 0;
	private long bonusTime;

	private void initCharacterData() {
		copyToBuffer(fighters[0].entries[0].text, gameText[9]);
		fighters[0].entries[0].frameIndex = 1;
		fighters[0].entries[0].count = 0;
		copyToBuffer(fighters[0].entries[1].text, gameText[11]);
		fighters[0].entries[1].frameIndex = 27;
		fighters[0].entries[1].count = 0;
		// Entry 6 is filled only when compactMenu is false.
		if (!compactMenu) {
			copyToBuffer(fighters[0].entries[6].text, gameText[17]);
			fighters[0].entries[6].frameIndex = 27;
			fighters[0].entries[6].count = 0;
		}
		copyToBuffer(fighters[0].entries[2].text, gameText[13]);
		fighters[0].entries[2].frameIndex = 2;
		fighters[0].entries[2].count = 0;
		copyToBuffer(fighters[0].entries[3].text, gameText[14]);
		fighters[0].entries[3].frameIndex = 27;
		fighters[0].entries[3].count = 0;
		copyToBuffer(fighters[0].entries[4].text, gameText[15]);
		fighters[0].entries[4].frameIndex = 3;
		fighters[0].entries[4].count = 0;
		copyToBuffer(fighters[0].entries[5].text, gameText[16]);
		fighters[0].entries[5].frameIndex = 4;
		fighters[0].entries[5].count = 0;
		// With lastMenuIndex 0 this fills entry 7.
		copyToBuffer(fighters[0].entries[7 - lastMenuIndex].text, gameText[18]);
		fighters[0].entries[7 - lastMenuIndex].frameIndex = 27;
		fighters[0].entries[7 - lastMenuIndex].count = 0;
		copyToBuffer(fighters[1].entries[0].text, gameText[21]);
		fighters[1].entries[0].frameIndex = 27;
		fighters[1].entries[0].count = 0;
		copyToBuffer(fighters[1].entries[1].text, gameText[22]);
		fighters[1].entries[1].frameIndex = 27;
		fighters[1].entries[1].count = 0;
		copyToBuffer(fighters[1].entries[2].text, gameText[23]);
		fighters[1].entries[2].frameIndex = 0;
		fighters[1].entries[2].count = 0;


		copyToBuffer(fighters[2].entries[0].text, gameText[31]);
		fighters[2].entries[0].frameIndex = 27;
		fighters[2].entries[0].count = 7;
		fighters[2].entries[0].offset = optionValues[55];
		copyToBuffer(fighters[2].entries[1].text, gameText[32]);
		fighters[2].entries[1].frameIndex = 27;
		fighters[2].entries[1].count = 2;
		fighters[2].entries[1].offset = optionValues[60];
		copyToBuffer(fighters[2].entries[3].text, gameText[35]);
		fighters[2].entries[3].frameIndex = 25;
		fighters[2].entries[3].count = 0;
		copyToBuffer(fighters[2].entries[4].text, gameText[36]);
		fighters[2].entries[4].frameIndex = 27;
		fighters[2].entries[4].count = 0;
		copyToBuffer(fighters[2].entries[2].text, gameText[33]);
		fighters[2].entries[2].frameIndex = 27;
		fighters[2].entries[2].count = 2;
		fighters[2].entries[2].offset = optionValues[61];
		copyToBuffer(fighters[2].entries[5].text, gameText[23]);
		fighters[2].entries[5].frameIndex = 0;
		fighters[2].entries[5].count = 0;
		copyToBuffer(fighters[25].entries[0].text, bootText[0][0]);
		fighters[25].entries[0].frameIndex = 27;
		fighters[25].entries[0].count = 0;
		copyToBuffer(fighters[25].entries[1].text, bootText[1][0]);
		fighters[25].entries[1].frameIndex = 27;
		fighters[25].entries[1].count = 0;
		copyToBuffer(fighters[25].entries[2].text, bootText[2][0]);
		fighters[25].entries[2].frameIndex = 27;
		fighters[25].entries[2].count = 0;
		copyToBuffer(fighters[25].entries[3].text, bootText[3][0]);
		fighters[25].entries[3].frameIndex = 27;
		fighters[25].entries[3].count = 0;

		copyToBuffer(fighters[25].entries[4].text, bootText[4][0]);
		fighters[25].entries[4].frameIndex = 27;
		fighters[25].entries[4].count = 0;
		copyToBuffer(fighters[25].entries[5].text, gameText[23]);
		fighters[25].entries[5].frameIndex = 2;
		fighters[25].entries[5].count = 0;

		copyToBuffer(fighters[3].entries[0].text, gameText[37]);
		fighters[3].entries[0].frameIndex = 6;
		fighters[3].entries[0].count = 0;
		copyToBuffer(fighters[3].entries[1].text, gameText[38]);
		fighters[3].entries[1].frameIndex = 7;
		fighters[3].entries[1].count = 0;
		copyToBuffer(fighters[3].entries[2].text, gameText[39]);
		fighters[3].entries[2].frameIndex = 8;
		fighters[3].entries[2].count = 0;
		// The roster entries follow characterNames order. Entry = name index + 3 and frameIndex =
		// name index + 9, so index 0 is entry 3 with frame 9 and index 15 is entry 18 with frame
		// 24.
		copyToBuffer(fighters[3].entries[3].text, "RYU");
		fighters[3].entries[3].frameIndex = 9;
		fighters[3].entries[3].count = 0;
		copyToBuffer(fighters[3].entries[4].text, "KEN");
		fighters[3].entries[4].frameIndex = 10;
		fighters[3].entries[4].count = 0;
		copyToBuffer(fighters[3].entries[5].text, "E.HONDA");
		fighters[3].entries[5].frameIndex = 11;
		fighters[3].entries[5].count = 0;
		copyToBuffer(fighters[3].entries[6].text, "CHUN LI");
		fighters[3].entries[6].frameIndex = 12;
		fighters[3].entries[6].count = 0;
		copyToBuffer(fighters[3].entries[7].text, "BLANKA");
		fighters[3].entries[7].frameIndex = 13;
		fighters[3].entries[7].count = 0;
		copyToBuffer(fighters[3].entries[8].text, "ZANGIEF");
		fighters[3].entries[8].frameIndex = 14;
		fighters[3].entries[8].count = 0;
		copyToBuffer(fighters[3].entries[9].text, "GUILE");
		fighters[3].entries[9].frameIndex = 15;
		fighters[3].entries[9].count = 0;
		copyToBuffer(fighters[3].entries[10].text, "DHALSIM");
		fighters[3].entries[10].frameIndex = 16;
		fighters[3].entries[10].count = 0;
		copyToBuffer(fighters[3].entries[11].text, "BALROG");
		fighters[3].entries[11].frameIndex = 17;
		fighters[3].entries[11].count = 0;
		copyToBuffer(fighters[3].entries[12].text, "VEGA");
		fighters[3].entries[12].frameIndex = 18;
		fighters[3].entries[12].count = 0;
		copyToBuffer(fighters[3].entries[13].text, "SAGAT");
		fighters[3].entries[13].frameIndex = 19;
		fighters[3].entries[13].count = 0;
		copyToBuffer(fighters[3].entries[14].text, "M.BISON");
		fighters[3].entries[14].frameIndex = 20;
		fighters[3].entries[14].count = 0;
		copyToBuffer(fighters[3].entries[15].text, "CAMMY");
		fighters[3].entries[15].frameIndex = 21;
		fighters[3].entries[15].count = 0;
		copyToBuffer(fighters[3].entries[16].text, "T.HAWK");
		fighters[3].entries[16].frameIndex = 22;
		fighters[3].entries[16].count = 0;
		copyToBuffer(fighters[3].entries[17].text, "FEI LONG");
		fighters[3].entries[17].frameIndex = 23;
		fighters[3].entries[17].count = 0;
		copyToBuffer(fighters[3].entries[18].text, "DEE JAY");
		fighters[3].entries[18].frameIndex = 24;
		fighters[3].entries[18].count = 0;

		copyToBuffer(fighters[3].entries[19].text, gameText[23]);
		fighters[3].entries[19].frameIndex = 0;
		fighters[3].entries[19].count = 0;

		copyToBuffer(fighters[6].entries[0].text, gameText[23]);
		fighters[6].entries[0].frameIndex = 3;
		fighters[6].entries[0].count = 0;
		copyToBuffer(fighters[7].entries[0].text, gameText[23]);
		fighters[7].entries[0].frameIndex = 3;
		fighters[7].entries[0].count = 0;
		copyToBuffer(fighters[8].entries[0].text, gameText[23]);
		fighters[8].entries[0].frameIndex = 3;
		fighters[8].entries[0].count = 0;
		copyToBuffer(fighters[9].entries[0].text, gameText[23]);
		fighters[9].entries[0].frameIndex = 3;
		fighters[9].entries[0].count = 0;
		copyToBuffer(fighters[10].entries[0].text, gameText[23]);
		fighters[10].entries[0].frameIndex = 3;
		fighters[10].entries[0].count = 0;
		copyToBuffer(fighters[11].entries[0].text, gameText[23]);
		fighters[11].entries[0].frameIndex = 3;
		fighters[11].entries[0].count = 0;
		copyToBuffer(fighters[12].entries[0].text, gameText[23]);
		fighters[12].entries[0].frameIndex = 3;
		fighters[12].entries[0].count = 0;
		copyToBuffer(fighters[13].entries[0].text, gameText[23]);
		fighters[13].entries[0].frameIndex = 3;
		fighters[13].entries[0].count = 0;
		copyToBuffer(fighters[14].entries[0].text, gameText[23]);
		fighters[14].entries[0].frameIndex = 3;
		fighters[14].entries[0].count = 0;
		copyToBuffer(fighters[15].entries[0].text, gameText[23]);
		fighters[15].entries[0].frameIndex = 3;
		fighters[15].entries[0].count = 0;
		copyToBuffer(fighters[16].entries[0].text, gameText[23]);
		fighters[16].entries[0].frameIndex = 3;
		fighters[16].entries[0].count = 0;
		copyToBuffer(fighters[17].entries[0].text, gameText[23]);
		fighters[17].entries[0].frameIndex = 3;
		fighters[17].entries[0].count = 0;
		copyToBuffer(fighters[18].entries[0].text, gameText[23]);
		fighters[18].entries[0].frameIndex = 3;
		fighters[18].entries[0].count = 0;
		copyToBuffer(fighters[19].entries[0].text, gameText[23]);
		fighters[19].entries[0].frameIndex = 3;
		fighters[19].entries[0].count = 0;
		copyToBuffer(fighters[20].entries[0].text, gameText[23]);
		fighters[20].entries[0].frameIndex = 3;
		fighters[20].entries[0].count = 0;
		copyToBuffer(fighters[21].entries[0].text, gameText[23]);
		fighters[21].entries[0].frameIndex = 3;
		fighters[21].entries[0].count = 0;
		copyToBuffer(fighters[22].entries[0].text, gameText[23]);
		fighters[22].entries[0].frameIndex = 3;
		fighters[22].entries[0].count = 0;
		copyToBuffer(fighters[23].entries[0].text, gameText[23]);
		fighters[23].entries[0].frameIndex = 3;
		fighters[23].entries[0].count = 0;
		copyToBuffer(fighters[24].entries[0].text, gameText[23]);
		fighters[24].entries[0].frameIndex = 3;
		fighters[24].entries[0].count = 0;

		copyToBuffer(fighters[4].entries[0].text, gameText[23]);
		fighters[4].entries[0].frameIndex = 0;
		fighters[4].entries[0].count = 0;

		// allocate the line buffers of every entry that holds sub-lines
		int i;
		// This must run after every count is set and before any lines are filled. Only entries
		// with count > 0 get a count x 16 char buffer, and the others keep whatever lines they
		// had. It assumes fighters holds at least 26 menus.
		for (i = 0; i < 26; i++)
			for (int k = 0; k < fighters[i].entryCount; k++) {
				if (fighters[i].entries[k].count == 0)
					continue;
				fighters[i].entries[k].lines = new char[fighters[i].entries[k].count][16];
			}

		copyToBuffer(fighters[2].entries[0].lines[0], "1");
		copyToBuffer(fighters[2].entries[0].lines[1], "2");
		copyToBuffer(fighters[2].entries[0].lines[2], "3");
		copyToBuffer(fighters[2].entries[0].lines[3], "4");
		copyToBuffer(fighters[2].entries[0].lines[4], "5");
		copyToBuffer(fighters[2].entries[0].lines[5], "6");
		copyToBuffer(fighters[2].entries[0].lines[6], "7");

		copyToBuffer(fighters[2].entries[1].lines[0], gameText[24]);
		copyToBuffer(fighters[2].entries[1].lines[1], gameText[25]);
		copyToBuffer(fighters[2].entries[2].lines[0], gameText[24]);
		copyToBuffer(fighters[2].entries[2].lines[1], gameText[25]);
	}

	/**
	 * debugMode becomes true only after all iconCount icons have loaded, so a failed load returns
	 * early and is retried on the next call. Icons loaded before the failure stay in the array.
	 */
	private void loadIcons() {
		if (debugMode)
			return;
		try {
			for (int i = 0; i < iconCount; i++)
				iconImages[i] = Image.createImage("/01/ic" + i + ".png");
			debugMode = true;
		} catch (Exception exception) {
			return;
		}
	}

	private void loadText(boolean lbl) {
		try {
			int i = 0;
			int j = 0;
			String s = null;
			int k = 0;
			// Every listed character gives 3 strings after skipping 5. With animPhase 1,
			// readStrings skips 5 + 3 = 8 strings and reads the 9th to 11th. An index outside
			// 0..15 falls to default, and then the characterNames lookup throws, which is caught
			// here.
			switch (lbl ? player1.characterIndex : player2.characterIndex) {
			case 0:
				i = 3;
				j = 5;
				break;

			case 1:
				i = 3;
				j = 5;
				break;

			case 2:
				i = 3;
				j = 5;
				break;

			case 3:
				i = 3;
				j = 5;
				break;

			case 4:
				i = 3;
				j = 5;
				break;

			case 5:
				i = 3;
				j = 5;
				break;

			case 6:
				i = 3;
				j = 5;
				break;

			case 7:
				i = 3;
				j = 5;
				break;

			case 8:
				i = 3;
				j = 5;
				break;

			case 9:
				i = 3;
				j = 5;
				break;

			case 10:
				i = 3;
				j = 5;
				break;

			case 11:
				i = 3;
				j = 5;
				break;

			case 12:
				i = 3;
				j = 5;
				break;

			case 13:
				i = 3;
				j = 5;
				break;

			case 14:
				i = 3;
				j = 5;
				break;

			case 15:
				i = 3;
				j = 5;
				break;

			default:
				break;
			}
			// The path is "/01/<name>/<name>text" built from characterNames. The flag picks
			// player1 into errorTexts or player2 into hudTexts.
			if (lbl) {
				errorTexts = new String[i];
				s = "/01/" + characterNames[player1.characterIndex]
						+ "/" + characterNames[player1.characterIndex]
						+ "text";
				k = j;
				readStrings(errorTexts, s, k, i);
			} else {
				hudTexts = new String[i];
				s = "/01/" + characterNames[player2.characterIndex]
						+ "/" + characterNames[player2.characterIndex]
						+ "text";
				k = j;
				readStrings(hudTexts, s, k, i);
			}
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Skips i strings, then j * animPhase more, then reads j strings into keys. Any failure, such
	 * as a missing resource or a file with too few strings, ends the read early, leaves the
	 * remaining keys null and is swallowed. The stream is still closed in finally.
	 */
	private final void readStrings(String keys[], String s, int i, int j) {
		DataInputStream datainputstream = null;
		try {
			datainputstream = new DataInputStream(getClass()
					.getResourceAsStream(s));
			for (int k = 0; k < i; k++)
				datainputstream.readUTF();

			for (int l = 0; l < j * animPhase; l++)
				datainputstream.readUTF();

			for (int i1 = 0; i1 < j; i1++)
				keys[i1] = datainputstream.readUTF();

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
	private boolean loadImage(int i, String s) {
		try {
			state_sprites[i] = Image.createImage("/01/" + s + ".png");
		} catch (Exception exception) {
			return false;
		}
		if (state_sprites[i] == null)
			return false;
		return true;
	}

	private void releaseImage(int i) {
		// The collector is only asked to run when a slot was actually held.
		if (state_sprites[i] != null) {
			state_sprites[i] = null;
			runtime.gc();
		}
	}

	/**
	 * i is the sprite slot, (j,k) the destination, l x i1 the size, and (j1,k1) the source corner.
	 * An empty slot draws nothing.
	 */
	private void drawSprite(int i, int j, int k, int l, int i1, int j1, int k1,
			int l1) {
		if (state_sprites[i] == null)
			return;
		// Culling is done against the off-screen buffer size (scaleNum x stageHeight) while
		// drawing to the buffer, and against the screen size (screenWidth x clipHeight2)
		// otherwise.
		if (drawingToBuffer) {
			if (!rectsOverlap(j, k, l, i1, 0, 0, scaleNum, stageHeight))
				return;
		} else if (!rectsOverlap(j, k, l, i1, 0, 0, screenWidth, clipHeight2))
			return;
		// Transform 2 is Sprite.TRANS_MIRROR and 0 is TRANS_NONE, so the DIR_RIGHT bit of l1 draws
		// the source region mirrored.
		if ((l1 & DIR_RIGHT) != 0) {
			graphics.drawRegion(state_sprites[i], j1, k1, l, i1, 2, j, k,
					Graphics.TOP | Graphics.LEFT);
			return;
		} else {
			graphics.drawRegion(state_sprites[i], j1, k1, l, i1, 0, j, k,
					Graphics.TOP | Graphics.LEFT);
			return;
		}
	}

	private boolean isDelayElapsed() {
		// The comparison is strict and true only after startDelay has set blinking. With
		// cameraLimit 1000 and blinkStart 2000, it becomes true once bonusTime exceeds 3000.
		if (blinking && bonusTime - blinkStart > cameraLimit)
			return true;
		else
			return false;
	}

	private void startDelay() {
		blinking = true;
		blinkStart = bonusTime;
		cameraLimit = 1000;
	}

	private void updateState2() {
		// A key 13, 18 or 6 press counts only after more than 500 have passed since blinkStart.
		// This keeps a press that entered the state from also leaving it.
		boolean cond2 = (((((isKeyHeld(13)) || (isKeyHeld(18)) || (isKeyHeld(6)))) && (bonusTime - blinkStart > 500L)));
		boolean cond1 = isKeyHeld(19);
		// State order is 26913, then 26658 once actionPressed is set, then 26915 on timeout or
		// key, then changeState on action. Key 19 (cond1) skips straight to changeState from any
		// state.
		switch (flags) {
		case 26658:
			if (bonusTime - blinkStart > 10000L || cond2) {
				// Resetting scroll and the input flags gives 26915 a fresh scroll and needs a new
				// action press before it will exit.
				flags = 26915;
				scrollOffset = 0;
				actionPressed = false;
				introDone = false;
				break;
			}
			if (cond1) {
				changeState((byte) 1, 25);
				// Returning here skips the drawing below, so nothing is painted for the state
				// being left.
				return;
			}
			break;

		case 26913:
			setPendingSlots((byte) 0, (byte) 1);
			if (actionPressed) {
				flags = 26658;
				// Restarting blinkStart makes the 10000 timeout in 26658 count from the moment the
				// action was seen.
				blinkStart = bonusTime;
				break;
			}
			if (cond1) {
				changeState((byte) 1, 25);
				return;
			}
			scrollOffset += scaledStep(centerY, 1);
			break;

		case 26915:
			if (actionPressed || cond1) {
				changeState((byte) 1, 25);
				return;
			}
			scrollOffset += scaledStep(centerY, 1);
			break;
		}
		clearScreen();
		blitBuffer();
		resetViewport();
		// Bit 256 (0x100) is set in 26913 (0x6921) and 26915 (0x6923) but not in 26658 (0x6822),
		// so only the first and last states update the viewport.
		if ((flags & 256) != 0)
			updateViewport(false);
		paintStatus();
		resetViewport();
	}

}
