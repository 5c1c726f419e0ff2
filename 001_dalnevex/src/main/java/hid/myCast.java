/*
 * Converts between unsigned 0..255 ints and signed bytes: 200 becomes -56 and back.
 */
package hid;

public class myCast {
    public  static byte intToByte( int value){
        if( value < 128 ) return (byte)value;
        return (byte)(value - 256);
    }
    
    public static int byteToInt(byte value) {
        if(value >= 0) return value;
        return value + 256;
    }
}
