/*
 * Robolectric tests for the settings tab, run as a rider. open builds an activity on tab 4, click
 * taps a row and takes the activity that tap started, and enter drives the text-input alerts and
 * returns whatever answers. The tests check the screens and video links each row opens, that the
 * vibrate switch persists, the offline round trip through the splash and offline screens, and
 * server replies for activation codes and email verification.
 */
package co.weldevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.activity.IntroActivity;
import co.weldevia.activity.MainActivity;
import co.weldevia.activity.ManageMembershipActivity;
import co.weldevia.activity.OfflineActivity;
import co.weldevia.activity.PaymentActivity;
import co.weldevia.activity.SetPasswordActivity;
import co.weldevia.activity.SplashActivity;
import co.weldevia.data.SharedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.fresh();
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
        main = open();
    }

    /**
     * Static so the vibrate test can open a second activity and read back the saved switch state.
     */
    private static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.mainActivity_tabs)).getTabAt(4).select();
        TestSupport.await(() -> true);
        return activity;
    }

    /**
     * getNextStartedActivity takes the intent out of the shadow's queue, so each click sees only
     * the activity its own tap started, or null if it started none.
     */
    private Intent click(int row) {
        main.findViewById(row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Types text into the input alert the row opens, presses Ok, and returns the toast or error that answers. */
    private String enter(int row, String text) {
        // Rows that open an input alert start no activity, so the intent returned here is ignored.
        click(row);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait stops on either a toast, or a newer alert that is not a progress dialog.
        // Because && binds tighter than ||, a toast ends the wait on its own.
        TestSupport.await(() -> ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != input
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        String toast = ShadowToast.getTextOfLatestToast();
        // Clearing toasts keeps a later enter call from reading this call's toast.
        ShadowToast.reset();
        // String.valueOf turns a missing alert message into the text "null" rather than throwing.
        return toast != null ? toast : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void rowsOpenTheirScreensAndVideosAndShowTheVersion() {
        assertEquals(PaymentActivity.class.getName(), name(click(R.id.settingFragment_paymentContainer)));
        assertEquals(ManageMembershipActivity.class.getName(), name(click(R.id.settingFragment_membershipPlanContainer)));
        assertEquals(SetPasswordActivity.class.getName(), name(click(R.id.settingFragment_setPasswordContainer)));
        assertEquals(IntroActivity.class.getName(), name(click(R.id.settingFragment_helpPlanContainer)));
        // Each pair is a row id and the string resource holding the link that row must open with
        // ACTION_VIEW.
        int[][] videos = {{R.id.settingFragment_video1Container, R.string.howToSetupYourWeldeVia_youtubeLink},
                {R.id.settingFragment_video2Container, R.string.howToUnlockWithCode_youtubeLink}};
        for (int[] video : videos) {
            Intent view = click(video[0]);
            // Action and data are joined into one string so a failure shows both values together.
            assertEquals(Intent.ACTION_VIEW + " " + main.getString(video[1]), view.getAction() + " " + view.getDataString());
        }
        assertEquals("Version 1.4.5", ((TextView) main.findViewById(R.id.settingFragment_version)).getText().toString());
    }

    @Test
    public void vibrateSwitchPersists() {
        // Vibration starts switched on, and one tap on the row turns the stored flag off.
        assertTrue(((Switch) main.findViewById(R.id.settingFragment_switch)).isChecked());
        click(R.id.settingFragment_vibrate);
        assertFalse(SharedData.canVibrate());
        // A newly built activity must read the saved flag back as unchecked.
        assertFalse(((Switch) open().findViewById(R.id.settingFragment_switch)).isChecked());
    }

    @Test
    public void offlineModeRestartsIntoOfflineScreenWhichLeadsBackOnline() {
        // Offline mode restarts the app at the splash screen and finishes the current activity.
        Intent restart = click(R.id.settingFragment_offlineMode);
        assertEquals(SplashActivity.class.getName(), name(restart));
        assertTrue(main.isFinishing());
        // Started with the same restart intent, the splash screen sends the user to the offline
        // screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        Intent offline = shadowOf(splash).getNextStartedActivity();
        assertEquals(OfflineActivity.class.getName(), name(offline));

        OfflineActivity screen = Robolectric.buildActivity(OfflineActivity.class, offline).setup().get();
        // Going online clears the offline flag. A splash started from that screen then finishes
        // and opens the intro screen.
        screen.findViewById(R.id.offlineActivity_goOnline).performClick();
        assertFalse(SharedData.getOfflineMode());
        SplashActivity online = Robolectric.buildActivity(SplashActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        TestSupport.await(() -> online.isFinishing());
        assertEquals(IntroActivity.class.getName(), name(shadowOf(online).getNextStartedActivity()));
    }

    @Test
    public void activationCodeAndEmailVerificationGoToTheServer() {
        // A wrong code returns the server's error text, and a valid one returns the success
        // string.
        assertEquals("This invitation code is not valid.", enter(R.id.settingFragment_activationContainer, "NO-SUCH-CODE"));
        assertEquals(main.getString(R.string.invitation_code_is_valid), enter(R.id.settingFragment_activationContainer, "CAMPUS-2024"));
        // An empty address gets a validation message, and a valid one gets the success string and
        // triggers a mail to that address.
        assertEquals("Please enter a valid email.", enter(R.id.settingFragment_emailVerificationContainer, ""));
        assertEquals(main.getString(R.string.successful), enter(R.id.settingFragment_emailVerificationContainer, "ryan.work@weldevia.test"));
        assertEquals("ryan.work@weldevia.test", TestSupport.backend.mails().get(TestSupport.backend.mails().size() - 1).s("to"));
    }
}
