/*
 * Wraps one location fix as a queued trace upload. The constructor builds a TraceRequest from the
 * Location and hands it to the base job. serverMethodCall sends that request synchronously through
 * ServiceHelper.traceSync along with the job's creation time, and status changes are only logged.
 */
package co.weldevia.queue.job;

import android.location.Location;
import android.util.Log;

import co.weldevia.location.LocationHelper;
import co.weldevia.queue.AbstractSimpleJob;
import co.weldevia.queue.JobStatus;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.TraceRequest;

import java.util.Date;

public class TraceJob extends AbstractSimpleJob<TraceRequest, Object> {

    public static final String TAG = "TraceJob";
    /**
     * Epoch milliseconds captured when the job object is built. Field initializers run right after
     * super(...) returns, so the constructor's log already sees this value.
     */
    long queueDate = new Date().getTime();


    @Override
    protected void changeStatus(JobStatus status, TraceRequest request) {
        Log.d(TAG, "changeStatus:" + status.getValue() + " CreateTime: " + queueDate);
    }

    @Override
    protected Object serverMethodCall(TraceRequest request) throws Throwable {
        return ServiceHelper.traceSync(request, queueDate);
    }

    public TraceJob(Location location) {
        super(new TraceRequest(location));
        Log.d(TAG, "New Trace: createTime: " + queueDate + " Location: Accuracy:" + location.getAccuracy() + " ElapsedTime:" + LocationHelper.getElapsedTimeInSeconds(location));
    }


}
