/*
 * Builds an AlertDialog with a title, a message and one or two buttons, then shows it at once.
 * Every button click goes through one shared listener to the caller's IDialogResponse.
 */
package co.weldevia.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Confirm dialogs whose buttons answer through IDialogResponse.
 */
public class DialogHandler {

    /**
     * One button: only positiveResponse can be called.
     */
    public static void showConfirmDialog(Context context, String title, String message, String positive,
            IDialogResponse response) {
        showConfirmDialog(context, title, message, positive, null, response);
    }

    public static void showConfirmDialog(Context context, String title, String message, String positive,
            String negative, final IDialogResponse response) {
        // Any click other than the positive button goes to negativeResponse. Closing the dialog
        // without pressing a button calls neither method.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    response.positiveResponse();
                } else {
                    response.negativeResponse();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive, listener);
        // A null label leaves only the positive button; the one-button overload depends on this.
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        builder.show();
    }
}
