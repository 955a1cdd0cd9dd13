package co.weldevia;

import android.app.AlertDialog;
import android.content.Context;

import co.weldevia.service.model.WeldeviaError;

import retrofit.RetrofitError;

/**
 * Shows errors to the user in an alert with an OK button.
 */
public class ErrorHandler {

    /**
     * Lets a caller handle one server error code itself instead of the alert.
     */
    public interface IOnErrorCodeEqual {
        void errorHappened(String code);
    }

    /**
     * The server's error body, or null when there is none (no connection) or it is no WeldeviaError.
     */
    public static WeldeviaError getWeldeviaError(RetrofitError error) {
        try {
            return (WeldeviaError) error.getBodyAs(WeldeviaError.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void showError(Context context, RetrofitError error) {
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            showError(context, R.string.can_not_connect_to_server);
            return;
        }
        WeldeviaError weldeviaError = getWeldeviaError(error);
        if (weldeviaError != null && weldeviaError.getMessage() != null) {
            showError(context, weldeviaError);
        } else {
            showError(context, error.getMessage());
        }
    }

    public static void showError(Context context, RetrofitError error, IOnErrorCodeEqual listener, String code) {
        WeldeviaError weldeviaError = getWeldeviaError(error);
        if (weldeviaError != null && code.equals(weldeviaError.getCode())) {
            listener.errorHappened(code);
        } else {
            showError(context, error);
        }
    }

    public static void showError(Context context, WeldeviaError error) {
        showError(context, error.getMessage());
    }

    public static void showError(Context context, int resId) {
        if (context != null) {
            showError(context, context.getString(resId));
        }
    }

    /**
     * Does nothing without a context, e.g. when a reply arrives after its fragment was detached.
     */
    public static void showError(Context context, String message) {
        if (context != null) {
            new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
        }
    }
}
