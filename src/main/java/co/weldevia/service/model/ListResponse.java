/*
 * Generic response wrapper whose data field holds a list of T.
 */
package co.weldevia.service.model;

import java.util.List;

public class ListResponse<T> {

    public List<T> data;
}
