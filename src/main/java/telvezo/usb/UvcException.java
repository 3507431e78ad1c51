/*
 * Checked, with a package-private constructor, so only this package creates it.
 */
package telvezo.usb;

/**
 * Thrown when a USB control transfer to the camera fails.
 */
public class UvcException extends Exception {
    UvcException(String message) {
        super(message);
    }
}
