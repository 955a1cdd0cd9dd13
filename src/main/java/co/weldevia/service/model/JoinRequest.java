/*
 * Request body carrying the id of a plan as an int.
 */
package co.weldevia.service.model;

public class JoinRequest {
    public int plan;

    public JoinRequest(int planId)
    {
        plan = planId;
    }
}
