package co.weldevia.bluetooth.ble;

/**
 * One queued GATT operation. Any mode other than READ is sent as a write.
 */
public class Request {

    public static final int READ = 0;
    public static final int WRITE = 1;
    private Object item;
    private int mode;
    private byte[] value;



    /**
     * Leaves item null: sendNext sends nothing for a null item and goes on to the next request.
     */
    Request () {
        // Empty
    }

    Request (Object item, int mode) {
        this.item = item;
        this.mode = mode;
    }

    /**
     * A characteristic write with the value that sendNext sets on the characteristic just before
     * it is written.
     */
    Request (Object item, int mode, byte[] value) {
        this(item, mode);
        this.value = value;
    }

    public Object getItem() {
        return this.item;
    }

    public int getMode() {
        return mode;
    }

    public byte[] getValue() {
        return value;
    }

}
