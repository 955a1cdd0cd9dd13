// Stand-in for Google Play services location: the API the real GoogleApiClient (play-services-basement)
// connects; its client hands on to the platform LocationManager. That GoogleApiClient connects only
// where Google Play services is installed; under Robolectric, device.PlayServicesStandIn installs it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LocationServices {
    static final Api.zzc<Client> CLIENT_KEY = new Api.zzc<Client>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API",
            new Api.zza<Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Client zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
                                  GoogleApiClient.ConnectionCallbacks callbacks,
                                  GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new Client(context, looper, callbacks);
                }
            }, CLIENT_KEY);

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /**
     * One GoogleApiClient's connection to the location service. Fixes reach the listeners on the
     * client's looper.
     */
    static final class Client implements Api.zzb {
        private final LocationManager locationManager;
        private final Handler handler;
        private final Map<LocationListener, android.location.LocationListener> listeners =
                new HashMap<LocationListener, android.location.LocationListener>();
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private boolean connected;

        Client(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        /** Connecting needs nothing: it succeeds on the client's looper, as a service binding would. */
        @Override
        public void zza(final GoogleApiClient.zza progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connected = true;
                    progress.zza(new ConnectionResult(ConnectionResult.SUCCESS));
                }
            });
        }

        /** Drops every request of this client. */
        @Override
        public void disconnect() {
            for (android.location.LocationListener l : listeners.values()) {
                locationManager.removeUpdates(l);
            }
            listeners.clear();
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        /** Like the real service, requests and queries need a connected client. */
        private void checkConnected() {
            if (!connected) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }

        void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
            checkConnected();
            android.location.LocationListener platformListener = listeners.get(listener);
            if (platformListener == null) {
                platformListener = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
                listeners.put(listener, platformListener);
            }
            android.location.LocationRequest platformRequest = new android.location.LocationRequest.Builder(request.interval)
                    .setMinUpdateIntervalMillis(request.fastestInterval)
                    .setMinUpdateDistanceMeters(request.smallestDisplacement)
                    .setQuality(request.priority)
                    .build();
            // Each provider is asked separately, so one listener can get fixes from both, up to
            // two per interval, rather than the single fused stream of the real API.
            for (String provider : PROVIDERS) {
                // Fixes arrive on the client's looper. The real API delivers them on the looper of
                // the thread that made the request, and requires that thread to have one.
                locationManager.requestLocationUpdates(provider, platformRequest, handler::post, platformListener);
            }
        }

        void removeLocationUpdates(LocationListener listener) {
            android.location.LocationListener platformListener = listeners.remove(listener);
            if (platformListener != null) {
                locationManager.removeUpdates(platformListener);
            }
        }

        Location getLastLocation() {
            checkConnected();
            Location last = null;
            for (String provider : PROVIDERS) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getElapsedRealtimeNanos() > last.getElapsedRealtimeNanos())) {
                    last = l;
                }
            }
            return last;
        }

        /** The client asks for the service once bound; there is none to fetch, so it is ready. */
        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onConnected(null);
                }
            });
        }

        // Sign-in and a service binder: the location service needs neither.

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public android.content.Intent zznc() {
            return null;
        }

        @Override
        public IBinder zzoT() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.println(prefix + "LocationServices connected=" + connected + " listeners=" + listeners.size());
        }
    }
}
