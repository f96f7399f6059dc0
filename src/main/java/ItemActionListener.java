/**
 * Receives the item acted on, letting one listener serve several items.
 */
public interface ItemActionListener {
    void onItemAction(Item sender);
}
