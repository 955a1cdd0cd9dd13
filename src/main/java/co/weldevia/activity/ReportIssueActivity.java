/*
 * Collects an issue report from eight checkboxes and a free-text description. It sends the report
 * through ServiceHelper.reportBySessionId, along with optional session and lock ids taken from the
 * intent. The submit menu action builds a comma-joined title from the checked boxes. If none is
 * checked, it shows a toast and ticks "other" instead of sending. A ProgressDialog from
 * GeneralHelper shows during the request and is dismissed in both callbacks and in onDestroy.
 * isAlive gates the toast, finish and error display.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.service.ServiceHelper;
import co.weldevia.utility.tools.GeneralHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReportIssueActivity extends AppCompatActivity
{
  public static final String SESSION_ID = "sessionId";
  public static final String LOCK_ID = "lockId";
  private CheckBox lock, lights, tire, brakes, shifters, chain, seat, other;
  private EditText descriptionEditText;
  /**
   * Boxed, so null can mean the id was not supplied.
   */
  private Integer sessionId, lockId;
  private ProgressDialog progressDialog;
  private boolean isAlive;

  public static Intent createIntent(Context context, Integer sessionId, Integer lockId)
  {
    Intent intent = new Intent(context, ReportIssueActivity.class);

    intent.putExtra(SESSION_ID, sessionId);
    intent.putExtra(LOCK_ID, lockId);

    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_report_issue);

    Toolbar toolbar = (Toolbar) findViewById(R.id.reportIssueActivity_toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    initViews();

    // -1 is the missing-extra marker and becomes null, so a real id of -1 is also sent as null.
    sessionId = getIntent().getIntExtra(SESSION_ID, -1);
    lockId = getIntent().getIntExtra(LOCK_ID, -1);
    sessionId = (sessionId == -1) ? null : sessionId;
    lockId = (lockId == -1) ? null : lockId;
  }

  private void initViews()
  {
    isAlive = true;
    lock = (CheckBox) findViewById(R.id.reportIssue_lockCheckBox);
    lights = (CheckBox) findViewById(R.id.reportIssue_lightsCheckBox);
    tire = (CheckBox) findViewById(R.id.reportIssue_tireCheckBox);
    brakes = (CheckBox) findViewById(R.id.reportIssue_brakesCheckBox);
    shifters = (CheckBox) findViewById(R.id.reportIssue_shiftersCheckBox);
    chain = (CheckBox) findViewById(R.id.reportIssue_chainCheckBox);
    seat = (CheckBox) findViewById(R.id.reportIssue_seatCheckBox);
    other = (CheckBox) findViewById(R.id.reportIssue_otherCheckBox);

    descriptionEditText = (EditText) findViewById(R.id.reportIssue_descriptionEditText);

    // Created once here and reused for each submission.
    progressDialog = GeneralHelper.createLoadingDialog(this);
  }

  /**
   * Appends each checked box's label and a comma in a fixed order, then deletes the last comma.
   * Checking the first and third boxes, labelled A and C, gives "A,C". When nothing is checked it
   * returns null.
   */
  private String getReportTitle()
  {
    StringBuilder title = new StringBuilder();
    if (lock.isChecked())
    {
      title.append(lock.getText());
      title.append(",");
    }
    if (lights.isChecked())
    {
      title.append(lights.getText());
      title.append(",");
    }
    if (tire.isChecked())
    {
      title.append(tire.getText());
      title.append(",");
    }
    if (brakes.isChecked())
    {
      title.append(brakes.getText());
      title.append(",");
    }
    if (shifters.isChecked())
    {
      title.append(shifters.getText());
      title.append(",");
    }
    if (chain.isChecked())
    {
      title.append(chain.getText());
      title.append(",");
    }
    if (seat.isChecked())
    {
      title.append(seat.getText());
      title.append(",");
    }
    if (other.isChecked())
    {
      title.append(other.getText());
      title.append(",");
    }

    String reportTitle;
    if (title.length() > 0)
    {
      title.deleteCharAt(title.length() - 1);
      reportTitle = title.toString();
    }
    else
    {
      reportTitle = null;
    }

    return reportTitle;
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_report_issue, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    switch (item.getItemId())
    {
      case android.R.id.home:
        finish();
        break;

      case R.id.action_submit:
        String reportTitle = getReportTitle();

        // A null title means no box was checked. Ticking "other" lets the next submit go through.
        if (reportTitle == null)
        {
          Toast.makeText(ReportIssueActivity.this, "selecting at least on checkbox is mandatory", Toast.LENGTH_LONG).show();
          other.setChecked(true);
        }
        else
        {

          reportIssue(sessionId, lockId, descriptionEditText.getText().toString(), reportTitle);
        }

        break;

      default:
        // Only ids not matched above go to the superclass, whose answer is returned.
        handled = super.onOptionsItemSelected(item);

    }
    return handled;
  }

  private void reportIssue(Integer sessionId, Integer lockId, String description, String title)
  {
    // Dismissed in both callbacks, and in onDestroy if the screen closes first.
    progressDialog.show();

    ServiceHelper.reportBySessionId(sessionId, lockId, description, title, new retrofit.Callback<Object>()
    {
      @Override
      public void success(Object t, Response response)
      {
        // After destroy the dialog is already dismissed by onDestroy. isAlive only gates the
        // toast, finish and error display.
        progressDialog.dismiss();

        if (isAlive)
        {
          Toast.makeText(ReportIssueActivity.this, "Report sent", Toast.LENGTH_LONG).show();
          finish();
        }
      }

      @Override
      public void failure(RetrofitError error)
      {
        progressDialog.dismiss();

        if (isAlive)
        {
          ErrorHandler.showError(ReportIssueActivity.this, error);
        }
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    isAlive = false;
    // Dismissing here keeps the dialog from staying attached to a destroyed window.
    progressDialog.dismiss();
  }
}
