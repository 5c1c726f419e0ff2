/*
 * Holds the user-facing texts and the numeric status codes for the USB communication module, plus
 * two helpers that show a text in a modal dialog. The texts are Spanish and use embedded line
 * breaks to lay out the dialog, and most end with one or two newlines. Callers pass one of these
 * constants, or their own text, to MsgErr for errors or to MsgBox for notices. Each helper blocks
 * the calling thread until the user closes the dialog.
 */
package dalnevex;

import javax.swing.JOptionPane;

public class UICore {
    
    /**
     * These are compile-time constants, so Java copies their values into each class that reads
     * them; any class using them must be recompiled after a change.
     */
    public static final boolean C2ULAW = true;
    public static final boolean C2WAV  = true;
    
    /* Mensajes informativos */
    public static final String INFO_USBMODE_RX_DATA = "Modo: recepción de datos\n";
    public static final String INFO_USBMODE_TX_DATA = "Modo: transmisión de datos\n";
    public static final String INFO_USBMODE_RX_PARAMETERS = "Modo: recepción de parámetros\n";
    public static final String INFO_USBMODE_TX_PARAMETERS = "Modo: transmisión de parámetros\n";
    /**
     * The check, end and license texts end in a blank line, so a text appended after them starts
     * as a separate paragraph in the dialog.
     */
    public static final String INFO_USBMODE_CHECK_OK = 
            "Operación terminada: Verificación del enlace de datos.\n\n"
            + "Test de comunicación: OK\n\n";
    public static final String INFO_USBMODE_CHECK_FAILED = 
            "Operación terminada: Verificación del enlace de datos.\n\n"
            + "Test de comunicación: falla\n\n";
    public static final String INFO_END_RX_DATA = 
            "Comunicación terminada: recepción de datos.\n\n"
            + "Los datos recibidos desde el equipo\nhan sido guardados exitosamente.\n\n";
    public static final String INFO_END_TX_DATA = 
            "Comunicación terminada: transmisión de datos.\n\n"
            + "Los datos enviados al equipo\nhan sido aceptados exitosamente.\n\n";
    public static final String INFO_LICENSE_UPDATED_OK = 
            "Operación terminada:\n"+
            "La licencia fue actualizada en el sistema.\n\n"+
            "Debe reiniciar el equipo\n"+
            "para que los cambios surtan efecto.\n\n";
    
    /* Estados del equipo */
    public static final int STATUS_USBPORT_OK = 0;
    /**
     * Status values run from 0 to 8 and then 10; each must stay distinct from the others.
     */
    public static final int STATUS_LIBRARY_NOT_FOUND = 1;
    public static final int STATUS_USBPORT_NOT_OPEN = 2;
    public static final int STATUS_RX_DATA = 3;
    public static final int STATUS_TX_DATA = 4;
    public static final int STATUS_USBPORT_FAILED = 5;
    public static final int STATUS_LICENSE_NOT_VALID = 6;
    public static final int STATUS_PREATMODE_NOT_VALID = 7;
    public static final int STATUS_PREAT_DISABLED = 8;
    public static final int STATUS_LICENSE_UPDATED_OK = 10;
    
    /* Mensajes de error */
    public static final String ERROR_RX_DATA = 
            "Comunicación interrumpida: recepción de datos.\n\n"
            + "Se produjo un error durante la recepción\nde los datos de configuración.\n\n";
    public static final String ERROR_TX_DATA = 
            "Comunicación interrumpida: transmisión de datos.\n\n"
            + "Se produjo un error durante la transmisión\nde los datos de configuración.\n\n";
    /**
     * JOptionPane breaks a String message at each '\n', so these manual breaks set the dialog's
     * line width; the DLL file name is shown to the user as written.
     */
    public static final String ERROR_LIBRARY_NOT_FOUND = 
            "Error de configuración:\n"
            + "No se encontró en el directorio de la aplicación\n"
            + "o no es un módulo Win32 válido: biblioteca de\n"
            + "enlace dinámico para comunicación USB.\n"
            + "[Archivo: LibusbJava.dll]\n\n"
            + "Consultar la documentación de referencia\n"
            + "o de ayuda para corregir este error.\n";
    public static final String ERROR_USBPORT_NOT_OPEN =      
            "Error de comunicación:\n"
            + "No se puede abrir el puerto USB.\n\n"
            + "Verificar que el cable de comunicación\n"
            + "USB está conectado correctamente\n"
            + "y que el equipo está encendido.\n";
    public static final String ERROR_LICENSE_NOT_VALID =     
            "Error de validación:\n"
            + "El código ingresado no es válido.\n\n"
            + "Verificar que el código de licencia\n"
            + "corresponde con el producto y\n"
            + "el sistema seleccionado.\n\n";
    public static final String ERROR_PREATMODE_NOT_VALID =     
            "Error de validación:\n"
            + "El código ingresado no es válido.\n\n";
    public static final String ERROR_PREAT_DISABLED =     
            "Sistema de preatención deshabilitado:\n"
            + "No contiene un código de licencia válido.\n\n"
            + "Verificar que el código de licencia ingresado\n"
            + "corresponde con la versión del producto\n"
            + "que está utilizando.\n\n";
    
    
    /**
     * Unlike the texts above, these two have no trailing newline, so whatever is appended after
     * them continues on the same line.
     */
    public static final String ERROR_CODE_02 = "El equipo no está inicializado";
    public static final String ERROR_CODE_03 = "El equipo ya tiene programado el número de serie";
    



/*********************************************************************************
* NAME: MsgErr
*-------------------------------------------------------------------------------
* Muestra un mensaje de error en pantalla.
*-------------------------------------------------------------------------------
* PARAMETERS: String err - mensaje de error
*-------------------------------------------------------------------------------
* RETURN: nada.
*********************************************************************************/
 public static void MsgErr(String err) {
     
     // A null parent makes JOptionPane use a default frame and centre the dialog on the screen;
     // the title is "Error" and the error icon is shown.
     JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);

 }

/*********************************************************************************
* NAME: MsgBox
*-------------------------------------------------------------------------------
* Muestra un mensaje de aviso en pantalla.
*-------------------------------------------------------------------------------
* PARAMETERS: String msg - mensaje de aviso.
*-------------------------------------------------------------------------------
* RETURN:  void
*********************************************************************************/
 public static void MsgBox(String msg) {
     // Same as MsgErr, but with the information icon and the module title, for notices and
     // successful results.
     JOptionPane.showMessageDialog(null, msg,
     "Módulo de comunicación USB", JOptionPane.INFORMATION_MESSAGE);

 }
}
