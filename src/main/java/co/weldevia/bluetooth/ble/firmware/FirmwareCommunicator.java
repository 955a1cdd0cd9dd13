/*
 * Drives a byte-command protocol with a firmware device over a BLE GATT connection, with one
 * command awaiting its reply at a time. Each request is framed into bytes and passed to the
 * injected ICommandRequest together with the gatt stored by setGatt. The command is then recorded
 * in lastCommand, and response() uses that value to route the device's reply to the helper that
 * sent the command. The helpers cover the version, the active image, segmented EEPROM writes,
 * segmented read-back verification and an image swap; each one stops idle mode, sends its first
 * command from its constructor and reports the result through an IEEPROMTaskResponse. Between
 * tasks, an optional idle loop sends a NOP every four seconds for as long as the previous NOP was
 * answered.
 */
package co.weldevia.bluetooth.ble.firmware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;

public class FirmwareCommunicator {
    public static final String UUID_SERVICE_FIRMWARE_UPDATE = "96795A0E-FBC5-4219-8439-A6BEC823531B";
    public static final String UUID_FIRMWARE_RESPONSE = "6dccad17-fc5f-43fb-9b48-c8de5c6a2b54";
    public static final String UUID_FIRMWARE_COMMAND = "a58066e9-8f3e-40a9-b3cb-d93240dbc2dc";
    private BluetoothGatt gatt;
    /**
     * The command whose reply is awaited. response() routes on it, and helpers reset it to NONE
     * when their task ends, so it must match the command actually in flight or the next reply
     * reaches the wrong handler.
     */
    private Command lastCommand = Command.NONE;
    /**
     * Performs the actual transmission; this class only builds the bytes and never writes a
     * characteristic itself.
     */
    private ICommandRequest commandRequest;


    /**
     * Receives separators, hex dumps and progress. It is protected so FirmwareUpdater can log its
     * own step messages through it.
     */
    protected IFirmwareMachineLogMonitor log;


    public FirmwareCommunicator(IFirmwareMachineLogMonitor log, ICommandRequest commandRequest) {
        this.log = log;
        this.commandRequest = commandRequest;
    }

    public void setLogMonitor(IFirmwareMachineLogMonitor log) {
        this.log = log;
    }

    /**
     * Frames the command, logs it in hex, hands it to commandRequest and records it as lastCommand
     * so response() knows which handler gets the reply. Every caller in this class passes null
     * data, which gives the two-byte frame.
     */
    private void sendCommand(Command command, byte[] data) {
        this.log.message("------------------------------------------------------------------------>");
        byte[] commandBytes = this.createCommandBytes(command, data);
        this.log.message("send Command : " + new ByteData(commandBytes).toHexString());
        this.commandRequest.doCommand(this.gatt, commandBytes);
        lastCommand = command;
    }

    protected GetVersionHelper getVersionHelper;
    /**
     * Creating the helper sends GET_VERSION at once; the field keeps the helper so response() can
     * pass it the reply.
     */
    public void getVersion(IEEPROMTaskResponse updateResponse) {
        this.getVersionHelper = new GetVersionHelper(updateResponse);
    }

    protected GetImageInUse getImageInUse;
    public void getImageInUse(IEEPROMTaskResponse updateResponse) {
        this.getImageInUse = new GetImageInUse(updateResponse);
    }


    protected WriteEEPROMHelper writeEEPROMHelper;
    /**
     * Starts a segmented write of data from EEPROM address location; the outcome arrives later
     * through updateResponse.
     */
    public void writeEEPROM(int location, byte[] data, IEEPROMTaskResponse updateResponse) {
        this.writeEEPROMHelper = new WriteEEPROMHelper(location, data, updateResponse);
    }

    protected ReadAndVerifyEEPROMHelper readAndVerifyEEPROMHelper;
    /**
     * Reads data.length bytes back from location in 15-byte segments, compares them with data and
     * fails on the first segment that differs.
     */
    public void readAndVerifyEEPROM(int location, byte[] data, IEEPROMTaskResponse updateResponse) {
        this.readAndVerifyEEPROMHelper = new ReadAndVerifyEEPROMHelper(location, data, updateResponse);
    }

