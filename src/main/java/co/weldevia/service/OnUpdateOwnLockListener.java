/*
 * Single callback that reports whether an update succeeded.
 */
package co.weldevia.service;

public interface OnUpdateOwnLockListener {
    void onUpdateComplete(boolean success);
}
