/**
 * Callbacks and labels of a confirmation dialog.
 */
public interface DialogActions {
    /**
     * Invoked when the dialog is confirmed
     */
    void onConfirm();

    /**
     * Invoked when the dialog is cancelled
     */
    void onCancel();

    /**
     * Label of the confirm option
     */
    String getConfirmLabel();

    /**
     * Label of the cancel option
     */
    String getCancelLabel();
}
