/*
 * Shows a non-cancelable alert with a positive and a negative button, and runs the caller's
 * callback for whichever button is pressed.
 */
package com.jalrilix.instavideodl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ConfirmDialogs {
    /**
     * The callbacks sit in static fields that are read at click time, so opening another confirm
     * dialog before this one is answered replaces the actions this dialog's buttons will run.
     */
    public static Runnable positiveAction = null;
    public static Runnable negativeAction = null;

    public static boolean showConfirmDialog(final Activity ownerActivity, String title, String text, String negativeButtonText, String positiveButtonText, Runnable positiveCallback, Runnable negativeCallback) {
        positiveAction = positiveCallback;
        negativeAction = negativeCallback;

        AlertDialog alert = new AlertDialog.Builder(ownerActivity).create();
        alert.setTitle(title);
        alert.setMessage(text);
        // Neither the back key nor a touch outside can dismiss it, so the user must press one of
        // the two buttons.
        alert.setCancelable(false);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Either callback may be null, and the button then only closes the dialog.
                if (positiveAction != null) {
                    positiveAction.run();
                }
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (negativeAction != null) {
                    negativeAction.run();
                }
            }
        });
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.show();
        return true;
    }
}
