/*
 * Lets the platform JobScheduler wake the app and run queued jobs on the application's shared
 * JobManager.
 */
package co.weldevia.queue;

import co.weldevia.WeldeviaApplication;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;

public class MyJobService extends FrameworkJobSchedulerService{

    @Override
    protected JobManager getJobManager() {
        return ((WeldeviaApplication) getApplication()).getJobManager();
    }
}
