/*
 * Request body for a report on a session: the text goes to description and the issue to title.
 */
package co.weldevia.service.model;

public class ReportRequest {
    public int session;
    public String description;
    public String title;

    public ReportRequest(int sessionId, String text, String issue)
    {
        this.session = sessionId;
        this.description = text;
        this.title = issue;
    }
}
