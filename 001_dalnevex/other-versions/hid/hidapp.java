/*
 * Console test that opens a HID device by vendor and product ID, sends one three-byte command and
 * reads three bytes back. The static methods share one HIDCore instance, so open, write, read and
 * close all act on the same device object; main stops at once if openDevice reports failure.
 * writeDevice and readDevice place payloads after a leading byte in 65-byte reports, print every
 * report, and return 0 on any failure instead of throwing.
 */
package hid;

import java.io.IOException;

public class hidapp {

    static String dname = "#hidapp:";
    static final short VENDOR_ID = 0x3112;
    static final short PRODUCT_ID = 0x206;
    /**
     * Shared by every static method here, including the ones USB code elsewhere calls, so its
     * state lives as long as the class.
     */
    static HIDCore dev = new HIDCore();
    /**
     * One leading byte plus 64 payload bytes; a payload longer than 64 bytes overruns the report,
     * and the catch in writeDevice turns that into a return of 0.
     */
    private static int OUTPUT_BUFSIZE = 65;
    private static int INPUT_BUFSIZE = 65;
    private static int counter = 0;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException {
        int i, m;
        // m fixes the number of command rounds at one.
        m = 1;
        System.out.println("#hidapp:started");

        if (!openDevice()) {
            return;
        }

        for (i = 0; i < m; i++) {
            byte[] b = new byte[3];
            b[0] = 0x14;   // ECMD
            b[1] = 0x00;  // LBYTE
            b[2] = 0x00;   // HBYTE
            writeDevice(b);
            delay();
            byte[] d = new byte[3];
            // The reply copied into d is not used here beyond the printout inside readDevice.
            readDevice(d);
            delay();
        }

        System.out.println("\n#comm:stopped");
    }

    public static boolean openDevice() {
        boolean opened = false;
        try {
            dev.SetDeviceID(VENDOR_ID, PRODUCT_ID);
            opened = dev.getHIDHandle();
        } catch (Exception ex) {
            System.err.println("ERROR(openDevice):" + ex.getMessage());
        }

        return opened;
    }

    public static void closeDevice() {
        dev.CloseHIDDevice();
    }

    public static void showBuffer(byte[] buf) {
        int i;
        int rxed = buf.length;
        // The count is printed in hex, so a 65-byte report shows as 41.
        System.out.printf("showBuffer[%02X]:|", rxed);
        for (i = 0; i < rxed; i++) {
            System.out.print(String.format("%02X|", buf[i]));
        }
        System.out.println("");
    }

    public static int writeDevice(byte[] b) {
        int i;
        int ret = 0;

        try {
            System.out.println(dname + "writing");
            byte[] buf = new byte[OUTPUT_BUFSIZE];
            for (i = 0; i < OUTPUT_BUFSIZE; i++) {
                buf[i] = 0x00;
            }
            buf[0] = 0x00;  // primer byte del reporte; los datos van desde buf[1]
            for (i = 0; i < b.length; i++) {
                buf[i + 1] = b[i];
            }
            showBuffer(buf);
            // On success the whole report length (65) is returned, not the payload length; a
            // nonzero state or an exception leaves 0.
            short buffersize = (short) buf.length;
            byte state = dev.SetOutputReport(buf, buffersize);
            if (state == 0x00) {
                ret = buffersize;
            }

            System.out.println(dname + "written:|" + dev.getErrorString(state) + "|" + String.valueOf(state));

        } catch (Exception ex) {
            System.out.println("ERROR(writeDevice):" + ex.getMessage());
        }
        return ret;
    }

    public static int readDevice(byte[] b) {
        int i;
        int ret = 0;

        try {
            System.out.println(dname + "reading");
            byte[] buf = new byte[INPUT_BUFSIZE];
            byte state = dev.GetInputReport(buf);
            short buffersize = (short) buf.length;
            // Report byte 0 is skipped, so b receives report bytes 1 to b.length; b longer than 64
            // makes the copy throw, the catch prints it and 0 is returned.
            if (state == 0x00) {
                for (i = 0; i < b.length; i++) {
                    b[i] = buf[i + 1];
                } // end for
                ret = b.length;
            }

            System.out.println("read:|" +
                    dev.getErrorString(state) + "|" + String.valueOf(buffersize) + "|");
            showBuffer(buf);

        } catch (Exception ex) {
            System.out.println("ERROR(readDevice):" + ex.getMessage());
        }
        return ret;
    }

    /**
     * main calls this no-op variant, so its write and read run back to back without pausing.
     */
    public static void delay() {
        // no delay
    }

    public static void delay(long ms) {
        System.out.printf("#synchroD:|%d|\n", ms);
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            // An interrupt is only printed, so the sleep ends early and the caller continues as if
            // the delay had passed.
            System.out.println("#Error(delay):|" + ex.getMessage() + "|");
        }
    }
}
