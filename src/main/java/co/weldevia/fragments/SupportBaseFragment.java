package co.weldevia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import co.weldevia.WeldeviaApplication;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Base for support-library fragments. It reports a screen view to analytics each time the view is
 * created.
 */
public class SupportBaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Report the screen view to analytics
        Tracker t = ((WeldeviaApplication) getActivity().getApplication()).getTracker();
        // The name is set before sending so the hit carries it. By default it is the simple class
        // name, e.g. "TwoImageFragment".
        t.setScreenName(getScreenName());
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * To override if need a custom Google Analytics screen name
     */
    protected String getScreenName() {
        return getClass().getSimpleName();
    }
}
