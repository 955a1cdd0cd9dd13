/*
 * Declares the app's REST API as a Retrofit 1 interface: a RestAdapter turns each annotated method
 * into an HTTP request, taking the path, fixed headers and query from the annotations and
 * serializing the @Body object through its converter. Methods ending in a Callback run
 * asynchronously and deliver the parsed response or an error to it. The four that return a value
 * instead block the calling thread until the reply arrives. Most calls carry the caller's token in
 * the Authorization header.
 */
package co.weldevia.service;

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

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface WeldeviaService {

    /**
     * Takes no token, like signUp, facebookLogin, resendConfirmationEmail and resetPassword.
     */
    @Headers("content-type: application/json")
    @POST("/login/")
    void login(@retrofit.http.Body LoginRequest loginObject, Callback<LoginResponse> loginResponseCallback);

    /**
     * Replies with LoginResponse, the same type as login and facebookLogin, so all three sign-in
     * paths can share one response handler.
     */
    @Headers("content-type: application/json")
    @POST("/signup/")
    void signUp(@retrofit.http.Body SignUpRequest signUpObject, Callback<LoginResponse> loginResponseCallback);

    /**
     * Unlike signUp, this call needs the token. The reply is not mapped to a model type.
     */
    @Headers("content-type: application/json")
    @POST("/user/set_password_and_phone/")
    void setPassword(@Header("Authorization") final String token, @retrofit.http.Body SetPasswordRequest setPasswordObject, Callback<Object> objectCallback);

    @Headers("content-type: application/json")
    @POST("/facebook_login/")
    void facebookLogin(@retrofit.http.Body FacebookLoginRequest socialLoginObject, Callback<LoginResponse> loginResponseCallback);

    /**
     * The parsed SignUploadResponse arrives in signUploadCallback.
     */
    @Headers("content-type: application/json")
    @POST("/user/sign_upload/")
    void signUpload(@Header("Authorization") final String token, @retrofit.http.Body SignUpload signUpload, Callback<SignUploadResponse> signUploadCallback);

    @Headers("content-type: application/json")
    @POST("/user/inject_logs/")
    void injectLogs(@Header("Authorization") final String token, @retrofit.http.Body InjectLogRequest injectLogRequest, Callback<Object> objectCallback);

    /**
     * Posts the ProbeRequest and parses the reply as a ProbeResponse.
     */
    @Headers("content-type: application/json")
    @POST("/usage_session/probe/")
    void getProbeInfo(@Header("Authorization") final String token, @retrofit.http.Body ProbeRequest request, Callback<ProbeResponse> callback);

    /**
     * /lock/query/?limit=0 is shared by getLock, getStationsBikes, queryAllPlans and
     * queryNearLocks. Only the body (here an IdQuery), any extra query parameters and the reply
     * type set them apart.
     */
    @Headers("content-type: application/json")
    @POST("/lock/query/?limit=0")
    void getLock(@Header("Authorization") final String authenticationToken, @retrofit.http.Body IdQuery idQuery, Callback<LockResponse> lockResponseCallback);

    @Headers("content-type: application/json")
    @POST("/lock/query/?limit=0")
    void getStationsBikes(@Header("Authorization") final String authenticationToken, @Query("station") int stationId, Callback<ListResponse<Lock>> lockList);

    /**
     * connectLock and disconnectLock send the same LockRequest and differ only in path.
     */
    @Headers("content-type: application/json")
    @POST("/lock/connect/")
    void connectLock(@Header("Authorization") final String authenticationToken, @retrofit.http.Body LockRequest requestObject, Callback<Object> voidCallback);

    /**
     * Check In
     */
    @Headers("content-type: application/json")
    @POST("/usage_session/checkin/")
    void checkin(
            @Header("Authorization") final String authenticationToken,
            @retrofit.http.Body CheckinCheckoutRequest requestObject,
            Callback<CurrentSession> currentSessionCallback);


    /**
     * Check Out
     */
    @Headers("content-type: application/json")
    @POST("/usage_session/checkout/")
    void checkOut(
            @Header("Authorization") final String authenticationToken,
            @retrofit.http.Body CheckinCheckoutRequest requestObject,
            Callback<CheckoutResponse> checkOutResponse);

    /**
     * The reply is not mapped to a model type, so the callback conveys little beyond success or
     * failure.
     */
    @Headers("content-type: application/json")
    @POST("/usage_session/rate/")
    void rate(
            @Header("Authorization") final String authenticationToken,
            @retrofit.http.Body RateRequest requestObject,
            Callback<Object> voidCallback);


    @Headers("content-type: application/json")
    @POST("/lock/disconnect/")
    void disconnectLock(@Header("Authorization") final String authenticationToken, @retrofit.http.Body LockRequest requestObject, Callback<Object> voidCallback);

    @POST("/user/locks/?limit=0")
    @Headers("content-type: application/json")
    void getFriendConnectedLocks(@Header("Authorization") final String authenticationToken, @retrofit.http.Body GetFriendLocksRequest getFriendLocksRequest, Callback<LockResponse> objectCallback);

    /**
     * Asynchronous counterpart of traceSync: same path and body, with the result handed to the
     * callback.
     */
    @Headers("content-type: application/json")
    @POST("/usage_session/trace/")
    void trace(@Header("Authorization") final String authenticationToken, @retrofit.http.Body TraceRequest traceRequest, Callback<Object> objectCallback);

    /**
     * Blocks the calling thread until the server answers. On Android it therefore cannot run on
     * the main thread. In Retrofit 1 a failure surfaces as a thrown RetrofitError, not a callback.
     */
    @Headers("content-type: application/json")
    @POST("/usage_session/trace/")
    Object traceSync(@Header("Authorization") final String authenticationToken, @retrofit.http.Body TraceRequest traceRequest);

    /**
     * Synchronous like traceSync. Returns the friend list directly as a RegUsersResponse.
     */
    @GET("/user/friends/?limit=0")
    @Headers("content-type: application/json")
    RegUsersResponse getUsers(@Header("Authorization") final String authenticationToken);

    /**
     * Both addFriendByEmail and addFriend post to /user/add_friend/. This one is asynchronous and
     * takes an AddUserByEmailRequest. addFriend blocks, sends an AddUserRequest and also appends
     * limit=0.
     */
    @Headers("content-type: application/json")
    @POST("/user/add_friend/")
    void addFriendByEmail(@Header("Authorization") final String authenticationToken, @retrofit.http.Body AddUserByEmailRequest addFriendRequest, Callback<RegUsersResponse> objectCallback);

    @Headers("content-type: application/json")
    @POST("/user/add_friend/?limit=0")
    RegUsersResponse addFriend(@Header("Authorization") final String authenticationToken, @retrofit.http.Body AddUserRequest addFriendRequest);

    @Headers("content-type: application/json")
    @POST("/user/remove_friend/")
    Object removeFriend(@Header("Authorization") final String authenticationToken,@Body RemoveUser removeUser);

    /**
     * UpdateRequest comes from the probe model package, as do ProbeRequest and the two auth
     * requests.
     */
    @Headers("content-type: application/json")
    @POST("/usage_session/update_state/")
    void updateLockState(@Header("Authorization") final String authenticationToken, @Body UpdateRequest updateRequest, Callback<Object> objectCallback);

    @Headers("content-type: application/json")
    @POST("/plan/get_invitation/")
    void getInvitation(@Header("Authorization") final String authenticationToken, @Body InvitationRequest invitationRequest, Callback<Object> listCallback);

    /**
     * unsubscribePlan identifies the plan with a PlanIdQuery, while subscribePlan sends a
     * JoinRequest.
     */
    @Headers("content-type: application/json")
    @POST("/plan/cancel_subscription/")
    void unsubscribePlan(@Header("Authorization") final String authenticationToken, @Body PlanIdQuery requestObject, Callback<Object> voidCallback);

    @Headers("content-type: application/json")
    @POST("/plan/request_subscription/")
    void subscribePlan(@Header("Authorization") final String authenticationToken, @Body JoinRequest selectPlanRequest, Callback<Object> voidCallback);

    /**
     * Sends the same LockRequest as connectLock but parses the reply as a RegUsersResponse.
     */
    @Headers("content-type: application/json")
    @POST("/lock/users/")
    void getAssignedUserToMyLock(@Header("Authorization") final String authenticationToken, @Body LockRequest lockRequest, Callback<RegUsersResponse> listCallback);

    /**
     * The active=true filter is fixed in the path and cannot be changed per call.
     */
    @GET("/usage_session/?active=true")
    @Headers("content-type: application/json")
    void getMyRide(@Header("Authorization") final String authenticationToken, Callback<MyRideResponse> myRideResponse);

    /**
     * getMyPlans and getPlan share /plan/query/?limit=0 and MyPlanResponse. Only the body type
     * differs: MyPlanRequest here, IdQuery in getPlan.
     */
    @Headers("content-type: application/json")
    @POST("/plan/query/?limit=0")
    void getMyPlans(@Header("Authorization") final String authenticationToken, @Body MyPlanRequest myPlanRequest, Callback<MyPlanResponse> objectCallback);

    @Headers("content-type: application/json")
    @POST("/plan/query/?limit=0")
    void getPlan(@Header("Authorization") final String authenticationToken, @Body IdQuery idQuery, Callback<MyPlanResponse> objectCallback);

    /**
     * registerLockOwner and updateLock send the same RegisterLockRequest to different paths. Only
     * updateLock parses its reply, as a single Lock.
     */
    @Headers("content-type: application/json")
    @POST("/usage_session/register/")
    void registerLockOwner(@Header("Authorization") final String authenticationToken, @Body RegisterLockRequest lockRequest, Callback<Object> objectCallback);

    @Headers("content-type: application/json")
    @POST("/lock/update_information/")
    void updateLock(@Header("Authorization") final String authenticationToken, @Body RegisterLockRequest lockRequest, Callback<Lock> objectCallback);

    @Headers("content-type: application/json")
    @POST("/lock/unregister/")
    void unregisterLock(@Header("Authorization") final String authenticationToken, @Body UnregisterLockRequest requestLock, Callback<Object> objectCallback);

    /**
     * A GET with no body; the reply is parsed as LockResponse.
     */
    @GET("/lock/my_locks/?limit=0")
    @Headers("content-type: application/json")
    void getMyLocks(@Header("Authorization") final String authenticationToken, Callback<LockResponse> locksCallback);

    @Headers("content-type: application/json")
    @POST("/usage_session/set_checkin_photo/")
    void setCheckinPhoto(@Header("Authorization") final String authenticationToken, @Body CheckinPhoto checkinPhoto, Callback<Object> voidCallback);

    /**
     * The StationRequest body is posted and the reply is parsed as StationResponse.
     */
    @Headers("content-type: application/json")
    @POST("/station/query/?limit=0")
    void getNearbyStations(@Header("Authorization") final String authenticationToken, @Body StationRequest stationRequest, Callback<StationResponse> stationsCallback);

    /**
     * The cache_dictionary reply is parsed as OwnersLocks.
     */
    @GET("/usage_session/cache_dictionary/")
    @Headers("content-type: application/json")
    void getOwnersLocks(@Header("Authorization") final String authenticationToken, Callback<OwnersLocks> locksCallback);

    /**
     * Posts to the lock query endpoint and expects a LockResponse, not a plan type.
     */
    @Headers("content-type: application/json")
    @POST("/lock/query/?limit=0")
    void queryAllPlans(@Header("Authorization") final String authenticationToken, @Body AllPlansQueryRequest query, Callback<LockResponse> objectCallback);

    /**
     * Adds station__isnull=true after limit=0. The URL therefore differs from the other lock
     * queries, as does the NearbyQueryLockRequest body.
     */
    @Headers("content-type: application/json")
    @POST("/lock/query/?limit=0&station__isnull=true")
    void queryNearLocks(@Header("Authorization") final String authenticationToken, @Body NearbyQueryLockRequest query, Callback<LockResponse> objectCallback);

    /**
     * authLockUser parses a UserAuthResponse; authLock leaves its reply as an untyped Object.
     */
    @Headers("content-type: application/json")
    @POST("/usage_session/user_auth/")
    void authLockUser(@Header("Authorization") final String authenticationToken, @Body UserAuthRequest userAuthRequest, Callback<UserAuthResponse> objectCallback);

    @Headers("content-type: application/json")
    @POST("/usage_session/lock_auth/")
    void authLock(@Header("Authorization") final String authenticationToken, @Body LockAuthRequest lockAuthRequest, Callback<Object> errorCallback);

    /**
     * requestVerification and requestVerifyEmail share this path but send different bodies:
     * RequestVerificationRequest here, EmailRequest there.
     */
    @Headers("content-type: application/json")
    @POST("/user/request_verification/")
    void requestVerification(@Header("Authorization") final String authenticationToken, @Body RequestVerificationRequest requestVerification,Callback<Object> emptyCallback);

    @Headers("content-type: application/json")
    @POST("/user/request_verification/")
    void requestVerifyEmail(@Header("Authorization") final String authenticationToken, @Body EmailRequest requestVerification,Callback<Object> emptyCallback);

    /**
     * Sends the same RequestVerificationRequest type without a token, to /request_verification/
     * rather than /user/request_verification/.
     */
    @Headers("content-type: application/json")
    @POST("/request_verification/")
    void resendConfirmationEmail(@Body RequestVerificationRequest requestVerification,Callback<Object> emptyCallback);

    /**
     * Takes no token, and the reply is parsed as ResetPasswordResponse.
     */
    @Headers("content-type: application/json")
    @POST("/send_recovery_password/")
    void resetPassword(@Body ResetPasswordRequest resetPasswordRequest, Callback<ResetPasswordResponse> callback);

    /**
     * checkFirmwareVersion and checkAppVersion share /version/check_version/. The request body
     * type tells them apart, and each maps the reply to its own response type.
     */
    @Headers("content-type: application/json")
    @POST("/version/check_version/")
    void checkFirmwareVersion(@Header("Authorization") final String authenticationToken, @Body final FirmwareVersionRequest firmwareVersionRequest,Callback<FirmwareVersionResponse> firmwareVersionResponse);


    @Headers("content-type: application/json")
    @POST("/version/check_version/")
    void checkAppVersion(@Header("Authorization") final String authenticationToken, @Body final AppVersionRequest appVersionRequest,Callback<AppVersionResponse> appVersionCallback);

    @Headers("content-type: application/json")
    @POST("/user/usage_statistics/")
    void sendUsageStatics(@Header("Authorization") final String authenticationToken, @Body final UsageStatics usageStatics,Callback<Object> voidObjectCallback);

    /**
     * A GET with the fixed limit=0 query; the reply is parsed as CardResponse.
     */
    @GET("/user/cards/?limit=0")
    @Headers("content-type: application/json")
    void getCards(@Header("Authorization") final String authenticationToken,Callback<CardResponse> voidObjectCallback);

    /**
     * registerCard, removeCard and setDefaultCard each post their own request type and leave the
     * reply unparsed.
     */
    @Headers("content-type: application/json")
    @POST("/user/register_card/")
    void registerCard(@Header("Authorization") final String authenticationToken,@retrofit.http.Body RegisterCardRequest object,Callback<Object> callback);

    @Headers("content-type: application/json")
    @POST("/user/remove_card/")
    void removeCard(@Header("Authorization") final String authenticationToken,@retrofit.http.Body RemoveCardRequest object,Callback<Object> callback);

    @Headers("content-type: application/json")
    @POST("/user/set_default_card/")
    void setDefaultCard(@Header("Authorization") final String authenticationToken,@retrofit.http.Body DefaultCardRequest object,Callback<Object> callback);

    /**
     * The body is typed as Object, so any object is accepted and serialized as it is. The compiler
     * does not check its shape.
     */
    @Headers("content-type: application/json")
    @POST("/ticket/report/")
    void report(@Header("Authorization") final String authenticationToken,@Body Object object,Callback<Object> callback);

    @Headers("content-type: application/json")
    @POST("/user/remove_email/")
    void removeEmail(@Header("Authorization") final String authenticationToken,@retrofit.http.Body EmailRequest emailRequest,Callback<Object> callback);

    /**
     * A GET with no body; the reply is parsed as EmailResponse.
     */
    @GET("/user/verified_emails/")
    @Headers("content-type: application/json")
    void getVerifiedEmails(@Header("Authorization") final String authenticationToken,Callback<EmailResponse> emailCallback);

    /**
     * The reply is parsed as a single nested RegUsersResponse.User rather than a whole
     * RegUsersResponse.
     */
    @GET("/user/me/")
    @Headers("content-type: application/json")
    void getCurrentUserProfile(@Header("Authorization") final String authenticationToken,Callback<RegUsersResponse.User> currentUserCallback);
}
