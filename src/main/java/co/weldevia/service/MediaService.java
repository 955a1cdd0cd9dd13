/*
 * Declares Retrofit 1 PUT uploads of an image or a log file to a separate media endpoint. The
 * caller supplies the media id, an x-amz-date value and the Authorization value for each call, and
 * results arrive through the Callback.
 */
package co.weldevia.service;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.EncodedPath;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.PUT;
import retrofit.mime.TypedFile;

/**
 * Paths here are relative to this adapter's endpoint, not WeldeviaService's.
 */
public interface MediaService {
    @PUT("/{id}")
    @Headers({"Host: media-store.example", "content-type: image/jpeg"})
    void uploadImage(@EncodedPath(value = "id") final String mediaId, @Header("x-amz-date") final String date, @Header("Authorization") final String authenticationToken, @Body TypedFile file, Callback<Object> objectCallback);

    /**
     * Sets no fixed content type, so the TypedFile's own mime type is used.
     */
    @PUT("/{id}")
    public void uploadLog(@EncodedPath(value = "id") final String mediaId, @Header ("x-amz-date") final String date, @Header ("Authorization") final String authenticationToken, @Body TypedFile file, Callback<Object> voidCallback);
}
