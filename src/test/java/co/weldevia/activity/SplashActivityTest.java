/*
 * Robolectric tests of how SplashActivity routes the start. Without a token it goes to sign-in,
 * and without a network to the offline screen. On the first launch it goes to the intro and later
 * to the main screen, and a release announced by the backend brings up an update dialog. launch()
 * builds the splash, waits until it finishes and returns the activity it started. Other checks
 * read the backend's statistics count, the own-lock cache and shared preferences.
 */
package co.weldevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;

import co.weldevia.TestSupport;
import co.weldevia.WeldeviaApplication;
import co.weldevia.utility.tools.GeneralHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    @Test
    public void withoutTokenTheStartAsksForSignIn() {
        // No token is stored, and the routing is expected during setup itself, with no waiting.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FacebookLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheStartShowsOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OfflineActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstLaunchSendsStatisticsCachesOwnLocksThenIntroAndLaterMain() {
        TestSupport.signIn("olivia@weldevia.test", "owner-pass");
        // The first-time flag is unset, so the intro comes first, after one statistics upload.
        assertEquals(IntroActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(1, TestSupport.backend.statisticsCount());
        // Only WV-2001 belongs to this account, and its key must be cached locally.
        assertTrue(GeneralHelper.ownsLock("WV-2001"));
        assertFalse(GeneralHelper.ownsLock("WV-1001"));
        assertEquals("68439ea23f8dff9d2dd8deb29f792ee9", GeneralHelper.getOwnLock("WV-2001").key);
        String stored = WeldeviaApplication.getPrefs("LoginData", 0).getString("CacheKey", "");
        // The cache entry must exist and must not show the serial in plain text.
        assertFalse(stored.isEmpty() || stored.contains("WV-2001"));
        String salt = WeldeviaApplication.getPrefs("Crypter", 0).getString("Base64Salt", "");
        assertEquals("the key's salt keeps all its random bytes", 8, Base64.decode(salt, Base64.NO_WRAP).length);

        // The first-time flag is cleared with commit, which writes at once, so the next launch
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(SplashActivity.FIRST_TIME_PREF_NAME, 0).edit()
                .putBoolean(SplashActivity.FIRST_TIME_KEY, false).commit();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        // The second launch sends no further statistics.
        assertEquals(1, TestSupport.backend.statisticsCount());
    }

    @Test
    public void failedStatisticsAreSentOnTheNextLaunch() {
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
        TestSupport.backend.reset(); // the stored token is no longer known: every call of the chain fails
        assertEquals(IntroActivity.class.getName(), launch().getComponent().getClassName());
        // The failed launch still reaches the intro and counts no statistics.
        assertEquals(0, TestSupport.backend.statisticsCount());
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
        launch();
        // With a valid token again, the next launch sends the statistics that failed.
        assertEquals(1, TestSupport.backend.statisticsCount());
    }

    @Test
    public void criticalUpdateStopsTheStartWhileLaterOnAnOptionalOneGoesOn() {
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
        // false here and true below mark an optional and a critical release. The optional dialog
        // offers a negative button, and pressing it lets the start go on.
        TestSupport.backend.releaseApp("1.5.0", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.await(splash::isFinishing);
        assertEquals(IntroActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        TestSupport.backend.releaseApp("9.0.0", true);
        SplashActivity stopped = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The earlier dialog stays in the shown list, so the count to wait for is two.
        TestSupport.await(() -> ShadowAlertDialog.getShownDialogs().size() == 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // A critical update hides the way past it and starts nothing until answered.
        assertNull(shadowOf(stopped).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(stopped::isFinishing);
        // Accepting must start an intent whose data is the app's store page.
        assertEquals("https://store.example/apps/co.weldevia", shadowOf(stopped).getNextStartedActivity().getDataString());
    }

    private static Intent launch() {
        // Waits for the splash to finish, so its next started activity is final.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.await(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }
}
