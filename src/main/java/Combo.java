/**
 * The bonus-stage object (the car or the bricks): which parts are broken and the damage dealt to each side.
 */
final class Combo {
    boolean facing;
    int meterA;
    int meterB;
    int meterC;
    int meterD;
    boolean[] parts;
    long timer;

    Combo() {
        // All 18 part flags start false, Java's default, so a new object has no part broken.
        parts = new boolean[18];
    }
}
