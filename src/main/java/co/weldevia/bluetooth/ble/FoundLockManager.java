package co.weldevia.bluetooth.ble;

import android.app.FragmentManager;
import android.os.Handler;
import android.os.Looper;

import co.weldevia.WeldeviaApplication;
import co.weldevia.activity.BaseActivity;
import co.weldevia.fragments.dialog.BleListDialog;
import co.weldevia.service.model.lock.Lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Locks met while scanning, keyed by serial number (the device name). A lock counts as found once
 * until the next clearFilter, so ScanService probes it once per scan round. Locks the user may
 * rent are kept with their server Lock for the discovered bikes list.
 */
public class FoundLockManager {
    private static final String LIST_DIALOG = "listDialog";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<BleLock> filter = new HashSet<BleLock>();
    private final Map<String, BleLock> bleLocks = new LinkedHashMap<String, BleLock>();
    private final Map<String, Lock> accessibleLocks = new LinkedHashMap<String, Lock>();

    public synchronized void clearFilter() {
        filter.clear();
    }

    /**
     * Remembers the sighting; true when the lock was not seen since the last clearFilter.
     */
    public synchronized boolean lockFound(BleLock bleLock) {
        bleLocks.put(bleLock.getName(), bleLock);
        return filter.add(bleLock);
    }

    /**
     * Also lists the lock in the found-bikes dialog of the resumed screen, if there is one; the
     * dialog drops each sighting again after a while.
     */
    public synchronized void accessibleLockFound(BleLock bleLock, Lock lock) {
        bleLocks.put(bleLock.getName(), bleLock);
        accessibleLocks.put(bleLock.getName(), lock);
        BaseActivity screen = WeldeviaApplication.uiContext;
        if (screen != null) {
            FragmentManager fragments = screen.getFragmentManager();
            BleListDialog dialog = BleListDialog.newInstance(fragments, LIST_DIALOG, handler);
            if (!dialog.contains(bleLock)) {
                if (!dialog.isAdded()) {
                    dialog.show(fragments, LIST_DIALOG);
                    // The dialog builds its list when shown; add() drops locks before that.
                    fragments.executePendingTransactions();
                }
                dialog.add(lock);
            }
        }
    }

    /**
     * The scanned lock with this serial number, or null when it was never seen.
     */
    public synchronized BleLock getLock(String serialNumber) {
        return bleLocks.get(serialNumber);
    }

    /**
     * A copy, in the order the locks were found.
     */
    public synchronized Collection<Lock> getLocks() {
        return new ArrayList<Lock>(accessibleLocks.values());
    }
}
