package co.weldevia.queue;

import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;

/**
 * Concrete service subclass for the job queue's framework JobScheduler to run under.
 */
public class MyJobService extends FrameworkJobSchedulerService{

}
