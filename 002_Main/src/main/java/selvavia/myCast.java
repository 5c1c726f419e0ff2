/*
 * Converts between Java's signed bytes and unsigned values from 0 to 255.
 */
package selvavia;

public class myCast {
    /**
     * For example, intToByte(200) returns -56, and byteToInt(-56) returns 200.
     */
    public static byte intToByte(int i) {
        if (i < 128) {
            return (byte) (i);
        } else {
            return (byte) (i - 256);
        }
    }

    public static int byteToInt(byte i) {
        if (i >= 0)
            return i;
        return i + 256;
    }

    public static long byteToLong(byte i) {
        return byteToInt(i);
    }

}
