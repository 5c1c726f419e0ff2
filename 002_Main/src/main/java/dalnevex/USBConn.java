package dalnevex;

import Main.mainClass;

import ch.ntb.usb.Device;
import ch.ntb.usb.LibusbJava;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;
import ch.ntb.usb.USBTimeoutException;

//---------------------------------------------------------------------------
// NOMBRE DE LA CLASE  : USBConn
//---------------------------------------------------------------------------
// DESCRIPCION: esta clase proporciona métodos que efectúan la comunicación
//              a nivel de puerto USB. No contiene clases anidadas.
//---------------------------------------------------------------------------

public class USBConn {
    
    static final short idVendor = 0x3112;
    
    static short idProduct = 0x0321;
    
    static final int MaxPacketSize = 64;
    
    static final int IN_EP = 0x82;
    
    static final int OUT_EP = 5;
    
    static Device dev = null;

/*********************************************************************************
* NAME: openUSB
*-------------------------------------------------------------------------------
* Intenta abrir el puerto USB y lee todos los paquetes pendientes de vaciar su buffer de entrada.
*-------------------------------------------------------------------------------
* REMARK: En caso de error al abrir el puerto se propaga la excepción.
*-------------------------------------------------------------------------------
* RETURN: int - Return:
 * 0: conexión realizada
 *
*********************************************************************************/
     
    public static int openUSB() throws Exception{
        
        if (dev != null) {
            try {
                dev.close();
                dev.reset();
            } catch (Exception e) {
            }
            dev = null;
        }
        
        idProduct = mainClass.getPID();
        
        dev = USB.getDevice(idVendor, idProduct);
        
        try {
            dev.open(1, 0, -1);
        } catch (USBException usbe) {
            throw usbe;
        }
        
        try {
            byte[] buf = new byte[MaxPacketSize];
            int p = 0;
            while (readSinglePacket(buf, MaxPacketSize, 0, 1) != 0) {
                p++;
            }
        } catch (Exception e) {
        }
        
        return 0;
    }
    
/*********************************************************************************
* NAME: closeUSB
*-------------------------------------------------------------------------------
* Cierra el puerto USB sin mostrar ningún mensaje en pantalla.
*-------------------------------------------------------------------------------
* REMARK: Puede ser llamado repetidamente sin causar ningún error.
*-------------------------------------------------------------------------------
* RETURN: void
*********************************************************************************/

    public static void closeUSB() {
        
        try {
            dev.close();
            dev.reset();
        } catch (Exception e) {
        }
        
        dev = null;
        
    }
    
    public static void tryClose() {
        closeUSB();
    }
    
    public static int getYear(byte b) {
        int tmp;
        
        if (b < 0x34)
            tmp = b + 256;
        else
            tmp = b;
        
        return tmp - 0xD0;
    }

/*********************************************************************************
* NAME: readSinglePacket
*-------------------------------------------------------------------------------
* Recibe y copia en un buffer el contenido de un paquete USB.
*-------------------------------------------------------------------------------
* PARAMETERS: byte[] buf     - buffer de salida
 *             int length    - tamaño del buffer
 *             int offset    - posicion de comienzo
 *             int timeout   - timeout RX en ms
*-------------------------------------------------------------------------------
* RETURN: int - Return:
 * // - n:bytes recibidos
 *
*********************************************************************************/

    public static int readSinglePacket(byte[] buf, int length, int offset, int timeout)
            throws Exception{
        
        if (length == 0) {
            return 0;
        }
        
        byte[] b = new byte[length];
        
        int rxed = dev.readBulk(IN_EP, b, length, timeout, false);
        
        for (int i = 0; i < rxed; i++) {
            buf[i + offset] = b[i];
        }
        
        return rxed;
        
    }

/*********************************************************************************
* NAME: readBytes
*-------------------------------------------------------------------------------
* Recibe y copia en un buffer la cantidad de bytes especificada en el parámetro. Lee en paquetes completos
 * hasta donde sea posible, y enseguida lee el resto de bytes.
*-------------------------------------------------------------------------------
* PARAMETERS: byte[] buf     - buffer de salida
 *             int length    - tamaño del buffer
 *             int offset    - posicion de comienzo
 *             int timeout   - timeout RX en ms
*-------------------------------------------------------------------------------
* RETURN: int - Return:
 * // - n:bytes recibidos
 *
*********************************************************************************/

