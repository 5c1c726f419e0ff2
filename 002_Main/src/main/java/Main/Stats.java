/*
 * Decodes a fixed 16-byte block into call and message counters, a start time and an enabled flag,
 * and renders them as HTML lines. Bytes 0–3 give the start time, bytes 4–11 give four unsigned
 * 16-bit counters, and bit 0 of byte 12 gives the flag.
 */
package Main;

import java.util.Date;

public class Stats {

    public int      atendidasPreat;
    public int      reatendidasPreat;
    public int      atendidasInternas;
    public int      mensajesRecibidos;
    public Date     startTime;
    public boolean  activadas;

    /**
     * Input must be exactly this long, even though parsing reads no byte past index 12.
     */
    static final int structSize = 16;

    public String toHTML(){
        return
        "<b>Atendidas Preatendedor:</b>   "+ atendidasPreat + "<br>"+
        "<b>Reatendidas Preatendedor:</b> "+ reatendidasPreat + "<br>"+
        "<b>Atendidas Internas:</b>       "+ atendidasInternas + "<br>"+
        "<b>Mensajes recibidos:</b> "+ mensajesRecibidos + "<br>"+
        "<b>Inicio de Log:</b> "+ startTime;
    }

    public static Stats fromByteArray(byte[] data) throws Exception{
        if(data.length != structSize)
            throw new Exception("Error tam StatSize");

        Stats s = new Stats();

        long date = Device.parseU32(data, 0);
        s.startTime = Device.fromUnixTime(date);

        s.atendidasPreat    = Device.parseU16(data,  4);
        s.reatendidasPreat  = Device.parseU16(data,  6);
        s.atendidasInternas = Device.parseU16(data,  8);
        s.mensajesRecibidos = Device.parseU16(data, 10);

        // Only the lowest bit counts, so 0x03 sets the flag and 0x02 clears it.
        if((data[12] & 1) == 1)
            s.activadas = true;
        else
            s.activadas = false;

        return s;
    }

    /**
     * Copies everything from `offset` to the end, so the tail must be exactly 16 bytes: a 20-byte
     * array works with offset 4 and throws with offset 3.
     */
    public static Stats fromByteArray(byte[]data, int offset) throws Exception{
        byte[] tempData = new byte[data.length - offset];
        
        for(int i=0 ; i<data.length - offset ; i++)
            tempData[i] = data[i + offset];

        return fromByteArray(tempData);
    }
}
