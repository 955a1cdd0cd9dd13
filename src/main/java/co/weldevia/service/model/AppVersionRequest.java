/*
 * Request body with the app's current version string; platform starts as Android unless changed
 * afterward.
 */
package co.weldevia.service.model;

public class AppVersionRequest {

    public String current_version;
    public String platform = "Android";

    public AppVersionRequest (String version) {
        current_version = version;
    }
}
