/*
 * Request body pairing a filename with a collection name, both set by the constructor.
 */
package co.weldevia.service.model;

public class InjectLogRequest {

    public String filename;
    public String collection;

    public InjectLogRequest(String filename, String collection)
    {
        this.filename = filename;
        this.collection = collection;
    }
}
