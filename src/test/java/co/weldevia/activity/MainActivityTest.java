package co.weldevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.WeldeviaApplication;
import co.weldevia.fragments.MyLockFragment;
import co.weldevia.fragments.MyRideFragment;
import co.weldevia.fragments.NearbyFragment;
import co.weldevia.fragments.ProfileFragment;
import co.weldevia.fragments.SettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.fresh();
        TestSupport.signIn("olivia@weldevia.test", "owner-pass");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment show(int tab) {
        ((TabLayout) main.findViewById(R.id.mainActivity_tabs)).getTabAt(tab).select();
        TestSupport.await(() -> true);
        return main.getFragmentManager().findFragmentById(R.id.mainActivity_container);
    }

    /** Each screen also reports its screen view to the application's Tracker (BaseFragment). */
    @Test
    public void tabsMoveBetweenTheFiveScreensAndReportTheirScreenViews() {
        Class<?>[] screens = {NearbyFragment.class, MyRideFragment.class, MyLockFragment.class, ProfileFragment.class, SettingFragment.class};
        for (int i = 4; i >= 0; i--) {
            assertEquals(screens[i], show(i).getClass());
            assertEquals(screens[i].getSimpleName(), ((WeldeviaApplication) main.getApplication()).getTracker().get("&cd"));
        }
    }

    @Test
    public void backClosesTheActionModeOfMyLocksAndProfileFirst() {
        int[][] screens = {{2, R.id.generalListLayout_listView}, {3, R.id.profileFragment_emailList}};
        for (int[] screen : screens) {
            Fragment fragment = show(screen[0]);
            ListView list = (ListView) fragment.getView().findViewById(screen[1]);
            TestSupport.await(() -> list.getCount() > 0);
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            assertEquals(0, list.getCheckedItemPosition());
            main.onBackPressed();
            assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
            assertFalse(main.isFinishing());
        }
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