    /**
     * Assigned by FirmwareUpdater when it starts the swap; response() forwards SWAP_EE_IMAGE
     * replies to it.
     */
    protected SwapAndRestart swapAndRestart;


    // Command layout: [total length, command id, data length, data...]
    private byte[] createCommandBytes(Command command, byte[] data) {
        // With null data the frame is just [2, id], with no data-length byte. With data, for
        // example 4 bytes, the frame has 7 bytes: [7, id, 4, d0, d1, d2, d3].
        byte[] fullCommand;

        if (data == null) {
            fullCommand = new byte[]{2, this.getCommandSignificant(command)};
        } else {
            byte dataLength = (byte) data.length;
            byte fullCommandLengthHeader = (byte) (data.length + 3);
            byte commandSignificant = this.getCommandSignificant(command);
            byte[] firstHeadersByte = new byte[]{fullCommandLengthHeader, commandSignificant, dataLength};
            fullCommand = new byte[fullCommandLengthHeader];
            System.arraycopy(firstHeadersByte, 0, fullCommand, 0, 3);
            System.arraycopy(data, 0, fullCommand, 3, dataLength);

        }

        return fullCommand;
    }

    /**
     * Uses the same header as createCommandBytes, except that the third byte is the caller's size
     * rather than data.length. A read sends [5, 0x03, n, two address bytes], where n is the number
     * of bytes wanted. A 15-byte write sends 20 bytes: [20, 0x04, 15, two address bytes, 15 data
     * bytes].
     */
    private byte[] getCommandBytes(Command command, byte size, byte[] data) {
        int fullCommandLengthHeader = data.length + 3;

        byte commandSignificant = this.getCommandSignificant(command);
        byte[] firstHeadersByte = new byte[]{(byte) fullCommandLengthHeader, commandSignificant, size};


        byte[] fullCommand = new byte[fullCommandLengthHeader];
        System.arraycopy(firstHeadersByte, 0, fullCommand, 0, 3);
        System.arraycopy(data, 0, fullCommand, 3, data.length);
        return fullCommand;
    }

    /**
     * Maps each command to its wire id; the enum order does not set the ids. NOP has no case of
     * its own, so it reaches default and is sent as 0x00, the same id as NONE.
     */
    private byte getCommandSignificant(Command command) {
        switch (command) {
            default:
            case NONE:
                return 0x00;
            case ECHO:
                return 0x01;
            case GET_VERSION:
                return 0x02;
            case READ_EEPROM:
                return 0x03;
            case WRITE_EEPROM:
                return 0x04;
            case START_TEST_MODE:
                return 0x05;
            case STOP_TEST_MODE:
                return 0x06;
            case RESET:
                return 0x07;
            case GET_IMAGE_IN_USE:
                return 0x08;
            case SWAP_EE_IMAGE:
                return 0x09;
        }
    }


