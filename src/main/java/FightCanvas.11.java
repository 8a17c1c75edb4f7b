import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {

	/* defines */
	// version
	private static String version = "v1.0.1";
	
	// immutable assets
	private static boolean initialized = false;

	private static short[][] effectTable;

	private static short[] colOffsets = { 0, 5, 6, 7 };

	private static short[] bonusOrder = { 8, 9 };

	private static short[] cornerTiles = { 10, 11 };

	private static short[] Input = { 7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2 };

	private static short[][] frameTable;

	private static short[][] hitboxTable;

	private static int[][] animPairs = 
	{ { 1, 0 }, { 1, 1 }, { 2, 0 }, { 2, 1 }, { 3, 0 }, { 3, 1 }, { 4, 0 },
			{ 4, 1 }, { 0, 1 }, { 5, 1 }, { 0, 2 }, { 5, 2 }, { 4, 2 }, { 1, 2 },
			{ 2, 2 }, { 3, 2 } };

	private static byte[] charHeight = 
	{ 5, 8, 7 };

	private static byte[] charModes = 
	{ 0, 1, 1 };

	private static short[] defaultKeys = 
	{ 0, 0, 13 };

	private static short[][] moveTable = 
	{ { 140, 6 }, { 48, 2 }, { 120, 0 }, { 144, 27 }, { 6, 37 }, { 92, 0 },
			{ 24, 26 }, { 78, 31 }, { 6, 0 }, { 60, 42 }, { 101, 26 }, { 101, 26 },
			{ 72, 11 }, { 6, 17 }, { 122, 42 }, { 44, 21 } };

	private static byte[][] frameData;

	private static short[][] frameOffsets;

	private static byte[][] audioChunks;

	private static int[][] animTimes;

	private static int[][] animationTable;

	private static short[][][] frameData2;

	private static short[] damageScale;

	private static short[] aiThresholds;

	/* instance variables */
	private int flipped;
	
	private long bossSpawnTime;

	private long comboTimer;

	private int comboHits;

	private int comboCount2;

	private boolean comboActive;

	private boolean paused2;

	private int clipHeight2;

	// Current time in millis
	private long currentTime;

	private long elapsedMs;

	private Slot[] fighters;

	private byte cmdFire;

	private byte cmdJump;

	private byte aiLevel;

	private Fighter player1 = new Fighter(this);

	private byte cmdPending;

	private byte inputMask;

	private int cameraX;

	private int groundY;

	private long lastHitTime;

	private byte cpuDelay;

	private int flags;

	private int stageHeight;

	// Game score
	private int score;

	// Draw the ground sprite below the fighter, sized to the span of its current boxes
	private void drawFrame(Fighter fighter) {
		// Flag 0x2000 hides all fighters. Flag 0x200 hides every fighter except the player.
		if ((flags & 0x2000) != 0)
			return;
		if ((flags & 0x200) != 0 && !fighter.player)
			return;
		byte frameIndex = fighter.state;
		if (fighter.state == 14 && fighter.anim == 39)
			return;
		short frameNo = fighter.animFrames[fighter.anim][fighter.frame];
		int drawX = cameraX + fighter.x; // screen x of left sprite corner
		if (fighter.anim != 0 && !fighter.fireHit && !fighter.thrown
				&& !fighter.jumpHit && !fighter.lowHit) {
			// These sentinels make the first box set both bounds. With no boxes, span becomes
			// -2^31 (no overflow), so the fighter's own state row is used with offset 0.
			int minY = 1073741824;
			int maxY = -1073741824;
			for (int j = 0; j < fighter.boxIndices[frameNo][4]; j++) {
				short box = fighter.boxIndices[frameNo][j];
				short boxY;
				if ((boxY = fighter.boxes[box][4]) < minY)
					minY = boxY;
				int boxBottom;
				if ((boxBottom = boxY + fighter.boxes[box][2]) > maxY)
					maxY = boxBottom;
			}
			int span;
			// The vertical span of the boxes picks a row of frameData. Wider spans pick rows 8, 3,
			// 4, 5, 9 and finally 2.
			if ((span = maxY - minY) < 0)
				frameIndex = fighter.state;
			else if (span < 47)
				frameIndex = 0;
			else if (span < 49)
				frameIndex = 8;
			else if (span < 55)
				frameIndex = 3;
			else if (span < 60)
				frameIndex = 4;
			else if (span < 62)
				frameIndex = 5;
			else if (span < 63)
				frameIndex = 9;
			else
				frameIndex = 2;
			int offsetX;
			if (span < 0)
				offsetX = 0;
			else
				offsetX = span - frameData[frameIndex][2] >> 1;
			if (fighter.facing == 0)
				drawX = cameraX + fighter.x + minY + offsetX;
			else
				drawX = cameraX + fighter.x + frameData[fighter.state][2] - maxY + offsetX;
		}
		if (fighter.facing == 0)
			drawSprite(12, drawX, groundY + stageHeight - 10 - frameData[frameIndex][3], frameData[frameIndex][2], frameData[frameIndex][3], 
				frameData[frameIndex][0], frameData[frameIndex][1], 0);
		else
			drawSprite(12, drawX, groundY + stageHeight - 10 - frameData[frameIndex][7], frameData[frameIndex][6], frameData[frameIndex][7], 
				frameData[frameIndex][4], frameData[frameIndex][5], 0);
	}

	private void updateAndDraw(Fighter fighter) {
		int animIndex = 0;
		// drawY is reset before the early returns so it never keeps a stale value when the fighter
		// is hidden.
		fighter.drawY = fighter.y;
		if ((flags & 0x2000) != 0)
			return;
		if ((flags & 0x200) != 0 && !fighter.player)
			return;
		if (!fighter.fireHit && !fighter.jumpHit && !fighter.lowHit && !fighter.thrown) {
			short scale = fighter.animFrames[fighter.anim][6];
			int damage = fighter.animFrames[fighter.anim][7] * 100;
			short actionType = fighter.animFrames[fighter.anim][5];
			short frameNo = fighter.animFrames[fighter.anim][fighter.frame];
			for (int j = 0; j < fighter.boxIndices[frameNo][4]; j++) {
				short box = fighter.boxIndices[frameNo][j];
				short boxType;
				// Box types 6, 10 and 11 are neither drawn nor counted in drawY. drawY ends as the
				// highest top edge of the drawn boxes.
				if ((boxType = fighter.boxes[box][6]) != 6 && boxType != 10 && boxType != 11) {
					fighter.drawY = min(fighter.y
						- fighter.boxes[box][3] + fighter.boxes[box][5],
					 fighter.drawY);
					if (boxType == 12 || boxType == 13 || boxType == 14) {
						if (fighter.facing == 0)
							drawSprite(15 + fighter.index, cameraX + fighter.x
								+ fighter.boxes[box][4], fighter.y
								- fighter.boxes[box][3]
								+ fighter.boxes[box][5],
								fighter.boxes[box][2], fighter.boxes[box][3],
								fighter.boxes[box][0], fighter.boxes[box][1],
								0);
						else
							drawSprite(15 + fighter.index, cameraX + fighter.x
								- fighter.boxes[box][4]
								+ frameData[fighter.state][2]
								- fighter.boxes[box][2], fighter.y
								- fighter.boxes[box][3]
								+ fighter.boxes[box][5],
								fighter.boxes[box][2], fighter.boxes[box][3],
								fighter.boxes[box][0], fighter.boxes[box][1],
								1);
					} else if (boxType == 15) {
						if (fighter.facing == 0)
							drawSprite(9 + fighter.index, cameraX + fighter.x
								+ fighter.boxes[box][4], fighter.y
								- fighter.boxes[box][3]
								+ fighter.boxes[box][5],
								fighter.boxes[box][2], fighter.boxes[box][3],
								fighter.boxes[box][0], fighter.boxes[box][1],
								0);
						else
							drawSprite(9 + fighter.index, cameraX + fighter.x
								- fighter.boxes[box][4]
								+ frameData[fighter.state][2]
								- fighter.boxes[box][2], fighter.y
								- fighter.boxes[box][3]
								+ fighter.boxes[box][5],
								fighter.boxes[box][2], fighter.boxes[box][3],
								fighter.boxes[box][0], fighter.boxes[box][1],
								1);
					} else if (fighter.facing == 0)
						drawSprite(7 + fighter.index, cameraX + fighter.x
							+ fighter.boxes[box][4], fighter.y
							- fighter.boxes[box][3] + fighter.boxes[box][5],
							fighter.boxes[box][2], fighter.boxes[box][3],
							fighter.boxes[box][0], fighter.boxes[box][1], 0);
					else
						drawSprite(7 + fighter.index, cameraX + fighter.x
							- fighter.boxes[box][4]
							+ frameData[fighter.state][2]
							- fighter.boxes[box][2], fighter.y
							- fighter.boxes[box][3] + fighter.boxes[box][5],
							fighter.boxes[box][2], fighter.boxes[box][3],
							fighter.boxes[box][0], fighter.boxes[box][1], 1);
				}
			}
			// The animation does not advance when its rate is 0, after lastHitTime is set, or
			// while paused2 is set.
			if (damage == 0)
				return;
			if (lastHitTime != 0L)
				return;
			if (paused2)
				return;
			// Phase 0 plays forward and phase 1 backward. Action type 0 loops, 1 ping-pongs, and 3
			// switches to the animation in column 4, taking the mode from column 3 unless it is
			// 255.
			if (fighter.phase == 0) {
				if (fighter.mode == 4 && fighter.counter != 0
						&& (fighter.state != 13 || fighter.anim != 38))
					fighter.progress = (int) (fighter.progress + (damage
							* elapsedMs >> 6));
				else
					fighter.progress += scaleDamage(damage, scale);
				if (fighter.progress >= 65534) {
					if (actionType == 0) {
						if (!fighter.player && fighter.canRecover && fighter.mode != 4) {
							if (fighter.mode == 1) {
								setState(fighter, (byte) 5);
								if (!isKeyMapped(fighter.input))
									fighter.canRecover = false;
							} else if (fighter.mode == 2)
								setState(fighter, (byte) 20);
							else {
								// setState returns false when anim 0 is already playing, so the
								// loop is restarted by hand here.
								if (!setState(fighter, (byte) 0)) {
									fighter.progress = 0;
									fighter.hitCount++;
									fighter.dirty = true;
								}
								if (!isKeyMapped(fighter.input))
									fighter.canRecover = false;
							}
						} else if (fighter.player && fighter.canRecover && fighter.mode != 4) {
							if (fighter.mode == 1) {
								setState(fighter, (byte) 5);
								fighter.canRecover = false;
							} else if (fighter.mode == 2)
								setState(fighter, (byte) 20);
							else {
								setState(fighter, (byte) 0);
								fighter.canRecover = false;
							}
						} else {
							// Subtracting instead of zeroing keeps the overshoot, so looping stays
							// in step.
							fighter.progress -= 65534;
							fighter.hitCount++;
							fighter.dirty = true;
							fighter.stunned = false;
						}
					} else if (actionType == 1) {
						fighter.phase = 1;
						// This switches to the reverse phase near the end of the animation. With
						// scale 6, (10922 - 1) * 5 = 54605, which maps to frame 4.
						fighter.progress = (65536 / scale - 1) * (scale - 1);
					} else if (actionType == 3) {
						if (fighter.animFrames[fighter.anim][3] != 255)
							fighter.mode = (byte) fighter.animFrames[fighter.anim][3];
						setState(fighter, (byte) fighter.animFrames[fighter.anim][4]);
					}
				}
			} else if (fighter.phase == 1) {
				if (fighter.mode == 4 && fighter.counter != 0)
					fighter.progress = (int) (fighter.progress - (damage * elapsedMs >> 6));
				else
					fighter.progress -= scaleDamage(damage, scale);
				if (fighter.progress <= 0) {
					if (actionType == 0) {
						fighter.progress = 65534;
						fighter.hitCount++;
					} else if (actionType == 1) {
						if (!fighter.player && fighter.canRecover && fighter.mode != 4) {
							if (fighter.mode == 1) {
								setState(fighter, (byte) 5);
								if (!isKeyMapped(fighter.input))
									fighter.canRecover = false;
							} else if (fighter.mode == 2)
								setState(fighter, (byte) 20);
							else {
								if (!setState(fighter, (byte) 0)) {
									fighter.phase = 0;
									// This restarts the forward phase one step into the animation.
									// With scale 6, 10923 * 6 >> 16 = 1, so the next frame is
									// frame 1.
									fighter.progress = 65536 / scale + 1;
									fighter.hitCount++;
								}
								if (!isKeyMapped(fighter.input))
									fighter.canRecover = false;
							}
						} else if (fighter.player && fighter.canRecover && fighter.mode != 4) {
							if (fighter.mode == 1) {
								setState(fighter, (byte) 5);
								fighter.canRecover = false;
							} else if (fighter.mode == 2)
								setState(fighter, (byte) 20);
							else {
								if (!setState(fighter, (byte) 0)) {
									fighter.phase = 0;
									fighter.progress = 65536 / scale + 1;
									fighter.hitCount++;
								}
								fighter.canRecover = false;
							}
						} else {
							fighter.phase = 0;
							fighter.progress = 65536 / scale + 1;
							fighter.hitCount++;
							fighter.stunned = false;
						}
					} else if (actionType == 3) {
						if (fighter.animFrames[fighter.anim][3] != 255)
							fighter.mode = (byte) fighter.animFrames[fighter.anim][3];
						setState(fighter, (byte) fighter.animFrames[fighter.anim][4]);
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
			fighter.frame = fighter.progress * scale >> 16;
			return;
		}
		// Hit-reaction animations come from frameData2 and use the opponent's sprite index and
		// flip.
		int drawBase = 9;

		if (fighter.fireHit)
			animIndex = 14;
		else if (fighter.jumpHit)
			animIndex = 13;
		else if (fighter.lowHit)
			animIndex = 17;
		else if (fighter.thrown) {
			animIndex = 25;
			drawBase = 15;
		}

		fighter.drawY = fighter.y - frameData2[animIndex][fighter.frame][3] + frameData2[animIndex][fighter.frame][5];

		if (fighter.opponent.flipped == 0)
			drawSprite(drawBase + fighter.opponent.index, cameraX + fighter.x
					+ frameData2[animIndex][fighter.frame][4], fighter.drawY, frameData2[animIndex][fighter.frame][2], frameData2[animIndex][fighter.frame][3], 
					frameData2[animIndex][fighter.frame][0], frameData2[animIndex][fighter.frame][1], 0);
		else
			drawSprite(drawBase + fighter.opponent.index, cameraX + fighter.x
					+ frameData2[animIndex][fighter.frame][6], fighter.drawY, frameData2[animIndex][fighter.frame][2], frameData2[animIndex][fighter.frame][3], 
					frameData2[animIndex][fighter.frame][0], frameData2[animIndex][fighter.frame][1], 1);
		byte speed = (byte) animationTable[animIndex][0];
		int rate = animationTable[animIndex][1];
		fighter.progress += scaleDamage(rate, speed);
		// Reaction animations loop back to frame 0 instead of holding on the last frame.
		if (fighter.progress >= 65534) {
			fighter.frame = 0;
			fighter.progress = 0;
		} else
			fighter.frame = fighter.progress * speed >> 16;
	}

	// Change animation of fighter; false if it already plays it
	private static boolean setState(Fighter fighter, byte newAnim) {
		if (fighter.anim == newAnim)
			return false;
		fighter.anim = newAnim;
		fighter.phase = 0;
		fighter.frame = 0;
		fighter.progress = 0;
		fighter.hitCount = 0;
		fighter.dirty = true;
		// fighter.anim already equals newAnim here, so only state 4 with anim 42 keeps its mode.
		if (fighter.animFrames[newAnim][5] == 3 && (fighter.state != 4 || fighter.anim != 42))
			fighter.mode = 3;
		if (fighter.player && fighter.mode != 2)
			fighter.canRecover = false;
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
		moveCode[0] = fighter.animFrames[fighter.anim][8]; // move code of the current animation
		if (moveCode[0] == 0)
			return;
		if (fighter.noHit)
			return;
		if (fighter.locked)
			return;
		if (fighter.stunned)
			return;
		if (isAirborne(fighter)) {
			if (fighter.state == 7 && fighter.animFrames[fighter.anim][6] == fighter.frame + 1)
				return;
			if (fighter.phase == 1)
				return;
		}
		// With control 2, the defender is switched into anim 7 or 6 according to its mode before
		// the boxes are tested.
		if (other.control == 2) {
			if (other.player && (fighter.mode == 1 || moveCode[0] > 200 && moveCode[0] < 300))
				other.mode = 1;
			if (other.mode == 0 || other.mode == 5 && other.anim == 27) {
				setState(other, (byte) 7);
				other.counter = 0;
			} else if (other.mode == 1 || other.mode == 5 && other.anim == 28) {
				setState(other, (byte) 6);
				other.counter = 0;
			}
		}
		short frameNo = fighter.animFrames[fighter.anim][fighter.frame];
		short otherFrame = other.animFrames[other.anim][other.frame];
		for (int j = 0; j < fighter.boxIndices[frameNo][4]; j++) {
			short box = fighter.boxIndices[frameNo][j];
			if ((boxType = fighter.boxes[box][6]) == 1 || boxType == 4 
					|| boxType == 7 || boxType == 8 || boxType == 9 
					|| boxType == 11 || boxType == 12 || boxType == 14) { // fighter collision box type
				for (int k = 0; k < other.boxIndices[otherFrame][4]; k++) {
					short otherBox = other.boxIndices[otherFrame][k]; 
					if (other.boxes[otherBox][6] != 3) { // opponent collision box type
						short boxW = fighter.boxes[box][2];
						short boxH = fighter.boxes[box][3];
						short otherBoxW = other.boxes[otherBox][2];
						short otherBoxH = other.boxes[otherBox][3];
						int bx;
						int by;
						if (fighter.facing == 0) {
							bx = fighter.x + fighter.boxes[box][4];
							by = fighter.y - fighter.boxes[box][3] + fighter.boxes[box][5];
						} else {
							bx = fighter.x - fighter.boxes[box][4] + frameData[fighter.state][2] - fighter.boxes[box][2];
							by = fighter.y - fighter.boxes[box][3] + fighter.boxes[box][5];
						}
						int ox;
						int oy;
						if (other.facing == 0) {
							ox = other.x + other.boxes[otherBox][4];
							oy = other.y - other.boxes[otherBox][3] + other.boxes[otherBox][5];
						} else {
							ox = other.x - other.boxes[otherBox][4] + frameData[other.state][2] - other.boxes[otherBox][2];
							oy = other.y - other.boxes[otherBox][3] + other.boxes[otherBox][5];
						}
						if (rectsOverlap(bx, by, boxW, boxH, ox, oy, otherBoxW, otherBoxH)) {
							// This is the defender box edge nearest the attacker's side, depending
							// on which way the defender faces.
							hitX[0] = ox + (other.facing == 0 ? otherBoxW : 0);
							hitY[0] = by + (fighter.boxes[box][3] >> 1);
							if (other.boxes[otherBox][6] != 2 && other.boxes[otherBox][6] != 10) {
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
			} else if (isGrounded(fighter)) {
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
		other.comboActive = false;
		// After a connect, the attacker cannot hit again until noHit, locked or stunned is
		// cleared. setState clears locked on anims 0 and 5.
		if (fighter.mode == 2)
			fighter.noHit = true;
		else if (fighter.mode == 0 || fighter.mode == 1)
			fighter.locked = true;
		else
			fighter.stunned = true;
		if (fighter.state == 7 && (fighter.anim == 36 || fighter.anim == 40))
			fighter.noHit = true;
		if (moveCode[0] > 400 && moveCode[0] < 500) {
			switch (fighter.state) {
			default:
				break;
			case 4:
				other.jumpHit = true;
				return;
			case 11:
				other.lowHit = true;
				break;
			}
		}
	}

	// Apply a hit result to the fighter's energy and update score and combo counters
	private void awardPoints(Fighter fighter, short p) {
		int points = 0;
		// Points are only awarded when flags is exactly 1153.
		if (flags != 1153)
			return;
		if (fighter.player && p > 0) {
			if (p < 10)
				score += 100;
			else if (p < 12)
				score += 200;
			else if (p < 14)
				score += 300;
			else if (p < 16)
				score += 400;
			else if (p < 18)
				score += 500;
			else
				score += 1000;
			// The score is capped at 9,999,999.
			score = min(score, 9999999);
		}
		if (p > 0)
			points = p;
		else if (p == -2)
			points = 4;
		else if (p == -1) { // block
			fighter.pendingPoints = 0;
			return;
		}
		if (!fighter.player)
			points = points * damageScale[fighters[2].frames[0].index] / 256;
		fighter.score += points;
		fighter.energy -= points;
		// A second score within 2000 ms of lastScoreTime clears the pending total first.
		if (currentTime - fighter.lastScoreTime < 2000L) {
			fighter.pendingPoints = 0;
			fighter.lastScoreTime = 0L;
		}
		// Hits above 2 landing within 1500 ms of the previous one add to the running combo total.
		if (p > 2 && currentTime - fighter.lastComboTime <= 1500L)
			fighter.pendingPoints += p; // combo
		else
			fighter.pendingPoints = p; // normal
		fighter.lastComboTime = currentTime;
		// The overshoot below zero is taken back from score, so score counts only energy actually
		// removed. Energy 3 hit for 10 gives a score of +3.
		if (fighter.energy < 0) {
			fighter.score += fighter.energy;
			fighter.energy = 0;
		}
		if (fighter.player && p != -2) {
			comboTimer = currentTime;
			if (comboActive) {
				comboCount2++;
				comboHits += p;
			}
			// The 3000 bonus is granted once, at energy exactly 96, because bossSpawnTime is then
			// non-zero.
			if (player1.energy == 96 && bossSpawnTime == 0L) {
				score += 3000;
				bossSpawnTime = currentTime;
			}
		}
	}
}
