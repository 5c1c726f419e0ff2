/*
 * Acceso de bajo nivel al equipo HID, sobre org.hid4java. SetDeviceID fija vendedor y producto,
 * getHIDHandle abre el equipo, y SetOutputReport / GetInputReport mueven reportes cuyo byte 0 es
 * el número de reporte. Las transferencias devuelven 0 si terminaron bien o un código de error,
 * cuyo texto da getErrorString.
 */
package hid;

import java.util.Arrays;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;

public class HIDCore {

    // códigos de estado
    static final byte HID_OK = 0;
    static final byte HID_NOT_OPEN = 1;
    static final byte HID_WRITE_ERROR = 2;
    static final byte HID_READ_ERROR = 3;
    static final byte HID_TIMEOUT = 4;

    static final int ReadTimeout = 5000;     // ms

    short vendorID = 0;
    short productID = 0;
    HidDevice device = null;

    public HIDCore() {
    }

    public void SetDeviceID(short vid, short pid) {
        vendorID = vid;
        productID = pid;
    }

    // Abre el equipo (cerrando el anterior); false si no está conectado.
    public boolean getHIDHandle() {
        CloseHIDDevice();
        device = HidManager.getHidServices().getHidDevice(vendorID & 0xFFFF, productID & 0xFFFF, null);
        return device != null;
    }

    public void CloseHIDDevice() {
        if (device != null) {
            device.close();
            device = null;
        }
    }

    // report[0]: número de reporte; report[1..len-1]: datos.
    public byte SetOutputReport(byte[] report, short len) {
        if (device == null) {
            return HID_NOT_OPEN;
        }
        if (device.write(Arrays.copyOfRange(report, 1, len), len - 1, report[0]) < 0) {
            return HID_WRITE_ERROR;
        }
        return HID_OK;
    }

    // Deja el reporte recibido en report[1..].
    public byte GetInputReport(byte[] report) {
        if (device == null) {
            return HID_NOT_OPEN;
        }
        byte[] data = new byte[report.length - 1];
        int n = device.read(data, ReadTimeout);
        if (n < 0) {
            return HID_READ_ERROR;
        }
        if (n == 0) {
            return HID_TIMEOUT;
        }
        System.arraycopy(data, 0, report, 1, n);
        return HID_OK;
    }

    public String getErrorString(byte code) {
        switch (code) {
        case HID_OK:
            return "Operación exitosa";
        case HID_NOT_OPEN:
            return "Dispositivo HID no abierto";
        case HID_WRITE_ERROR:
            return "Error de escritura HID: " + device.getLastErrorMessage();
        case HID_READ_ERROR:
            return "Error de lectura HID: " + device.getLastErrorMessage();
        case HID_TIMEOUT:
            return "Tiempo de espera agotado";
        default:
            return "Error desconocido";
        }
    }
}
