/*
 * Shows the user's credit cards from the server in a list, with a floating button that opens the
 * add-card screen and a contextual action mode for setting a default card or removing one.
 * updateTokenList shows a progress dialog, calls ServiceHelper.getCards and refills the adapter
 * from the reply. It runs on create, after the add screen reports a new card, and after a default
 * card is set. A long press starts selection, and while the action mode is open plain taps also
 * toggle rows. isAlive runs from initViews to onDestroy, and every network callback here checks it
 * before touching views or the dialog.
 */
package co.weldevia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.adapter.PaymentListAdapter;
import co.weldevia.fragments.dialog.ProgressDialogFragment;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.CardResponse;
import co.weldevia.service.model.card.CreditCard;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PaymentActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
  /**
   * Sent with the add-card intent so that onActivityResult can tell that screen's result apart
   * from others.
   */
  public static final int ADD_PAYMENT_ACTIVITY_REQUEST_CODE = 101;

  /**
   * Non-null only while the contextual action mode is open; onDestroyActionMode sets it back to
   * null, and taps, resume and back all branch on it.
   */
  private ActionMode mActionMode;
  ListView listView;
  PaymentListAdapter adapter;

  private TextView emptyView;
  private FloatingActionButton registerButton;
  private ProgressDialogFragment progressFragment;
  private boolean isAlive;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.payment_fragment);

    Toolbar toolbar = (Toolbar) findViewById(R.id.paymentFragment_toolbar);

    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    initViews();
  }

  private void initViews()
  {
    isAlive = true;
    // One dialog fragment is created here and reused by every startProgress call.
    progressFragment = ProgressDialogFragment.newInstance(R.string.please_wait);

    registerButton = (FloatingActionButton) findViewById(R.id.paymentFragment_registerButton);
    listView = (ListView) findViewById(R.id.paymentFragment_tokenList);
    emptyView = (TextView) findViewById(R.id.paymentFragment_emptyListTitle);
    adapter = new PaymentListAdapter(this);

    listView.setEmptyView(emptyView);
    listView.setOnItemClickListener(this);
    listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    listView.setAdapter(adapter);
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Returning true consumes the long press, so no regular item click follows it.
        onListItemSelect(position);
        return true;
      }
    });

    registerButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        startActivityForResult(AddPaymentActivity.createIntent(PaymentActivity.this), ADD_PAYMENT_ACTIVITY_REQUEST_CODE);
      }
    });


    // First load, so the list is filled as soon as the screen opens.
    updateTokenList();

  }

  private void startProgress()
  {
    progressFragment.show(getFragmentManager(), ProgressDialogFragment.class.getSimpleName());
  }


  /**
   * The adapter is cleared and then refilled from the reply, never merged. A null reply or null
   * data leaves the list empty and shows the empty view.
   */
  public void updateTokenList()
  {
    startProgress();

    ServiceHelper.getCards(new retrofit.Callback<CardResponse>()
    {
      @Override
      public void success(CardResponse cardResponse, Response response)
      {
        // Once the activity is destroyed its fragment manager has already taken the dialog down,
        // so only a live activity dismisses it, allowing state loss for a stopped screen.
        if (isAlive)
        {
          progressFragment.dismissAllowingStateLoss();
          adapter.clear();

          if (cardResponse != null && cardResponse.data != null)
          {
            adapter.addAll(cardResponse.data);
          }

          adapter.notifyDataSetChanged();

          // The empty view shows this text after a successful load and the connection error after
          // a failure, so it reflects the last outcome.
          emptyView.setText(R.string.you_do_not_have_any_registered_credit_card_yet);
        }
      }

      @Override
      public void failure(RetrofitError error)
      {
        if (isAlive)
        {
          progressFragment.dismissAllowingStateLoss();
          emptyView.setText(R.string.can_not_connect_to_server);
          ErrorHandler.showError(PaymentActivity.this, error);
        }
      }
    });
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Outside action mode a tap does nothing; selection can only begin with a long press.
    if (mActionMode != null)
    {
      onListItemSelect(position);
    }
  }

  /**
   * Starts the action mode when the selected count goes from 0 to above 0 and finishes it when the
   * count drops back to 0. Example: long-pressing row 2 gives count 1 and opens the mode; tapping
   * row 2 again gives count 0 and finishes it, which runs onDestroyActionMode.
   */
  private void onListItemSelect(int position)
  {
    adapter.toggleSelection(position);//Toggle the selection
    // The row is checked even when its selection is toggled off; onDestroyActionMode later
    // unchecks the checked position.
    listView.setItemChecked(position, true);

    boolean hasCheckedItems = adapter.getSelectedCount() > 0;//Check if any items are already selected or not
    if (hasCheckedItems && mActionMode == null)
    {
      // there are some selected items, start the actionMode
      mActionMode = startSupportActionMode(new ActionModeCallback());
    }
    else if (!hasCheckedItems && mActionMode != null)
    {
      // there no selected items, finish the actionMode
      mActionMode.finish();
    }
    if (mActionMode != null)
    {
      //set action mode title on item selection
      mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()) + getString(R.string.x_selected));
    }
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    boolean handled = true;
    switch (id)
    {
      case android.R.id.home:
        finish();
        // The home button finishes the screen, and the result of the superclass handler is what
        // gets returned.
        handled = super.onOptionsItemSelected(item);
        break;

      // These ids do their work in ActionModeCallback; here they are only reported as handled.
      case R.id.paymentMenu_setDefault:
      case R.id.paymentMenu_delete:
        break;

      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // The list reloads only when the add screen returns RESULT_CARD_ADDED. Any other result leaves
    // the list unchanged.
    if (requestCode == ADD_PAYMENT_ACTIVITY_REQUEST_CODE && resultCode == AddPaymentActivity.RESULT_CARD_ADDED)
    {
      // The list reloads only after this check; a cancelled add screen costs no request.
      updateTokenList();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    if (mActionMode == null)
    {
      listView.setItemChecked(-1, true);
    }
  }

  @Override
  public void onBackPressed()
  {
    // Back first closes the action mode, and only a second press leaves the screen.
    if (mActionMode != null)
    {
      mActionMode.finish();
    }
    else
    {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    isAlive = false;
  }

  /**
   * Inflates the contextual menu and runs its set-default and delete actions on the adapter's
   * selected position.
   */
  private class ActionModeCallback implements ActionMode.Callback
  {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      // inflate contextual menu
      mode.getMenuInflater().inflate(R.menu.payment_context_menu, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      // Returning false reports that the menu was not changed.
      return false;
    }


    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      boolean handled = false;

      // INVALID_POSITION skips every action, and the method then returns false.
      int selectedPosition = adapter.getSelectedPosition();

      if (selectedPosition != ListView.INVALID_POSITION)
      {
        final CreditCard selectedItem = adapter.getItem(selectedPosition);

        if (selectedItem != null)
        {
          switch (item.getItemId())
          {
            case R.id.paymentMenu_setDefault:
              // The action mode finishes right after the request is sent, without waiting for the
              // reply.
              startProgress();

              ServiceHelper.setDefaultCard(selectedItem.id, new retrofit.Callback<Object>()
              {
                @Override
                public void success(Object card, Response response)
                {
                  if (isAlive)
                  {
                    progressFragment.dismissAllowingStateLoss();
                    // On success the whole list reloads, which shows the progress dialog again
                    // until getCards replies.
                    updateTokenList();
                  }
                }

                @Override
                public void failure(RetrofitError error)
                {
                  if (isAlive)
                  {
                    progressFragment.dismissAllowingStateLoss();
                    Toast.makeText(PaymentActivity.this, R.string.error_in_set_default_process, Toast.LENGTH_LONG).show();
                  }
                }
              });

              mode.finish();
              handled = true;
              break;

            case R.id.paymentMenu_delete:
              // Removes the card from the adapter only; no service call is made in this branch.
              adapter.remove(selectedItem);

              mode.finish();
              handled = true;
              break;
          }
        }
        else
        {
          Toast.makeText(PaymentActivity.this, R.string.can_not_find_selected_item, Toast.LENGTH_LONG).show();
        }
      }

      return handled;
    }


    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
      //When the action mode is destroyed remove the selected rows:
      adapter.removeSelection();
      mActionMode = null;
      listView.setItemChecked(listView.getCheckedItemPosition(), false);
    }
  }
}
