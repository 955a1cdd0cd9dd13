/*
 * Lets the user add email addresses to their account, view the verified ones, and remove one
 * through a contextual delete action. The submit button and the list operations all go through
 * ServiceHelper callbacks. Each request shows MainActivity's progress dialog before it starts, and
 * onConnectionClosed closes it when the callback returns. The list is loaded once in onCreateView
 * and reloaded after each successful delete, but adding an address does not reload it. mActionMode
 * is shared between the long-click handler, onResume and onBackPressed, and is non-null only while
 * the delete action mode is showing.
 */
package co.weldevia.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.activity.MainActivity;
import co.weldevia.adapter.GeneralListAdapter;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.EmailResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileFragment extends BaseFragment implements IOnBackListenersFragment {
    private EditText emailEditText;
    private ListView listView;
    private GeneralListAdapter adapter;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; onResume and onBackPressed
     * use it to tell whether a selection is in progress.
     */
    private ActionMode mActionMode;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);

        emailEditText = (EditText) view.findViewById(R.id.profileFragment_emailEditText);

        view.findViewById(R.id.profileFragment_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence email = emailEditText.getText();
                // The whole text must match Android's EMAIL_ADDRESS pattern; an empty field fails
                // the check and shows the error message instead of calling the service.
                if (isValidEmail(email)) {
                    ((MainActivity) getActivity()).showProgressDialog();
                    ServiceHelper.addEmail(email.toString(), new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            // A successful add only closes the progress dialog; the verified list
                            // is not reloaded here.
                            onConnectionClosed();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            ErrorHandler.showError(getActivity(), error);
                            onConnectionClosed();
                        }
                    });
                } else {
                    ErrorHandler.showError(getActivity(), R.string.please_enter_a_valid_email_address);
                }
            }
        });

        // List view
        listView = (ListView) view.findViewById(R.id.profileFragment_emailList);
        listView.setEmptyView(view.findViewById(R.id.profileFragment_emptyView));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Starts empty; refreshList at the end of onCreateView fills it once the verified-email
        // request returns.
        adapter = new GeneralListAdapter(getActivity(), null, false, null);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Checks the pressed row first so the single-choice list shows which row the
                // action applies to. The title is set only if an action mode from an earlier long
                // press is still open, because the new one is not created until the next
                // statement.
                onListItemCheck(position);

                ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        mActionMode = mode;
                        mode.getMenuInflater().inflate(R.menu.delete_menu, menu);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returning false tells the framework that the menu inflated in
                        // onCreateActionMode needs no update.
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                        // Looks up the row captured from the long press, not the currently checked
                        // one; the adapter must hold EmailResponse.EmailListItem objects for this
                        // cast to succeed.
                        final EmailResponse.EmailListItem selectedEmail = (EmailResponse.EmailListItem) adapter.getItem(position);
                        boolean handled = false;

                        switch (item.getItemId()) {
                            case R.id.menu_delete:

                                ((MainActivity) getActivity()).showProgressDialog();
                                ServiceHelper.removeEmail(selectedEmail.email, new Callback<Object>() {
                                    @Override
                                    public void success(Object o, Response response) {
                                        onConnectionClosed();
                                        // Reloads from the server rather than removing the row
                                        // locally, so the list reflects the server state after the
                                        // deletion.
                                        refreshList();
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        onConnectionClosed();
                                        ErrorHandler.showError(getActivity(), error);
                                    }
                                });

                                // The action mode closes right away without waiting for the
                                // removal callback; the progress dialog covers the pending
                                // request.
                                mode.finish();
                                handled = true;
                                break;
                        }
                        return handled;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        mActionMode = null;
                        // Clears the check mark set by onListItemCheck so the row no longer
                        // appears selected once the action mode ends.
                        listView.setItemChecked(listView.getCheckedItemPosition(), false);
                    }
                });
                return true;
            }
        });

        refreshList();

        return view;
    }

    private boolean isValidEmail(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void refreshList() {
        ((MainActivity) getActivity()).showProgressDialog();

        ServiceHelper.getVerifiedEmails(new Callback<EmailResponse>() {
            @Override
            public void success(EmailResponse emailResponse, Response response) {
                // Clearing before adding replaces the whole list, so repeated refreshes do not
                // duplicate rows.
                adapter.clear();
                adapter.addAll(emailResponse.getData());
                onConnectionClosed();
            }

            @Override
            public void failure(RetrofitError error) {
                onConnectionClosed();
                ErrorHandler.showError(getActivity(), error);
            }
        });
    }

    /**
     * Callbacks can arrive after the fragment has been detached, when getActivity() returns null;
     * in that case the check skips the dialog update.
     */
    private void onConnectionClosed() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).onConnectionClosed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Deselect the items
        if (mActionMode == null)
            listView.setItemChecked(-1, true);
    }


    private void onListItemCheck(int position) {
        listView.setItemChecked(position, true);
        if (mActionMode != null) {
            mActionMode.setTitle("One Item selected");
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        // While the delete action mode is open, Back closes it and reports the event as handled,
        // so the caller does not also navigate back; otherwise false lets normal handling
        // continue.
        if (mActionMode != null) {
            mActionMode.finish();
            handled = true;
        }

        return handled;
    }
}
