package Main;

import java.io.Serializable;

/**
 * Fixed 62-byte record exchanged with the device, little-endian. Layout: duration(2), valid(1),
 * status(1), attrib(MAX_AC), attrib_param(MAX_AP*2), attrib_default(2), attrib_default_param(2),
 * description(DESCRIP_LEN), DTA(DTA_LEN). Sum: 2+1+1+2+6+2+2+32+14 = 62.
 */
public class PATMessage implements Serializable{
    // Estructura utilizada para manejar los datos de cada
    // mensaje de preatendedor en la aplicacion.
    
    long serialVersionUID = -13125;

    public static final int MAX_AC  = 2;
    public static final int MAX_AP  = 3;
    /**
     * Must equal the sum of the field widths written by toByteArray and read by fromByteArray;
     * changing MAX_AC, MAX_AP, DESCRIP_LEN or DTA_LEN requires changing this too.
     */
    public static final int configStructSize = 62;

    public int     duracion;
    public boolean valido;
    public int     numPreat;
    public int     numMsg;
    public int     status         = 0xAB;

    public int     attrib[]      = new int[MAX_AC];
    public int     attrib_param[] = new int[MAX_AP];
    public int     attrib_default       = 0xF1;
    public int     attrib_default_param = 0xFE;

    public byte[] rawAudioData;

    public static final int MAX_DUR_PRI = 160768;
    public static final int MAX_DUR_SEC = MAX_DUR_PRI/2;
    
    public static final int MAX_DUR_IVR_PRI = 643072;
    public static final int MAX_DUR_IVR_SEC = MAX_DUR_IVR_PRI/2;

    public static final int DESCRIP_LEN = 32;
    public  String  descripcion         = "";
    public  String  dts                 = "";

    public byte[] dta                 = new byte[DTA_LEN]; // Dirección DTA
    public static final int DTA_LEN   = 14;
    
    public PATMessage(){
        dta[0] = 0;
    }
    
    public int getDurationSecs(){
        if(!valido){
            return 0;
        }
        // Duration is in 512-sample units at 8000 samples per second, with integer division.
        // Example: duracion 125 gives 125*512/8000 = 8 seconds.
        return (duracion*Device.FLASH_SECTOR_SIZE/8000);
    }

    /**
     * Takes at most DTA_LEN characters of dts; a shorter dts leaves the remaining bytes zero.
     * Each char is narrowed to its low byte.
     */
    public byte[] getDTA(){
        byte[] dta = new byte[DTA_LEN];

        if( dts.isEmpty() ){
            dta[0] = 0;
        }
        else{
            for( int i = 0; i < DTA_LEN && i < dts.length(); i++){
                dta[i]  = (byte) dts.charAt(i);
            }
        }

        return dta;
    }

    public boolean validate(){
        boolean ret = false;
        //TODO: Hacer las validaciones necesarias para el objeto
        ret = true;
        return ret;
    }

