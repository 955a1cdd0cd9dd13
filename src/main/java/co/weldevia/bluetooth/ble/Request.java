package co.weldevia.bluetooth.ble;

/**
 * One queued GATT operation. Any mode other than READ is sent as a write.
 */
public class Request {

    public static final int READ = 0;
    public static final int WRITE = 1;
    private Object item;
    private int mode;



    /**
     * Leaves item null, and sendNext sends nothing for a null item.
     */
    Request () {
        // Empty
    }

    Request (Object item, int mode) {
        this.item = item;
        this.mode = mode;
    }

    public Object getItem() {
        return this.item;
    }

    public int getMode() {
        return mode;
    }

}
