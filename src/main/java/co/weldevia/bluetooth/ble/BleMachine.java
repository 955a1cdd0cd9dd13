/*
 * Declares an empty class with no fields or methods.
 */
package co.weldevia.bluetooth.ble;

public class BleMachine {
}
