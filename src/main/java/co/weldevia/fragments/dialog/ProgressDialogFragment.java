/*
 * Shows an indeterminate ProgressDialog whose message is a string resource passed to newInstance.
 * The resource id travels in the arguments and is looked up in onCreateDialog.
 * setCancelable(false) in onCreate keeps back presses and outside touches from closing it.
 */
package co.weldevia.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Non-cancelable progress dialog with a message; whoever shows it dismisses it.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String MESSAGE_RES_ID = "messageResId";

    public static ProgressDialogFragment newInstance(int messageResId) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES_ID, messageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // The id is only there when the fragment was made through newInstance.
        dialog.setMessage(getString(getArguments().getInt(MESSAGE_RES_ID)));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
