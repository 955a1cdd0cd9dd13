package co.weldevia.service.model;

/**
 * Unregister the given locks.
 * Used to unregister one or more lock.
 */
@SuppressWarnings("unused") public class UnregisterLockRequest {

    /**
     * Locks to unregister.
     */
    String[] locks;

    public UnregisterLockRequest(String... locks) {
        // Keeps the caller's array itself; no arguments give an empty array.
        this.locks = locks;
    }
}
