/*
 * Shows the Facebook SDK friend picker in single-selection mode. When Done is pressed with one
 * friend selected, that friend is added through ServiceHelper.addFriend, and a Facebook requests
 * dialog addressed to the friend then opens. The result intent carries the backend user id, and
 * the activity finishes when the dialog completes. The picker fragment is created on first setup
 * or recovered after recreation, and its data is loaded in every onStart.
 */
package co.weldevia.activity;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.RegUsersResponse;
import co.weldevia.utility.tools.GeneralHelper;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.WebDialog;

import java.util.List;

public class FriendPickerActivity extends ScanBaseActivity {

	/**
	 * Extra key under which the result intent returns the backend user id.
	 */
	public static final String USER_ID = "userId";

	FriendPickerFragment friendPickerFragment;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.pick_friends_activity);
		ActionBar mBar = getActionBar();
		if (mBar != null) {
			mBar.setDisplayHomeAsUpEnabled(true);
			mBar.setHomeButtonEnabled(true);
		}

		FragmentManager fm = getSupportFragmentManager();
		// The fragment is added only on first creation; after recreation the fragment manager has
		// already restored it, and adding it again would stack a second picker.
		if (savedInstanceState == null) {
			// Add the fragment on initial activity setup
			Bundle args = new Bundle();
			// Single selection, with a title bar.
			args.putBoolean(FriendPickerFragment.MULTI_SELECT_BUNDLE_KEY, false);
			args.putBoolean(PickerFragment.SHOW_TITLE_BAR_BUNDLE_KEY, true);
			friendPickerFragment = new FriendPickerFragment(args);
			fm.beginTransaction().add(R.id.friend_picker_fragment, friendPickerFragment).commit();
		} else {
			// Or reuse the fragment restored from saved state
			friendPickerFragment = (FriendPickerFragment) fm.findFragmentById(R.id.friend_picker_fragment);
		}

		// Set the listener to handle errors
		friendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
			@Override
			public void onError(PickerFragment<?> fragment, FacebookException error) {
				Log.e("friendPickerFragment", error.getMessage());
			}
		});

		friendPickerFragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
			@Override
			public void onDoneButtonClicked(PickerFragment<?> fragment) {
				List<GraphUser> friends = friendPickerFragment.getSelection();
				// Acts only when exactly one friend is selected; an empty selection leaves the
				// screen open and does nothing.
				if (friends != null && !friends.isEmpty() && friends.size() <= 1) {
					final String uid = friends.get(0).getId();
					if (uid != null && !uid.isEmpty()) {
						// The loading dialog covers the addFriend call and is dismissed in the
						// callback on every outcome.
						final ProgressDialog loadingDialog = GeneralHelper.createAndShowLoadingDialog(FriendPickerActivity.this);
						ServiceHelper.addFriend(uid, new ServiceHelper.OnReceiveListener() {
							@Override
							public void onReceive(Object o, Exception e, Integer code) {
								if (o != null) {
									// The first user in the response supplies the id returned to
									// the caller.
									RegUsersResponse.User user = ((RegUsersResponse) o).data.get(0);
									// The requests dialog is addressed to the picked uid. finish
									// runs only when the dialog completes, so the setResult below
									// has already been applied by then.
									buildRequestDialog("title", "test", uid, new
											WebDialog.OnCompleteListener() {
												@Override
												public void onComplete(Bundle bundle, FacebookException e) {
													Log.e("invite", "completed");
													finish();
												}
											});

									Intent data = new Intent();
									data.putExtra(FriendPickerActivity.USER_ID, user.id);
									setResult(RESULT_OK, data);
								} else if (e != null) {
									Log.e("invite", "failed");
									if (e.getMessage() != null) Log.e("invite", e.getMessage());
									ErrorHandler.showError(FriendPickerActivity.this, e.getMessage());
								}
								if (loadingDialog != null && loadingDialog.isShowing())
									loadingDialog.dismiss();
							}
						});
					} else {
						Log.e("FriendPickerActivity", "uid is null or is empty");
					}
				}

			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Writes picker options into an intent under the fragment's own bundle keys.
	 */
	public static void populateParameters(Intent intent, String userId, boolean multiSelect, boolean showTitleBar) {
		intent.putExtra(FriendPickerFragment.USER_ID_BUNDLE_KEY, userId);
		intent.putExtra(FriendPickerFragment.MULTI_SELECT_BUNDLE_KEY, multiSelect);
		intent.putExtra(PickerFragment.SHOW_TITLE_BAR_BUNDLE_KEY, showTitleBar);
	}

	private void onError(Exception error) {
		Log.e("friendPickerFragment", "loadData failed", error);
	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			// Reloads the friend list on every start; a failure is only logged.
			friendPickerFragment.loadData(false);
		} catch (Exception ex) {
			onError(ex);
		}
	}

	/**
	 * Builds a Facebook requests dialog with the given title, message and recipient ids, using the
	 * current active session.
	 */
	private void buildRequestDialog(String title, String message, String uids, WebDialog.OnCompleteListener listener) {
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("message", message);
		params.putString("to", uids);

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params)).setOnCompleteListener(listener).build();

		requestsDialog.show();
	}

}
