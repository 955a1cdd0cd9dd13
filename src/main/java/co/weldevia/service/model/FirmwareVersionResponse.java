/*
 * Response with the latest version, its url, and critical and updated flags.
 */
package co.weldevia.service.model;

public class FirmwareVersionResponse {
    public boolean critical;
    public String latest_version;
    public boolean updated;
    public String url;
}
