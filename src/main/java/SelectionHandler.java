/**
 * Called with a chosen value, or asked to perform the item's main action.
 */
public interface SelectionHandler {
    void onSelect(String button);
    void onAction();
}
