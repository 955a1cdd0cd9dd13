package co.weldevia.queue;

/**
 * Life stages of a queued job, as recorded by AbstractSimpleJob.changeStatus.
 */
public enum JobStatus {
    ADDED(1),
    SENT(2),
    CANCELED(3),
    ERROR(4);

    private int statusValue;
    JobStatus(int statusValue){
        this.statusValue = statusValue;
    }

    public int getValue(){
        return statusValue;
    }
}
