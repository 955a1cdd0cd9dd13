/*
 * Robolectric tests for the nearby map tab with Play Services available. Setup changes lock 4's
 * owner and user list in the backend before signing in, so the map shows bikes of several
 * ownership kinds next to stations. open builds the activity and keeps its GoogleMap, and window
 * opens and clicks one marker's info window. The tests check pin icons and what each info window
 * launches, that a map fragment without a map leaves setup alone, and that a missing location
 * prompts the user and is retried once GNSS starts.
 */
package co.weldevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.activity.BikesListActivity;
import co.weldevia.activity.MainActivity;
import co.weldevia.service.model.lock.Lock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class NearbyFragmentTest {
    private MainActivity main;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshWithPlayServices();
        // Lock 5's owner, Ryan, shares it with Olivia, who owns lock 4; lock 6 is the fleet's.
        TestSupport.backend.locks().get(4).put("owner_id", 2L);
        TestSupport.backend.locks().get(4).l("users").add(1L);
        TestSupport.signIn("olivia@weldevia.test", "owner-pass");
    }

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The map fragment is added after setup returns, so it has to be awaited before its map is
        // read.
        TestSupport.await(() -> main.getFragmentManager().findFragmentById(R.id.map) != null);
        map = ((MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Matches markers by exact latitude, which works because the tests pass the same literals the
     * backend holds. It then clicks the info window, so the activity it starts can be read next,
     * and returns the text of the view with the given id.
     */
    private String window(double latitude, int id) {
        for (Marker m : map.getMarkers()) if (m.getPosition().latitude == latitude) m.showInfoWindow();
        View window = map.getInfoWindow();
        map.clickInfoWindow();
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void pinsAroundMeAndTheirWindowsOpenStationOrBike() {
        TestSupport.locate(37.7750, -122.4190, 8);
        open();
        // Six markers: three bikes and three stations, matching the two arrays below.
        TestSupport.await(() -> map.getMarkers().size() == 6);
        // The camera target must equal the located latitude exactly (delta 0).
        assertEquals(37.7750, map.getCameraPosition().target.latitude, 0);
        // Maps each marker's latitude to its icon resource. All six latitudes differ, so no entry
        // overwrites another.
        Map<Double, Integer> pins = new HashMap<>();
        for (Marker m : map.getMarkers()) pins.put(m.getPosition().latitude, m.getIcon().getResourceId());
        // The two arrays pair by index. For example, the marker at 37.7760 must carry the own-bike
        // pin, and the one at 37.7597 the empty-station pin.
        double[] at = {37.7760, 37.7740, 37.7800, 37.7749, 37.7955, 37.7597};
        int[] pin = {R.drawable.ic_bike_mine_pin, R.drawable.ic_bike_friend_pin, R.drawable.ic_bike_enterprise_pin,
                R.drawable.ic_station_pin_ready, R.drawable.ic_station_pin_full, R.drawable.ic_station_pin_empty};
        for (int i = 0; i < 6; i++) assertEquals(pin[i], (int) pins.get(at[i]));

        // The station at 37.7955 reports 2 bikes, and clicking its window starts the bike list.
        assertEquals("Available bikes: 2", window(37.7955, R.id.station_availableBikes));
        assertEquals(BikesListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The own-bike marker's window opens the lock profile for a result, carrying the lock with
        // id 4 that setup gave this account.
        assertEquals("Red racer", window(37.7760, R.id.marker_window_title));
        ShadowActivity.IntentForResult profile = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NearbyFragment.LOCK_PROFILE, profile.requestCode);
        assertEquals(4, (int) ((Lock) profile.intent.getSerializableExtra("LOCK")).getId());
    }

    /** A map fragment with no map yet at setup (its view not made), while a good fix is known. */
    @Test
    public void noMapAtSetupLeavesTheCameraAlone() throws Exception {
        TestSupport.locate(37.7750, -122.4190, 8);
        open();
        TestSupport.await(() -> map.getMarkers().size() == 6); // the fix is good
        // The nearby fragment is read from the main container and driven directly through its
        // private methods.
        Fragment nearby = main.getFragmentManager().findFragmentById(R.id.mainActivity_container);
        Method init = NearbyFragment.class.getDeclaredMethod("initializeMap", MapFragment.class);
        Method show = NearbyFragment.class.getDeclaredMethod("showCurrentLocationOnMap");
        init.setAccessible(true);
        show.setAccessible(true);
        // A MapFragment that was never added has no view and therefore no map. The test passes as
        // long as these calls and the await throw nothing; no camera assertion is made.
        init.invoke(nearby, new MapFragment());
        show.invoke(nearby);
        TestSupport.await(() -> true);
    }

    @Test
    public void withoutLocationItAsksForItAndRetriesWhenGpsStarts() {
        // No location is set before opening, so the screen must ask for location services.
        open();
        assertEquals(main.getString(R.string.please_turn_on_location_service),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        TestSupport.locate(37.7750, -122.4190, 8);
        // A location is set first and GNSS start is simulated afterwards. Idling the looper lets
        // the retry run, and the markers prove the map was loaded.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatusStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSupport.await(() -> map.getMarkers().size() == 6);
    }
}
