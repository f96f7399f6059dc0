/**
 * Receives the dropdown that changed and its new selected text.
 */
public interface ChoiceListener {
    void onChoice(DropdownItem source, String newValue);
}
