/*
 * Converts between signed Java bytes and their unsigned 0–255 int values.
 */
package Main;

public class myCast {
    public static byte intToByte(int i){
        if(i < 128)
            return (byte)i;
        else
            return (byte)(i-256);
    }

    public static int byteToInt(byte i){
        if(i >= 0)
            return i;
        else
            return i+256;
    }
}
