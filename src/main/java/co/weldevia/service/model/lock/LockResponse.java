/*
 * One page of locks in data, with the total count in meta.
 */
package co.weldevia.service.model.lock;

import co.weldevia.service.model.Meta;

import java.util.List;

public class LockResponse {
    private List<Lock> data;
    public Meta meta;

    public List<Lock> getData() {
        return data;
    }
}
