/**
 * A fighter's special-move projectile (e.g. a fireball); frame 127 means none is out.
 */
final class Motion {
    int anim;
    int frame;
    int hitX;
    int mirrored;
    int screenX;
    int screenY;
    int speed;
    int subTimer;
    int timer;
    int worldX;
}
