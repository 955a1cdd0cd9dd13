/*
 * Holds a list of stations, each with capacity, current bike count, utilization, status, plans and
 * a point location. Station and its Location implement Serializable so a station can be passed as
 * a serialized object. Coordinates are read as [longitude, latitude].
 */
package co.weldevia.service.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class StationResponse {
    public List<Station> data = new ArrayList<Station>();

    public static class Station implements Serializable {
        public Double         utilization;
        public Integer        current_bikes;
        public Integer capacity;
        public Double  radius;
        public String         version;
        public Object         owner;
        public Location       location;
        public Integer        status;
        public List<String>   plans;
        public String         description;
        public String         resource_uri;
        public String         title;
        public Integer        id;

        public class Location implements Serializable {
            private String        type;
            private List<Double> coordinates = new ArrayList<Double>();

            public Double getLat() {
                // Reads index 1 here and index 0 in getLng; with fewer than two coordinates,
                // either call throws IndexOutOfBoundsException.
                return coordinates.get(1);
            }

            public Double getLng() {
                return coordinates.get(0);
            }

        }
    }
}
