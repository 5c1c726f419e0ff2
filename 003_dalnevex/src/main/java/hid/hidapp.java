/*
 * Command-line HID exchange with one device found by vendor and product ID. openDevice binds the
 * shared HIDCore, then writeDevice and readDevice move short payloads inside fixed 65-byte
 * reports. Both transfer methods reserve byte 0 of the report, so payload byte i travels at report
 * index i+1, and both log the report through showBuffer. Errors are printed and turned into a
 * return of false or 0 rather than thrown.
 */
package hid;

import java.io.IOException;

/**
 * Class for HID communication
 *
 */
public class hidapp {

    //debug messages
    static String dname = "#hidapp:";

    static final short VENDOR_ID = (short) 0x3112;
    static final short PRODUCT_ID = (short) 0x0204;

    /**
     * Single HIDCore shared by every static method; openDevice sets its IDs and obtains its
     * handle, so it runs before any transfer.
     */
    static HIDCore dev = new HIDCore();

    // start with just the default buffer size
    private static int OUTPUT_BUFSIZE = 65;
    /**
     * 65 bytes: one leading report byte plus 64 payload bytes.
     */
    private static int INPUT_BUFSIZE = 65;

    private static int counter = 0;

    /**
     * Main method for command line execution.
     */
    public static void main(String[] args) throws IOException {

        // Number of write and read rounds.
        int m = 1;

        System.out.println("#hidapp:started");

        // Stops without any transfer when no matching device could be opened.
        if (openDevice() == false) {
            return;
        }

        for (int i = 0; i < m; i++) {

            // Three-byte command sent as report bytes 1 to 3; the reply is read into a three-byte
            // array the same way.
            byte[] b = new byte[3];

            b[0] = 0x14;
            b[1] = 0;
            b[2] = 0;

            writeDevice(b);

            delay();

            byte[] d = new byte[3];

            readDevice(d);

            delay();
        }

        closeDevice();
        System.out.println("\n#comm:stopped");
    }

    /**
     * Opens one connected device or returns false
     */
    public static boolean openDevice() {

        boolean opened = false;

        try {
            dev.SetDeviceID(VENDOR_ID, PRODUCT_ID);

            // opened stays false if SetDeviceID or getHIDHandle throws; the exception is only
            // logged.
            opened = dev.getHIDHandle();
        } catch (Exception ex) {
            System.err.println("ERROR(openDevice):" + ex.getMessage());
        }

        return opened;
    }

    /**
     * Closes device.
     */
    public static void closeDevice() {
        dev.CloseHIDDevice();
    }

    /**
     * Show buffer values (debugging)
     * @param buf
     */
    public static void showBuffer(byte[] buf) {
        int rxed = buf.length;

        // The length is printed in hex, so a 65-byte report shows as 41; each byte is printed as
        // two unsigned hex digits, e.g. -1 as FF.
        System.out.printf("showBuffer[%02X]:|", rxed);

        for (int i = 0; i < rxed; i++) {
            System.out.print(String.format("%02X|", buf[i]));
        }

        System.out.println();
    }

    /**
     * Write series of bytes
     * @param b array of bytes sent to device
     * @return number of bytes successfully written
     */
    public static int writeDevice(byte[] b) {

        int ret = 0;

        try {

            System.out.println(dname + "writing");

            //output buffer size hardcoded to keep minimum 65 bytes
            byte[] buf = new byte[OUTPUT_BUFSIZE];
            for (int i = 0; i < OUTPUT_BUFSIZE; i++) {
                buf[i] = 0;
            }

            // Byte 0 stays 0 and the payload starts at index 1; a payload longer than 64 bytes
            // overruns the buffer, and the resulting exception is caught so 0 is returned.
            buf[0] = 0;
            for (int i = 0; i < b.length; i++) {
                buf[i + 1] = b[i];
            }

            showBuffer(buf);

            short buffersize = (short) (buf.length);
            byte state = dev.SetOutputReport(buf, buffersize);

            // On success the whole report size (65) is returned, not b.length.
            if (state == HIDCore.HID_OK) {
                ret = buffersize;
            }

            System.out.println(dname + "written:|" + dev.getErrorString(state) + "|" + String.valueOf(state));

        } catch (Exception ex) {
            System.out.println("ERROR(writeDevice):" + ex.getMessage());
        }

        return ret;
    }

    /**
     * Read series of bytes
     * @param b array of bytes received from device
     * @return number of bytes successfully read
     */
    public static int readDevice(byte[] b) {

        int ret = 0;

        try {

            System.out.println(dname + "reading");

            byte[] buf = new byte[INPUT_BUFSIZE];
            // Fills the full 65-byte report; only on state 0 are report bytes 1 to b.length copied
            // into b, so b.length must not exceed 64.
            byte state = dev.GetInputReport(buf);

            short buffersize = (short) (buf.length);

            if (state == HIDCore.HID_OK) {
                for (int i = 0; i < b.length; i++) {
                    b[i] = buf[i + 1];
                }
                ret = b.length;
            }

            // The logged size is the buffer length, not a count reported by the device.
            System.out.println("read:|" + dev.getErrorString(state) + "|" + String.valueOf(buffersize) + "|");

            showBuffer(buf);

        } catch (Exception ex) {
            System.out.println("ERROR(readDevice):" + ex.getMessage());
        }

        return ret;
    }

    public static void delay() {
    }

    /**
     * Blocks the calling thread for ms milliseconds; an interrupt ends the wait early and is only
     * logged.
     */
    public static void delay(long ms) {

        System.out.printf("#synchroD:|%d|\n", ms);

        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            System.out.println("#Error(delay):|" + ex.getMessage() + "|");
        }

    }
}
