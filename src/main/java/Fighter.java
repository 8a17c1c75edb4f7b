/**
 * One fighter of a match (player1 and player2 of the canvas): position, animation state, energy,
 * input and AI state, and the data tables loaded from its fighter file.
 */
final class Fighter {
    boolean aiLevel;
    byte[][] aiTable;
    byte aiTarget;
    boolean aiming;
    byte anim;
    int animFrame;
    short[][] animTable;
    Attack attack;
    boolean attacking;
    int blockKey;
    byte blockMode;
    int blockTimer;
    boolean blocking;
    short[][] boxTable;
    int[] bufferOffsets;
    /**
     * The tests use it as the index into clearedStages, for example 11 for the last opponent.
     */
    byte character;
    boolean collided;
    int comboLevel;
    int comboStep;
    int counter;
    boolean crouchPushable;
    boolean crouching;
    int damageTaken;
    boolean dirty;
    boolean dizzy;
    long dizzyTime;
    int drawY;
    /**
     * GameDriver.attack walks with key 6 when this is 0 and with key 4 otherwise.
     */
    byte facing;
    boolean facingLeft;
    boolean finished;
    boolean flipNext;
    short[][] frameBoxes;
    boolean frozen;
    boolean gotHit;
    /**
     * The tests lower it to 10 by reflection to shorten a round, and count a hit when it drops
     * below 96.
     */
    int health;
    int height;
    boolean hitConnected;
    short[][] hitTable;
    int holdBack;
    boolean holdFlag;
    boolean hurt;
    boolean inFront;
    boolean invulnerable;
    boolean isCpu;
    boolean jumping;
    int keyCode;
    boolean knockedDown;
    long lastActionTime;
    long lastComboTime;
    int lastFacing;
    long lastHitTime;
    long lastInputTime;
    long lastScoreTime;
    byte layer;
    byte level;
    boolean locked;
    boolean loopHitDone;
    boolean lost;
    Motion motion;
    boolean noHit;
    /**
     * Not set by the constructor, so it stays null until something assigns it.
     */
    Fighter opponent;
    short[][] partTable;
    short pendingPoints;
    int phase;
    int prevFrame;
    int progress;
    /**
     * The constructor creates the array but no Projectile objects, so all three slots start null.
     */
    Projectile[] projectiles;
    boolean pushGuard;
    boolean pushable;
    boolean reactFire;
    boolean reactJump;
    boolean reactLow;
    boolean reactThrown;
    boolean recovering;
    int screenX;
    int screenY;
    int[] sparkTimers;
    boolean specialActive;
    int specialCharge;
    boolean specialFlag;
    int speedX;
    int speedY;
    /**
     * ArcadeTest expects 7 in the opponent once it has lost a round.
     */
    byte state;
    int stun;
    boolean throwing;
    boolean thrown;
    int tick;
    int tickEnd;
    boolean turnFlag;
    /**
     * Rounds won in the current match; the tests count two wins as a won match.
     */
    int wins;
    boolean won;
    int worldX;

    /** Runs while the canvas is still initializing its fields, so it does not touch the canvas. */
    Fighter(FightCanvas canvas) {
        // The canvas argument is not stored either; bufferOffsets and sparkTimers start as three
        // zeros each.
        motion = new Motion();
        attack = new Attack();
        projectiles = new Projectile[3];
        bufferOffsets = new int[3];
        sparkTimers = new int[3];
    }
}
