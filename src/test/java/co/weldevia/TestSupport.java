package co.weldevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import co.weldevia.location.WeldeviaLocationManager;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.LoginResponse;
import co.weldevia.utility.tools.StringCrypter;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendStandIn;
import device.PlayServicesStandIn;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shared set-up of the Robolectric tests: the backend stand-in, the app's static state pointed at
 * each test's fresh application, and waiting for Retrofit's answers on the main looper.
 */
public final class TestSupport {
    public static final BackendStandIn backend = BackendStandIn.start();

    private TestSupport() {
    }

    /** For @Before: the seed data back, and the statics that keep preferences pointed at this test's. */
    public static void fresh() {
        backend.reset();
        setStatic(ServiceHelper.class, "mPrefs", WeldeviaApplication.getPrefs(ServiceHelper.SHARED_PREFERENCE_KEY, 0));
        setStatic(StringCrypter.class, "mPrefs", WeldeviaApplication.getPrefs("Crypter", 0));
        // The location singleton outlives a test; a new one listens to this test's LocationManager.
        setStatic(WeldeviaLocationManager.class, "instance", null);
        WeldeviaApplication.locationManager = WeldeviaLocationManager.getInstance();
    }

    /**
     * fresh(), on a device with Google Play services: the location client has connected before the
     * test goes on.
     */
    public static void freshWithPlayServices() throws ReflectiveOperationException {
        PlayServicesStandIn.install(RuntimeEnvironment.getApplication());
        fresh();
        await(WeldeviaApplication.locationManager::isLocationApiConnected);
    }

    /** Signs in through the app's own ServiceHelper.login and waits for its answer. */
    public static void signIn(String email, String password) {
        TestSupport.<LoginResponse>call(callback -> ServiceHelper.login(email, password, callback));
    }

    /** Runs one call of the app's ServiceHelper and returns its answer; a failure fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<Callback<T>> request) {
        final AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new Callback<T>() {
            public void success(T t, Response response) {
                answer.set(t == null ? "" : t);
            }

            public void failure(RetrofitError error) {
                answer.set(error);
            }
        });
        await(() -> answer.get() != null);
        assertTrue("call failed: " + answer.get(), !(answer.get() instanceof RetrofitError));
        return (T) answer.get();
    }

    /** A fresh GPS fix of the given accuracy, given to the device's LocationManager through Robolectric's shadow. */
    public static Location locate(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) WeldeviaApplication.context
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        await(() -> true);
        return fix;
    }

    /** Runs the main looper until the condition holds: Retrofit answers on its own thread, then posts here. */
    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alert shown once the request's progress dialog, itself an AlertDialog, has given way to the answer. */
    public static AlertDialog answer() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
