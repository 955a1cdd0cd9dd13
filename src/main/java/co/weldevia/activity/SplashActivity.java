/*
 * Runs the app's startup checks as a chain of steps: each step records its State in lastState,
 * then either calls nextState to run the following step or leaves the chain by starting another
 * activity. The order is offline mode and connectivity, login token, a one-time usage report, app
 * version check, own-lock refresh, then the intro or main screen. Asynchronous steps call
 * nextState from their callbacks, so the chain advances only once the previous request answers.
 * Failures of the usage report, version check and lock refresh still advance it. Login is handed
 * to FacebookLoginActivity and resumed in onActivityResult.
 */
package co.weldevia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import co.weldevia.R;
import co.weldevia.data.SharedData;
import co.weldevia.service.AppVersionResponse;
import co.weldevia.service.OnUpdateOwnLockListener;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.LoginResponse;
import co.weldevia.utility.DialogHandler;
import co.weldevia.utility.IDialogResponse;
import co.weldevia.utility.tools.GeneralHelper;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends BaseActivity
{

    /**
     * Preference file and key read by isFirstTime; a missing key counts as a first launch.
     */
    public static final String FIRST_TIME_PREF_NAME = "Settings";
    public static final String FIRST_TIME_KEY = "FirstTimeLogin";
    private static final String TAG = "SplashState";
    private static final int LOGIN_REQUEST = 1;
    /**
     * The step most recently started; nextState reads it to choose what runs next, so each step
     * must set it before it can call nextState.
     */
    private State lastState;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.splash_activity);
        lastState = State.none;
        nextState();
    }

    // Runs the startup step that follows the last completed one
    private void nextState()
    {
        // setp6_startMainActivity has no case, so once showMainActivity has set it, a further call
        // falls through and does nothing.
        switch (lastState)
        {
            case none:
                checkConnectionState();
                break;
            case step1_checkInternet:
                isLogin();
                break;
            case setp2_isLogin:
                sendUsageStatics();
                break;
            case step3_sendUsageStatics:
                checkAppVersion();
                break;
            case step4_checkAppVersion:
                updateOwnLock();
                break;
            case setp5_updateOwnLock:
                showMainActivity();
                break;
        }
    }

    private void sendUsageStatics()
    {
        lastState = State.step3_sendUsageStatics;
        // The flag is stored only after a successful upload, so a failed send is tried again on
        // the next launch while startup continues anyway.
        if (SharedData.isUsageStaticsSent())
            nextState();
        else
        {
            ServiceHelper.sendUsageStatics(Build.BRAND, Build.MODEL, Build.VERSION.SDK_INT,
                    "", new Callback<Object>()
            {
                @Override
                public void success(Object object, Response response)
                {
                    SharedData.setUsageStaticsSent();
                    nextState();
                }

                @Override
                public void failure(RetrofitError error)
                {
                    nextState();
                }
            });
        }
    }

    private void checkConnectionState()
    {
        lastState = State.step1_checkInternet;
        Log.d(TAG, "CurrentState is:" + lastState);
        // Offline mode is checked before connectivity. It opens the offline screen with the
        // OfflineMode extra set to true, while a plain lack of connection opens it without that
        // extra; both end the splash.
        if (SharedData.getOfflineMode())
        {
            startActivity(new Intent(this, OfflineActivity.class).putExtra("OfflineMode", true));
            finish();
            return;
        }

        if (GeneralHelper.isOnline(this))
            nextState();
        else
        {
            startActivity(new Intent(this, OfflineActivity.class));
            finish();
        }
    }

    private void isLogin()
    {
        lastState = State.setp2_isLogin;
        Log.d(TAG, "CurrentState is:" + lastState);

        // A null token sends the user to login; lastState already equals setp2_isLogin, so a later
        // nextState call continues with the usage report.
        if (ServiceHelper.getWeldeviaAccessToken() != null)
            nextState();
        else
            showLoginActivity();
    }

    private void refreshToken()
    {
        // Leaves lastState unchanged, so either callback resumes with the step after the one last
        // recorded; a failed refresh continues with the stored token.
        Log.d(TAG, "CurrentState is:" + lastState);

        ServiceHelper.refreshToken(ServiceHelper.getCurrentUserEmail()
                , ServiceHelper.getWeldeviaRefreshKey(), new Callback<LoginResponse>()
        {
            @Override
            public void success(LoginResponse loginResponse, Response response)
            {
                nextState();
            }

            @Override
            public void failure(RetrofitError error)
            {
                Log.d(TAG, "fail to get new token, using older token");
                nextState();
            }
        });
    }

    private void checkAppVersion()
    {
        lastState = State.step4_checkAppVersion;
        Log.d(TAG, "CurrentState is:" + lastState);

        ServiceHelper.checkAppVersion(new Callback<AppVersionResponse>()
        {
            @Override
            public void success(final AppVersionResponse appVersionResponse, Response response)
            {
                // An up-to-date app continues at once. A critical update shows only an OK button
                // leading to the update link, and its negative handler is empty, so startup goes
                // no further. A non-critical update also offers Later, which resumes with the lock
                // refresh.
                if (appVersionResponse.updated)
                    nextState();
                else if (appVersionResponse.critical)
                {
                    DialogHandler.showConfirmDialog(SplashActivity.this
                            , String.format(getString(R.string.new_application_version_x_is_available)
                                            , appVersionResponse.latest_version)
                            , getString(R.string.you_need_to_update_your_application_to_continue)
                            , getString(R.string.ok), new IDialogResponse()
                    {
                        @Override
                        public void positiveResponse()
                        {
                            startUpdateIntent(appVersionResponse);
                        }

                        @Override
                        public void negativeResponse()
                        {

                        }
                    });
                } else
                {
                    DialogHandler.showConfirmDialog(SplashActivity.this
                            , String.format(getString(R.string.new_application_version_x_is_available)
                                    , appVersionResponse.latest_version)
                            , getString(R.string.you_need_to_update_your_application)
                            , getString(R.string.ok)
                            , getString(R.string.later)
                            , new IDialogResponse()
                    {
                        @Override
                        public void positiveResponse()
                        {
                            startUpdateIntent(appVersionResponse);
                        }

                        @Override
                        public void negativeResponse()
                        {
                            nextState();
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                // A failed version request is handled like an up-to-date app.
                nextState();
            }
        });
    }

    private void updateOwnLock()
    {
        lastState = State.setp5_updateOwnLock;
        Log.d(TAG, "CurrentState is:" + lastState);

        GeneralHelper.updateOwnLocks(new OnUpdateOwnLockListener()
        {
            @Override
            public void onUpdateComplete(boolean successful)
            {
                // The success flag is ignored; the next screen opens whether or not the locks were
                // refreshed.
                nextState();
            }
        });
    }

    private void showMainActivity()
    {
        lastState = State.setp6_startMainActivity;
        Log.d(TAG, "CurrentState is:" + lastState);
        if (isFirstTime())
            startActivity(IntroActivity.createIntentForFirstTimeIntro(this));
        else
            startActivity(new Intent(this, MainActivity.class));

        finish();
    }

    private boolean isFirstTime()
    {
        return getSharedPreferences(FIRST_TIME_PREF_NAME, MODE_PRIVATE).getBoolean(FIRST_TIME_KEY, true);
    }

    private void showLoginActivity()
    {
        startActivityForResult(FacebookLoginActivity.createIntent(this), LOGIN_REQUEST);
    }

    private void startUpdateIntent(AppVersionResponse appVersionResponse)
    {
        // Opens the URL from the version response in whatever app handles ACTION_VIEW, then ends
        // the splash.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appVersionResponse.url)));
        onConnectionClosed();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful login re-runs isLogin, which checks the token again rather than
        // relying on the result code alone; a cancel or any other request code closes the splash.
        if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK)
            isLogin();
        else
            finish();
    }

    /**
     * The constants follow step order.
     */
    enum State
    {
        none,
        step1_checkInternet,
        setp2_isLogin,
        step3_sendUsageStatics,
        step4_checkAppVersion,
        setp5_updateOwnLock,
        setp6_startMainActivity
    }
}
