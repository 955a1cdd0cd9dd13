/*
 * Shows the locks at one station, which is passed in through the intent, and opens a bike profile
 * when one is tapped. initViews builds the toolbar from the station's title and attaches an empty
 * adapter. Every onResume calls update, which shows a progress dialog and requests the station's
 * bikes. The response callback refills the adapter, switches between the list and the empty
 * message, and closes the progress on success and failure alike.
 */
package co.weldevia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.adapter.GeneralListAdapter;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.ListResponse;
import co.weldevia.service.model.StationResponse;
import co.weldevia.service.model.lock.Lock;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BikesListActivity extends ScanBaseActivity {
    private static final String KEY_STATION = "STATION";
    private TextView description;
    private ListView listView;
    private TextView emptyMessage;
    private StationResponse.Station mStation;
    private GeneralListAdapter adapter;

    /**
     * readParams reads the station back with getSerializable under the same KEY_STATION key.
     */
    public static Intent createIntent(Context context, StationResponse.Station station) {
        Intent intent = new Intent(context, BikesListActivity.class);
        intent.putExtra(KEY_STATION, station);
        return intent;
    }

    @Override
    protected void readParams() {
        super.readParams();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                mStation = (StationResponse.Station) b.getSerializable(KEY_STATION);
            }
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.bike_list_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.bikeListActivity_toolbar);
        setSupportActionBar(toolbar);
        ActionBar mBar = getSupportActionBar();
        if (mBar != null) {
            mBar.setDisplayHomeAsUpEnabled(true);
            mBar.setHomeButtonEnabled(true);
            // mStation is only set once readParams has run. If it or its title is null here, the
            // toolbar keeps its default title.
            if (mStation != null && mStation.title != null) {
                mBar.setTitle(mStation.title);
            }
        }

        listView = (ListView) findViewById(R.id.bikeListActivity_list);
        description = (TextView) findViewById(R.id.bikeListActivity_description);
        emptyMessage = (TextView) findViewById(R.id.bikeListActivity_emptyMessage);

        // The adapter starts with no data; rows arrive only through updateCallback.
        adapter = new GeneralListAdapter(BikesListActivity.this, null, false, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onBikeClickListener);

        if (mStation != null && mStation.description != null) {
            description.setText(mStation.description);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing in onResume reloads the list every time the screen comes back, for example
        // after returning from a bike profile.
        update();
    }

    public void update() {
        // Without a station or station id no request is made. No progress dialog is shown, and the
        // list and empty message keep their current state.
        if (mStation != null && mStation.id != null) {
            showProgressDialog();
            ServiceHelper.getStationsBikes(mStation.id, updateCallback);
        }
    }

    /**
     * The listener reads adapter only when a row is tapped. This works even though the field is
     * initialised before initViews assigns adapter. Items are cast to Lock, and the two-argument
     * createIntent opens the profile with scanning enabled.
     */
    private AdapterView.OnItemClickListener onBikeClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View convertView, int position, long id) {
            startActivity(BikeProfileActivity.createIntent(BikesListActivity.this, (Lock) adapter.getItem(position)));
        }
    };

    private Callback<ListResponse<Lock>> updateCallback = new Callback<ListResponse<Lock>>() {
        @Override
        public void success(ListResponse<Lock> listResponse, Response response) {
            // Clearing first means a null or empty response leaves no stale rows. INVISIBLE hides
            // the list but keeps its layout space.
            adapter.clear();
            if (listResponse == null || listResponse.data == null || listResponse.data.isEmpty()) {
                emptyMessage.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            } else {
                adapter.addAll(listResponse.data);
                emptyMessage.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
            }

            // Ends the progress that update started; the failure path does the same after showing
            // the error.
            onConnectionClosed();
        }

        @Override
        public void failure(RetrofitError error) {
            ErrorHandler.showError(BikesListActivity.this, error);
            onConnectionClosed();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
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
