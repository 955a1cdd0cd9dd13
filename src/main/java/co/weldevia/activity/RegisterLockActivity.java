/*
 * Edits a lock's title and four-character combination in one of two modes, chosen by which factory
 * built the intent. If a lockAuth extra is present, save registers the lock to its owner along
 * with the device location. It then refreshes the user's own locks and broadcasts the registration
 * before finishing. Otherwise save updates the existing lock, passing a sync flag that is true
 * only when the combination is unchanged, and returns RESULT_CODE_SUCCESS. Four LockCombinator
 * widgets each hold one character, and getKeyCombination joins them in widget order.
 */
package co.weldevia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.weldevia.WeldeviaApplication;
import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.broadcast.ApplicationBroadcastManager;
import co.weldevia.service.OnUpdateOwnLockListener;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.lock.Lock;
import co.weldevia.utility.tools.GeneralHelper;
import co.weldevia.widget.LockCombinator;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegisterLockActivity extends BaseActivity
{
  public static final String LOCK_ID = "lockId";
  public static final String COMBINATION = "combination";
  public static final String TITLE = "title";
  /**
   * Private key, but both factories write it, so either mode can show the serial number.
   */
  private static final String SERIAL_NUMBER = "serial";
  public static final String LOCK_AUTH = "lockAuth";

  /**
   * Set only after a successful update; the registration path finishes without setting a result.
   */
  public static final int RESULT_CODE_SUCCESS = RESULT_FIRST_USER;
  private LockCombinator combinator1, combinator2, combinator3, combinator4;
  private EditText titleEditView;
  private TextView serialNumberText;

  private long lockId;
  private String title;
  private String serialNumber;
  /**
   * The combination from the intent, kept so that save can tell whether the user changed it.
   */
  private char[] combination;
  private String lockAuth;

  /**
   * Carries lockAuth, which selects the registration path on save. No title or combination is
   * passed, so onCreate falls back to "1111". FLAG_ACTIVITY_NEW_TASK allows starting from a
   * context that is not an activity.
   */
  public static Intent createIntentForRegisterOwner(Context context, long lockId, String lockAuth, String serial)
  {
    Intent registerIntent = new Intent(context, RegisterLockActivity.class);
    registerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    registerIntent.putExtra(LOCK_ID, lockId);
    registerIntent.putExtra(LOCK_AUTH, lockAuth);
    registerIntent.putExtra(SERIAL_NUMBER, serial);

    return registerIntent;
  }

  /**
   * Carries no lockAuth, so save takes the update path.
   */
  public static Intent createIntentForUpdateLock(Context context, long lockId, String title, String serial, String combination)
  {
    Intent registerIntent = new Intent(context, RegisterLockActivity.class);

    registerIntent.putExtra(LOCK_ID, lockId);
    registerIntent.putExtra(TITLE, title);
    registerIntent.putExtra(SERIAL_NUMBER, serial);
    registerIntent.putExtra(COMBINATION, combination);

    return registerIntent;
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register_lock);

    Toolbar toolbar = (Toolbar) findViewById(R.id.registerLockActivity_toolbar);
    setSupportActionBar(toolbar);

    // A missing id reads as 0.
    lockId = getIntent().getLongExtra(LOCK_ID, 0);
    title = getIntent().getStringExtra(TITLE);
    lockAuth = getIntent().getStringExtra(LOCK_AUTH);
    serialNumber = getIntent().getStringExtra(SERIAL_NUMBER);
    // Bundle.getString returns "1111" when the key is absent or null, as with the owner
    // registration intent.
    combination = getIntent().getExtras().getString(COMBINATION, "1111").toCharArray();

    // Any length other than 4, for example "123", falls back to "1111", so indexes 0 to 3 below
    // are always in range.
    if (combination.length != 4)
    {
      combination = "1111".toCharArray();
    }

    combinator1 = (LockCombinator) findViewById(R.id.registerLock_combinator1);
    combinator2 = (LockCombinator) findViewById(R.id.registerLock_combinator2);
    combinator3 = (LockCombinator) findViewById(R.id.registerLock_combinator3);
    combinator4 = (LockCombinator) findViewById(R.id.registerLock_combinator4);

    combinator1.setCombination(combination[0]);
    combinator2.setCombination(combination[1]);
    combinator3.setCombination(combination[2]);
    combinator4.setCombination(combination[3]);

    serialNumberText = (TextView) findViewById(R.id.registerLock_serialNumber);

    // Extras that are absent leave the layout's own text in place.
    if (serialNumber != null)
    {
      serialNumberText.setText(serialNumber);
    }

    titleEditView = (EditText) findViewById(R.id.registerLock_titleEdit);

    if (title != null)
    {
      titleEditView.setText(title);
    }


    findViewById(R.id.registerLock_cancelButton).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        finish();
      }
    });

    findViewById(R.id.registerLock_saveButton).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Shown before either request; every callback below calls onConnectionClosed.
        showProgressDialog();

        if (lockAuth != null)
        {
          ServiceHelper.registerLockOwner(lockId, getLockTitle(), getKeyCombination(), lockAuth, GeneralHelper.getMyLocationSync(), new retrofit.Callback<Object>()
          {
            @Override
            public void success(Object result, Response response)
            {
              Log.i("Lock/Register", "Lock Registered successful!");

              Toast.makeText(RegisterLockActivity.this, R.string.lock_registered_successfully, Toast.LENGTH_LONG).show();
              // Called before the own-lock refresh; the screen stays open until that refresh
              // reports success.
              onConnectionClosed();

              GeneralHelper.updateOwnLocks(new OnUpdateOwnLockListener()
              {
                @Override
                public void onUpdateComplete(boolean successful)
                {
                  if (successful)
                  {
                    ApplicationBroadcastManager.fireLockRegistered(RegisterLockActivity.this);
                    finish();
                  }
                  else
                  {
                    // The lock is already registered here. Only the refresh failed, and the screen
                    // stays open.
                    Toast.makeText(WeldeviaApplication.context,
                        R.string.could_not_communicate_with_server_after_lock_registration, Toast.LENGTH_LONG).show();
                  }
                }
              });
            }

            @Override
            public void failure(RetrofitError error)
            {
              Log.i("Lock/Register", "Lock Registered unsuccessful!" + error.toString());
              ErrorHandler.showError(RegisterLockActivity.this, error);
              onConnectionClosed();
            }
          });
        }
        else
        {
          // Example: original "1111" and selected "1111" gives true; selected "1234" gives false,
          // and success then shows the toast saying the combination applies at the next connection
          // to the lock.
          final boolean sync = getKeyCombination().equals(String.valueOf(combination));

          ServiceHelper.updateLock(lockId, getLockTitle(), getKeyCombination(),
              sync,
              new retrofit.Callback<Lock>()
          {
            @Override
            public void success(Lock lock, Response response)
            {
              Log.i("Lock/Update", "Lock updated successful!");

              if (!sync)
              {
                Toast.makeText(RegisterLockActivity.this,
                    R.string.the_combination_will_be_updated_next_time_you_connect_to_lock, Toast.LENGTH_LONG).show();
              }

              onConnectionClosed();
              setResult(RESULT_CODE_SUCCESS);
              finish();
            }

            @Override
            public void failure(RetrofitError error)
            {
              Log.i("Lock/Update", "Lock update unsuccessful!" + error.toString());
              ErrorHandler.showError(RegisterLockActivity.this, error);
              onConnectionClosed();
            }
          });
        }
      }
    });
  }


  private String getLockTitle()
  {
    return titleEditView.getText().toString();
  }

  private String getKeyCombination()
  {
    // The leading empty string makes the whole expression a string concatenation of the four
    // widget values, in order.
    return "" +
        combinator1.getSelectedCombination() +
        combinator2.getSelectedCombination() +
        combinator3.getSelectedCombination() +
        combinator4.getSelectedCombination();
  }
}
