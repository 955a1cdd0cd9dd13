/*
 * Walks the app's sign-in path under Robolectric. Each step builds an activity, acts on it, and
 * reads the Intent it started. That Intent then builds the next activity. The results of the email
 * and sign-in screens are passed back by hand with receiveResult, in the order the real back stack
 * would return them.
 */
package co.weldevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import co.weldevia.activity.EmailLoginActivity;
import co.weldevia.activity.FacebookLoginActivity;
import co.weldevia.activity.IntroActivity;
import co.weldevia.activity.MainActivity;
import co.weldevia.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launch example of the README: starts the backend stand-in and the app from its launcher
 * activity, signs in by email as a seeded rider, and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() {
        TestSupport.fresh();
        System.out.println("Backend stand-in at " + TestSupport.backend.api);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline launch. Clearing it
        // sends the splash down its no-network path.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        show(Robolectric.buildActivity(SplashActivity.class).setup().get(), "no network");
        shadowOf(cm).setActiveNetworkInfo(network);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent toSignIn = show(splash, "no token stored");
        FacebookLoginActivity signIn = Robolectric.buildActivity(FacebookLoginActivity.class, toSignIn).setup().get();
        signIn.findViewById(R.id.facebookLogin_signInWithEmail).performClick();
        Intent toEmail = show(signIn, "sign in with email");
        EmailLoginActivity email = Robolectric.buildActivity(EmailLoginActivity.class, toEmail).setup().get();
        ((EditText) email.findViewById(R.id.emailLogin_emailEditText)).setText("ryan@weldevia.test");
        ((EditText) email.findViewById(R.id.emailLogin_passwordEditText)).setText("rider-pass");
        email.findViewById(R.id.emailLogin_singButton).performClick();
        // The login answer comes on another thread; await runs the main looper until the email
        // screen finishes.
        TestSupport.await(email::isFinishing);
        System.out.println("EmailLoginActivity -> signed in as " + email.getString(R.string.app_name) + " user ryan@weldevia.test");
        // Results go back one screen at a time, first email to sign-in and then sign-in to splash,
        // so the splash can move on.
        shadowOf(signIn).receiveResult(toEmail, shadowOf(email).getResultCode(), null);
        shadowOf(splash).receiveResult(toSignIn, shadowOf(signIn).getResultCode(), null);
        TestSupport.await(splash::isFinishing);
        Intent toIntro = show(splash, "signed in, first launch");

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, toIntro).setup().get();
        intro.findViewById(R.id.firsttimeLoginSkipButton).performClick();
        Intent toMain = show(intro, "intro skipped");
        // The main activity is only set up; the test does not inspect it.
        Robolectric.buildActivity(MainActivity.class, toMain).setup();

        // A second launch runs with the state the first one left behind; the printed line shows
        // where the splash goes from there.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.await(again::isFinishing);
        show(again, "second launch");
    }

    /**
     * Prints "From -> To (why)" and returns the started Intent, e.g. ".activity.IntroActivity" is
     * printed as "IntroActivity". If no activity was started, next is null and the call throws.
     */
    private static Intent show(Activity from, String why) {
        Intent next = shadowOf(from).getNextStartedActivity();
        System.out.println(from.getClass().getSimpleName() + " -> "
                + next.getComponent().getShortClassName().replace(".activity.", "") + "   (" + why + ")");
        return next;
    }
}
