/*
 * Response type handed to WeldeviaService.checkAppVersion's callback.
 */
package co.weldevia.service;

public class AppVersionResponse {
    public boolean critical;
    public boolean updated;
    public String latest_version;
    public String url;
}
