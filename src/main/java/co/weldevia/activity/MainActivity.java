package co.weldevia.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.weldevia.R;
import co.weldevia.fragments.IOnBackListenersFragment;
import co.weldevia.fragments.MyLockFragment;
import co.weldevia.fragments.MyRideFragment;
import co.weldevia.fragments.NearbyFragment;
import co.weldevia.fragments.ProfileFragment;
import co.weldevia.fragments.SettingFragment;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.MyRideResponse;
import co.weldevia.utility.MyRideFloatBar;
import co.weldevia.utility.tools.SystemLogHelper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Main screen: one tab for each of Nearby, My ride, My locks, Profile and Settings, shown one at a
 * time in the container. While the user rides, the ride bar above them counts the ride's time.
 */
public class MainActivity extends BaseActivity {
    private TabLayout tabs;
    private MyRideFloatBar rideBar;
    /**
     * The ride the bar counts; the bar keeps ticking once started, so it is started once a ride.
     */
    private Integer rideShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        rideBar = (MyRideFloatBar) findViewById(R.id.mainActivity_rideBar);
        rideBar.setOnStopClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabs.getTabAt(1).select();
            }
        });
        tabs = (TabLayout) findViewById(R.id.mainActivity_tabs);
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

    @Override
    protected void onResume() {
        super.onResume();
        ServiceHelper.getMyRide(new Callback<MyRideResponse>() {
            @Override
            public void success(MyRideResponse myRideResponse, Response response) {
                // As on the My ride tab, the first entry decides.
                if (!myRideResponse.data.isEmpty() && myRideResponse.data.get(0).active) {
                    MyRideResponse.CurrentSession ride = myRideResponse.data.get(0);
                    if (!ride.id.equals(rideShown)) {
                        rideShown = ride.id;
                        rideBar.setStartTime(parseTime(ride.began));
                    }
                    rideBar.setVisibility(View.VISIBLE);
                } else {
                    rideBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });
    }

    /**
     * The server's UTC time, e.g. 2016-05-01T10:00:00.000Z, in epoch milliseconds; the fraction is
     * dropped.
     */
    private static long parseTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = format.parse(time, new ParsePosition(0));
        return date != null ? date.getTime() : new Date().getTime();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.mainMenu_sendLog).setVisible(ServiceHelper.isInDebugMode());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mainMenu_discoveredBikes:
                startActivity(new Intent(this, DiscoveredBikeActivity.class));
                return true;
            case R.id.mainMenu_sendLog:
                new SystemLogHelper(this).createAndSaveLogJSON();
                return true;
        }
        return super.onOptionsItemSelected(item);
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
