import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {

	// Version string
	private static String version = "v1.0.1";

	private static short[] Input = {7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2};

	// Music that was playing before the current player started
	private byte inputA;

	private static short[] attackPattern = {1, 2, 3, 4};

	// Font drawing mode per font
	private static byte[] charModes = {0, 1, 1};

	private static short[] colOffsets = {0, 5, 6, 7};

	// Line spacing per font
	private static byte[] soundIds = {5, 8, 7};

	private static short[] bonusOrder = {8, 9};

	private static short[] cornerTiles = {10, 11};

	private byte cmdJump;

	private byte cmdPending;

	// Music playing key
	private byte currentMusic;

	// Random Number Generator
	private Random random = new Random();

	private long lastKeyTime;

	// Music file names
	private static String[] menuLabels;

	// Graphics Object
	private Graphics graphics;

	private int cursorIndex;

	private static short[][] frameTable;

	private static short[][] hitboxTable;

	private static short[][] spriteFrames;

	// Recent key history
	private Frame[] frames;

	private int flags;

	private static int finalMenuIndex = 11;

	// Character width per font
	private static byte[] charAdvance = {3, 9, 6};

	// Character height per font
	private static byte[] charHeight = {5, 8, 7};

	private Slot[] fighters;

	private byte demoMode;

	private boolean paused2;

	private boolean blinking;

	// Fill boxes instead of outlining them
	private boolean filled;

	private Fighter player1 = new Fighter(this);

	private Fighter player2 = new Fighter(this);

	private static byte[] dataBuffer;

	private int frameIndex;

	// Font data offsets per font
	private static short[] defaultKeys = {0, 0, 13};

	private int hitPause;

	private long currentTime;

	private int idleTicks;  

	// Open record store
	private RecordStore recordStore;

	// Key pattern being matched
	private byte[] header = new byte[4];

	// Midi Music Player
	private Player musicPlayer;

	private byte[] fontData;

	private byte phase;

	// Font Type
	private byte fontId;

	private int screenWidth;

	private int clipHeight2;

	// Box being drawn: x, y, width, height
	private int[] recordFields = new int[4];

	protected final void keyReleased(int keyCode) {
		if (demoMode == 1)
			return;
		hitPause = mapKey(keyCode);
	}

	private boolean isKeyHeld(int keyCode) {
		if (blinking && !paused2)
			return false;
		return frameIndex == keyCode ? true : false;
	}

	/**
	 * Unlike isKeyHeld, this also copies the current key into hitPause.
	 */
	private boolean checkKeyPressed(int keyCode) {
		if (blinking && paused2)
			return false;
		boolean pressed = frameIndex == keyCode ? true : false;
		hitPause = frameIndex;
		return pressed;
	}

	private boolean isKeyMapped(int keyCode) {
		if (player1.state == 7 || player2.state == 7 || lastKeyTime == 0)
			return false;
		// keyCode is translated through dataBuffer before it is compared.
		return isKeyHeld(dataBuffer[keyCode]);
	}

	// Checks whether the recent key history ends with the given key pattern
	private boolean matchSequence(
		byte k0,
		byte k1,
		byte k2,
		byte k3,
		byte flip,
		int minLen,
		int window) {
		if (player1.state == 7 || player2.state == 7 || lastKeyTime == 0)
			return false;
		// When a hold is required and the first key is 0, the same pattern is tried first with key
		// 4 in that slot.
		if ((minLen > 1) && (k0 == 0))
			if (matchSequence((byte) 4, k1, k2, k3, flip, minLen, window))
				return true;
		header[0] = k0;
		header[1] = k1;
		header[2] = k2;
		header[3] = k3;
		int j = 0;
		// With flip set, keys 0 and 1 swap, and so do 4 and 5, so one pattern serves both facing
		// directions.
		for (; j < 4; j++) {
			if (flip == 1) // flip left and right
				if (header[j] == 1)
					header[j] = 0;
				else if (header[j] == 0)
					header[j] = 1;
				else if (header[j] == 5)
					header[j] = 4;
				else if (header[j] == 4)
					header[j] = 5;
			if (header[j] == 127)
				break;
		}
		int pattern = j - 1; // index of the last key in the pattern
		long lastTime = currentTime;
		// The newest entry must have been recorded with the same facing that player1 has now.
		if (frames[cmdPending].flipped != (player1.state == 2 ? true : false))
			return false;
		int idx = cmdPending;
		// Walks backward from the newest entry while the keys match. Each earlier key must be
		// within window of the key after it.
		while (header[pattern] == frames[idx].key) {
			if (minLen == 0 || (pattern != 0)) {
				if (lastTime - frames[idx].time > window)
					return false;
			} else {
				if (frames[idx].holdTime < minLen)
					return false;
				if (lastTime - (frames[idx].time + frames[idx].holdTime) > window)
					return false;
			}
			lastTime = frames[idx].time;
			pattern--;
			// The history is a ring of slots 0..3. Below slot 0 it wraps to slot 3, and stepping
			// back round to the newest slot ends the walk as a match.
			if (idx <= 0)
				idx = 4;
			if (idx == cmdPending + 1 || pattern < 0)
				return true;
			idx--;
		}
		return false;
	}

	/**
	 * 127 marks a slot as empty. It is the same value that ends a pattern in matchSequence.
	 */
	private void resetNotes() {
		for (int i = 0; i < 4; i++) {
			frames[i].key = 127;
			frames[i].holdTime = 0;
			frames[i].time = 0;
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

	private int measureText(char[] chars, int count, short font, int flags) {
		short charIdx = font;
		int charIdx2;
		int charData;
		int totalWidth = 0;
		// Flag 0x04 measures each glyph at its own width. Without it, every character takes
		// charAdvance+1; five characters in font 1 measure 5 * 10 = 50.
		if ((flags & 0x04) != 0) {
			for (int i = 0; i < count; i++) {
				char ch = chars[i];
				if (ch < 32)
					continue;
				ch = (char) (ch - 32);
				charIdx2 = defaultKeys[font] + (ch << 1);
				// Each character has a two-byte entry. A missing glyph above 64 steps back 32
				// characters, so 'a' (entry 65) uses 'A' (entry 33).
				if (fontData[charIdx2] == 0 && ch > 64) {
					charIdx2 -= (64);
				}
				if (fontData[charIdx2] == 0)
					continue;
				charData = defaultKeys[charIdx] + (fontData[charIdx2] << 7)
					+ fontData[charIdx2 + 1];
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
		return measureText(chars, length, font, 0x10);
	}

	private int measureString(String text, short font) {
		return measureText(text.toCharArray(), font, 0x10);
	}

	private void drawChar(char c, int x, int y, short font) {
		int i, charX, charY;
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
		charX = (i / 8);
		charY = (i - (charX << 3)) * charAdvance[font];
		charX *= charHeight[font];
		drawSprite(defaultKeys[font], x, y, charAdvance[font], charHeight[font], charY, charX, 0);
	}

	private void drawTextLine(
		String text,
		int x,
		int y,
		int y2,
		short font,
		int flags,
		int count,
		int row) {
		int width;
		// Text wider than y2 scrolls by the offset in flags. It is drawn twice, one period apart,
		// so the gap of count pixels wraps round.
		if ((width = measureString(text, (short) fontId)) >= y2) { // too wide: scroll it if an offset is given
			if (flags > 0) {
				int imgWidth;
				imgWidth = (width + count);
				for (int k = 0; k < 2; k++)
					drawTrimmed(text, x - flags % (imgWidth) + k * imgWidth, y, font, 0x10);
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
					x -= measureText(chars, len, font, flags) / 2;
				} else if (charModes[font] == 1) {
					x -= len * charAdvance[font] / 2 - 1;
				}
			}
			if ((flags & 0x40) != 0) {
				if (charModes[font] == 0) {
					x -= measureText(chars, len, font, flags);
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
						int charIdx = defaultKeys[font] + (ch << 1);
						if (fontData[charIdx] == 0 && ch > 64)
							charIdx -= (64);
						if (fontData[charIdx] != 0) {
							int charData = defaultKeys[font] + (fontData[charIdx] << 7)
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
								recordFields[2] = fontData[box] & 0xF;
								recordFields[3] = fontData[box + 1] & 0xF;
								if ((mode & 0x01) != 0) //flip horizontally and adjust for width
									recordFields[0] = charAdvance[font] - (fontData[box] >> 4 & 0xF) - recordFields[2] + startX;
								else
									recordFields[0] = (fontData[box] >> 4 & 0xF) + startX;
								if ((mode & 0x02) != 0) //flip vertically and adjust for height
									recordFields[1] = charHeight[font] - (fontData[box + 1] >> 4 & 0xF) - recordFields[3] + y;
								else
									recordFields[1] = (fontData[box + 1] >> 4 & 0xF) + y;
								recordFields[0] -= offsetX;
								drawBox(recordFields[0], recordFields[1], recordFields[2], recordFields[3]);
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
			String vest = "drawStringLen1: " + e;
			System.out.println(vest);
		}
		// Returns the x just past the last character drawn. If an exception stops drawing, it
		// returns the x reached so far.
		return x;
	}

	private int drawNullTerminated(char[] chars, int x, int y, short font, int flags) {
		int dummy = chars.length;
		// Setting dummy to i both ends the loop and becomes the length drawn.
		for (int i = 0; i < dummy; i++) // don't print beyond the first 0 in the array
			if (chars[i] == 0)
				dummy = i;
		return drawCharsWithFlags(chars, 0, dummy, x, y, font, flags);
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

	// drawclippedText() - Draw wrapped text within a rectangle.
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

		int temp = 0; // length up to the current word end
		int temp2 = 0; // length of the current line
		int temp3 = 0;
		int lineY = 0;
		int c;
		char endChar;
		int maxHeight;
		int end;
		boolean fits;
		boolean stop;
		try {
			// Rounds the box height down to whole lines. In font 0, with a spacing of 5, a
			// 40-pixel box keeps 40 / 6 * 6 = 36.
			maxHeight = (y1 - y0) / (soundIds[font] + 1) * (soundIds[font] + 1);
			// Flag 0x08 measures only: nothing is clipped or drawn, but the returned height is
			// still computed.
			if ((flags & 0x08) == 0) {
				temp3 = (maxHeight + y0)
					- y0;
				temp2 = x1 - x0;
				if (graphics.getClipWidth() != 0 && graphics.getClipHeight() != 0) {
					graphics.clipRect(x0, y0, temp2, temp3);
				}
			}
			lineY = y;
			temp2 = 0;
			end = chars.length;
			c = 0;
			while (true) {
				endChar = (char) (start + c < end ? chars[start + c] : 0);
				// A space, '~' (a forced line break) or the end of the text closes a word. temp is
				// the length up to this word, and temp2 is the length of the line already known to
				// fit.
				if (endChar == 32 || endChar == 126 || endChar == 0) {
					temp = c;
					fits =
						(flags & 0x20) != 0
							? x + (measureText(chars, temp, font, flags) >> 1) >= x1
							: x + measureText(chars, temp, font, flags) >= x1;

					if (fits || endChar == 0 || endChar == 126) {
						if (temp2 == 0 || (endChar == 0 || endChar == 126) && fits == false)
							temp2 = temp;
						stop = false;
						if (lineY < maxHeight + y0
							&& lineY + charHeight[font] >= y0
							&& temp != 0
							&& (flags & 0x08) == 0) {
							//draw if still on the screen and nothing to stop drawing.
							drawCharsWithFlags(chars, start, temp2, x, lineY, font, flags);
						} else if (lineY >= maxHeight + y0 && (flags & 0x02) != 0) {
							stop = true;
						}
						if (!stop) {
							lineY += 1 + charHeight[font];
							start += temp2 + 1;
							temp3 = temp - (temp2 + 1);
							c -= temp2 + 1;
							temp2 = temp3;
							if ((endChar == 126 || endChar == 0) && temp2 > 0) {
								if (lineY < maxHeight + y0
									&& lineY + charHeight[font] >= y0
									&& (flags & 0x08) == 0) {
									drawCharsWithFlags(chars, start, temp2, x, lineY, font, flags);
								}
								start += temp2 + 1;
								c -= temp2 + 1;
								temp2 = 0;
								lineY += 1 + charHeight[font];
							}
						}
						if (stop || endChar == 0) {
							if ((flags & 0x08) == 0) {
								// The clip is reset to the whole screen rather than restored to
								// what it was before.
								setClipRect(0, 0, screenWidth, clipHeight2);
							}
							break;
						}
					} else {
						temp2 = temp;
					}
				}
				c++;
			}
		} catch (Exception e) {
			String vest = "drawclippedText: " + e;
			System.out.println(vest);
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
		byte[] temp;
		if (!openRecordStoreRead(name))
			return false;
		try {
			temp = recordStore.getRecord(1);
			// data must have room for the whole stored record. A record that is not exactly 0x53
			// bytes is then reported as a failure.
			System.arraycopy(temp, 0, data, 0, temp.length);
		} catch (Exception e) {
			closeRecordStore();
			return false;
		}
		closeRecordStore();
		if (temp == null)
			return false;
		if (temp.length != 0x53)
			return false;
		return true;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.STARTED) {
			// While a track plays, currentMusic is 22 and inputA keeps the track's key.
			inputA = currentMusic;
			currentMusic = 22;
		} else if (event == PlayerListener.END_OF_MEDIA) {
			// Flag 0x80 and phases 1, 3 and 6 loop the track. Once the loop count passes
			// cursorIndex, or a restart fails, the track is handed to setPendingMusic.
			if ((flags & 0x80) != 0
				|| phase == 1
				|| phase == 3
				|| phase == 6) {
				try {
					currentMusic = inputA;
					player.start();
					if (idleTicks++ > cursorIndex) {
						setPendingMusic(inputA);
						idleTicks = 0;
					}
				} catch (Exception e) {
					setPendingMusic(inputA);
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
		if (fighters[2].entries[2].value != 0)
			return;
		if (currentMusic == music)
			return;
		stopMusic();
		currentMusic = music;
		try {
			stream =
				getClass().getResourceAsStream(
					"/01/" + menuLabels[music] + ".mid");
			musicPlayer = Manager.createPlayer(stream, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			((VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl"))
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
		inputA = 22;
		currentMusic = 22;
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
		if (inputA != 22)
			return true;
		if (currentMusic != 22)
			return true;
		return false;
	}

	/**
	 * The key is kept in cmdJump after playback is stopped.
	 */
	private void setPendingMusic(byte pending) {
		cmdJump = pending;
		stopMusic();
	}

}
