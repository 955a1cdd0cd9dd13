/*
 * Shows a cancelable dialog listing found locks, each row drawn from the lock's Bike, and tapping
 * a row opens BikeProfileActivity. contains() records each BleLock on first sighting and posts a
 * runnable on the supplied Handler that drops it again REMOVE_DELAY later. add() and remove() then
 * maintain the adapter rows by Lock or serial. The adapter exists only after onCreateDialog, so
 * add() and remove() cannot touch rows before the dialog is built. A counter lets callers swallow
 * upcoming show() calls, and dismiss() is ignored while the fragment is detached.
 */
package co.weldevia.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import co.weldevia.WeldeviaApplication;
import co.weldevia.R;
import co.weldevia.activity.BikeProfileActivity;
import co.weldevia.adapter.GeneralListAdapter;
import co.weldevia.bluetooth.ble.BleLock;
import co.weldevia.bluetooth.ble.ScanService;
import co.weldevia.service.model.IAdapterListItem;
import co.weldevia.service.model.lock.Bike;
import co.weldevia.service.model.lock.Lock;

import java.util.LinkedList;
import java.util.List;

public class BleListDialog extends DialogFragment {
  /**
   * One minute in milliseconds, counted from the first time contains() sees a lock.
   */
  private static final int REMOVE_DELAY = 60000;
  /**
   * Monitor held by contains() and by every scheduled removal while they read or change list and
   * pendingRemoves.
   */
  private final Object listLock = new Object();
  private ListView listView;
  private GeneralListAdapter adapter;
  private boolean isAttached = false;
  private Handler mHandler;
  private List<BleLock> list;
  /**
   * Number of upcoming show() calls still to be ignored.
   */
  private int blockShows;
  private List<Runnable> pendingRemoves = new LinkedList<Runnable>();

  /**
   * Reuses the fragment already registered under fragmentKey so repeated calls do not stack
   * dialogs; in both cases the handler is replaced, and contains() posts its timers to it.
   */
  public static BleListDialog newInstance(FragmentManager fragmentManager, String fragmentKey, Handler handler) {
    BleListDialog dialog = null;
    if (fragmentManager != null) {
      dialog = (BleListDialog) fragmentManager.findFragmentByTag(fragmentKey);
    }
    if (dialog == null) {
      dialog = new BleListDialog();
    }
    dialog.setHandler(handler);
    return dialog;
  }

  /**
   * Cancels the scheduled removals as well, so none of them later restarts scanning or dismisses a
   * cleared dialog.
   */
  public void clear() {
    if (list != null) {
      list.clear();
    }
    if (adapter != null) {
      adapter.clear();
    }
    clearPendingPosts();
    dismiss();
  }

  @Override
  public synchronized void show(FragmentManager manager, String tag) {
    if (blockShows == 0) {
      super.show(manager, tag);
    } else {
      blockShows--;
    }
  }

  public synchronized void addBlockSemaphore(int num) {
    blockShows += num;
  }
  
  public synchronized void clearBlockSemaphore() {
    blockShows = 0;
  }

  /**
   * Rows match when the Lock equals new Lock(serialNumber), while list entries match on the device
   * name; a null serial changes nothing.
   */
  public void remove(String serialNumber) {
    if (serialNumber != null) {
      if (adapter != null) {
        for (int i = 0; i < adapter.getCount(); i++) {
          Lock lock = (Lock) adapter.getItem(i);
          if (lock.equals(new Lock(serialNumber))) {
            adapter.remove(lock);
          }
        }
      }
      if (list != null) {
        for (int i = 0; i < list.size(); i++) {
          BleLock bleLock = list.get(i);
          if (serialNumber.equals(bleLock.getDevice().getName())) {
            list.remove(bleLock);
          }
        }
      }
    }
  }

