/*
 * Carries phone make, phone model, OS version and a location string, all set once by the
 * constructor and read as public fields.
 */
package co.weldevia.service.model;

/**
 * Device and location details sent to the back-end.
 */
public class UsageStatics {
    public String phone_make;
    public String phone_model;
    public String os_version;
    public String location;

    public UsageStatics(String phone_make, String phone_model, String os_version, String location) {
        this.phone_make = phone_make;
        this.phone_model = phone_model;
        this.os_version = os_version;
        this.location = location;
    }
}
