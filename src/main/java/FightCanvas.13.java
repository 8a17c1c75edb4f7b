import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game fight engine.
 */
public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {

    private static String version = "v1.0.1";
    private static boolean initialized = false;
    private Fighter player1 = new Fighter(this);
    private Fighter player2 = new Fighter(this);
    private boolean paused2;
    private int clipHeight2;

    // ── Round / match state ───────────────────────────────────────────────────
    private int flags;
    private int score2;
    private boolean running;
    private int scaleNum;
    private int scaleDen;

    // ── Combo / meter ─────────────────────────────────────────────────────────
    private Combo comboMeter;

    private long currentTime;
    /** Horizontal camera offset used when placing hit effects. */
    private int cameraX;
    private long lastHitTime;
    private int[] hitDamage = new int[1];
    private int[] heightOut = new int[1];
    private int[] pushX = new int[1];
    private int[] pushY = new int[1];
    private int[] damageOut = new int[1];
    private int[] delayOut = new int[1];
    private int[] indexOut = new int[1];
    private int[] countOut = new int[1];

    private byte[] candidates = new byte[30];

    private static short[] attackPattern = {1, 2, 3, 4};
    private static short[] colOffsets = {0, 5, 6, 7};
    private static short[] bonusOrder = {8, 9};
    private static short[] cornerTiles = {10, 11};

    private static short[] Input = {7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2};
    private static short[][] groupTable;

    private static short[] blockIndices = {0, 1, 2};
    private static short[][] hitboxTable;
    private static short[] blockSeq = {11, 12, 13};

    private static String[] characterNames = {"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison", "cammy", "thawk", "long", "dj"};
    private static int[][] animPairs = {{1, 0}, {1, 1}, {2, 0}, {2, 1}, {3, 0}, {3, 1}, {4, 0}, {4, 1}, {0, 1}, {5, 1}, {0, 2}, {5, 2}, {4, 2}, {1, 2}, {2, 2}, {3, 2}};
    private static byte[] soundIds = {5, 8, 7};
    private static byte[] charModes = {0, 1, 1};
    private static byte[][] frameTable;
    private static int[] valueTable;
    private static int[][] animationTable;
    private static short[][][] frameData2;
    private static short[] indexTable;

    // Hits that land on the opponent's zones fill the combo meter bars.
    private void trySpecialMove() {
        if ((flags & 0x400) == 0 || lastHitTime != 0L || paused2) {
            return;
        }
        if (player1.spawned) {
            return;
        } else {
            int box = 0;
            int barFilled = 0;
            short frameSet = player1.moveSeqs[player1.anim][player1.frame];
            short frameInfo = player1.moveSeqs[player1.anim][8];
            int power = frameInfo % 100;

            // The loop runs one slot past the box count. That extra slot stands for the fighter's
            // active move data (data.moveIdx) instead of a frame box, and it must also pass the
            // checks below.
            for (int slot = 0; slot < player1.moveLists[frameSet][4] + 1; ++slot) {
                if (slot == player1.moveLists[frameSet][4]) {
                    if ((flags & 0x200) != 0) {
                        return;
                    }

                    if (player1.data.frameIdx == 127) {
                        return;
                    }

                    // Besides bit 0x400, which was checked on entry, the extra slot needs flags to
                    // equal exactly 1153.
                    if (flags != 1153) {
                        return;
                    }

                    if (abs(player1.data.dirAngle - player2.angle) > 32768) {
                        return;
                    }
                } else {
                    box = player1.moveLists[frameSet][slot];
                    short boxType = player1.moveData[box][6];
                    // Only boxes of these types can fill the meter. Every other box type is
                    // skipped for this slot.
                    if (boxType != 1 && boxType != 4 && boxType != 7 && boxType != 8 && boxType != 9 && boxType != 11 && boxType != 12 && boxType != 14) {
                        continue;
                    }
                }

                for (int zone = 0; zone < 18; ++zone) {
                    if (comboMeter.enabled[zone] && zone != 0 && zone != 11 && zone != 12 && zone != 13) {
                        int hitW = player1.moveData[box][2];
                        short hitH = player1.moveData[box][3];
                        short zoneW = hitboxTable[zone][2];
                        short zoneH = hitboxTable[zone][3];
                        int hitX;
                        int hitY;
                        if (slot == player1.moveLists[frameSet][4]) {
                            int movePower = animationTable[player1.data.moveIdx][2];
                            if (movePower == 0) {
                                return;
                            }

                            // For the extra slot, the move's own power replaces the frame's power.
                            // For example, 315 % 100 gives 15.
                            power = movePower % 100;
                            hitY = player1.data.baseY + frameData2[player1.data.moveIdx][player1.data.frameIdx][5];
                            hitH = frameData2[player1.data.moveIdx][player1.data.frameIdx][3];
                            if (player1.data.moveIdx != 7) {
                                int centerX = player1.data.side == 0 ? frameData2[player1.data.moveIdx][player1.data.frameIdx][4] : frameData2[player1.data.moveIdx][player1.data.frameIdx][6];
                                centerX += player1.data.baseX;
                                centerX += frameData2[player1.data.moveIdx][player1.data.frameIdx][2] / 2;
                                // The hit rectangle spans from baseZ to the horizontal centre of
                                // the frame, on whichever side that centre lies. For example,
                                // baseZ 100 and centre 140 give hitX 100 and hitW 40.
                                hitW = abs(player1.data.baseZ - centerX);
                                hitX = min(player1.data.baseZ, centerX);
                            } else {
                                hitX = player1.data.side == 0 ? frameData2[player1.data.moveIdx][player1.data.frameIdx][4] : frameData2[player1.data.moveIdx][player1.data.frameIdx][6];
                                hitX += player1.data.baseX;
                                hitW = frameData2[player1.data.moveIdx][player1.data.frameIdx][2];
                            }
                        } else if (player1.airborne == 0) {
                            hitX = player1.posX + player1.moveData[box][4];
                            hitY = player1.posY - player1.moveData[box][3] + player1.moveData[box][5];
                        } else {
                            // While airborne, the box offset is mirrored inside the jump frame
                            // width (frameTable[jumpSeq][2]) rather than added to posX.
                            hitX = player1.posX - player1.moveData[box][4] + frameTable[player1.jumpSeq][2] - player1.moveData[box][2];
                            hitY = player1.posY - player1.moveData[box][3] + player1.moveData[box][5];
                        }

                        // Zone rectangles are placed relative to player2, raised by the height of
                        // zone 0. That is why zone 0 itself is never tested.
                        if (rectsOverlap(hitX, hitY, hitW, hitH, player2.posX + hitboxTable[zone][4], player2.posY + hitboxTable[zone][5] - hitboxTable[0][3], zoneW, zoneH)) {
                            short bar = hitboxTable[zone][6];
                            // The screen X of the effect comes from player2.angle, scaled by
                            // scaleNum/scaleDen and shifted by cameraX, then centred on the zone.
                            int fxX = cameraX + player2.angle * scaleNum / scaleDen + hitboxTable[zone][4] + hitboxTable[zone][2] / 2;
                            int fxY = (player2.velocity * 90 >> 16) + hitboxTable[0][3] - hitboxTable[zone][5];
                            int before;
                            switch (bar) {
                                case 0:
                                    if (comboMeter.meterA < 40) {
                                        // Because meterA is below 40 here, before is always 0.
                                        // barFilled is set only when this hit lifts meterA to 40
                                        // or more. For example, 30 plus 15 gives 45.
                                        before = comboMeter.meterA / 40;
                                        comboMeter.meterA += power;
                                        if (comboMeter.meterA / 40 > before) {
                                            barFilled = 1;
                                        }

                                        // Once spawned is set, this method returns at its start
                                        // for as long as the flag stays set. At most one zone hit
                                        // is counted per call.
                                        player1.spawned = true;
                                    }
                                    break;
                                case 1:
                                    if (comboMeter.meterB < 40) {
                                        before = comboMeter.meterB / 40;
                                        comboMeter.meterB += power;
                                        if (comboMeter.meterB / 40 > before) {
                                            barFilled = 1;
                                        }

                                        player1.spawned = true;
                                    }
                                    break;
                                case 2: // only once both other bars are full
                                    // Bar 2 has no upper cap. Every time meterC crosses a multiple
                                    // of 40, it counts as a filled bar.
                                    if (comboMeter.meterA >= 40 && comboMeter.meterB >= 40) {
                                        before = comboMeter.meterC / 40;
                                        comboMeter.meterC += power;
                                        if (comboMeter.meterC / 40 > before) {
                                            barFilled = 1;
                                        }

                                        player1.spawned = true;
                                    }
                            }

                            if (player1.spawned) {
                                // When the hit came from the extra slot, the active move data
                                // advances to its next stage and its frame counters restart.
                                if (slot == player1.moveLists[frameSet][4]) {
                                    player1.data.frameIdx = 0;
                                    player1.data.timer = 0;
                                    player1.data.count = 0;
                                    ++player1.data.moveIdx;
                                }

                                comboMeter.timer = 500L;
                                player1.hitFlag = true;
                                score2 += 100;
                                if (player1.angle < player2.angle) {
                                    comboMeter.facingRight = false;
                                } else {
                                    comboMeter.facingRight = true;
                                }

                                lastHitTime = currentTime;
                                spawnEffect(fxX, fxY, 1);
                                if (barFilled != 0) {
                                    score2 += 500;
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

        if (first.charMode == 6 || second.charMode == 6 || first.charMode == 7 || second.charMode == 7 || first.charMode == 8 || second.charMode == 8) {
            return;
        }

        if (first.anim == 29 || second.anim == 29 || first.anim == 30 || second.anim == 30 || first.anim == 31 || second.anim == 31 || first.anim == 44 || second.anim == 44) {
            return;
        }

        if (first.charMode == 5 && first.velocity > 0 || second.charMode == 5 && second.velocity > 0) {
            return;
        }

        // Both computeHit calls run before either applyDamage, so a trade is judged on the state
        // before any damage. The outputs cross over: first receives what second dealt, and second
        // receives what first dealt.
        computeHit(first, second, damageOut, delayOut, indexOut, countOut);
        computeHit(second, first, hitDamage, heightOut, pushX, pushY);
        applyDamage(first, hitDamage[0], heightOut[0], pushX[0], pushY[0]);
        applyDamage(second, damageOut[0], delayOut[0], indexOut[0], countOut[0]);
        // lastHitTime changes only when damage actually landed in at least one direction.
        if (hitDamage[0] != 0 || damageOut[0] != 0) {
            lastHitTime = currentTime;
        }

    }

    private void resolveThrow(Fighter attacker, Fighter defender) {
        if ((flags & 0x200) != 0) {
            return;
        }

        if (attacker.data.frameIdx == 127) {
            return;
        }

        if (flags == 1154) {
            return;
        }

        if (abs(attacker.data.dirAngle - defender.angle) > 32768) {
            return;
        }

        if (defender.charMode == 6 || defender.charMode == 7 || defender.charMode == 8) {
            return;
        }

        if (defender.anim == 29 || defender.anim == 30 || defender.anim == 31 || defender.anim == 44) {
            return;
        }

        if (defender.charMode == 5 && defender.velocity > 0) {
            return;
        }

        int power = animationTable[attacker.data.moveIdx][2];
        if (power == 0) {
            return;
        }

        // With lead 2, the defender is first switched to state 7 or 6, depending on its charMode
        // and anim. This happens before the overlap test, so it happens even on a miss.
        if (defender.lead == 2) {
            if (defender.charMode != 0 && (defender.charMode != 5 || defender.anim != 27)) {
                if (defender.charMode == 1 || defender.charMode == 5 && defender.anim == 28) {
                    setState(defender, (byte) 6);
                    defender.stateTime = 0;
                }
            } else {
                setState(defender, (byte) 7);
                defender.stateTime = 0;
            }
        }

        int result = 0;
        int hitY = frameData2[attacker.data.moveIdx][attacker.data.frameIdx][5];
        hitY += attacker.data.baseY;
        short hitH = frameData2[attacker.data.moveIdx][attacker.data.frameIdx][3];
        int hitW;
        int hitX;
        if (attacker.data.moveIdx != 7) {
            int centerX = attacker.data.side == 0 ? frameData2[attacker.data.moveIdx][attacker.data.frameIdx][4] : frameData2[attacker.data.moveIdx][attacker.data.frameIdx][6];
            centerX += attacker.data.baseX;
            centerX += frameData2[attacker.data.moveIdx][attacker.data.frameIdx][2] / 2;
            hitW = abs(attacker.data.baseZ - centerX);
            hitX = min(attacker.data.baseZ, centerX);
        } else {
            hitX = attacker.data.side == 0 ? frameData2[attacker.data.moveIdx][attacker.data.frameIdx][4] : frameData2[attacker.data.moveIdx][attacker.data.frameIdx][6];
            hitX += attacker.data.baseX;
            hitW = frameData2[attacker.data.moveIdx][attacker.data.frameIdx][2];
        }

        short frameSet = defender.moveSeqs[defender.anim][defender.frame];

        for (int slot = 0; slot < defender.moveLists[frameSet][4]; ++slot) {
            short box = defender.moveLists[frameSet][slot];
            // Box types 3, 4 and 5 on the defender never take a hit.
            if (defender.moveData[box][6] != 3 && defender.moveData[box][6] != 4 && defender.moveData[box][6] != 5) {
                short boxW = defender.moveData[box][2];
                short boxH = defender.moveData[box][3];
                int boxY;
                int boxX;
                if (defender.airborne == 0) {
                    boxX = defender.posX + defender.moveData[box][4];
                    boxY = defender.posY - defender.moveData[box][3] + defender.moveData[box][5];
                } else {
                    boxX = defender.posX - defender.moveData[box][4] + frameTable[defender.jumpSeq][2] - defender.moveData[box][2];
                    boxY = defender.posY - defender.moveData[box][3] + defender.moveData[box][5];
                }

                if (rectsOverlap(hitX, hitY, hitW, hitH, boxX, boxY, boxW, boxH)) {
                    if (defender.moveData[box][6] != 2 && defender.moveData[box][6] != 10) {
                        // Guard boxes (types 2 and 10) win. Once result is -2, a later plain
                        // overlap cannot turn it back into 1.
                        if (result != -2) {
                            result = 1;
                        }
                    } else {
                        result = -2;
                    }

                    if (attacker.data.moveIdx == 4 || attacker.data.moveIdx == 7) {
                        defender.fireCmd = true;
                    }

                    if (attacker.data.moveIdx == 23) {
                        defender.spinFlag = true;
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

        defender.hitLanded = true;
        attacker.hitFlag = true;
        // Except for moveIdx 7, any contact ends the current stage and advances the move. Move 7
        // keeps running, but a guarded contact pushes hitCount to its final hit.
        if (attacker.data.moveIdx != 7) {
            attacker.data.frameIdx = 0;
            attacker.data.timer = 0;
            attacker.data.count = 0;
            ++attacker.data.moveIdx;
        } else if (result == -2) {
            attacker.hitCount = attacker.maxHits - 1;
        }

    }

    private void resolveClinch(Fighter first, Fighter second) {
        if ((flags & 0x200) != 0) {
            return;
        }

        if (first.data.frameIdx == 127 || second.data.frameIdx == 127) {
            return;
        }

        // Both active moves must carry bit 1 in animationTable column 3 to clash.
        if ((animationTable[first.data.moveIdx][3] & 1) != 0 && (animationTable[second.data.moveIdx][3] & 1) != 0) {
            int firstX;
            if (first.data.side == 0) {
                firstX = first.data.baseX + frameData2[first.data.moveIdx][first.data.frameIdx][4];
            } else {
                firstX = first.data.baseX + frameData2[first.data.moveIdx][first.data.frameIdx][6];
            }

            short firstW = frameData2[first.data.moveIdx][first.data.frameIdx][2];
            int secondX;
            if (second.data.side == 0) {
                secondX = second.data.baseX + frameData2[second.data.moveIdx][second.data.frameIdx][4];
            } else {
                secondX = second.data.baseX + frameData2[second.data.moveIdx][second.data.frameIdx][6];
            }

            // Both heights are zero, so only the horizontal extents are compared. On overlap, both
            // moves advance to their next stage.
            if (rectsOverlap(firstX, 0, firstW, 0, secondX, 0, frameData2[second.data.moveIdx][second.data.frameIdx][2], 0)) {
                first.data.frameIdx = 0;
                first.data.timer = 0;
                first.data.count = 0;
                ++first.data.moveIdx;
                second.data.frameIdx = 0;
                second.data.timer = 0;
                second.data.count = 0;
                ++second.data.moveIdx;
            }
        }
    }

    private void chooseAiAction(Fighter fighter) {
        fighter.lastActionTime = this.currentTime;
        if ((flags & 0x200) != 0) {
            // With 0x200 set, lastActionTime is cleared so that the next call is not held back by
            // the time just stored. Angles above 15000 map to action 30 and angles below 10000 map
            // to 31. Angles in between fall through to normal selection.
            fighter.lastActionTime = 0L;
            if (flags == 34715) {
                fighter.aiAction = 127;
                return;
            }

            if (fighter.angle > 15000 && fighter.velocity == 0) {
                fighter.aiAction = 30;
                return;
            }

            if (fighter.angle < 10000 && fighter.velocity == 0) {
                fighter.aiAction = 31;
                return;
            }
        }

        if (flags == 1154) {
            fighter.aiAction = 127;
            return;
        }

        // This reacts to the opponent's active move data when it lies 15000 to 40000 away on the
        // side it faces, choosing 32 or 33.
        if (fighter.opponent.data.frameIdx != 127) {
            int gap;
            if (fighter.opponent.data.side == 0) {
                gap = fighter.angle - fighter.opponent.data.dirAngle;
                if (gap > 15000 && gap < 40000) {
                    fighter.aiAction = 32;
                    return;
                }
            } else if (fighter.opponent.data.side == 1) {
                gap = fighter.opponent.data.dirAngle - fighter.angle;
                if (gap > 15000 && gap < 40000) {
                    fighter.aiAction = 33;
                    return;
                }
            }
        }

        int totalWeight = 0;
        int count = 0;
        int distance = abs(fighter.angle - fighter.opponent.angle);

        for (int action = 0; action < 30; ++action) {
            // An action is a candidate only if its range (column 0 × 1000) covers the distance.
            // For example, 20 reaches 20000. In charMode 2, only actions whose column 1 equals 2
            // qualify. There are at most 30 actions, which matches the size of candidates.
            if (fighter.aiWeights[action][0] * 1000 >= distance && (fighter.charMode != 2 || fighter.aiWeights[action][1] == 2)) {
                // The weight is tripled when the opponent's charMode matches column 3. The same
                // rule must be used in the pick loop below, or the picks drift from totalWeight.
                totalWeight += fighter.opponent.charMode == fighter.aiWeights[action][3] ? fighter.aiWeights[action][2] * 3 : fighter.aiWeights[action][2];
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
                sum += fighter.opponent.charMode == fighter.aiWeights[candidates[k]][3] ? fighter.aiWeights[candidates[k]][2] * 3 : fighter.aiWeights[candidates[k]][2];
                if (pick < sum) {
                    fighter.aiAction = candidates[k];
                    break;
                }
            }
        } else {
            int range = fighter.opponent.charMode == fighter.aiWeights[30][3] ? fighter.aiWeights[30][2] * 3 : fighter.aiWeights[30][2];
            range += fighter.opponent.charMode == fighter.aiWeights[30][3] ? fighter.aiWeights[32][2] * 3 : fighter.aiWeights[32][2];
            int pick = this.nextRandomByte() % range;
            sum = fighter.opponent.charMode == fighter.aiWeights[30][3] ? fighter.aiWeights[30][2] * 3 : fighter.aiWeights[30][2];
            // The fallback chooses between the 30/31 pair and the 32/33 pair using the weights of
            // rows 30 and 32, with the direction taken from which fighter has the larger angle.
            if (pick < sum) {
                if (fighter.angle > fighter.opponent.angle) {
                    fighter.aiAction = 30;
                } else {
                    fighter.aiAction = 31;
                }
            } else if (fighter.angle > fighter.opponent.angle) {
                fighter.aiAction = 32;
            } else {
                fighter.aiAction = 33;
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
                if (fighter.aiAction == 30) {
                    fighter.aiAction = 31;
                } else if (fighter.aiAction == 31) {
                    fighter.aiAction = 30;
                } else if (fighter.aiAction == 32) {
                    fighter.aiAction = 33;
                } else if (fighter.aiAction == 33) {
                    fighter.aiAction = 32;
                }
            }
        }

        // While 0x200 is set, actions 30 and 31 from normal selection become 127.
        if ((flags & 0x200) != 0 && (fighter.aiAction == 30 || fighter.aiAction == 31)) {
            fighter.aiAction = 127;
        }

    }
}