  public void setHandler(Handler handler) {
    this.mHandler = handler;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // Each overridden getter reads the row's Bike; a lock without a bike gives null text or image
    // and logs a warning.
    adapter = new GeneralListAdapter(getActivity(), null, false, null) {
      @Override
      protected String getItemFirstText(IAdapterListItem item) {
        Lock lock = (Lock) item;
        Bike bike = lock.getBike();
        String text = null;
        if (bike != null) {
          text = bike.getFirstText();
        } else {
          Log.w("Data", "Lock:" + lock.getId() + " has no bike");
        }
        return text;
      }

      @Override
      protected String getItemSecondText(IAdapterListItem item) {
        Lock lock = (Lock) item;
        Bike bike = lock.getBike();
        String text = null;
        if (bike != null) {
          text = bike.getSecondText();
        } else {
          Log.w("Data", "Lock:" + lock.getId() + " has no bike");
        }
        return text;
      }

      @Override
      protected String getItemImageUrl(IAdapterListItem item) {
        Lock lock = (Lock) item;
        Bike bike = lock.getBike();
        String text = null;
        if (bike != null) {
          text = bike.getImageUrl();
        } else {
          Log.w("Data", "Lock:" + lock.getId() + " has no bike");
        }
        return text;
      }
    };
    Dialog dialog = new Dialog(getActivity(), R.style.BleDialogTheme);
    dialog.setTitle(R.string.founded_bikes);
    dialog.setCancelable(true);
    dialog.setContentView(R.layout.dialog_ble_list);

    listView = (ListView) dialog.findViewById(R.id.bleDialog_bikeList);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's Lock goes to the profile screen, and the dialog then closes only if
        // still attached.
        Lock lock = (Lock) BleListDialog.this.adapter.getItem(position);
        startActivity(BikeProfileActivity.createIntent(getActivity(), lock, false));
        if (isAttached()) {
          BleListDialog.this.dismiss();
        }
      }
    });

    return dialog;
  }

  /**
   * A lock already present, by equals(), is not added again, so repeated scan reports give one
   * row; before onCreateDialog the call does nothing.
   */
  public void add(Lock lock) {
    if (adapter != null) {
      boolean found = false;
      for (int i = 0; i < adapter.getCount(); i++) {
        if (adapter.getItem(i).equals(lock)) {
          found = true;
        }
      }
      if (!found) {
        adapter.add(lock);
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    isAttached = true;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    isAttached = false;
  }

  @Override
  public void dismiss() {
    // Lets timers and clear() call dismiss() at any time without acting on a detached fragment.
    if (isAttached()) {
      super.dismiss();
    }
  }

  public boolean isAttached() {
    return isAttached;
  }

  /**
   * Returns whether the lock is already known; an unknown lock is added and
   * scheduled to be dropped again after REMOVE_DELAY milliseconds.
   */
  public boolean contains(BleLock bleLock) {
    synchronized (listLock) {
      // Created lazily on the first contains() call.
      if (list==null){
        list = new LinkedList<BleLock>();
      }
      boolean result = false;
      for (BleLock lock : list) {
        if (bleLock.equals(lock)) {
          result = true;
          break;
        }
      }
      // Only a first sighting schedules a removal; seeing the lock again within the minute returns
      // true and does not reset its timer.
      if (!result) {
        list.add(bleLock);
        
        // When it runs, this takes the BleLock it was scheduled for out of the list, if still
        // there, and removes the matching adapter entry. It closes the dialog once the adapter is
        // empty. Afterwards it sends Command 1 to ScanService in every case, including an empty
        // list or a caught exception.
        Runnable removeLockFilter = new Runnable() {
          @Override
          public void run() {
            synchronized (listLock) {
              String serialNumber = null;
              try {
                pendingRemoves.remove(this);
                if (list != null && list.remove(bleLock)) {
                  serialNumber = bleLock.getName();
                }
                if (adapter != null) {
                  if (serialNumber != null) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                      Lock lock = (Lock) adapter.getItem(i);
                      if (lock.equals(new Lock(serialNumber))) {
                        adapter.remove(lock);
                      }
                    }
                  }
                  if (adapter.isEmpty()) {
                    dismiss();
                  }
                }
              } catch (Exception e) {
                Log.e("BleListDialog", "removing a found lock failed", e);
              }

              Intent intent = new Intent(WeldeviaApplication.context, ScanService.class);
              intent.putExtra(ScanService.COMMAND_KEY, ScanService.COMMAND_RESTART_SCAN);
              WeldeviaApplication.context.startService(intent);
            }
          }
        };
        pendingRemoves.add(removeLockFilter);
        // mHandler must already be set, through newInstance or setHandler, before the first new
        // lock arrives.
        mHandler.postDelayed(removeLockFilter, REMOVE_DELAY);

      }
      return result;
    }
  }

  public void clearPendingPosts() {
    for (Runnable runnable : pendingRemoves) {
      mHandler.removeCallbacks(runnable);
    }
    pendingRemoves.clear();
  }
  
  /**
   * Gives the last BleLock whose name equals serialNumber, or null when none matches or no lock
   * has been seen yet; serialNumber must not be null.
   */
  public BleLock getItem(String serialNumber) {
      BleLock result = null;
      if (list!=null){
          for (BleLock bleLock:list){
              if (serialNumber.equals(bleLock.getName())){
                  result = bleLock;
              }
          }
      }
      return result;
  }
}
