package co.weldevia.queue;

import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;

/**
 * Concrete service subclass for the job queue's GCM-based scheduler to run under.
 */
public class MyGcmJobService extends GcmJobSchedulerService
{

}
