/*
 * Maps priority levels to the integer that the job queue's Params receives.
 */
package co.weldevia.queue;

public enum JobPriority {
    LOW(1),
    MID(5),
    HIGH(5);

    private int priorityValue;
    JobPriority(int priorityValue){
        this.priorityValue = priorityValue;
    }

    public int getValue(){
        return priorityValue;
    }
}
