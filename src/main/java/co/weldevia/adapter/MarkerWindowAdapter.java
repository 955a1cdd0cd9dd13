/*
 * Builds Google Maps info windows for markers by looking each marker up in a map of
 * NearbyFragment.MapMarkerItem entries shared with the caller. Station markers get a whole custom
 * window from getInfoWindow. Bike markers get null there, so the Maps API falls back to
 * getInfoContents, which fills the default frame with the lock's bike name and owner photo. The
 * map draws an info window once as a static image, so the photo's load-complete callback calls
 * showInfoWindow again to redraw it. Two static fields, shared by all instances, stop this redraw
 * from repeating without end.
 */
package co.weldevia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.fragments.NearbyFragment;
import co.weldevia.service.model.StationResponse;
import co.weldevia.service.model.lock.Lock;
import co.weldevia.utility.ImageLoaderHelper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Map;

public class MarkerWindowAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Marker-to-item lookup. A marker missing from it gets neither a custom window nor custom
     * contents, because both callbacks return null for it.
     */
    private Map<Marker, NearbyFragment.MapMarkerItem> hash;
    private Context mContext;
    /**
     * Id of the marker whose window was last re-shown after an image load. It is static, so every
     * instance of this adapter shares it.
     */
    private static String lastShowedMarker = "";
    /**
     * Flips on each image load that completes for the marker in lastShowedMarker. This lets every
     * second completion pass without calling showInfoWindow again.
     */
    private static boolean isUpdated = false;

    public Context getContext() {
        return mContext;
    }

    public MarkerWindowAdapter(Context context, Map<Marker, NearbyFragment.MapMarkerItem> hash) {
        this.hash = hash;
        this.mContext = context;

    }

    /**
     * A non-null return replaces the whole info window. Returning null for bikes and for unknown
     * markers makes the map call getInfoContents instead.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        View view = null;
        NearbyFragment.MapMarkerItem item = hash.get(marker);
        if (item != null && item.type == NearbyFragment.MapMarkerItem.TYPE_BIKE) {
            // lock markers are drawn through getInfoContents
        } else if (item != null && item.type == NearbyFragment.MapMarkerItem.TYPE_STATION) {

            StationResponse.Station station = (StationResponse.Station) item.item;
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because the map renders the returned view itself instead
            // of attaching it to a view hierarchy.
            view = inflater.inflate(R.layout.station_window_item, null, false);
            initView(view, station);
        }

        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = null;
        NearbyFragment.MapMarkerItem item = hash.get(marker);
        if (item != null) {
            if (item.type == NearbyFragment.MapMarkerItem.TYPE_BIKE) {

                Lock lock = (Lock) item.item;
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.marker_window_item, null, false);
                initView(marker, getContext(), view, lock);
            } else if (item.type == NearbyFragment.MapMarkerItem.TYPE_STATION) {
                // station markers are drawn through getInfoWindow
            }
        }

        return view;
    }

    public void initView(final Marker marker, Context context, View v, final Lock lock) {
        ImageView image = (ImageView) v.findViewById(R.id.marker_window_image);
        TextView title = (TextView) v.findViewById(R.id.marker_window_title);

        try {
            // A lock without a bike keeps whatever title the inflated layout holds, and the only
            // other effect is a logged warning.
            if (lock.getBike() != null) title.setText(lock.getBike().getName());
            else Log.w("Data", "Lock:" + lock.getId() + " has no bike");


            // The owner photo URL goes to ImageLoaderHelper with a listener whose only non-empty
            // callback is onLoadingComplete.
            ImageLoaderHelper.configureCacheableImage(context, image, lock.getOwner_photo_url(), null, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    // re-show the window once so it picks up the loaded image, without looping
                    if (marker.getId().compareTo(lastShowedMarker) == 0) {

                        // For the marker already recorded, starting from isUpdated false, the
                        // first completion sets the flag and re-shows the window. The next
                        // completion clears the flag and stops, so the redraws end even though
                        // each re-show builds the contents and loads the image again.
                        if (isUpdated) {

                            isUpdated = false;
                        } else {
                            isUpdated = true;
                            marker.showInfoWindow();
                        }
                    } else {
                        // The first completion for a different marker records its id and re-shows
                        // the window, leaving isUpdated as it is.
                        lastShowedMarker = marker.getId();
                        marker.showInfoWindow();
                    }

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            }, false);
        } catch (Exception e) {

        }


    }

    /**
     * Fills a station window. Each of title, available bikes and capacity is hidden with GONE when
     * its field is null, and a null station leaves the layout as inflated.
     */
    public void initView(View v, StationResponse.Station station) {
        TextView capacity = (TextView) v.findViewById(R.id.station_capacity);
        TextView title = (TextView) v.findViewById(R.id.station_window_title);
        TextView bikesNum = (TextView) v.findViewById(R.id.station_availableBikes);

        if (station != null) {
            if (station.title != null) {
                title.setText(station.title);
                title.setVisibility(View.VISIBLE);
            } else title.setVisibility(View.GONE);

            if (station.current_bikes != null) {
                // current_bikes is turned into a string and inserted into the available_bike_is
                // format; for example, 4 becomes "4" in that resource's placeholder. Capacity
                // below follows the same pattern with capacity_is.
                bikesNum.setText(String.format(mContext.getString(R.string.available_bike_is), station.current_bikes.toString()));
                bikesNum.setVisibility(View.VISIBLE);
            } else bikesNum.setVisibility(View.GONE);

            if (station.capacity != null) {
                capacity.setText(String.format(mContext.getString(R.string.capacity_is), station.capacity.toString()));
                capacity.setVisibility(View.VISIBLE);
            } else capacity.setVisibility(View.GONE);
        }
    }
}
