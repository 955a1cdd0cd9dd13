/*
 * Lists the user's own locks from the server and lets one be opened, edited or unregistered. A tap
 * opens the friends screen for that lock. A long press checks the row and starts a contextual
 * action mode whose menu deletes or edits the checked lock. A delete calls the server, refreshes
 * the own-lock data through GeneralHelper, and then reloads the list; an edit comes back through
 * onActivityResult to reload. Network callbacks check isAlive so that views are not touched after
 * onDestroy, and Back closes an open action mode before the activity handles it.
 */
package co.weldevia.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.activity.AssignedFriendToLockActivity;
import co.weldevia.activity.RegisterLockActivity;
import co.weldevia.adapter.GeneralListAdapter;
import co.weldevia.service.OnUpdateOwnLockListener;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.lock.Lock;
import co.weldevia.service.model.lock.LockResponse;
import co.weldevia.utility.CustomEmptyView;
import co.weldevia.utility.tools.GeneralHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyLockFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, IOnBackListenersFragment {

    private GeneralListAdapter adapter;
    private ListView listView;
    private CustomEmptyView emptyView;
    /**
     * Request code for the edit screen, matched again in onActivityResult.
     */
    public final static int REQUEST_CODE_UPDATE_LOCK = 1;
    private ProgressDialog progressDialog;
    /**
     * Non-null only while the contextual action mode is open; onItemClick, onResume and
     * onBackPressed branch on it.
     */
    private ActionMode mActionMode;
    /**
     * Set before the first request and cleared in onDestroy, so replies that arrive later skip
     * their view updates.
     */
    private boolean isAlive;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.general_list_layout, container, false);
        isAlive = true;
        progressDialog = new ProgressDialog(getActivity());
        listView = (ListView) view.findViewById(R.id.generalListLayout_listView);
        emptyView = (CustomEmptyView) view.findViewById(R.id.generalListLayout_emptyView);
        // The adapter starts with no data; rows are filled by refreshList.
        adapter = new GeneralListAdapter(getActivity(), null, false, R.drawable.weldevia_drawing);
        emptyView.setText(getString(R.string.no_registered_lock));
        progressDialog.setMessage(getString(R.string.please_wait));
        // Single choice mode keeps at most one checked row, and that row is the one the action
        // mode acts on.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // On the first long press mActionMode is still null here, so the row is checked
                // but no title is set.
                onListItemCheck(position);
                ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        mActionMode = mode;
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.delete_and_edit_menu, menu);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returning false tells the framework the menu was not changed.
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // The row checked now, which a tap may have moved from the long-pressed one.
                        Lock lock = (Lock)adapter.getItem(listView.getCheckedItemPosition());
                        if (item.getItemId() == R.id.menu_delete) {
                            // unRegisterLock reloads the list through its own callbacks once the
                            // server replies.
                            unRegisterLock(lock.getId());
                            mode.finish();
                            return true;
                        }
                        else if(item.getItemId() == R.id.menu_edit){
                            Intent intent = RegisterLockActivity.createIntentForUpdateLock(getActivity(), lock.getId(), lock.getTitle(),
                                    lock.getSerial_number(), lock.getCombination());
                            startActivityForResult(intent, REQUEST_CODE_UPDATE_LOCK);
                            mode.finish();
                            return  true;
                        }
                        // Other items are not handled and leave the mode open.
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        mActionMode = null;
                        // Unchecks the row so no lock stays highlighted after the mode ends.
                        listView.setItemChecked(listView.getCheckedItemPosition(), false);
                    }
                });
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        refreshList();
        return view;
    }

    private void refreshList() {
        // Both callbacks dismiss the dialog, whether or not the fragment is still alive.
        progressDialog.show();
        ServiceHelper.getMyLocks(new Callback<LockResponse>() {
            @Override
            public void success(LockResponse lockResponse, Response response) {
                progressDialog.dismiss();
                if (isAlive) {
                    // The empty view is attached only after a reply, so the no-lock text does not
                    // show while loading.
                    listView.setEmptyView(emptyView);
                    adapter.clear();
                    // onCreateView and onResume both call refreshList, so a first display starts
                    // two requests. Each reply clears the adapter before adding, so rows are not
                    // duplicated and the last reply wins.
                    adapter.addAll(lockResponse.getData());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                progressDialog.dismiss();
                if (isAlive) {
                    ErrorHandler.showError(getActivity(), retrofitError);
                    // On failure the old rows are removed, so stale locks are not shown next to
                    // the error.
                    adapter.clear();
                    listView.setEmptyView(emptyView);
                }
            }
        });
    }

    private void unRegisterLock(final Integer id) {
        progressDialog.show();
        ServiceHelper.unregisterLock(id, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // The dialog stays up during the own-lock update and is dismissed only when it
                // completes, whatever its success flag.
                GeneralHelper.updateOwnLocks(new OnUpdateOwnLockListener() {
                    @Override
                    public void onUpdateComplete(boolean success) {
                        progressDialog.dismiss();
                        if (isAlive) {
                            // refreshList shows the dialog again for the reload.
                            refreshList();
                        }
                    }
                });
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                progressDialog.dismiss();
                if (isAlive) {
                    ErrorHandler.showError(getActivity(), retrofitError);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Later callbacks read this flag and skip touching views.
        isAlive = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_CODE_SUCCESS, not RESULT_OK, causes a reload.
        if (requestCode == REQUEST_CODE_UPDATE_LOCK && resultCode == RegisterLockActivity.RESULT_CODE_SUCCESS) {
            refreshList();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside action mode a tap opens the friends screen for that lock; inside it, a tap moves
        // the check to the tapped row.
        if (mActionMode == null) {
            Lock lock = (Lock) adapter.getItem(position);
            Intent intent = AssignedFriendToLockActivity.createIntent(getActivity(), lock.getId(), lock.getTitle());
            startActivity(intent);
        } else {
            onListItemCheck(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check is reset only when no action mode is open, so a selection made under an open
        // mode survives a resume.
        if (mActionMode == null)
            listView.setItemChecked(-1, true);
        // Reloads on every resume so changes made on other screens show.
        refreshList();
    }

    private void onListItemCheck(int position) {
        listView.setItemChecked(position, true);
        if (mActionMode != null)
            mActionMode.setTitle("One Item selected");
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells the activity that this Back press was used to close the mode.
        if (mActionMode != null) {
            mActionMode.finish();
            return true;
        }
        return false;
    }
}
