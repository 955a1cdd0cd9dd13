/*
 * Wraps two Retrofit REST interfaces, the main API and a media upload endpoint, behind static
 * methods, and keeps the login session in SharedPreferences. Most API calls read the stored token
 * on every call and send it as "OAuth <token>", so login, facebookLogin or refreshToken must have
 * stored a token first. storeLoginResponse is the single writer of session fields: it saves or
 * clears them and then notifies every registered OnTokenChangeListener. Image and log uploads
 * chain three calls: get a signature from the API, upload to the media service, then register the
 * uploaded filename with the API. Friend operations run as AsyncTasks that call synchronous
 * service methods off the main thread, retry up to 10 times on exceptions, and report on the UI
 * thread through OnReceiveListener.
 */
package co.weldevia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import co.weldevia.WeldeviaApplication;
import co.weldevia.service.model.AddUserByEmailRequest;
import co.weldevia.service.model.AddUserRequest;
import co.weldevia.service.model.AllPlansQueryRequest;
import co.weldevia.service.model.AppVersionRequest;
import co.weldevia.service.model.CardResponse;
import co.weldevia.service.model.CheckinCheckoutRequest;
import co.weldevia.service.model.CheckinPhoto;
import co.weldevia.service.model.CheckoutResponse;
import co.weldevia.service.model.CurrentSession;
import co.weldevia.service.model.DefaultCardRequest;
import co.weldevia.service.model.EmailRequest;
import co.weldevia.service.model.EmailResponse;
import co.weldevia.service.model.FacebookLoginRequest;
import co.weldevia.service.model.FirmwareVersionRequest;
import co.weldevia.service.model.FirmwareVersionResponse;
import co.weldevia.service.model.GetFriendLocksRequest;
import co.weldevia.service.model.IdQuery;
import co.weldevia.service.model.InjectLogRequest;
import co.weldevia.service.model.InvitationRequest;
import co.weldevia.service.model.JoinRequest;
import co.weldevia.service.model.ListResponse;
import co.weldevia.service.model.LockRequest;
import co.weldevia.service.model.LoginRequest;
import co.weldevia.service.model.LoginResponse;
import co.weldevia.service.model.MyPlanRequest;
import co.weldevia.service.model.MyPlanResponse;
import co.weldevia.service.model.MyRideResponse;
import co.weldevia.service.model.NearbyQueryLockRequest;
import co.weldevia.service.model.OwnersLocks;
import co.weldevia.service.model.PlanIdQuery;
import co.weldevia.service.model.RateRequest;
import co.weldevia.service.model.RegUsersResponse;
import co.weldevia.service.model.RegisterCardRequest;
import co.weldevia.service.model.RemoveCardRequest;
import co.weldevia.service.model.RemoveUser;
import co.weldevia.service.model.ReportRequest;
import co.weldevia.service.model.ReportRequestByLockId;
import co.weldevia.service.model.RequestVerificationRequest;
import co.weldevia.service.model.ResetPasswordRequest;
import co.weldevia.service.model.ResetPasswordResponse;
import co.weldevia.service.model.SetPasswordRequest;
import co.weldevia.service.model.SignUpRequest;
import co.weldevia.service.model.SignUpload;
import co.weldevia.service.model.SignUploadResponse;
import co.weldevia.service.model.StationRequest;
import co.weldevia.service.model.StationResponse;
import co.weldevia.service.model.TraceRequest;
import co.weldevia.service.model.UnregisterLockRequest;
import co.weldevia.service.model.UsageStatics;
import co.weldevia.service.model.lock.Lock;
import co.weldevia.service.model.lock.LockResponse;
import co.weldevia.service.model.lock.RegisterLockRequest;
import co.weldevia.service.model.probe.LockAuthRequest;
import co.weldevia.service.model.probe.ProbeRequest;
import co.weldevia.service.model.probe.ProbeResponse;
import co.weldevia.service.model.probe.UpdateRequest;
import co.weldevia.service.model.probe.UserAuthRequest;
import co.weldevia.service.model.probe.UserAuthResponse;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ServiceHelper {
    /**
     * Concatenated with the signature returned by the signing call to form the third argument of
     * the media upload calls in setCheckinPhoto and uploadLog.
     */
    public static final String AWS_ACCESS_KEY_ID = "AWS YOUR_AWS_ACCESS_KEY_ID:";
    /**
     * Name of the preferences file the constructor opens through WeldeviaApplication.getPrefs;
     * every session getter and storeLoginResponse use that one file.
     */
    public static final String SHARED_PREFERENCE_KEY = "WeldeVia";
    public static final String S3_HOST_NAME = "media.storage.example";
    /**
     * Default media endpoint, used unless the system property weldevia.media.endpoint is set when
     * the singleton is built.
     */
    public static final String S3_MEDIA_SERVER = "https://" + S3_HOST_NAME;
    private static final String TAG = "ServiceHelper";
    /**
     * Preference keys written by storeLoginResponse and read by the getters below; renaming a key
     * makes values already saved under the old name unreadable, which looks like a logout.
     */
    private static final String WELDEVIA_TOKEN_KEY = "WeldeViaToken";
    private static final String WELDEVIA_EXPIRE_KEY = "WeldeViaExpire";
    private static final String WELDEVIA_REFRESH_KEY = "WeldeViaRefresh";
    private static final String USER_NAME = "UserName";
    private static final String USER_EMAIL = "UserEmail";
    private static final String USER_PHOTO = "USerPhoto";
    private static final String USER_ID = "UserId";
    private static final String DEBUG_MODE = "debug";
    private static final String AMAZON_S3 = "s3.amazonaws.com";

    /**
     * Static but assigned in the instance constructor; because instance is created in the static
     * initializer, it is set before any static getter can run. It has no initializer of its own,
     * so the constructor's value is not overwritten later.
     */
    private static SharedPreferences mPrefs;

    /**
     * Initialized before instance, so it exists while the constructor runs. No method here removes
     * entries, so a listener stays registered and referenced for the life of the class.
     */
    private static ArrayList<OnTokenChangeListener> tokenListeners = new ArrayList<OnTokenChangeListener>();
    /**
     * Eager creation means the first use of any static member builds both REST adapters and reads
     * preferences from WeldeviaApplication.
     */
    private static ServiceHelper instance = new ServiceHelper();

    /**
     * Proxy for the main API; the async methods take a Callback, while getUsers, addFriend,
     * removeFriend and traceSync return their result directly and block.
     */
    private WeldeviaService mService;
    /**
     * Proxy for the media host; used only for the signed image and log uploads.
     */
    private MediaService mMedia;


    /**
     * Private, so the only instance is the eager static one. Both endpoints can be overridden
     * through system properties before the class is first used, for example to point at a test
     * server.
     */
    private ServiceHelper() {
        mService = new RestAdapter.Builder() //
                .setEndpoint(System.getProperty("weldevia.api.endpoint", "https://api.service.example/api")) //
                .setLogLevel(RestAdapter.LogLevel.BASIC) //
                .build() //
                .create(WeldeviaService.class);

        mMedia = new RestAdapter.Builder() //
                .setEndpoint(System.getProperty("weldevia.media.endpoint", S3_MEDIA_SERVER)) //
                .setLogLevel(RestAdapter.LogLevel.BASIC) //
                .build() //
                .create(MediaService.class);
        // Requires WeldeviaApplication to already hand out preferences when ServiceHelper is first
        // touched; otherwise class initialization fails and every static method becomes unusable.
        mPrefs = WeldeviaApplication.getPrefs(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);


    }

    public static String getWeldeviaAccessToken() {


        // Returns null when no token is stored. For example, a stored "abc" becomes "OAuth abc".
        // The friend AsyncTasks check for null before calling; the callback-based methods pass the
        // value to the service even when it is null.
        String token = mPrefs.getString(WELDEVIA_TOKEN_KEY, null);
        return token != null ? "OAuth " + token : null;
    }

    public static String getWeldeviaRefreshKey() {


        // Returned without the "OAuth " prefix. If a login response has no refresh token,
        // storeLoginResponse leaves the old value in place, so this can return a refresh token
        // from an earlier session.
        return mPrefs.getString(WELDEVIA_REFRESH_KEY, null);
    }

    public static int getCurrentUserId() {

        // 0 means no user is stored; storeLoginResponse(null) writes 0.
        return mPrefs.getInt(USER_ID, 0);
    }

    public static boolean isInDebugMode() {

        // Taken from the login response; reset to false when the session is cleared.
        return mPrefs.getBoolean(DEBUG_MODE, false);
    }

    public static String getCurrentUserName() {

        // Returns "" both when nothing was stored and after the session is cleared; the email and
        // photo getters behave the same way.
        return mPrefs.getString(USER_NAME, "");
    }

    public static String getCurrentUserEmail() {

        return mPrefs.getString(USER_EMAIL, "");
    }

    public static String getCurrentUserPhoto() {

        return mPrefs.getString(USER_PHOTO, "");
    }

    public static void addTokenChangeListener(OnTokenChangeListener tokenListener) {
        // Null listeners are ignored, but duplicates are not, so a listener added twice is called
        // twice for each change.
        if (tokenListener != null) {
            tokenListeners.add(tokenListener);
        }
    }

    public static void invalidateToken() {
        // Clears every stored session field and notifies the listeners with a null token.
        instance.storeLoginResponse(null);
    }

    public static void facebookLogin(String token, final Callback<LoginResponse> callback) {
        // On success the session is stored and listeners are notified before the caller's callback
        // runs. On failure the stored session is cleared first, so a failed Facebook login also
        // logs out any user who was already logged in.
        instance.mService.facebookLogin(new FacebookLoginRequest(token),
                new Callback<LoginResponse>() {

                    @Override
                    public void success(LoginResponse response, Response httpResponse) {
                        instance.storeLoginResponse(response);
                        callback.success(response, httpResponse);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        instance.storeLoginResponse(null);
                        callback.failure(error);
                    }

                });
    }

    public static void login(String email, String password, final Callback<LoginResponse> callback) {
        // Same store-then-forward and clear-on-failure order as facebookLogin, using email and
        // password.
        instance.mService.login(new LoginRequest(email, password),
                new Callback<LoginResponse>() {

                    @Override
                    public void success(LoginResponse response, Response httpResponse) {
                        instance.storeLoginResponse(response);
                        callback.success(response, httpResponse);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        instance.storeLoginResponse(null);
                        callback.failure(error);
                    }

                });
    }

    public static void resetPassword(String email, final Callback<ResetPasswordResponse> callback) {
        // Sends no token, so it can be called while logged out; the callback is handed straight to
        // Retrofit.
        instance.mService.resetPassword(new ResetPasswordRequest(email), callback);
    }

    public static void refreshToken(String email, String token,
            final Callback<LoginResponse> callback) {
        // Uses the three-argument LoginRequest with the literal "refresh_token". Unlike login, a
        // failure leaves the stored session unchanged, so the caller decides whether to call
        // invalidateToken.
        instance.mService.login(new LoginRequest(email, token, "refresh_token"),
                new Callback<LoginResponse>() {

                    @Override
                    public void success(LoginResponse loginResponse, Response httpResponse) {
                        instance.storeLoginResponse(loginResponse);
                        callback.success(loginResponse, httpResponse);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }
                });
    }

    public static void signUp(String email, String password, String firstName, String lastName,
            String phone, final Callback<LoginResponse> callback) {
        // The response is passed on but not stored, so the user is still logged out after signing
        // up until one of the login methods succeeds.
        instance.mService.signUp(new SignUpRequest(email, password, firstName, lastName, phone),
                new Callback<LoginResponse>() {

                    @Override
                    public void success(LoginResponse response, Response httpResponse) {
                        callback.success(response, httpResponse);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }

                });
    }

    public static void getFriends(OnReceiveListener listener) {
        // Passes a null code; the other overload lets the caller choose a code that comes back
        // unchanged in onReceive, so results from several requests can be told apart.
        instance.mGetFriends(listener, null);
    }

    public static void getFriends(OnReceiveListener listener, Integer retCode) {
        instance.mGetFriends(listener, retCode);
    }

    public static void addLock(String owner_uid, String serial, OnReceiveListener listener) {
    }

    public static void addLock(String owner_uid, String serial, OnReceiveListener listener,
            Integer retCode) {
    }

    public static void addFriend(String friendUid, OnReceiveListener listener) {
        // friendUid is used as a Facebook user id: the task looks up the profile through the Graph
        // API before calling the server.
        instance.mAddFriend(friendUid, listener, null);
    }

    public static void addFriend(String friendUid, OnReceiveListener listener, Integer retCode) {
        instance.mAddFriend(friendUid, listener, retCode);
    }

    public static void addFriendByEmail(String firstName, String lastName, String email,
            final Callback<RegUsersResponse> callback) {
        // Adds a user by name and email directly on the server, with no Facebook lookup, unlike
        // addFriend.
        instance.mService.addFriendByEmail(ServiceHelper.getWeldeviaAccessToken(),
                new AddUserByEmailRequest(firstName, lastName, email), callback);
    }

    public static void setPassword(String password, String phone,
            Callback<Object> callback) {
        instance.mService.setPassword(ServiceHelper.getWeldeviaAccessToken(),
                new SetPasswordRequest(password, phone), callback);
    }

    public static void removeFriend(String friendUid, OnReceiveListener listener) {
        instance.mRemoveUsers(friendUid, listener, null);
    }

    public static void removeUser(String friendUid, OnReceiveListener listener, Integer retCode) {
        instance.mRemoveUsers(friendUid, listener, retCode);
    }

    public static void signImage(final Callback<SignUploadResponse> callback) {
        // Asks the API to sign an upload of type "image/jpeg"; the response's filename, date and
        // signature drive the media upload in setCheckinPhoto.
        instance.mService.signUpload(ServiceHelper.getWeldeviaAccessToken(),
                new SignUpload("image/jpeg"), callback);
    }

    public static void signLog(final Callback<SignUploadResponse> callback) {
        // Same as signImage but for "application/json"; used by uploadLog.
        instance.mService.signUpload(ServiceHelper.getWeldeviaAccessToken(),
                new SignUpload("application/json"), callback);
    }

    /**
     * Final step of the photo upload: it links the already uploaded filename to the session. The
     * public overload with a TypedFile is chosen by argument type, so passing a String filename
     * here skips the upload.
     */
    private static void setCheckinPhoto(final Integer sessionId, String filename,
            final Callback<Object> callback) {
        instance.mService.setCheckinPhoto(ServiceHelper.getWeldeviaAccessToken(),
                new CheckinPhoto(sessionId, filename), callback);
    }

    public static void getMyLocks(final Callback<LockResponse> callback) {
        instance.mService.getMyLocks(ServiceHelper.getWeldeviaAccessToken(), callback);
    }

    public static void getAssignedUserToMyLock(int lockId,
            final Callback<RegUsersResponse> callback) {
        // The lock id is sent as a string, and the user slot of LockRequest is null.
        instance.mService.getAssignedUserToMyLock(ServiceHelper.getWeldeviaAccessToken(),
                new LockRequest(null, lockId + ""), callback);
    }

    public static void checkin(CheckinCheckoutRequest checkinRequest,
            final Callback<CurrentSession> callback) {
        instance.mService.checkin(ServiceHelper.getWeldeviaAccessToken(), checkinRequest, callback);
    }

    public static void checkout(CheckinCheckoutRequest checkoutRequest,
            final Callback<CheckoutResponse> callback) {
        instance.mService.checkOut(ServiceHelper.getWeldeviaAccessToken(), checkoutRequest,
                callback);
    }

    public static void getUserLocks(String userUid, final Callback<LockResponse> callback) {
        instance.mService.getFriendConnectedLocks(ServiceHelper.getWeldeviaAccessToken(),
                new GetFriendLocksRequest(userUid), callback);
    }

    public static void getCurrentUserProfile(final Callback<RegUsersResponse.User> callback) {
        instance.mService.getCurrentUserProfile(ServiceHelper.getWeldeviaAccessToken(), callback);
    }

    public static void connectLock(int userId, int lockId, final Callback<Object> callback) {
        // The int ids are converted to strings for LockRequest; disconnectLock takes strings that
        // are already converted.
        instance.mService.connectLock(ServiceHelper.getWeldeviaAccessToken(),
                new LockRequest(String.valueOf(userId), String.valueOf(lockId)),
                callback);
    }

    public static void disconnectLock(String userId, String lockId, final Callback<Object> callback) {
        instance.mService.disconnectLock(ServiceHelper.getWeldeviaAccessToken(),
                new LockRequest(userId, lockId),
                callback);
    }


    public static void queryNearLocks(Location location, long distance, final Callback<LockResponse> callback) {
        // location and distance go into NearbyQueryLockRequest as given; the units of distance are
        // whatever the server expects.
        instance.mService.queryNearLocks(ServiceHelper.getWeldeviaAccessToken(),
                new NearbyQueryLockRequest(location, distance), callback);
    }

    public static void registerLockOwner(long lockId, String title, String combination, String challenge,
            Location location, final Callback<Object> callback) {
        // Uses the five-argument RegisterLockRequest, with location, unlike the update calls
        // below.
        instance.mService.registerLockOwner(ServiceHelper.getWeldeviaAccessToken(),
                new RegisterLockRequest(lockId, title, combination, challenge, location), callback);
    }



    public static void updateLock(long lockId, String name, String combo, boolean syncFlag, final Callback<Lock> callback) {
        // Uses the four-argument RegisterLockRequest (id, name, combination, flag) and returns the
        // updated Lock to the caller.
        instance.mService.updateLock(ServiceHelper.getWeldeviaAccessToken(),
                new RegisterLockRequest(lockId, name, combo, syncFlag), callback);
    }

    /**
     * update combination on server
     */
    public static void notifyLockCombinationSynced(long lockId, String combination, boolean syncFlag) {
        // The result is only logged and nothing is returned, so callers cannot learn whether the
        // sync flag reached the server. This uses the three-argument RegisterLockRequest, which
        // carries no name.
        instance.mService.updateLock(getWeldeviaAccessToken(),
                new RegisterLockRequest(lockId, combination, syncFlag),
                new Callback<Lock>() {
                    @Override
                    public void success(Lock lock, Response response) {
                        Log.d(TAG, "Lock combination sync updated");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.w(TAG, "Lock combination sync failed!");
                    }
                });
    }

    public static void unregisterLock(long lockId, final Callback<Object> callback) {
        // The numeric lock id is sent as a string inside UnregisterLockRequest.
        instance.mService.unregisterLock(ServiceHelper.getWeldeviaAccessToken(),
                new UnregisterLockRequest( String.valueOf(lockId)),
                callback);
    }

    public static void getPlan(int lockId, final Callback<LockResponse> callback) {
        // Sends AllPlansQueryRequest with the lock id and a fixed true, and the result arrives as
        // a LockResponse.
        instance.mService.queryAllPlans(ServiceHelper.getWeldeviaAccessToken(),
                new AllPlansQueryRequest(lockId, true), callback);
    }

    public static void subscribePlan(int planId, final Callback<Object> callback) {
        // Joins the plan by id; unsubscribePlan is its counterpart.
        instance.mService.subscribePlan(ServiceHelper.getWeldeviaAccessToken(),
                new JoinRequest(planId),  callback);
    }

    public static void registerCard(String cardToken, final Callback<Object> callback) {
        // The three card methods differ only in the request type that wraps the same card token
        // string.
        instance.mService.registerCard(ServiceHelper.getWeldeviaAccessToken(),
                new RegisterCardRequest(cardToken), callback);
    }

    public static void deleteCard(String cardToken, final Callback<Object> callback) {
        instance.mService.removeCard(ServiceHelper.getWeldeviaAccessToken(),
                new RemoveCardRequest(cardToken), callback);
    }

    public static void setDefaultCard(String cardToken, final Callback<Object> callback) {
        instance.mService.setDefaultCard(ServiceHelper.getWeldeviaAccessToken(),
                new DefaultCardRequest(cardToken), callback);
    }

    public static void sendUsageStatics(String phoneMake, String phoneModel, int osVersion, String location,
            final Callback<Object> callback) {
        // osVersion is sent as its decimal string, for example 21 becomes "21".
        instance.mService.sendUsageStatics(ServiceHelper.getWeldeviaAccessToken(),
                new UsageStatics(phoneMake, phoneModel, String.valueOf(osVersion), location), callback);
    }

    public static void getCards( final Callback<CardResponse> callback) {
        instance.mService.getCards(
                ServiceHelper.getWeldeviaAccessToken(), callback);
    }

    public static void getNearbyStations(long distance, Location location, final Callback<StationResponse> callback) {
        // The arguments are (distance, location), the reverse order of queryNearLocks, so swapped
        // calls still compile only when the types line up.
        instance.mService.getNearbyStations(ServiceHelper.getWeldeviaAccessToken(),
                new StationRequest(distance, location), callback);
    }

    public static void trace(Location loc, Callback<Object> callback) {
        // Asynchronous; traceSync sends the same kind of request but blocks.
        instance.mService.trace(ServiceHelper.getWeldeviaAccessToken(),
                new TraceRequest(loc), callback);
    }

    public static Object traceSync(TraceRequest trace, long timestamp) {
        // Blocks until the server answers, so it must run off the main thread, where Android
        // rejects network calls.
        return instance.mService.traceSync(ServiceHelper.getWeldeviaAccessToken(), trace);
    }

    public static void getMyRide(Callback<MyRideResponse> callback) {
        instance.mService.getMyRide(ServiceHelper.getWeldeviaAccessToken(), callback);
    }

    public static void getMyPlans(Callback<MyPlanResponse> callback) {
        // Always requests with the fixed array of the six values 0 through 5.
        instance.mService.getMyPlans(ServiceHelper.getWeldeviaAccessToken(), new MyPlanRequest(new int[]{0, 1, 2, 3, 4, 5}), callback);
    }

    public static void getLock(Integer lockId, Callback<LockResponse> callback) {
        // The lock id is wrapped in IdQuery, while getStationsBikes passes station_id to the
        // service as it is.
        instance.mService.getLock(ServiceHelper.getWeldeviaAccessToken(), new IdQuery(lockId), callback);
    }

    public static void getStationsBikes(Integer station_id, Callback<ListResponse<Lock>> callback) {
        instance.mService.getStationsBikes(ServiceHelper.getWeldeviaAccessToken(), station_id, callback);
    }

    public static void unsubscribePlan(Integer planId, Callback<Object> callback) {
        instance.mService.unsubscribePlan(ServiceHelper.getWeldeviaAccessToken(), new PlanIdQuery(planId) , callback);
    }

    public static void getProbeInfo(final String serialNumber, final Callback<ProbeResponse> callback) {
        Log.d("ServiceHelper API", "getProbeInfo");
        // Unlike most methods here, this one tolerates a null callback, so a caller can send the
        // request without listening for the result.
        instance.mService.getProbeInfo(ServiceHelper.getWeldeviaAccessToken(), new ProbeRequest(serialNumber), new Callback<ProbeResponse>() {
            @Override
            public void success(ProbeResponse probe, Response response) {
                // Copies the requested serial number into the response, so the callback can match
                // the result to its lock without tracking the request.
                probe.serialNumber = serialNumber;
                if (callback!= null) {
                    callback.success(probe, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback!= null) {
                    callback.failure(error);
                }
            }
        });
    }

    public static void setCheckinPhoto(final Integer sessionId, final TypedFile image,final Callback<Object> callback  ) {
        // Runs three steps in order: sign, upload the image to the media host, then link the
        // filename to the session. A failure at any step ends the chain in callback.failure, and
        // callback must not be null.
        signImage(new Callback<SignUploadResponse>() {
            @Override
            public void success(final SignUploadResponse signUploadResponse, Response response) {
                // The upload must use the filename and date from the same signing response as the
                // signature, or the signed value will not match the request.
                instance.mMedia.uploadImage(signUploadResponse.filename, signUploadResponse.date,AWS_ACCESS_KEY_ID + signUploadResponse.signature,
                        image, new Callback<Object>() {
                            @Override
                            public void success(Object o, Response response) {
                                // Resolves to the private String overload, which is the last step;
                                // its result goes straight to the caller's callback.
                                setCheckinPhoto(sessionId, signUploadResponse.filename, callback);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                callback.failure(error);
                            }
                        });
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public static void getUserAuth(String serialNumber, String challenge, Location location, final Callback<UserAuthResponse> callback) {
        // Sends the serial number, challenge and location together and returns the server's
        // UserAuthResponse.
        instance.mService.authLockUser(ServiceHelper.getWeldeviaAccessToken(), new UserAuthRequest(serialNumber, challenge, location), callback);
    }

    public static void getLockAuth(Long lockId, String challenge, Location location, final Callback<Object> callback) {
        // Like getUserAuth but keyed by the numeric lock id, and the result is untyped.
        instance.mService.authLock(ServiceHelper.getWeldeviaAccessToken(), new LockAuthRequest(lockId, challenge, location), callback);
    }

    public static void updateLockState(Long lockId, int state, Location location, final Callback<Object> callback) {
        // Sends the new state code together with the lock id and location.
        instance.mService.updateLockState(ServiceHelper.getWeldeviaAccessToken(), new UpdateRequest(lockId, state, location), callback);
    }
    public static void getOwnersLocks(final Callback<OwnersLocks> callback) {
        // Takes no request body; only the token identifies the owner.
        instance.mService.getOwnersLocks(getWeldeviaAccessToken(), callback);
    }

    public static void getVerifiedEmails(Callback<EmailResponse> callback) {
        instance.mService.getVerifiedEmails(getWeldeviaAccessToken(), callback);
    }

    public static void addEmail(String email, Callback<Object> callback) {
        // Despite the method name, this calls requestVerifyEmail; removeEmail sends the same
        // EmailRequest to remove the address.
        instance.mService.requestVerifyEmail(getWeldeviaAccessToken(), new EmailRequest(email), callback);
    }

    public static void checkAppVersion(final Callback<AppVersionResponse> callback) {
        // Reports a literal version string rather than reading the installed package version.
        instance.mService.checkAppVersion(getWeldeviaAccessToken(), new AppVersionRequest("1.4.5"), callback);
    }

    public static void getInvitation(String invitation, Callback<Object> callback) {
        instance.mService.getInvitation(getWeldeviaAccessToken(), new InvitationRequest(invitation), callback);
    }

    public static void requestVerification(String email, Callback<Object> callback) {
        instance.mService.requestVerification(getWeldeviaAccessToken(), new RequestVerificationRequest(email), callback);
    }

    public static void resendConfirmationEmail(String email, Callback<Object> callback) {
        // Sends no token, so it works before the user has logged in.
        instance.mService.resendConfirmationEmail( new RequestVerificationRequest(email), callback);
    }

    public static void rate(int sessionId, int starCount, Callback<Object> callback) {
        // The rating is tied to a session id; starCount is passed as given.
        instance.mService.rate(getWeldeviaAccessToken(), new RateRequest(sessionId, starCount), callback);
    }

    public static void reportBySessionId(Integer sessionId, Integer lockId, String body, String title, Callback<Object> callback) {
        // The branch depends only on lockId: with lockId 7 the report goes by lock and sessionId
        // is dropped, and with lockId null it goes by sessionId.
        if (lockId == null) {
            instance.mService.report(getWeldeviaAccessToken(), new ReportRequest(sessionId, body, title), callback);
        } else {
            instance.mService.report(getWeldeviaAccessToken(), new ReportRequestByLockId(lockId, body, title), callback);
        }
    }

    public static void removeEmail(String email, Callback<Object> callback) {
        instance.mService.removeEmail(getWeldeviaAccessToken(), new EmailRequest(email), callback);
    }

    public static void checkFirmwareVersion(String current, Callback<FirmwareVersionResponse> callback) {
        // current is the firmware version the caller already has; the server's answer comes back
        // in FirmwareVersionResponse.
        instance.mService.checkFirmwareVersion(getWeldeviaAccessToken(), new FirmwareVersionRequest(current), callback);
    }

    // Private Part

    private boolean storeLoginResponse(LoginResponse response) {
        // Returns true only when a response was stored. The callers shown here ignore the value
        // and rely on the preferences and listeners instead.
        boolean stored = false;

        SharedPreferences.Editor edit = mPrefs.edit();

        if (response != null) {
            edit.putInt(USER_ID, response.getUserId());
            edit.putString(USER_NAME, response.getUserName());
            edit.putString(USER_EMAIL, response.getUserEmail());
            edit.putString(USER_PHOTO, response.getUserPhoto());
            edit.putString(WELDEVIA_TOKEN_KEY, response.getAccessToken());
            edit.putInt(WELDEVIA_EXPIRE_KEY, response.getExpiration());
            edit.putBoolean(DEBUG_MODE, response.isDebugMode());
            // A missing refresh token is only logged, and the previously stored refresh token is
            // kept.
            if (response.getRefreshToken() != null) {
                edit.putString(WELDEVIA_REFRESH_KEY, response.getRefreshToken());
            } else {
                Log.e(TAG, "Refresh token is null");
            }
            stored = true;
        } else {
            // Clearing writes empty values rather than removing the whole file, so the getters
            // return 0, "", null and false afterwards.
            edit.putInt(USER_ID, 0);
            edit.putString(USER_NAME, "");
            edit.putString(USER_EMAIL, "");
            edit.putString(USER_PHOTO, "");
            // SharedPreferences.Editor treats putString with null like remove, so
            // getWeldeviaAccessToken then returns null.
            edit.putString(WELDEVIA_TOKEN_KEY, null);
            edit.putInt(WELDEVIA_EXPIRE_KEY, 0);
            edit.putString(WELDEVIA_REFRESH_KEY, null);
            edit.putBoolean(DEBUG_MODE, false);
        }
        // commit writes synchronously, so the value is saved before the listeners below run.
        edit.commit();

        // Read back through the getter, so listeners get the "OAuth "-prefixed value or null, the
        // same form the API calls use.
        String token = getWeldeviaAccessToken();

        // Listeners run on the thread that called storeLoginResponse, before the login callback
        // that triggered it.
        for (OnTokenChangeListener l : tokenListeners) {
            if (l != null)
                l.onChange(token);
        }

        return stored;
    }


    public static void uploadLog(final TypedFile logFile, final Callback<Object> callback) {
        // Same sign, upload and register chain as setCheckinPhoto, but for a JSON log file, and
        // the last step is injectLogs tagged "Android".
        signLog(new Callback<SignUploadResponse>() {
            @Override
            public void success(final SignUploadResponse signUploadResponse, Response response) {
                instance.mMedia.uploadLog(signUploadResponse.filename, signUploadResponse.date,AWS_ACCESS_KEY_ID + signUploadResponse.signature,
                        logFile, new Callback<Object>() {
                            @Override
                            public void success(Object o, Response response) {
                                injectLogs(signUploadResponse.filename, "Android", callback);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                callback.failure(error);
                            }
                        });
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public static void injectLogs(String filename, String os, Callback<Object> callback) {
        // Registers a file already uploaded to the media host under filename; os labels the source
        // platform.
        instance.mService.injectLogs(getWeldeviaAccessToken(), new InjectLogRequest(filename, os), callback);
    }

    private void mGetFriends(OnReceiveListener listener, Integer retCode) {

        // Creates a new task on each call because an AsyncTask instance can only be executed once.
        // Params are [listener, retCode]; the tasks read the listener and code from the last two
        // positions, so that order must stay.
        new WeldeviaGetUsersTask().execute(listener, retCode);
    }

    private void mAddFriend(String friendFbUid, OnReceiveListener listener, Integer retCode) {

        // Params are [uid, listener, retCode]; the uid must be first because the task reads it
        // from position 0.
        new WeldeviaAddFriendTask().execute(friendFbUid, listener, retCode);
    }

    private void mRemoveUsers(String friendUid, OnReceiveListener listener, Integer retCode) {

        new WeldeviaRemoveUserTask().execute(friendUid, listener, retCode);
    }


    /**
     * code is the caller's retCode passed back unchanged; result and error are both null when the
     * task skips the call.
     */
    public interface OnReceiveListener {
        public void onReceive(Object result, Exception error, Integer code);
    }

    /**
     * Receives the token in "OAuth <token>" form, or null after the session is cleared.
     */
    public interface OnTokenChangeListener {
        public void onChange(String tokenValue);
    }

    // Async Tasks
    public class WeldeviaGetUsersTask extends AsyncTask<Object, Object, Object[]> {

        /**
         * Runs on a background thread and calls the blocking getUsers. Only exceptions cause a
         * retry; a missing token creates an error object without retrying.
         */
        @Override
        protected Object[] doInBackground(Object... params) {
            Object[] objects = null;
            boolean errorHappend = false;
            int errorCount = 0;
            // Retries right away with no delay. If attempts 1 and 2 throw and attempt 3 succeeds,
            // errorCount is 2 and objects holds the response from attempt 3.
            do {
                errorHappend = false;
                Exception error = null;
                RegUsersResponse responce = null;
                try {
                    if (params != null) {

                        String weldeviaToken = getWeldeviaAccessToken();

                        if (weldeviaToken != null) {
                            // Synchronous call; an exception thrown here moves to the catch block
                            // and counts as a failed attempt.
                            responce = mService.getUsers(weldeviaToken);
                        } else {
                            error = new Exception("weldevia token is null, do you logged in first?!");
                            Log.e("SH.GetUsersTask", error.getMessage());
                        }
                    } else {
                        Log.e("SH.weldeviaLoginTask", "np params or access token is null");
                    }

                    // Result layout is [response, error, listener, code]; onPostExecute depends on
                    // this order.
                    objects = new Object[]{
                            responce, error, params[params.length - 2], params[params.length - 1]
                    };

                } catch (Exception retroError) {
                    errorCount++;
                    errorHappend = true;
                    Log.e("Connection",
                            "Can't connect in " + String.valueOf(errorCount) + "th attempt");
                    Log.e("Exception", retroError.toString());
                    if (retroError.getMessage() != null) {
                        Log.e("Exception body", retroError.getMessage());
                    }

                    // Only the tenth failure fills objects with the exception. At that point
                    // errorCount is 10, so the loop condition is false and the loop ends.
                    if (errorCount >= 10) {
                        objects = new Object[]{
                                null, retroError, params[params.length - 2],
                                params[params.length - 1]
                        };
                    }

                }

            } while (errorHappend && errorCount < 10);

            return objects;
        }

        @Override
        protected void onPostExecute(Object[] result) {

            // Runs on the UI thread; the listener and code come from the positions that
            // doInBackground copied from params.
            OnReceiveListener listener = (OnReceiveListener) result[result.length - 2];
            if (listener != null) {
                listener.onReceive(result[0], (Exception) result[1], (Integer) result[result.length - 1]);
            }
            super.onPostExecute(result);
        }
    }

    public class WeldeviaAddFriendTask extends AsyncTask<Object, Object, Object[]> {

        /**
         * Same retry rule and result layout as WeldeviaGetUsersTask; params are [friend uid,
         * listener, retCode].
         */
        @Override
        protected Object[] doInBackground(Object... params) {

            Object[] objects = null;
            RegUsersResponse responce = null;

            boolean errorHappend = false;
            int errorCount = 0;
            do {
                errorHappend = false;
                Exception error = null;

                try {
                    if (params != null && params[0] != null) {
                        // The uid is both the Facebook Graph path for the profile lookup and the
                        // id sent to the server.
                        String fb_uid = (String) params[0];

                        String weldeviaToken = getWeldeviaAccessToken();
                        // executeAndWait blocks the background thread and uses the active Facebook
                        // session, so the user must also be logged in to Facebook.
                        Request request = new Request(Session.getActiveSession(), fb_uid, null,
                                                             HttpMethod.GET, null);

                        com.facebook.Response resp = request.executeAndWait();
                        // Any exception here or while reading the profile counts as a failed
                        // attempt, and the next attempt repeats the Graph request as well.
                        GraphUser user = resp.getGraphObjectAs(GraphUser.class);

                        if (weldeviaToken != null) {
                            Log.e("User Id", user.getId());
                            Log.e("User Fname", user.getFirstName());
                            Log.e("User Lname", user.getLastName());
                            // First and last names come from the Facebook profile, and the photo
                            // slot is sent empty.
                            responce = mService.addFriend(weldeviaToken,
                                    new AddUserRequest(fb_uid, user.getFirstName(),
                                            user.getLastName(), ""));
                        } else {
                            error = new Exception(
                                    "weldevia token is null, do you logged in first?!");
                            Log.e("SH.GetUsersTask", error.getMessage());
                        }

                    } else {
                        Log.e("SH.weldeviaLoginTask", "np params or access token is null");
                    }

                    // The same four-slot layout as the other tasks. When the token is null, the
                    // response slot stays null and the error slot holds the exception.
                    objects = new Object[]{
                            responce, error, params[params.length - 2], params[params.length - 1]
                    };

                } catch (Exception retroError) {
                    errorCount++;
                    errorHappend = true;
                    Log.e("Connection",
                            "Can't connect in " + String.valueOf(errorCount) + "th attempt");
                    if (retroError.getMessage() != null) {
                        Log.e("Exception body", retroError.getMessage());
                    }

                    if (errorCount >= 10) {
                        objects = new Object[]{
                                null, retroError, params[params.length - 2],
                                params[params.length - 1]
                        };
                    }

                }

            } while (errorHappend && errorCount < 10);

            return objects;
        }

        @Override
        protected void onPostExecute(Object[] result) {

            OnReceiveListener listener = (OnReceiveListener) result[result.length - 2];
            if (listener != null) {
                listener.onReceive(result[0], (Exception) result[1], (Integer) result[result.length - 1]);
            }
            super.onPostExecute(result);
        }
    }

    public class WeldeviaRemoveUserTask extends AsyncTask<Object, Object, Object[]> {

        /**
         * Same retry rule and result layout as WeldeviaGetUsersTask; params are [user uid,
         * listener, retCode]. The server response is passed on as a plain Object.
         */
        @Override
        protected Object[] doInBackground(Object... params) {

            int errorCount = 0;
            boolean errorHappend = false;
            Object result = null;
            Object[] objects = null;
            do {
                errorHappend = false;
                Exception error = null;

                try {
                    if (params != null && params[0] != null) {
                        // The uid is wrapped in RemoveUser, and the server reply is kept untyped.
                        String uid = (String) params[0];
                        String weldeviaToken = getWeldeviaAccessToken();

                        if (weldeviaToken != null) {
                            // Blocking call; an exception thrown here triggers the shared retry
                            // rule of up to 10 attempts.
                            result = mService.removeFriend(weldeviaToken, new RemoveUser(uid));
                        } else {
                            error = new Exception(
                                    "weldevia token is null, do you logged in first?!");
                            Log.e("SH.RemoveTask", error.getMessage());
                        }
                    } else {
                        Log.e("SH.removeTask", "np params or access token is null");
                    }

                    objects = new Object[]{
                            result, error, params[params.length - 2], params[params.length - 1]
                    };

                } catch (Exception retroError) {
                    errorCount++;
                    errorHappend = true;
                    Log.e("Connection",
                            "Can't connect in " + String.valueOf(errorCount) + "th attempt");
                    // Uses the exception's class name as the log tag, so different failure types
                    // show up separately in the log.
                    Log.e(retroError.getClass().getName(), retroError.toString());
                    if (retroError.getMessage() != null) {
                        Log.e("Exception body", retroError.getMessage());
                    }

                    // After the tenth failure the exception takes the result slot's place as the
                    // error, and the listener receives a null result.
                    if (errorCount >= 10) {
                        objects = new Object[]{
                                null, retroError, params[params.length - 2],
                                params[params.length - 1]
                        };
                    }

                }

            } while (errorHappend && errorCount < 10);

            return objects;
        }

        @Override
        protected void onPostExecute(Object[] result) {

            // The listener is read from the second-to-last slot and the code from the last slot,
            // matching the order in which mRemoveUsers passed them.
            OnReceiveListener listener = (OnReceiveListener) result[result.length - 2];
            if (listener != null) {
                listener.onReceive(result[0], (Exception) result[1], (Integer) result[result.length - 1]);
            }
            super.onPostExecute(result);
        }
    }
}
