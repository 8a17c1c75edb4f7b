import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * The fight screen: a GameCanvas that runs as a Runnable and, as a PlayerListener, receives media
 * player events.
 */
public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Every static table here is shared by all FightCanvas instances.
     */
    private static String version = "v1.0.1";
    private static boolean initialised = false;
    private static short[] attackPattern = {1, 2, 3, 4};
    private static short[] attackMoves = {0, 5, 6, 7};
    private static short[] bonusAimMoves = {8, 9};
    private static short[] bonusActMoves = {10, 11};
    /**
     * keyToStroke holds each value from 0 to 10 exactly once, so it maps 11 keys one-to-one.
     */
    private static short[] keyToStroke = {7, 8, 3, 4, 5, 6, 9, 10, 0, 1, 2};
    private static short[][] playerStroke;
    private static short[] playerRecovery = {0, 1, 2};
    private static short[] maxBonus = {11, 12, 13};
    /**
     * playerName has 16 entries, and the switch on character in updateFig2 has cases 0–15.
     */
    private static String[] playerName = {"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog",
            "vega", "sagat", "bison", "cammy", "thawk", "long", "dj"};
    private static int gameMode_TIME = 20;
    private static int STATE_COMBO2 = 11;
    private static int magicChar = 12;
    /**
     * projectileData and bonusTimer each hold 16 rows, the same count as playerName.
     */
    private static int[][] projectileData = {{1, 0}, {1, 1}, {2, 0}, {2, 1}, {3, 0}, {3, 1}, {4, 0}, {4, 1}, {0, 1}, {5, 1},
            {0, 2}, {5, 2}, {4, 2}, {1, 2}, {2, 2}, {3, 2}};
    private static byte[] timeBonus = {5, 8, 7};
    private static byte[] numOfLame = {5, 8, 7};
    private static byte[] lantoLen = {0, 1, 1};
    private static short[][] bonusTimer = {{140, 6}, {48, 2}, {120, 0}, {144, 27}, {6, 37}, {92, 0}, {24, 26}, {78, 31},
            {6, 0}, {60, 42}, {101, 26}, {101, 26}, {72, 11}, {6, 17}, {122, 42}, {44, 21}};
    private static byte[] rawBytes;
    private static byte[][] fighterDims;
    private static short[][] frameTable;
    private static int[][] comboAnimIndex;
    private static int[] deadAnimIndex;
    private static int[][] projectileAnimIndex;
    private static short[][] attackDamage;
    private static short[] bonusDamage;
    private static short[] timeOutState;
    private static short[] movePower;
    private int gameState2;
    private int screenX2;
    private int login2;
    private int gameState;
    private boolean inputEnabled;
    private int frameTime;
    private int nextTime;
    private long lastLogic;
    private boolean clickStart;
    /**
     * Both fighters are built during field initialisation with this passed in. When fighter1 is
     * constructed, fighter2 and frame are still null.
     */
    private Fighter fighter1 = new Fighter(this);
    private Fighter fighter2 = new Fighter(this);
    private Frame[] frame;
    private byte array;
    private byte string;
    private int i;
    private int thread;
    private int screen;

    // Reads the player's input (or the CPU's chosen action) and starts the fighter's next move.
    private void updateFig2(Fighter li) {
        // frameAction defaults to 0 and is replaced only for human fighters.
        int frameAction = 0;
        // moving and attack are cleared on every call before any early return, so a fighter that
        // leaves early this tick has neither flag set. Only the branches below set moving back to
        // 1.
        li.moving = 0;
        li.attack = false;
        // Bit 0x200 of thread shuts out human control for the whole tick. A CPU fighter keeps
        // acting, but the same bit later zeroes both range flags, so even the CPU cannot start a
        // move gated on them.
        if ((thread & 0x200) != 0 && !li.isCPU) {
            return;
        }
        // Within 2000 ms of li.stun, measured against lastLogic, the fighter takes no input at
        // all. A fighter found in state 9 is first dropped to state 0 and then given state 47. The
        // return leaves moving and attack at the cleared values set above.
        if (lastLogic - li.stun < 2000L) {
            if (li.state == 9) {
                li.state = 0;
                setState(li, (byte) 47);
            }
            return;
        }
        // A CPU fighter re-plans only after timeOutState[getStringIndex()] ms have passed since
        // li.time. In between it keeps acting on its current aiTarget.
        if (li.isCPU && lastLogic - li.time >= timeOutState[getStringIndex()]) {
            chooseAiAction(li);
        }
        // While either fighter is in state 7, the CPU's target is forced to 127, overriding any
        // choice made just above. 127 matches none of the aiTarget values tested below, and every
        // aiActions lookup checks for it first.
        if (li.isCPU && (fighter1.state == 7 || fighter2.state == 7)) {
            li.aiTarget = 127;
        }
        // When isProjectile(li) holds, the fighter is marked as already moved and all input
        // handling below is skipped. Otherwise, a fighter in state 2 whose moveId lies outside
        // 32–41 is switched to state 20.
        if (isProjectile(li)) {
            li.nextMoved = true;
        } else if (li.state == 2 && (li.moveId < 32 || li.moveId > 41)) {
            setState(li, (byte) 20);
        }
        // nextMoved means a move was already started for this fighter, so no second one is read
        // this tick.
        if (li.nextMoved) {
            return;
        }
        // State 3 accepts no input.
        if (li.state == 3) {
            return;
        }
        // Non-zero when the opponent is near enough for a throw (short and long range).
        int throwback;
        int throwback2;
        if (gameState == 0) {
            // throwback is 1 when the gap is under 4096 and the opponent is not a projectile.
            // throwback2 can only be 1 when throwback is 0, so the two flags never hold together:
            // a gap of 3000 gives (1, 0), 6000 gives (0, 1) and 9000 gives (0, 0). Outside
            // gameState 0 both stay 0, so no move gated on either flag can start.
            throwback2 = (throwback = getPlayerGap() < 4096 && !isProjectile(li.other) ? 1 : 0) == 0 && getPlayerGap() < 8192 && !isProjectile(li.other) ? 1 : 0;
        } else {
            throwback = 0;
            throwback2 = 0;
        }
        // backup stays 1 unless a branch below clears it. When a human starts a move inside the
        // switch, resetNotes is called only while backup is still 1, so the branches that clear it
        // leave that call out.
        int backup = 1;
        // State 9 is consumed here. A CPU with no pending target (127) that is within either range
        // gets a fresh choice first. Then state is reset to 0, so the tests below treat the
        // fighter as being in state 0.
        if (li.state == 9) {
            if (li.isCPU && li.aiTarget == 127 && (throwback != 0 || throwback2 != 0)) {
                chooseAiAction(li);
            }
            li.state = 0;
        }
        // Only human fighters read frame[array].action. It is stored into nextMove when a move
        // starts, and stays 0 for the CPU.
        if (!li.isCPU) {
            frameAction = frame[array].action;
        }
        // This comes after the state-9 re-plan, so that re-plan still sees the real range flags;
        // only the moves in the switch lose them.
        if ((thread & 0x200) != 0) {
            throwback = 0;
            throwback2 = 0;
        }
        // Each character case is a ladder of nested tests. Every test is the negation of one
        // special's trigger, so when a test fails, control skips its block, runs the setup written
        // just after that block's closing brace, and breaks. Tests are evaluated outermost first,
        // so when two triggers match in the same tick the outer one wins, and moving a test inward
        // lowers its priority. A human triggers a special through matchSequence and the CPU
        // through an exact aiTarget value. Every setup sets nextMoved, so the generic state
        // handling after the switch is skipped.
        switch (li.character) {
            case 0:
            // Characters 0 and 1 share this ladder. The first three tests also require character
            // 0, so character 1 starts at the second group, and a CPU target of 20–22 starts a
            // different move for each of the two characters.
            case 1:
                {
                    // The three tests below pair sequence key 6, 7 and 8 with last matchSequence
                    // arguments 500, 350 and 250, and set target.speed to 1526, 2344 and 3125. The
                    // same pairing recurs in the ladder that follows. All of them require state 0
                    // or 1 and a target whose stance is 127.
                    if (li.character == 0 && (li.state == 0 || li.state == 1) && li.target.stance == 127 && (!li.isCPU
                            && matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 6, li.facing, 0, 500) || li.isCPU && li.aiTarget == 20)) {
                        setState(li, (byte) 39);
                        li.nextMoved = true;
                        li.moveLevel = 5;
                        li.velocityX = 0;
                        li.target.speed = 1526;
                        break;
                    }
                    if (li.character == 0 && (li.state == 0 || li.state == 1) && li.target.stance == 127 && (!li.isCPU
                            && matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 7, li.facing, 0, 350) || li.isCPU && li.aiTarget == 21)) {
                        setState(li, (byte) 39);
                        li.nextMoved = true;
                        li.moveLevel = 5;
                        li.velocityX = 0;
                        li.target.speed = 2344;
                        break;
                    }
                    if (li.character == 0 && (li.state == 0 || li.state == 1) && li.target.stance == 127 && (!li.isCPU
                            && matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 8, li.facing, 0, 250) || li.isCPU && li.aiTarget == 22)) {
                        setState(li, (byte) 39);
                        li.nextMoved = true;
                        li.moveLevel = 5;
                        li.velocityX = 0;
                        li.target.speed = 3125;
                        break;
                    }
                    // Throughout this method, sequences shorter than four entries are padded with
                    // 127 in the unused slots.
                    if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                            || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, li.facing, 0, 500)) && (!li.isCPU || li.aiTarget != 20)) {
                        if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, li.facing, 0, 350))
                                && (!li.isCPU || li.aiTarget != 21)) {
                            if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                    || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, li.facing, 0, 250))
                                    && (!li.isCPU || li.aiTarget != 22)) {
                                // These three also accept state 2 and need no stance-127 target.
                                // They set moveLevel 3, 4 and 5 with velocityY 8000 and velocityX
                                // 1250, 1526 and 1875.
                                if (li.state != 0 && li.state != 1 && li.state != 2 || (li.isCPU
                                        || !matchSequence((byte) 3, (byte) 0, (byte) 9, (byte) 127, li.facing, 0, 500))
                                        && (!li.isCPU || li.aiTarget != 23)) {
                                    if (li.state != 0 && li.state != 1 && li.state != 2 || (li.isCPU
                                            || !matchSequence((byte) 3, (byte) 0, (byte) 10, (byte) 127, li.facing, 0, 350))
                                            && (!li.isCPU || li.aiTarget != 24)) {
                                        // For the CPU, target 29 starts the same move as target
                                        // 25.
                                        if (li.state != 0 && li.state != 1 && li.state != 2 || (li.isCPU
                                                || !matchSequence((byte) 3, (byte) 0, (byte) 11, (byte) 127, li.facing, 0, 250))
                                                && (!li.isCPU || li.aiTarget != 25 && li.aiTarget != 29)) {
                                            if (li.state != 0 && li.state != 1 || (li.isCPU
                                                    || !matchSequence((byte) 1, (byte) 3, (byte) 6, (byte) 127, li.facing, 0, 500))
                                                    && (!li.isCPU || li.aiTarget != 26)) {
                                                if (li.state != 0 && li.state != 1 || (li.isCPU
                                                        || !matchSequence((byte) 1, (byte) 3, (byte) 7, (byte) 127, li.facing, 0, 350))
                                                        && (!li.isCPU || li.aiTarget != 27)) {
                                                    // On this match, character 1 gets state 39 and
                                                    // character 0 gets state 36.
                                                    if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 1, (byte) 3,
                                                            (byte) 8, (byte) 127, li.facing, 0, 250))
                                                            && (!li.isCPU || li.aiTarget != 28)) {
                                                        // Throws need state 0, the close range flag and an
                                                        // opponent in state 0 or 1. The sequence starting
                                                        // with 0 throws without repositioning. The variant
                                                        // starting with 1, below, also flips both fighters
                                                        // and swaps their height values.
                                                        if (li.state == 0 && throwback != 0
                                                                && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                                && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127,
                                                                li.facing, 1, 350) || matchSequence((byte) 0, (byte) 8, (byte) 127,
                                                                (byte) 127, li.facing, 1, 350)) || li.isCPU && li.aiTarget == 19)) {
                                                            // updateFacing on the opponent runs before any flip
                                                            // and before either setState call. Both fighters are
                                                            // then held in state 4 with velocityX 0, and the
                                                            // opponent's hitBack is cleared and strokeUsed set
                                                            // before startMove.
                                                            updateFacing(li.other, false);
                                                            setState(li, (byte) 45);
                                                            li.state = 4;
                                                            li.nextMoved = true;
                                                            li.velocityX = 0;
                                                            setState(li.other, (byte) 27);
                                                            li.other.state = 4;
                                                            li.other.velocityX = 0;
                                                            li.other.hitBack = false;
                                                            li.other.strokeUsed = true;
                                                            startMove(li, li.other, 14336, -1);
                                                            break;
                                                        }
                                                        if (li.state == 0 && throwback != 0
                                                                && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                                && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127,
                                                                li.facing, 1, 350) || matchSequence((byte) 1, (byte) 8, (byte) 127,
                                                                (byte) 127, li.facing, 1, 350)) || li.isCPU && li.aiTarget == 18)) {
                                                            updateFacing(li.other, false);
                                                            flipDirection(li);
                                                            flipDirection(li.other);
                                                            // The height swap runs after both flips and before
                                                            // either state is set.
                                                            int temp = li.other.height;
                                                            li.other.height = li.height;
                                                            li.height = temp;
                                                            setState(li, (byte) 45);
                                                            li.state = 4;
                                                            li.nextMoved = true;
                                                            li.velocityX = 0;
                                                            setState(li.other, (byte) 27);
                                                            li.other.state = 4;
                                                            li.other.velocityX = 0;
                                                            li.other.hitBack = false;
                                                            li.other.strokeUsed = true;
                                                            startMove(li, li.other, 14336, -1);
                                                        }
                                                        break;
                                                    }
                                                    if (li.character == 1) {
                                                        setState(li, (byte) 39);
                                                    } else {
                                                        setState(li, (byte) 36);
                                                    }
                                                    li.nextMoved = true;
                                                    li.velocityY = 14000;
                                                    li.velocityX = 2734;
                                                    break;
                                                }
                                                setState(li, (byte) 36);
                                                li.nextMoved = true;
                                                li.velocityY = 11000;
                                                li.velocityX = 1953;
                                                break;
                                            }
                                            setState(li, (byte) 36);
                                            li.nextMoved = true;
                                            li.velocityY = 8000;
                                            li.velocityX = 1172;
                                            break;
                                        }
                                        setState(li, (byte) 34);
                                        li.nextMoved = true;
                                        li.velocityY = 8000;
                                        li.velocityX = 1875;
                                        li.moveLevel = 5;
                                        break;
                                    }
                                    setState(li, (byte) 34);
                                    li.nextMoved = true;
                                    li.velocityY = 8000;
                                    li.velocityX = 1526;
                                    li.moveLevel = 4;
                                    break;
                                }
                                setState(li, (byte) 34);
                                li.nextMoved = true;
                                li.velocityY = 8000;
                                li.velocityX = 1250;
                                li.moveLevel = 3;
                                break;
                            }
                            setState(li, (byte) 32);
                            li.nextMoved = true;
                            li.moveLevel = 5;
                            li.velocityX = 0;
                            li.target.speed = 3125;
                            break;
                        }
                        setState(li, (byte) 32);
                        li.nextMoved = true;
                        li.moveLevel = 5;
                        li.velocityX = 0;
                        li.target.speed = 2344;
                        break;
                    }
                    setState(li, (byte) 32);
                    li.nextMoved = true;
                    li.moveLevel = 5;
                    li.velocityX = 0;
                    li.target.speed = 1526;
                    break;
                }
            case 2:
                {
                    // This ladder has no stance-127 requirement. The key 6, 7 and 8 sequences
                    // repeated four times come first, and each of them clears backup.
                    if (li.state != 0 && li.state != 1 || (li.isCPU
                            || !matchSequence((byte) 6, (byte) 6, (byte) 6, (byte) 6, li.facing, 0, 500)) && (!li.isCPU || li.aiTarget != 20)) {
                        if (li.state != 0 && li.state != 1 || (li.isCPU
                                || !matchSequence((byte) 7, (byte) 7, (byte) 7, (byte) 7, li.facing, 0, 350))
                                && (!li.isCPU || li.aiTarget != 21)) {
                            if (li.state != 0 && li.state != 1 || (li.isCPU
                                    || !matchSequence((byte) 8, (byte) 8, (byte) 8, (byte) 8, li.facing, 0, 250))
                                    && (!li.isCPU || li.aiTarget != 22)) {
                                if (li.state != 0 && li.state != 1 || (li.isCPU
                                        || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, li.facing, 1000, 500))
                                        && (!li.isCPU || li.aiTarget != 23)) {
                                    if (li.state != 0 && li.state != 1 || (li.isCPU
                                            || !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, li.facing, 1000, 350))
                                            && (!li.isCPU || li.aiTarget != 24)) {
                                        if (li.state != 0 && li.state != 1 || (li.isCPU
                                                || !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, li.facing, 1000, 250))
                                                && (!li.isCPU || li.aiTarget != 25)) {
                                            // For the CPU, targets 23–25 are already caught by the
                                            // 0,1 tests above, so the state-41 jumps here start
                                            // only from a human sequence.
                                            if (li.state != 0 && li.state != 1 || (li.isCPU
                                                    || !matchSequence((byte) 3, (byte) 1, (byte) 9, (byte) 127, li.facing, 1000, 500))
                                                    && (!li.isCPU || li.aiTarget != 23)) {
                                                if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 3, (byte) 1,
                                                        (byte) 10, (byte) 127, li.facing, 1000, 350))
                                                        && (!li.isCPU || li.aiTarget != 24)) {
                                                    if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 3, (byte) 1,
                                                            (byte) 11, (byte) 127, li.facing, 1000, 250))
                                                            && (!li.isCPU || li.aiTarget != 25)) {
                                                        // This throw accepts key 8 or key 11, in either
                                                        // direction.
                                                        if (li.state == 0 && throwback != 0
                                                                && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                                && (matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127,
                                                                li.facing, 1, 350) || matchSequence((byte) 0, (byte) 8, (byte) 127,
                                                                (byte) 127, li.facing, 1, 350) || matchSequence((byte) 1, (byte) 11,
                                                                (byte) 127, (byte) 127, li.facing, 1, 350) || matchSequence((byte) 0,
                                                                (byte) 11, (byte) 127, (byte) 127, li.facing, 1, 350))
                                                                || li.isCPU && li.aiTarget == 26)) {
                                                            updateFacing(li.other, false);
                                                            setState(li, (byte) 39);
                                                            li.state = 4;
                                                            li.nextMoved = true;
                                                            li.moveLevel = 8;
                                                            li.velocityX = 0;
                                                            setState(li.other, (byte) 27);
                                                            li.other.state = 4;
                                                            li.other.hitBack = false;
                                                            li.other.strokeUsed = true;
                                                            li.other.velocityX = 0;
                                                            startMove(li, li.other, 16896, 74256);
                                                            // Runs after startMove and reads the moveTable row
                                                            // for li.moveId as it stands after setState(li, 39);
                                                            // column 8 of that row gives the opponent's next
                                                            // state.
                                                            setState(li.other, li.moveTable[li.moveId][8]);
                                                            li.effect.singleCurrentTime = 0;
                                                            li.effect.singleFrameTime = li.height;
                                                            // singleFrameTime becomes height plus 11500 when
                                                            // facing 0, or plus 2000 otherwise: height 40000
                                                            // facing 0 gives 51500.
                                                            li.effect.singleFrameTime += li.facing == 0 ? 11500 : 2000;
                                                            li.effect.singleNowTime = 64000;
                                                            li.effect.step = 10;
                                                            li.effect.singleFamily = 4;
                                                            li.effect.attack2 = true;
                                                            // An opponent whose health is already 0 goes
                                                            // straight to state 7, replacing the state 4 set
                                                            // above.
                                                            if (li.other.health == 0) {
                                                                li.other.state = 7;
                                                            }
                                                            break;
                                                        }
                                                        if (li.state == 0 && throwback != 0
                                                                && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                                && matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, li.facing,
                                                                1, 350) || li.isCPU && li.aiTarget == 19)) {
                                                            updateFacing(li.other, false);
                                                            // Only the opponent is flipped here; the mirrored
                                                            // throw below flips the attacker and swaps heights
                                                            // instead.
                                                            flipDirection(li.other);
                                                            setState(li, (byte) 45);
                                                            li.state = 4;
                                                            li.nextMoved = true;
                                                            li.moveLevel = 1;
                                                            li.velocityX = 0;
                                                            setState(li.other, (byte) 27);
                                                            li.other.state = 4;
                                                            li.other.velocityX = 0;
                                                            li.other.hitBack = false;
                                                            li.other.strokeUsed = true;
                                                            startMove(li, li.other, 13824, 59696);
                                                            break;
                                                        }
                                                        if (li.state == 0 && throwback != 0
                                                                && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                                && matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, li.facing,
                                                                1, 350) || li.isCPU && li.aiTarget == 18)) {
                                                            updateFacing(li.other, false);
                                                            flipDirection(li);
                                                            int temp = li.other.height;
                                                            li.other.height = li.height;
                                                            li.height = temp;
                                                            setState(li, (byte) 45);
                                                            li.state = 4;
                                                            li.nextMoved = true;
                                                            li.moveLevel = 1;
                                                            li.velocityX = 0;
                                                            setState(li.other, (byte) 27);
                                                            li.other.state = 4;
                                                            li.other.velocityX = 0;
                                                            li.other.hitBack = false;
                                                            li.other.strokeUsed = true;
                                                            startMove(li, li.other, 13824, 59696);
                                                        }
                                                        break;
                                                    }
                                                    setState(li, (byte) 41);
                                                    li.nextMoved = true;
                                                    li.moveLevel = 4;
                                                    li.velocityX = 4500;
                                                    li.velocityY = 20000;
                                                    break;
                                                }
                                                setState(li, (byte) 41);
                                                li.nextMoved = true;
                                                li.moveLevel = 4;
                                                li.velocityX = 4000;
                                                li.velocityY = 20000;
                                                break;
                                            }
                                            setState(li, (byte) 41);
                                            li.nextMoved = true;
                                            li.moveLevel = 4;
                                            li.velocityX = 3500;
                                            li.velocityY = 20000;
                                            break;
                                        }
                                        setState(li, (byte) 37);
                                        li.nextMoved = true;
                                        li.moveLevel = 4;
                                        li.velocityX = 3500;
                                        break;
                                    }
                                    setState(li, (byte) 37);
                                    li.nextMoved = true;
                                    li.moveLevel = 4;
                                    li.velocityX = 3000;
                                    break;
                                }
                                setState(li, (byte) 37);
                                li.nextMoved = true;
                                li.moveLevel = 4;
                                li.velocityX = 2500;
                                break;
                            }
                            setState(li, (byte) 34);
                            li.nextMoved = true;
                            li.moveLevel = 4;
                            li.velocityX = 0;
                            backup = 0;
                            break;
                        }
                        setState(li, (byte) 32);
                        li.nextMoved = true;
                        li.moveLevel = 3;
                        li.velocityX = 0;
                        backup = 0;
                        break;
                    }
                    setState(li, (byte) 32);
                    li.nextMoved = true;
                    li.moveLevel = 2;
                    li.velocityX = 0;
                    backup = 0;
                    break;
                }
            case 3:
                {
                    // The first two tests have no CPU path, so a CPU reaches this character's
                    // state-43 moves only through target 22 on the third.
                    if (li.state != 0 && li.state != 1 || li.target.stance != 127 || li.isCPU
                            || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, li.facing, 0, 500)) {
                        if (li.state != 0 && li.state != 1 || li.target.stance != 127 || li.isCPU
                                || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, li.facing, 0, 350)) {
                            if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                    || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, li.facing, 0, 250))
                                    && (!li.isCPU || li.aiTarget != 22)) {
                                if (li.state != 0 && li.state != 1 || (li.isCPU
                                        || !matchSequence((byte) 9, (byte) 9, (byte) 9, (byte) 9, li.facing, 0, 500))
                                        && (!li.isCPU || li.aiTarget != 20)) {
                                    if (li.state != 0 && li.state != 1 || (li.isCPU
                                            || !matchSequence((byte) 10, (byte) 10, (byte) 10, (byte) 10, li.facing, 0, 350))
                                            && (!li.isCPU || li.aiTarget != 21)) {
                                        // Target 22 is caught first by the 3,1,8 test above, so
                                        // the CPU never starts this move; it comes only from the
                                        // human sequence.
                                        if (li.state != 0 && li.state != 1 || (li.isCPU
                                                || !matchSequence((byte) 11, (byte) 11, (byte) 11, (byte) 11, li.facing, 0, 250))
                                                && (!li.isCPU || li.aiTarget != 22)) {
                                            // These three need state 0–2 and hp below 12000. They
                                            // set moveLevel 3, 5 and 7 for keys 9, 10 and 11.
                                            if (li.state != 0 && li.state != 1 && li.state != 2 || li.hp >= 12000 || (li.isCPU
                                                    || !matchSequence((byte) 3, (byte) 1, (byte) 9, (byte) 127, li.facing, 1000, 500))
                                                    && (!li.isCPU || li.aiTarget != 23)) {
                                                if (li.state != 0 && li.state != 1 && li.state != 2 || li.hp >= 12000 || (li.isCPU
                                                        || !matchSequence((byte) 3, (byte) 1, (byte) 10, (byte) 127, li.facing, 1000,
                                                        350)) && (!li.isCPU || li.aiTarget != 24)) {
                                                    if (li.state != 0 && li.state != 1 && li.state != 2 || li.hp >= 12000
                                                            || (li.isCPU || !matchSequence((byte) 3, (byte) 1, (byte) 11, (byte) 127,
                                                            li.facing, 1000, 250)) && (!li.isCPU || li.aiTarget != 25)) {
                                                        // Needs state 2, no move started yet, and either
                                                        // velocityY below 0 or hp above 25000.
                                                        if (li.state == 2 && !li.nextMoved && (li.velocityY < 0 || li.hp > 25000)
                                                                && (!li.isCPU && matchSequence((byte) 3, (byte) 10, (byte) 127,
                                                                (byte) 127, li.facing, 1, 350) || li.isCPU && li.aiTarget == 26)) {
                                                            setState(li, (byte) 40);
                                                            li.state = 4;
                                                            li.nextMoved = true;
                                                            break;
                                                        }
                                                        // This throw flips both fighters but keeps their
                                                        // heights; the key-1 throw below flips nothing.
                                                        if (li.state == 0 && throwback != 0
                                                                && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                                && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127,
                                                                li.facing, 1, 350) || matchSequence((byte) 0, (byte) 8, (byte) 127,
                                                                (byte) 127, li.facing, 1, 350)) || li.isCPU && li.aiTarget == 19)) {
                                                            updateFacing(li.other, false);
                                                            flipDirection(li);
                                                            flipDirection(li.other);
                                                            setState(li, (byte) 45);
                                                            li.state = 4;
                                                            li.nextMoved = true;
                                                            li.moveLevel = 1;
                                                            li.velocityX = 0;
                                                            setState(li.other, (byte) 27);
                                                            li.other.state = 4;
                                                            li.other.velocityX = 0;
                                                            li.other.hitBack = false;
                                                            li.other.strokeUsed = true;
                                                            startMove(li, li.other, 8960, 50960);
                                                            break;
                                                        }
                                                        if (li.state == 0 && throwback != 0
                                                                && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                                && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127,
                                                                li.facing, 1, 350) || matchSequence((byte) 1, (byte) 8, (byte) 127,
                                                                (byte) 127, li.facing, 1, 350)) || li.isCPU && li.aiTarget == 18)) {
                                                            updateFacing(li.other, false);
                                                            setState(li, (byte) 45);
                                                            li.state = 4;
                                                            li.nextMoved = true;
                                                            li.moveLevel = 1;
                                                            li.velocityX = 0;
                                                            setState(li.other, (byte) 27);
                                                            li.other.state = 4;
                                                            li.other.velocityX = 0;
                                                            li.other.hitBack = false;
                                                            li.other.strokeUsed = true;
                                                            startMove(li, li.other, 8960, 50960);
                                                            break;
                                                        }
                                                        // Needs state 2, hp above 30000 and velocityY below
                                                        // 0. li.distance plus min(i, 0) must be under 2:
                                                        // distance 1 with i = -3 gives -2 and passes, while
                                                        // a positive i adds nothing. velocityX must be
                                                        // negative when facing 0 or positive when facing 1.
                                                        // A fighter facing 1 is flipped before state 41.
                                                        if (li.state == 2 && li.hp > 30000 && li.velocityY < 0
                                                                && li.distance + min(i, 0) < 2
                                                                && (li.velocityX < 0 && li.facing == 0 || li.velocityX > 0 && li.facing == 1)
                                                                && (!li.isCPU && (isKeyMapped(5) || isKeyMapped(1)) || li.isCPU && li.aiTarget == 33)) {
                                                            if (li.facing == 1) {
                                                                flipDirection(li);
                                                            }
                                                            setState(li, (byte) 41);
                                                            // Vertical speed comes from attackDamage column 4
                                                            // and horizontal speed from column 2, whichever way
                                                            // the fighter now faces. aiming is cleared.
                                                            li.velocityY = attackDamage[li.character][4];
                                                            li.velocityX = attackDamage[li.character][2];
                                                            li.aiming = false;
                                                            break;
                                                        }
                                                        // Counterpart to the test above. min(frameTime,
                                                        // screen), minus min(i, 0), li.distance and
                                                        // fighterDims column 2, must be under 2. With
                                                        // frameTime 176, screen 200, i = -3, distance 150
                                                        // and a fighterDims entry of 22: 176 + 3 − 150 − 22
                                                        // = 7, so the test fails. Only a fighter facing 0 is
                                                        // flipped here.
                                                        if (li.state == 2 && li.hp > 30000 && li.velocityY < 0
                                                                && min(frameTime, screen) - min(i, 0) - li.distance - fighterDims[li.character][2] < 2
                                                                && (li.velocityX < 0 && li.facing == 1 || li.velocityX > 0 && li.facing == 0)
                                                                && (!li.isCPU && (isKeyMapped(4) || isKeyMapped(0)) || li.isCPU && li.aiTarget == 32)) {
                                                            if (li.facing == 0) {
                                                                flipDirection(li);
                                                            }
                                                            setState(li, (byte) 41);
                                                            li.velocityY = attackDamage[li.character][4];
                                                            li.velocityX = attackDamage[li.character][2];
                                                            li.aiming = false;
                                                        }
                                                        break;
                                                    }
                                                    setState(li, (byte) 37);
                                                    li.nextMoved = true;
                                                    li.moveLevel = 7;
                                                    li.velocityX = 1800;
                                                    li.velocityY = 0;
                                                    // In gameState 0 hp is set to 0; otherwise only a
                                                    // negative hp is raised to 0.
                                                    if (gameState == 0) {
                                                        li.hp = 0;
                                                        break;
                                                    }
                                                    li.hp = max(li.hp, 0);
                                                    break;
                                                }
                                                setState(li, (byte) 37);
                                                li.nextMoved = true;
                                                li.moveLevel = 5;
                                                li.velocityX = 1800;
                                                li.velocityY = 0;
                                                if (gameState == 0) {
                                                    li.hp = 0;
                                                    break;
                                                }
                                                li.hp = max(li.hp, 0);
                                                break;
                                            }
                                            setState(li, (byte) 37);
                                            li.nextMoved = true;
                                            li.moveLevel = 3;
                                            li.velocityX = 1800;
                                            li.velocityY = 0;
                                            if (gameState == 0) {
                                                li.hp = 0;
                                                break;
                                            }
                                            li.hp = max(li.hp, 0);
                                            break;
                                        }
                                        setState(li, (byte) 34);
                                        li.nextMoved = true;
                                        li.moveLevel = 4;
                                        li.velocityX = 0;
                                        backup = 0;
                                        break;
                                    }
                                    setState(li, (byte) 32);
                                    li.nextMoved = true;
                                    li.moveLevel = 3;
                                    li.velocityX = 0;
                                    backup = 0;
                                    break;
                                }
                                setState(li, (byte) 32);
                                li.nextMoved = true;
                                li.moveLevel = 2;
                                li.velocityX = 0;
                                backup = 0;
                                break;
                            }
                            setState(li, (byte) 43);
                            li.nextMoved = true;
                            li.moveLevel = 2;
                            li.velocityX = 0;
                            li.target.speed = 3125;
                            li.state = 4;
                            break;
                        }
                        setState(li, (byte) 43);
                        li.nextMoved = true;
                        li.moveLevel = 2;
                        li.velocityX = 0;
                        li.target.speed = 2344;
                        li.state = 4;
                        break;
                    }
                    // Setup for the 3,1,6 match; the two blocks above it use 2344 and 3125.
                    setState(li, (byte) 43);
                    li.nextMoved = true;
                    li.moveLevel = 2;
                    li.velocityX = 0;
                    li.target.speed = 1526;
                    li.state = 4;
                    break;
                }
            case 4:
                {
                    // Every move started in this ladder forces state 4 directly.
                    if (li.state != 0 && li.state != 1 || (li.isCPU
                            || !matchSequence((byte) 6, (byte) 6, (byte) 6, (byte) 6, li.facing, 0, 500)) && (!li.isCPU || li.aiTarget != 20)) {
                        if (li.state != 0 && li.state != 1 || (li.isCPU
                                || !matchSequence((byte) 7, (byte) 7, (byte) 7, (byte) 7, li.facing, 0, 350))
                                && (!li.isCPU || li.aiTarget != 21)) {
                            if (li.state != 0 && li.state != 1 || (li.isCPU
                                    || !matchSequence((byte) 8, (byte) 8, (byte) 8, (byte) 8, li.facing, 0, 250))
                                    && (!li.isCPU || li.aiTarget != 22)) {
                                // All three of these pass 500 as the last matchSequence argument,
                                // instead of the 500/350/250 steps used elsewhere.
                                if (li.state != 0 && li.state != 1 || (li.isCPU
                                        || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, li.facing, 1000, 500))
                                        && (!li.isCPU || li.aiTarget != 26)) {
                                    if (li.state != 0 && li.state != 1 || (li.isCPU
                                            || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, li.facing, 1000, 500))
                                            && (!li.isCPU || li.aiTarget != 27)) {
                                        if (li.state != 0 && li.state != 1 || (li.isCPU
                                                || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, li.facing, 1000, 500))
                                                && (!li.isCPU || li.aiTarget != 28)) {
                                            if (li.state != 0 && li.state != 1 || (li.isCPU
                                                    || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, li.facing, 1000, 500))
                                                    && (!li.isCPU || li.aiTarget != 23)) {
                                                if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 0, (byte) 1,
                                                        (byte) 7, (byte) 127, li.facing, 1000, 350))
                                                        && (!li.isCPU || li.aiTarget != 24)) {
                                                    if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 0, (byte) 1,
                                                            (byte) 8, (byte) 127, li.facing, 1000, 250))
                                                            && (!li.isCPU || li.aiTarget != 25)) {
                                                        // The attacker's own strokeUsed is set here, along
                                                        // with moveLevel 8.
                                                        if (li.state == 0 && throwback != 0
                                                                && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                                && matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, li.facing,
                                                                1, 350) || li.isCPU && li.aiTarget == 18)) {
                                                            updateFacing(li.other, false);
                                                            setState(li, (byte) 38);
                                                            li.state = 4;
                                                            li.nextMoved = true;
                                                            li.strokeUsed = true;
                                                            li.moveLevel = 8;
                                                            li.velocityX = 0;
                                                            setState(li.other, (byte) 27);
                                                            li.other.state = 4;
                                                            li.other.hitBack = false;
                                                            li.other.velocityX = 0;
                                                            startMove(li, li.other, 17920, -1);
                                                            // hp is the opponent's projectileAnimIndex column 2
                                                            // minus 53872, floored at 0. An entry of 60000 gives
                                                            // 6128; anything at or below 53872 gives 0.
                                                            li.hp = max(projectileAnimIndex[li.other.character][2] - 53872, 0);
                                                            break;
                                                        }
                                                        // This test reads getPlayerGap() directly. Unlike
                                                        // the flags, it is not cleared outside gameState 0
                                                        // or by bit 0x200, and it needs no opponent state.
                                                        if (li.state == 0 && getPlayerGap() < 8192 && (!li.isCPU && (matchSequence((byte) 1,
                                                                (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                                                || matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, li.facing,
                                                                1, 350)) || li.isCPU && li.aiTarget == 19)) {
                                                            setState(li, (byte) 40);
                                                            li.state = 4;
                                                            li.nextMoved = true;
                                                            li.moveLevel = 1;
                                                            li.velocityX = 0;
                                                        }
                                                        break;
                                                    }
                                                    // The three 0,1 moves (moveLevel 12, 8, 4) clear
                                                    // hitBack, raise hp to at least 1 and set
                                                    // strokeUsed.
                                                    setState(li, (byte) 37);
                                                    li.nextMoved = true;
                                                    li.moveLevel = 12;
                                                    li.velocityX = 3500;
                                                    li.state = 4;
                                                    li.hitBack = false;
                                                    li.hp = max(1, li.hp);
                                                    li.strokeUsed = true;
                                                    break;
                                                }
                                                setState(li, (byte) 36);
                                                li.nextMoved = true;
                                                li.moveLevel = 8;
                                                li.velocityX = 3000;
                                                li.state = 4;
                                                li.hitBack = false;
                                                li.hp = max(1, li.hp);
                                                li.strokeUsed = true;
                                                break;
                                            }
                                            setState(li, (byte) 35);
                                            li.nextMoved = true;
                                            li.moveLevel = 4;
                                            li.velocityX = 2500;
                                            li.state = 4;
                                            li.hitBack = false;
                                            li.hp = max(1, li.hp);
                                            li.strokeUsed = true;
                                            break;
                                        }
                                        setState(li, (byte) 43);
                                        li.nextMoved = true;
                                        li.moveLevel = 4;
                                        li.velocityX = 2500;
                                        li.velocityY = 20000;
                                        li.state = 4;
                                        li.hitBack = false;
                                        li.hp = max(1, li.hp);
                                        break;
                                    }
                                    setState(li, (byte) 43);
                                    li.nextMoved = true;
                                    li.moveLevel = 4;
                                    li.velocityX = 2000;
                                    li.velocityY = 15000;
                                    li.state = 4;
                                    li.hitBack = false;
                                    li.hp = max(1, li.hp);
                                    break;
                                }
                                setState(li, (byte) 43);
                                li.nextMoved = true;
                                li.moveLevel = 4;
                                li.velocityX = 1500;
                                li.velocityY = 10000;
                                li.state = 4;
                                li.hitBack = false;
                                li.hp = max(1, li.hp);
                                break;
                            }
                            setState(li, (byte) 34);
                            li.nextMoved = true;
                            li.moveLevel = 10;
                            li.velocityX = 0;
                            li.state = 4;
                            backup = 0;
                            break;
                        }
                        setState(li, (byte) 33);
                        li.nextMoved = true;
                        li.moveLevel = 8;
                        li.velocityX = 0;
                        li.state = 4;
                        backup = 0;
                        break;
                    }
                    // The repeated-key moves clear backup and use moveLevel 6, 8 and 10.
                    setState(li, (byte) 32);
                    li.nextMoved = true;
                    li.moveLevel = 6;
                    li.velocityX = 0;
                    li.state = 4;
                    backup = 0;
                    break;
                }
            case 5:
                {
                    // The 3,3 sequence matches with key 8, 7 or 6, each with last argument 250.
                    if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 3, (byte) 3, (byte) 8, (byte) 127, li.facing, 0,
                            250) && !matchSequence((byte) 3, (byte) 3, (byte) 7, (byte) 127, li.facing, 0, 250)
                            && !matchSequence((byte) 3, (byte) 3, (byte) 6, (byte) 127, li.facing, 0, 250)) && (!li.isCPU || li.aiTarget != 20)) {
                        // This command throw accepts either range flag, so it reaches gaps up to
                        // 8191; most throws below need the close flag.
                        if (li.state != 0 && li.state != 1 || throwback == 0 && throwback2 == 0 || li.other.state != 0 && li.other.state != 1
                                || (li.isCPU || !matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 8, li.facing, 1, 250)
                                && !matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 7, li.facing, 1, 250)
                                && !matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 6, li.facing, 1, 250))
                                && (!li.isCPU || li.aiTarget != 21)) {
                            // The throws from here to the state-38 one stop both fighters and hold
                            // the opponent in state 4 without calling setState on it or calling
                            // startMove.
                            if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                    && matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350)
                                    || li.isCPU && li.aiTarget == 22)) {
                                updateFacing(li.other, false);
                                flipDirection(li);
                                flipDirection(li.other);
                                setState(li, (byte) 33);
                                li.state = 4;
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                li.velocityX = 0;
                                li.other.velocityX = 0;
                                li.other.state = 4;
                                break;
                            }
                            if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                    && matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350)
                                    || li.isCPU && li.aiTarget == 23)) {
                                updateFacing(li.other, false);
                                setState(li, (byte) 33);
                                li.state = 4;
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                li.velocityX = 0;
                                li.other.velocityX = 0;
                                li.other.state = 4;
                                break;
                            }
                            if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                    && matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                    || li.isCPU && li.aiTarget == 24)) {
                                updateFacing(li.other, false);
                                setState(li, (byte) 34);
                                li.state = 4;
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                li.velocityX = 0;
                                li.other.velocityX = 0;
                                li.other.state = 4;
                                break;
                            }
                            if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                    && matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                    || li.isCPU && li.aiTarget == 25)) {
                                updateFacing(li.other, false);
                                setState(li, (byte) 34);
                                li.state = 4;
                                li.nextMoved = true;
                                li.velocityX = 0;
                                li.other.velocityX = 0;
                                li.other.state = 4;
                                li.moveLevel = 2;
                                break;
                            }
                            if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU && (matchSequence((byte) 1,
                                    (byte) 11, (byte) 127, (byte) 127, li.facing, 1, 350)
                                    || matchSequence((byte) 1, (byte) 10, (byte) 127, (byte) 127, li.facing, 1, 350))
                                    || li.isCPU && li.aiTarget == 26)) {
                                updateFacing(li.other, false);
                                setState(li, (byte) 37);
                                li.state = 4;
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                li.velocityX = 0;
                                li.other.velocityX = 0;
                                li.other.state = 4;
                                break;
                            }
                            if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU && (matchSequence((byte) 0,
                                    (byte) 11, (byte) 127, (byte) 127, li.facing, 1, 350)
                                    || matchSequence((byte) 0, (byte) 10, (byte) 127, (byte) 127, li.facing, 1, 350))
                                    || li.isCPU && li.aiTarget == 27)) {
                                updateFacing(li.other, false);
                                flipDirection(li);
                                flipDirection(li.other);
                                setState(li, (byte) 37);
                                li.state = 4;
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                li.velocityX = 0;
                                li.other.velocityX = 0;
                                li.other.state = 4;
                                break;
                            }
                            // This throw uses throwback2 only, so it fires at gaps from 4096 to
                            // 8191 and never closer.
                            if (li.state == 0 && throwback2 != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU && (matchSequence((byte) 1,
                                    (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350)
                                    || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350)
                                    || matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                    || matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350))
                                    || li.isCPU && li.aiTarget == 28)) {
                                updateFacing(li.other, false);
                                setState(li, (byte) 38);
                                li.state = 4;
                                li.nextMoved = true;
                                li.moveLevel = 4;
                                li.velocityX = 0;
                                setState(li.other, (byte) 27);
                                li.other.state = 4;
                                li.other.hitBack = false;
                                li.other.strokeUsed = true;
                                li.other.velocityX = 0;
                                startMove(li, li.other, 20224, 56784);
                                break;
                            }
                            // In state 1 the far throw (state 42) is tested before the close one
                            // (state 45). Since the flags never hold together, only one can match
                            // for a human. CPU targets 18 and 19 are tested independently.
                            if (li.state == 1 && throwback2 != 0 && (li.other.state == 0 || li.other.state == 1)
                                    && (!li.isCPU && (isKeyMapped(8) || isKeyMapped(7)) || li.isCPU && li.aiTarget == 18)) {
                                updateFacing(li.other, false);
                                setState(li, (byte) 42);
                                li.state = 4;
                                li.nextMoved = true;
                                li.moveLevel = 4;
                                li.velocityX = 0;
                                setState(li.other, (byte) 27);
                                li.other.state = 4;
                                li.other.hitBack = false;
                                li.other.strokeUsed = true;
                                li.other.velocityX = 0;
                                startMove(li, li.other, 21760, 60424);
                                break;
                            }
                            if (li.state == 1 && throwback != 0 && (li.other.state == 0 || li.other.state == 1)
                                    && (!li.isCPU && (isKeyMapped(8) || isKeyMapped(7)) || li.isCPU && li.aiTarget == 19)) {
                                updateFacing(li.other, false);
                                setState(li, (byte) 45);
                                li.state = 4;
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                li.velocityX = 0;
                                setState(li.other, (byte) 27);
                                li.other.state = 4;
                                li.other.hitBack = false;
                                li.other.velocityX = 0;
                                startMove(li, li.other, 23040, -1);
                            }
                            break;
                        }
                        // The opponent is held in state 4 at rest but gets no new state through
                        // setState.
                        updateFacing(li.other, false);
                        setState(li, (byte) 40);
                        li.state = 4;
                        li.nextMoved = true;
                        li.moveLevel = 1;
                        li.velocityX = 0;
                        li.other.velocityX = 0;
                        li.other.state = 4;
                        break;
                    }
                    // Reached through the 3,3 sequence with key 6, 7 or 8, or target 20; backup
                    // stays 1.
                    setState(li, (byte) 32);
                    li.nextMoved = true;
                    li.moveLevel = 3;
                    li.state = 4;
                    li.velocityX = 0;
                    break;
                }
            case 6:
                {
                    // The first three need a stance-127 target; the next three need state 0–2 and
                    // hp below 12000.
                    if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                            || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, li.facing, 1000, 500))
                            && (!li.isCPU || li.aiTarget != 20)) {
                        if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                || !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, li.facing, 1000, 350))
                                && (!li.isCPU || li.aiTarget != 21)) {
                            if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                    || !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, li.facing, 1000, 250))
                                    && (!li.isCPU || li.aiTarget != 22)) {
                                if (li.state != 0 && li.state != 1 && li.state != 2 || li.hp >= 12000 || (li.isCPU
                                        || !matchSequence((byte) 3, (byte) 1, (byte) 9, (byte) 127, li.facing, 1000, 500))
                                        && (!li.isCPU || li.aiTarget != 23)) {
                                    if (li.state != 0 && li.state != 1 && li.state != 2 || li.hp >= 12000 || (li.isCPU
                                            || !matchSequence((byte) 3, (byte) 1, (byte) 10, (byte) 127, li.facing, 1000, 350))
                                            && (!li.isCPU || li.aiTarget != 24)) {
                                        if (li.state != 0 && li.state != 1 && li.state != 2 || li.hp >= 12000 || (li.isCPU
                                                || !matchSequence((byte) 3, (byte) 1, (byte) 11, (byte) 127, li.facing, 1000, 250))
                                                && (!li.isCPU || li.aiTarget != 25)) {
                                            // Neither throw in this case calls startMove; the
                                            // opponent only gets state 27 and is held in state 4.
                                            if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                    && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                                    || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350))
                                                    || li.isCPU && li.aiTarget == 19)) {
                                                updateFacing(li.other, false);
                                                flipDirection(li.other);
                                                setState(li, (byte) 45);
                                                li.state = 4;
                                                li.nextMoved = true;
                                                li.moveLevel = 1;
                                                li.velocityX = 0;
                                                setState(li.other, (byte) 27);
                                                li.other.state = 4;
                                                li.other.velocityX = 0;
                                                break;
                                            }
                                            if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                    && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                                    || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350))
                                                    || li.isCPU && li.aiTarget == 18)) {
                                                updateFacing(li.other, false);
                                                flipDirection(li);
                                                setState(li, (byte) 45);
                                                li.state = 4;
                                                li.nextMoved = true;
                                                li.moveLevel = 1;
                                                li.velocityX = 0;
                                                setState(li.other, (byte) 27);
                                                li.other.state = 4;
                                                li.other.velocityX = 0;
                                            }
                                            break;
                                        }
                                        setState(li, (byte) 33);
                                        li.state = 4;
                                        li.nextMoved = true;
                                        li.moveLevel = 1;
                                        li.velocityX = 500;
                                        li.velocityY = 19000;
                                        break;
                                    }
                                    setState(li, (byte) 33);
                                    li.state = 4;
                                    li.nextMoved = true;
                                    li.moveLevel = 1;
                                    li.velocityX = 400;
                                    li.velocityY = 17000;
                                    break;
                                }
                                setState(li, (byte) 33);
                                li.state = 4;
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                li.velocityX = 300;
                                li.velocityY = 15000;
                                break;
                            }
                            setState(li, (byte) 32);
                            li.state = 4;
                            li.nextMoved = true;
                            li.moveLevel = 1;
                            li.velocityX = 0;
                            li.target.speed = 3125;
                            break;
                        }
                        setState(li, (byte) 32);
                        li.state = 4;
                        li.nextMoved = true;
                        li.moveLevel = 1;
                        li.velocityX = 0;
                        li.target.speed = 2344;
                        break;
                    }
                    setState(li, (byte) 32);
                    li.state = 4;
                    li.nextMoved = true;
                    li.moveLevel = 1;
                    li.velocityX = 0;
                    li.target.speed = 1526;
                    break;
                }
            case 7:
                {
                    if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                            || !matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 6, li.facing, 0, 500)) && (!li.isCPU || li.aiTarget != 20)) {
                        if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                || !matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 7, li.facing, 0, 350))
                                && (!li.isCPU || li.aiTarget != 21)) {
                            // The key-8 variants in this ladder pass 200 as the last argument
                            // instead of 250.
                            if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                    || !matchSequence((byte) 0, (byte) 3, (byte) 1, (byte) 8, li.facing, 0, 200))
                                    && (!li.isCPU || li.aiTarget != 22)) {
                                if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                        || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, li.facing, 0, 500))
                                        && (!li.isCPU || li.aiTarget != 23)) {
                                    if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                            || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, li.facing, 0, 350))
                                            && (!li.isCPU || li.aiTarget != 24)) {
                                        if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                                || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, li.facing, 0, 200))
                                                && (!li.isCPU || li.aiTarget != 25)) {
                                            // Both air moves need state 2, no move started yet,
                                            // and velocityY strictly between −1500 and 1500. They
                                            // set moveLevel 99.
                                            if (li.state == 2 && !li.nextMoved && li.velocityY < 1500 && li.velocityY > -1500
                                                    && (!li.isCPU && isKeyMapped(8) || li.isCPU && li.aiTarget == 26)) {
                                                setState(li, (byte) 36);
                                                li.state = 4;
                                                li.nextMoved = true;
                                                li.velocityX = 2000;
                                                li.moveLevel = 99;
                                                break;
                                            }
                                            if (li.state == 2 && !li.nextMoved && li.velocityY < 1500 && li.velocityY > -1500
                                                    && (!li.isCPU && isKeyMapped(11) || li.isCPU && li.aiTarget == 27)) {
                                                // The fighter is flipped before state 40 and then
                                                // moves with velocityX −1000.
                                                flipDirection(li);
                                                setState(li, (byte) 40);
                                                li.state = 4;
                                                li.nextMoved = true;
                                                li.velocityX = -1000;
                                                li.moveLevel = 99;
                                                break;
                                            }
                                            // This throw accepts key 7 in either direction and
                                            // uses CPU target 28.
                                            if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                    && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                                    || matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350))
                                                    || li.isCPU && li.aiTarget == 28)) {
                                                updateFacing(li.other, false);
                                                setState(li, (byte) 37);
                                                li.state = 4;
                                                li.nextMoved = true;
                                                li.moveLevel = 5;
                                                li.velocityX = 0;
                                                setState(li.other, (byte) 27);
                                                li.other.state = 4;
                                                li.other.velocityX = 0;
                                                li.other.hitBack = false;
                                                startMove(li, li.other, 13312, -1);
                                                break;
                                            }
                                            if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                    && matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350)
                                                    || li.isCPU && li.aiTarget == 18)) {
                                                updateFacing(li.other, false);
                                                flipDirection(li);
                                                flipDirection(li.other);
                                                setState(li, (byte) 45);
                                                li.state = 4;
                                                li.nextMoved = true;
                                                li.moveLevel = 1;
                                                li.velocityX = 0;
                                                setState(li.other, (byte) 27);
                                                li.other.state = 4;
                                                li.other.velocityX = 0;
                                                li.other.hitBack = false;
                                                break;
                                            }
                                            if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                    && matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350)
                                                    || li.isCPU && li.aiTarget == 19)) {
                                                updateFacing(li.other, false);
                                                setState(li, (byte) 45);
                                                li.state = 4;
                                                li.nextMoved = true;
                                                li.moveLevel = 1;
                                                li.velocityX = 0;
                                                setState(li.other, (byte) 27);
                                                li.other.state = 4;
                                                li.other.velocityX = 0;
                                                li.other.hitBack = false;
                                            }
                                            break;
                                        }
                                        setState(li, (byte) 32);
                                        li.nextMoved = true;
                                        li.moveLevel = 1;
                                        li.velocityX = 0;
                                        li.target.speed = 2800;
                                        break;
                                    }
                                    setState(li, (byte) 32);
                                    li.nextMoved = true;
                                    li.moveLevel = 1;
                                    li.velocityX = 0;
                                    li.target.speed = 2100;
                                    break;
                                }
                                setState(li, (byte) 32);
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                li.velocityX = 0;
                                li.target.speed = 1500;
                                break;
                            }
                            setState(li, (byte) 34);
                            li.nextMoved = true;
                            li.moveLevel = 6;
                            li.velocityX = 0;
                            // The 0,3,1 moves leave target.speed at 0.
                            li.target.speed = 0;
                            break;
                        }
                        setState(li, (byte) 34);
                        li.nextMoved = true;
                        li.moveLevel = 5;
                        li.velocityX = 0;
                        li.target.speed = 0;
                        break;
                    }
                    setState(li, (byte) 34);
                    li.nextMoved = true;
                    li.moveLevel = 4;
                    li.velocityX = 0;
                    li.target.speed = 0;
                    break;
                }
            case 8:
                {
                    // Every move in this ladder forces state 4. The 0,1 moves also set velocityX
                    // 3000 and call startDelay after the state is set.
                    if (li.state != 0 && li.state != 1 || (li.isCPU
                            || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, li.facing, 1000, 500))
                            && (!li.isCPU || li.aiTarget != 20)) {
                        if (li.state != 0 && li.state != 1 || (li.isCPU
                                || !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, li.facing, 1000, 350))
                                && (!li.isCPU || li.aiTarget != 21)) {
                            if (li.state != 0 && li.state != 1 || (li.isCPU
                                    || !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, li.facing, 1000, 250))
                                    && (!li.isCPU || li.aiTarget != 22)) {
                                if (li.state != 0 && li.state != 1 || (li.isCPU
                                        || !matchSequence((byte) 0, (byte) 1, (byte) 9, (byte) 127, li.facing, 1000, 500))
                                        && (!li.isCPU || li.aiTarget != 23)) {
                                    if (li.state != 0 && li.state != 1 || (li.isCPU
                                            || !matchSequence((byte) 0, (byte) 1, (byte) 10, (byte) 127, li.facing, 1000, 350))
                                            && (!li.isCPU || li.aiTarget != 24)) {
                                        if (li.state != 0 && li.state != 1 || (li.isCPU
                                                || !matchSequence((byte) 0, (byte) 1, (byte) 11, (byte) 127, li.facing, 1000, 250))
                                                && (!li.isCPU || li.aiTarget != 25)) {
                                            // All three 3,1 variants pass 350 as the last argument
                                            // and start states 36, 37 and 38.
                                            if (li.state != 0 && li.state != 1 || (li.isCPU
                                                    || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, li.facing, 0, 350))
                                                    && (!li.isCPU || li.aiTarget != 26)) {
                                                if (li.state != 0 && li.state != 1 || (li.isCPU
                                                        || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, li.facing, 0, 350))
                                                        && (!li.isCPU || li.aiTarget != 27)) {
                                                    if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 3, (byte) 1,
                                                            (byte) 8, (byte) 127, li.facing, 0, 350))
                                                            && (!li.isCPU || li.aiTarget != 28)) {
                                                        // The only throw here, with key 8 in either
                                                        // direction.
                                                        if (li.state == 0 && throwback != 0
                                                                && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                                && (matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127,
                                                                li.facing, 1, 350) || matchSequence((byte) 0, (byte) 8, (byte) 127,
                                                                (byte) 127, li.facing, 1, 350)) || li.isCPU && li.aiTarget == 18)) {
                                                            updateFacing(li.other, false);
                                                            setState(li, (byte) 39);
                                                            li.state = 4;
                                                            li.nextMoved = true;
                                                            li.moveLevel = 7;
                                                            li.velocityX = 0;
                                                            setState(li.other, (byte) 27);
                                                            li.other.state = 4;
                                                            li.other.strokeUsed = true;
                                                            li.other.hitBack = false;
                                                            li.other.velocityX = 0;
                                                            startMove(li, li.other, 12800, 59696);
                                                        }
                                                        break;
                                                    }
                                                    setState(li, (byte) 38);
                                                    li.nextMoved = true;
                                                    li.moveLevel = 1;
                                                    li.state = 4;
                                                    break;
                                                }
                                                setState(li, (byte) 37);
                                                li.nextMoved = true;
                                                li.moveLevel = 1;
                                                li.state = 4;
                                                break;
                                            }
                                            setState(li, (byte) 36);
                                            li.nextMoved = true;
                                            li.moveLevel = 1;
                                            li.state = 4;
                                            break;
                                        }
                                        setState(li, (byte) 34);
                                        li.nextMoved = true;
                                        li.moveLevel = 3;
                                        li.velocityX = 3000;
                                        li.state = 4;
                                        startDelay(li);
                                        break;
                                    }
                                    setState(li, (byte) 34);
                                    li.nextMoved = true;
                                    li.moveLevel = 2;
                                    li.velocityX = 3000;
                                    li.state = 4;
                                    startDelay(li);
                                    break;
                                }
                                setState(li, (byte) 34);
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                li.velocityX = 3000;
                                li.state = 4;
                                startDelay(li);
                                break;
                            }
                            setState(li, (byte) 32);
                            li.nextMoved = true;
                            li.moveLevel = 3;
                            li.velocityX = 3000;
                            li.state = 4;
                            startDelay(li);
                            break;
                        }
                        setState(li, (byte) 32);
                        li.nextMoved = true;
                        li.moveLevel = 2;
                        li.velocityX = 3000;
                        li.state = 4;
                        startDelay(li);
                        break;
                    }
                    setState(li, (byte) 32);
                    li.nextMoved = true;
                    li.moveLevel = 1;
                    li.velocityX = 3000;
                    li.state = 4;
                    startDelay(li);
                    break;
                }
            case 9:
                {
                    if (li.state != 0 && li.state != 1 || (li.isCPU
                            || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, li.facing, 1000, 500))
                            && (!li.isCPU || li.aiTarget != 20)) {
                        if (li.state != 0 && li.state != 1 || (li.isCPU
                                || !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, li.facing, 1000, 350))
                                && (!li.isCPU || li.aiTarget != 21)) {
                            if (li.state != 0 && li.state != 1 || (li.isCPU
                                    || !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, li.facing, 1000, 250))
                                    && (!li.isCPU || li.aiTarget != 22)) {
                                // One test covers keys 9, 10 and 11 with last argument 350, so all
                                // three start the same move.
                                if (li.state != 0 && li.state != 1 && li.state != 2 || li.hp >= 12000 || (li.isCPU || !matchSequence((byte) 3,
                                        (byte) 1, (byte) 9, (byte) 127, li.facing, 1000, 350)
                                        && !matchSequence((byte) 3, (byte) 1, (byte) 10, (byte) 127, li.facing, 1000, 350)
                                        && !matchSequence((byte) 3, (byte) 1, (byte) 11, (byte) 127, li.facing, 1000, 350))
                                        && (!li.isCPU || li.aiTarget != 23)) {
                                    if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                            && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                            || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350))
                                            || li.isCPU && li.aiTarget == 19)) {
                                        updateFacing(li.other, false);
                                        flipDirection(li.other);
                                        setState(li, (byte) 45);
                                        li.state = 4;
                                        li.nextMoved = true;
                                        li.moveLevel = 1;
                                        li.velocityX = 0;
                                        setState(li.other, (byte) 27);
                                        li.other.state = 4;
                                        li.other.velocityX = 0;
                                        break;
                                    }
                                    if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                            && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                            || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350))
                                            || li.isCPU && li.aiTarget == 18)) {
                                        updateFacing(li.other, false);
                                        flipDirection(li);
                                        int temp = li.other.height;
                                        li.other.height = li.height;
                                        li.height = temp;
                                        setState(li, (byte) 45);
                                        li.state = 4;
                                        li.nextMoved = true;
                                        li.moveLevel = 1;
                                        li.velocityX = 0;
                                        setState(li.other, (byte) 27);
                                        li.other.state = 4;
                                        li.other.velocityX = 0;
                                        break;
                                    }
                                    // The same edge tests as character 3's state-41 moves, but
                                    // these start state 35 and leave aiming untouched.
                                    if (li.state == 2 && li.hp > 30000 && li.velocityY < 0 && li.distance + min(i, 0) < 2
                                            && (li.velocityX < 0 && li.facing == 0 || li.velocityX > 0 && li.facing == 1)
                                            && (!li.isCPU && (isKeyMapped(5) || isKeyMapped(1)) || li.isCPU && li.aiTarget == 33)) {
                                        if (li.facing == 1) {
                                            flipDirection(li);
                                        }
                                        setState(li, (byte) 35);
                                        li.velocityY = attackDamage[li.character][4];
                                        li.velocityX = attackDamage[li.character][2];
                                        break;
                                    }
                                    if (li.state == 2 && li.hp > 30000 && li.velocityY < 0
                                            && min(frameTime, screen) - min(i, 0) - li.distance - fighterDims[li.character][2] < 2
                                            && (li.velocityX < 0 && li.facing == 1 || li.velocityX > 0 && li.facing == 0)
                                            && (!li.isCPU && (isKeyMapped(4) || isKeyMapped(0)) || li.isCPU && li.aiTarget == 32)) {
                                        if (li.facing == 0) {
                                            flipDirection(li);
                                        }
                                        setState(li, (byte) 35);
                                        li.velocityY = attackDamage[li.character][4];
                                        li.velocityX = attackDamage[li.character][2];
                                    }
                                    break;
                                }
                                setState(li, (byte) 36);
                                li.state = 4;
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                // Horizontal speed is the height gap over 16, and vertical speed
                                // is four thirds of attackDamage column 4, both truncated by int
                                // division. A gap of 32000 gives 2000; a column value of 15000
                                // gives 20000.
                                li.velocityX = abs(li.height - li.other.height) / 16;
                                li.velocityY = 4 * attackDamage[li.character][4] / 3;
                                break;
                            }
                            setState(li, (byte) 32);
                            li.state = 4;
                            li.nextMoved = true;
                            li.moveLevel = 3;
                            li.velocityX = 0;
                            li.velocityY = 0;
                            if (gameState == 0) {
                                li.hp = 0;
                            } else {
                                li.hp = max(li.hp, 0);
                            }
                            li.hitBack = false;
                            // Whichever branch ran above, hp ends at least 1, so in gameState 0 it
                            // ends at exactly 1.
                            li.hp = max(li.hp, 1);
                            li.strokeUsed = true;
                            break;
                        }
                        setState(li, (byte) 32);
                        li.state = 4;
                        li.nextMoved = true;
                        li.moveLevel = 2;
                        li.velocityX = 0;
                        li.velocityY = 0;
                        if (gameState == 0) {
                            li.hp = 0;
                        } else {
                            li.hp = max(li.hp, 0);
                        }
                        li.hitBack = false;
                        li.hp = max(li.hp, 1);
                        li.strokeUsed = true;
                        break;
                    }
                    setState(li, (byte) 32);
                    li.state = 4;
                    li.nextMoved = true;
                    li.moveLevel = 1;
                    li.velocityX = 0;
                    li.velocityY = 0;
                    if (gameState == 0) {
                        li.hp = 0;
                    } else {
                        li.hp = max(li.hp, 0);
                    }
                    li.hitBack = false;
                    li.hp = 1;
                    li.strokeUsed = true;
                    break;
                }
            case 10:
                {
                    if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                            || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, li.facing, 0, 500)) && (!li.isCPU || li.aiTarget != 20)) {
                        if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, li.facing, 0, 350))
                                && (!li.isCPU || li.aiTarget != 21)) {
                            if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                    || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, li.facing, 0, 250))
                                    && (!li.isCPU || li.aiTarget != 22)) {
                                if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                        || !matchSequence((byte) 3, (byte) 1, (byte) 9, (byte) 127, li.facing, 0, 500))
                                        && (!li.isCPU || li.aiTarget != 23)) {
                                    if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                            || !matchSequence((byte) 3, (byte) 1, (byte) 10, (byte) 127, li.facing, 0, 350))
                                            && (!li.isCPU || li.aiTarget != 24)) {
                                        if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                                || !matchSequence((byte) 3, (byte) 1, (byte) 11, (byte) 127, li.facing, 0, 250))
                                                && (!li.isCPU || li.aiTarget != 25)) {
                                            // Besides state 0–2 and a stance-127 target, this
                                            // needs hp equal to 0, or hp below 12000 with
                                            // velocityY above 0. Keys 9–11 all start it, and the
                                            // CPU uses target 29.
                                            if (li.state != 0 && li.state != 1 && li.state != 2 || li.target.stance != 127
                                                    || li.hp != 0 && (li.hp >= 12000 || li.velocityY <= 0) || (li.isCPU
                                                    || !matchSequence((byte) 1, (byte) 3, (byte) 9, (byte) 127, li.facing, 0, 350)
                                                    && !matchSequence((byte) 1, (byte) 3, (byte) 10, (byte) 127, li.facing, 0, 350)
                                                    && !matchSequence((byte) 1, (byte) 3, (byte) 11, (byte) 127, li.facing, 0, 350))
                                                    && (!li.isCPU || li.aiTarget != 29)) {
                                                if (li.state != 0 && li.state != 1 || (li.isCPU
                                                        || !matchSequence((byte) 1, (byte) 3, (byte) 6, (byte) 127, li.facing, 0, 500))
                                                        && (!li.isCPU || li.aiTarget != 26)) {
                                                    if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 1, (byte) 3,
                                                            (byte) 7, (byte) 127, li.facing, 0, 350))
                                                            && (!li.isCPU || li.aiTarget != 27)) {
                                                        if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 1,
                                                                (byte) 3, (byte) 8, (byte) 127, li.facing, 0, 250))
                                                                && (!li.isCPU || li.aiTarget != 28)) {
                                                            if (li.state == 0 && throwback != 0
                                                                    && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                                    && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127,
                                                                    li.facing, 1, 350) || matchSequence((byte) 0, (byte) 8, (byte) 127,
                                                                    (byte) 127, li.facing, 1, 350)) || li.isCPU && li.aiTarget == 19)) {
                                                                updateFacing(li.other, false);
                                                                setState(li, (byte) 45);
                                                                li.state = 4;
                                                                li.nextMoved = true;
                                                                li.velocityX = 0;
                                                                setState(li.other, (byte) 27);
                                                                li.other.state = 4;
                                                                li.other.velocityX = 0;
                                                                li.other.hitBack = false;
                                                                li.other.strokeUsed = true;
                                                                startMove(li, li.other, 16896, 58240);
                                                                break;
                                                            }
                                                            if (li.state == 0 && throwback != 0
                                                                    && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                                                    && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127,
                                                                    li.facing, 1, 350) || matchSequence((byte) 1, (byte) 8, (byte) 127,
                                                                    (byte) 127, li.facing, 1, 350)) || li.isCPU && li.aiTarget == 18)) {
                                                                updateFacing(li.other, false);
                                                                flipDirection(li);
                                                                flipDirection(li.other);
                                                                int temp = li.other.height;
                                                                li.other.height = li.height;
                                                                li.height = temp;
                                                                setState(li, (byte) 45);
                                                                li.state = 4;
                                                                li.nextMoved = true;
                                                                li.velocityX = 0;
                                                                setState(li.other, (byte) 27);
                                                                li.other.state = 4;
                                                                li.other.velocityX = 0;
                                                                li.other.hitBack = false;
                                                                li.other.strokeUsed = true;
                                                                startMove(li, li.other, 16896, 58240);
                                                            }
                                                            break;
                                                        }
                                                        // The same speed pairs as the 1,3 moves of
                                                        // characters 0 and 1 (14000/2734, 11000/1953,
                                                        // 8000/1172), but in state 38.
                                                        setState(li, (byte) 38);
                                                        li.nextMoved = true;
                                                        li.velocityY = 14000;
                                                        li.velocityX = 2734;
                                                        break;
                                                    }
                                                    setState(li, (byte) 38);
                                                    li.nextMoved = true;
                                                    li.velocityY = 11000;
                                                    li.velocityX = 1953;
                                                    break;
                                                }
                                                setState(li, (byte) 38);
                                                li.nextMoved = true;
                                                li.velocityY = 8000;
                                                li.velocityX = 1172;
                                                break;
                                            }
                                            setState(li, (byte) 36);
                                            li.state = 4;
                                            li.nextMoved = true;
                                            li.hitBack = false;
                                            li.moveLevel = 1;
                                            break;
                                        }
                                        setState(li, (byte) 34);
                                        li.nextMoved = true;
                                        li.moveLevel = 5;
                                        li.velocityX = 0;
                                        li.target.speed = 3125;
                                        break;
                                    }
                                    setState(li, (byte) 34);
                                    li.nextMoved = true;
                                    li.moveLevel = 5;
                                    li.velocityX = 0;
                                    li.target.speed = 2344;
                                    break;
                                }
                                setState(li, (byte) 34);
                                li.nextMoved = true;
                                li.moveLevel = 5;
                                li.velocityX = 0;
                                li.target.speed = 1526;
                                break;
                            }
                            setState(li, (byte) 32);
                            li.nextMoved = true;
                            li.moveLevel = 5;
                            li.velocityX = 0;
                            li.target.speed = 3125;
                            break;
                        }
                        setState(li, (byte) 32);
                        li.nextMoved = true;
                        li.moveLevel = 5;
                        li.velocityX = 0;
                        li.target.speed = 2344;
                        break;
                    }
                    setState(li, (byte) 32);
                    li.nextMoved = true;
                    li.moveLevel = 5;
                    li.velocityX = 0;
                    li.target.speed = 1526;
                    break;
                }
            case 11:
                {
                    if (li.state != 0 && li.state != 1 || (li.isCPU
                            || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, li.facing, 1000, 500))
                            && (!li.isCPU || li.aiTarget != 20)) {
                        if (li.state != 0 && li.state != 1 || (li.isCPU
                                || !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, li.facing, 1000, 350))
                                && (!li.isCPU || li.aiTarget != 21)) {
                            if (li.state != 0 && li.state != 1 || (li.isCPU
                                    || !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, li.facing, 1000, 250))
                                    && (!li.isCPU || li.aiTarget != 22)) {
                                if (li.state != 0 && li.state != 1 || (li.isCPU
                                        || !matchSequence((byte) 0, (byte) 1, (byte) 9, (byte) 127, li.facing, 1000, 500))
                                        && (!li.isCPU || li.aiTarget != 23)) {
                                    if (li.state != 0 && li.state != 1 || (li.isCPU
                                            || !matchSequence((byte) 0, (byte) 1, (byte) 10, (byte) 127, li.facing, 1000, 350))
                                            && (!li.isCPU || li.aiTarget != 24)) {
                                        if (li.state != 0 && li.state != 1 || (li.isCPU
                                                || !matchSequence((byte) 0, (byte) 1, (byte) 11, (byte) 127, li.facing, 1000, 250))
                                                && (!li.isCPU || li.aiTarget != 25)) {
                                            if (li.state != 0 && li.state != 1 && li.state != 2 || li.hp >= 12000 || (li.isCPU
                                                    || !matchSequence((byte) 3, (byte) 1, (byte) 9, (byte) 127, li.facing, 1000, 350)
                                                    && !matchSequence((byte) 3, (byte) 1, (byte) 10, (byte) 127, li.facing, 1000, 350)
                                                    && !matchSequence((byte) 3, (byte) 1, (byte) 11, (byte) 127, li.facing, 1000, 350))
                                                    && (!li.isCPU || li.aiTarget != 26)) {
                                                // Follow-ups need moveId 38 and hitNum of at least
                                                // 2. A human picks state 39, 40 or 41 with key 6, 7
                                                // or 8. The CPU only needs hp below 75000, and since
                                                // the key-6 test comes first it always gets state
                                                // 39.
                                                if (li.moveId == 38 && li.hitNum >= 2 && (!li.isCPU && isKeyMapped(6) || li.isCPU && li.hp < 75000)) {
                                                    setState(li, (byte) 39);
                                                    li.nextMoved = true;
                                                    li.moveLevel = 1;
                                                    li.state = 4;
                                                    break;
                                                }
                                                if (li.moveId == 38 && li.hitNum >= 2 && (!li.isCPU && isKeyMapped(7) || li.isCPU && li.hp < 75000)) {
                                                    setState(li, (byte) 40);
                                                    li.nextMoved = true;
                                                    li.moveLevel = 1;
                                                    li.state = 4;
                                                    break;
                                                }
                                                if (li.moveId == 38 && li.hitNum >= 2 && (!li.isCPU && isKeyMapped(8) || li.isCPU && li.hp < 75000)) {
                                                    setState(li, (byte) 41);
                                                    li.nextMoved = true;
                                                    li.moveLevel = 1;
                                                    li.state = 4;
                                                    break;
                                                }
                                                // Both throws in this case also set the opponent's
                                                // hp to 0.
                                                if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1)
                                                        && (!li.isCPU && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127,
                                                        li.facing, 1, 350)
                                                        || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350))
                                                        || li.isCPU && li.aiTarget == 19)) {
                                                    updateFacing(li.other, false);
                                                    setState(li, (byte) 45);
                                                    li.state = 4;
                                                    li.nextMoved = true;
                                                    li.velocityX = 0;
                                                    setState(li.other, (byte) 27);
                                                    li.other.state = 4;
                                                    li.other.velocityX = 0;
                                                    li.other.hp = 0;
                                                    li.other.hitBack = false;
                                                    li.other.strokeUsed = true;
                                                    startMove(li, li.other, 17408, 56784);
                                                    break;
                                                }
                                                if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1)
                                                        && (!li.isCPU && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127,
                                                        li.facing, 1, 350)
                                                        || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350))
                                                        || li.isCPU && li.aiTarget == 18)) {
                                                    updateFacing(li.other, false);
                                                    flipDirection(li);
                                                    flipDirection(li.other);
                                                    int temp = li.other.height;
                                                    li.other.height = li.height;
                                                    li.height = temp;
                                                    setState(li, (byte) 45);
                                                    li.state = 4;
                                                    li.nextMoved = true;
                                                    li.velocityX = 0;
                                                    setState(li.other, (byte) 27);
                                                    li.other.state = 4;
                                                    li.other.velocityX = 0;
                                                    li.other.hp = 0;
                                                    li.other.hitBack = false;
                                                    li.other.strokeUsed = true;
                                                    startMove(li, li.other, 17408, 56784);
                                                }
                                                break;
                                            }
                                            setState(li, (byte) 37);
                                            li.state = 4;
                                            li.nextMoved = true;
                                            li.moveLevel = 1;
                                            // Horizontal speed is the height gap over 12: a gap of
                                            // 24000 gives 2000.
                                            li.velocityX = abs(li.height - li.other.height) / 12;
                                            li.velocityY = attackDamage[li.character][4];
                                            break;
                                        }
                                        // The 0,1 dashes raise hp to at least 1 and set
                                        // strokeUsed, with velocityX 4500, 3750 and 3000.
                                        setState(li, (byte) 35);
                                        li.nextMoved = true;
                                        li.moveLevel = 1;
                                        li.velocityX = 4500;
                                        li.state = 4;
                                        li.hp = max(li.hp, 1);
                                        li.strokeUsed = true;
                                        break;
                                    }
                                    setState(li, (byte) 35);
                                    li.nextMoved = true;
                                    li.moveLevel = 1;
                                    li.velocityX = 3750;
                                    li.state = 4;
                                    li.hp = max(li.hp, 1);
                                    li.strokeUsed = true;
                                    break;
                                }
                                setState(li, (byte) 35);
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                li.velocityX = 3000;
                                li.state = 4;
                                li.hp = max(li.hp, 1);
                                li.strokeUsed = true;
                                break;
                            }
                            setState(li, (byte) 32);
                            li.nextMoved = true;
                            li.moveLevel = 4;
                            li.velocityX = 2500;
                            li.state = 4;
                            li.hp = max(li.hp, 1);
                            li.strokeUsed = true;
                            break;
                        }
                        setState(li, (byte) 32);
                        li.nextMoved = true;
                        li.moveLevel = 3;
                        li.velocityX = 2500;
                        li.state = 4;
                        li.hp = max(li.hp, 1);
                        li.strokeUsed = true;
                        break;
                    }
                    setState(li, (byte) 32);
                    li.nextMoved = true;
                    li.moveLevel = 2;
                    li.velocityX = 2500;
                    li.state = 4;
                    li.hp = max(li.hp, 1);
                    li.strokeUsed = true;
                    break;
                }
            case 12:
                {
                    // In this case throws are tested before any special, so a throw sequence wins
                    // over every move below. This one flips both fighters; the next one swaps
                    // heights instead.
                    if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU && (matchSequence((byte) 0,
                            (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                            || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350)) || li.isCPU && li.aiTarget == 19)) {
                        updateFacing(li.other, false);
                        flipDirection(li);
                        flipDirection(li.other);
                        setState(li, (byte) 45);
                        li.state = 4;
                        li.nextMoved = true;
                        li.velocityX = 0;
                        setState(li.other, (byte) 27);
                        li.other.state = 4;
                        li.other.velocityX = 0;
                        li.other.hp = 0;
                        li.other.hitBack = false;
                        li.other.strokeUsed = true;
                        startMove(li, li.other, 3584, 44418);
                        break;
                    }
                    if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU && (matchSequence((byte) 1,
                            (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                            || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350)) || li.isCPU && li.aiTarget == 18)) {
                        updateFacing(li.other, false);
                        int temp = li.other.height;
                        li.other.height = li.height;
                        li.height = temp;
                        setState(li, (byte) 45);
                        li.state = 4;
                        li.nextMoved = true;
                        li.velocityX = 0;
                        setState(li.other, (byte) 27);
                        li.other.state = 4;
                        li.other.velocityX = 0;
                        li.other.hp = 0;
                        li.other.hitBack = false;
                        li.other.strokeUsed = true;
                        // startMove gets 0 here and 3584 in the flipped variant above.
                        startMove(li, li.other, 0, 44418);
                        break;
                    }
                    if (li.state != 0 && li.state != 1 && li.state != 2 || li.hp >= 12000 || (li.isCPU
                            || !matchSequence((byte) 0, (byte) 1, (byte) 9, (byte) 127, li.facing, 1000, 500))
                            && (!li.isCPU || li.aiTarget != 20)) {
                        if (li.state != 0 && li.state != 1 && li.state != 2 || li.hp >= 12000 || (li.isCPU
                                || !matchSequence((byte) 0, (byte) 1, (byte) 10, (byte) 127, li.facing, 1000, 350))
                                && (!li.isCPU || li.aiTarget != 21)) {
                            if (li.state != 0 && li.state != 1 && li.state != 2 || li.hp >= 12000 || (li.isCPU
                                    || !matchSequence((byte) 0, (byte) 1, (byte) 11, (byte) 127, li.facing, 1000, 250))
                                    && (!li.isCPU || li.aiTarget != 22)) {
                                if (li.state != 0 && li.state != 1 || li.isCPU || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127,
                                        li.facing, 1, 350) && !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, li.facing, 1, 350)
                                        && !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, li.facing, 1, 350)
                                        && (!li.isCPU || li.aiTarget != 23)) {
                                    if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 3, (byte) 1, (byte) 9,
                                            (byte) 127, li.facing, 1, 350)
                                            && !matchSequence((byte) 3, (byte) 1, (byte) 10, (byte) 127, li.facing, 1, 350)
                                            && !matchSequence((byte) 3, (byte) 1, (byte) 11, (byte) 127, li.facing, 1, 350))
                                            && (!li.isCPU || li.aiTarget != 24)) {
                                        // When nothing matches here, the case ends without
                                        // starting a move.
                                        if (li.state != 0 && li.state != 1 || throwback == 0 || li.other.state != 0 && li.other.state != 1
                                                || (li.isCPU || !matchSequence((byte) 1, (byte) 11, (byte) 127, (byte) 127, li.facing, 1,
                                                350) && !matchSequence((byte) 0, (byte) 11, (byte) 127, (byte) 127, li.facing, 1, 350))
                                                && (!li.isCPU || li.aiTarget != 25)) {
                                            break;
                                        }
                                        // A human's 1,11 sequence moves the opponent to the
                                        // attacker's height; any other path flips both fighters.
                                        // The attacker is then set 5120 from the opponent's
                                        // height, minus when facing 1 and plus when facing 0:
                                        // opponent at 40000 and facing 1 gives 34880.
                                        if (matchSequence((byte) 1, (byte) 11, (byte) 127, (byte) 127, li.facing, 1, 350)) {
                                            li.other.height = li.height;
                                        } else {
                                            updateFacing(li.other, false);
                                            flipDirection(li);
                                            flipDirection(li.other);
                                        }
                                        li.height = li.other.height;
                                        if (li.facing == 1) {
                                            li.height -= 5120;
                                        } else {
                                            li.height += 5120;
                                        }
                                        setState(li, (byte) 41);
                                        li.state = 4;
                                        li.nextMoved = true;
                                        li.moveLevel = 1;
                                        li.velocityX = 0;
                                        setState(li.other, (byte) 27);
                                        li.other.state = 4;
                                        li.other.strokeUsed = true;
                                        li.other.hitBack = false;
                                        li.other.velocityX = 0;
                                        break;
                                    }
                                    setState(li, (byte) 35);
                                    li.state = 4;
                                    // moveLevel is 1 for a human 1,3,1,9 match and 2 for a human
                                    // 1,3,1,10 match. It is always 2 for the CPU and 3 for any
                                    // other human input.
                                    if (matchSequence((byte) 1, (byte) 3, (byte) 1, (byte) 9, li.facing, 1, 350) && !li.isCPU) {
                                        li.moveLevel = 1;
                                    } else if (!matchSequence((byte) 1, (byte) 3, (byte) 1, (byte) 10, li.facing, 1, 350) && !li.isCPU) {
                                        li.moveLevel = 3;
                                    } else {
                                        li.moveLevel = 2;
                                    }
                                    li.nextMoved = true;
                                    li.velocityX = 0;
                                    li.velocityY = 0;
                                    if (gameState == 0) {
                                        li.hp = 0;
                                        break;
                                    }
                                    li.hp = max(li.hp, 0);
                                    break;
                                }
                                // animFrame is reset to 0 with this move.
                                setState(li, (byte) 37);
                                li.animFrame = 0;
                                li.moveLevel = 1;
                                li.nextMoved = true;
                                li.state = 4;
                                break;
                            }
                            setState(li, (byte) 34);
                            li.nextMoved = true;
                            li.moveLevel = 4;
                            li.velocityX = 0;
                            li.velocityY = 0;
                            if (gameState == 0) {
                                li.hp = 0;
                                break;
                            }
                            li.hp = max(li.hp, 0);
                            break;
                        }
                        setState(li, (byte) 34);
                        li.nextMoved = true;
                        li.moveLevel = 3;
                        li.velocityX = 0;
                        li.velocityY = 0;
                        if (gameState == 0) {
                            li.hp = 0;
                            break;
                        }
                        li.hp = max(li.hp, 0);
                        break;
                    }
                    setState(li, (byte) 34);
                    li.nextMoved = true;
                    li.moveLevel = 2;
                    li.velocityX = 0;
                    li.velocityY = 0;
                    if (gameState == 0) {
                        li.hp = 0;
                        break;
                    }
                    li.hp = max(li.hp, 0);
                    break;
                }
            case 13:
                {
                    // The first three specials are throw-range moves that need the close flag and
                    // an opponent in state 0 or 1.
                    if (li.state != 0 && li.state != 1 || throwback == 0 || li.other.state != 0 && li.other.state != 1 || (li.isCPU
                            || !matchSequence((byte) 1, (byte) 1, (byte) 8, (byte) 127, li.facing, 1, 350)) && (!li.isCPU || li.aiTarget != 20)) {
                        if (li.state != 0 && li.state != 1 || throwback == 0 || li.other.state != 0 && li.other.state != 1 || (li.isCPU
                                || !matchSequence((byte) 1, (byte) 11, (byte) 127, (byte) 127, li.facing, 1, 350))
                                && (!li.isCPU || li.aiTarget != 21)) {
                            if (li.state != 0 && li.state != 1 || throwback == 0 || li.other.state != 0 && li.other.state != 1 || (li.isCPU
                                    || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, li.facing, 1, 350))
                                    && (!li.isCPU || li.aiTarget != 24)) {
                                if (li.state == 2 && (!li.isCPU
                                        && matchSequence((byte) 3, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                        || li.isCPU && li.aiTarget == 22)) {
                                    // hp is raised to at least half of comboAnimIndex column 1: an
                                    // entry of 50000 lifts hp to 25000 unless it is already
                                    // higher.
                                    if (li.hp < comboAnimIndex[li.character][1] / 2) {
                                        li.hp = comboAnimIndex[li.character][1] / 2;
                                    }
                                    setState(li, (byte) 33);
                                    li.moveLevel = 2;
                                    li.state = 4;
                                    li.nextMoved = true;
                                    li.velocityX = 0;
                                    li.velocityY = 0;
                                    li.strokeUsed = true;
                                    break;
                                }
                                if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 1, (byte) 3, (byte) 6, (byte) 127,
                                        li.facing, 1, 350) && !matchSequence((byte) 1, (byte) 3, (byte) 8, (byte) 127, li.facing, 1, 350)
                                        && !matchSequence((byte) 1, (byte) 3, (byte) 7, (byte) 127, li.facing, 1, 350))
                                        && (!li.isCPU || li.aiTarget != 23)) {
                                    // These throws put the opponent in state 29, zero its hp, and
                                    // call startThrow instead of startMove.
                                    if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                            && (matchSequence((byte) 0, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                            || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350))
                                            || li.isCPU && li.aiTarget == 19)) {
                                        updateFacing(li.other, false);
                                        flipDirection(li);
                                        flipDirection(li.other);
                                        setState(li, (byte) 45);
                                        li.state = 4;
                                        li.nextMoved = true;
                                        li.velocityX = 0;
                                        setState(li.other, (byte) 29);
                                        li.other.state = 4;
                                        li.other.velocityX = 0;
                                        li.other.hp = 0;
                                        li.other.hitBack = false;
                                        li.other.strokeUsed = true;
                                        startThrow(li, li.other, 0, 56784);
                                        break;
                                    }
                                    if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU
                                            && (matchSequence((byte) 1, (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                            || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350))
                                            || li.isCPU && li.aiTarget == 18)) {
                                        updateFacing(li.other, false);
                                        int temp = li.other.height;
                                        li.other.height = li.height;
                                        li.height = temp;
                                        setState(li, (byte) 45);
                                        li.state = 4;
                                        li.nextMoved = true;
                                        li.velocityX = 0;
                                        setState(li.other, (byte) 29);
                                        li.other.state = 4;
                                        li.other.velocityX = 0;
                                        li.other.hp = 0;
                                        li.other.hitBack = false;
                                        li.other.strokeUsed = true;
                                        startThrow(li, li.other, 0, 56784);
                                    }
                                    break;
                                }
                                setState(li, (byte) 32);
                                // hp is set to exactly 1000.
                                li.hp = 1000;
                                li.strokeUsed = true;
                                li.state = 4;
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                break;
                            }
                            setState(li, (byte) 37);
                            li.moveLevel = 1;
                            li.state = 4;
                            li.nextMoved = true;
                            li.velocityX = 0;
                            li.velocityY = 0;
                            // Here startMove runs before the opponent's state is forced to 4.
                            setState(li.other, (byte) 27);
                            startMove(li, li.other, 10752, 53872);
                            li.other.state = 4;
                            break;
                        }
                        updateFacing(li.other, false);
                        setState(li, (byte) 35);
                        li.state = 4;
                        li.nextMoved = true;
                        li.moveLevel = 7;
                        li.velocityX = 0;
                        setState(li.other, (byte) 27);
                        li.other.state = 4;
                        li.other.strokeUsed = true;
                        li.other.hitBack = false;
                        li.other.velocityX = 0;
                        startMove(li, li.other, 15800, 49696);
                        break;
                    }
                    // Throw-range special for the 1,1,8 sequence or target 20; it holds the
                    // opponent in state 4 before startMove.
                    updateFacing(li.other, false);
                    setState(li, (byte) 39);
                    li.state = 4;
                    li.nextMoved = true;
                    li.moveLevel = 7;
                    li.velocityX = 0;
                    setState(li.other, (byte) 27);
                    li.other.state = 4;
                    li.other.strokeUsed = true;
                    li.other.hitBack = false;
                    li.other.velocityX = 0;
                    startMove(li, li.other, 12288, 51516);
                    break;
                }
            case 14:
                {
                    if (li.state == 0 && throwback != 0 && !li.isCPU && (li.other.state == 0 || li.other.state == 1) && (matchSequence((byte) 1,
                            (byte) 11, (byte) 127, (byte) 127, li.facing, 1, 350)
                            || matchSequence((byte) 0, (byte) 11, (byte) 127, (byte) 127, li.facing, 1, 350) || li.isCPU && li.aiTarget == 20
                            || li.isCPU && li.aiTarget == 21)) {
                        // Unless a human entered the 1,11 sequence, both fighters are flipped.
                        // Either way the attacker is then set 5120 from the opponent's height,
                        // minus when facing 1 and plus when facing 0.
                        if (!matchSequence((byte) 1, (byte) 11, (byte) 127, (byte) 127, li.facing, 1, 350) && (!li.isCPU || li.aiTarget != 20)) {
                            updateFacing(li.other, false);
                            flipDirection(li);
                            flipDirection(li.other);
                        } else {
                            li.other.height = li.height;
                        }
                        li.height = li.other.height;
                        if (li.facing == 1) {
                            li.height -= 5120;
                        } else {
                            li.height += 5120;
                        }
                        setState(li, (byte) 36);
                        li.state = 4;
                        li.nextMoved = true;
                        li.moveLevel = 1;
                        li.velocityX = 0;
                        setState(li.other, (byte) 27);
                        li.other.state = 4;
                        li.other.strokeUsed = true;
                        li.other.hitBack = false;
                        li.other.velocityX = 0;
                        break;
                    }
                    if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU && (matchSequence((byte) 0,
                            (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                            || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350)) || li.isCPU && li.aiTarget == 19)) {
                        updateFacing(li.other, false);
                        flipDirection(li);
                        flipDirection(li.other);
                        setState(li, (byte) 45);
                        li.state = 4;
                        li.nextMoved = true;
                        li.velocityX = 0;
                        setState(li.other, (byte) 29);
                        li.other.state = 4;
                        li.other.velocityX = 0;
                        li.other.hp = 0;
                        li.other.hitBack = false;
                        li.other.strokeUsed = true;
                        startThrow(li, li.other, 0, 56784);
                        break;
                    }
                    if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU && (matchSequence((byte) 1,
                            (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                            || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350)) || li.isCPU && li.aiTarget == 18)) {
                        updateFacing(li.other, false);
                        int temp = li.other.height;
                        li.other.height = li.height;
                        li.height = temp;
                        setState(li, (byte) 45);
                        li.state = 4;
                        li.nextMoved = true;
                        li.velocityX = 0;
                        setState(li.other, (byte) 29);
                        li.other.state = 4;
                        li.other.velocityX = 0;
                        if (gameState == 0) {
                            li.hp = 0;
                        } else {
                            li.hp = max(li.hp, 0);
                        }
                        li.other.hitBack = false;
                        li.other.strokeUsed = true;
                        startThrow(li, li.other, 0, 56784);
                        break;
                    }
                    // CPU targets 23, 24 and 25 all select this move, as do the 3,1 sequences with
                    // keys 6–8.
                    if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, li.facing, 1,
                            350) && !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, li.facing, 1, 350)
                            && !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, li.facing, 1, 350)) && (!li.isCPU || li.aiTarget != 23)
                            && (!li.isCPU || li.aiTarget != 24) && (!li.isCPU || li.aiTarget != 25)) {
                        if (li.state != 0 && li.state != 1 || (li.isCPU
                                || !matchSequence((byte) 1, (byte) 11, (byte) 127, (byte) 127, li.facing, 1, 350))
                                && (!li.isCPU || li.aiTarget != 22)) {
                            // CPU targets 26–28 or the 0,3 sequences with keys 9–11 start this
                            // move.
                            if (li.state != 0 && li.state != 1 || (li.isCPU || !matchSequence((byte) 0, (byte) 3, (byte) 9, (byte) 127,
                                    li.facing, 1, 350) && !matchSequence((byte) 0, (byte) 3, (byte) 10, (byte) 127, li.facing, 1, 350)
                                    && !matchSequence((byte) 0, (byte) 3, (byte) 11, (byte) 127, li.facing, 1, 350))
                                    && (!li.isCPU || li.aiTarget != 26) && (!li.isCPU || li.aiTarget != 27) && (!li.isCPU || li.aiTarget != 28)) {
                                break;
                            }
                            setState(li, (byte) 39);
                            // hp rises by 3640 but never ends below 3640: −1000 gives 3640, and
                            // 5000 gives 8640.
                            li.hp = max(li.hp + 3640, 3640);
                            li.velocityX = 500;
                            li.state = 4;
                            li.strokeUsed = true;
                            li.nextMoved = true;
                            li.moveLevel = 2;
                            // moveLevel starts at 2 and becomes 4 for the key-10 sequence (target
                            // 27) or 6 for key 11 (target 28).
                            if (!matchSequence((byte) 0, (byte) 3, (byte) 10, (byte) 127, li.facing, 1, 350) && (!li.isCPU || li.aiTarget != 27)) {
                                if (!matchSequence((byte) 0, (byte) 3, (byte) 11, (byte) 127, li.facing, 1, 350)
                                        && (!li.isCPU || li.aiTarget != 28)) {
                                    break;
                                }
                                li.moveLevel += 4;
                                break;
                            }
                            li.moveLevel += 2;
                            break;
                        }
                        setState(li, (byte) 33);
                        li.animFrame = 0;
                        li.moveLevel = 1;
                        li.velocityX = 0;
                        li.nextMoved = true;
                        li.state = 4;
                        // hp is set to exactly 1.
                        li.hp = 1;
                        li.strokeUsed = true;
                        break;
                    }
                    setState(li, (byte) 32);
                    li.state = 4;
                    li.nextMoved = true;
                    li.strokeUsed = true;
                    li.hp = max(li.hp, 1);
                    li.velocityX = 5000;
                    // moveLevel is 1 for the key-6 sequence or target 23, 2 for key 7 or target
                    // 24, and 3 otherwise.
                    if (!matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, li.facing, 1, 350) && (!li.isCPU || li.aiTarget != 23)) {
                        if (!matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, li.facing, 1, 350) && (!li.isCPU || li.aiTarget != 24)) {
                            li.moveLevel = 3;
                            break;
                        }
                        li.moveLevel = 2;
                        break;
                    }
                    li.moveLevel = 1;
                    break;
                }
            case 15:
                {
                    // One test takes keys 6, 7 and 8 of the 3,1 sequence, all with last argument
                    // 500; the CPU uses target 20.
                    if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                            || !matchSequence((byte) 3, (byte) 1, (byte) 6, (byte) 127, li.facing, 1000, 500))
                            && (li.isCPU || !matchSequence((byte) 3, (byte) 1, (byte) 7, (byte) 127, li.facing, 1000, 500))
                            && (li.isCPU || !matchSequence((byte) 3, (byte) 1, (byte) 8, (byte) 127, li.facing, 1000, 500))
                            && (!li.isCPU || li.aiTarget != 20)) {
                        if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU && (matchSequence((byte) 0,
                                (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                || matchSequence((byte) 0, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350))
                                || li.isCPU && li.aiTarget == 19)) {
                            updateFacing(li.other, false);
                            flipDirection(li);
                            flipDirection(li.other);
                            // This throw flips both fighters and swaps heights; the key-1 throw
                            // below does neither.
                            int temp = li.other.height;
                            li.other.height = li.height;
                            li.height = temp;
                            setState(li, (byte) 45);
                            li.state = 4;
                            li.nextMoved = true;
                            li.velocityX = 0;
                            setState(li.other, (byte) 27);
                            li.other.state = 4;
                            li.other.velocityX = 0;
                            li.other.hitBack = false;
                            li.other.strokeUsed = true;
                            startMove(li, li.other, 14336, -1);
                            break;
                        }
                        if (li.state == 0 && throwback != 0 && (li.other.state == 0 || li.other.state == 1) && (!li.isCPU && (matchSequence((byte) 1,
                                (byte) 7, (byte) 127, (byte) 127, li.facing, 1, 350)
                                || matchSequence((byte) 1, (byte) 8, (byte) 127, (byte) 127, li.facing, 1, 350))
                                || li.isCPU && li.aiTarget == 18)) {
                            updateFacing(li.other, false);
                            setState(li, (byte) 45);
                            li.state = 4;
                            li.nextMoved = true;
                            li.velocityX = 0;
                            setState(li.other, (byte) 27);
                            li.other.state = 4;
                            li.other.velocityX = 0;
                            li.other.hitBack = false;
                            li.other.strokeUsed = true;
                            startMove(li, li.other, 14336, -1);
                            break;
                        }
                        if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                || !matchSequence((byte) 0, (byte) 1, (byte) 6, (byte) 127, li.facing, 1000, 500))
                                && (!li.isCPU || li.aiTarget != 23)) {
                            if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                    || !matchSequence((byte) 0, (byte) 1, (byte) 7, (byte) 127, li.facing, 1000, 350))
                                    && (!li.isCPU || li.aiTarget != 24)) {
                                if (li.state != 0 && li.state != 1 || li.target.stance != 127 || (li.isCPU
                                        || !matchSequence((byte) 0, (byte) 1, (byte) 8, (byte) 127, li.facing, 1000, 250))
                                        && (!li.isCPU || li.aiTarget != 25)) {
                                    // Keys 9–11 share one test. moveLevel is 1 only when the key-9
                                    // sequence matched, and 2 otherwise.
                                    if (li.state != 0 && li.state != 1 && li.state != 2 || li.hp >= 12000 || (li.isCPU
                                            || !matchSequence((byte) 0, (byte) 1, (byte) 9, (byte) 127, li.facing, 1000, 250)
                                            && !matchSequence((byte) 0, (byte) 1, (byte) 10, (byte) 127, li.facing, 1000, 250)
                                            && !matchSequence((byte) 0, (byte) 1, (byte) 11, (byte) 127, li.facing, 1000, 250))
                                            && (!li.isCPU || li.aiTarget != 21)) {
                                        break;
                                    }
                                    setState(li, (byte) 32);
                                    li.state = 4;
                                    li.nextMoved = true;
                                    li.animFrame = 0;
                                    if (matchSequence((byte) 0, (byte) 1, (byte) 9, (byte) 127, li.facing, 1000, 250)) {
                                        li.moveLevel = 1;
                                        break;
                                    }
                                    li.moveLevel = 2;
                                    break;
                                }
                                setState(li, (byte) 33);
                                li.state = 4;
                                li.nextMoved = true;
                                li.moveLevel = 1;
                                li.velocityX = 0;
                                li.target.speed = 3000;
                                break;
                            }
                            setState(li, (byte) 33);
                            li.state = 4;
                            li.nextMoved = true;
                            li.moveLevel = 1;
                            li.velocityX = 0;
                            li.target.speed = 2300;
                            break;
                        }
                        setState(li, (byte) 33);
                        li.state = 4;
                        li.nextMoved = true;
                        li.moveLevel = 1;
                        li.velocityX = 0;
                        li.target.speed = 1500;
                        break;
                    }
                    setState(li, (byte) 34);
                    li.state = 4;
                    li.nextMoved = true;
                    if (li.isCPU) {
                        // The CPU's moveLevel is nextRandomByte() % 2 + 2, which gives 2 or 3 for
                        // a non-negative value. Java's % keeps the dividend's sign, so a negative
                        // value gives 1 or 2.
                        li.moveLevel = nextRandomByte() % 2 + 2;
                    } else {
                        li.moveLevel = 1;
                    }
                    li.velocityX = 0;
                    li.hp = 1;
                    li.strokeUsed = true;
                    break;
                }
            // A character outside 0–15 starts no special and goes straight to the generic state
            // handling.
            default:
                break;
        }
        // A move started in the switch ends the tick here. For a human, nextMove takes frameAction
        // and resetNotes runs unless a branch cleared backup. For the CPU, aiTarget goes back to
        // 127, which matches no action, so the same special is not triggered again on the next
        // tick.
        if (li.nextMoved) {
            if (!li.isCPU) {
                if (backup != 0) {
                    resetNotes();
                }
                li.nextMove = frameAction;
                return;
            }
            li.aiTarget = 127;
            return;
        }
        // In state 5 with moveId 27, 28, 7 or 6, a CPU always has moving set, while a human has it
        // only when holding key 0 while facing 0 or key 1 while facing 1. Key 3 then swaps moveId
        // 7 to state 6 and moveId 6 to state 7. The CPU makes the same swap from column 1 of its
        // aiActions row: 1 for 7 to 6, 0 for 6 to 7.
        if (li.state == 5) {
            if (li.moveId == 27 || li.moveId == 28 || li.moveId == 7 || li.moveId == 6) {
                if (li.isCPU || !li.isCPU && (li.facing == 0 && isKeyMapped(0) || li.facing == 1 && isKeyMapped(1))) {
                    li.moving = 1;
                }
                if (li.moveId == 7 && (!li.isCPU && isKeyMapped(3) || li.isCPU && li.aiTarget != 127 && li.aiActions[li.aiTarget][1] == 1)) {
                    setState(li, (byte) 6);
                    li.nextMoved = true;
                } else if (li.moveId == 6 && (!li.isCPU && isKeyMapped(3) || li.isCPU && li.aiTarget != 127 && li.aiActions[li.aiTarget][1] == 0)) {
                    setState(li, (byte) 7);
                    li.nextMoved = true;
                }
            }
        } else if (li.state == 2) {
            // In state 2, a fighter with velocityY of 0 or more and hp at most 25000 cannot attack
            // here; it only drops to state 20 when its moveId is outside 32–41. Otherwise keys
            // 6–11, or CPU targets 12–17, start states 21–26 in that order.
            if (li.velocityY >= 0 && li.hp <= 25000) {
                if (li.moveId < 32 || li.moveId > 41) {
                    setState(li, (byte) 20);
                }
            } else if (!li.isCPU && isKeyMapped(6) || li.isCPU && li.aiTarget == 12) {
                setState(li, (byte) 21);
                li.nextMoved = true;
                li.aiTarget = 127;
            } else if (!li.isCPU && isKeyMapped(7) || li.isCPU && li.aiTarget == 13) {
                setState(li, (byte) 22);
                li.nextMoved = true;
                li.aiTarget = 127;
            } else if (!li.isCPU && isKeyMapped(8) || li.isCPU && li.aiTarget == 14) {
                setState(li, (byte) 23);
                li.nextMoved = true;
                li.aiTarget = 127;
            } else if (!li.isCPU && isKeyMapped(9) || li.isCPU && li.aiTarget == 15) {
                setState(li, (byte) 24);
                li.nextMoved = true;
                li.aiTarget = 127;
            } else if (!li.isCPU && isKeyMapped(10) || li.isCPU && li.aiTarget == 16) {
                setState(li, (byte) 25);
                li.nextMoved = true;
                li.aiTarget = 127;
            } else if (!li.isCPU && isKeyMapped(11) || li.isCPU && li.aiTarget == 17) {
                setState(li, (byte) 26);
                li.nextMoved = true;
                li.aiTarget = 127;
            }
        } else if (li.state == 1) {
            // Key 2 starts state 9 with vertical speed only, and only for a human; the CPU has no
            // target for this variant. In the next two branches, key 5 takes column 2 when facing
            // 0 and column 3 when facing 1, and key 4 the reverse.
            if (li.moveId == 5 && !li.isCPU && isKeyMapped(2)) {
                setState(li, (byte) 9);
                li.velocityY = attackDamage[li.character][4];
            } else if (li.moveId == 5 && (!li.isCPU && isKeyMapped(5) || li.isCPU && li.aiTarget == 33)) {
                setState(li, (byte) 9);
                if (li.facing == 0) {
                    li.velocityX = attackDamage[li.character][2];
                } else {
                    li.velocityX = attackDamage[li.character][3];
                }
                li.velocityY = attackDamage[li.character][4];
            } else if (li.moveId == 5 && (!li.isCPU && isKeyMapped(4) || li.isCPU && li.aiTarget == 32)) {
                setState(li, (byte) 9);
                if (li.facing == 0) {
                    li.velocityX = attackDamage[li.character][3];
                } else {
                    li.velocityX = attackDamage[li.character][2];
                }
                li.velocityY = attackDamage[li.character][4];
            } else if (li.isCPU && li.moveId == 5 && li.aiTarget != 127 && li.aiActions[li.aiTarget][1] == 2) {
                setState(li, (byte) 9);
                li.velocityX = attackDamage[li.character][2];
                li.velocityY = attackDamage[li.character][4];
            } else if (!li.isCPU && isKeyMapped(6) || li.isCPU && li.aiTarget == 6) {
                setState(li, (byte) 11);
                li.nextMoved = true;
                li.aiTarget = 127;
                li.velocityX = 0;
            } else if (!li.isCPU && isKeyMapped(7) || li.isCPU && li.aiTarget == 7) {
                setState(li, (byte) 12);
                li.nextMoved = true;
                li.aiTarget = 127;
                li.velocityX = 0;
            } else if (!li.isCPU && isKeyMapped(8) || li.isCPU && li.aiTarget == 8) {
                setState(li, (byte) 13);
                li.nextMoved = true;
                li.aiTarget = 127;
                li.velocityX = 0;
            } else if (!li.isCPU && isKeyMapped(9) || li.isCPU && li.aiTarget == 9) {
                setState(li, (byte) 17);
                li.nextMoved = true;
                li.aiTarget = 127;
                li.velocityX = 0;
            } else if (!li.isCPU && isKeyMapped(10) || li.isCPU && li.aiTarget == 10) {
                setState(li, (byte) 18);
                li.nextMoved = true;
                li.aiTarget = 127;
                li.velocityX = 0;
            } else if (!li.isCPU && isKeyMapped(11) || li.isCPU && li.aiTarget == 11) {
                setState(li, (byte) 19);
                li.nextMoved = true;
                li.aiTarget = 127;
                li.velocityX = 0;
            } else if (li.moveId == 5 && (gameState == 1 && (isKeyMapped(1) || isKeyMapped(0))
                    || !li.isCPU && (isKeyMapped(3) || li.facing == 0 && isKeyMapped(1) || li.facing == 1 && isKeyMapped(0))
                    || li.isCPU && li.aiTarget != 127 && li.aiActions[li.aiTarget][1] == 0)) {
                setState(li, (byte) 10);
                li.velocityX = 0;
                if (isKeyMapped(3)) {
                    li.nextMoved = true;
                }
            } else if (!li.isCPU && isKeyMapped(0)) {
                li.velocityX = 0;
                setState(li, (byte) 5);
                if (li.facing == 0) {
                    li.moving = 1;
                }
            } else if (!li.isCPU && isKeyMapped(1)) {
                li.velocityX = 0;
                setState(li, (byte) 5);
                if (li.facing == 1) {
                    li.moving = 1;
                }
            } else {
                setState(li, (byte) 5);
                li.velocityX = 0;
                if (li.isCPU) {
                    li.moving = 1;
                }
            }
        } else if (li.state == 0) {
            // Key 0 (CPU target 30) is tested before key 1 (target 31), so holding both takes the
            // key-0 branch. These walk branches apply only in moveId 0, 1 or 7, and for moveId 7
            // the current velocityX is kept.
            if (li.moveId != 1 && li.moveId != 0 && li.moveId != 7 || (li.isCPU || !isKeyMapped(0)) && (!li.isCPU || li.aiTarget != 30)) {
                if (li.moveId != 1 && li.moveId != 0 && li.moveId != 7 || (li.isCPU || !isKeyMapped(1)) && (!li.isCPU || li.aiTarget != 31)) {
                    // Keys 6–11, or CPU targets 0–5, start states 2, 3, 4, 14, 15 and 16 from
                    // state 0.
                    if (!li.isCPU && isKeyMapped(6) || li.isCPU && li.aiTarget == 0) {
                        setState(li, (byte) 2);
                        li.velocityX = 0;
                        li.nextMoved = true;
                        li.aiTarget = 127;
                    } else if (!li.isCPU && isKeyMapped(7) || li.isCPU && li.aiTarget == 1) {
                        setState(li, (byte) 3);
                        li.velocityX = 0;
                        li.nextMoved = true;
                        li.aiTarget = 127;
                    } else if (!li.isCPU && isKeyMapped(8) || li.isCPU && li.aiTarget == 2) {
                        setState(li, (byte) 4);
                        li.nextMoved = true;
                        li.aiTarget = 127;
                        li.velocityX = 0;
                    } else if (!li.isCPU && isKeyMapped(9) || li.isCPU && li.aiTarget == 3) {
                        setState(li, (byte) 14);
                        li.nextMoved = true;
                        li.aiTarget = 127;
                        li.velocityX = 0;
                    } else if (!li.isCPU && isKeyMapped(10) || li.isCPU && li.aiTarget == 4) {
                        setState(li, (byte) 15);
                        li.nextMoved = true;
                        li.aiTarget = 127;
                        li.velocityX = 0;
                    } else if (!li.isCPU && isKeyMapped(11) || li.isCPU && li.aiTarget == 5) {
                        setState(li, (byte) 16);
                        li.nextMoved = true;
                        li.aiTarget = 127;
                        li.velocityX = 0;
                    } else if (li.moveId != 0 && li.moveId != 1 || li.isCPU || !isKeyMapped(2)) {
                        if (li.moveId != 0 && li.moveId != 1 || (li.isCPU || !isKeyMapped(5)) && (!li.isCPU || li.aiTarget != 33)) {
                            if (li.moveId != 0 && li.moveId != 1 || (li.isCPU || !isKeyMapped(4)) && (!li.isCPU || li.aiTarget != 32)) {
                                // The aiTarget == 127 test short-circuits before aiActions is
                                // indexed; that order has to stay.
                                if (li.moveId != 0 && li.moveId != 1
                                        || (li.isCPU || !isKeyMapped(3)) && (!li.isCPU || li.aiTarget == 127 || li.aiActions[li.aiTarget][1] != 1)) {
                                    // A CPU in moveId 0 whose action has column 1 equal to 2
                                    // starts state 9 with column 2 speed whatever its facing.
                                    // Otherwise the fighter goes to state 0 at rest, and the CPU
                                    // keeps moving set.
                                    if (li.isCPU && li.moveId == 0 && li.aiTarget != 127 && li.aiActions[li.aiTarget][1] == 2) {
                                        setState(li, (byte) 9);
                                        li.velocityX = attackDamage[li.character][2];
                                        li.velocityY = attackDamage[li.character][4];
                                    } else {
                                        li.velocityX = 0;
                                        setState(li, (byte) 0);
                                        if (li.isCPU) {
                                            li.moving = 1;
                                        }
                                    }
                                } else {
                                    setState(li, (byte) 8);
                                    li.nextMoved = true;
                                    li.velocityX = 0;
                                }
                            } else {
                                setState(li, (byte) 9);
                                if (li.facing == 0) {
                                    li.velocityX = attackDamage[li.character][3];
                                } else {
                                    li.velocityX = attackDamage[li.character][2];
                                }
                                li.velocityY = attackDamage[li.character][4];
                            }
                        } else {
                            setState(li, (byte) 9);
                            if (li.facing == 0) {
                                li.velocityX = attackDamage[li.character][2];
                            } else {
                                li.velocityX = attackDamage[li.character][3];
                            }
                            li.velocityY = attackDamage[li.character][4];
                        }
                    } else {
                        setState(li, (byte) 9);
                        li.velocityX = 0;
                        li.velocityY = attackDamage[li.character][4];
                    }
                } else {
                    // In the key-1 branch, facing 0 takes attackDamage column 0 and sets moving
                    // only for the CPU, while facing 1 takes column 1 and always sets moving. The
                    // key-0 branch mirrors this, so column 1 always goes with moving set for a
                    // human and column 0 never does.
                    if (li.facing == 0) {
                        if (li.moveId != 7) {
                            li.velocityX = attackDamage[li.character][0];
                        }
                        if (li.isCPU) {
                            li.moving = 1;
                        }
                    } else {
                        if (li.moveId != 7) {
                            li.velocityX = attackDamage[li.character][1];
                        }
                        li.moving = 1;
                    }
                    setState(li, (byte) 1);
                }
            } else {
                if (li.facing == 0) {
                    if (li.moveId != 7) {
                        li.velocityX = attackDamage[li.character][1];
                    }
                    li.moving = 1;
                } else {
                    if (li.moveId != 7) {
                        li.velocityX = attackDamage[li.character][0];
                    }
                    if (li.isCPU) {
                        li.moving = 1;
                    }
                }
                setState(li, (byte) 1);
            }
        }
        // A CPU fighter keeps moving set only while its moveId is 0, 1, 5, 6, 7, 27 or 28; any
        // other move clears it.
        if (li.isCPU) {
            if (li.moveId != 0 && li.moveId != 1 && li.moveId != 27 && li.moveId != 28 && li.moveId != 5 && li.moveId != 7 && li.moveId != 6) {
                li.moving = 0;
                return;
            }
            // For targets 32 and 33, the CPU holds still only when all of these hold. The other
            // fighter's target has a stance other than 127. It sits strictly between 15000 and
            // 40000 away horizontally. Either its direction is 0 with height above posX, or its
            // direction is 1 with height below posX. Example: height 50000, posX 30000, direction
            // 0 gives a gap of 20000 with height above posX, so moving ends 0. Every other case
            // leaves moving at 1.
            if (li.aiTarget != 32 && li.aiTarget != 33 || li.other.target.stance == 127 || abs(li.other.target.posX - li.height) <= 15000
                    || abs(li.other.target.posX - li.height) >= 40000
                    || (li.other.target.direction != 0 || li.height <= li.other.target.posX) && (li.other.target.direction != 1 || li.height >= li.other.target.posX)) {
                li.moving = 1;
                return;
            }
            li.moving = 0;
            return;
        }
        // Moves started by the generic state handling above also record frameAction, but
        // resetNotes is never called on this path.
        if (li.nextMoved) {
            li.nextMove = frameAction;
        }
    }
}
