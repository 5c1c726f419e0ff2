/*
 * Stand-in for ch.ntb.usb.USB (libusb-java): hands out the Device for a vendor and product id.
 */
package ch.ntb.usb;

public class USB {

    public static Device getDevice(short idVendor, short idProduct) {
        return new Device(idVendor, idProduct);
    }
}
