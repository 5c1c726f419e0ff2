/*
 * Stand-in for org.hid4java.HidServices (hid4java 0.8.0): finds the emulated HID device, vendor
 * 0x3112 product 0x0204 (any serial number), and returns it opened, as the real getHidDevice does.
 */
package org.hid4java;

public class HidServices {

    HidServices() {
    }

    public HidDevice getHidDevice(int vendorId, int productId, String serialNumber) {
        if (vendorId != 0x3112 || productId != 0x0204) {
            return null;
        }
        HidDevice device = new HidDevice();
        device.open();
        return device;
    }
}
