/*
 * Robolectric tests for the main activity's ride tab, each starting from a reset backend, a
 * signed-in rider and a known location. The two ride tests register a card, subscribe to plan 1
 * and check out bike 6 through ServiceHelper before building the activity, because the ride bar
 * and the tab only show a ride the backend already holds. The tests cover the bar's running timer
 * and its stop button, leaving the tab before the ride request is answered, and the message shown
 * when there is no ride.
 */
package co.weldevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.activity.MainActivity;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.CheckinCheckoutRequest;
import co.weldevia.service.model.CheckoutResponse;

import com.facebook.Session;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyRideFragmentTest {
    /**
     * Location returned by the setup call, reused as the position of every checkout request so the
     * ride starts where the rider is.
     */
    private Location here;

    @Before
    public void setUp() {
        TestSupport.fresh();
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
        here = TestSupport.locate(37.7800, -122.4100, 8);
    }

    /**
     * Builds a fully set-up activity and selects the tab at index 1. The stop-button test below
     * expects that same index, so the two must change together.
     */
    private MainActivity myRide() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.mainActivity_tabs)).getTabAt(1).select();
        return main;
    }

    /** The main screen's ride bar counts from the ride's start; its stop button shows this tab. */
    @Test
    public void activeRideShowsItsBikeProfile() {
        TestSupport.<Object>call(cb -> ServiceHelper.registerCard("tok_visa_4242_122030_h6", cb));
        TestSupport.<Object>call(cb -> ServiceHelper.subscribePlan(1, cb));
        TestSupport.backend.advanceClock(-65_000); // the ride began 65 s ago
        TestSupport.<CheckoutResponse>call(cb -> ServiceHelper.checkout(new CheckinCheckoutRequest(6, here), cb));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View bar = main.findViewById(R.id.mainActivity_rideBar);
        // The bar only turns visible once the activity has loaded the active ride, so the looper
        // is idled only after this point.
        TestSupport.await(() -> bar.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The 65 s from the backend clock plus the 1 s idle gives 66 s, which reads as 0 hours and
        // 1 minute. Only that prefix is compared, so a few seconds of drift still pass.
        assertTrue(((TextView) bar.findViewById(R.id.myRideNotificationBar_chronometer)).getText().toString().startsWith("0:1:"));
        bar.findViewById(R.id.MyRideNotificationBar_stopButton).performClick();
        assertEquals(1, ((TabLayout) main.findViewById(R.id.mainActivity_tabs)).getSelectedTabPosition());
        // The button is looked up again on each poll because the bike profile view may not exist
        // yet. Its text switches to the end-rental label only once the rental is known to be
        // active.
        TestSupport.await(() -> main.findViewById(R.id.bikeProfileActivity_planButton) != null
                && ((TextView) main.findViewById(R.id.bikeProfileActivity_planButton)).getText().toString().equals(main.getString(R.string.end_rental)));
        assertEquals("Free floater", main.getTitle().toString());
    }

    /** Leaving the tab before the active ride is answered; afterwards it no longer follows the Facebook session. */
    @Test
    public void leavingTheTabEarlyDropsTheAnswerAndTheSessionCallback() throws Exception {
        TestSupport.<Object>call(cb -> ServiceHelper.registerCard("tok_visa_4242_122030_h6", cb));
        TestSupport.<Object>call(cb -> ServiceHelper.subscribePlan(1, cb));
        TestSupport.<CheckoutResponse>call(cb -> ServiceHelper.checkout(new CheckinCheckoutRequest(6, here), cb));
        // Session keeps its callbacks in a private field, so reflection is the only way to count
        // how many the fragment has registered.
        Field field = Session.class.getDeclaredField("callbacks");
        field.setAccessible(true);
        Dialog loading;
        List<?> callbacks;
        int following;
        // Opening and leaving the tab both happen while this thread holds the backend object's
        // monitor.
        synchronized (TestSupport.backend) { // the ride is answered once the tab is left
            MainActivity main = myRide();
            // Running pending transactions attaches the ride fragment now, so the loading dialog
            // and the callback count below reflect it.
            main.getFragmentManager().executePendingTransactions();
            loading = ShadowDialog.getLatestDialog();
            callbacks = (List<?>) field.get(Session.getActiveSession());
            following = callbacks.size();
            ((TabLayout) main.findViewById(R.id.mainActivity_tabs)).getTabAt(4).select();
            main.getFragmentManager().executePendingTransactions();
        }
        // The loading dialog closing marks that the delayed answer has been handled. Only then is
        // the list size compared.
        TestSupport.await(() -> !loading.isShowing());
        // One fewer entry than while the tab was shown means the fragment's own session callback
        // was taken out.
        assertEquals(following - 1, callbacks.size());
    }

    @Test
    public void withoutARideItSaysSo() {
        MainActivity main = myRide();
        // No checkout was made, so the backend has no ride. The alert returned here must carry the
        // no-active-session text, and the bar stays hidden.
        AlertDialog answer = TestSupport.answer();
        assertEquals(View.GONE, main.findViewById(R.id.mainActivity_rideBar).getVisibility());
        assertEquals(main.getString(R.string.you_have_no_active_session), shadowOf(answer).getMessage().toString());
    }
}
