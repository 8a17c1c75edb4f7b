/**
 * One of the 10 pooled bonus-stage objects (the barrels).
 */
final class Effect2 {
    boolean active;
    int bounces;
    long fallTime;
    int frame;
    long frameTimer;
    int hitCount;
    boolean hitOnce;
    long hitTimer;
    boolean landed;
    int lastHit;
    int vx;
    int vy;
    int x;
    int y;
}
