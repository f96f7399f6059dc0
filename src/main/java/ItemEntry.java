/**
 * Position of one row on a MenuScreen2. top is the on-screen y and moves with scrolling; baseTop
 * is the layout y that the scroll bar is measured from.
 */
public class ItemEntry {

    Item item;
    // x offset of the row
    int indent;
    int top;
    int baseTop;

    // The screen is passed by MenuScreen2 but not kept; nothing reads it back.
    public ItemEntry(MenuScreen2 screen) {
    }
}
