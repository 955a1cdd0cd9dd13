/*
 * Exercises the main screen with the owner signed in: switching between its five tabs, back
 * handling for list selection modes, the debug-only send-log menu item, the ride bar's ticking
 * timer, and the application's uncaught-exception handler. show selects a tab and returns the
 * fragment in the container, and the tab test compares it by class. Screen views are checked by
 * reading the application's Tracker under the screen-name key. The timer test advances the main
 * looper by hand, and the crash test reads the Analytics log lines that ShadowLog captures.
 */
package co.weldevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.support.design.widget.TabLayout;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.WeldeviaApplication;
import co.weldevia.fragments.MyLockFragment;
import co.weldevia.fragments.MyRideFragment;
import co.weldevia.fragments.NearbyFragment;
import co.weldevia.fragments.ProfileFragment;
import co.weldevia.fragments.SettingFragment;
import co.weldevia.utility.MyRideFloatBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built by setUp with the owner signed in; tests that need another account or a lifecycle
     * controller build their own.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.fresh();
        TestSupport.signIn("olivia@weldevia.test", "owner-pass");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment show(int tab) {
        ((TabLayout) main.findViewById(R.id.mainActivity_tabs)).getTabAt(tab).select();
        // Lets the tab's fragment change run before the container is read.
        TestSupport.await(() -> true);
        return main.getFragmentManager().findFragmentById(R.id.mainActivity_container);
    }

    /** Each screen also reports its screen view to the application's Tracker (BaseFragment). */
    @Test
    public void tabsMoveBetweenTheFiveScreensAndReportTheirScreenViews() {
        Class<?>[] screens = {NearbyFragment.class, MyRideFragment.class, MyLockFragment.class, ProfileFragment.class, SettingFragment.class};
        // Runs from index 4 down to 0, so tab 0 is also selected explicitly, after the others, and
        // not only checked in its starting state.
        for (int i = 4; i >= 0; i--) {
            assertEquals(screens[i], show(i).getClass());
            // &cd is the Analytics screen-name field; after each switch it holds the simple class
            // name of the fragment shown.
            assertEquals(screens[i].getSimpleName(), ((WeldeviaApplication) main.getApplication()).getTracker().get("&cd"));
        }
    }

    @Test
    public void backClosesTheActionModeOfMyLocksAndProfileFirst() {
        // Each pair is a tab index and the id of that tab's list.
        int[][] screens = {{2, R.id.generalListLayout_listView}, {3, R.id.profileFragment_emailList}};
        for (int[] screen : screens) {
            Fragment fragment = show(screen[0]);
            ListView list = (ListView) fragment.getView().findViewById(screen[1]);
            TestSupport.await(() -> list.getCount() > 0);
            // Calls the long-click listener directly, with a null view, to start selection mode on
            // row 0.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            assertEquals(0, list.getCheckedItemPosition());
            // The first back only ends the selection and clears the checked row; the activity
            // stays open.
            main.onBackPressed();
            assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
            assertFalse(main.isFinishing());
        }
        // With no selection left, back finishes the main screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** The options menu as the action bar builds it. */
    private static Menu menuOf(MainActivity activity) {
        // A RoboMenu collects the items that onCreateOptionsMenu adds, so their visibility can be
        // read.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuSendsTheLogOnlyInDebugMode() {
        assertFalse(menuOf(main).findItem(R.id.mainMenu_sendLog).isVisible());
        // Debug mode is reached by signing in as this other account and building a new activity,
        // whose menu shows the send-log item.
        TestSupport.signIn("fleet@weldevia.test", "fleet-pass");
        MainActivity debug = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem sendLog = menuOf(debug).findItem(R.id.mainMenu_sendLog);
        assertTrue(sendLog.isVisible());
        debug.onOptionsItemSelected(sendLog);
        TestSupport.await(() -> !TestSupport.backend.logs().isEmpty());
        // The log sent to the backend is JSON text that includes the app's version name.
        assertTrue(TestSupport.backend.logs().get(0).s("content").contains("\"appVersionName\":\"1.4.5\""));
    }

    /** The ride bar ticks each second until its screen is gone. */
    @Test
    public void rideBarStopsTickingWithItsScreen() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MyRideFloatBar bar = (MyRideFloatBar) screen.get().findViewById(R.id.mainActivity_rideBar);
        TextView time = (TextView) bar.findViewById(R.id.myRideNotificationBar_chronometer);
        // With a start time 5000 ms before now, one second of looper time produces 0:0:5, which is
        // hours, minutes and seconds without padding.
        bar.setStartTime(System.currentTimeMillis() - 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:0:5", time.getText().toString());
        screen.pause().stop().destroy();
        // Clearing the text after destroy means any later tick would write it again, so text that
        // stays empty shows the timer stopped.
        time.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", time.getText().toString());
    }

    /** The crash reaches the Analytics tracker as an exception hit, which it logs. */
    @Test
    public void uncaughtExceptionIsReportedWithTheResumedScreenThenHandedOn() {
        List<Throwable> handedOn = new ArrayList<>();
        // Records whatever the app's handler passes on, in place of the default handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        // Running onCreate again makes the application install its handler on top of the recording
        // one just set.
        main.getApplication().onCreate(); // as at the start, over the handler there before
        // Verbose logging for the GAv4 tag is turned on so that the tracker's hit-delivery lines
        // are captured.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        RuntimeException crash = new IllegalStateException("crash");
        // Calls the installed handler directly instead of throwing on a thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The crash must reach the earlier handler unchanged and exactly once.
        assertEquals(Collections.singletonList(crash), handedOn);
        // The hit is delivered asynchronously, so the test waits for a log line whose exd field
        // contains the exception's string form.
        TestSupport.await(() -> ShadowLog.getLogsForTag("GAv4").stream()
                .anyMatch(l -> l.msg.startsWith("Hit delivery requested") && l.msg.contains("exd=" + crash)));
    }
}
