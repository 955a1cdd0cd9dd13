/*
 * Response listing users in data with paging Meta. Each User implements IAdapterListItem, showing
 * first and last name with photo and using uid as its id, and carries a nested profile and a
 * CurrentSession snapshot in which lock is only a string. toString reads meta.total_count and then
 * appends each user.
 */
package co.weldevia.service.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegUsersResponse {

    public static class CurrentSession{
        public Boolean active;
        public String began;
        public Object checkin_condition;
        public Object checkin_location;
        public Object checkin_photo;
        public Object checkout_location;
        public List<Double> coordinates;
        public String duration;
        public Object ended;
        public Integer id;
        public Double length;
        public String lock;
        public Integer lock_id;
    }

    /**
     * Inner, non-static class, so each instance belongs to an enclosing RegUsersResponse;
     * top-level CurrentSession uses it as its user field.
     */
    public class User implements IAdapterListItem{

        public String total_paid;
        public String total_usage;

        private Object code;

        public String account_type;
        public boolean created;
        public CurrentSession current_session;
        public String date_joined;
        public boolean debug_mode;
        public String email;
        public String firstname;
        public boolean is_enterprise;
        public int id;
        public boolean introduced;
        public boolean is_registered;
        public boolean is_staff;
        public boolean is_superuser;

        public Object last_activity;
        public String last_login;
        public String lastname;
        public boolean password;
        public String resource_uri;
        public String photo;
        public String large_photo;

        @SerializedName("is_active")
        public Boolean isActive;

        public String uid;

        /**
         * Nested profile details; the id accessors are its only methods.
         */
        public class Profile_info {
            public Object address;
            public String firstname;
            public int id;

            public String large_photo;
            public String lastname;
            public Object phone;
            public String photo;
            public Object picture;
            public String resource_uri;


            public Object usstate;
            public Object uszipcode;

            public int getId() {
                return id;
            }
            public void setId(int id) {
                this.id = id;
            }

            public Map<String, Object> additionalProperties = new HashMap<String, Object>();
        }
        public Profile_info profile_info;

        public void setId(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            // Joins the names with a space char, e.g. Ann and Lee give Ann Lee.
            return firstname+' '+lastname;
        }

        public Map<String, Object> additionalProperties = new HashMap<String, Object>();

        /**
         * Reports false even though getIntId parses uid, so the string id is the one callers
         * should read.
         */
        @Override
        public Boolean isIdInt() {
            return false;
        }

        @Override
        public String getFirstText() {
            return firstname;
        }

        @Override
        public String getSecondText() {
            return lastname;
        }

        @Override
        public String getStringId() {
            return uid;
        }

        /**
         * Parses uid as an int, e.g. "42" gives 42; a null or non-numeric uid throws
         * NumberFormatException.
         */
        @Override
        public Integer getIntId() {
            return Integer.parseInt(uid);
        }

        @Override
        public String getImageUrl() {
            return photo;
        }
    }

    public List<User> data = new ArrayList<User>();

    public Meta meta;

    public Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // meta must be non-null here, or a NullPointerException is thrown before any user is
        // appended.
        builder.append("Registered Users Response{").append("total users=").append(this.meta.total_count);
        for(User u : data)
        {
            // Each user adds id, first name, last name and uid, each preceded by a space, e.g. 5
            // Ann Lee 42.
            builder.append(" ").append(u.id).append(" ").append(u.firstname).append(" ").append(u.lastname).append(" ").append(u.uid);
        }
        return builder.toString();
    }
}
