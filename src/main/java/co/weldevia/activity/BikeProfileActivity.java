/*
 * Hosts the bike detail fragment for a single lock passed in through the intent. Callers build the
 * intent with createIntent, which stores the lock and a scan flag as extras. readParams reads the
 * lock back. initViews sets up the toolbar and then adds the fragment, or after recreation finds
 * the one the fragment manager restored. The screen closes on the up button or when bikeCheckedIn
 * or bikeCheckedOut is called.
 */
package co.weldevia.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import co.weldevia.R;
import co.weldevia.fragments.BikeProfileFragment;
import co.weldevia.service.model.lock.Lock;

/**
 * Contain BikeProfileFragment which show bike detail page and offer check in/out Operation.
 */
public class BikeProfileActivity extends ScanBaseActivity {
    private static final String TAG = "BikeProfileActivity";
    /**
     * Key under which the lock travels in the intent extras; readParams reads it back with the
     * same key.
     */
    private static final String LOCK_KEY = "LOCK";
    private static final String TAG_FRAGMENT = "bikeProfileFragment";

    private Lock lock;
    private Fragment fragment;

    /**
     * Writes the lock and the scan flag into an existing intent. A null intent is only logged, so
     * the caller gets no sign that nothing was stored. KEY_ENABLE_SCAN is declared in the parent
     * class.
     */
    public static void populateParams(Intent intent, Lock lock, Boolean enableScan) {
        if (intent != null) {
            intent.putExtra(LOCK_KEY, lock);
            intent.putExtra(KEY_ENABLE_SCAN, enableScan);
        } else {
            Log.e(TAG, "intent is null");
        }
    }

    /**
     * Same as the three-argument form, with scanning enabled.
     */
    public static Intent createIntent(Context context, Lock lock) {
        Intent intent = new Intent(context, BikeProfileActivity.class);
        populateParams(intent, lock, true);
        return intent;
    }

    public static Intent createIntent(Context context, Lock lock,boolean enableScan) {
        Intent intent = new Intent(context, BikeProfileActivity.class);
        populateParams(intent, lock, enableScan);
        return intent;
    }

    @Override
    protected void readParams() {
        super.readParams();

        Intent data = getIntent();
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // If the extras lack the lock, lock stays null and the fragment below is built
                // with a null lock.
                lock = (Lock) bundle.getSerializable(LOCK_KEY);
            }
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.bike_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.bikeActivity_toolbar);
        setSupportActionBar(toolbar);
        ActionBar mBar = getSupportActionBar();
        // Reading the params here, before the fragment is created below, means lock already holds
        // the intent's value when it is passed to newInstance.
        readParams();
        if (mBar != null) {
            mBar.setDisplayHomeAsUpEnabled(true);
            mBar.setHomeButtonEnabled(true);
        }

        // On recreation the fragment manager has already restored the fragment under TAG_FRAGMENT.
        // Adding it again would stack a second copy, so it is only looked up.
        if (savedInstanceState == null) {
            fragment = BikeProfileFragment.newInstance(lock, false);
            if (fragment != null) {
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.container, fragment, TAG_FRAGMENT).commit();
            }
        } else {
            fragment = getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        }
    }

    /**
     * Both outcomes just close the screen without setting a result.
     */
    public void bikeCheckedIn() {
        finish();
    }

    public void bikeCheckedOut() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar up arrow finishes this activity rather than navigating to a parent.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
