package co.weldevia.service.model;

/**
 * Paging information of a list response.
 */
public class Meta {
    public Integer total_count;
}
