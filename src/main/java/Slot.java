/**
 * A menu page: its entries, the selected entry and the first visible row.
 */
final class Slot {
    /**
     * GameDriver's menuCursor and choose read this as the index of the selected entry.
     */
    int cursor;
    SlotEntry[] entries;
    int entryCount;
    /**
     * Together with visibleRows it gives the shown window: rows offset to offset + visibleRows -
     * 1.
     */
    int offset;
    int visibleRows;
}
