/*
 * Email sign-in and sign-up screen that switches one form between two states. initViews wires the
 * buttons and picks the starting state from the intent. The sign button then runs logIn or signUp
 * depending on currentState, and the reset link requests a password reset for the typed email.
 * Each request first passes checkValidation, then shows a non-cancellable progress dialog. Its
 * callback dismisses the dialog and touches the UI only while isAlive is true. A successful login
 * sets RESULT_OK and finishes; a successful sign-up returns the form to the login state.
 */
package co.weldevia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.WeldeviaError;
import co.weldevia.service.model.LoginResponse;
import co.weldevia.service.model.ResetPasswordResponse;
import co.weldevia.utility.DialogHandler;
import co.weldevia.utility.IDialogResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EmailLoginActivity extends AppCompatActivity {
    /**
     * Intent extra that chooses the starting state. initViews treats a missing extra as true, the
     * login state.
     */
    public static final String IS_LOGIN_PAGE = "IsLoginPage";

    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText repeatPasswordEditText;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText phoneNumberEditText;

    private TextView signInWithFacebook;
    private TextView signButton;
    private TextView changeStateButton;

    private TextView resetPasswordTextView;
    /**
     * Set at the end of initViews by one of the switch methods, before any click can arrive.
     */
    private State currentState;

    private ProgressDialog progressDialog;
    /**
     * Set false in onDestroy. Request callbacks check it so they skip toasts, dialogs and
     * finishing once the activity is destroyed.
     */
    private boolean isAlive;

    public static Intent createIntent(Context context, boolean isLoginPage) {
        Intent intent = new Intent(context, EmailLoginActivity.class);
        intent.putExtra(IS_LOGIN_PAGE, isLoginPage);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);
        initViews();
    }


    private void initViews() {
        isAlive = true;
        emailEditText = (EditText) findViewById(R.id.emailLogin_emailEditText);
        passwordEditText = (EditText) findViewById(R.id.emailLogin_passwordEditText);
        repeatPasswordEditText = (EditText) findViewById(R.id.emailLogin_repeatPasswordEditText);
        firstNameEditText = (EditText) findViewById(R.id.emailLogin_firstNameEditText);
        lastNameEditText = (EditText) findViewById(R.id.emailLogin_lastNameEditText);
        phoneNumberEditText = (EditText) findViewById(R.id.emailLogin_phoneNumberEditText);
        signButton = (TextView) findViewById(R.id.emailLogin_singButton);
        changeStateButton = (TextView) findViewById(R.id.emailLogin_changeStateButton);

        signInWithFacebook = (TextView) findViewById(R.id.emailLogin_signInWithFacebook);
        resetPasswordTextView = (TextView) findViewById(R.id.emailLogin_resetPassword);

        progressDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user, so it stays up until a request callback
        // or onDestroy dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login state sends only the email and password. Sign-up also sends the repeat
                // password, the names and the phone number, fields that are hidden in the login
                // state.
                switch (currentState) {
                    case Login:
                        logIn(emailEditText.getText().toString(), passwordEditText.getText().toString());
                        break;
                    case SignUp:
                        signUp(emailEditText.getText().toString(),
                                passwordEditText.getText().toString(),
                                repeatPasswordEditText.getText().toString(),
                                firstNameEditText.getText().toString(),
                                lastNameEditText.getText().toString(),
                                phoneNumberEditText.getText().toString());
                        break;

                }
            }
        });

        changeStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeState();
            }
        });

        // Finishes without calling setResult, so the result stays the default RESULT_CANCELED
        // rather than the RESULT_OK a successful login sets.
        signInWithFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        resetPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword(emailEditText.getText().toString());
            }
        });

        boolean isLoginPage = getIntent().getBooleanExtra(IS_LOGIN_PAGE, true);
        if (isLoginPage) {
            switchLayoutToLogin();
        } else {
            switchLayoutToSignUp();
        }
    }

    /**
     * Any state other than Login switches to login, so with two states each call toggles the form.
     */
    private void changeState() {
        switch (currentState) {
            case Login:
                switchLayoutToSignUp();
                break;
            default:
                switchLayoutToLogin();
                break;
        }
    }

    /**
     * Sign-up shows the extra fields and hides the reset link. switchLayoutToLogin undoes exactly
     * these changes, so a field added to one must be mirrored in the other.
     */
    private void switchLayoutToSignUp() {
        currentState = State.SignUp;
        repeatPasswordEditText.setVisibility(View.VISIBLE);
        firstNameEditText.setVisibility(View.VISIBLE);
        lastNameEditText.setVisibility(View.VISIBLE);
        phoneNumberEditText.setVisibility(View.VISIBLE);
        resetPasswordTextView.setVisibility(View.GONE);
        signButton.setText(R.string.sign_up);
        changeStateButton.setText(R.string.already_a_member);
    }

    private void switchLayoutToLogin() {
        currentState = State.Login;
        resetPasswordTextView.setVisibility(View.VISIBLE);
        repeatPasswordEditText.setVisibility(View.GONE);
        firstNameEditText.setVisibility(View.GONE);
        lastNameEditText.setVisibility(View.GONE);
        phoneNumberEditText.setVisibility(View.GONE);
        signButton.setText(R.string.sign_in);
        changeStateButton.setText(R.string.not_a_member);
    }

    /**
     * email is final because the resend dialog below still uses it after this method has returned.
     */
    private void logIn(final String email, String password) {
        if (checkValidation(email, password)) {
            progressDialog.setMessage(getString(R.string.login) + " ...");
            progressDialog.show();
            ServiceHelper.login(email, password, new Callback<LoginResponse>() {
                @Override
                public void success(LoginResponse loginResponse, Response response) {
                    // The dialog is dismissed before the isAlive check, so every reply takes it
                    // down.
                    progressDialog.dismiss();
                    if (isAlive) {
                        endProcess();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    progressDialog.dismiss();
                    if (isAlive) {
                        WeldeviaError weldeviaError = ErrorHandler.getWeldeviaError(error);

                        // An error with the code unconfirmed_email gets a dialog offering to
                        // resend the confirmation to the address just used. Any other error, or no
                        // WeldeviaError at all, goes to the generic error display.
                        if (weldeviaError != null && ("unconfirmed_email").equals(weldeviaError.getCode())) {
                            DialogHandler.showConfirmDialog(EmailLoginActivity.this,
                                    getString(R.string.unconfirmed_email),
                                    weldeviaError.getMessage(),
                                    getString(R.string.resend_email),
                                    getString(R.string.ok),
                                    new IDialogResponse() {
                                        @Override
                                        public void positiveResponse() {
                                            Log.d("Resend Email", "Resending email");
                                            // The resend result is only logged, so the user sees
                                            // nothing either way.
                                            ServiceHelper.resendConfirmationEmail(email, new Callback<Object>() {
                                                @Override
                                                public void success(Object o, Response response) {
                                                    Log.d("Resend Email", "Success");
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    Log.d("Resend Email", "Fail");
                                                }
                                            });
                                        }

                                        @Override
                                        public void negativeResponse() {

                                        }
                                    });
                        } else {
                            ErrorHandler.showError(EmailLoginActivity.this, error);
                        }
                    }
                }
            });
        }
    }

    private void resetPassword(final String email) {
        // Only the email is really checked; the one-argument overload fills the other fields with
        // placeholders.
        if (checkValidation(email)) {
            progressDialog.setMessage(getString(R.string.sending_request));
            progressDialog.show();
            ServiceHelper.resetPassword(email, new Callback<ResetPasswordResponse>() {
                @Override
                public void success(ResetPasswordResponse resetResponse, Response response) {
                    progressDialog.dismiss();
                    if (isAlive) {
                        Toast.makeText(EmailLoginActivity.this, R.string.a_password_reset_email_sent, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    progressDialog.dismiss();
                    if (isAlive) {
                        ErrorHandler.showError(EmailLoginActivity.this, error);
                    }
                }
            });
        }
    }

    private void endProcess() {
        setResult(RESULT_OK);
        finish();
    }

    private void signUp(String email, String password, String repeatPassword, String firstName, String lastName, String phoneNumber) {
        // The phone number is not validated and is sent as typed, even when empty.
        if (checkValidation(email, password, repeatPassword, firstName, lastName)) {
            progressDialog.setMessage(getString(R.string.creating_new_account));
            progressDialog.show();
            ServiceHelper.signUp(email, password, firstName, lastName, phoneNumber,
                    new Callback<LoginResponse>() {
                        @Override
                        public void success(LoginResponse loginResponse, Response response) {
                            progressDialog.dismiss();
                            if (isAlive) {
                                Toast.makeText(EmailLoginActivity.this, R.string.confirmation_email_has_been_sent, Toast.LENGTH_LONG).show();
                                // Sign-up does not sign the user in. The form returns to the login
                                // state with the typed email and password still in their fields.
                                switchLayoutToLogin();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            progressDialog.dismiss();
                            if (isAlive) {
                                ErrorHandler.showError(EmailLoginActivity.this, error);
                            }
                        }
                    });
        }
    }

    /**
     * Passes the placeholder "Password", which is non-empty and equals itself, so only the email
     * decides the result.
     */
    private boolean checkValidation(String email) {
        return checkValidation(email, "Password");
    }

    /**
     * Uses the password as its own repeat and adds placeholder names, so only the email and a
     * non-empty password are tested.
     */
    private boolean checkValidation(String email, String password) {
        return checkValidation(email, password, password, "FirstName", "LastName");
    }

    private boolean checkValidation(String email, String password, String repeatPassword, String firstName, String lastName) {
        boolean validation = true;

        if (email.isEmpty() || !email.contains("@") || !email.contains(".")) {
            validation = false;
            Toast.makeText(this, R.string.wrong_email, Toast.LENGTH_LONG).show();
        } else if (password.isEmpty() || !password.equals(repeatPassword)) {
            validation = false;
            Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_LONG).show();

        } else if (firstName.isEmpty() || lastName.isEmpty()) {
            validation = false;
            Toast.makeText(this, R.string.please_enter_your_FirstName_and_LastName, Toast.LENGTH_LONG).show();
        }

        return validation;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isAlive is cleared first so any callback arriving later skips its UI work. Dismissing
        // here keeps the dialog from outliving the activity's window.
        isAlive = false;
        progressDialog.dismiss();
    }

    /**
     * The two form modes; the sign button and changeState branch on the current one.
     */
    enum State {
        Login,
        SignUp
    }
}
