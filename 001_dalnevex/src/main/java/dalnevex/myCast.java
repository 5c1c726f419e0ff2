/*
 * Converts between unsigned values 0..255 and Java's signed byte; e.g. 200 maps to -56 and back.
 */
package dalnevex;

public class myCast {
    public static byte intToByte(int i) {
        byte b;
        if(i<128)
            b=(byte)i;
        else
        b=(byte)(i-256);
        return b;
    }
    public static int byteToInt(byte i) {
        int b;
        if(i<0)
            b=i+256;
        else
            b=i;
        return b;
    }
}