    static PATMessage fromByteArray(byte[] b) throws Exception{
        //Convierte un byte array en el objeto PATMessage correspondiente
        PATMessage m = new PATMessage();
        int offset = 0;
        int i;

        // Any other length is rejected before parsing, so every fixed offset below stays inside
        // the array.
        if(b.length != configStructSize)
            throw new Exception("Error(P1): PATMessage de longitud incorrecta: " + b.length);

        m.duracion   = myCast.byteToInt(b[0]);
        m.duracion  += 256*myCast.byteToInt(b[1]);
        offset += 2;

        // Any nonzero byte counts as valid.
        if(b[offset++] != 0)
            m.valido = true;
        else
            m.valido = false;
        
        m.status = myCast.byteToInt(b[offset++]);

        for( i = 0; i < MAX_AC; i++ )
            m.attrib[i] = myCast.byteToInt(b[offset + i]);
        offset += MAX_AC;

        for( i = 0; i < MAX_AP; i++ ){
            m.attrib_param[i]  = myCast.byteToInt(b[offset + 2*i     ]);
            m.attrib_param[i] += myCast.byteToInt(b[offset + 2*i + 1 ])*256;
        }
        offset += MAX_AP*2;

        // attrib_default occupies two bytes, but only the low one is read; the high byte is
        // skipped.
        m.attrib_default        = myCast.byteToInt(b[offset]);
        offset += 2;
        m.attrib_default_param  = myCast.byteToInt(b[offset  ]);
        m.attrib_default_param += myCast.byteToInt(b[offset+1])*256;
        offset += 2;

        m.descripcion = "";
        // The description is read up to the first zero byte or DESCRIP_LEN bytes. Each byte maps
        // to the char with the same code, 0 to 255.
        for( i = 0; (i < DESCRIP_LEN) && (b[offset+i] != 0); i++ )
            m.descripcion += (char) myCast.byteToInt(b[offset+i]);
        // The offset always advances by the full field width, whatever the text length.
        offset += DESCRIP_LEN;

        // The DTA text is appended to dts, which starts empty in a new object.
        for( i = 0; (i < DTA_LEN) && (b[offset+i] != 0); i++ ){
            m.dts += (char) myCast.byteToInt(b[offset + i]);
        }

        return m;
    }

    byte[] toByteArray(){
        // Genera un byte array con los datos de la estructura
        // para ser enviados al dispositivo.
        int i;
        // Bytes not written below stay zero, including the high byte of attrib_default and padding
        // after the description.
        byte b[] = new byte[configStructSize];

        //Bytes para duracion: 2
        b[0] = myCast.intToByte(duracion&0xFF);
        // Only 16 bits of duration are stored, so values above 65535 wrap.
        b[1] = myCast.intToByte((duracion>>8)&0xFF);

        //Byte para valido: 1
        if(valido)
            b[2] = 1;
        else
            b[2] = 0;

        //Bytes para status: 1
        b[3] = myCast.intToByte(status);

        //Bytes para las entradas de attrib: MAX_AC
        int offset = 4;
        for( i = 0; i < MAX_AC; i++ )
            b[offset + i] = myCast.intToByte(attrib[i]);
        offset += MAX_AC;

        //Bytes para los parametros de attrib: MAX_AP*2
        for( i = 0; i < MAX_AP; i++ ){
            b[offset + 2*i     ] = (byte)(myCast.intToByte(attrib_param[i]   )&0xFF);
            b[offset + 2*i + 1 ] = (byte)(myCast.intToByte(attrib_param[i]>>8)&0xFF);
        }
        offset += MAX_AP*2;

        //Byte para default_attrib
        b[offset] = myCast.intToByte(attrib_default);
        // Two bytes are reserved for attrib_default, matching fromByteArray; the second is left
        // zero.
        offset += 2;
        b[offset   ] = myCast.intToByte(   attrib_default_param    &0xFF);
        b[offset + 1 ] = myCast.intToByte((attrib_default_param>>8)&0xFF);
        offset += 2;

        // Longer descriptions are cut to DESCRIP_LEN characters. A full 32-character text has no
        // terminator, and fromByteArray stops at the length limit instead.
        int trunc_length = descripcion.length();

        if (trunc_length > DESCRIP_LEN)
            trunc_length = DESCRIP_LEN;

        for(i=0; i<trunc_length; i++)
            b[offset + i]=(byte)descripcion.charAt(i);

        if (trunc_length < DESCRIP_LEN - 1)
            b[offset + trunc_length] = 0;

        offset += DESCRIP_LEN;
        if(dts.isEmpty()){
            for( i = 0; i < DTA_LEN; i++ )
                b[offset + i] = 0;
        }
        else{
            // A dts shorter than DTA_LEN characters leaves the remaining bytes zero.
            for( i = 0; i < DTA_LEN && i < dts.length(); i++ )
                b[offset + i] = (byte)dts.charAt(i);
        }

        return b;
    }
}
