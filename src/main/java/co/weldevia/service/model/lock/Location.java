/*
 * getLatLng swaps the stored pair into LatLng's latitude-first order, e.g. [13.4, 52.5] becomes
 * (52.5, 13.4). A list with fewer than two values throws.
 */
package co.weldevia.service.model.lock;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A lock's point; coordinates are stored longitude first.
 */
public class Location implements Serializable {
    private List<Double> coordinates = new ArrayList<Double>();

    public LatLng getLatLng() {
        return new LatLng(coordinates.get(1), coordinates.get(0));
    }
}
