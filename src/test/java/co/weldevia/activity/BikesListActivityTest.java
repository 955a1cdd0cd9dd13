/*
 * Checks the path from a nearby-stations lookup to a bike profile. A rider signs in, the station
 * search runs around a fixed location, and the first station found is passed to the bikes list
 * screen. Once its adapter holds two bikes, tapping position 1 must start the bike profile screen
 * with that lock under the LOCK extra.
 */
package co.weldevia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.widget.ListView;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.StationResponse;
import co.weldevia.service.model.lock.Lock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BikesListActivityTest {
    @Test
    public void stationListsItsBikesAndATapOpensTheBikeProfile() {
        TestSupport.fresh();
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
        Location pier = TestSupport.locate(37.7955, -122.3937, 8);
        // call hands the service a callback and returns what it delivers, so near can be used on
        // the next line.
        StationResponse near = TestSupport.call(cb -> ServiceHelper.getNearbyStations(500, pier, cb));
        BikesListActivity list = Robolectric.buildActivity(BikesListActivity.class,
                BikesListActivity.createIntent(RuntimeEnvironment.getApplication(), near.data.get(0))).setup().get();
        ListView bikes = (ListView) list.findViewById(R.id.bikeListActivity_list);
        // The adapter fills asynchronously, so the test waits for exactly two bikes before it
        // clicks position 1, the second bike.
        TestSupport.await(() -> bikes.getAdapter().getCount() == 2);
        shadowOf(bikes).performItemClick(1);
        Intent profile = shadowOf(list).getNextStartedActivity();
        assertEquals(BikeProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The lock travels as a Serializable extra, so the profile intent can be checked without
        // starting the profile screen.
        assertEquals("Campus e-bike", ((Lock) profile.getSerializableExtra("LOCK")).getTitle());
    }
}
