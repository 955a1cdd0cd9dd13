/*
 * Robolectric test for the offline path of a queued TraceJob. With no active network, the job is
 * held and a JobScheduler wake-up is scheduled for MyJobService on any network type. Once the
 * network is restored and MyJobService's onStartJob is called with that job's id and extras, the
 * trace is sent. The server refuses it, and it is retried after a backoff. statuses reads the
 * job's status changes from the log so each step can be checked.
 */
package co.weldevia.queue;

import static co.weldevia.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.weldevia.TestSupport;
import co.weldevia.WeldeviaApplication;
import co.weldevia.queue.job.TraceJob;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TraceJobTest {
    /** An offline trace waits for MyJobService to wake the app's queue; a refused send is retried after its backoff. */
    @Test
    public void offlineTraceIsRunWhenMyJobServiceWakesTheQueueAndRetriedWhenRefused() throws Exception {
        TestSupport.fresh();
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
        WeldeviaApplication app = (WeldeviaApplication) RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline part.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.getJobManager().addJobInBackground(new TraceJob(new Location("gps")));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        await(() -> !scheduler.getAllPendingJobs().isEmpty());
        JobInfo wake = scheduler.getAllPendingJobs().get(0);
        assertEquals(MyJobService.class.getName(), wake.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, wake.getNetworkType());
        // Half a second without a network must leave the job at its first status.
        Thread.sleep(500);
        assertEquals(List.of("1"), statuses());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The job parameters are built from the pending job's id and extras, since nothing starts
        // the service on its own in this test.
        Robolectric.setupService(MyJobService.class).onStartJob(new JobParameters(null, null, wake.getId(),
                wake.getExtras(), null, null, 0, false, false, false, null, null, null));
        await(() -> statuses().contains("4"));
        // Timing starts at the first refusal. The second refusal must come more than 0.9 s later,
        // which shows the backoff.
        long refused = System.nanoTime();
        await(() -> statuses().size() == 3);
        assertTrue(System.nanoTime() - refused > 900_000_000L);
        // No ride, so the server refuses the trace each time.
        assertEquals(List.of("1", "4", "4"), statuses());
    }

    /**
     * Keeps TraceJob log lines that begin with the 13-character "changeStatus:" prefix and takes
     * the single character after it. For example, "changeStatus:4" gives "4", and a two-digit
     * status would lose its second digit.
     */
    private static List<String> statuses() {
        return ShadowLog.getLogsForTag(TraceJob.TAG).stream().filter(l -> l.msg.startsWith("changeStatus:"))
                .map(l -> l.msg.substring(13, 14)).collect(Collectors.toList());
    }
}
