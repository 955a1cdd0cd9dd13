/*
 * Robolectric tests for the app's location manager singleton and its helpers, with Play Services
 * available. fixLater moves the main looper clock 2 s ahead before setting a new location, so
 * every reading is newer than the one before. The tests cover delivery to listeners and to the
 * last known location, the accurate-location request with its growing tolerance and its timeout, a
 * new manager that has not yet connected its client, and the age and precision rule in
 * LocationHelper.
 */
package co.weldevia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import co.weldevia.TestSupport;
import co.weldevia.WeldeviaApplication;
import co.weldevia.utility.tools.GeneralHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class WeldeviaLocationManagerTest {
    /**
     * Collects every location a listener under test receives, in arrival order.
     */
    private final List<Location> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshWithPlayServices();
    }

    private static Location fixLater(float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return TestSupport.locate(37.7750, -122.4190, accuracy);
    }

    @Test
    public void fixesReachTheListenersAndTheLastLocation() {
        WeldeviaApplication.locationManager.addLocationChangeListener(heard::add);
        Location fix = fixLater(8);
        // The newest location heard and the synchronous last location must both match the one just
        // set.
        assertEquals(fix.getLatitude(), heard.get(heard.size() - 1).getLatitude(), 0);
        assertEquals(fix.getLongitude(), GeneralHelper.getMyLocationSync().getLongitude(), 0);
    }

    @Test
    public void accurateLocationLoosensAMetrePerFixThenTimesOutWithAnEmptyOne() throws Exception {
        GeneralHelper.getAccurateLocation(heard::add, 60000);
        // Three readings at 22.5 m are not delivered and the fourth is. Whether a reading is
        // accepted therefore depends on how many have arrived, not only on its accuracy.
        for (int i = 0; i < 3; i++) fixLater(22.5f);
        assertTrue(heard.isEmpty());
        fixLater(22.5f);
        assertEquals(22.5f, heard.get(0).getAccuracy(), 0);

        // With a zero timeout and 5 ms already gone, the request answers with an empty Location
        // (no provider, latitude 0) instead of the 50 m reading.
        GeneralHelper.getAccurateLocation(heard::add, 0);
        Thread.sleep(5);
        fixLater(50);
        assertEquals("", heard.get(1).getProvider());
        assertEquals(0, heard.get(1).getLatitude(), 0);
    }

    /** The client connects asynchronously: until it has, the last location is the cached one. */
    @Test
    public void aNewManagerAnswersBeforeItsClientHasConnected() {
        // Clearing the static instance forces getInstance to build a manager whose client has not
        // connected yet.
        TestSupport.setStatic(WeldeviaLocationManager.class, "instance", null);
        WeldeviaLocationManager fresh = WeldeviaLocationManager.getInstance();
        assertFalse(fresh.isLocationApiConnected());
        assertNull(fresh.getLastLocation());
        // The request is made before the client connects. It is still answered afterwards, with
        // the 8 m reading.
        fresh.getLastAccurateLocation(heard::add, 60000);
        TestSupport.await(fresh::isLocationApiConnected);
        assertEquals(8, fixLater(8).getAccuracy(), 0);
        assertEquals(8, heard.get(0).getAccuracy(), 0);
    }

    @Test
    public void aFixIsGoodOnlyWhenPreciseAndUnderAMinuteOld() {
        // The timestamp is taken now, so the looper idles below make the reading 59 s and then 60
        // s old.
        Location fix = new Location("gps");
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Null, no accuracy and zero accuracy are all rejected. For 24.9 m, a second argument of 4
        // rejects the reading and 5 accepts it.
        assertFalse(LocationHelper.isAccurate(null, 0));
        assertFalse(LocationHelper.isAccurate(fix, 0));
        fix.setAccuracy(0);
        assertFalse(LocationHelper.isAccurate(fix, 0));
        fix.setAccuracy(24.9f);
        assertFalse(LocationHelper.isAccurate(fix, 4));
        assertTrue(LocationHelper.isAccurate(fix, 5));
        // At 59 s the reading still counts, and at 60 s it no longer does, so the age limit is
        // below 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(LocationHelper.isAccurate(fix, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(LocationHelper.isAccurate(fix, 5));
    }
}
