package Main;

import dalnevex.UICore;
import dalnevex.USBConn;

/**
 * Connection with the device. USB is the only transport: tryConnect opens the USB port through
 * dalnevex.USBConn, hands Device a DeviceCommInterface over it and tests the link with a ping.
 */
public class ConnPanel {

    /**
     * Read by Device.waitForOK to pick the one-byte USB acknowledgement.
     */
    public static boolean isUSB = true;

    // Interfaz de comunicación sobre el puerto USB: las excepciones de USBConn llegan a Device
    static final DeviceCommInterface usbComm = new DeviceCommInterface() {
        public int readBytes(byte[] buf, int len, int off, int timeout) throws Exception {
            return USBConn.readBytes(buf, len, off, timeout);
        }

        public int writeBytes(byte[] buf, int len, int off, int timeout) throws Exception {
            return USBConn.writeBytes(buf, len, off, timeout);
        }
    };

    public ConnPanel() {
    }

    public boolean isUSBConnection() {
        return isUSB;
    }

    public boolean tryConnect() {
        return tryConnect(true);
    }

    /**
     * showErrors false is for callers that report the failure themselves (PAForm backup and
     * restore throw their own exception); otherwise the error dialog is shown here.
     */
    public boolean tryConnect(boolean showErrors) {
        try {
            USBConn.openUSB();
            Device.setCommInterface(usbComm);
            Device.ping();
            return true;
        } catch (Exception ex) {
            System.out.println("#Error(tryConnect):|"+ex.getMessage()+"|");
            if (showErrors) UICore.MsgErr(UICore.ERROR_USBPORT_NOT_OPEN);
            return false;
        }
    }
}
