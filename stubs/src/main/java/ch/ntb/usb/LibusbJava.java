/*
 * Stand-in for ch.ntb.usb.LibusbJava (libusb-java native bindings): only usb_find_busses, which
 * the host calls to check that the USB library is present. There is one (emulated) bus.
 */
package ch.ntb.usb;

public class LibusbJava {

    public static int usb_find_busses() {
        return 1;
    }
}
