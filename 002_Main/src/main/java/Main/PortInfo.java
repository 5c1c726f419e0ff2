/*
 * Maps a port's numeric status code to a Spanish label for display, alongside the port number,
 * mailbox number and elapsed milliseconds it carries. The codes are declared as byte constants,
 * but `status` is an int, so `getStatus` passes the stored value through `statusToString`, where
 * any value outside the declared codes falls to a placeholder label.
 */
package Main;

public class PortInfo {
    public int                 numPort  =0;
    public int                 status   =0;
    public int                 onMBox   =0;
    public long                mSecElapsed = 0;
    
    PortInfo(){
    }

    /**
     * Status codes run from 0 to 11 with no gaps, so a code is valid exactly when it lies in the
     * range [0, NUM_STATUS).
     */
    public static final byte STATUS_FXONA        = 0;
    public static final byte STATUS_HUP          = 1;
    public static final byte STATUS_INUSE        = 2;
    public static final byte STATUS_LEAVINGMSG   = 3;
    public static final byte STATUS_MBOXOWNER_INT     = 4;
    public static final byte STATUS_MBOXOWNER_EXT     = 5;
    public static final byte STATUS_STOPPED        = 6;
    public static final byte STATUS_PREAT          = 7;
    public static final byte STATUS_AUTOCONFIG     = 8;
    public static final byte STATUS_AUTOCONFIG_PEND= 9;
    public static final byte STATUS_NO_VLINE       = 10;
    public static final byte STATUS_WRONGPORT      = 11;
    /**
     * A count of the codes above rather than a status, so it has no case of its own and
     * `statusToString` gives it the placeholder label.
     */
    public static final byte NUM_STATUS            = 12;

    /**
     * The int parameter can be matched against the byte constants because they are compile-time
     * constants that fit in a byte; for example 3 gives "Dejando mensaje", and 12 or -1 reach the
     * default.
     */
    public static String statusToString(int status){
        switch(status){
            case STATUS_LEAVINGMSG:
                return "Dejando mensaje";
            case STATUS_INUSE:
                return "En uso";
            case STATUS_FXONA:
                return "No disponible";
            case STATUS_HUP:
                return "Disponible";
            case STATUS_MBOXOWNER_INT:
                return "Dueño, acceso interno";
            case STATUS_MBOXOWNER_EXT:
                return "Dueño, acceso externo";
            case STATUS_STOPPED:
                return "Detenido por petición de usuario";
            case STATUS_PREAT:
                return "Preatendedor";
            case STATUS_AUTOCONFIG:
                return "Auto configuración";
            case STATUS_AUTOCONFIG_PEND:
                return "AutoConfig Pendiente";
            case STATUS_NO_VLINE:
                return "Desconectado";
            case STATUS_WRONGPORT:
                return "Puerto Incorrecto";
            default:
                return "!!! ESTADO SIN DESCR !!!";
        }
    }
    public String getStatus(){
    	return statusToString(status);
    }

}
