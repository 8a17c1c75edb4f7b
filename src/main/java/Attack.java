/**
 * A fighter's hit spark; index 127 means it is done.
 */
final class Attack {
    int anim;
    boolean dirty;
    int height;
    int index;
    int length;
    int screenX;
    int screenY;
    int worldX;
}
