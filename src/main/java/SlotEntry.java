/**
 * One entry of a menu page: its label, the page it opens and its option values.
 */
final class SlotEntry {
    int count;
    char[][] lines;
    byte target;
    char[] text;
    byte value;

    SlotEntry() {
        // Every label gets a fixed buffer of 64 chars, all '\0' at first; lines stays null here.
        text = new char[64];
    }
}
