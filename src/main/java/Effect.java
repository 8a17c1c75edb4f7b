/**
 * One of the 20 pooled flying effects (debris, shards, sparks).
 */
final class Effect {
    int frame;
    int frameCount;
    long frameDuration;
    long frameTimer;
    short[] frames;
    int image;
    short[][] sprites;
    int type;
    int vx;
    int vy;
    int x;
    int y;
}
