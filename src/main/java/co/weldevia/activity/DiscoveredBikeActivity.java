/*
 * Lists the locks the app has found, taken from the application's foundLockManager, and hands the
 * chosen one to the bike profile screen. onCreate sets up the toolbar, an empty view and an
 * adapter whose rows show only the bike's text. onResume reloads the adapter from the manager, so
 * the list reflects the locks found up to that point. Tapping a row replaces this screen with the
 * profile.
 */
package co.weldevia.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import co.weldevia.WeldeviaApplication;
import co.weldevia.R;
import co.weldevia.adapter.GeneralListAdapter;
import co.weldevia.service.model.IAdapterListItem;
import co.weldevia.service.model.lock.Bike;
import co.weldevia.service.model.lock.Lock;
import co.weldevia.utility.CustomEmptyView;

/**
 * Show all discover bike list for user to pick up
 */
public class DiscoveredBikeActivity extends BaseActivity {
    private ListView listView;
    private GeneralListAdapter adapter;
    private CustomEmptyView emptyView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_found_bike);

        Toolbar toolbar = (Toolbar) findViewById(R.id.foundBike_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyView = (CustomEmptyView) findViewById(R.id.foundBike_emptyView);
        listView = (ListView) findViewById(R.id.foundBike_list);
        emptyView.setText(getString(R.string.no_bike_found));
        // The ListView shows this view in place of the rows whenever the adapter has no items.
        listView.setEmptyView(emptyView);

        adapter = new GeneralListAdapter(DiscoveredBikeActivity.this, null, false, null) {
            @Override
            protected String getItemFirstText(IAdapterListItem iAdapterListItem) {
                // Every item is cast to Lock. A lock without a bike logs a warning and gets a null
                // first line.
                Lock lock = (Lock) iAdapterListItem;
                Bike bike = lock.getBike();
                if (bike != null) {
                    return bike.getFirstText();
                } else {
                    Log.w("Data", "Lock:" + lock.getId() + " has no bike");
                    return null;
                }
            }


            @Override
            protected String getItemSecondText(IAdapterListItem iAdapterListItem) {
                // Rows carry no second line of text.
                return null;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Lock item = (Lock) adapter.getItem(position);
                // Scanning is disabled for a profile opened from here. Finishing this screen means
                // pressing back on the profile skips past it.
                startActivity(BikeProfileActivity.createIntent(DiscoveredBikeActivity.this, item,false));
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing before addAll replaces the whole list rather than appending duplicates on each
        // resume.
        adapter.clear();
        adapter.addAll(WeldeviaApplication.foundLockManager.getLocks());
        adapter.notifyDataSetChanged();
    }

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
