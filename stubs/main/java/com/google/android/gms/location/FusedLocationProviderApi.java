// Stand-in for Google Play services location: the fused provider, handing on to the platform
// LocationManager's GPS and network providers.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    /** Re-requesting with the same listener replaces its request. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        client.zza(LocationServices.CLIENT_KEY).requestLocationUpdates(request, listener);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        client.zza(LocationServices.CLIENT_KEY).removeLocationUpdates(listener);
    }

    /** The newest of the providers' last known fixes, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        return client.zza(LocationServices.CLIENT_KEY).getLastLocation();
    }
}
