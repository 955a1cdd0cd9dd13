/*
 * Robolectric tests of RegisterLockActivity: an owner claiming an ownerless lock, a refused
 * challenge answer, and a changed combination left for the next connection. setUp signs in the
 * owner account and sets a location, which the first test expects to be saved with the lock.
 * lockAuth runs the two server calls that yield a valid auth value. callback() writes each reply
 * or error into answer, which lockAuth clears before every call.
 */
package co.weldevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;

import co.weldevia.R;
import co.weldevia.TestSupport;
import co.weldevia.bluetooth.ble.Bytes16;
import co.weldevia.bluetooth.ble.Utils;
import co.weldevia.broadcast.ApplicationBroadcastManager;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.LoginResponse;
import co.weldevia.service.model.probe.UserAuthResponse;
import co.weldevia.utility.tools.GeneralHelper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn.M;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class RegisterLockActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds the last Retrofit success body or RetrofitError; null means no reply has arrived yet.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshWithPlayServices();
        TestSupport.signIn("olivia@weldevia.test", "owner-pass");
        TestSupport.locate(37.7741, -122.4171, 5);
    }

    /** The ownerless lock's answer to its challenge, which ScanService hands to registration. */
    private String lockAuth() {
        answer.set(null);
        ServiceHelper.getUserAuth("WV-3001", "00112233445566778899aabbccddeeff", null, callback());
        // A failure also ends this wait, and the cast below then fails the test with a
        // ClassCastException.
        TestSupport.await(() -> answer.get() != null);
        String token = ((UserAuthResponse) answer.get()).getChallengeResponse();
        // The lock encrypts the token with its key, as the app answers an owned lock's challenge.
        String auth = new Bytes16(Utils.encrypt(new Bytes16(lock(5).s("key")).getBytes(), new Bytes16(token).getBytes())).toHexString();
        answer.set(null);
        // The reply is awaited but not read; the returned value is the one the screen sends as its
        // auth.
        ServiceHelper.getLockAuth(5L, auth, null, callback());
        TestSupport.await(() -> answer.get() != null);
        return auth;
    }

    @Test
    public void ownerRegistrationClaimsTheLockAndTellsTheApp() {
        AtomicInteger fired = new AtomicInteger();
        ApplicationBroadcastManager.registerForLockRegistered(app, 0, new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { fired.incrementAndGet(); }
        });
        Intent intent = RegisterLockActivity.createIntentForRegisterOwner(app, 5, lockAuth(), "WV-3001");
        RegisterLockActivity screen = Robolectric.buildActivity(RegisterLockActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.registerLock_titleEdit)).setText("My new bike");
        ((NumberPicker) screen.findViewById(R.id.registerLock_combinator2).findViewById(R.id.combinator_numberPicker)).setValue(3);
        // Only the second wheel was set, to 3, yet the saved combination must be "1311", so
        // untouched wheels are expected to save as 1.
        screen.findViewById(R.id.registerLock_saveButton).performClick();
        TestSupport.await(screen::isFinishing);
        // 1 is expected to be the signed-in account's id in the backend.
        assertEquals(1L, lock(5).get("owner_id"));
        assertEquals("My new bike", lock(5).get("title"));
        assertEquals("1311", lock(5).get("combination"));
        // The stored location puts longitude first: index 0 holds the longitude given to locate in
        // setUp.
        assertEquals(-122.4171, ((Number) lock(5).l("location").get(0)).doubleValue(), 1e-9);
        assertEquals(app.getString(R.string.lock_registered_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(GeneralHelper.ownsLock("WV-3001"));
        assertEquals(1, fired.get());
    }

    @Test
    public void aStaleChallengeIsRefusedAndTheScreenStays() {
        // A fixed value rather than one built from a fetched challenge, which the server must
        // refuse.
        Intent intent = RegisterLockActivity.createIntentForRegisterOwner(app, 5, "00000000000000000000000000000001", "WV-3001");
        RegisterLockActivity screen = Robolectric.buildActivity(RegisterLockActivity.class, intent).setup().get();
        screen.findViewById(R.id.registerLock_saveButton).performClick();
        TestSupport.answer();
        assertFalse(screen.isFinishing());
        assertNull(lock(5).get("owner_id"));
    }

    @Test
    public void aChangedCombinationWaitsForTheNextConnection() {
        // Edits lock 4, whose current combination is "4321".
        Intent intent = RegisterLockActivity.createIntentForUpdateLock(app, 4, "Olivia's road bike", "WV-2001", "4321");
        RegisterLockActivity screen = Robolectric.buildActivity(RegisterLockActivity.class, intent).setup().get();
        ((NumberPicker) screen.findViewById(R.id.registerLock_combinator1).findViewById(R.id.combinator_numberPicker)).setValue(1);
        screen.findViewById(R.id.registerLock_saveButton).performClick();
        TestSupport.await(screen::isFinishing);
        // Setting the first wheel to 1 turns "4321" into "1321". combination_sync false marks the
        // new value as not yet on the lock.
        assertEquals("1321", lock(4).get("combination"));
        assertEquals(false, lock(4).get("combination_sync"));
        assertEquals(app.getString(R.string.the_combination_will_be_updated_next_time_you_connect_to_lock), ShadowToast.getTextOfLatestToast());
        assertEquals(RegisterLockActivity.RESULT_CODE_SUCCESS, shadowOf(screen).getResultCode());
    }

    @SuppressWarnings("unchecked")
    private <T> Callback<T> callback() {
        return new Callback<T>() {
            // Both outcomes set answer, so any wait on it ends either way.
            public void success(T r, Response response) { answer.set(r); }
            public void failure(RetrofitError e) { answer.set(e); }
        };
    }

    private static M lock(int id) {
        // Ids go through Number, so any boxed numeric type matches; an unknown id returns null.
        for (M l : TestSupport.backend.locks()) if (((Number) l.get("id")).intValue() == id) return l;
        return null;
    }
}
