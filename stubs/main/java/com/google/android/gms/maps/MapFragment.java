// Stand-in for Google Play services maps: a fragment whose map draws nothing (an empty View).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        return new View(inflater.getContext());
    }

    /** The map, or null while the fragment has no view yet. */
    public GoogleMap getMap() {
        return map;
    }
}
