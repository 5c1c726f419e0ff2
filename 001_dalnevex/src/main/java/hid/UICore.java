/*
 * Central store of the Spanish user-facing texts and the integer status codes for the USB and HID
 * communication paths, plus two static helpers that show them in dialogs. The strings and numbers
 * are plain constants with no logic tying a code to a text; callers choose which message fits a
 * status. MsgErr shows an error dialog titled "Error", and MsgBox an information dialog titled
 * after the USB communication module. Neither dialog has a parent window, and each helper hands
 * its dialog to UI.Util.enEDT as a Runnable instead of calling JOptionPane directly.
 */
package hid;

import javax.swing.JOptionPane;

public class UICore {

    /**
     * Mode texts end with one newline, while the completion and error texts below end with blank
     * lines.
     */
    public static final String INFO_USBMODE_RX_DATA = "Modo: recepción de datos\n";
    public static final String INFO_USBMODE_TX_DATA = "Modo: transmisión de datos\n";
    public static final String INFO_USBMODE_RX_PARAMETERS = "Modo: recepción de parámetros\n";
    public static final String INFO_USBMODE_TX_PARAMETERS = "Modo: transmisión de parámetros\n";
    public static final String INFO_USBMODE_CHECK_OK = "Operación terminada: Verificación del enlace de datos.\n\nTest de comunicación: OK\n\n";
    public static final String INFO_USBMODE_CHECK_FAILED = "Operación terminada: Verificación del enlace de datos.\n\nTest de comunicación: falla\n\n";
    public static final String INFO_HIDUSBMODE_CHECK_OK = "Operación terminada: Verificación del enlace de datos.\n\nTest de comunicación: OK (modo HID)\n\n";
    public static final String INFO_HIDUSBMODE_CHECK_FAILED = "Operación terminada: Verificación del enlace de datos.\n\nTest de comunicación: falla (modo HID)\n\n";

    public static final String INFO_END_RX_DATA = "Comunicación terminada: recepción de datos.\n\nLos datos recibidos desde el equipo\nhan sido guardados exitosamente.\n\n";
    public static final String INFO_END_TX_DATA = "Comunicación terminada: transmisión de datos.\n\nLos datos enviados al equipo\nhan sido aceptados exitosamente.\n\n";
    public static final String INFO_LICENSE_UPDATED_OK = "Operación terminada:\nLa licencia fue actualizada en el sistema.\n\nDebe reiniciar el equipo\npara que los cambios surtan efecto.\n\n";
    public static final String INFO_HID_LICENSE_UPDATED_OK = "Operación terminada:\nLa licencia fue actualizada en el sistema.\n(modo HID)\n\nDebe reiniciar el equipo\npara que los cambios surtan efecto.\n\n";

    /**
     * Values are not contiguous: 8, 9, 12 and 13 are unused, and the codes in the 20s sit apart
     * for the HID path.
     */
    public static final int STATUS_USBPORT_OK = 0;
    public static final int STATUS_LIBRARY_NOT_FOUND = 1;
    public static final int STATUS_USBPORT_NOT_OPEN = 2;
    public static final int STATUS_RX_DATA = 3;
    public static final int STATUS_TX_DATA = 4;
    public static final int STATUS_USBPORT_FAILED = 5;
    public static final int STATUS_LICENSE_NOT_VALID = 6;
    public static final int STATUS_PREATMODE_NOT_VALID = 7;
    /**
     * Codes 10 and 11 report success, even though the failure codes sit around them.
     */
    public static final int STATUS_LICENSE_UPDATED_OK = 10;
    public static final int STATUS_HID_LICENSE_UPDATED_OK = 11;
    /**
     * These two are ints despite the ERROR prefix that the message strings below also use.
     */
    public static final int ERROR_PAT_UPLOAD_DATA = 14;
    public static final int ERROR_PAT_DOWNLOAD_DATA = 15;

    /**
     * Each HID status equals the matching plain USB status plus 20: OK 0 and 20, library missing 1
     * and 21, port failed 5 and 25.
     */
    public static final int STATUS_HIDUSBPORT_OK = 20;
    public static final int STATUS_HID_LIBRARY_NOT_FOUND = 21; // jna.jar and jna-platform.jar not found
    public static final int STATUS_HIDUSBPORT_FAILED = 25;

    /**
     * The HID variants repeat these texts with a "(modo HID)" line added after the first line.
     */
    public static final String ERROR_RX_DATA = "Comunicación interrumpida: recepción de datos.\n\nSe produjo un error durante la recepción\nde los datos de configuración.\n\n";
    public static final String ERROR_TX_DATA = "Comunicación interrumpida: transmisión de datos.\n\nSe produjo un error durante la transmisión\nde los datos de configuración.\n\n";
    public static final String ERROR_HID_RX_DATA = "Comunicación interrumpida: recepción de datos.\n(modo HID)\n\nSe produjo un error durante la recepción\nde los datos de configuración.\n\n";
    public static final String ERROR_HID_TX_DATA = "Comunicación interrumpida: transmisión de datos.\n(modo HID)\n\nSe produjo un error durante la transmisión\nde los datos de configuración.\n\n";
    public static final String ERROR_LIBRARY_NOT_FOUND = "Error de configuración:\nNo se encontró en el directorio de la aplicación\no no es un módulo Win32 válido:\nBiblioteca de enlace dinámico\npara comunicación USB.\n[Archivo: LibusbJava.dll]\n\n\nConsultar la documentación de referencia\no de ayuda para corregir este error.\n\n";
    public static final String ERROR_HID_LIBRARY_NOT_FOUND = "Error de configuración:\nNo se encontró en el directorio de la aplicación\no no es un módulo JNA válido:\nPlataforma de acceso nativo JAVA\npara comunicación HID.\n[Archivos: jna.jar, jna-platform.jar]\n\n\nConsultar la documentación de referencia\no de ayuda para corregir este error.\n\n";
    public static final String ERROR_USBPORT_NOT_OPEN = "Error de comunicación:\nNo se puede abrir el puerto USB.\n\nAsegúrese que el cable de comunicación\nUSB está conectado y que el equipo\nestá encendido.\n";
    public static final String ERROR_LICENSE_NOT_VALID = "Error de validación:\nEl código ingresado no es válido.\n\nAsegúrese que el código de licencia\ncorresponde con el producto y\nel sistema seleccionado.\n\n";
    public static final String ERROR_PREATMODE_NOT_VALID = "Error de validación:\nEl código ingresado no es válido.\n\n";

    /**
     * Short texts without trailing newlines, unlike the block messages above.
     */
    public static final String ERROR_CODE_01 = "El equipo no reconoce los datos enviados";
    public static final String ERROR_CODE_02 = "El equipo no está inicializado";
    public static final String ERROR_CODE_03 = "El equipo ya tiene programado el número de serie";

    /**
     * Dialogs have no parent component, so they center on the screen. They are shown on the event
     * dispatch thread, also when a worker asks for them.
     */
    public static void MsgErr(String err) {
        // err must stay effectively final because the anonymous Runnable captures it; reassigning
        // the parameter would not compile.
        UI.Util.enEDT(new Runnable() { public void run() {
            JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE); } });
    }
    
    public static void MsgBox(String msg) {
        // Same pattern as MsgErr, but an information dialog; msg is captured by the Runnable in
        // the same way.
        UI.Util.enEDT(new Runnable() { public void run() {
            JOptionPane.showMessageDialog(null, msg, "Módulo de comunicación USB", JOptionPane.INFORMATION_MESSAGE); } });
    }
}
