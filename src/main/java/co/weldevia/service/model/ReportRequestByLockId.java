/*
 * Like ReportRequest but keyed by lock: the lock id is stored in object, text in description,
 * issue in title.
 */
package co.weldevia.service.model;

public class ReportRequestByLockId {
    public int object;
    public String description;
    public String title;

    public ReportRequestByLockId(int lockId, String text, String issue)
    {
        this.object = lockId;
        this.description = text;
        this.title = issue;
    }
}
