/*
 * Holds one bike record from the back-end as public fields: owner details, lock state, location
 * and usage. It is shown as a list item with the title as the first text, the owner's full name as
 * the second text and the owner's large photo as the image. Ids are integers.
 */
package co.weldevia.service.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class StationBike implements IAdapterListItem {
    public String lastResponse;
    public Object  currentSession;
    public Boolean  locked;
    public Location location;
    public Integer ownerId;
    public String ownerFirstname;
    public String ownerLargePhotoUrl;
    public String ownerPhotoUrl;
    public String ownerLastname;
    public String objectType;
    public Object object;
    public String totalUsage;
    public Integer id;
    public String serialNumber;
    public Object macAddress;
    public String resourceUri;
    public Boolean enterprise;
    public Object lastUser;
    public Object plan;
    public String station;
    public String owner;
    public Float approximation;
    public String title;
    public Boolean using;

    /**
     * Starts empty, and nothing in this class writes to it.
     */
    public Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @Override public Boolean isIdInt() {
        return true;
    }

    @Override public String getFirstText() {
        return title;
    }

    @Override public String getSecondText() {
        // String concatenation turns a missing name into the text "null", so a null last name
        // after a first name gives that first name, a space, then "null".
        return ownerFirstname +" " +ownerLastname;
    }

    @Override public String getStringId() {
        // Throws NullPointerException when id is null, unlike Lock.getStringId, which returns
        // "null".
        return id.toString();
    }

    @Override public Integer getIntId() {
        return id;
    }

    @Override public String getImageUrl() {
        return ownerLargePhotoUrl;//TODO what is with lock pictures?
    }

    public class Location {

        public String type;
        public List<Double> coordinates = new ArrayList<Double>();
    }
}
