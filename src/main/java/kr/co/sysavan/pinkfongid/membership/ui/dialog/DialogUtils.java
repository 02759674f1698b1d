/*
 * The one place the membership dialogs go through to be shown; show only calls the dialog's own
 * show.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows the membership dialogs.
 */
public final class DialogUtils {
    private DialogUtils() {
    }

    public static void show(AlertDialog dialog) {
        dialog.show();
    }
}
