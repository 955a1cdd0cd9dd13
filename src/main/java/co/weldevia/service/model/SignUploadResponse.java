/*
 * Response with a date, a filename and a signature, all kept as strings.
 */
package co.weldevia.service.model;

public class SignUploadResponse {
    public String date;
    public String filename;
    public String signature;
}
