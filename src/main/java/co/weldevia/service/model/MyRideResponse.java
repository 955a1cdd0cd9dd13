/*
 * Response listing ride sessions in data, with paging Meta and a map for extra properties. Its
 * nested CurrentSession differs from the top-level class of that name: it is static, keeps
 * check-in fields as plain Object and holds duration as a String.
 */
package co.weldevia.service.model;

import co.weldevia.service.model.lock.Lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyRideResponse {

    public static class CurrentSession{

        public Map<String, Object> additionalProperties = new HashMap<>();

        public Boolean active;
        public String began;
        public Object checkin_condition;
        public Object checkin_location;
        public Object checkin_photo;

        public String duration;
        public Object ended;
        public Integer id;

        public Double length;

        public Lock lock;

        public Integer lock_id;
        public String price;
        public String resource_uri;

        public Integer trip;
        public String version;
    }

    public Meta meta;
    public List<CurrentSession> data = new ArrayList<CurrentSession>();

    public Map<String, Object> additionalProperties = new HashMap<>();
}
