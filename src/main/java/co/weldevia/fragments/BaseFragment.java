package co.weldevia.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import co.weldevia.WeldeviaApplication;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class BaseFragment extends Fragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A screen view is sent each time the view is created, so a recreated view counts again.
        // The cast needs the application to be WeldeviaApplication.
        Tracker t = ((WeldeviaApplication) getActivity().getApplication()).getTracker();
        t.setScreenName(getScreenName());
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Override to report a name other than the class name.
     */
    protected String getScreenName() {
        return getClass().getSimpleName();
    }
}
