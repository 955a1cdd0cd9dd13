/*
 * Model of a login reply: the JSON data array holds LoginData records, each with tokens, account
 * flags and a nested ProfileInfo. The public getters read only the first record and fall back to
 * null, 0, false or an empty string when data is null or empty, so callers need no null checks of
 * their own. toString prints the token fields and the extra properties map.
 */
package co.weldevia.service.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginResponse {

	/**
	 * Profile details of the user; fields typed as Object accept whatever JSON value arrives.
	 */
	public static class ProfileInfo {

        @Expose
        public String address;
        @Expose
        public Object city;
        @Expose
        public Object company;
        @Expose
        @SerializedName("extended_address")
        public Object extendedAddress;
        @Expose
        public String firstname;
        @Expose
        public Integer id;
        @Expose
        @SerializedName("internal_photo")
        public Object internalPhoto;
        @Expose
        @SerializedName("large_photo")
        public String largePhoto;
        @Expose
        public String lastname;
        @Expose
        public String phone;
        @Expose
        public String photo;
        @Expose
        public Object picture;
        @Expose
        @SerializedName("resource_uri")
        public String resourceUri;
        @Expose
        public Object usstate;
        @Expose
        public Object uszipcode;
        @Expose
        @SerializedName("website_url")
        public Object websiteUrl;

    }

	public static class LoginData{
        @Expose
        @SerializedName("access_token")
        public String accessToken;
        @Expose
        @SerializedName("account_type")
        public String accountType;
        @Expose
        public boolean created;
        @Expose
        @SerializedName("current_session")
        public Object currentSession;
        @Expose
        @SerializedName("date_joined")
        public String dateJoined;
        @Expose
        @SerializedName("debug_mode")
        public boolean debugMode;
        @Expose
        public String email;
        @Expose
        @SerializedName("expires_in")
        public int expiresIn;
        @Expose
        public String firstname;
        @Expose
        public int id;
        @Expose
        public Boolean introduced;
        @Expose
        @SerializedName("is_registered")
        public Boolean isRegistered;
        @Expose
        @SerializedName("is_superuser")
        public Boolean isSuperuser;
        @Expose
        @SerializedName("large_photo")
        public String largePhoto;
        @Expose
        @SerializedName("last_login")
        public String lastLogin;

        @Expose
        public String lastname;
        @Expose
        public boolean password;
        @Expose
        public String photo;
        @Expose
        @SerializedName("profile_info")
        public ProfileInfo profileInfo;
        @Expose
        @SerializedName("refresh_token")
        public String refreshToken;
        @Expose
        @SerializedName("resource_uri")
        public String resourceUri;
        @Expose
        public int scope;
        @Expose
        @SerializedName("stripe_connected")
        public Boolean stripeConnected;
        @Expose
        @SerializedName("total_paid")
        public String totalPaid;
        @Expose
        @SerializedName("total_usage")
        public String totalUsage;
        @Expose
        public String uid;
	}

    public Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * Private with no setter, so it is filled only when the JSON is read; the getters below use
     * its first element.
     */
    private List<LoginData> data;

    public String getAccessToken(){
        if(data != null && !data.isEmpty()){
            return data.get(0).accessToken;
        }
        return null;
    }
    /**
     * Returns expires_in of the first record, or 0 when there is none.
     */
    public int getExpiration(){
        if(data != null && !data.isEmpty()){
            return data.get(0).expiresIn;
        }
        return 0;
    }
    public String getRefreshToken(){
        if(data != null && !data.isEmpty()){
            return data.get(0).refreshToken;
        }
        return null;
    }
    public int getScope(){
        if(data != null && !data.isEmpty()){
            return data.get(0).scope;
        }
        return 0;
    }
    /**
     * Returns the first record's id, so 0 means either no record or an id of 0.
     */
    public int getUserId(){
        if(data != null && !data.isEmpty()){
            return data.get(0).id;
        }
        return 0;
    }
    /**
     * Joins first and last name with one space; a null part prints as the text null, e.g. Ann and
     * null give Ann null.
     */
    public String getUserName(){
        if(data != null && !data.isEmpty()){
            return data.get(0).firstname+" "+data.get(0).lastname;
        }
        return "";
    }
    /**
     * Prefers largePhoto when it is non-null and non-empty, else takes photo, which may itself be
     * null; with no record the result is an empty string.
     */
    public String getUserPhoto() {
        String photo_url = "";

        if(data != null && !data.isEmpty())
        {
            if(data.get(0).largePhoto != null && !data.get(0).largePhoto.isEmpty())
                photo_url = data.get(0).largePhoto;
            else
                photo_url = data.get(0).photo;
        }
        return photo_url;
    }
    public String getUserEmail(){
        if(data != null && !data.isEmpty()){
            return data.get(0).email;
        }
        return "";
    }
    public boolean isDebugMode(){
        if(data != null && !data.isEmpty()){
            return data.get(0).debugMode;
        }
        return false;
    }
    /**
     * Returns the password flag of the first record, false when there is none.
     */
    public boolean isPasswordSeated(){
        if(data != null && !data.isEmpty()){
            return data.get(0).password;
        }
        return false;
    }
    /**
     * Returns the created flag of the first record, false when there is none.
     */
    public boolean isFirstTimeCreated(){
        if(data != null && !data.isEmpty()){
            return data.get(0).created;
        }
        return false;
    }

    /**
     * Each getter runs again here, so with no record this prints access_token='null' and
     * expires_in=0.
     */
    @Override
    public String toString() {
        return "LoginResponse{" +
                "access_token='" + getAccessToken() + '\'' +
                ", expires_in=" + getExpiration() +
                ", refresh_token='" + getRefreshToken() + '\'' +
                ", scope=" + getScope() +
                ", additionalProperties=" + additionalProperties +
                '}';
    }
}
