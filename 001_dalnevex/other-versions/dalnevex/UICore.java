/*
 * Static user-facing texts in Spanish, integer status codes and two dialog helpers, usable from
 * any class without an instance. MsgErr and MsgBox show whatever text they are given in a modal
 * JOptionPane with no parent window. The two ERROR_CODE texts report that the device is not
 * initialized or that its serial number is already programmed.
 */
package dalnevex;

import javax.swing.JOptionPane;

public class UICore {
    
    // functionInfo Messages
    public static final String INFO_USBMODE_RX_DATA = "Modo: recepción de datos\n";
    /**
     * The mode texts for receiving or sending data or parameters each end in a newline.
     */
    public static final String INFO_USBMODE_TX_DATA = "Modo: transmisión de datos\n";
    public static final String INFO_USBMODE_RX_PARAMETERS = "Modo: recepción de parámetros\n";
    public static final String INFO_USBMODE_TX_PARAMETERS = "Modo: transmisión de parámetros\n";
    /**
     * Completion texts for the link check, passed or failed, and for a finished receive or send;
     * each ends in a blank line.
     */
    public static final String INFO_USBMODE_CHECK_OK = "Operación terminada: Verificación del enlace de datos.\n\n" +
                "Test de comunicación: OK\n\n";
    public static final String INFO_USBMODE_CHECK_FAILED = "Operación terminada: Verificación del enlace de datos.\n\n" +
                "Test de comunicación: falla\n\n";
    public static final String INFO_END_RX_DATA = "Comunicación terminada: recepción de datos.\n\n" +
            "Los datos recibidos desde el equipo\n" +
            "han sido guardados exitosamente.\n\n";
    public static final String INFO_END_TX_DATA = "Comunicación terminada: transmisión de datos.\n\n" +
            "Los datos enviados al equipo\n" +
            "han sido aceptados exitosamente.\n\n";
        
    /**
     * Tells the user the license was updated and that the device must be restarted for the change
     * to take effect.
     */
    public static final String INFO_LICENSE_UPDATED_OK = "Operación terminada:\n" +
                "La licencia fue actualizada en el sistema.\n\n" +
                "Debe reiniciar el equipo\n" +
                "para que los cambios surtan efecto.\n\n";

    // Status
    public static final int STATUS_USBPORT_OK = 0;
    /**
     * Status codes are distinct ints: 0 means the port is fine, 1 to 6 name failures or transfer
     * states, 7 to 9 are unassigned, and 10 marks a successful license update.
     */
    public static final int STATUS_LIBRARY_NOT_FOUND = 1;

    public static final int STATUS_USBPORT_NOT_OPEN = 2;
    public static final int STATUS_RX_DATA = 3;
    public static final int STATUS_TX_DATA = 4;
    public static final int STATUS_USBPORT_FAILED = 5;
    
    public static final int STATUS_LICENSE_NOT_VALID = 6;
    
    public static final int STATUS_LICENSE_UPDATED_OK = 10;

    // Errors    
    public static final String ERROR_RX_DATA = "Comunicación interrumpida: recepción de datos.\n\n" +
            "Se produjo un error durante la recepción\n" +
            "de los datos de configuración.\n\n";
    public static final String ERROR_TX_DATA = "Comunicación interrumpida: transmisión de datos.\n\n" +
            "Se produjo un error durante la transmisión\n" +
            "de los datos de configuración.\n\n";
    /**
     * Reports that the USB dynamic link library named in the text is missing from the application
     * folder or is not a valid Win32 module.
     */
    public static final String ERROR_LIBRARY_NOT_FOUND = "Error de configuración:\n" +
            "No se encontró en el directorio de la aplicación\n" +
            "o no es un módulo Win32 válido: biblioteca de\n" +
            "enlace dinámico para comunicación USB.\n" +
            "[Archivo: LibusbJava.dll]\n\n" +
            "Consultar la documentación de referencia\n" +
            "o de ayuda para corregir este error.\n";

    /**
     * Asks the user to check that the USB cable is connected and the device is switched on.
     */
    public static final String ERROR_USBPORT_NOT_OPEN = "Error de comunicación:\n" +
            "No se puede abrir el puerto USB.\n\n" +
            "Asegúrese que el cable de comunicación\n" +
            "USB está conectado y que el equipo\n" +
            "está encendido.\n";
    /**
     * Rejects an entered code and asks the user to check that it matches the selected product and
     * system.
     */
    public static final String ERROR_LICENSE_NOT_VALID = "Error de validación:\n" +
            "El código ingresado no es válido.\n\n" +
            "Asegúrese que el código de licencia\n" +
            "corresponde con el producto y\n" +
            "el sistema seleccionado.\n\n";
    

    // ERROR_CODE_02
    public static final String ERROR_CODE_02 = "El equipo no está inicializado";
    
    // ERROR_CODE_03
    public static final String ERROR_CODE_03 = "El equipo ya tiene programado el número de serie";
    
    
    /**
    * MsgErr: Display an error message.
    *
    */
    public static void MsgErr(String err) {
        // A null parent places the dialog at the center of the screen; the call is modal and
        // returns only after the user closes it.
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
    * MsgBox: Display a standard message.
    *
    */
    public static void MsgBox(String msg) {
        // Works like MsgErr but as an information dialog titled for the USB communication module.
        JOptionPane.showMessageDialog(null, msg, "Módulo de comunicación USB", JOptionPane.INFORMATION_MESSAGE);
    }
}
