/*
 * Stand-in for ch.ntb.usb.USBTimeoutException (libusb-java): a transfer that timed out.
 */
package ch.ntb.usb;

public class USBTimeoutException extends USBException {

    public USBTimeoutException(String string) {
        super(string);
    }
}
