/*
 * Robolectric tests of renting station bike 1 from its bike profile. setUp signs in a rider,
 * registers a tokenized card, subscribes plan 1 and fetches lock 1. Each test then places the
 * device with at and opens the profile with open, which waits until the plan button shows the
 * expected label. It then drives start rental, end rental, issue reports or renewal. Results are
 * checked in the sessions and reports that TestSupport.backend records. endRental walks the shared
 * end-rental path of help intro, camera and result back to the profile. Results between activities
 * are always handed back by hand with receiveResult.
 */
package co.weldevia.fragments;

import static co.weldevia.TestSupport.await;
import static co.weldevia.TestSupport.backend;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.TraceService;
import co.weldevia.activity.*;
import co.weldevia.bluetooth.ble.ScanService;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.CheckinCheckoutRequest;
import co.weldevia.service.model.CheckoutResponse;
import co.weldevia.service.model.lock.Lock;
import co.weldevia.service.model.lock.LockResponse;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import backend.BackendStandIn.M;
import billing.CardTokenizer;
import device.PlayServicesStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Rentals of station bike 1 from its bike profile, by a rider who just joined its plan. */
@RunWith(RobolectricTestRunner.class)
public class BikeProfileRentalTest {
    /**
     * Pairs are in {longitude, latitude} order; at swaps them. For example, at(STATION) calls
     * locate(37.7749, -122.4194, 5). AWAY is the point used for a return outside a station.
     */
    private static final double[] STATION = {-122.4194, 37.7749}, AWAY = {-122.4100, 37.7800};
    private Application app;
    private Lock lock;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PlayServicesStandIn.install(app);
        TestSupport.fresh();
        TestSupport.signIn("ryan@weldevia.test", "rider-pass");
        // Card and plan 1 are set up before the lock is fetched, so every test starts as a
        // subscribed rider with a card.
        TestSupport.call(cb -> ServiceHelper.registerCard(CardTokenizer.tokenize("4242424242424242", 12, 2099, "123"), cb));
        TestSupport.call(cb -> ServiceHelper.subscribePlan(1, cb));
        // The first entry of the response's data. This same Lock object is passed to every open.
        lock = TestSupport.<LockResponse>call(cb -> ServiceHelper.getLock(1, cb)).getData().get(0);
    }

    @Test
    public void startRentalChecksOutConnectsTheLockAndTracesTheRide() {
        // The location is set before the click; without it no rental starts, as another test in
        // this class shows.
        at(STATION);
        BikeProfileActivity a = open(R.string.start_rental);
        a.findViewById(R.id.bikeProfileActivity_planButton).performClick();
        // TestSupport.answer returns the dialog shown after checkout, and by then the backend
        // holds the session read next.
        AlertDialog messages = TestSupport.answer();
        M ride = backend.sessions().get(0);
        // The pickup is stored as [longitude, latitude], matching STATION.
        assertEquals(Arrays.asList(STATION[0], STATION[1]), ride.get("pickup"));
        assertEquals("Return the bike to a station to avoid the out of station penalty.", shadowOf(messages).getMessage());
        // The first service started is ScanService, told to connect the checked-out lock.
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(ScanService.COMMAND_CONNECT_LOCK, scan.getIntExtra(ScanService.COMMAND_KEY, 0));
        assertEquals("WV-1001", ((Lock) scan.getSerializableExtra(ScanService.LOCK_KEY)).getSerial_number());
        messages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button, which starts the checkout help
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("CHECKOUT_HELP", false));

        // The next started service is TraceService. Robolectric does not run started services, so
        // the test builds it and delivers a start command itself.
        Robolectric.buildService(TraceService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Moves the main looper clock 11 seconds ahead so delayed work posted by the service comes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        at(new double[]{-122.4183, 37.7749});
        await(() -> ShadowLog.getLogsForTag("TraceJob").stream().anyMatch(l -> l.msg.startsWith("changeStatus:2")));
        // The first trace point is stored as longitude, latitude and a trailing 0.
        assertEquals(Arrays.asList(-122.4183, 37.7749, 0L), ride.<M>l("trace").get(0).get("location"));
    }

    @Test
    public void endRentalTakesAPhotoChecksInAndShowsTheSummaryToRateAndReport() throws Exception {
        // Checks out directly through ServiceHelper, skipping the start-rental screens.
        TestSupport.<CheckoutResponse>call(cb -> ServiceHelper.checkout(new CheckinCheckoutRequest(1, at(STATION)), cb));
        // Adds 45 minutes to the backend clock, or 2,700,000 ms. The 00 : 45 duration and the 1.50
        // price below come from this.
        backend.advanceClock(45 * 60_000);
        BikeProfileActivity a = open(R.string.end_rental);
        // With a tag, endRental waits for that fragment; its view holds the check-in summary.
        View v = this.<DialogFragment>endRental(a, "PostCheckDialog").getView();
        M ride = backend.sessions().get(0);
        assertFalse(ride.b("active"));
        // Only hours and minutes are fixed; the seconds depend on elapsed time.
        assertTrue(text(v, R.id.postCheckInFragment_durationTextView).startsWith("00 : 45 : "));
        assertEquals("You paid 1.50", text(v, R.id.postCheckInFragment_priceTextView));
        assertNotNull(((ImageView) v.findViewById(R.id.postCheckInFragment_imageView)).getDrawable());
        // The return happened at the station, so no penalty message is shown.
        assertEquals(View.GONE, v.findViewById(R.id.postCheckInFragment_messages).getVisibility());
        // The photo is uploaded after the summary appears, so the test waits for it.
        await(() -> ride.get("photo") != null);
        assertTrue(backend.stored(ride.s("photo")).length > 0);
        assertEquals(TraceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        v.findViewById(R.id.postCheckInFragment_reportIssue).performClick();
        Activity report = Robolectric.buildActivity(ReportIssueActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ((CheckBox) report.findViewById(R.id.reportIssue_lockCheckBox)).setChecked(true);
        ((EditText) report.findViewById(R.id.reportIssue_descriptionEditText)).setText("Lock sticks");
        shadowOf(report).clickMenuItem(R.id.action_submit);
        await(() -> backend.reports().size() == 1);
        // A report from the summary targets the ride's session. Its title comes from the ticked
        // lock box.
        assertEquals(Arrays.asList(ride.get("id"), "Lock sticks", "Lock"), fields(backend.reports().get(0), "session"));

        ((RatingBar) v.findViewById(R.id.postCheckInFragment_ratingBar)).setRating(2);
        v.findViewById(R.id.postCheckInFragment_done).performClick();
        await(() -> ride.get("rate") != null);
        assertEquals(2L, ride.get("rate"));
        AlertDialog feedback = (AlertDialog) ((DialogFragment) fragment(a).getChildFragmentManager()
                .findFragmentByTag("LowRatingFeedbackDialogFragment")).getDialog();
        ((EditText) shadowOf(feedback).getView()).setText("Seat was loose");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> backend.reports().size() == 2);
        // The feedback text becomes a second report on the same session, with a title built from
        // the rating.
        assertEquals(Arrays.asList(ride.get("id"), "Seat was loose", "Ride rated 2 stars"), fields(backend.reports().get(1), "session"));
    }

    @Test
    public void reportIssueByLockTakesItsTitleFromTheTickedBoxes() {
        BikeProfileActivity a = open(R.string.start_rental);
        a.findViewById(R.id.bikeProfileActivity_reportIssueButton).performClick();
        Activity report = Robolectric.buildActivity(ReportIssueActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Submitting with no box ticked must send nothing. The idle lets any posted work run
        // before the check.
        shadowOf(report).clickMenuItem(R.id.action_submit);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backend.reports().isEmpty());
        ((CheckBox) report.findViewById(R.id.reportIssue_lightsCheckBox)).setChecked(true);
        shadowOf(report).clickMenuItem(R.id.action_submit);
        await(report::isFinishing);
        // The report targets lock 1 as "object", with an empty description. Ticking only lights
        // gives the title "Lights,Other".
        assertEquals(Arrays.asList(1L, "", "Lights,Other"), fields(backend.reports().get(0), "object"));
    }

    @Test
    public void leavingTheReportWhileItIsSentTakesItsProgressDialogDown() {
        // The report screen is opened directly, with null and lock id 1, rather than from a
        // profile.
        ActivityController<ReportIssueActivity> report = Robolectric.buildActivity(ReportIssueActivity.class,
                ReportIssueActivity.createIntent(app, null, 1)).setup();
        ((CheckBox) report.get().findViewById(R.id.reportIssue_lightsCheckBox)).setChecked(true);
        synchronized (backend) { // no answer before the screen is gone
            shadowOf(report.get()).clickMenuItem(R.id.action_submit);
            Dialog progress = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(progress.isShowing());
            report.pause().stop().destroy();
            // Destroying the screen dismisses its progress dialog while the request is still
            // unanswered.
            assertFalse(progress.isShowing());
        }
        // The report still arrives once the synchronized block is left.
        await(() -> backend.reports().size() == 1);
    }

    @Test
    public void withoutALocationNoRentalStartsAndTheUserIsAskedForOne() {
        // at() is never called here, so no location is available.
        open(R.string.start_rental).findViewById(R.id.bikeProfileActivity_planButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.please_turn_on_location_service),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(backend.sessions().isEmpty());
    }

    @Test
    public void returnOutsideAStationWarnsOfThePenaltyAndAFailedUploadIsShown() throws Exception {
        TestSupport.<CheckoutResponse>call(cb -> ServiceHelper.checkout(new CheckinCheckoutRequest(1, at(STATION)), cb));
        // Lets 61 seconds of main looper time pass before the device moves away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        at(AWAY);
        // Media uploads fail from here on, which produces the upload error checked below.
        backend.mediaDown(true);
        BikeProfileActivity a = open(R.string.end_rental);
        // With a null tag, endRental returns the alert shown after the camera: here, the penalty
        // warning.
        AlertDialog warning = endRental(a, null);
        assertEquals("Returning the bike outside a station costs 5.00 USD. End the rental here anyway?",
                shadowOf(warning).getMessage());
        // The session stays active until the warning is confirmed.
        assertTrue(backend.sessions().get(0).b("active"));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> fragment(a).getChildFragmentManager().findFragmentByTag("PostCheckDialog") != null);
        View v = ((DialogFragment) fragment(a).getChildFragmentManager().findFragmentByTag("PostCheckDialog")).getView();
        assertEquals("You paid 5.00", text(v, R.id.postCheckInFragment_priceTextView));
        // The penalty line ends with a newline, and the price equals the 5.00 penalty.
        assertEquals("An out of station penalty of 5.00 USD was added.\n", text(v, R.id.postCheckInFragment_messages));
        await(() -> app.getString(R.string.could_not_upload_image).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertNull(backend.sessions().get(0).get("photo"));
        // A failed upload leaves no CheckinImage files in the cache directory.
        assertEquals(0, a.getCacheDir().list((d, n) -> n.startsWith("CheckinImage")).length);
    }

    @Test
    public void renewAndReportOnAFinishedPlanForALockWithoutBikeOpenNothing() {
        TestSupport.call(cb -> ServiceHelper.unsubscribePlan(1, cb));
        // The lock record loses its bike, and plan 1 was unsubscribed, so the button offers
        // renewal for a lock without a bike.
        backend.locks().get(0).remove("bike");
        at(STATION);
        BikeProfileActivity a = open(R.string.renew);
        a.findViewById(R.id.bikeProfileActivity_planButton).performClick();
        a.findViewById(R.id.bikeProfileActivity_reportIssueButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither renew nor report starts any activity, and no session is created.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(backend.sessions().isEmpty());
    }

    @Test
    public void aCheckInAnsweredAfterTheScreenClosedStillUploadsThePhoto() throws Exception {
        TestSupport.<CheckoutResponse>call(cb -> ServiceHelper.checkout(new CheckinCheckoutRequest(1, at(STATION)), cb));
        ActivityController<BikeProfileActivity> screen = Robolectric.buildActivity(BikeProfileActivity.class,
                BikeProfileActivity.createIntent(app, lock, false)).setup();
        BikeProfileActivity a = screen.get();
        await(() -> text(a.findViewById(android.R.id.content), R.id.bikeProfileActivity_planButton).equals(app.getString(R.string.end_rental)));
        synchronized (backend) { // the check-in waits for the server until the screen is gone
            // An empty tag makes endRental return right after the camera result, before any
            // check-in answer.
            endRental(a, "");
            screen.pause().stop().destroy();
        }
        // The photo is uploaded even though the profile screen has been destroyed.
        await(() -> backend.sessions().get(0).get("photo") != null);
    }

    /** End rental: the help intro, then the camera (picture, OK) back to the profile; returns what the check-in shows. */
    @SuppressWarnings("unchecked")
    private <T> T endRental(BikeProfileActivity a, String tag) throws InterruptedException {
        a.findViewById(R.id.bikeProfileActivity_planButton).performClick();
        ShadowActivity.IntentForResult intro = shadowOf(a).getNextStartedActivityForResult();
        // The intro must be the check-in help; the start path sends CHECKOUT_HELP instead.
        assertTrue(intro.intent.getBooleanExtra("CHECKING_HELP", false));
        Activity help = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
        help.findViewById(R.id.firsttimeLoginSkipButton).performClick();
        // The skip result is returned with no data intent.
        shadowOf(a).receiveResult(intro.intent, shadowOf(help).getResultCode(), null);
        Intent shoot = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity camera = Robolectric.buildActivity(CameraActivity.class, shoot).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A real-time sleep on top of the looper idle; idling the main looper does not advance
        // work on other threads.
        Thread.sleep(1600);
        camera.findViewById(R.id.cameraFragment_takePicture).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Thread.sleep(1600);
        camera.findViewById(R.id.cameraFragment_ok).performClick();
        shadowOf(a).receiveResult(shoot, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // A null tag returns the dialog from TestSupport.answer. An empty tag returns null at
        // once. Any other tag waits for that fragment in the profile fragment's child fragment
        // manager. The unchecked cast gives the caller its T.
        if (tag == null) {
            return (T) TestSupport.answer();
        } else if (tag.isEmpty()) {
            return null;
        }
        await(() -> fragment(a).getChildFragmentManager().findFragmentByTag(tag) != null);
        return (T) fragment(a).getChildFragmentManager().findFragmentByTag(tag);
    }

    private BikeProfileActivity open(int button) {
        BikeProfileActivity a = Robolectric.buildActivity(BikeProfileActivity.class,
                BikeProfileActivity.createIntent(app, lock, false)).setup().get();
        // button is a string resource, compared with the plan button's label until they match.
        await(() -> text(a.findViewById(android.R.id.content), R.id.bikeProfileActivity_planButton).equals(app.getString(button)));
        return a;
    }

    private static Location at(double[] where) {
        // Turns a {longitude, latitude} pair into locate(latitude, longitude, 5).
        return TestSupport.locate(where[1], where[0], 5);
    }

    private static Fragment fragment(Activity a) {
        return a.getFragmentManager().findFragmentByTag("bikeProfileFragment");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<Object> fields(M report, String target) {
        // Returns [target, description, title]. The target key is "session" for reports from a
        // ride and "object" for reports from a lock.
        return Arrays.asList(report.get(target), report.get("description"), report.get("title"));
    }
}