    public static int readBytes(byte[] buf, int length, int offset, int timeout)
            throws Exception{
        
        byte[] b = new byte[length];
        
        if (timeout == 0) {
            timeout = 1;
        }
        
        int rxed = 0;
        
        int p = 0;
        while (p < length / MaxPacketSize) {
            try {
                // cada paquete sigue a los bytes ya recibidos
                rxed += readSinglePacket(b, MaxPacketSize, rxed, timeout);
                p++;
            } catch (USBException usbe) {
                if (usbe instanceof USBTimeoutException) {
                    System.arraycopy(b, 0, buf, offset, rxed);
                    return rxed;
                }
                throw usbe;
            }
        }
        if (length % MaxPacketSize != 0) {
            try {
                // lee el resto de bytes a recibir
                rxed += readSinglePacket(b, length % MaxPacketSize, rxed,
                        timeout);
            } catch (USBException usbe) {
                if (usbe instanceof USBTimeoutException) {
                    System.arraycopy(b, 0, buf, offset, rxed);
                    return rxed;
                }
                throw usbe;
            }
        }
        
        for (int i = 0; i < rxed; i++) {
            buf[i + offset] = b[i];
        }
        
        return rxed;
        
    }

/*********************************************************************************
* NAME: writeSinglePacket
*-------------------------------------------------------------------------------
* Transmite el contenido de un paquete USB.
*-------------------------------------------------------------------------------
* PARAMETERS: byte[] buf     - buffer de datos a enviar
 *             int length    - cantidad de bytes
 *             int offset    - posicion de comienzo
 *             int timeout   - timeout TX en ms
*-------------------------------------------------------------------------------
* RETURN: int - Return:
 * // - n:bytes enviados
 *
*********************************************************************************/

    public static int writeSinglePacket(byte[] buf, int length, int offset, int timeout)
            throws Exception{
        
        byte[] b = new byte[length];
        
        for (int i = 0; i < length; i++) {
            b[i] = buf[offset + i];
        }
        
        return dev.writeBulk(OUT_EP, b, length, timeout, false);
        
    }

/*********************************************************************************
* NAME: writeBytes
*-------------------------------------------------------------------------------
* Transmite la cantidad de bytes especificado en el parámetro. Escribe en paquetes
 * completos hasta donde sea posible, y enseguida transmite el resto de bytes.
*-------------------------------------------------------------------------------
* PARAMETERS: byte[] buf     - buffer de datos a enviar
 *             int length    - cantidad de bytes
 *             int offset    - posicion de comienzo
 *             int timeout   - timeout TX en ms
*-------------------------------------------------------------------------------
* RETURN: int - Return:
 * // - n:bytes enviados
 *
*********************************************************************************/

    public static int writeBytes(byte[] buf, int length, int offset, int timeout)
            throws Exception{
        
        byte[] b = new byte[length];
        
        int txed = 0;
        
        for (int i = 0; i < length; i++) {
            b[i] = buf[offset + i];
        }
        
        int p;
        for (p = 0; p < length / MaxPacketSize; p++) {
            txed += writeSinglePacket(b, MaxPacketSize, MaxPacketSize * p, timeout);
        }
        if (length % MaxPacketSize != 0) {
            txed += writeSinglePacket(b, length % MaxPacketSize, MaxPacketSize * p, timeout);
        }
        
        return txed;
        
    }

    public static String getDescription() {
        return "USB";
    }

/*********************************************************************************
* NAME: libraryFound
*-------------------------------------------------------------------------------
* Detecta la presencia de la biblioteca de enlace dinámico para comunicación USB.
 * La librería de enlace dinámico requerida es: LibusbJava.dll
*-------------------------------------------------------------------------------
* RETURN: boolean - Return:
 * // true: se encontró y cargó la biblioteca USB.
 * // false: no se encontró o es un módulo win32 inválido la biblioteca USB.
 *
*********************************************************************************/

    public static boolean libraryFound() {
        
        try {
            LibusbJava.usb_find_busses();
            return true;
        } catch (Error err1) {
            System.out.println("_error1:" + err1.getMessage());
        } catch (Exception err2) {
            System.out.println("_error2:" + err2.getMessage());
        }
        
        return false;
    }

    
} // class USBConn
