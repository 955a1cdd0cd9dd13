/*
 * Request body carrying an array of int status codes, stored as given.
 */
package co.weldevia.service.model;

public class MyPlanRequest {

    public int[] status;

    public MyPlanRequest(int[] status)
    {
        this.status = status;
    }

}
