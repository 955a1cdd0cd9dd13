// Stand-in for Google Play services maps: a map that draws nothing and keeps its markers, camera and
// info window so a test can read them and tap the window.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<Marker>();
    private int markerCount;
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;
    private CameraPosition cameraPosition;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap() {
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCount++, options, this);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    /** Removes every marker and closes the info window. */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        infoWindow = null;
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Marker.showInfoWindow() lands here: the adapter's whole window, else its contents; null from
     * both (or no adapter) stands for the default window, which this map does not draw.
     */
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindow = null;
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow == null) {
                infoWindow = infoWindowAdapter.getInfoContents(marker);
            }
        }
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public View getInfoWindow() {
        return infoWindow;
    }

    /** A tap on the open info window. */
    public void clickInfoWindow() {
        if (infoWindowMarker != null && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }
}
