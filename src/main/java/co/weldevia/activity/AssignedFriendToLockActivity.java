package co.weldevia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.adapter.GeneralListAdapter;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.RegUsersResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The friends who may use one of my locks. A friend is added by email or picked from Facebook and
 * then connected to the lock; a row's remove button disconnects that friend. The list is reloaded
 * after every change.
 */
public class AssignedFriendToLockActivity extends BaseActivity implements GeneralListAdapter.RemoveListener {
    private static final String LOCK_ID = "LockId";
    private static final String TITLE = "Title";
    private static final int REQUEST_PICK_FRIEND = 1;

    private int lockId;
    private EditText emailEditText;
    private GeneralListAdapter adapter;

    public static Intent createIntent(Context context, Integer lockId, String title) {
        return new Intent(context, AssignedFriendToLockActivity.class)
                .putExtra(LOCK_ID, lockId.intValue()).putExtra(TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assigned_friends);
        Toolbar toolbar = (Toolbar) findViewById(R.id.assignedFriends_toolbar);
        toolbar.setTitle(getIntent().getStringExtra(TITLE));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lockId = getIntent().getIntExtra(LOCK_ID, 0);
        emailEditText = (EditText) findViewById(R.id.assignedFriends_email);
        ListView listView = (ListView) findViewById(R.id.assignedFriends_list);
        listView.setEmptyView(findViewById(R.id.assignedFriends_emptyView));
        adapter = new GeneralListAdapter(this, this, true, null);
        listView.setAdapter(adapter);

        findViewById(R.id.assignedFriends_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFriendByEmail();
            }
        });
        findViewById(R.id.assignedFriends_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(AssignedFriendToLockActivity.this, FriendPickerActivity.class), REQUEST_PICK_FRIEND);
            }
        });
        refreshList();
    }

    private void refreshList() {
        showProgressDialog();
        ServiceHelper.getAssignedUserToMyLock(lockId, new Callback<RegUsersResponse>() {
            @Override
            public void success(RegUsersResponse regUsersResponse, Response response) {
                onConnectionClosed();
                adapter.clear();
                adapter.addAll(regUsersResponse.data);
            }

            @Override
            public void failure(RetrofitError error) {
                onConnectionClosed();
                ErrorHandler.showError(AssignedFriendToLockActivity.this, error);
            }
        });
    }

    private void addFriendByEmail() {
        String email = emailEditText.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.setError(getString(R.string.please_enter_a_valid_email_address));
            return;
        }
        showProgressDialog();
        ServiceHelper.addFriendByEmail("", "", email, new Callback<RegUsersResponse>() {
            @Override
            public void success(RegUsersResponse regUsersResponse, Response response) {
                emailEditText.setText("");
                connect(regUsersResponse.data.get(0).id);
            }

            @Override
            public void failure(RetrofitError error) {
                onConnectionClosed();
                ErrorHandler.showError(AssignedFriendToLockActivity.this, error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_FRIEND && resultCode == RESULT_OK) {
            showProgressDialog();
            connect(data.getIntExtra(FriendPickerActivity.USER_ID, 0));
        }
    }

    /**
     * Called with the progress dialog showing; changeCallback closes it.
     */
    private void connect(int userId) {
        ServiceHelper.connectLock(userId, lockId, changeCallback);
    }

    @Override
    public void remove(Object object) {
        showProgressDialog();
        ServiceHelper.disconnectLock(String.valueOf(((RegUsersResponse.User) object).id), String.valueOf(lockId), changeCallback);
    }

    private final Callback<Object> changeCallback = new Callback<Object>() {
        @Override
        public void success(Object o, Response response) {
            onConnectionClosed();
            refreshList();
        }

        @Override
        public void failure(RetrofitError error) {
            onConnectionClosed();
            ErrorHandler.showError(AssignedFriendToLockActivity.this, error);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
