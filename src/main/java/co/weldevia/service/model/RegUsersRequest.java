/*
 * Request body with no fields; its constructor does nothing.
 */
package co.weldevia.service.model;

public class RegUsersRequest {

    public RegUsersRequest()
    {

    }
}
