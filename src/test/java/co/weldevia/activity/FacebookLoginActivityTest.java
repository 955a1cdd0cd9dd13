/*
 * Tests Facebook sign-in and the set-password step that follows it for a new Facebook user.
 * facebookSignIn opens an active Facebook session with a given token string and clicks the
 * Facebook button on a FacebookLoginActivity built on first use. The token string chooses which
 * outcome the tests expect: a refusal, sign-in of a known account, or a move to set a password.
 * The set-password tests drive SetPasswordActivity through its submit menu item and check the
 * password stored in the backend. type is shared with EmailLoginActivityTest through a static
 * import.
 */
package co.weldevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.service.ServiceHelper;

import com.facebook.AccessToken;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginActivityTest {
    /**
     * Null until facebookSignIn first builds it, then reused for the rest of the test.
     */
    private FacebookLoginActivity activity;

    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    /** Taps the Facebook button while Facebook holds an open session with this token. */
    private void facebookSignIn(String token) {
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
                AccessToken.createFromExistingAccessToken(token, null, null, null, null), null);
        // On the first call the session is already open before the screen is built and its button
        // is clicked.
        if (activity == null) activity = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
        activity.findViewById(R.id.facebookLogin_loginButton).performClick();
    }

    @Test
    public void refusedTokenSignsOut() {
        // A session is set up first so the refusal can be seen to sign it out, not just to fail to
        // sign in.
        TestSupport.signIn("olivia@weldevia.test", "owner-pass");
        facebookSignIn("fb-token-stolen");
        // Waits for any toast, then checks that it is the login_failed text.
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(ServiceHelper.getWeldeviaAccessToken());
    }

    @Test
    public void knownUserIsSignedIn() {
        facebookSignIn("fb-token-ryan");
        TestSupport.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ryan@weldevia.test", ServiceHelper.getCurrentUserEmail());
    }

    @Test
    public void newFacebookUserSetsAPasswordFirst() {
        facebookSignIn("fb-token-frank");
        // peek leaves the intent queued, so the following get can still take it.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent toSetPassword = shadowOf(activity).getNextStartedActivityForResult().intent;
        SetPasswordActivity setPassword = Robolectric.buildActivity(SetPasswordActivity.class, toSetPassword).setup().get();
        type(setPassword, R.id.setPasswordActivity_password, "frank-pass");
        // The repeat differs by one letter, so the first submit must stop at the
        // passwords_not_match toast.
        type(setPassword, R.id.setPasswordActivity_repeatPassword, "frank-pas");
        shadowOf(setPassword).clickMenuItem(R.id.action_submit);
        assertEquals(setPassword.getString(R.string.passwords_not_match), ShadowToast.getTextOfLatestToast());
        type(setPassword, R.id.setPasswordActivity_repeatPassword, "frank-pass");
        shadowOf(setPassword).clickMenuItem(R.id.action_submit);
        TestSupport.await(setPassword::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setPassword).getResultCode());
        // The stored password shows that the second submit reached the backend.
        assertEquals("frank-pass", TestSupport.backend.user("frank@weldevia.test").s("password"));

        // The set-password result is passed back to the Facebook screen, which must then finish
        // with RESULT_OK itself.
        shadowOf(activity).receiveResult(toSetPassword, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void leavingWhileThePasswordIsSetTakesTheProgressDialogDown() {
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
        ActivityController<SetPasswordActivity> screen = Robolectric.buildActivity(SetPasswordActivity.class,
                SetPasswordActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        type(screen.get(), R.id.setPasswordActivity_password, "new-pass");
        type(screen.get(), R.id.setPasswordActivity_repeatPassword, "new-pass");
        synchronized (TestSupport.backend) { // no answer before the screen is gone
            shadowOf(screen.get()).clickMenuItem(R.id.action_submit);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // The request cannot be answered while the backend is held, so this checks that
            // destroying the screen alone takes its progress dialog down.
            screen.pause().stop().destroy();
            assertFalse(progress.isShowing());
        }
        // After the block ends, the request still completes and the new password is stored.
        TestSupport.await(() -> "new-pass".equals(TestSupport.backend.user("ryan@weldevia.test").s("password")));
    }

    /**
     * Casts without a check, so id must name an EditText in the activity's current layout; a
     * missing or different view makes the call throw.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
