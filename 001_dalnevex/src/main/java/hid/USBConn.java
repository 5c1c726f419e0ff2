package hid;

import com.sun.jna.Platform;

/*
 * Acceso al puerto USB a traves del modulo HID (hidapp)
 */
public class USBConn {

    static final short idVendor = 0x3112;
    static final int MaxPacketSize = 64;
    static final int IN_EP = 0x82;
    static final int OUT_EP = 0x05;

    /**
     * Returns 0 when the HID device opened and -1 otherwise. Open failures never surface as
     * exceptions from hidapp.
     */
    public static int openUSB() throws Exception {
        if (!hidapp.openDevice()) {
            return -1;
        }
        return 0;
    }

    public static void closeUSB() {
        hidapp.closeDevice();
    }

    public static void tryClose() {
        closeUSB();
    }

    /**
     * Bytes below 0x34, which includes every negative byte, get 0x100 added before 0xD0 is
     * subtracted. For example, 0x20 gives 0x120 - 0xD0 = 80, and (byte)0xE0 = -32 gives 224 - 208
     * = 16.
     */
    public static int getYear(byte b) {
        int tmp = 0;
        if (b < 0x34) {
            tmp = b + 0x100;
        } else {
            tmp = b;
        }
        return tmp - 0xD0;
    }

    // Leemos solo 64 bytes a la vez. Si requerimos mas, es necesario ir leyendo por paquetes de 64 bytes
    static public int readSinglePacket(byte[] buf, int length, int offset, int timeout) throws Exception {
        // Leemos desde el USB HASTA 64 bytes de un paquete para guardarlo desde "offset" en el buffer "buf" de maximo "length" bytes de tamano.
        if (length == 0) {
            return 0; // Nada que leer si el tamano del buffer indica que no hay
        }
        byte[] b = new byte[length];
        // The timeout is not used. hidapp.readDevice returns either length or 0, and only those
        // bytes are copied.
        int rxed = hidapp.readDevice(b);
        for (int i = 0; i < rxed; i++) {
            buf[i + offset] = b[i];
        }

        return rxed;
    }

    static public int readBytes(byte[] buf, int length, int offset, int timeout) throws Exception {
        /*
         * Read bytes from USB port in 64-byte packets
         * [in] byte[] buf		: buffer (make sure there is room)
         * [in] int length		: length to read
         * [in] int offset		: offset to save bytes in buffer
         * [in] timeout			: maximum timeout for reading
         * [out] int		: size of read data
         */

        byte[] b = new byte[length];
        int p = 0, rxed = 0;
        if (timeout == 0) {
            timeout = 1;
        }
        // Whole 64-byte packets come first, then the remainder. For example, length 150 reads 64 +
        // 64 + 22. Failures are only printed, and the count covers only what arrived, which is
        // kept without gaps.
        for (p = 0; p < (length / MaxPacketSize); p++) {
            try {
                rxed += USBConn.readSinglePacket(b, MaxPacketSize, rxed, timeout);
            } catch (Exception ex) {
                System.out.println("ERROR(02):" + ex.getMessage());
            }
        }

        if ((length % MaxPacketSize) != 0) {
            //reading non-multiple of 64 bytes, read the rest
            try {
                rxed += USBConn.readSinglePacket(b, length % MaxPacketSize, rxed, timeout);
            } catch (Exception ex) {
                System.out.println("ERROR(01):" + ex.getMessage());
            }
        }

        // Copies the first rxed bytes of the temporary buffer, so a short read leaves the tail of
        // buf unchanged.
        for (int i = 0; i < rxed; i++) {
            buf[i + offset] = b[i];
        }
        return rxed;
    }

    static public int writeSinglePacket(byte[] buf, int length, int offset, int timeout) throws Exception {
        byte[] b = new byte[length];

        for (int i = 0; i < length; i++) {
            b[i] = buf[offset + i];
        }
        // The count returned is the report size (65) on success, not length.
        return hidapp.writeDevice(b);
    }

    static public int writeBytes(byte[] buf, int length, int offset, int timeout) throws Exception {
        /*
         * Write bytes to USB port in 64-byte packets
         * [in]  byte[] buf	: buffer to read bytes
         * [in]  int length	: number of bytes to write
         * [in]  int offset	: offset to read in buf
         * [in]  timeout	: maximum timeout for writing
         * [out] int		: size of sent data
         */

        byte[] b = new byte[length];
        int p = 0, txed = 0;

        for (int i = 0; i < length; i++) {
            b[i] = buf[offset + i];
        }

        // Each packet adds 65 on success. For example, writing 14 bytes returns 65, and writing
        // 130 returns 195.
        for (p = 0; p < (length / MaxPacketSize); p++) {
            txed += USBConn.writeSinglePacket(b, MaxPacketSize, MaxPacketSize * p, timeout);
        }

        if ((length % MaxPacketSize) != 0) {
            //write the remainder
            txed += USBConn.writeSinglePacket(b, length % MaxPacketSize, MaxPacketSize * p, timeout);
        }
        return txed;
    }

    public static String getDescription() {
        return "USB";
    }

    /**
     * Only checks that JNA classes load. Any Error, such as NoClassDefFoundError, counts as not
     * found.
     */
    public static boolean libraryFound() {
        boolean found = false;
        System.out.println("_hid_library_search:|" + System.getProperty("java.library.path") + "|");
        try {
            System.out.println("_hid_isWindows:|" + Platform.isWindows() + "|");
            found = true; // Si la libreria jna no existe, la sentencia anterior genera un error
        } catch (Error e) {
            System.out.println("_hid_library_error1:|" + e.getMessage() + "|");
            return found;
        } catch (Exception e) {
            System.out.println("_hid_library_error2:|" + e.getMessage() + "|");
            return found;
        } finally {
            System.out.println("_hid_jna_found:|" + found + "|");
        }
        return found;
    }

}
