/*
 * Base for screens that start ScanService when launched with enableScan true, and that hold a
 * loading dialog through a weak reference. showProgressDialog creates the dialog again whenever it
 * is missing or has been collected. onConnectionClosed dismisses it only if it is still referenced
 * and showing.
 */
package co.weldevia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import co.weldevia.bluetooth.ble.ScanService;
import co.weldevia.utility.tools.GeneralHelper;

import java.lang.ref.WeakReference;

/**
 * onCreate is final, so subclasses set up only through readParams followed by initViews.
 */
public abstract class ScanBaseActivity extends BaseActivity
{
  public static final String KEY_ENABLE_SCAN = "enableScan";
  private WeakReference<ProgressDialog> wrProgressDialog;

  @Override
  final protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // readParams runs before initViews, so an override can store values that initViews then uses.
    readParams();
    initViews(savedInstanceState);
  }

  @Override
  public void onConnectionClosed()
  {
    if (wrProgressDialog != null && wrProgressDialog.get()!= null && wrProgressDialog.get().isShowing())
    {
      wrProgressDialog.get().dismiss();
    }
  }

  protected void readParams()
  {
    Intent data = getIntent();

    if (data != null && data.getBooleanExtra(KEY_ENABLE_SCAN, false))
    {
      startService(new Intent(this, ScanService.class));
    }
  }

  protected abstract void initViews(Bundle savedInstanceState);

  @Override
  protected void onResume()
  {
    super.onResume();

    Log.d("Cycle", "Resume");
  }

  @Override
  public void showProgressDialog()
  {
    // The weak reference may have been cleared, so a new dialog is built rather than showing a
    // null one.
    if (wrProgressDialog == null || wrProgressDialog.get() == null)
    {
      wrProgressDialog = new WeakReference<>(GeneralHelper.createLoadingDialog(this));
    }

    wrProgressDialog.get().show();
  }
}
