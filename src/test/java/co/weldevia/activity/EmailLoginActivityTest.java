/*
 * Covers email sign-in, sign-up, password reset and leaving during a request. Every test reaches
 * the email screen as a user would: it clicks a button on the Facebook entry screen and builds
 * EmailLoginActivity from the intent that screen started. open keeps that intent in toEmail, so a
 * test can pass the email screen's result back to the entry screen with receiveResult. submit
 * fills in the address and password and taps the sign button, and mailed scans the backend's sent
 * mails by recipient and kind. Outcomes are read from the session in ServiceHelper, the backend's
 * stored users and mails, and the latest dialog or toast.
 */
package co.weldevia.activity;

import static co.weldevia.activity.FacebookLoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.service.ServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailLoginActivityTest {
    /**
     * Recreated by setUp for each test; open clicks its buttons.
     */
    private FacebookLoginActivity entry;
    /**
     * Set by open; receiveResult needs the same intent the entry screen started in order to match
     * the result to its request.
     */
    private Intent toEmail;

    @Before
    public void setUp() {
        TestSupport.fresh();
        entry = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
    }

    /** The email screen as the entry screen's sign-in or sign-up button opens it. */
    private EmailLoginActivity open(int button) {
        entry.findViewById(button).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each open gets only
        // the intent its own click started.
        toEmail = shadowOf(entry).getNextStartedActivity();
        return Robolectric.buildActivity(EmailLoginActivity.class, toEmail).setup().get();
    }

    private static void submit(EmailLoginActivity email, String address, String password) {
        type(email, R.id.emailLogin_emailEditText, address);
        type(email, R.id.emailLogin_passwordEditText, password);
        email.findViewById(R.id.emailLogin_singButton).performClick();
    }

    private static boolean mailed(String to, String kind) {
        // Matches both recipient and kind, so a recovery mail does not satisfy a check for a
        // confirm mail.
        return TestSupport.backend.mails().stream().anyMatch(m -> m.s("to").equals(to) && m.s("kind").equals(kind));
    }

    @Test
    public void signInByEmailEndsTheEntryScreen() {
        EmailLoginActivity email = open(R.id.facebookLogin_signInWithEmail);
        submit(email, "ryan@weldevia.test", "rider-pass");
        // The email screen finishes itself once the sign-in answer arrives, so isFinishing serves
        // as the wait condition.
        TestSupport.await(email::isFinishing);
        assertEquals("Ryan Rider", ServiceHelper.getCurrentUserName());
        // The email screen's result code is passed back, and the entry screen must then finish
        // with RESULT_OK as well.
        shadowOf(entry).receiveResult(toEmail, shadowOf(email).getResultCode(), null);
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
    }

    @Test
    public void failedSignInClearsTheSessionAndAnUnconfirmedEmailCanBeResent() {
        // A session is opened first so the test can show that a failed sign-in clears it and does
        // not leave the earlier user signed in.
        TestSupport.signIn("olivia@weldevia.test", "owner-pass");
        EmailLoginActivity email = open(R.id.facebookLogin_signInWithEmail);
        submit(email, "ryan@weldevia.test", "wrong");
        TestSupport.await(() -> "Wrong email or password.".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(ServiceHelper.getWeldeviaAccessToken());

        // With these credentials the dialog title becomes unconfirmed_email, and its positive
        // button must lead to a new confirm mail for that address.
        submit(email, "nina@weldevia.test", "new-pass");
        TestSupport.await(() -> email.getString(R.string.unconfirmed_email).equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> mailed("nina@weldevia.test", "confirm"));
    }

    @Test
    public void signUpChecksItsFieldsThenCreatesAnUnconfirmedAccount() {
        EmailLoginActivity email = open(R.id.facebookLogin_signUp);
        // The repeat field is filled before the first submit. In sign-up mode the checks come in
        // order, one toast per failure: address format, then matching passwords, then first and
        // last name.
        type(email, R.id.emailLogin_repeatPasswordEditText, "pw-1");
        // The address has no @, so the wrong_email toast comes first even though the passwords
        // match.
        submit(email, "frank.weldevia.test", "pw-1");
        assertEquals(email.getString(R.string.wrong_email), ShadowToast.getTextOfLatestToast());
        // pw-2 differs from the repeated pw-1, which gives wrong_password.
        submit(email, "frank@weldevia.test", "pw-2");
        assertEquals(email.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        // The address and passwords now pass, and the empty name fields give the name toast.
        submit(email, "frank@weldevia.test", "pw-1");
        assertEquals(email.getString(R.string.please_enter_your_FirstName_and_LastName), ShadowToast.getTextOfLatestToast());

        type(email, R.id.emailLogin_firstNameEditText, "Frank");
        type(email, R.id.emailLogin_lastNameEditText, "Fresh");
        email.findViewById(R.id.emailLogin_singButton).performClick();
        // The reset-password link turning visible marks that the sign-up answer has arrived.
        TestSupport.await(() -> email.findViewById(R.id.emailLogin_resetPassword).getVisibility() == View.VISIBLE);
        assertEquals("Fresh", TestSupport.backend.user("frank@weldevia.test").s("lastname"));
        assertTrue(mailed("frank@weldevia.test", "confirm"));
        // Sign-up leaves no one signed in; the new account only gets a confirm mail.
        assertNull(ServiceHelper.getWeldeviaAccessToken());
    }

    @Test
    public void passwordResetMailsTheAccount() {
        EmailLoginActivity email = open(R.id.facebookLogin_signInWithEmail);
        type(email, R.id.emailLogin_emailEditText, "ryan@weldevia.test");
        // The reset link works from the address field alone; no password is typed.
        email.findViewById(R.id.emailLogin_resetPassword).performClick();
        TestSupport.await(() -> email.getString(R.string.a_password_reset_email_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mailed("ryan@weldevia.test", "recovery"));
    }

    @Test
    public void leavingDuringSignInTakesTheProgressDialogDown() {
        entry.findViewById(R.id.facebookLogin_signInWithEmail).performClick();
        ActivityController<EmailLoginActivity> screen = Robolectric.buildActivity(EmailLoginActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup();
        synchronized (TestSupport.backend) { // no answer before the screen is gone
            submit(screen.get(), "ryan@weldevia.test", "rider-pass");
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Destroying the screen while the request is still unanswered must dismiss its
            // progress dialog, so that no dialog outlives its window.
            screen.pause().stop().destroy();
            assertFalse(progress.isShowing());
        }
        // Once the block releases the backend, the pending sign-in still completes and stores a
        // token, even though no screen is left to show it.
        TestSupport.await(() -> ServiceHelper.getWeldeviaAccessToken() != null);
    }
}
