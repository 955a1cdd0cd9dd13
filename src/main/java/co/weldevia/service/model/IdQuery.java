/*
 * Request body holding a single Integer id, which may be null.
 */
package co.weldevia.service.model;

public class IdQuery {

    public Integer id;

    public IdQuery(Integer id)
    {
        this.id = id;
    }
}
