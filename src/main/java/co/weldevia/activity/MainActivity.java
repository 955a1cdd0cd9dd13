package co.weldevia.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;

import co.weldevia.R;
import co.weldevia.fragments.IOnBackListenersFragment;
import co.weldevia.fragments.MyLockFragment;
import co.weldevia.fragments.MyRideFragment;
import co.weldevia.fragments.NearbyFragment;
import co.weldevia.fragments.ProfileFragment;
import co.weldevia.fragments.SettingFragment;

/**
 * Main screen: one tab for each of Nearby, My ride, My locks, Profile and Settings, shown one at a
 * time in the container.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TabLayout tabs = (TabLayout) findViewById(R.id.mainActivity_tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showScreen(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // After a restart the fragment manager brings back the screen that was shown.
        if (savedInstanceState == null) {
            showScreen(0);
        }
    }

    private void showScreen(int position) {
        Fragment screen;
        switch (position) {
            case 1:
                screen = new MyRideFragment();
                break;
            case 2:
                screen = new MyLockFragment();
                break;
            case 3:
                screen = new ProfileFragment();
                break;
            case 4:
                screen = new SettingFragment();
                break;
            default:
                screen = new NearbyFragment();
        }
        getFragmentManager().beginTransaction().replace(R.id.mainActivity_container, screen).commit();
    }

    /**
     * The shown screen gets Back first, e.g. to close its action mode.
     */
    @Override
    public void onBackPressed() {
        Fragment screen = getFragmentManager().findFragmentById(R.id.mainActivity_container);
        if (screen instanceof IOnBackListenersFragment && ((IOnBackListenersFragment) screen).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
