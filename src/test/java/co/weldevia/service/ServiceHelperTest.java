/*
 * Robolectric tests that call ServiceHelper directly against the test backend, signed in as the
 * lock-owner account. call turns a Retrofit Callback into its body or RetrofitError, and receive
 * does the same for OnReceiveListener calls, failing on an error or an unexpected code. The first
 * test renews the session with the refresh key and ends it with logout. The second test covers
 * friend and lock calls and a trace sent without a ride.
 */
package co.weldevia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import co.weldevia.ErrorHandler;
import co.weldevia.TestSupport;
import co.weldevia.service.model.LoginResponse;
import co.weldevia.service.model.RegUsersResponse;
import co.weldevia.service.model.lock.LockResponse;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class ServiceHelperTest {
    @Before
    public void setUp() {
        TestSupport.fresh();
        TestSupport.signIn("olivia@weldevia.test", "owner-pass");
    }

    @Test
    public void refreshRenewsTheSessionAndLogoutEndsIt() {
        // Both the access token and refresh key are taken before refreshing, so the old refresh
        // key can be replayed.
        String token = ServiceHelper.getWeldeviaAccessToken(), refresh = ServiceHelper.getWeldeviaRefreshKey();
        assertTrue(call(cb -> ServiceHelper.refreshToken("olivia@weldevia.test", refresh, cb)) instanceof LoginResponse);
        String renewed = ServiceHelper.getWeldeviaAccessToken();
        assertNotEquals(token, renewed);
        assertTrue(call(ServiceHelper::getCurrentUserProfile) instanceof RegUsersResponse.User);
        // A used refresh token is refused, and the session stays as it was.
        assertTrue(call(cb -> ServiceHelper.refreshToken("olivia@weldevia.test", refresh, cb)) instanceof RetrofitError);
        assertEquals(renewed, ServiceHelper.getWeldeviaAccessToken());

        // After the token is invalidated, the access token is null and the current user id reads
        // 0.
        ServiceHelper.invalidateToken();
        assertNull(ServiceHelper.getWeldeviaAccessToken());
        assertEquals(0, ServiceHelper.getCurrentUserId());
    }

    /** Calls no screen makes: friends and their locks (the blocking ones behind AsyncTasks), trace. */
    @Test
    public void friendsAndTraceCallsReachTheirPaths() {
        call(cb -> ServiceHelper.addFriendByEmail("Ryan", "Rider", "ryan@weldevia.test", cb));
        call(cb -> ServiceHelper.connectLock(2, 4, cb));
        // Passes 7 as the code that receive accepts back.
        RegUsersResponse friends = (RegUsersResponse) receive(l -> ServiceHelper.getFriends(l, 7));
        assertEquals("100002", friends.data.get(0).uid);
        LockResponse locks = (LockResponse) call(cb -> ServiceHelper.getUserLocks("100002", cb));
        assertEquals("WV-2001", locks.getData().get(0).getSerial_number());
        receive(l -> ServiceHelper.removeUser("100002", l, 7));
        assertTrue(((RegUsersResponse) receive(ServiceHelper::getFriends)).data.isEmpty());

        RetrofitError noRide = (RetrofitError) call(cb -> ServiceHelper.trace(new Location("gps"), cb));
        assertEquals("no_active_session", ErrorHandler.getWeldeviaError(noRide).getCode());
    }

    /** One call's answer: its body or its RetrofitError. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object call(Consumer<Callback> request) {
        // A one-element array lets the anonymous callback store its result, since captured locals
        // must be effectively final.
        Object[] got = {null};
        request.accept(new Callback() {
            public void success(Object body, Response response) { got[0] = body; }
            public void failure(RetrofitError error) { got[0] = error; }
        });
        // A successful call with a null body leaves the slot empty, so this wait never ends for
        // it.
        TestSupport.await(() -> got[0] != null);
        return got[0];
    }

    /** One AsyncTask call's result; it fails the test on an error or a lost code. */
    private static Object receive(Consumer<ServiceHelper.OnReceiveListener> request) {
        Object[] got = {null};
        // An error wins over the result. Otherwise the result is kept when the code is null or 7,
        // and any other code is stored as an AssertionError. For example, code 3 with a result
        // stores "code 3".
        request.accept((result, error, code) -> got[0] = error != null ? error
                : code == null || code == 7 ? result : new AssertionError("code " + code));
        TestSupport.await(() -> got[0] != null);
        // The stored value's text becomes the failure message when it is an error.
        assertTrue(String.valueOf(got[0]), !(got[0] instanceof Throwable));
        return got[0];
    }
}
