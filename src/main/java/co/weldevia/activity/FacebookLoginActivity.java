/*
 * Runs the sign-in screen, which offers Facebook login, email sign-in and email sign-up. The two
 * email buttons open EmailLoginActivity for a result. The Facebook button moves the Facebook SDK
 * Session toward an opened state and hands its access token to ServiceHelper.facebookLogin. After
 * the server accepts it, GeneralHelper.updateOwnLocks runs, and then the screen either asks a
 * first-time user with no password to set one or finishes with RESULT_OK. The refreshLock flag
 * blocks a second Facebook attempt while one is running, and onFail clears it. statusCallback is
 * attached in onStart and removed in onStop, and the session is saved to and restored from
 * instance state.
 */
package co.weldevia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import co.weldevia.R;
import co.weldevia.service.OnUpdateOwnLockListener;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.LoginResponse;
import co.weldevia.utility.tools.GeneralHelper;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FacebookLoginActivity extends BaseActivity {

	/**
	 * Request codes that onActivityResult uses to sort results; both email buttons share
	 * EMAIL_LOGIN_REQUEST.
	 */
	public static final int EMAIL_LOGIN_REQUEST = 1;
	public static final int SET_PASSWORD_REQUEST = 2;

	/**
	 * Session the Facebook flow works on: taken from the SDK's active session or restored in
	 * onCreate, and replaced by openNewSession.
	 */
	Session activeSession;

	View facebookLoginButton;
	private View signInWithEmail;
	private View signUp;
	ProgressDialog dialog;
    ImageView weldeviaImage;

	/**
	 * Static, but initViews rebuilds it on every onCreate; the only permission it ever holds is
	 * "email".
	 */
	private static List<String> permissions;
    /**
     * True while a Facebook attempt is in progress; set in facebookLogin and cleared by onFail or
     * by a successful lock update.
     */
    private Boolean refreshLock = false;

	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, FacebookLoginActivity.class);
		return i;
	}

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_login_activity);

		findViews();

		initViews();

		// The SDK's process-wide active session is used first; the bundle written by
		// onSaveInstanceState is read only when there is none and the activity is being recreated.
		activeSession = Session.getActiveSession();

		if (activeSession == null && savedInstanceState != null) {
			activeSession = Session.restoreSession(this, null, statusCallback,
					savedInstanceState);
		}
	}

	private void findViews() {
		facebookLoginButton = findViewById(R.id.facebookLogin_loginButton);
		signInWithEmail = findViewById(R.id.facebookLogin_signInWithEmail);
		signUp = findViewById(R.id.facebookLogin_signUp);
        weldeviaImage = (ImageView) findViewById(R.id.facebookLogin_weldeviaImage);
	}

	private void initViews() {
		permissions = new ArrayList<String>();
		permissions.add("email");

		facebookLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                facebookLogin();
			}
		});

		signInWithEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sign-in passes true and sign-up passes false; both results come back under
				// EMAIL_LOGIN_REQUEST.
				startActivityForResult(
						EmailLoginActivity.createIntent(FacebookLoginActivity.this, true),
						EMAIL_LOGIN_REQUEST);
			}
		});

		signUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(
						EmailLoginActivity.createIntent(FacebookLoginActivity.this, false),
						EMAIL_LOGIN_REQUEST);
			}
		});

	}

	/**
	 * Forwards every session state change to processSessionStatus, which acts only once the
	 * session is open.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			processSessionStatus(session, state, exception);
		}
	};

	/**
	 * Ignored while an attempt is running or the activity is finishing. An open session goes
	 * straight to login. A CREATED or CREATED_TOKEN_LOADED session is opened for read, and its
	 * result arrives through statusCallback. A CLOSED or CLOSED_LOGIN_FAILED session is replaced.
	 * Any other state counts as a failure.
	 */
	public void facebookLogin() {
        synchronized (refreshLock)
        {
            if (refreshLock == true || isFinishing())
                return;
            refreshLock = true;

            handler.post(new Runnable() {
                @Override public void run() {
                    if (activeSession != null) {
                        if (activeSession.isOpened()) {
                            login();
                        } else if (activeSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)
                                || activeSession.getState().equals(SessionState.CREATED)) {
                            activeSession.openForRead(
                                    new Session.OpenRequest(FacebookLoginActivity.this)
                                    .setCallback(statusCallback)
						    					.setPermissions(permissions));
                        } else if (activeSession.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
                                || activeSession.getState().equals(SessionState.CLOSED)) {
                            openNewSession();
                        } else onFail();
                    }
                    else openNewSession();
                }
            });
        }
	}

    /**
     * Registers the new session as the SDK's active one so that login, onActivityResult and the
     * lifecycle methods find it. If it is not in a state that can be opened, the attempt fails.
     */
    private void openNewSession() {
        activeSession = new Session(FacebookLoginActivity.this);
        Session.setActiveSession(activeSession);
        activeSession.addCallback(statusCallback);
        if (activeSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)
                || activeSession.getState().equals(SessionState.CREATED)) {
            activeSession.openForRead(
                    new Session.OpenRequest(FacebookLoginActivity.this)
                            .setCallback(statusCallback)
                            .setPermissions(permissions));
        } else onFail();
    }

    private void makeText(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Re-enables the Facebook button by clearing the lock, closes any progress dialog and shows
     * the failure toast.
     */
    private void onFail() {
        synchronized (refreshLock)
        {
            refreshLock = false;
            dismissLoginDialog();
            makeText(R.string.login_failed);
        }
    }

	/**
	 * Reads the token from the SDK's active session rather than the field. A server error or a
	 * failed lock update both end in onFail; the dialog stays up until one of those outcomes.
	 */
	private void login() {
		Session session = Session.getActiveSession();
		if (session != null) {
			showLoginDialog();
			final String fbToken = session.getAccessToken();

			ServiceHelper.facebookLogin(fbToken, new retrofit.Callback<LoginResponse>() {
				@Override
				public void success(final LoginResponse loginResponse, Response response) {

                    GeneralHelper.updateOwnLocks(new OnUpdateOwnLockListener() {
                        @Override
                        public void onUpdateComplete(boolean successful) {
                            if (successful) {
                                refreshLock = false;
                                dismissLoginDialog();
                                // A newly created account without a password goes to
                                // SetPasswordActivity; onActivityResult then finishes this screen
                                // with RESULT_OK whatever that activity returned.
                                if (!loginResponse.isPasswordSeated() && loginResponse.isFirstTimeCreated()) {
                                    startActivityForResult(
                                            SetPasswordActivity.createIntent(FacebookLoginActivity.this),
                                            SET_PASSWORD_REQUEST);

                                } else {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                            else onFail();
                        }
                    });
				}

				@Override
				public void failure(RetrofitError error) {
					onFail();
				}
			});
		}
	}

	private void showLoginDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.logging_in)+"...");
		dialog.show();
	}

	private void dismissLoginDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	public void processSessionStatus(Session session, SessionState state,
			Exception exception) {
		// Any state other than opened, including one with an exception, leaves the screen
		// unchanged.
		if (session != null && session.isOpened()) {
			login();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("result","requestCode Code is - "+ requestCode + "Result Code is - "+ resultCode);
		
		if (requestCode == EMAIL_LOGIN_REQUEST && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else if ( requestCode == SET_PASSWORD_REQUEST) {
			setResult(RESULT_OK);
			finish();
	} else {

			Log.d("FbLogin","Result Code is - "+ resultCode);
			Session session = Session.getActiveSession();
			if (session != null) {
				// Passes Facebook login results to the session so it can finish opening. A
				// cancelled email screen also reaches this branch, because the first test needs
				// RESULT_OK.
				session.onActivityResult(this, requestCode, resultCode, data);
				// For example, requestCode 1 with RESULT_CANCELED is a dismissed email screen and
				// shows no failure toast; any other cancelled request ends the attempt.
				if (requestCode != EMAIL_LOGIN_REQUEST && resultCode == RESULT_CANCELED) {
					onFail();
				}
			}
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Written here so that onCreate can restore the session after the activity is recreated.
		if (session != null) Session.saveSession(session, outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Session session = Session.getActiveSession();
		// The callback stays attached only between onStart and onStop, so session changes while
		// stopped do not start login.
		if (session != null) session.addCallback(statusCallback);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Session session = Session.getActiveSession();
		if (session != null)session.removeCallback(statusCallback);
	}
}
