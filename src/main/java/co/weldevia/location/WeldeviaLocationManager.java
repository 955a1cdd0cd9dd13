/*
 * Wraps a single GoogleApiClient connected to the fused location provider and fans its fixes out
 * to registered listeners. Once connected, the manager itself receives normal updates every 10 s
 * with a 10 m displacement, caches each fix in lastKnownLocation and forwards it. Fast-mode
 * listeners switch that same request to a 2 s interval until they leave. getLastAccurateLocation
 * and getLocationInterval open their own one-shot 2 s requests that stop after delivering a fix.
 * Requests made before the connection completes are skipped, and onConnected starts the normal
 * updates afterwards.
 */
package co.weldevia.location;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import co.weldevia.WeldeviaApplication;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class WeldeviaLocationManager implements GoogleApiClient.ConnectionCallbacks, LocationListener {
    private static final String TAG = "WeldeviaLocationManager";
    public static final int FASTEST_INTERVAL = 10000; //10 second for normal
    public static final int SMALLEST_DISPLACEMENT = 10; //10 meter
    private static WeldeviaLocationManager instance;
    /**
     * Shared by the add and remove methods and the fix fan-out; an empty set makes the next fix
     * cancel updates.
     */
    private HashSet<LocationChangeListener> listeners = new HashSet<LocationChangeListener>(1);
    private GoogleApiClient googleApiClient;
    private Location lastKnownLocation;
    /**
     * Counts fixes seen by the current getLastAccurateLocation request and doubles as its accuracy
     * tolerance in metres.
     */
    int waitingCount;


    private WeldeviaLocationManager() {
        connectGoogleApi();
    }

    private void connectGoogleApi() {
        if (googleApiClient == null){
            googleApiClient = new GoogleApiClient.Builder(WeldeviaApplication.context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .build();
        }
        googleApiClient.connect();
    }
    private void disconnectGoogleApi() {
        if(googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    public static WeldeviaLocationManager getInstance() {
        if (instance == null) {
            instance = new WeldeviaLocationManager();
        }
        return instance;
    }

    public boolean isLocationApiConnected(){
        return googleApiClient.isConnected();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Google api connect");
        // Starts normal-mode updates even with no listeners; the first fix then removes them again
        // if the set is still empty.
        requestLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Google api suspend");
    }

    public Location getLastLocation() {
        // Only reconnects when the client is neither connected nor connecting, so repeated calls
        // do not restart a pending connection.
        if(!googleApiClient.isConnected() && !googleApiClient.isConnecting()){
            googleApiClient.connect();
        }

        // A cached fix under 20 m and under 60 s old is returned without asking the provider.
        if (LocationHelper.isAccurate(lastKnownLocation, 0)) {
            return lastKnownLocation;
        }

        // The fused provider can only be asked once the client has connected; until then there is
        // no newer fix.
        Location lastLocation = googleApiClient.isConnected()
                ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;

        // Takes the provider's fix only when it is newer than the cache, so the result can be an
        // old or inaccurate fix, or null when nothing is known.
        if (lastLocation != null && (lastKnownLocation == null || lastKnownLocation.getElapsedRealtimeNanos() < lastLocation.getElapsedRealtimeNanos())) {
            lastKnownLocation = lastLocation;
        }
        return lastKnownLocation;
    }

    /**
     * Calls the listener once with the first fix that passes isAccurate, relaxing the limit by 1 m
     * per rejected fix. Example: the first fix needs under 20 m and the sixth under 25 m, about
     * ten seconds later at 2 s per fix. The timeout is only checked when a fix arrives, so with no
     * fixes the listener is never called.
     */
    public void getLastAccurateLocation(final LocationChangeListener locationChangeListener, final long timeOut) {
        lastKnownLocation = getLastLocation();
        final long requestStartTime = new Date().getTime();
        if (LocationHelper.isAccurate(lastKnownLocation, 0)) {
            locationChangeListener.onLocationChanged(lastKnownLocation);
            return;
        } else if (!googleApiClient.isConnected()) {
            // Updates can only be requested from a connected client, so this asks again once the
            // connection is up.
            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    googleApiClient.unregisterConnectionCallbacks(this);
                    // Re-entering starts over, so a fused last location available right after
                    // connecting can satisfy the request without waiting for updates.
                    getLastAccurateLocation(locationChangeListener, timeOut);
                }

                @Override
                public void onConnectionSuspended(int i) {
                }
            });
        } else {
            waitingCount = 0;
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(2000)        //2s
                    .setFastestInterval(2000);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (LocationHelper.isAccurate(location, waitingCount)) {
                        lastKnownLocation = location;
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                        locationChangeListener.onLocationChanged(lastKnownLocation);
                    } else if (new Date().getTime() - requestStartTime > timeOut) { // on timeout report an empty location
                        Location emptyLocation = new Location("");
                        emptyLocation.setLatitude(0);
                        emptyLocation.setLongitude(0);
                        Log.i("Location", "Location timeout");
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                        locationChangeListener.onLocationChanged(emptyLocation);
                    }
                    // Incremented after the check, so the fix just rejected was judged with the
                    // old tolerance.
                    waitingCount++;
                }
            });
        }
    }

    /**
     * Delivers the very first fix from a 2 s request without any accuracy or age check and then
     * cancels the request; no connection check is made here.
     */
    public void getLocationInterval(final LocationChangeListener locationChangeListener) {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(2000)        //2s
                .setFastestInterval(2000);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                locationChangeListener.onLocationChanged(location);
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        lastKnownLocation = location;
        // Updates are cancelled when nobody listens, but this fix is still cached above.
        if (listeners.size() == 0) {
            removeLocationUpdate();
        }
        // A listener may remove itself here, as BestLocationCollector does, so the loop runs over
        // a copy of the set and every listener hears this fix.
        try {
            // An exception thrown by one listener is swallowed by the catch below and skips the
            // listeners after it in the copy.
            synchronized (listeners) {
                for (LocationChangeListener listener : new ArrayList<LocationChangeListener>(listeners)) {
                    listener.onLocationChanged(location);
                }
            }
        }catch (Exception e){
            //no-op
        }
    }

    public void addLocationChangeListener(LocationChangeListener listener) {
        // Only a listener not yet in the set triggers a request, so duplicates are ignored.
        if (listeners.add(listener)) {
            requestLocationUpdate();
        }
    }

    public void removeLocationChangeListener(LocationChangeListener listener) {
        listeners.remove(listener);
        // Removing the last listener stops the manager's updates; removing an unknown listener
        // still runs this check.
        if (listeners.size() == 0) {
            removeLocationUpdate();
        }
    }

    public void addLocationChangeListenerForFastLocationMode(LocationChangeListener listener) {
        if (listeners.add(listener)) {
            // Removing first replaces the normal 10 s request with the 2 s one for the same
            // receiver.
            removeLocationUpdate();
            requestLocationUpdateFastLocationMode();
        }
    }

    public void removeLocationChangeListenerForFastLocationMode(LocationChangeListener listener) {
        // Drops back to the normal request even if the set is now empty; in that case the next fix
        // cancels updates through onLocationChanged.
        removeLocationUpdate();
        listeners.remove(listener);
        requestLocationUpdate();
    }

    public interface LocationChangeListener {
        void onLocationChanged(Location location);
    }

    private void requestLocationUpdate() {
        // Skipped while disconnected; onConnected calls this again once the client is up.
        if (googleApiClient.isConnected()) {
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setFastestInterval(FASTEST_INTERVAL)
                    .setInterval(FASTEST_INTERVAL)
                    .setSmallestDisplacement(SMALLEST_DISPLACEMENT);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);

        }
    }

    private void requestLocationUpdateFastLocationMode() {
        if (googleApiClient.isConnected()) {
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(2000)        //2s
                    .setFastestInterval(2000);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
        }
    }

    private void removeLocationUpdate() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }



}
