/*
 * Static wrapper around one libusb device handle. openUSB finds the device by vendor and product
 * ID, opens it and drains pending input. The read and write methods split transfers into 64-byte
 * bulk packets on fixed endpoints, and closeUSB releases the handle. All methods share the dev
 * field, so openUSB must succeed before any transfer, and closeUSB leaves dev null.
 */
package dalnevex;

import ch.ntb.usb.Device;
import ch.ntb.usb.LibusbJava;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;
import ch.ntb.usb.USBTimeoutException;

public class USBConn {

    static final short idVendor = (short) 0x3112;
    static final short idProduct = (short) 0x0203;
    /**
     * Largest chunk per bulk transfer; longer buffers are split into this size plus a remainder.
     */
    static final int MaxPacketSize = 64;
    /**
     * Endpoint addresses; by USB convention the set high bit of IN_EP marks the device-to-host
     * direction.
     */
    static final int IN_EP = 0x82;
    static final int OUT_EP = 0x05;

    static Device dev = null;

    public static int openUSB() throws Exception {

        // An earlier handle is closed and reset first, with errors ignored, so repeated calls do
        // not hold two handles.
        if (dev != null) {
            try {
                dev.close();
                dev.reset();
            } catch (Exception e) {
            };
            dev = null;
        }

        dev = USB.getDevice(idVendor, idProduct);

        try {
            //3rd parameter is timeout in milliseconds
            dev.open(1, 0, -1);
        } catch (USBException e) {
            throw e;
        }

        try {
            //clear pipes

            byte[] buf = new byte[MaxPacketSize];
            int p = 0;
            // Reads with a 1 ms timeout until a read returns 0 bytes; a timeout raises an
            // exception that ends the loop and is swallowed, so stale input is discarded either
            // way.
            while (readSinglePacket(buf, MaxPacketSize, 0, 1) != 0) {
                p++;
            }
        } catch (Exception ex) {
        }

        return 0;
    }

    public static void closeUSB() {

        // If dev is already null, the NullPointerException is caught too, so a second close still
        // ends with dev null without throwing.
        try {
            dev.close();
            dev.reset();
        } catch (Exception e) {
        };

        dev = null;
    }

    public static void tryClose() {
        closeUSB();
    }

    public static int getYear(byte b) {

        int tmp = 0;

        // Bytes below 52, including every negative byte, get 256 added before 208 is subtracted.
        // For example, -42 gives 214 - 208 = 6, 10 gives 266 - 208 = 58, and 60 gives -148.
        if (b < 52) {
            tmp = b + 256;
        } else {
            tmp = b;
        }

        return tmp - 208;
    }

    public static int readSinglePacket(byte[] buf, int length, int offset, int timeout) throws Exception {

        // Zero length returns 0 without a device call.
        if (length == 0) {
            return 0;
        }

        byte[] b = new byte[length];

        int rxed = dev.readBulk(IN_EP, b, length, timeout, false);

        // Only the rxed bytes actually received are copied, starting at buf[offset]; buf needs
        // room for offset plus length.
        for (int i = 0; i < rxed; i++) {
            buf[i + offset] = b[i];
        }

        return rxed;
    }

    public static int readBytes(byte[] buf, int length, int offset, int timeout) throws Exception {

        byte[] b = new byte[length];

        if (timeout == 0) {
            timeout = 1;
        }

        int rxed = 0;
        int p = 0;

        // Example: length 150 reads two full packets into b at offsets 0 and 64, then a 22-byte
        // packet at offset 128; each packet goes right after the bytes already received. A timeout
        // ends the read early and returns the count so far, with those bytes copied; other USB
        // errors propagate.
        while (p < (length / MaxPacketSize)) {
            try {
                rxed += readSinglePacket(b, MaxPacketSize, rxed, timeout);
                p++;
            } catch (USBException ex) {

                if (ex instanceof USBTimeoutException) {
                    System.arraycopy(b, 0, buf, offset, rxed);
                    return rxed;
                } else {
                    throw ex;
                }
            }
        }

        if ((length % MaxPacketSize) != 0) {
            try {
                rxed += readSinglePacket(b, (length % MaxPacketSize), rxed, timeout);
            } catch (USBException ex) {

                if (ex instanceof USBTimeoutException) {
                    System.arraycopy(b, 0, buf, offset, rxed);
                    return rxed;
                } else {
                    throw ex;
                }
            }
        }

        for (int i = 0; i < rxed; i++) {
            buf[i + offset] = b[i];
        }

        return rxed;
    }

    public static int writeSinglePacket(byte[] buf, int length, int offset, int timeout) throws Exception {

        byte[] b = new byte[length];

        for (int i = 0; i < length; i++) {
            b[i] = buf[offset + i];
        }

        return dev.writeBulk(OUT_EP, b, length, timeout, false);

    }

    public static int writeBytes(byte[] buf, int length, int offset, int timeout) throws Exception {

        byte[] b = new byte[length];
        int txed = 0;

        for (int i = 0; i < length; i++) {
            b[i] = buf[offset + i];
        }

        int p = 0;

        // Same split as readBytes: 150 bytes go out as 64, 64 and 22. The result is the sum of the
        // counts from writeBulk, and any exception stops the sequence.
        while (p < (length / MaxPacketSize)) {
            txed += writeSinglePacket(b, MaxPacketSize, MaxPacketSize * p, timeout);
            p++;
        }

        if ((length % MaxPacketSize) != 0) {
            txed += writeSinglePacket(b, (length % MaxPacketSize), (MaxPacketSize * p), timeout);
        }

        return txed;
    }

    public static String getDescription() {
        return "USB";
    }

    public static boolean libraryFound(){

        String libraryPath = System.getProperty("java.library.path");
        System.out.println("_usb_library_search:|"+libraryPath+"|");

        try{
            LibusbJava.usb_find_busses();
            return true;
        }catch(Error e){
            System.out.println("_error1:"+e.getMessage());
         }catch(Exception e){
            System.out.println("_error2:"+e.getMessage());
        }

        return false;
    }
}
