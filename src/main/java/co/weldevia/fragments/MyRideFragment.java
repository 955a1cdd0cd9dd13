/*
 * The ride is fetched in onCreateView and again each time the Facebook session opens. Both fetches
 * share one callback, update, which places a BikeProfileFragment for the first ride's lock when
 * that ride is active. After the session opens, a Weldevia token is obtained first by exchanging
 * the Facebook token if none is held. One progress dialog is kept through a weak reference.
 * showProgressDialog creates it on demand, and onConnectionClosed dismisses it in every outcome of
 * update.
 */
package co.weldevia.fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.LoginResponse;
import co.weldevia.service.model.MyRideResponse;
import co.weldevia.utility.tools.GeneralHelper;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.lang.ref.WeakReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows the bike profile of the user's active ride, or a message when there is none. Opens a
 * Weldevia login through Facebook when needed.
 */
public class MyRideFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * A weak reference, so the fragment does not keep the dialog alive; if the dialog is
     * collected, showProgressDialog builds a new one.
     */
    private WeakReference<ProgressDialog> wrProgressDialog;
    /**
     * Created in onCreate; onResume and onPause assume it is already non-null.
     */
    private UiLifecycleHelper sessionCycle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionCycle = new UiLifecycleHelper(getActivity(), new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState sessionState, Exception e) {
                if (sessionState.isOpened()) {
                    // With no Weldevia token, the Facebook token is exchanged first. A failed login
                    // is ignored and no ride is fetched.
                    if(ServiceHelper.getWeldeviaAccessToken() == null){
                        ServiceHelper.facebookLogin(session.getAccessToken(), new Callback<LoginResponse>() {
                            @Override
                            public void success(LoginResponse loginResponse, Response response) {
                                showProgressDialog();
                                ServiceHelper.getMyRide(update);
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {

                            }
                        });
                    } else {
                        showProgressDialog();
                        ServiceHelper.getMyRide(update);
                    }
                }else if(sessionState.isClosed()){
                }
            }
        });
        // The helper needs onCreate, onResume and onPause forwarded to track the Facebook session.
        sessionCycle.onCreate(savedInstanceState);
    }

    private void showProgressDialog() {
        // Builds a dialog when none exists or the old one was collected. If createLoadingDialog
        // returns null, nothing is shown.
        if (wrProgressDialog == null || wrProgressDialog.get() == null) {
            ProgressDialog dialog = GeneralHelper.createLoadingDialog(getActivity());
            if (dialog != null) {
                wrProgressDialog = new WeakReference<ProgressDialog>(dialog);
            }
        }
        if (wrProgressDialog != null && wrProgressDialog.get() != null) {
            wrProgressDialog.get().show();
        }
    }

    /**
     * Used by both onCreateView and the session callback, so replies can arrive twice and the bike
     * fragment may be replaced again.
     */
    private Callback<MyRideResponse> update = new Callback<MyRideResponse>() {
        @Override
        public void success(MyRideResponse myRideResponse, Response response) {
            // Only the first entry is checked; an empty list or an inactive first ride leads to
            // the no-session message.
            if(!myRideResponse.data.isEmpty() && myRideResponse.data.get(0).active){
                FragmentManager fragmentManager = getFragmentManager();
                // Once detached there is no manager and no container; after state save the
                // commit must not throw.
                if (isAdded()) {
                    fragmentManager.beginTransaction().replace(R.id.myRide_bikeFragmentContainer
                            , BikeProfileFragment.newInstance(myRideResponse.data.get(0).lock, false)).commitAllowingStateLoss();
                }
                onConnectionClosed();
            } else {
                onConnectionClosed();
                // Any exception from building or showing the message is swallowed, so a fragment
                // without an activity does not crash here.
                try{
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.you_have_no_active_session).show();
                }catch (Exception e){
                }
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            onConnectionClosed();
            // The dialog is dismissed before the error is shown.
            ErrorHandler.showError(getActivity(), retrofitError);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_ride_fragment, container, false);
        // This first fetch does not wait for the session callback; it uses whatever token
        // ServiceHelper holds at that moment.
        showProgressDialog();
        ServiceHelper.getMyRide(update);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        sessionCycle.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume: the session callback and the helper's receiver are dropped.
        sessionCycle.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private void onConnectionClosed() {
        // The reference and its target are both checked, since either may be missing when no
        // dialog was ever made.
        if (wrProgressDialog != null && wrProgressDialog.get() != null && wrProgressDialog.get().isShowing())
            wrProgressDialog.get().dismiss();
    }
}
