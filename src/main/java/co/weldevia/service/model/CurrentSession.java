/*
 * Model of a session as read from JSON, with @SerializedName mapping snake_case keys such as
 * lock_id onto camelCase fields and the remaining fields named as the keys. It nests the lock, a
 * user from RegUsersResponse and a plan from MyPlanResponse, and keeps check-in and check-out
 * positions as Location objects.
 */
package co.weldevia.service.model;

import co.weldevia.service.model.lock.Lock;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CurrentSession {

    /**
     * Inner, non-static class for a location given as a type string plus a list of coordinates,
     * which starts empty.
     */
    public class Location{
        public String type;
        public List<Double> coordinates = new ArrayList<Double>();
    }

    @SerializedName("checkin_approximation")
    public Double checkinApproximation;

    @SerializedName("checkout_approximation")
    public Double checkoutApproximation;

    @SerializedName("checkin_location")
    private Location checkinLocation;

    @SerializedName("checkin_photo")
    public Object checkinPhoto;

    @SerializedName("checkin_photo_url")
    public Object checkinPhotoUrl;

    @SerializedName("checkout_location")
    public Location checkoutLocation;


    @SerializedName("pickup_location")
    private List<Double> pickupLocation = new ArrayList<Double>();

    @SerializedName("return_location")
    public List<Double> returnLocation = new ArrayList<Double>();

    @SerializedName("lock_id")
    public Integer lockId;

    public Boolean active;
    public String began;
    public String checkin_condition;
    public Double duration;
    public String ended;
    public String gpx;
    public Integer id;
    public Double length;
    public String price;
    public Object rate;
    public String resource_uri;

    public Integer trip;
    public String subscription;

    public Lock lock;
    public RegUsersResponse.User user;
    public MyPlanResponse.Plan plan;
    public List<String> messages;
}