    /**
     * Milliseconds between idle NOP probes, and also the delay before the first probe.
     */
    public static final int IDLE_MODE_REQUEST_DELAY = 4000;
    boolean idleMode;
    boolean lastIdleNopResponseReceived;
    /**
     * Created on the constructing thread, so the idle runnable runs on that thread's Looper.
     */
    Handler handler = new Handler();
    /**
     * Each tick sends a NOP only if idle mode is on and the previous NOP was answered, then
     * schedules the next tick. If either check fails, the loop is not rescheduled and stops, so
     * stopIdleMode or an unanswered NOP ends it until startIdleMode is called again.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (idleMode && lastIdleNopResponseReceived) {
                FirmwareCommunicator.this.sendCommand(Command.NOP, null);
                // Cleared here and set again by response() when the NOP reply arrives.
                lastIdleNopResponseReceived = false;
                handler.postDelayed(runnable, IDLE_MODE_REQUEST_DELAY);
            }
        }
    };

    /**
     * Handles each notification from the device. NOP, ECHO and any other command, RESET included,
     * are only logged here, after which the closing separator is written and lastCommand is reset.
     * Helper commands return early because the helper decides the next step: it either sends the
     * next segment and keeps lastCommand, or finishes and sets NONE itself.
     */
    public void response(BluetoothGattCharacteristic characteristic) {
        Log.d("FirmwareUpdate", "LastCommand" + this.lastCommand);
        switch (lastCommand) {
            case NOP:
                // Lets the next idle tick send another NOP.
                lastIdleNopResponseReceived = true;
                this.log.message("NOP response: " + (new ByteData(characteristic.getValue())).toHexString());
                break;
            case ECHO:
                this.log.message("Echo response: " + (new ByteData(characteristic.getValue())).toHexString());
                break;
            case GET_VERSION:
                this.getVersionHelper.successResponse(characteristic);
                return;
            case READ_EEPROM:
                this.readAndVerifyEEPROMHelper.successResponse(characteristic);
                return;
            case WRITE_EEPROM:
                this.writeEEPROMHelper.successResponse(characteristic);
                return;
            case GET_IMAGE_IN_USE:
                this.getImageInUse.successResponse(characteristic);
                return;
            case SWAP_EE_IMAGE:
                this.swapAndRestart.successResponse(characteristic);
                return;
            default:
                this.log.message("response Hex: " + (new ByteData(characteristic.getValue())).toHexStringWithoutMostSignificationByte());
                break;
        }
        this.log.message("------------------------------------------------------------------------<");
        lastCommand = Command.NONE;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Marks the previous NOP as answered so that the first tick, 4000 ms later, sends one.
     */
    public void startIdleMode() {
        this.idleMode = true;
        lastIdleNopResponseReceived = true;
        handler.postDelayed(runnable, IDLE_MODE_REQUEST_DELAY);
    }

    /**
     * Only clears the flag. A tick that is already posted still runs, does nothing and is not
     * rescheduled. Every helper constructor calls this before sending its first command.
     */
    public void stopIdleMode() {
        this.idleMode = false;
    }

    /**
     * Drops the pending command so that a late reply is only logged by the default branch of
     * response() and never reaches a helper.
     */
    public void killTask() {
        synchronized (lastCommand) {
            lastCommand = Command.NONE;
        }
    }
    //----------------------------------------------------------------------------------------------
    //----Helpers----


    class ReadAndVerifyEEPROMHelper {
        /**
         * Bytes per read request; data is checked in slices of this size.
         */
        public static final int SEGMENT_BYTE_SIZE = 15;
        private int readLocation;
        byte[] data;
        int dataLength;
        int totalSegments;
        /**
         * 1-based index of the segment awaiting its reply; its byte offset in data is
         * (currentSegment - 1) * 15.
         */
        int currentSegment;
        private IEEPROMTaskResponse taskResponse;


        /**
         * Stops idle NOPs and counts the segments by ceiling division: 40 bytes give 2 full
         * segments plus one of 10, so 3 segments. It then issues the first read at once.
         */
        ReadAndVerifyEEPROMHelper(int readLocation, byte[] data, IEEPROMTaskResponse updateResponse) {
            FirmwareCommunicator.this.stopIdleMode();
            this.readLocation = readLocation;
            this.data = data;
            this.taskResponse = updateResponse;

            this.dataLength = data.length;
            this.currentSegment = 1;
            this.totalSegments = this.dataLength / SEGMENT_BYTE_SIZE;
            if (this.dataLength % SEGMENT_BYTE_SIZE != 0) this.totalSegments++;

            FirmwareCommunicator.this.log.message("Start Verify   -> Total Segments: " + this.totalSegments);

            this.read();
        }


        /**
         * Takes as many expected bytes as the reply carries after its first byte, starting at this
         * segment's offset in data, and compares them with the reply payload. On a match it
         * reports progress (segment 2 of 3 gives 200/3 = 66 percent), then reads the next segment,
         * or after the last one clears lastCommand and reports success. On a mismatch it clears
         * lastCommand and fails with the segment number.
         */
        public void successResponse(BluetoothGattCharacteristic response) {
            ByteData byteData = new ByteData(response.getValue());
            int receivedDataSize = byteData.getSize() - 1;
            byte[] temp = new byte[receivedDataSize];
            System.arraycopy(this.data, this.getReadedBytesLength(), temp, 0, receivedDataSize);
            if (Arrays.equals(temp, byteData.getWithoutMostSignificationByte())) {
                FirmwareCommunicator.this.log.progress((this.currentSegment * 100) / this.totalSegments, "Segment : " + this.currentSegment + " from : " + this.totalSegments);
                this.currentSegment++;
                if (this.currentSegment <= this.totalSegments) {
                    this.read();
                } else {
                    FirmwareCommunicator.this.lastCommand = Command.NONE;
                    this.taskResponse.success("Verify Success");
                }
            } else {
                FirmwareCommunicator.this.lastCommand = Command.NONE;
                this.taskResponse.fail("No Match:\nCurrentSegment: " + this.currentSegment + "\ntotal: " + this.totalSegments);
            }

        }

        /**
         * Returns the next slice of data: 15 bytes, or whatever remains. For 40 bytes, segment 3
         * is bytes 30 to 39. read() uses only its length.
         */
        private byte[] getSegment() {
            byte[] segment;
            int remainedBytes = this.dataLength - this.getReadedBytesLength();
            if (remainedBytes >= SEGMENT_BYTE_SIZE) {
                segment = new byte[SEGMENT_BYTE_SIZE];
                System.arraycopy(this.data, this.getReadedBytesLength(), segment, 0, SEGMENT_BYTE_SIZE);
            } else {
                segment = new byte[remainedBytes];
                System.arraycopy(this.data, this.getReadedBytesLength(), segment, 0, remainedBytes);
            }
            return segment;
        }

        private int getReadedBytesLength() {
            return (this.currentSegment - 1) * SEGMENT_BYTE_SIZE;
        }

        /**
         * Requests this segment's bytes at readLocation plus the offset, for example readLocation
         * + 30 for segment 3.
         */
        private void read() {
            this.readByteFromEEOPROM(this.readLocation + this.getReadedBytesLength(), (byte) this.getSegment().length);
        }

        /**
         * Sends READ_EEPROM with the 2-byte start address as data and readSize as the size byte.
         * It bypasses sendCommand, so no log lines are written per segment. It marks READ_EEPROM
         * as pending so the reply returns to successResponse.
         */
        private void readByteFromEEOPROM(int start, byte readSize) {
            ByteData startByteData = new ByteData(start);
            byte[] commandBytes = FirmwareCommunicator.this.getCommandBytes(Command.READ_EEPROM, readSize, startByteData.get2Bytes());
            FirmwareCommunicator.this.lastCommand = Command.READ_EEPROM;
            FirmwareCommunicator.this.commandRequest.doCommand(FirmwareCommunicator.this.gatt, commandBytes);
        }

    }

    /**
     * Writes data using the same 15-byte segmentation and segment counting as the read helper,
     * with one WRITE_EEPROM per segment. Each segment is sent only after the device has answered
     * the previous one.
     */
    class WriteEEPROMHelper {
        public static final int SEGMENT_BYTE_SIZE = 15;
        private int writeLocation;
        byte[] data;
        int dataLength;
        int totalSegments;
        int currentSegment;
        private IEEPROMTaskResponse taskResponse;

        WriteEEPROMHelper(int writeLocation, byte[] data, IEEPROMTaskResponse updateResponse) {
            FirmwareCommunicator.this.stopIdleMode();
            this.writeLocation = writeLocation;
            this.data = data;
            this.taskResponse = updateResponse;

            this.dataLength = data.length;
            this.currentSegment = 1;
            this.totalSegments = this.dataLength / SEGMENT_BYTE_SIZE;
            if (this.dataLength % SEGMENT_BYTE_SIZE != 0) this.totalSegments++;

            FirmwareCommunicator.this.log.message("Start Writing   -> Total Segments: " + this.totalSegments);

            this.write();
        }


        /**
         * Each reply counts as the acknowledgement of the current segment, and its payload does
         * not change the outcome. Progress is reported, then the next segment is written, or after
         * the last one lastCommand is cleared and success is reported. This helper never calls
         * fail.
         */
        public void successResponse(BluetoothGattCharacteristic response) {
            ByteData byteData = new ByteData(response.getValue());
            if (byteData.getWithoutMostSignificationByte()[0] == 0x0F) {
            }

            FirmwareCommunicator.this.log.progress((this.currentSegment * 100) / this.totalSegments, "Segment : " + this.currentSegment + " from : " + this.totalSegments);
            this.currentSegment++;
            if (this.currentSegment <= this.totalSegments) {
                this.write();
            } else {
                FirmwareCommunicator.this.lastCommand = Command.NONE;
                this.taskResponse.success("Success Write all segments");
            }

        }

        private void write() {
            this.writeByteToEEPROM(this.writeLocation + this.getWroteBytesLength(), this.getSegment());
        }

        private byte[] getSegment() {
            byte[] segment;
            int remainedBytes = this.dataLength - this.getWroteBytesLength();
            if (remainedBytes >= SEGMENT_BYTE_SIZE) {
                segment = new byte[SEGMENT_BYTE_SIZE];
                System.arraycopy(this.data, this.getWroteBytesLength(), segment, 0, SEGMENT_BYTE_SIZE);
            } else {
                segment = new byte[remainedBytes];
                System.arraycopy(this.data, this.getWroteBytesLength(), segment, 0, remainedBytes);
            }
            return segment;
        }

        private int getWroteBytesLength() {
            return (this.currentSegment - 1) * SEGMENT_BYTE_SIZE;
        }

        /**
         * The payload is the two address bytes followed by the segment, with the segment length as
         * the size byte. A 10-byte final segment yields a 15-byte frame: [15, 0x04, 10, addr,
         * addr, 10 data bytes].
         */
        private void writeByteToEEPROM(int start, byte[] data) {
            ByteData startByteData = new ByteData(start);
            byte[] temp = new byte[data.length + 2];
            System.arraycopy(startByteData.get2Bytes(), 0, temp, 0, 2);
            System.arraycopy(data, 0, temp, 2, data.length);
            byte[] commandBytes = FirmwareCommunicator.this.getCommandBytes(Command.WRITE_EEPROM, (byte) data.length, temp);
            FirmwareCommunicator.this.lastCommand = Command.WRITE_EEPROM;
            FirmwareCommunicator.this.commandRequest.doCommand(FirmwareCommunicator.this.gatt, commandBytes);
        }

    }

    /**
     * Sends GET_VERSION from its constructor and reports the reply as text.
     */
    class GetVersionHelper {
        private IEEPROMTaskResponse taskResponse;


        GetVersionHelper(IEEPROMTaskResponse updateResponse) {
            FirmwareCommunicator.this.stopIdleMode();
            this.taskResponse = updateResponse;

            this.getVersion();
        }

        private void getVersion() {
            FirmwareCommunicator.this.sendCommand(Command.GET_VERSION, null);
        }

        public void successResponse(BluetoothGattCharacteristic response) {
            // The whole reply, first byte included, is decoded with the platform default charset
            // and trimmed. Trimming drops leading and trailing whitespace and control bytes such
            // as zero padding.
            String version = new String(response.getValue()).trim();
            FirmwareCommunicator.this.lastCommand = Command.NONE;
            this.taskResponse.success(version);
        }

    }

    /**
     * Learns which EEPROM image (0 or 1) the device is running, and derives from it the addresses
     * FirmwareUpdater works on.
     */
    class GetImageInUse {
        private boolean receivedResponse = false;
        private IEEPROMTaskResponse taskResponse;
        private byte imageInUse;

        GetImageInUse(IEEPROMTaskResponse updateResponse) {
            FirmwareCommunicator.this.stopIdleMode();
            this.taskResponse = updateResponse;

            FirmwareCommunicator.this.sendCommand(Command.GET_IMAGE_IN_USE, null);
        }

        public void successResponse(BluetoothGattCharacteristic response) {
            ByteData byteData = new ByteData(response.getValue());
            // The first payload byte is the active image. Any value other than 0 or 1 fails the
            // task and leaves receivedResponse false, so the address getters keep throwing.
            this.imageInUse = byteData.getWithoutMostSignificationByte()[0];
            if (imageInUse != 0 && imageInUse != 1) {
                FirmwareCommunicator.this.lastCommand = Command.NONE;
                this.taskResponse.fail("wrong response :" + this.imageInUse);

            } else {
                // Must be set before the success text is built, because that text calls the
                // address getters, which throw until this flag is true.
                this.receivedResponse = true;
                FirmwareCommunicator.this.lastCommand = Command.NONE;
                this.taskResponse.success("image " + this.imageInUse + " is in used by weldevia\n" +
                        "can write on " + this.getImageCanWrite() + " Image\n" +
                        "App write address Is         :" + this.getAppWriteLocation() + "\n" +
                        "Params write address Is      :" + this.getParamsWriteLocation());

            }

        }

        private byte getImageInUse() {
            return this.imageInUse;
        }


        /**
         * The image that is not running: 0 gives 1, and any other value gives 0.
         */
        private byte getImageCanWrite() {
            return (this.imageInUse == 0) ? (byte) 1 : (byte) 0;
        }

        /**
         * App area of the writable image: with image 0 in use this gives DS2_ADDR, and with image
         * 1 in use it gives DS1_ADDR.
         */
        public int getAppWriteLocation() {
            if (!this.receivedResponse) {
                throw new IllegalStateException("didn't received any response from weldevia");
            }
            switch (this.getImageCanWrite()) {
                case 0:
                    return EEMapp.DS1_ADDR;
                case 1:
                    return EEMapp.DS2_ADDR;
                default:
                    return EEMapp.EE_SIZE;
            }

        }

        /**
         * The same choice for the parameter area: image 0 in use gives PS2_ADDR, and image 1 in
         * use gives PS1_ADDR.
         */
        public int getParamsWriteLocation() {
            if (!this.receivedResponse) {
                throw new IllegalStateException("didn't received any response from weldevia");
            }
            switch (this.getImageCanWrite()) {
                case 0:
                    return EEMapp.PS1_ADDR;
                case 1:
                    return EEMapp.PS2_ADDR;
                default:
                    return EEMapp.EE_SIZE;
            }
        }

        /**
         * Unlike the other two getters, this follows the image in use rather than the writable
         * one, so the combination code is read and written inside the running image's parameter
         * area. Image 0 gives PS1_ADDR plus the offset.
         */
        public int getCombinationCodeLocation() {
            if (!this.receivedResponse) {
                throw new IllegalStateException("didn't received any response from weldevia");
            }
            switch (this.getImageInUse()) {
                case 0:
                    return EEMapp.PS1_ADDR + EEMapp.COMBINATION_CODE_OFFSET;
                case 1:
                    return EEMapp.PS2_ADDR + EEMapp.COMBINATION_CODE_OFFSET;
                default:
                    return EEMapp.EE_SIZE;
            }
        }
    }

    class SwapAndRestart {
        private boolean swapSucceeded = false;
        private IEEPROMTaskResponse taskResponse;


        SwapAndRestart(IEEPROMTaskResponse updateResponse) {
            FirmwareCommunicator.this.stopIdleMode();
            this.taskResponse = updateResponse;
            FirmwareCommunicator.this.sendCommand(Command.SWAP_EE_IMAGE, null);
        }

        /**
         * Status byte 0x01 marks a successful swap. Both outcomes go to success(), only with
         * different text, so a listener that steps on success advances either way. restart() is
         * where swapSucceeded is checked.
         */
        public void successResponse(BluetoothGattCharacteristic response) {
            FirmwareCommunicator.this.lastCommand = Command.NONE;
            ByteData byteData = new ByteData(response.getValue());
            byte swapStatus = byteData.getWithoutMostSignificationByte()[0];
            if (swapStatus == 0x01) {
                this.swapSucceeded = true;
                this.taskResponse.success("Success Swap");
            } else {
                this.swapSucceeded = false;
                this.taskResponse.success("Swap Fail");
            }
        }

        /**
         * Sends RESET only after a successful swap; otherwise it does nothing.
         */
        public void restart() {
            if (this.swapSucceeded) {
                FirmwareCommunicator.this.sendCommand(Command.RESET, null);
            }
        }
    }


    /**
     * Commands known to the protocol. Their wire ids come from getCommandSignificant, not from
     * ordinal().
     */
    enum Command {
        NONE,
        NOP,
        ECHO,
        GET_VERSION,
        READ_EEPROM,
        WRITE_EEPROM,
        START_TEST_MODE,
        STOP_TEST_MODE,
        RESET,
        GET_IMAGE_IN_USE,
        SWAP_EE_IMAGE

    }


    /**
     * Implemented by the BLE layer to write the framed bytes on the given connection; this class
     * receives the reply through response().
     */
    public interface ICommandRequest {
        void doCommand(BluetoothGatt gatt, byte[] commandBytes);
    }
}
