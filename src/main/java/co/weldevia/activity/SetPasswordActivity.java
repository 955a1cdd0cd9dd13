/*
 * Collects a new password twice plus a phone number, checks locally that the password is non-empty
 * and that both entries match, then sends the password and phone number through
 * ServiceHelper.setPassword while a non-cancelable progress dialog blocks the screen. The submit
 * menu item starts the request. On success the activity returns RESULT_OK to its caller and
 * closes; on failure the error goes to ErrorHandler and the form stays open. The isAlive flag,
 * cleared in onDestroy, keeps late callbacks from touching a destroyed activity.
 */
package co.weldevia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.service.ServiceHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SetPasswordActivity extends AppCompatActivity
{
	/**
	 * The intent carries no extras; the outcome reaches the caller only as RESULT_OK after a
	 * successful request.
	 */
	public static Intent createIntent(Context context)
	{
		Intent intent = new Intent(context, SetPasswordActivity.class);
		return intent;
	}

	private EditText	password;
	private EditText	repeatPassword;
	private EditText	phoneNumber;
	private ProgressDialog progressDialog;
	/**
	 * Set true in initViews and false in onDestroy; both network callbacks read it before showing
	 * a toast or error, setting a result or finishing.
	 */
	private boolean isAlive;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);

		Toolbar toolbar = (Toolbar) findViewById(R.id.setPasswordActivity_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Set Password");
		initViews();
	}

	private void initViews()
	{
		isAlive = true;
		password = (EditText) findViewById(R.id.setPasswordActivity_password);
		repeatPassword = (EditText) findViewById(R.id.setPasswordActivity_repeatPassword);
		phoneNumber = (EditText) findViewById(R.id.setPasswordActivity_phoneNumber);
		progressDialog = new ProgressDialog(this);
		// The user cannot dismiss the dialog, so it blocks the screen until a callback or
		// onDestroy dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.please_wait));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_set_password, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home and submit are consumed here; any other item goes to the superclass, whose return
		// value is passed through.
		boolean handled = true;
		int id = item.getItemId();

		switch (id)
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.action_submit:
				setPassword(password.getText().toString(), repeatPassword.getText().toString()
					, phoneNumber.getText().toString());
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	private void setPassword(String password, String repeatPassword, String phoneNumber)
	{
		// An empty password stops before any request; the phone number is not checked and is sent
		// as typed, even when empty.
		if(password.equals(""))
		{
			Toast.makeText(this, R.string.insert_password, Toast.LENGTH_LONG).show();
			return;
		}

		// The comparison is exact and case-sensitive, so "abc" and "abc " count as different.
		if(!password.equals(repeatPassword))
		{
			Toast.makeText(this, R.string.passwords_not_match, Toast.LENGTH_LONG).show();
			return;
		}

		// Shown only after both checks pass, so a rejected form never blocks the screen.
		progressDialog.show();

		ServiceHelper.setPassword(password, phoneNumber, new Callback<Object>()
		{
			@Override
			public void success(Object object, Response response)
			{
				// Once the activity is gone, onDestroy has already dismissed the dialog, so this
				// dismiss does nothing.
				progressDialog.dismiss();
				if(!isAlive)
					return;
				Toast.makeText(SetPasswordActivity.this, R.string.data_is_set_successfully, Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void failure(RetrofitError error)
			{
				progressDialog.dismiss();
				if(!isAlive)
					return;
				ErrorHandler.showError(SetPasswordActivity.this, error);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		isAlive = false;
		progressDialog.dismiss();
	}
}
