/*
 * Shows nearby bikes and stations as markers on a Google map. Once the activity exists, a posted
 * task puts a MapFragment into the R.id.map container and then, in a later message, configures the
 * map and centers it on the current location. With an accurate fix it pans there and sends two
 * independent queries, for locks and for stations. Each successful reply stores its list and
 * redraws every marker through showLocations. That method rebuilds the marker-to-item map, which
 * the info window adapter and the click listener both read. Without an accurate fix the user is
 * prompted, and the lookup is retried once location services start.
 */
package co.weldevia.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.activity.BikeProfileActivity;
import co.weldevia.activity.BikesListActivity;
import co.weldevia.adapter.MarkerWindowAdapter;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.StationResponse;
import co.weldevia.service.model.lock.Lock;
import co.weldevia.service.model.lock.LockResponse;
import co.weldevia.utility.tools.GeneralHelper;
import co.weldevia.utility.tools.LocationTurnedOnListener;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NearbyFragment extends BaseFragment {

	/**
	 * Passed unchanged as the distance for both nearby queries, and echoed in their log lines.
	 */
	public static final int QUERY_DISTANCE = 1000000000;
	/**
	 * Request code for startActivityForResult. The call goes through the host activity, so the
	 * result is delivered to the activity's onActivityResult.
	 */
	public static final int LOCK_PROFILE = 1;
	/**
	 * Zoom used for the first pan to the user's position.
	 */
	public static final int INITIAL_ZOOM_LEVEL = 10;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

	/**
	 * Pairs a marker's payload with a type tag, because item is untyped. The info window click
	 * reads type to decide which cast to apply.
	 */
	public static class MapMarkerItem {
		public static final int TYPE_BIKE = 1;
		public static final int TYPE_STATION = 2;

		public Integer type;
		public Object item;

		MapMarkerItem(Integer type, Object item) {
			this.type = type;
			this.item = item;
		}
	}

	private GoogleMap googleMap;
	/**
	 * Keyed by the Marker objects returned from addMarker. It is cleared together with googleMap
	 * in showLocations, so keys and markers on the map stay matched. The same instance is handed
	 * to MarkerWindowAdapter.
	 */
	private Map<Marker, MapMarkerItem> hash = new HashMap<Marker, MapMarkerItem>();
	/**
	 * The one MapFragment instance, both placed into the layout by addMapTask and later read by
	 * initializeMap.
	 */
	private MapFragment map = new MapFragment();
	/**
	 * Each Handler binds to the looper of the thread that constructs this fragment.
	 * activityHandler runs addMapTask; handler queues the map setup behind the fragment
	 * transaction.
	 */
	private final Handler activityHandler = new Handler();
	private final Handler handler = new Handler();
	private Runnable addMapTask;
	private static final long REFRESH_INTERVAL = 60 * 1000L;
	
	/**
	 * Filled by the query callbacks. showLocations draws whichever lists are non-null, so the
	 * first reply draws alone and the second redraws both.
	 */
	List<Lock> bikeList;
	List<StationResponse.Station> stationList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		View view = initViews(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// commitAllowingStateLoss lets the replace proceed even if state was already saved. The
		// commit only schedules the transaction, so map setup is posted as a separate, later
		// message.
		addMapTask = new Runnable() {
			@Override
			public void run() {
				getFragmentManager().beginTransaction()
						.replace(R.id.map, map).commitAllowingStateLoss();

				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							initializeMap(map);
							showCurrentLocationOnMap();
						}
					});
				}
			}
		};

		activityHandler.post(addMapTask);
	}

	/**
	 * Starts the profile through the activity, so the result carries LOCK_PROFILE to the activity
	 * rather than to this fragment.
	 */
	public void startBikeProfileActivity(Lock lock) {
		Intent intent = BikeProfileActivity.createIntent(getActivity(), lock);
		getActivity().startActivityForResult(intent, LOCK_PROFILE);
	}

	private View initViews(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nearby_fragment, container, false);
		return view;
	}
	
	/**
	 * All pan overloads end here. The camera is animated to the target at the given zoom.
	 */
	private void panToLocation(LatLng latlng, int zoomLevel) {
		CameraPosition.Builder camera = new CameraPosition.Builder();
		camera.target(latlng);
		camera.zoom(zoomLevel);
		// No map when getMap() gave none at setup; the camera is left alone then.
		if (googleMap != null) {
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera
					.build()));
		}
	}

	private void panToLocation(double lat, double longi, int zoomLevel) {
		LatLng latlng = new LatLng(lat, longi);
		panToLocation(latlng, zoomLevel);
	}

	/**
	 * A null location, such as no fix, leaves the camera where it is.
	 */
	private void panToLocation(Location location, int zoomLevel) {
		if (location != null) {
			LatLng latlng = new LatLng(location.getLatitude(),
					location.getLongitude());
			panToLocation(latlng, zoomLevel);
		}
	}

	/**
	 * If getMap() yields null, googleMap stays null: no listeners are set, and later pans and
	 * marker drawing do nothing. Only a null fragment is logged.
	 */
	private void initializeMap(MapFragment map) {
		if (map != null) {
			googleMap = map.getMap();

			if (googleMap != null) {
				googleMap.setInfoWindowAdapter(new MarkerWindowAdapter(getActivity(),hash));
				googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
						// The marker's payload comes from hash. type is unboxed for the comparison
						// and picks either the bike profile or the list of bikes at the station.
						MapMarkerItem item = hash.get(marker);
						if (item.type == MapMarkerItem.TYPE_BIKE) {
							startBikeProfileActivity((Lock)item.item);
						} else if (item.type == MapMarkerItem.TYPE_STATION){
							StationResponse.Station station = (StationResponse.Station)item.item;
							startActivity(BikesListActivity.createIntent(getActivity(), station));
						}
					}
				});
				initMapUiPreference();
			}
		} else {
			Log.e("initializing Map", "google map is null");
		}
	}

	/**
	 * Reads a location synchronously. When it is not accurate, the retry runs 600 ms after
	 * location services start and re-enters this method. If the fix is still inaccurate, that
	 * retry prompts again.
	 */
	private void showCurrentLocationOnMap() {
		Location myCurrentLocation= GeneralHelper.getMyLocationSync();
		if (GeneralHelper.isLocationAccurate(myCurrentLocation)) {
			panToLocation(myCurrentLocation, INITIAL_ZOOM_LEVEL);
			getAndShowMapItems(myCurrentLocation);
		} else {
			GeneralHelper.promptForLocation(getActivity(),
					new LocationTurnedOnListener() {
						@Override
						public void onLocationServiceStarted() {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									showCurrentLocationOnMap();
								}
							}, 600);
						}
					});
		}
	}

	/**
	 * Clears the map and hash together before redrawing, so every marker on the map has exactly
	 * one payload. Any exception while drawing one record is logged and that record skipped,
	 * leaving the rest drawn.
	 */
	public void showLocations() {
		if (googleMap != null) {
			googleMap.clear();
			hash.clear();
			if (bikeList != null) {
				for (Lock bike : bikeList) {
					try {
						int iconId;
						// The icon checks run in order: enterprise first, then ownership by the
						// current user, then friend. For example, a non-enterprise bike whose
						// owner_id equals the current user id gets the "mine" pin.
						if (bike.enterprise) {
							iconId = R.drawable.ic_bike_enterprise_pin;
						} else if (ServiceHelper.getCurrentUserId() == bike.getOwner_id().intValue()) {
							iconId = R.drawable.ic_bike_mine_pin;
						} else {
							iconId = R.drawable.ic_bike_friend_pin;
						}
						MarkerOptions markerOptions = new MarkerOptions()
								.position(bike.getLatLng()).icon(
										BitmapDescriptorFactory
												.fromResource(iconId));
						Marker marker = googleMap.addMarker(markerOptions);
						hash.put(marker, new MapMarkerItem(MapMarkerItem.TYPE_BIKE,bike));
					} catch (Exception e) {
						Log.e("Exception", "bike" + bike.getLatLng());
					}
				}
			}
			if (stationList != null) {
				for (StationResponse.Station station : stationList) {
					try {
						// Stations without a location get no marker.
						if (station.location != null) {
							LatLng latlng = new LatLng(station.location.getLat(), station.location.getLng());
							int bikes = station.current_bikes;
							MarkerOptions markerOptions;
							// Full is tested before empty. With capacity 10, a station holding 10
							// bikes is full, 0 is empty and 4 is ready. A station with capacity 0
							// and 0 bikes counts as full.
							if (bikes >= station.capacity) {
								markerOptions = new MarkerOptions().position(latlng)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_station_pin_full));
							}  
							else if (bikes == 0) {
								markerOptions = new MarkerOptions().position(latlng)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_station_pin_empty));
							}
							else {
								markerOptions = new MarkerOptions().position(latlng)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_station_pin_ready));
							}
							Marker marker = googleMap.addMarker(markerOptions);
							hash.put(marker, new MapMarkerItem(MapMarkerItem.TYPE_STATION,station));
						}
					} catch (Exception e) {
						Log.e("Exception", "station" 
								+ station.location.getLat() 
								+ station.location.getLng()
								+ station.current_bikes
								+ station.capacity);
					}
				}
			}

		}

	}

	private void getAndShowMapItems(final Location location) {

		// The two requests run independently, and their replies may arrive in either order. Each
		// success redraws both lists; each failure shows the error on the host activity.
		ServiceHelper.queryNearLocks(location, QUERY_DISTANCE, new Callback<LockResponse>() {
			@Override
			public void success(LockResponse lockResponse, Response response) {
				if (lockResponse != null) {
					bikeList = lockResponse.getData();
					showLocations();
					Log.i("NearBy","Query for near bikes (lat:"+
							location.getLatitude()+", long:"+location.getLongitude()+", distance:"+QUERY_DISTANCE+
									" returns "+bikeList.size()+" bikes.");
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				ErrorHandler.showError(getActivity(), retrofitError);
			}
		});

		ServiceHelper.getNearbyStations(QUERY_DISTANCE, 
				location,
				new Callback<StationResponse>() {
					@Override
					public void success(StationResponse stationResponse,
							Response response) {
						if (stationResponse != null) {
							stationList = stationResponse.data;
							Log.i("NearBy","Query for near stations (lat:"+
									location.getLatitude()+", long:"+location.getLongitude()+", distance:"+QUERY_DISTANCE+
											" returns "+stationList.size()+" stations.");
							showLocations();
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						ErrorHandler.showError(getActivity(), retrofitError);
					}
				});

	}



	/**
	 * Only reached after initializeMap confirmed googleMap is non-null. Turns on the my-location
	 * layer and its button, and hides the zoom buttons.
	 */
	private void initMapUiPreference() {
		// Enable MyLocation Layer of Google Map
		googleMap.setMyLocationEnabled(true);

		// Enable MyLocation Button in the Map
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
	}

}
