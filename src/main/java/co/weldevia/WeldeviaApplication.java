package co.weldevia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import co.weldevia.activity.BaseActivity;
import co.weldevia.bluetooth.ble.FoundLockManager;
import co.weldevia.location.WeldeviaLocationManager;
import co.weldevia.queue.MyGcmJobService;
import co.weldevia.queue.MyJobService;
import co.weldevia.utility.tools.GeneralHelper;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the process-wide state the rest of the app reaches statically.
 */
public class WeldeviaApplication extends Application {
    /**
     * Placeholder; set the real Analytics tracking id here.
     */
    private static final String TRACKING_ID = "UA-00000000-0";

    public static Context context;
    /**
     * The resumed activity, or null while none is; services show their dialogs on it.
     */
    public static BaseActivity uiContext;
    public static WeldeviaLocationManager locationManager;
    public static FoundLockManager foundLockManager;

    private Tracker tracker;
    private JobManager jobManager;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        foundLockManager = new FoundLockManager();
        locationManager = WeldeviaLocationManager.getInstance();

        // A crash is reported to analytics with the resumed screen, then ends the process as before.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                if (uiContext != null) {
                    GeneralHelper.analyticLogCrash(uiContext, throwable);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public static SharedPreferences getPrefs(String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }

    /**
     * The queue of persistent jobs (e.g. ride traces), woken by the system scheduler when the
     * network returns.
     */
    public synchronized JobManager getJobManager() {
        if (jobManager == null) {
            Configuration.Builder builder = new Configuration.Builder(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.scheduler(FrameworkJobSchedulerService.createSchedulerFor(this, MyJobService.class));
            } else {
                builder.scheduler(GcmJobSchedulerService.createSchedulerFor(this, MyGcmJobService.class));
            }
            jobManager = new JobManager(builder.build());
        }
        return jobManager;
    }
}
