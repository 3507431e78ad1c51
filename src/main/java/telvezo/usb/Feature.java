/*
 * release() is protected, so UvcDevice in this package can call it.
 */
package telvezo.usb;

/**
 * A camera feature handed out by UvcDevice; release() is called when the device closes.
 */
public abstract class Feature {
    protected abstract void release();
}
