import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game screen that runs its own frame loop on a thread. It feeds input into a four-entry command
 * ring, advances game time, and drives the phase and flags state machine for menus, rounds,
 * scoring and high scores.
 */
public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
	private static String version = "v1.0.1";
	private static boolean initialized = false;
	private static short[][] animFrames;
	private static short[] attackSet = {1, 2, 3, 4};
	private static short[] specialSet = {0, 5, 6, 7};
	private static short[] throwSet = {8, 9};
	private static short[] superSet = {10, 11};
	private static short[] moveOrder = {7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2};
	private static short[][] moveTables;
	private static short[] baseSlots = {0, 1, 2};
	private static short[][] slotTables;
	private static short[] extraSlots = {11, 12, 13};
	private static String[] fighterNames = {"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog",
			"vega", "sagat", "bison", "cammy", "thawk", "long", "dj"};
	private static int bossIndex = 11;
	private static int extraIndex = 12;
	private static byte[] verticalKeys = {3, 9, 6};
	private static byte[] sideKeys = {5, 8, 7};
	private static byte[] sideKeysAlt = {5, 8, 7};
	private static byte[] keyModes = {0, 1, 1};
	private static short[] keyOffsets = {0, 0, 13};
	private static short[][] portraitOffsets = {{140, 6}, {48, 2}, {120, 0}, {144, 27}, {6, 37}, {92, 0}, {24, 26}, {78, 31},
			{6, 0}, {60, 42}, {101, 26}, {101, 26}, {72, 11}, {6, 17}, {122, 42}, {44, 21}};
	private static byte[] animCodes;
	private static int[][] fighterOffsets;
	private static int[] bonusData;
	private static short[] animLengths;
	private static short[] animStarts;
	private static short[] animLoops;
	private SSF2 midlet;
	private Graphics graphics;
	private InputState comboMeter;
	private long lastEffectTime;
	private int frameCounter2;
	private int menuCursor;
	private int score2;
	private boolean actionPressed;
	private int maxRounds;
	private int flipped;
	private boolean blinking;
	private long bossSpawnTime;
	private long comboTimer;
	private int comboHits;
	private int comboCount2;
	private int credits;
	private int comboCount;
	private long deadlineTime;
	private int comboBonus;
	private int playTime;
	private int bestTime;
	private boolean gameOver;
	private int gameMode;
	/**
	 * Index 0, 1 and 2 belong to modes 3, 2 and 1; each is set when that mode ends with no whole
	 * second left.
	 */
	private boolean[] buttonHeld = new boolean[3];
	private boolean running;
	private boolean paused2;
	private boolean networkMode;
	private byte phase;
	private byte p2Move;
	private byte lineHeight;
	private int screenWidth;
	private int clipHeight;
	private int clipHeight2;
	private int centerY;
	private long currentTime;
	private long elapsedMs;
	private long elapsedMs2;
	private int frameIndex;
	private int inputCode;
	private int hitPause;
	private boolean fightStarted;
	private char[] textBuffer = new char[72];
	private int frameSleep;
	private Menu[] fighters;
	private byte activeFighter;
	private byte inputA;
	private byte currentMusic;
	private byte cmdFire;
	private byte cmdJump;
	private boolean waitingForDelay;
	private long blinkStart;
	private int selectedIndex;
	private byte aiLevel;
	private Fighter player1 = new Fighter(this);
	private Fighter player2 = new Fighter(this);
	private InputFrame[] frames;
	private byte cmdPending;
	private byte slowMotion;
	private int offsetX;
	private int groundY;
	private long lastHitTime;
	private int baseY;
	private byte roundNumber;
	private int flags;
	private int cursorCol;
	private int menuPage;
	private long lastKeyTime;
	private int scaleNum;
	private int stageHeight;
	private int scaleDen;
	private int scrollOffset;
	private boolean introDone;
	private boolean transitionOpening;
	private int boxOffset;
	private int contentHeight;
	private boolean resetTiming;
	private boolean inGame;
	private int[] counts = new int[5];
	/**
	 * These five names run parallel to counts.
	 */
	private char[][] hiScoreNames = new char[5][4];
	private int score;
	private int bestScore;
	private int lifeBonus;
	private int timeBonus;
	private int submenuIndex;
	private Thread thread;
	private long lastHitTime2;
	private byte demoMode;
	private boolean commandQueued;
	private int frameCounter = 0;
	private boolean needsRedraw = true;
	private boolean attractTimeout;
	private int idleTicks;
	private long bonusTime;

	public final void run() {
		blinkStart = System.currentTimeMillis();
		try {
			// The loop runs while running is true, and any exception thrown inside it ends run.
			for(;running;){
				frameCounter++;
				if(!networkMode) {
					// Clearing the input here closes the newest command entry below without adding
					// a new one.
					if(inputCode == hitPause && inputCode == frameIndex)
					{
						inputCode = 0;
					}

					if(inputCode != hitPause)
						hitPause = 0;

					// Insert input command
					if(fightStarted && frameIndex != inputCode) {
						if(inputCode == 0 || frameIndex != 0) {
							// The newest entry's duration runs from its start time to the current
							// game time.
							frames[cmdPending].duration = (int)(currentTime - frames[cmdPending].time); // previous command duration
							if(player1.stance != 2)
								player1.specialFlag = false;
						}

					   if(inputCode >= 1 && inputCode <= 12) {
                            byte cmd = animCodes[inputCode - 1];
							if((cmd == 2 && player1.stance == 1)
									|| (cmd == 1 && player1.stance == 1)
							   )
							{
                                // In stance 1, a command of 1 or 2 first makes sure the newest
                                // entry is a command 3, adding one that starts at lastHitTime2 if
                                // needed, and brings its duration up to now.
                                if(frames[cmdPending].command != 3)
                                {
    								// frames is a four-entry ring; cmdPending wraps from 3 to 0
    								// and always points at the newest entry.
    								cmdPending = (byte)(cmdPending + 1 == 4 ? 0 : cmdPending + 1); // switch to the next command
                                    frames[cmdPending].command = 3;
                                    frames[cmdPending].time = lastHitTime2;
                                    frames[cmdPending].charged = false;
                                }
                                frames[cmdPending].duration = (int)(currentTime - frames[cmdPending].time);
							}

							cmdPending = (byte)(cmdPending + 1 == 4 ? 0 : cmdPending + 1);
							frames[cmdPending].command = animCodes[inputCode - 1];
							frames[cmdPending].time = currentTime;
							frames[cmdPending].charged = player1.stance == 2;
						   if(frames[cmdPending].command == 3)
							   lastHitTime2 = frames[cmdPending].time;

					   }
					}

					// Remembering this frame's input means a command is inserted only when the
					// input changes, not on every frame it is held.
					frameIndex = inputCode;

                    // Outside a fight the input is cleared every frame, except while key 3 or 6 is
                    // held in phase 1 with fighters[activeFighter].type 1, or once initialized
                    // with flags 48 or 49.
                    if(!fightStarted &&
                       !(phase == 1 && fighters[activeFighter].type == 1 && (isKeyHeld(3) || isKeyHeld(6))) &&
                       !(initialized && (flags == 48 || flags == 49) && (isKeyHeld(3) || isKeyHeld(6)) )
                       )
                        inputCode = 0;

					//-----------------------------------------------------------------
					// update current time
					//
					elapsedMs2 = System.currentTimeMillis() - bonusTime;
					// bonusTime follows the wall clock in full, while currentTime advances by at
					// most 150 ms a frame so a stall cannot jump game timers; after a 400 ms gap
					// bonusTime gains 400 and currentTime 150.
					bonusTime += elapsedMs2;
					if(elapsedMs2 > 150L)
						elapsedMs2 = 150L;
					currentTime += elapsedMs2;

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
						if(elapsedMs2 > 150L)
							elapsedMs = 150L;
						else
							elapsedMs = elapsedMs2;
						frameSleep = 20;
					}

					if (p2Move != 5) {
						processPhaseChange();
					} else if (phase == 0) {
						// shown when there is not enough memory
						if (isKeyHeld(20) || isKeyHeld(13) || isKeyHeld(18) || isKeyHeld(19)) {
							stop(true);
						}

						// p2Move is held at 5, so this message is redrawn every frame until key
						// 20, 13, 18 or 19 calls stop(true).
						p2Move = 5;
						setDrawColor(255, 255, 255, true);
						drawBox(0, 0, screenWidth, clipHeight2);

						if (graphics != null) {
							graphics.setColor(0, 0, 0);
							graphics.setClip(0, 0, screenWidth, clipHeight2);
							graphics.drawString("NOT", screenWidth / 2,
									clipHeight2 / 2 - 21, Graphics.HCENTER | Graphics.TOP);
							graphics.drawString("ENOUGH", screenWidth / 2,
									clipHeight2 / 2 - 6, Graphics.HCENTER | Graphics.TOP);
							graphics.drawString("MEMORY", screenWidth / 2,
									clipHeight2 / 2 + 9, Graphics.HCENTER | Graphics.TOP);
							graphics.drawChars(textBuffer, 0, 5, screenWidth / 2,
									clipHeight2 / 2 + 24, Graphics.HCENTER | Graphics.TOP);
						}
					} else {
						if(attractTimeout) {
							if(inGame) {
								inGame = false;
							} else {
								// The value 22 marks an empty music request; at most one queued
								// request is played per frame, with cmdFire first.
								if (cmdFire != 22) {
									playMusic(cmdFire);
									cmdFire = 22;
								} else if (cmdJump != 22) {
									playMusic(cmdJump);
									cmdJump = 22;
								} else if (currentMusic != 22) {
									playMusic(currentMusic);
								}
								if (!isMusicActive()) {
									if(fighters[2].items[2].value == 0) {
										if(phase == 1)
											playMusic((byte)1);
										else if(phase == 3)
											playMusic((byte)2);
										else if((flags & 0x80) != 0 && !paused2) {
											if(gameMode == 0)
												playMusic((byte)(5 + aiLevel));
											else if(gameMode == 1 || gameMode == 2 || gameMode == 3)
												playMusic((byte)21);
										}
									}
								} else if(inputA != 22) {
									if(paused2)
										stopMusic();
									else if(fighters[2].items[2].value != 0)
										stopMusic();
									else if((phase != 1 || activeFighter != 2) &&
											(flags == 31 || flags == 4103 || flags == 6154) &&
											bonusTime - blinkStart > 10000L)
										stopMusic();
								}
							}
						} else {
							idleTicks ++;
							// Music handling starts after 33 idle frames and then runs every
							// frame.
							if(idleTicks > 32) {
								attractTimeout = true;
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

							if(demoMode == 1 && !paused2)
								startTimer();

							if(paused2) {
								// Shifting these deadlines by each paused step keeps them from
								// expiring while the pause menu is open.
								deadlineTime += elapsedMs;
								bossSpawnTime += elapsedMs;
								setPendingSlots((byte)0, (byte)1);
							} else {
								setPendingSlots((byte)-1, (byte)2);
							}

							// Keys are ignored for 500 ms after blinkStart, so the press that
							// caused the last state change is not also read as a confirm.
							boolean keyPressed = (isKeyHeld(13) || isKeyHeld(18) || isKeyHeld(6)) && (bonusTime - blinkStart > 500L);
							boolean cancel = isKeyHeld(19);
							// Flag bit 0x4000 blocks the pause. Opening it clears cancel and
							// keyPressed so the same press does not also act on the pause menu
							// this frame.
							if(cancel && (flags & 0x4000) == 0 && !paused2) {
									paused2 = true;
									blinkStart = bonusTime;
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
								// In the yes/no dialog menuCursor wraps between 0 and 1. A choice
								// of 0 acts on frameCounter2: 0 returns to phase 1 with score
								// reset to bestScore, and 1 quits. A choice of 1, or cancel,
								// closes the dialog.
								if(paused2 && blinking) {
									if(keyPressed || cancel) {
										if(menuCursor == 1 || cancel) {
											blinking = false;
											handled = true;
											break menu;
										}
										if(menuCursor == 0) {
											if(frameCounter2 == 0) {
												// continue
											    paused2 = false;
												blinking = false;
												score = bestScore;
												activeFighter = 0;
												fighters[0].selection = 0;
												changeState((byte)1, 0x19);
												frameIndex = 0;
												inputCode = 0;
												handled = true;
												break menu;
											}

											if(frameCounter2 == 1)
											{
												midlet.quit();
												handled = true;
												break menu;
											}
										}
									} else { // toggle yes no
										if(isKeyHeld(9)) {
											menuCursor ++;
										} else if(isKeyHeld(3)) {
											menuCursor --;
										}
									}
									if(menuCursor < 0) {
										menuCursor = 1;
									}
									if(menuCursor > 1) {
										menuCursor = 0;
									}
									handled = true;
								} else if(paused2) { // pause menu
									if(keyPressed || cancel) {
										if(submenuIndex == 0 || cancel) { // resume
											resetNotes();
											paused2 = false;
											// Fighter timers move forward by the length of the
											// pause (bonusTime - blinkStart); pauseUntil values of
											// 0 and 1 are left alone, and only larger ones are
											// shifted.
											if(player1.pauseUntil > 1)
												player1.pauseUntil += bonusTime - blinkStart;
											if(player2.pauseUntil > 1)
												player2.pauseUntil += bonusTime - blinkStart;
											player1.stateStart += bonusTime - blinkStart;
											player2.stateStart += bonusTime - blinkStart;

											blinkStart = bonusTime;
											fightStarted = true;
											handled = true;
										} else {
											// Entry 1 cycles fighters[2].items[2].value through
											// 0..count-1, while entries 2 and 3 open the dialog
											// with frameCounter2 set to 0 or 1.
											if(submenuIndex == 1) {
												fighters[2].items[2].value ++;
												if(fighters[2].items[2].value >= fighters[2].items[2].count) {
													fighters[2].items[2].value = 0;
												}
											}
											if(submenuIndex == 2) {
												blinking = true;
												frameCounter2 = 0;
												handled = true;
											} else if(submenuIndex == 3) { // quit
												frameCounter2 = 1;
												blinking = true;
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
												fighters[2].items[2].value --;
												if(fighters[2].items[2].value < 0) {
													fighters[2].items[2].value = (byte)(fighters[2].items[2].count - 1);
												}
											}
										} else if(isKeyHeld(7)) { // right
											if(submenuIndex == 1) {
												fighters[2].items[2].value ++;
												if(fighters[2].items[2].value >= fighters[2].items[2].count)
													fighters[2].items[2].value = 0;
											}
										}
										handled = false;
									}
								} else {
									// actionPressed ends up true in mode 3 when, of the first 18
									// pressed entries, only 0, 11, 12 or 13 are set; in mode 2
									// when only 0, 1 or 2 of the first 11 are set; and in mode 1
									// when flipped reaches a positive maxRounds.
									actionPressed = false;
									if(gameMode == 3) {
										actionPressed = true;
										for(int i = 0; i < 18; i++) {
											if(comboMeter.pressed[i] &&
											   i != 0 &&
											   i != 11 &&
											   i != 12 &&
											   i != 13
											   )
												actionPressed = false;
										}
									} else if(gameMode == 2) {
										actionPressed = true;
										for(int i = 0; i < 11; i++) {
											if(comboMeter.pressed[i] &&
											   i != 0 &&
											   i != 1 &&
											   i != 2
											   )
												actionPressed = false;
										}
									} else if(gameMode == 1) {
										if(maxRounds > 0 && flipped == maxRounds)
											actionPressed = true;
									}

									switch(flags) {
									case 0x003:
										if(bonusTime - blinkStart > 3000L || keyPressed) {
											flags = 0x00C;
											blinkStart = bonusTime;
											if(gameMode != 0 && actionPressed)
												score2 += 30000;
										}
										break;
									case 0x005:
										if(bonusTime - blinkStart > 3000L || keyPressed) {
											flags	= 0x006;
											blinkStart = bonusTime;
										}
										break;
									case 0x006:
										if(gameMode == 0) {
											if(!gameOver) {
												if(bonusTime - blinkStart > 3000L || keyPressed) {
													if(menuPage == 0 && player1.health == 96) {
														flags = 0x00B;
														blinkStart = bonusTime;
														if(fighters[2].items[1].value == 0)
															timeBonus = (int)(lastKeyTime / 1000L * 100L);
														else
															timeBonus = 0;
														lifeBonus = 30000;
														score += timeBonus + lifeBonus;
														score = min(score, 9999999);
													} else if(menuPage == 0) {
														flags = 0x003;
														blinkStart = bonusTime;
														if(fighters[2].items[1].value == 0)
															timeBonus = (int)(lastKeyTime / 1000L * 100L);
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
														introDone = false;
														transitionOpening = false;
														if(player2.wins == 2)
															flags = 0x10E;
														else
															flags = 0x10F;
													}
												}
											} else if(bonusTime - blinkStart > 3000L || keyPressed) {
												if(menuPage != 0) {
													scrollOffset = 0;
													introDone = false;
													transitionOpening = false;
													flags = 0x10E;
												} else {
												   flags = 0x003;
												   blinkStart = bonusTime;
												}
											}
										} else if(bonusTime - blinkStart > 3000L || keyPressed) {
										   if(actionPressed) {
											   flags = 0x00B;
											   blinkStart = bonusTime;
										   } else {
											   flags = 0x003;
											   blinkStart = bonusTime;
										   }
										}

										// Progress is saved on leaving 0x006, except in game over,
										// when the next round follows with 0x10F, or when player1
										// won against character 11, the value of bossIndex.
										if(flags != 0x006 && !gameOver && flags != 0x10F && (menuPage != 0 || player2.character != 11)) {
											saveGame();
										}
										break;
									case 0x008:
										if(introDone) {
											flags = 0x080;
											blinkStart = bonusTime;
											if(gameMode == 0) {
											  setPendingMusic((byte)(5 + aiLevel));
											  break;
											}
											setPendingMusic((byte)21);
											break;
										}
										scrollOffset += countDelay(centerY, 1);
										break;
									case 0x00B:
										if(bonusTime - blinkStart > 3000L || keyPressed) {
											flags = 0x003;
											blinkStart = bonusTime;
										}
										break;
									case 0x00C:
										// bestTime keeps the lowest playTime of a finished game.
										if(playTime < bestTime && gameOver)
											bestTime = playTime;
										if(bonusTime - blinkStart <= 3000L && !keyPressed)
											break;
										if(!gameOver && player1.wins != 2 && player2.wins != 2 && (gameMode == 0 || lastKeyTime / 1000L != 0L)) {
											if(gameMode == 0) {
												flags = 0x10F;
												scrollOffset = 0;
												introDone = false;
												transitionOpening = false;
											}
										} else {
											flags = 0x10D;
											scrollOffset = 0;
											introDone = false;
											transitionOpening = false;
										}

										if(gameMode != 0) {
											if(lastKeyTime / 1000L == 0L)
											{
											   // A mode finished with no time left marks
											   // buttonHeld: mode 1 sets index 2, mode 2 index 1
											   // and mode 3 index 0. score2 is then added to score
											   // and kept as bestScore.
											   switch(gameMode)
											   {
											   case 1:
												   buttonHeld[2] = true;
												   break;
											   case 2:
												   buttonHeld[1] = true;
												   break;
											   case 3:
												   buttonHeld[0] = true;
												   break;
											   default:
												   break;
											   }
											   score += score2;
											   score = min(score, 9999999);
											   bestScore = score;
											   break;
											}
											// count the remaining time into the bonus
											score2 += 100;
											lastKeyTime -= 1000L;
											if(lastKeyTime / 1000L <= 0L) {
												// With blinkStart 2000 ms ahead, the 3000 ms test
												// holds the finished tally for 5 s unless a key is
												// pressed.
												blinkStart = bonusTime + 2000L;
												break;
											}
											// Backdating blinkStart by just over 3000 ms makes the
											// 3000 ms test above pass on the next frame, so one
											// second (100 points) is counted per frame; 12 seconds
											// left take 12 frames.
											blinkStart = bonusTime - 3001L;
										}
										break;
									case 0x080:
										if(bonusTime - blinkStart > 1500L)
										{
											flags = 0x084;
											blinkStart = bonusTime;
										}
										break;
									case 0x084:
										if(bonusTime - blinkStart > 1500L)
										{
											flags = 0x481;
										}
										break;
									case 0x10D:
									case 0x10E:
										if(gameMode == 0) {
											if(!introDone && !cancel) {
												scrollOffset += countDelay(centerY, 1);
												break;
											}
											flags = 0x1909;
											scrollOffset = 0;
											introDone = false;
											transitionOpening = true;
											needsRedraw = true;
											resetTiming = true;

											offsetX = (screenWidth - scaleNum) >> 1;
											if(menuPage == 0) {
												// The fighters start at a third and two thirds of
												// scaleDen, adjusted by their offsets; with scaleDen
												// 300 that is 100 and 200.
												player1.worldX = scaleDen / 3
														- fighterOffsets[player1.character][0] / 2;
												player2.worldX = scaleDen * 2 / 3
														- fighterOffsets[player2.character][0]
														+ bonusData[player2.character];
											} else {
												player1.worldX = scaleDen / 3 - bonusData[player1.character];
												player2.worldX = scaleDen * 2 / 3
														- fighterOffsets[player2.character][0] / 2;
											}

											// On screens narrower than 148 pixels one fighter is
											// placed at two or three fifths of scaleDen, and the
											// other at scaleDen itself.
											if (screenWidth < 148) {
												if (menuPage == 0) {
													player1.worldX = scaleDen * 2 / 5
															- fighterOffsets[player1.character][0] / 2;
													player2.worldX = scaleDen;
												} else {
													player1.worldX = scaleDen;
													player2.worldX = scaleDen * 3 / 5
															- fighterOffsets[player2.character][0] / 2;
												}
											}

											player1.altitude = 0;
											player2.altitude = 0;

											// Altitude is scaled by 90/65536 to pixels, so 0x8000
											// would raise a sprite 45 pixels above groundY +
											// stageHeight - 10.
											player1.screenY = groundY + stageHeight - 10
													- (player1.altitude * 90 >> 16);
											// worldX is mapped to screen x by scaleNum/scaleDen,
											// so a worldX of scaleDen lands at screen x scaleNum.
											player1.screenX = (player1.worldX * scaleNum / scaleDen);

											player2.screenY = groundY + stageHeight - 10
													- (player2.altitude * 90 >> 16);
											player2.screenX = (player2.worldX * scaleNum / scaleDen);

											// After this reset player1 must face 0 and player2
											// must face 1.
											if (player1.facing == 1)
												flipDirection(player1);
											if (player2.facing == 0)
												flipDirection(player2);

											setPendingMusic((byte) 4);
											break;
										}

										setPendingSlots((byte)-1, (byte)-1);

										if(!introDone && !cancel) {
											scrollOffset += countDelay(centerY, 1);
											break;
										}

										if(gameMode == 0)
											changeState((byte) 3, 0x116);
										else
											changeState((byte) 3, 0x133);
										handled = true;
										break menu;
									case 0x10F:
										if(!introDone && !cancel) {
											scrollOffset += countDelay(centerY, 1);
											break;
										}
										setPendingSlots((byte)-1, (byte)-1);
										graphics.setColor(0);
										graphics.fillRect(0, 0, screenWidth, clipHeight2);
										changeState((byte) 2, 0x190);
										handled = true;
										break menu;
									case 0x190:
										if(!introDone && !cancel) {
											scrollOffset += countDelay(centerY, 1);
											break;
										}
										flags = 0x080;
										blinkStart = bonusTime;
										break;
									case 0x481:
										// The round clock runs down only when
										// fighters[2].items[1].value is 0 or in any mode other
										// than 0, and it never goes below 0.
										if(fighters[2].items[1].value == 0 || gameMode != 0)
											lastKeyTime = max((int)(lastKeyTime - elapsedMs2), 0);
										playTime = (int)(playTime + elapsedMs2);
										// wait until the time runs out or a fighter is down
										if(player1.stance != 7 && player2.stance != 7 && (lastKeyTime != 0L || gameOver)
												&& (gameMode == 0 || !actionPressed || player1.stance != 0 && player1.stance != 1))
											break;
										if(gameMode == 0) {
											// menuPage now holds the round result: 0 means player1
											// is ahead on health, 1 means player2 is ahead, 3 is a
											// tie with both in stance 7, and 2 is any other tie.
											if(player1.health <= player2.health) {
												if(player1.health < player2.health)
													menuPage = 1;
												else if(player1.stance == 7 && player2.stance == 7)
													menuPage = 3;
												else
													menuPage = 2;
											} else {
												menuPage = 0;
											}
										} else {
											if(gameMode == 1 && player1.altitude > 0
													|| player1.stance != 0 && player1.stance != 1)
												break;
											menuPage = 0;
										}
										flags = 0x482;
										blinkStart = bonusTime;
										roundNumber++;
										player1.pauseUntil = 0L;
										player2.pauseUntil = 0L;
										break;
									case 0x482:
										if(gameMode == 0) {
											// wait until both fighters have settled
											if(player1.action != 30 && player2.action != 30 && lastKeyTime != 0L
													|| player1.knockback != 0 || player1.altitude > 1
													|| player1.animator.effect != 127 || player1.stun != 0
													|| player2.knockback != 0 || player2.altitude > 1
													|| player2.animator.effect != 127 || player2.stun != 0
													|| player1.action != 30 && player1.action != 0 && player1.action != 1 && player1.action != 5
													|| player2.action != 30 && player2.action != 0 && player2.action != 1 && player2.action != 5
													|| player1.stance != 0 && player1.stance != 1 && player1.stance != 7
													|| player2.stance != 0 && player2.stance != 1 && player2.stance != 7) {
												// While time remains, the wait for both fighters to
												// settle runs in slow motion, and slowMotion is
												// cleared once they have.
												if(lastKeyTime != 0L)
													slowMotion = 1;
												break;
											}
											if(menuPage == 0) {
												player1.wins++;
												setState(player1, (byte)48);
												if(player2.stance != 7)
													setState(player2, (byte)50);
											} else if(menuPage == 1) {
												player2.wins++;
												setState(player2, (byte)48);
												if(player1.stance != 7)
													setState(player1, (byte)50);
											} else if(menuPage == 2) {
												if(player1.stance != 0)
													setState(player1, (byte)10);
												if(player2.stance != 0)
													setState(player2, (byte)10);
											}
											slowMotion = 0;
											blinkStart = bonusTime;
											// With the clock at 0, the result passes through
											// 0x005, a 3 s hold, before reaching 0x006.
											if(lastKeyTime == 0L) {
												flags = 0x005;
												break;
											}
											flags = 0x006;
											break;
										}
										setState(player1, (byte)48);
										slowMotion = 0;
										blinkStart = bonusTime;
										flags = 0x006;
										break;
									case 0x1007:
										// This state waits at least 3 s, or for a key, and also
										// for the music to finish.
										if(bonusTime - blinkStart <= 3000L && !keyPressed || isMusicActive())
											break;
										flags = 0x008;
										blinkStart = bonusTime;
										scrollOffset = 0;
										introDone = false;
										transitionOpening = true;
										break;
									case 0x180A:
										// This state waits 5 s, or for a key, and for the music to
										// finish; cancel skips both waits.
										if((bonusTime - blinkStart <= 5000L && !keyPressed || isMusicActive()) && !cancel)
											break;
										flags = 0x1917;
										scrollOffset = 0;
										introDone = false;
										transitionOpening = false;
										break;
									case 0x1909:
										if(!introDone && !cancel) {
											scrollOffset += countDelay(centerY, 1);
											break;
										}
										flags = 0x180A;
										blinkStart = bonusTime;
										break;
									case 0x1917:
										if(!introDone && !cancel) {
											scrollOffset += countDelay(centerY, 1);
											break;
										}
										setPendingSlots((byte)-1, (byte)-1);
										graphics.setColor(0);
										graphics.fillRect(0, 0, screenWidth, clipHeight2);
										if(menuPage == 0 && !gameOver) {
											// counts is kept in descending order, and menuPage is
											// reused as the first place the score beats, or 5 if
											// none. With counts {900,800,700,600,500} and a score
											// of 750 it is 2; entries 2 and 3 move down and 500
											// drops out.
											if(rankOfScore() == 1) {
												if(score > counts[0])
													menuPage = 0;
												else if(score > counts[1])
													menuPage = 1;
												else if(score > counts[2])
													menuPage = 2;
												else if(score > counts[3])
													menuPage = 3;
												else if(score > counts[4])
													menuPage = 4;
												else
													menuPage = 5;
												// shift lower entries down to make room
												for(int i = 4; i > menuPage; --i) {
													counts[i] = counts[i - 1];
													System.arraycopy(hiScoreNames[i - 1], 0, hiScoreNames[i], 0, hiScoreNames[i - 1].length);
													for(int j = hiScoreNames[i - 1].length; j < hiScoreNames[i].length; ++j) {
														hiScoreNames[i][j] = 0;
													}
												}
												if(menuPage != 5)
													counts[menuPage] = score;
												// When fighters[2].items[0].value is 2 or more,
												// phase 2 with 0x879B runs before any name entry.
												if(fighters[2].items[0].value >= 2) {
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
													hiScoreNames[menuPage][0] = 'A';
													hiScoreNames[menuPage][1] = ' ';
													hiScoreNames[menuPage][2] = ' ';
													hiScoreNames[menuPage][3] = '\0';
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
										if(bonusTime - blinkStart <= 10000L && !keyPressed) {
											if(cancel) {
												changeState((byte)1, 0x19);
												handled = true;
												break menu;
											}
											break;
										}
										flags = 0x6923;
										scrollOffset = 0;
										introDone = false;
										transitionOpening = false;
										break;
									case 0x6921:
										if(introDone) {
											flags = 0x6822;
											blinkStart = bonusTime;
											break;
										}
										if(cancel) {
											changeState((byte)1, 0x19);
											handled = true;
											break menu;
										}
										scrollOffset += countDelay(centerY, 1);
										break;
									case 0x6923:
										if(!introDone && !cancel) {
											scrollOffset += countDelay(centerY, 1);
											break;
										}
										changeState((byte)1, 0x19);
										handled = true;
										break menu;
									case 0x879B:
										if(introDone) {
											flags = 0x879C;
											boxOffset = 0;
											contentHeight = 0;
											blinkStart = bonusTime;
						                    // From here lastKeyTime holds the time of the last box
						                    // step, not the round clock.
						                    lastKeyTime = bonusTime;
											break;
										}
										scrollOffset += countDelay(centerY, 1);
										break;
									case 0x879C:
										// After a first 3 s wait the box grows one step per 200 ms
										// or per key press, and it finishes once past
										// contentHeight + 4 * (lineHeight + 1); with lineHeight 12
										// and contentHeight 100 that means beyond 152.
										if(boxOffset > contentHeight + ((lineHeight + 1) << 2)) {
											if(menuPage == 5) {
												flags = 0xC79E;
												introDone = false;
												transitionOpening = false;
												updateScroll();
												resetFlags();
												saveGame();
												break;
											}
											flags = 0xC79D;
											fightStarted = false;
											selectedIndex = 0;
											blinkStart = bonusTime;
											hiScoreNames[menuPage][0] = 'A';
											hiScoreNames[menuPage][1] = ' ';
											hiScoreNames[menuPage][2] = ' ';
											hiScoreNames[menuPage][3] = '\0';
											break;
										}
										if(boxOffset == 0 && (bonusTime - blinkStart > 3000L || keyPressed)) {
											lastKeyTime = bonusTime;
											boxOffset ++;
											break;
										}
										if(boxOffset > 0 && (bonusTime - lastKeyTime > 200L || keyPressed)) {
											lastKeyTime = bonusTime;
											boxOffset ++;
										}
										break;
									case 0xC79D:
										// enter the name for the high score
										if(selectedIndex > 0)
											setPendingSlots((byte)0, (byte)1);
										else
											setPendingSlots((byte)0, (byte)-1);

										if(keyPressed) {
											if(selectedIndex == 3) {
												flags = 0xC79E;
												introDone = false;
												transitionOpening = false;
												updateScroll();
												resetFlags();
												saveGame();
											} else {
												selectedIndex = min(selectedIndex + 1, 3);
												if(hiScoreNames[menuPage][selectedIndex] == ' ')
													hiScoreNames[menuPage][selectedIndex] = 'A';
											}
										}
										// selectedIndex 3 means all three letters are set, and a
										// confirm there saves. Letters cycle from A to Z, and any
										// other char, such as a space, becomes A going up or Z
										// going down.
										if(selectedIndex < 3) {
											if(isKeyHeld(9)) {
												if(hiScoreNames[menuPage][selectedIndex] < 'Z' && hiScoreNames[menuPage][selectedIndex] >= 'A')
													hiScoreNames[menuPage][selectedIndex] ++;
												else
													hiScoreNames[menuPage][selectedIndex] = 'A';
											} else if(isKeyHeld(3)) {
												if(hiScoreNames[menuPage][selectedIndex] > 'A' && hiScoreNames[menuPage][selectedIndex] <= 'Z')
													hiScoreNames[menuPage][selectedIndex] --;
												else
													hiScoreNames[menuPage][selectedIndex] = 'Z';
											}
										}
										if(isKeyHeld(7)) {
											selectedIndex = min(selectedIndex + 1, 3);
											if(hiScoreNames[menuPage][selectedIndex] == ' ')
												hiScoreNames[menuPage][selectedIndex] = 'A';
										}
										if(isKeyHeld(5)) {
											selectedIndex = max(selectedIndex - 1, 0);
										}
										// Cancel blanks the letter at position 1 or 2 before
										// moving back, so position 0 always keeps a letter.
										if(cancel) {
											if(selectedIndex == 1 || selectedIndex == 2)
												hiScoreNames[menuPage][selectedIndex] = ' ';
											selectedIndex = max(selectedIndex - 1, 0);
										}
										break;
									case 0xC79E:
										setPendingSlots((byte)-1, (byte)-1);
										if(introDone) {
											changeState((byte) 4, 0x20);
											handled = true;
											break menu;
										}
										scrollOffset += countDelay(centerY, 1);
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
								if(((flags & 0x400) != 0) && lastHitTime == 0L && !paused2) {
									// A combo ends 650 ms after comboTimer. One of more than one
									// hit scores 500 per hit plus 15 per credit, so 3 hits and 40
									// credits give 2100.
									if(currentTime - comboTimer > 650L && comboCount > 1) {
										comboTimer = 0L;
										comboCount2 = comboCount;
										comboCount = 0;
										comboHits = credits;
										comboBonus = 500 * comboCount2 + 15 * comboHits;
										credits = 0;
										deadlineTime = currentTime;
										score += comboBonus;
									} else if(currentTime - comboTimer > 650L) {
										comboCount = 0;
										credits = 0;
									}

									updateFacing(player1, true);
									if(gameMode == 0)
										updateFacing(player2, true);
									updateFighter2(player1);
									if(gameMode == 0)
										updateFighter2(player2);
									updateFighter(player1);
									if(gameMode == 0) {
										updateFighter(player2);

										// push overlapping fighters apart
										{
											Fighter fighter = player1;
											Fighter fighter2 = player2;
											int collide;

									        // Fighters are pushed apart only when neither is in
									        // stance 7 and their altitudes differ by less than
									        // 0x8000; if either is in stance 1, the difference
									        // must be below 0x4000 and both must be
									        // crouchPushable.
									        if((flags & 0x200) == 0 &&
											   fighter.pushable &&
											   fighter2.pushable &&
											   fighter.stance != 7 && fighter2.stance != 7 &&
											   abs(fighter.altitude - fighter2.altitude) < 0x8000 &&
											   (fighter.stance != 1 && fighter2.stance != 1 || abs(fighter.altitude - fighter2.altitude) < 0x4000 && fighter.crouchPushable && fighter2.crouchPushable) &&
											   (collide = -getPlayerGap()) > 0
											   ) {
												// Each fighter moves half the overlap plus one, so
												// together they cover at least the full overlap; an
												// overlap of 7 gives 4 each, 8 in all.
												int push = (collide >> 1) + 1;
												if(fighter.cornered) {
													fighter.worldX -= push;
													fighter2.worldX += push;
												} else {
													if(!fighter2.cornered && fighter.facing == 0) {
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
									clampSpriteY(player1);
									if(gameMode == 0)
									  clampSpriteY(player2);
									updateSpritePosition(player1);
									if(gameMode == 0) {
										updateSpritePosition(player2);
										resolveHit(player1, player2);
										resolveThrow(player1, player2);
										resolveThrow(player2, player1);
										resolveClinch(player1, player2);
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

								paintStatus();
								blitBuffer();

								drawFrame(player1);
								if(gameMode == 0) {
									drawFrame(player2);
									// The fighter drawn second ends up on top. player2 goes on top
									// when it is not inFront and player1 is inFront or in action
									// 27, 29, 30 or 44.
									boolean behind;
									if(!player2.inFront)
									{
										behind =
											player1.inFront ||
											player1.action == 27 ||
											player1.action == 29 ||
											player1.action == 44 ||
											player1.action == 30;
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
										trySpecialMove();
										drawAltPlayerParts();
									} else
									if(gameMode == 2) {
										checkPartHits();
										drawPlayerParts();
									} else
									if(gameMode == 1)
									{
										// Mode 1 spawns a projectile at most every 1500 ms, and
										// only while flags is 0x481 with more than 13 s left.
										if((lastKeyTime / 1000L) > 13L && currentTime - lastEffectTime > 1500L && flags == 0x481)
											spawnProjectile();
										checkProjectileHits(player1);
										drawEnemies();
									}
									updateAndDraw(player1);
									drawEffects();
								}
								updateFighter3(player1);
								if(gameMode == 0)
								  updateFighter3(player2);

			                    resetViewport();

								if((flags & 0x100) != 0) {
									updateViewport(false);
								}
								paintPendingSlots();

								resetViewport();

								paintMenu();
							}
						} else if(phase == 1) {
							updateMenu();
						} else if(phase == 3) {
							updateAttract();
						} else if(phase == 4) {
							updateState();
						} else if(phase == 6) {
							updateState2();
						}

						if(paused2 && demoMode != 1) {
							if(blinking)
								drawMenuItem(8);
							else
							    drawMenuItem(0);
						}

						if(isDelayElapsed())
							waitingForDelay = false;
					}

					if(demoMode == 1)
						drawMenuItem(7);

					paintOverlay();
					flushGraphics();
					if(frameCounter % 25 == 0)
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
		} catch(Exception ex55) {
		}
	}

	/**
	 * Requests a move to nextPhase. Because p2Move is no longer 5, run() calls processPhaseChange
	 * on the next frame. flagBits is kept in cursorCol, and the method always returns true.
	 */
	private boolean changeState(byte nextPhase, int flagBits) {
      commandQueued = false;

      // Pending slots are cleared except when leaving phase 4.
      if(phase != 4) {
          setPendingSlots((byte)-1, (byte)-1);
      }

	  if(nextPhase == 3 || nextPhase == 1 || nextPhase == 2 || nextPhase == 6)
      {
          drawMessageBox(0);
      }
	  // Entering phase 3 after game over sets player1's character to -1.
	  if(nextPhase == 3 && gameOver)
		  player1.character = -1;

      // Music keeps playing only when bit 0x2000 is set in the new flagBits or in the current
      // flags.
      if((flagBits & 0x2000) == 0 && (flags & 0x2000) == 0)
          stopMusic();

      p2Move = nextPhase;
      cursorCol = flagBits;
      return true;
  }

}
