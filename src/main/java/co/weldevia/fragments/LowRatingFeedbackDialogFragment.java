/*
 * Collects the text for a low-rating report in an alert with a single EditText. newInstance stores
 * the session id and the rating in the fragment's arguments, where send reads them back.
 * onCreateDialog builds the alert, and once it is shown its send button is routed to send. send
 * checks the text, disables the button and posts the report through
 * ServiceHelper.reportBySessionId. A success shows a toast and dismisses; a failure enables the
 * button again and shows the error, in both cases only while the fragment is still added.
 */
package co.weldevia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.service.ServiceHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks a user who rated a ride low what went wrong and files it as a report on the session. The
 * dialog stays open until the report is sent.
 */
public class LowRatingFeedbackDialogFragment extends DialogFragment {
    /**
     * Argument keys: newInstance writes them and send reads them, so the values are kept when the
     * fragment is recreated.
     */
    private static final String SESSION_ID = "SessionId";
    private static final String RATING = "Rating";

    /**
     * Created again in each onCreateDialog; send reads the text from it.
     */
    private EditText feedbackEditText;

    public static LowRatingFeedbackDialogFragment newInstance(int sessionId, int rating) {
        LowRatingFeedbackDialogFragment fragment = new LowRatingFeedbackDialogFragment();
        Bundle args = new Bundle();
        args.putInt(SESSION_ID, sessionId);
        args.putInt(RATING, rating);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        feedbackEditText = new EditText(getActivity());
        feedbackEditText.setHint(R.string.lowRating_hint);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lowRating_title)
                .setView(feedbackEditText)
                .setPositiveButton(R.string.lowRating_send, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Replaces the send button's handler, which would otherwise close the dialog at once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        send(v);
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * An empty text is refused; the button stays disabled while the report is on its way.
     */
    private void send(final View sendButton) {
        String feedback = feedbackEditText.getText().toString().trim();
        // The text is trimmed first, so whitespace alone counts as empty; setError marks the field
        // and nothing is sent.
        if (feedback.isEmpty()) {
            feedbackEditText.setError(getString(R.string.lowRating_empty));
            return;
        }
        sendButton.setEnabled(false);
        // The report title is lowRating_reportTitle filled with the rating, e.g. a rating of 2
        // puts 2 in its placeholder.
        ServiceHelper.reportBySessionId(getArguments().getInt(SESSION_ID), null, feedback,
                getString(R.string.lowRating_reportTitle, getArguments().getInt(RATING)), new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        // The answer can come after the dialog is gone; isAdded keeps getActivity
                        // and dismiss from running on a detached fragment.
                        if (isAdded()) {
                            Toast.makeText(getActivity(), R.string.lowRating_sent, Toast.LENGTH_LONG).show();
                            dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isAdded()) {
                            // Enabling the button again lets the user resend the same text.
                            sendButton.setEnabled(true);
                            ErrorHandler.showError(getActivity(), error);
                        }
                    }
                });
    }
}
