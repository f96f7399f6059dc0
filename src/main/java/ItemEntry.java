/**
 * Position of one row on a MenuScreen2. top is the on-screen y and moves with scrolling; baseTop
 * is the layout y that the scroll bar is measured from.
 */
public class ItemEntry {

    final MenuScreen2 screen;
    Item item;
    // x offset of the row
    int indent;
    int top;
    int baseTop;

    public ItemEntry(MenuScreen2 screen) {
        this.screen = screen;
    }
}
