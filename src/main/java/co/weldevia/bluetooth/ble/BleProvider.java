/*
 * Gets the answer to a lock's challenge, then decides whether the lock's combination is synced or
 * a firmware update is offered first. When GeneralHelper.ownsLock says the user owns the lock, the
 * answer is computed locally and delivered at once, and the server is still asked, but only for
 * the combination; otherwise the server's reply supplies the answer, the lock id and the
 * combination. After a successful server reply, checkFirmwareVersion reads the version from the
 * FirmwareCommunicator, asks the server whether it is current, and leads to doSyncCombination,
 * doUpdateFirmware or a dialog. sendLockAuth works the same way: owned locks succeed at once.
 */
package co.weldevia.bluetooth.ble;

import android.location.Location;
import android.util.Log;

import co.weldevia.WeldeviaApplication;
import co.weldevia.bluetooth.ble.firmware.FirmwareCommunicator;
import co.weldevia.bluetooth.ble.firmware.IEEPROMTaskResponse;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.FirmwareVersionResponse;
import co.weldevia.service.model.probe.UserAuthResponse;
import co.weldevia.utility.DialogHandler;
import co.weldevia.utility.IDialogResponse;
import co.weldevia.utility.tools.GeneralHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BleProvider {
    /**
     * Created eagerly at class load; the instance holds no state besides the shared nop callback.
     */
    private static BleProvider ourInstance = new BleProvider();

    private BleProvider() {
    }

    public static BleProvider getInstance() {
        return ourInstance;
    }

    /**
     * Results arrive through two callbacks in order: first the challenge answer with a lock id,
     * later the combination outcome. The challenge goes to the server as a hex string.
     */
    public void getChallengeAndCombinationResponse(String serial, Bytes16 challengeFromBike, Location loc,
                                                   final FirmwareCommunicator firmwareUpdateMachine,
                                                   final IChallengeResponseCallback iChallengeResponseCallback,
                                                   final ICombinationResponseCallback iCombinationResponseCallback) {
        if (GeneralHelper.ownsLock(serial)) {
            // For an owned lock the answer and the lock id come from local data, so the bike is
            // answered without waiting for the network.
            Bytes16 challengeResponse = Utils.encryptChallengeOfOwnedBike(challengeFromBike, serial);
            iChallengeResponseCallback.receivedChallengeResponse(challengeResponse, GeneralHelper.getOwnLock(serial).id);
            // This server call is made only for the combination; its challenge answer is not used
            // here.
            ServiceHelper.getUserAuth(serial, challengeFromBike.toHexString(), loc, new Callback<UserAuthResponse>() {
                @Override
                public void success(UserAuthResponse userAuthResponse, Response response) {
                    checkFirmwareVersion(firmwareUpdateMachine, userAuthResponse.answer.combination, iCombinationResponseCallback);
                }

                // On failure neither callback is called; the challenge was already answered above,
                // and the combination step never starts.
                @Override
                public void failure(RetrofitError error) {
                }
            });

        } else {
            ServiceHelper.getUserAuth(serial, challengeFromBike.toHexString(), loc, new Callback<UserAuthResponse>() {
                @Override
                public void success(UserAuthResponse userAuthResponse, Response response) {
                    // The challenge answer is delivered before the firmware check begins, so the
                    // lock can be answered while the version is read.
                    iChallengeResponseCallback.receivedChallengeResponse(new Bytes16(userAuthResponse.getChallengeResponse()), userAuthResponse.answer.lock);
                    checkFirmwareVersion(firmwareUpdateMachine, userAuthResponse.answer.combination, iCombinationResponseCallback);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Only the challenge callback hears of the error; the combination callback is
                    // not called on this path.
                    iChallengeResponseCallback.receivedChallengeFail(error);
                }
            });
        }
    }

    /**
     * For an owned lock success is reported synchronously, before the server call, and that call's
     * outcome is discarded through nop. Otherwise success or failure waits for the server.
     */
    public void sendLockAuth(String serial, long lockId, Location loc, String respondingChallenge, final ILockAuthResponse iLockAuthResponse) {
        if (GeneralHelper.ownsLock(serial)) {
            iLockAuthResponse.success();
            ServiceHelper.getLockAuth(lockId, respondingChallenge, loc, nop);
        } else {
            ServiceHelper.getLockAuth(lockId, respondingChallenge, loc, new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    iLockAuthResponse.success();
                }

                @Override
                public void failure(RetrofitError error) {
                    iLockAuthResponse.fail(error);
                }
            });
        }
    }

    /**
     * One callback that ignores both outcomes, shared by every owned-lock sendLockAuth call.
     */
    private final Callback<Object> nop = new Callback<Object>() {
        @Override
        public void success(Object o, Response response) {
        }

        @Override
        public void failure(RetrofitError retrofitError) {
        }
    };

    /**
     * Each failure along the chain, whether reading the version from the lock or asking the
     * server, falls back to doSyncCombination, so a failed check does not hold back the
     * combination.
     */
    private void checkFirmwareVersion(final FirmwareCommunicator firmwareUpdateMachine,
                                      final String combination,
                                      final ICombinationResponseCallback iCombinationResponseCallback) {
        firmwareUpdateMachine.getVersion(new IEEPROMTaskResponse() {
            @Override
            public void success(String version) {
                Log.d("FirmwareUpdate", "version is:" + version);
                ServiceHelper.checkFirmwareVersion(version, new Callback<FirmwareVersionResponse>() {
                    @Override
                    public void success(final FirmwareVersionResponse firmwareVersionResponse, Response response) {
                        // A true updated flag means the lock already runs current firmware, so the
                        // sync goes ahead with no prompt.
                        if (firmwareVersionResponse.updated) {
                            iCombinationResponseCallback.doSyncCombination(combination);
                        } else {
                            Log.d("FirmwareUpdate", "start Idle mode");
                            // Idle mode starts before any prompt is shown. The "Later!" answer
                            // stops it again, and so does a sync with no one to ask.
                            firmwareUpdateMachine.startIdleMode();
                            if (WeldeviaApplication.uiContext != null) {
                                // A critical update gets a one-button dialog whose OK leads to
                                // doUpdateFirmware. Its negativeResponse does nothing, so that
                                // path neither stops idle mode nor syncs.
                                if (firmwareVersionResponse.critical) {
                                    DialogHandler.showConfirmDialog(WeldeviaApplication.uiContext, "New firmware available",
                                            "Firmware " + firmwareVersionResponse.latest_version + " is available. Please update your lock's firmware.", "OK", new IDialogResponse() {
                                                @Override
                                                public void positiveResponse() {
                                                    iCombinationResponseCallback.doUpdateFirmware(firmwareVersionResponse.url, firmwareVersionResponse.critical, combination);
                                                }

                                                @Override
                                                public void negativeResponse() {
                                                }

                                            });
                                } else {
                                    // The non-critical dialog has two buttons: "OK" starts the
                                    // update, "Later!" is the negative answer.
                                    DialogHandler.showConfirmDialog(WeldeviaApplication.uiContext, "New firmware available",
                                            "Firmware  " + firmwareVersionResponse.latest_version + " is available. Please update your lock's firmware.", "OK", "Later!", new IDialogResponse() {
                                                @Override
                                                public void positiveResponse() {
                                                    Log.d("FirmwareUpdate", "positive");
                                                    iCombinationResponseCallback.doUpdateFirmware(firmwareVersionResponse.url, firmwareVersionResponse.critical, combination);
                                                }

                                                @Override
                                                public void negativeResponse() {
                                                    Log.d("FirmwareUpdate", "negative");
                                                    firmwareUpdateMachine.stopIdleMode();
                                                    iCombinationResponseCallback.doSyncCombination(combination);
                                                }
                                            });
                                }
                            } else {
                                firmwareUpdateMachine.stopIdleMode();
                                iCombinationResponseCallback.doSyncCombination(combination);

                            }
                        }
                    }

                    // A failed version check on the server is treated like an up-to-date lock.
                    @Override
                    public void failure(RetrofitError error) {
                        iCombinationResponseCallback.doSyncCombination(combination);
                    }
                });
            }

            // The reason from the lock is dropped; the sync proceeds as if no update were needed.
            @Override
            public void fail(String reason) {
                iCombinationResponseCallback.doSyncCombination(combination);
            }
        });


    }

}
