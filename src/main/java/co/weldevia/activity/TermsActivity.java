/*
 * Shows service terms passed in by the caller and answers with RESULT_OK plus the caller's plan id
 * when the user accepts, or RESULT_CANCELED when they cancel. The plan id is not used here; it
 * only travels from the launching intent into the result intent.
 */
package co.weldevia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.weldevia.R;

public class TermsActivity extends Activity
{

	public static final String SERVICE_TERMS = "ServiceTerms";
	public static final String PLAN_ID = "PlanId";

	private String serviceTerms;
	private TextView termsTextView;

	public static Intent createIntent(Context context, String serviceTerms, int planId)
	{
		Intent intent = new Intent(context, TermsActivity.class);
		intent.putExtra(SERVICE_TERMS, serviceTerms);
		intent.putExtra(PLAN_ID, planId);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		serviceTerms = getIntent().getStringExtra(SERVICE_TERMS);
		initViews();
	}

	private void initViews()
	{
		termsTextView = (TextView) findViewById(R.id.termsActivity_text);
		findViewById(R.id.termsActivity_accept).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reads the plan id from the launching intent again; if that extra is absent, -1
				// is returned to the caller.
				TermsActivity.this.setResult(RESULT_OK, new Intent()
						.putExtra(PLAN_ID, getIntent().getIntExtra(PLAN_ID, -1)));
				finish();
			}
		});
		findViewById(R.id.termsActivity_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No data intent is attached, so a caller reading PLAN_ID after a cancel gets
				// nothing from this activity.
				TermsActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});
		setValues();
	}

	private void setValues()
	{
		termsTextView.setText(serviceTerms);
	}

}
