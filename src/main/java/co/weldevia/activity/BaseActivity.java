package co.weldevia.activity;

import android.support.v7.app.AppCompatActivity;

import co.weldevia.R;
import co.weldevia.WeldeviaApplication;
import co.weldevia.fragments.dialog.ProgressDialogFragment;

/**
 * Base of the app's screens: registers itself as WeldeviaApplication.uiContext while resumed and
 * shows one progress dialog while a request runs.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String PROGRESS_DIALOG = "PROGRESS_DIALOG";

    /**
     * Also set and dismissed by ScanService while it authenticates a lock.
     */
    public ProgressDialogFragment progressDialogFragment;

    @Override
    protected void onResume() {
        super.onResume();
        WeldeviaApplication.uiContext = this;
    }

    @Override
    protected void onPause() {
        if (WeldeviaApplication.uiContext == this) {
            WeldeviaApplication.uiContext = null;
        }
        super.onPause();
    }

    /**
     * Does nothing while the dialog is already up.
     */
    public void showProgressDialog() {
        if (progressDialogFragment == null || !progressDialogFragment.isAdded()) {
            progressDialogFragment = ProgressDialogFragment.newInstance(R.string.please_wait);
            progressDialogFragment.show(getFragmentManager(), PROGRESS_DIALOG);
        }
    }

    /**
     * Closes the progress dialog once the request has ended.
     */
    public void onConnectionClosed() {
        if (progressDialogFragment != null) {
            progressDialogFragment.dismissAllowingStateLoss();
            progressDialogFragment = null;
        }
    }
}
