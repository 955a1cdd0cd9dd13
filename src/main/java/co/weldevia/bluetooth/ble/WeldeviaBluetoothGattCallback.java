/*
 * Drives one lock connection through GATT callbacks. On connect it arms a disconnect timer and
 * discovers services, then enables notifications on the auth, lock-state and firmware
 * characteristics. Notifications are handled on the main thread. A challenge is answered through
 * BleProvider and the answer is written back, then the lock-auth value is sent on. Lock-state
 * changes go to the server and the listener, and firmware responses go to the shared
 * FirmwareUpdater, which also runs firmware flashing and combination sync. The lockId stored after
 * a successful challenge is used by each later step and is cleared on disconnect or failure.
 */
package co.weldevia.bluetooth.ble;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.weldevia.WeldeviaApplication;
import co.weldevia.bluetooth.ble.firmware.DownloadAndUnzipFirmwareBinaries;
import co.weldevia.bluetooth.ble.firmware.FirmwareCommunicator;
import co.weldevia.bluetooth.ble.firmware.FirmwareUpdater;
import co.weldevia.bluetooth.ble.firmware.IEEPROMTaskResponse;
import co.weldevia.bluetooth.ble.firmware.IFirmwareBinariesCallback;
import co.weldevia.bluetooth.ble.firmware.IFirmwareMachineLogMonitor;
import co.weldevia.location.BestLocationCollector;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.probe.UserAuthResponse;
import co.weldevia.utility.tools.GeneralHelper;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WeldeviaBluetoothGattCallback extends BluetoothStableGattCallback {

    private static final String TAG = "Weldevia-Gatt";

    /**
     * Milliseconds until the timer runnable disconnects; each lock-state notification pushes it
     * back, and a firmware update stops it.
     */
    private static final int DISCONNECT_TIMER = 9000;

    public static final String UUID_SERVICE_WELDEVIA_OAUTH = "693DFEDF-2834-4DBB-8F59-E426C093BA26";

    public static final String UUID_WELDEVIA_CHALLENGE = "0ebfc6e7-9cc5-4cbd-af21-fee21256d4f9";
    public static final String UUID_WELDEVIA_CHALLENGE_RESPONSE = "b5db1ee0-5c2d-4b56-866d-6297702f85d0";
    public static final String UUID_WELDEVIA_LOCK_STATE = "61869647-7b4e-4643-9c76-95d745ce501e";
    public static final String UUID_WELDEVIA_LOCK_AUTH = "dc186f74-38d3-47ec-af06-521471d29fe0";
    /**
     * Values decoded from the lock-state characteristic; the map holds them as "1" and "0" only to
     * label log lines.
     */
    public static final int LOCK_STATE_LOCKED = 1;
    public static final int LOCK_STATE_UNLOCKED = 0;
    private LogEventListener logEventListener;
    private OnConnectionStateListener listener;
    /**
     * Set from the challenge-response callback; read by lock auth, lock-state updates and
     * combination sync; reset to null by invalidate.
     */
    private Long lockId;
    /**
     * Created on the main looper by disconnectOnTime; the restart and shutdown methods touch it
     * only while isTimerStarted is true, which disconnectOnTime sets after creating it.
     */
    private Handler handler;
    /**
     * Translates UUID strings and lock-state values into readable labels for log text only; a key
     * that is not found yields null in the log line.
     */
    public HashMap<String, String> map = new HashMap<String, String>();
    /**
     * Only logs the outcome of the server lock-state update; nothing is retried.
     */
    private Callback<Object> updateStateCallback = new Callback<Object>() {
        @Override
        public void success(Object o, Response response) {
            log("lock state updated successfully");
        }

        @Override
        public void failure(RetrofitError error) {
            log("lock state update failed");
        }
    };

    /*
        START firmware update vars */
    private final FirmwareUpdater firmwareUpdateMachine;
    private final IFirmwareMachineLogMonitor logMonitor;
    /*
        END firmware update vars */

    private boolean isTimerStarted = false;

    /**
     * A single runnable instance, so removeCallbacks can cancel the exact post made earlier.
     */
    private DisconnectTimerRunnable dcRunnable = new DisconnectTimerRunnable();

    /**
     * Builds the firmware updater with a command sink that writes each command to the firmware
     * command characteristic and drops commands when the gatt is null; both monitors prefix their
     * lines with "FirmwareMachine: ".
     */
    public WeldeviaBluetoothGattCallback(LogEventListener logEventListener) {
        this.logEventListener = logEventListener;
        logMonitor = new IFirmwareMachineLogMonitor() {
            @Override
            public void message(String log) {
                log("FirmwareMachine: " + log);
            }

            @Override
            public void progress(int progress, String title) {
                log("FirmwareMachine: " + title + "\nProgress: " + progress + " %  ");

            }
        };
        firmwareUpdateMachine = new FirmwareUpdater(logMonitor, new FirmwareCommunicator.ICommandRequest() {
            @Override
            public void doCommand(BluetoothGatt gatt, byte[] bytes) {
                if (gatt != null)
                    writeCharacteristic(bytes, gatt,
                            FirmwareCommunicator.UUID_SERVICE_FIRMWARE_UPDATE, FirmwareCommunicator.UUID_FIRMWARE_COMMAND);
            }
        });
        initMap();
    }

    /**
     * Starts the timer that disconnects after {@link #DISCONNECT_TIMER} milliseconds.
     */
    private void disconnectOnTime(BluetoothGatt gatt) {
        handler = new Handler(Looper.getMainLooper());
        // The timer drops this gatt even if the lock never sends a notification.
        dcRunnable.setGatt(gatt);
        // If the timer is already running, only the gatt changes and the pending deadline stays.
        if (!isTimerStarted) {
            isTimerStarted = true;
            restartDisconnectTimer();
        }
    }

    /**
     * Removes any pending run before posting again, so each call moves the disconnect to 9000 ms
     * from now; does nothing when the timer is not started.
     */
    private void restartDisconnectTimer() {
        if (isTimerStarted) {
            handler.removeCallbacks(dcRunnable);
            handler.postDelayed(dcRunnable, DISCONNECT_TIMER);
        }
    }

    /**
     * Clearing the flag lets a later disconnectOnTime arm the timer afresh.
     */
    private void shutdownDisconnectTimer() {
        if (isTimerStarted) {
            handler.removeCallbacks(dcRunnable);
            isTimerStarted = false;
        }
    }

    //** start for logging */
    private void initMap() {
        map.put(UUID_SERVICE_WELDEVIA_OAUTH, "SERVICE_OAUTH");
        map.put(UUID_WELDEVIA_CHALLENGE, "CHALLENGE");
        map.put(UUID_WELDEVIA_CHALLENGE_RESPONSE, "CHALLENGE_RESPONSE");
        map.put(UUID_WELDEVIA_LOCK_STATE, "LOCK_STATE");
        map.put(UUID_WELDEVIA_LOCK_AUTH, "LOCK_AUTH");
        map.put(UUID_CHARACTERISTIC_CONFIG, "CHARACTERISTIC_CONFIG");
        map.put(FirmwareCommunicator.UUID_FIRMWARE_COMMAND, "FIRMWARE_COMMAND");
        map.put(FirmwareCommunicator.UUID_FIRMWARE_RESPONSE, "FIRMWARE_RESPONSE");
        map.put(String.valueOf(LOCK_STATE_LOCKED), "LOCKED");
        map.put(String.valueOf(LOCK_STATE_UNLOCKED), "UNLOCKED");
    }
    //** end for logging */

    public WeldeviaBluetoothGattCallback setOnConnectionStateListener(OnConnectionStateListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    void gattConnected(BluetoothGatt gatt) {
        disconnectOnTime(gatt);
        firmwareUpdateMachine.setGatt(gatt);
        gatt.discoverServices();
        if (listener != null) listener.onConnect();
    }

    @Override
    void gattDisconnected(BluetoothGatt gatt) {
        invalidate();
        shutdownDisconnectTimer();
        if (listener != null) {
            if (gatt != null) listener.onDisconnect(gatt.getDevice());
            else listener.onDisconnect(null);
        }

    }

    @Override
    void gattFail() {
        invalidate();
        if (listener != null) listener.onConnectionFailed();

    }

    @Override
    void gattUnknownError() {
        invalidate();
    }

    private void invalidate() {
        lockId = null;

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        log("write description " + map.get(descriptor.getUuid().toString()) + " for " + map.get(descriptor.getCharacteristic().getUuid().toString()));
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        log("read description " + map.get(descriptor.getUuid().toString()) + " for " + map.get(descriptor.getCharacteristic().getUuid().toString()));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        StringBuilder logText = new StringBuilder("read characteristic " + map.get(characteristic.getUuid().toString()));
        // Only the challenge-response value is added to the log, as hex.
        if (characteristic.getUuid().equals(UUID.fromString(UUID_WELDEVIA_CHALLENGE_RESPONSE)))
            logText.append("\nchallenge response read: ").append((new Bytes16(characteristic)).toHexString());

        log(logText.toString());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        log("write characteristic " + map.get(characteristic.getUuid().toString()));

    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                handleCharacteristic(gatt, characteristic, GeneralHelper.getMyLocationSync());
            }
        });
    }

    /**
     * After close() the stack delivers no further callbacks, so the disconnect is reported here
     * directly and the request queue is emptied, as on a disconnect from the stack (a request in
     * flight is never answered). This also happens when gatt is null.
     */
    public void disconnectGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        queue.clear();
        gattDisconnected(gatt);
    }

    private void handleCharacteristic(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Location myLocation) {
        // The device name serves as the lock serial in every server call below.
        final String serial = gatt.getDevice().getName();
        // Retargets the pending disconnect at the gatt that sent this notification.
        dcRunnable.setGatt(gatt);
        if (characteristic.getUuid().equals(UUID.fromString(UUID_WELDEVIA_CHALLENGE))) {
            log("serial number is:" + serial);
            final Bytes16 challenge = new Bytes16(characteristic);
            log("\nchallenge changed: " + challenge.toHexString());

            if (listener != null) listener.onAuthenticating();
            // Takes two callbacks: one for the challenge result and one for the server's choice
            // between a firmware update and a combination sync.
            BleProvider.getInstance().getChallengeAndCombinationResponse(serial, challenge, myLocation, firmwareUpdateMachine, new IChallengeResponseCallback() {
                @Override
                public void receivedChallengeResponse(Bytes16 bytes16, int lockId) {
                    log("user auth successful");
                    // Stored before the write so that the lock-auth and lock-state steps, which
                    // need lockId, have it.
                    WeldeviaBluetoothGattCallback.this.lockId = (long) lockId;
                    writeCharacteristic(bytes16.getBytes(), gatt, UUID_SERVICE_WELDEVIA_OAUTH, UUID_WELDEVIA_CHALLENGE_RESPONSE);
                }

                @Override
                public void receivedChallengeFail(RetrofitError error) {
                    log("user auth failed");
                    // The connection is dropped before the listener hears of the failure.
                    disconnectGatt(gatt);
                    if (listener != null) listener.onUserAuthFailed(error);
                }
            }, new ICombinationResponseCallback() {

                @Override
                public void doUpdateFirmware(String url, boolean critical, final String combination) {
                    // Stopped so the update is not cut off after DISCONNECT_TIMER ms. If the
                    // update cannot go ahead, the timer is armed again and the combination is
                    // synced instead.
                    shutdownDisconnectTimer();
                    startUpdateFirmware(gatt, url, critical, new IUpdateFail() {
                        @Override
                        public void onFail() {
                            disconnectOnTime(gatt);
                            syncCombination(combination);
                        }
                    });
                }

                @Override
                public void doSyncCombination(String combination) {
                    syncCombination(combination);
                }
            });

        } else if (characteristic.getUuid().equals(UUID.fromString(UUID_WELDEVIA_LOCK_AUTH))) {
            final Bytes16 lockAuth = new Bytes16(characteristic);
            log("\nlock auth changed: " + lockAuth.toHexString());
            // Sends the lock-auth hex to the server with the lockId kept from the challenge step.
            BleProvider.getInstance().sendLockAuth(serial, lockId, myLocation, lockAuth.toHexString(), new ILockAuthResponse() {
                @Override
                public void success() {
                    log("lock auth successful");
                    listener.onAuthenticationSuccessful();
                }

                @Override
                public void fail(RetrofitError error) {
                    log("lock auth failed");
                    // The listener's return value decides whether the connection is dropped: true
                    // disconnects, false keeps it open.
                    if (listener.onLockAuthFailed(error, lockId, lockAuth, serial))
                        disconnectGatt(gatt);
                }
            });
        } else if (characteristic.getUuid().equals(UUID.fromString(UUID_WELDEVIA_LOCK_STATE))) {
            // Each state notification keeps the connection alive for another 9000 ms.
            restartDisconnectTimer();
            // The raw value is read as a long and narrowed to int; 1 is logged as LOCKED and 0 as
            // UNLOCKED.
            Integer lockState = (int) Utils.bytesToLong(characteristic.getValue());
            log("\nlock state changed: " + map.get(String.valueOf(lockState)));
            // Prefers the collector's best location and falls back to the one fetched when the
            // notification was handled.
            Location l = BestLocationCollector.getInstance().getBestLocation();
            if (l == null) l = myLocation;
            ServiceHelper.updateLockState(lockId, lockState, l, updateStateCallback);
            // A further location report for this lock is scheduled 10000 ms later.
            BestLocationCollector.getInstance().sendBestLocationWithDelay(lockId, 10000L);

            if (listener != null) listener.onLockStateChanged(lockState, serial);

        } else if (characteristic.getUuid().equals(UUID.fromString(FirmwareCommunicator.UUID_FIRMWARE_RESPONSE))) {
            // Firmware responses go to the shared updater, which also issues the commands through
            // the constructor's sink.
            firmwareUpdateMachine.response(characteristic);
        }
    }

    /**
     * A null or empty combination does nothing. Otherwise the lock's code is checked first and
     * written only if the check fails. A successful write notifies the listener and reports the
     * sync to the server; a failed write is only logged.
     */
    private void syncCombination(final String combination) {
        log("combination sync:" + combination);
        if (combination != null && !combination.isEmpty()) {
            final byte[] newCombination = UserAuthResponse.Answer.getCombinationBytes(combination);
            firmwareUpdateMachine.checkCombinationCode(newCombination, new IEEPROMTaskResponse() {
                @Override
                public void success(String msg) {
                    log("combination code is:" + combination + "\n" + msg);
                }

                @Override
                public void fail(String msg) {
                    log("changing combination code to:" + combination + "\n" + msg);
                    firmwareUpdateMachine.changeCombinationCode(newCombination, new IEEPROMTaskResponse() {
                        @Override
                        public void success(String msg) {
                            log("combination write success:" + combination + "\n" + msg);
                            if (listener != null)
                                listener.onCombinationChanged();
                            ServiceHelper.notifyLockCombinationSynced(lockId, combination, true);
                        }

                        @Override
                        public void fail(String msg) {
                            log("combination write fail:\n" + msg);
                        }
                    });
                }
            });
        }
    }

    /**
     * Downloads and unzips the firmware, then flashes the app and parameter images while a
     * progress dialog is shown. For a critical update a cancelled or failed flash disconnects
     * instead of falling back to combination sync. With no UI context the download result is
     * dropped, and neither the flash nor updateFail runs.
     */
    private void startUpdateFirmware(final BluetoothGatt gatt, String firmwareUrlAddress, final boolean critical, final IUpdateFail updateFail) {
        // The callback handles both outcomes; execute starts the download with the given URL.
        DownloadAndUnzipFirmwareBinaries firmwareBinaries = new DownloadAndUnzipFirmwareBinaries(new IFirmwareBinariesCallback() {
            @Override
            public void success(byte[] appBytes, byte[] parameterBytes) {
                Log.d("Firmware Download", "lets update");
                // Without a UI context the downloaded images are dropped, and neither flashing nor
                // the fallback runs.
                if (WeldeviaApplication.uiContext != null) {
                    final ProgressDialog progressDialog = new ProgressDialog(WeldeviaApplication.uiContext);
                    progressDialog.setTitle("Updating Firmware");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(100);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCanceledOnTouchOutside(false);
                    // Cancelling stops the running task and leaves idle mode, then falls back as a
                    // failed flash does.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            firmwareUpdateMachine.killTask();
                            firmwareUpdateMachine.stopIdleMode();
                            backToSyncProcessIfNotCritical(gatt, critical, updateFail);
                        }
                    });
                    // Replaces the constructor's monitor so that progress also drives the dialog;
                    // it is not restored afterwards.
                    firmwareUpdateMachine.setLogMonitor(new IFirmwareMachineLogMonitor() {
                        @Override
                        public void message(String log) {
                            log("FirmwareMachine: " + log);
                        }

                        @Override
                        public void progress(int progress, String title) {
                            log("FirmwareMachine: " + title + "\nProgress: " + progress + " %  ");
                            progressDialog.setProgress(progress);
                            progressDialog.setMessage(title);
                        }
                    });
                    progressDialog.show();
                    firmwareUpdateMachine.updateEEPROM(appBytes, parameterBytes, new IEEPROMTaskResponse() {
                        @Override
                        public void success(String msg) {
                            progressDialog.dismiss();
                            // After a successful flash the connection is dropped and the listener
                            // is asked to close its dialog.
                            restartScanning(gatt);
                        }

                        @Override
                        public void fail(String msg) {
                            progressDialog.dismiss();
                            backToSyncProcessIfNotCritical(gatt, critical, updateFail);

                        }
                    });
                }
            }

            @Override
            public void fail(String msg) {
                // A failed download always falls back to combination sync, even for a critical
                // update.
                Log.d("Firmware Download", "Fail: " + msg);
                firmwareUpdateMachine.stopIdleMode();
                updateFail.onFail();

            }
        });
        firmwareBinaries.execute(firmwareUrlAddress);
    }

    private void restartScanning(BluetoothGatt gatt) {
        disconnectGatt(gatt);
        if (listener != null)
            listener.closeDialog();
    }

    private void backToSyncProcessIfNotCritical(BluetoothGatt gatt, boolean critical, IUpdateFail updateFail) {
        // Non-critical: updateFail re-arms the timer and syncs the combination. Critical: the
        // connection is dropped.
        if (!critical)
            updateFail.onFail();
        else {
            restartScanning(gatt);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        log("services discovered");
        List<BluetoothGattService> services = gatt.getServices();
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(UUID.fromString(UUID_SERVICE_WELDEVIA_OAUTH))) {
                enableRemoteNotification(gatt, getCharacteristic(gatt, UUID_SERVICE_WELDEVIA_OAUTH, UUID_WELDEVIA_CHALLENGE));
                enableRemoteNotification(gatt, getCharacteristic(gatt, UUID_SERVICE_WELDEVIA_OAUTH, UUID_WELDEVIA_LOCK_STATE));
                enableRemoteNotification(gatt, getCharacteristic(gatt, UUID_SERVICE_WELDEVIA_OAUTH, UUID_WELDEVIA_LOCK_AUTH));
            } else if (service.getUuid().equals(UUID.fromString(FirmwareCommunicator.UUID_SERVICE_FIRMWARE_UPDATE))) {
                enableRemoteNotification(gatt, getCharacteristic(gatt, FirmwareCommunicator.UUID_SERVICE_FIRMWARE_UPDATE, FirmwareCommunicator.UUID_FIRMWARE_RESPONSE));
                enableRemoteNotification(gatt, getCharacteristic(gatt, FirmwareCommunicator.UUID_SERVICE_FIRMWARE_UPDATE, FirmwareCommunicator.UUID_FIRMWARE_COMMAND));
            }
        }

    }

    @Override
    public BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, String service, String characteristic) {
        return gatt.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(characteristic));
    }

    /**
     * Null messages are ignored; others go to logcat and to the log listener if one is set.
     */
    private void log(String log) {
        if (log != null) {
            Log.d(TAG, log);
            if (logEventListener != null) logEventListener.log(log);
        }
    }

    /**
     * Disconnects whichever gatt was set last; if none was set, it passes null, and disconnectGatt
     * then only clears the queue and reports the disconnect.
     */
    private class DisconnectTimerRunnable implements Runnable {
        private BluetoothGatt gatt;

        public DisconnectTimerRunnable() {
        }

        public DisconnectTimerRunnable(BluetoothGatt gatt) {
            setGatt(gatt);
        }

        public void setGatt(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public void run() {
            disconnectGatt(gatt);
        }
    }

    /**
     * Receives every non-null line passed to log, after it has gone to logcat.
     */
    public interface LogEventListener {
        public void log(String log);
    }

    /**
     * Connection, auth, lock-state and combination events for the UI; the return value of
     * onLockAuthFailed controls whether the connection is dropped.
     */
    public interface OnConnectionStateListener {

        public void onConnect();

        public void onDisconnect(BluetoothDevice bluetoothDevice);

        public void onConnectionFailed();

        public void onAuthenticating();

        public void onAuthenticationSuccessful();

        public void onLockStateChanged(int state, String serial);

        public boolean onLockAuthFailed(RetrofitError error, Long lockId, Bytes16 bytes16, String serial);

        public void onUserAuthFailed(RetrofitError error);

        public void onCombinationChanged();

        public void onGpsIsOff(BluetoothGatt gatt);

        public void closeDialog();
    }
}
