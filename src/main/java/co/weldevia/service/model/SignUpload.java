/*
 * Request body whose private type field is written under the content-type key through
 * @SerializedName.
 */
package co.weldevia.service.model;

import com.google.gson.annotations.SerializedName;

public class SignUpload {

    @SerializedName("content-type")
    private String type;

    public SignUpload(String contentType)
    {
        this.type = contentType;
    }
}
