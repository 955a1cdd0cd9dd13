/*
 * Request body holding a numeric id and the all_plans flag, both set by the constructor.
 */
package co.weldevia.service.model;

public class AllPlansQueryRequest {
    public boolean all_plans;
    public int id;

    public AllPlansQueryRequest(int id, boolean allPlans)
    {
        this.all_plans = allPlans;
        this.id = id;
    }
}
