/**
 * One entry of the four-entry input history ring.
 */
final class Frame {
    boolean charged;
    byte command;
    int duration;
    long time;
}
