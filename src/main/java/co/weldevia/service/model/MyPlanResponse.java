/*
 * Response listing plans in data together with paging Meta; each Plan also implements
 * IAdapterListItem, exposing its title, id and image_url.
 */
package co.weldevia.service.model;

import java.io.Serializable;
import java.util.List;

public class MyPlanResponse {

    /**
     * Fields are named as the JSON keys; the penalty, reward and deposit amounts are primitive
     * floats and stay 0 when absent.
     */
    static public class Plan implements  IAdapterListItem, Serializable {
        public Double users;
        public Object last_activity;
        public String title;
        public String currency;
        public String owner;
        public Double rides;
        public String resource_uri;

        public Object trivial;
        public String terms_of_service;
        public Double locks;
        public String image;

        public float out_of_station_return_penalty;
        public Double membership_type;
        public List<String> membership_fee;
        public Double owner_account_type;
        public Integer id;
        public float deposit;

        public String charge_membership_fee;
        public List<List<String>> pricing_table;
        public Boolean auto_approve;

        public String version;
        public String warning_message;
        public Double type;
        public String description;
        public float out_of_station_pickup_reward;

        public String image_url;
        public Integer status;

        public Plan() {
        }

        @Override
        public Boolean isIdInt() {
            return true;
        }

        @Override
        public String getFirstText() {
            return title;
        }

        /**
         * Always returns an empty string, never null.
         */
        @Override
        public String getSecondText() {
            return  "";
        }

        /**
         * Converts id to text, e.g. 7 gives "7"; a null id throws NullPointerException here, while
         * getIntId returns it unchanged.
         */
        @Override
        public String getStringId() {
            return id.toString();
        }

        @Override
        public Integer getIntId() {
            return id;
        }

        @Override
        public String getImageUrl() {
            return image_url;
        }
    }

    public List<Plan> data;
    public Meta meta;
}
