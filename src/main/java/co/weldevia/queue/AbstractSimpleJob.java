/*
 * Base for queued jobs that send one payload to the backend and report their progress through
 * changeStatus. The queue calls onAdded when the job is stored, onRun to perform serverMethodCall,
 * shouldReRunOnThrowable when that throws, and onCancel when the job is given up. Each hook maps
 * to a JobStatus, which is passed with the payload to the subclass.
 */
package co.weldevia.queue;

import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.net.HttpURLConnection;

public abstract class AbstractSimpleJob<T, ServerResponseModel> extends Job {
    private static final String TAG = "AbstractSimpleJob";
    protected T t;
    private int httpResponseCodes;


    public AbstractSimpleJob(T t) {
        // Every job waits for network and is persisted, so it survives process restarts along with
        // the payload in t.
        super(new Params(JobPriority.MID.getValue()).requireNetwork().persist());
        this.t = t;
        // Defaults to 201 Created when no code is given.
        this.httpResponseCodes = HttpURLConnection.HTTP_CREATED;
    }

    public AbstractSimpleJob(T t, JobPriority jobPriority) {
        super(new Params(jobPriority.getValue()).requireNetwork().persist());
        this.t = t;
        this.httpResponseCodes = HttpURLConnection.HTTP_CREATED;
    }

    public AbstractSimpleJob(T t, JobPriority jobPriority, int httpResponseCodes) {
        super(new Params(jobPriority.getValue()).requireNetwork().persist());
        this.t = t;
        this.httpResponseCodes = httpResponseCodes;
    }

    @Override
    public void onAdded() {
        Log.d(TAG, "onAdded()");
        changeStatus(JobStatus.ADDED);
    }

    @Override
    public void onRun() throws Throwable {
        Log.d(TAG, "onRun()");
        serverMethodCall(t);
        // Reached only if serverMethodCall returned without throwing.
        changeStatus(JobStatus.SENT);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        Log.d(TAG, "onCancel()");
        changeStatus(JobStatus.CANCELED);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        Log.d(TAG, "shouldReRunOnThrowable()");
        changeStatus(JobStatus.ERROR);
        // Every failure is retried with exponential backoff from a 1 s base; the queue's run limit
        // decides when the job is cancelled instead.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

    protected void changeStatus(JobStatus jobStatus) {
        Log.d(TAG, "changeStatus:" + jobStatus.getValue());
        changeStatus(jobStatus, t);
    }

    protected abstract void changeStatus(JobStatus jobStatus, T t);

    /*
    * call backend api
    * */
    protected abstract ServerResponseModel serverMethodCall(T t) throws Throwable;
}
