/*
 * Stand-in for ch.ntb.usb.USBException (libusb-java): error of a USB operation.
 */
package ch.ntb.usb;

import java.io.IOException;

public class USBException extends IOException {

    public USBException(String string) {
        super(string);
    }
}
