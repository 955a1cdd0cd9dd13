package co.weldevia.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.adapter.MyPlansAdapter;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.MyPlanResponse;
import co.weldevia.utility.DialogHandler;
import co.weldevia.utility.IDialogResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The user's plans with their status. Each row's button cancels that membership after a
 * confirmation, and the list is reloaded to show the new status.
 */
public class ManageMembershipActivity extends BaseActivity implements MyPlansAdapter.IOnPlanListButtonClickListener {
    private MyPlansAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_membership);
        setSupportActionBar((Toolbar) findViewById(R.id.manageMembership_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) findViewById(R.id.manageMembership_list);
        listView.setEmptyView(findViewById(R.id.manageMembership_emptyView));
        adapter = new MyPlansAdapter(this, getString(R.string.manageMembership_cancel), this);
        listView.setAdapter(adapter);
        refreshList();
    }

    private void refreshList() {
        showProgressDialog();
        ServiceHelper.getMyPlans(new Callback<MyPlanResponse>() {
            @Override
            public void success(MyPlanResponse myPlanResponse, Response response) {
                onConnectionClosed();
                adapter.setItems(myPlanResponse.data);
            }

            @Override
            public void failure(RetrofitError error) {
                onConnectionClosed();
                ErrorHandler.showError(ManageMembershipActivity.this, error);
            }
        });
    }

    @Override
    public void onButtonClick(final MyPlanResponse.Plan plan) {
        DialogHandler.showConfirmDialog(this, getString(R.string.manageMembership_cancel),
                getString(R.string.manageMembership_cancelQuestion, plan.title),
                getString(R.string.yes), getString(R.string.no), new IDialogResponse() {
                    @Override
                    public void positiveResponse() {
                        unsubscribe(plan);
                    }

                    @Override
                    public void negativeResponse() {
                    }
                });
    }

    private void unsubscribe(MyPlanResponse.Plan plan) {
        showProgressDialog();
        ServiceHelper.unsubscribePlan(plan.id, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                onConnectionClosed();
                refreshList();
            }

            @Override
            public void failure(RetrofitError error) {
                onConnectionClosed();
                ErrorHandler.showError(ManageMembershipActivity.this, error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
