/**
 * One of a fighter's three dizzy stars; phase 127 means it is done.
 */
final class Projectile {
    int height;
    int phase;
    int speed;
    long startTime;
    int x;
    int y;
}
