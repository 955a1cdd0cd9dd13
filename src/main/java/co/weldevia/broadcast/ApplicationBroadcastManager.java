/*
 * Registers receivers for, and sends, an ordered broadcast that announces a registered lock. The
 * same permission string guards both the send and every registration. Receivers subscribe through
 * registerForLockRegistered with a priority, and fireLockRegistered then delivers to them one at a
 * time in priority order.
 */
package co.weldevia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ApplicationBroadcastManager {

    public static final String RECEIVER_PERMISSION = "co.weldevia.BroadcastReceiverPermission";
    public static final String ACTION_LOCK_REGISTERED = "co.weldevia.LockRegistered";

    public static void registerForLockRegistered(Context context, int priority, BroadcastReceiver receiver) {
        registerBroadCastForAction(context, receiver, priority, ACTION_LOCK_REGISTERED);
    }

    public static void fireLockRegistered(Context context){
        context.sendOrderedBroadcast(new Intent(ACTION_LOCK_REGISTERED), RECEIVER_PERMISSION);
    }

    protected static void registerBroadCastForAction(Context context, BroadcastReceiver broadcastReceiver, int priority, String action) {
        IntentFilter filter = new IntentFilter(action);
        // In an ordered broadcast, receivers with a higher priority get the intent first.
        filter.setPriority(priority);
        //should we also think about case when receiver will be unregister incorrect
        context.registerReceiver(broadcastReceiver, filter, RECEIVER_PERMISSION, null);
    }

}
