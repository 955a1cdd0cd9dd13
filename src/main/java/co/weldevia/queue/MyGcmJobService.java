/*
 * Lets the job queue's GCM-based scheduler wake the app and run jobs on the application's shared
 * JobManager.
 */
package co.weldevia.queue;

import co.weldevia.WeldeviaApplication;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;

public class MyGcmJobService extends GcmJobSchedulerService
{
    @Override
    protected JobManager getJobManager() {
        return ((WeldeviaApplication) getApplication()).getJobManager();
    }
}
