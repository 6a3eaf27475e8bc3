package jp.co.welnono.ulizaplayer;

/**
 * Marks a host that shows the dialogs of its fragments.
 */
public interface AlertDialogControlInterface {
}
