package co.weldevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.weldevia.service.ServiceHelper;
import co.weldevia.utility.tools.StringCrypter;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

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

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
