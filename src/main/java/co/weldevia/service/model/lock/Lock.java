/*
 * Models a lock record from the back-end, with private fields behind getters and setters plus
 * public approximation, enterprise and all_plans fields. As a list item it shows its title as the
 * first text, an empty second text and the attached bike's picture as the image. Identity rests
 * only on serial_number, so two records with the same serial number but different ids are equal in
 * sets and maps. The constructor sets only the serial number; every other field stays unset until
 * a setter or deserialization fills it.
 */
package co.weldevia.service.model.lock;

import co.weldevia.service.model.IAdapterListItem;
import co.weldevia.service.model.MyPlanResponse;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused") public class Lock implements Serializable, IAdapterListItem {

    private Integer id;
    private String key;
    private Object last_activity;
    private String last_response;
    private Object last_user;
    private Location location;
    private String resource_uri;
    /**
     * Holds the attached bike; getBike reads it and setObject writes it.
     */
    private Bike object;
    private String object_type;
    private String owner;
    private Integer owner_id;
    private String owner_firstname;
    private String owner_large_photo_url;
    private String owner_lastname;
    private String owner_photo_url;
    private MyPlanResponse.Plan plan;
    private String serial_number;
    /**
     * SmartLock only - should be null when not needed.
     */
    private String combination;
    private Integer status;
    private String title;
    private String total_usage;
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    /**
     * Approximation for this locks location.
     */
    public Double approximation;
    /**
     * Whether this lock is SmartLock or not.
     */
    public Boolean enterprise;
    /**
     * List of all plans that can be added to this lock
     */
    public List<MyPlanResponse.Plan> all_plans;

    /**
     * Leaves id null, so getIntId returns null and getStringId returns "null" until an id is set.
     */
    public Lock(String serialNumber) {
        this.serial_number = serialNumber;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getLast_activity() {
        return last_activity;
    }

    public void setLast_activity(Object last_activity) {
        this.last_activity = last_activity;
    }

    public Object getLast_user() {
        return last_user;
    }

    public void setLast_user(Object last_user) {
        this.last_user = last_user;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Returns null when no location is set; otherwise it uses the location's own LatLng
     * conversion.
     */
    public LatLng getLatLng() {
        LatLng latLng = null;
        if (location != null) {
            latLng = location.getLatLng();
        }
        return latLng;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Bike getBike() {
        return object;
    }

    public void setObject(Bike object) {
        this.object = object;
    }

    public String getObject_type() {
        return object_type;
    }

    public void setObject_type(String object_type) {
        this.object_type = object_type;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Integer getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(Integer owner_id) {
        this.owner_id = owner_id;
    }

    public String getOwner_firstname() {
        return owner_firstname;
    }

    public void setOwner_firstname(String owner_firstname) {
        this.owner_firstname = owner_firstname;
    }

    public String getOwner_large_photo_url() {
        return owner_large_photo_url;
    }

    public void setOwner_large_photo_url(String owner_large_photo_url) {
        this.owner_large_photo_url = owner_large_photo_url;
    }

    public String getOwner_lastname() {
        return owner_lastname;
    }

    public void setOwner_lastname(String owner_lastname) {
        this.owner_lastname = owner_lastname;
    }

    public String getOwner_photo_url() {
        return owner_photo_url;
    }

    public void setOwner_photo_url(String owner_photo_url) {
        this.owner_photo_url = owner_photo_url;
    }

    public MyPlanResponse.Plan getPlan() {
        return plan;
    }

    public void setPlan(MyPlanResponse.Plan plan) {
        this.plan = plan;
    }

    public String getResource_uri() {
        return resource_uri;
    }

    public void setResource_uri(String resource_uri) {
        this.resource_uri = resource_uri;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTotal_usage() {
        return total_usage;
    }

    public void setTotal_usage(String total_usage) {
        this.total_usage = total_usage;
    }

    /**
     * Returns the live map rather than a copy, so changes made by a caller show up in this lock.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * A second put under the same name replaces the earlier value.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override public Boolean isIdInt() {
        return true;
    }

    @Override public String getFirstText() {
        return title;
    }

    @Override public String getSecondText() {
        // The second text is always empty for locks.
        return "";
    }

    @Override public String getStringId() {
        // String.valueOf gives "null" for a missing id instead of throwing.
        return String.valueOf(id);
    }

    @Override public Integer getIntId() {
        return id;
    }

    @Override public String getImageUrl() {
        // Returns null when no bike is attached.
        return getBike() != null ? getBike().getPictureUrl() : null; //TODO what is with lock pictures?
    }

    public String getCombination() {
        return combination;
    }

    public void setCombination(String combination) {
        this.combination = combination;
    }

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes means an instance of a subclass is never equal to a plain Lock.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Lock lock = (Lock) o;

        // Locks without a serial number are only equal to themselves
        if (serial_number == null || !serial_number.equals(lock.serial_number)) {
            return false;
        }

        return true;
    }

    @Override public int hashCode() {
        // Locks without a serial number hash to 0, which agrees with equals because unequal
        // objects may share a hash.
        return serial_number != null ? serial_number.hashCode() : 0;
    }
}
