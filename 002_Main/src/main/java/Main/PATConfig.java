/*
 * Holds one preattendant's settings and converts them to and from a fixed six-byte record. Byte 0
 * holds the number, byte 1 the enable mode, bytes 2 and 3 the two slots, bit 0 of byte 4 the IMR
 * flag and byte 5 the status. toByteArray refuses data that fails validate, while fromByteArray
 * checks only the length.
 */
package Main;

import java.io.Serializable;

public class PATConfig implements Serializable{

    long serialVersionUID=-8756;
    ////////////////////////CONSTANTS
    public static final int MAX_SL = 2;
    public static final int MAX_LU = 12;
    public static final int MAX_PA = 4;
    /**
     * Must equal the number of bytes written and read below.
     */
    public static final int structSize = 6;
    /////////////////////////ATRIBUTES
    public int num_pat;   // número de preatendedor (empezando por 0..3)
    public int PATenable; // habilitación de preatención: off (0), on (1),
    
    public int[] slot;     // índice de los 2 slots en LU
    public boolean enableIMR = false;
    public int status;

    static final int PAT_HAB_DISABLE = 0;
    static final int PAT_HAB_ENABLE_SIEMPRE = 1;

    public PATConfig(){
        enableIMR = false;
        slot = new int[MAX_SL];
        // Status starts at 172 until fromByteArray or a caller overwrites it.
        status=172;
    }

     // Verifica el rango de num_pat y PATenable
     boolean validate(){
       // Checks num_pat only against the upper bound MAX_PA, and requires PATenable to be 0 or 1.
       if (num_pat>=MAX_PA) return false;
       if (PATenable < 0) return false;
       if (PATenable > PAT_HAB_ENABLE_SIEMPRE) return false;

       return true;
    }

    static PATConfig fromByteArray(byte[] data) throws Exception{
        if (data.length!=structSize) throw new Exception("#ERROR(C1): PATConfig de longitud no válida");
        PATConfig pat = new PATConfig();
        pat.num_pat = myCast.byteToInt(data[0]);
        pat.PATenable = myCast.byteToInt(data[1]);
        pat.slot[0] = myCast.byteToInt(data[2]);
        pat.slot[1] = myCast.byteToInt(data[3]);
        // Only bit 0 is read; other bits of byte 4 are ignored, and toByteArray writes them as
        // zero.
        if ((data[4]&0x01)!=0){ pat.enableIMR=true;}else{pat.enableIMR=false;}
        pat.status = myCast.byteToInt(data[5]);

        return pat;
    }

     byte[] toByteArray() throws Exception{
        byte[] ret = new byte[structSize];
        // Validation runs before any field is encoded, so invalid data throws instead of producing
        // a record.
        if (validate()==false) throw new Exception("Datos no válidos");
        ret[0] = myCast.intToByte(num_pat);
        ret[1] = myCast.intToByte(PATenable);
        ret[2] = myCast.intToByte(slot[0]);
        ret[3] = myCast.intToByte(slot[1]);
        ret[4] = 0x00;
        if (enableIMR==true) ret[4]|=0x01;
        ret[5] = myCast.intToByte(status);
        return ret;
    }
}
