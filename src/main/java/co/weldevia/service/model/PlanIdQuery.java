/*
 * Request body carrying a plan id, possibly null, in the plan field.
 */
package co.weldevia.service.model;

public class PlanIdQuery {

    public Integer plan;

    public PlanIdQuery(Integer id)
    {
        this.plan = id;
    }
}
