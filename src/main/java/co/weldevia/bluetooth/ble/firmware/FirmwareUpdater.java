/*
 * Runs multi-step EEPROM jobs on the firmware device by chaining the communicator's helpers: a
 * firmware update, a combination-code check and a combination-code change. Each public entry point
 * stores its inputs and the caller's callback, sets the first MachineState and steps
 * nextStateMachine once. Every helper gets this object as its IEEPROMTaskResponse, so each
 * completed task calls success() and steps the machine again. A failure is passed to the caller
 * prefixed with the current state's name, and the chain stops there. All three jobs share
 * machineState and updateResponse, so only one can be followed at a time.
 */
package co.weldevia.bluetooth.ble.firmware;

import android.util.Log;

public class FirmwareUpdater extends FirmwareCommunicator implements IEEPROMTaskResponse {

    private MachineState machineState;
    private byte[] appData;
    private byte[] paramsData;
    private IEEPROMTaskResponse updateResponse;
    private byte[] combinationCodeBytes;

    public FirmwareUpdater(IFirmwareMachineLogMonitor machineLog, ICommandRequest commandRequest) {
        super(machineLog, commandRequest);
    }

    public void updateEEPROM(byte[] appBytes, byte[] paramsBytes, IEEPROMTaskResponse updateResponse) {
        this.appData = appBytes;
        this.paramsData = paramsBytes;
        this.updateResponse = updateResponse;
        this.machineState = MachineState.updateState_1_start;
        this.nextStateMachine();
    }

    public void checkCombinationCode(byte[] combinationCodeBytes, IEEPROMTaskResponse updateResponse) {
        this.combinationCodeBytes = combinationCodeBytes;
        this.updateResponse = updateResponse;
        this.machineState = MachineState.combinationCodeCheckSate_1_start;
        this.nextStateMachine();
    }

    public void changeCombinationCode(byte[] combinationCodeBytes, IEEPROMTaskResponse updateResponse) {
        this.combinationCodeBytes = combinationCodeBytes;
        this.updateResponse = updateResponse;
        this.machineState = MachineState.combinationCodeChangeSate_1_start;
        this.nextStateMachine();
    }

    /**
     * machineState names the task that is currently running. Each case sets the state for the task
     * it starts, and when that task succeeds, the switch lands on that state and starts the next
     * task. The update gets the image in use, writes the app into the other image, verifies it,
     * writes and verifies the params, swaps, then restarts. With image 0 active, the app goes to
     * DS2_ADDR and the params to PS2_ADDR.
     */
    private void nextStateMachine() {
        Log.d("FirmwareMachine", "state: " + this.machineState);
        switch (this.machineState) {
            case updateState_1_start:
                this.machineState = MachineState.updateState_2_checkActiveImage;
                this.getImageInUse = new GetImageInUse(this);
                break;
            case updateState_2_checkActiveImage:
                this.machineState = MachineState.updateState_3_writeApp;
                this.writeEEPROM(getImageInUse.getAppWriteLocation(), this.appData, this);
                break;
            case updateState_3_writeApp:
                this.machineState = MachineState.updateState_4_verifyApp;
                this.readAndVerifyEEPROM(getImageInUse.getAppWriteLocation(), this.appData, this);
                break;
            case updateState_4_verifyApp:
                this.machineState = MachineState.updateState_5_writeParams;
                this.writeEEPROM(getImageInUse.getParamsWriteLocation(), this.paramsData, this);
                break;
            case updateState_5_writeParams:
                this.machineState = MachineState.updateState_6_verifyParams;
                this.readAndVerifyEEPROM(getImageInUse.getParamsWriteLocation(), this.paramsData, this);
                break;
            case updateState_6_verifyParams:
                this.machineState = MachineState.updateState_7_swap;
                this.swapAndRestart = new SwapAndRestart(this);
                break;
            case updateState_7_swap:
                // Reached when the swap reply arrives. restart() sends RESET only if the swap
                // status was 0x01, and the caller is then told the update succeeded.
                this.machineState = MachineState.reset;
                this.swapAndRestart.restart();
                this.updateResponse.success("Update Success");
                break;
            case reset:
                this.machineState = MachineState.none;
                break;
            case none:
                break;

            case combinationCodeCheckSate_1_start:
                this.machineState = MachineState.combinationCodeCheckSate_2_getCombinationCodeLocation;
                this.getImageInUse = new GetImageInUse(this);
                break;
            case combinationCodeCheckSate_2_getCombinationCodeLocation:
                this.machineState = MachineState.combinationCodeCheckSate_3_verifyCombinationCode;
                this.readAndVerifyEEPROM(getImageInUse.getCombinationCodeLocation(), this.combinationCodeBytes, this);
                break;
            case combinationCodeCheckSate_3_verifyCombinationCode:
                // Leaves machineState unchanged. A mismatch never reaches this case, because the
                // verify helper reports it through fail().
                this.updateResponse.success("verify Success");
                break;

            case combinationCodeChangeSate_1_start:
                this.machineState = MachineState.combinationCodeChangeSate_2_getCombinationCodeLocation;
                this.getImageInUse = new GetImageInUse(this);
                break;
            case combinationCodeChangeSate_2_getCombinationCodeLocation:
                this.machineState = MachineState.combinationCodeChangeSate_3_writeCombinationCode;
                this.writeEEPROM(getImageInUse.getCombinationCodeLocation(), this.combinationCodeBytes, this);
                break;
            case combinationCodeChangeSate_3_writeCombinationCode:
                this.machineState = MachineState.combinationCodeChangeSate_4_verifyNewCombinationCode;
                this.readAndVerifyEEPROM(getImageInUse.getCombinationCodeLocation(), this.combinationCodeBytes, this);
                break;
            case combinationCodeChangeSate_4_verifyNewCombinationCode:
                // Both the write and the read-back matched, so the machine goes idle before
                // notifying the caller.
                this.machineState = MachineState.none;
                this.updateResponse.success("combination Code change Success");
                break;

        }
    }

    /**
     * Called by every helper this class starts; it logs the message and steps the state machine.
     */
    @Override
    public void success(String message) {
        Log.d("FirmwareMachine", "success: " + message);
        this.log.message(message);
        this.nextStateMachine();
    }

    /**
     * Does not step the machine, so machineState still names the failed task and leads the
     * message, for example "updateState_4_verifyApp : No Match...".
     */
    @Override
    public void fail(String message) {
        Log.d("FirmwareMachine", "fail: " + message);
        this.updateResponse.fail(this.machineState.toString() + " : " + message);

    }

    /**
     * The three chains in step order, followed by reset and none; none ignores any further
     * successes.
     */
    enum MachineState {
        updateState_1_start,
        updateState_2_checkActiveImage,
        updateState_3_writeApp,
        updateState_4_verifyApp,
        updateState_5_writeParams,
        updateState_6_verifyParams,
        updateState_7_swap,

        combinationCodeCheckSate_1_start,
        combinationCodeCheckSate_2_getCombinationCodeLocation,
        combinationCodeCheckSate_3_verifyCombinationCode,

        combinationCodeChangeSate_1_start,
        combinationCodeChangeSate_2_getCombinationCodeLocation,
        combinationCodeChangeSate_3_writeCombinationCode,
        combinationCodeChangeSate_4_verifyNewCombinationCode,

        reset,
        none
    }
}
