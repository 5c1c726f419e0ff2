/*
 * Stand-in for ch.ntb.usb.Device (libusb-java): the bulk endpoints of the emulated device
 * (devicestub.EmulatedDevice), vendor 0x3112, products 0x0321 and 0x0203. Any other id has no
 * device, so open throws. A read with no reply pending times out at once (the emulated device
 * answers synchronously, so nothing more would come).
 */
package ch.ntb.usb;

import devicestub.EmulatedDevice;

import java.io.IOException;
import java.util.Arrays;

public class Device {

    private final short idVendor;
    private final short idProduct;
    private EmulatedDevice dev = null;

    protected Device(short idVendor, short idProduct) {
        this.idVendor = idVendor;
        this.idProduct = idProduct;
    }

    public void open(int configuration, int interface_, int altinterface) throws USBException {
        dev = served();
    }

    public void close() throws USBException {
        if (dev == null) {
            throw new USBException("invalid device handle");
        }
        dev = null;
    }

    public void reset() throws USBException {
        served().reset();
    }

    private EmulatedDevice served() throws USBException {
        if (idVendor != 0x3112 || (idProduct != 0x0321 && idProduct != 0x0203)) {
            throw new USBException(String.format(
                    "USB device with idVendor 0x%04X and idProduct 0x%04X not found",
                    idVendor, idProduct));
        }
        return EmulatedDevice.get();
    }

    public int writeBulk(int out_ep_address, byte[] data, int size, int timeout,
            boolean reopenOnTimeout) throws USBException {
        if (dev == null) {
            throw new USBException("invalid device handle");
        }
        try {
            dev.write(Arrays.copyOf(data, size));
        } catch (IOException e) {
            throw new USBException("LibusbJava.usb_bulk_write: " + e.getMessage());
        }
        return size;
    }

    public int readBulk(int in_ep_address, byte[] data, int size, int timeout,
            boolean reopenOnTimeout) throws USBException {
        if (dev == null) {
            throw new USBException("invalid device handle");
        }
        byte[] packet = dev.read();
        if (packet == null) {
            throw new USBTimeoutException("LibusbJava.usb_bulk_read: Connection timed out");
        }
        int n = Math.min(size, packet.length);
        System.arraycopy(packet, 0, data, 0, n);
        return n;
    }
}
