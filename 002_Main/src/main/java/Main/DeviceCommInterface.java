package Main;

/**
 * Link used by Device for every transfer. Both methods return the number of bytes moved
 * (fewer than len on a read timeout) and report failures by throwing; Device treats an
 * exception or a negative count as "nothing received".
 */
public interface DeviceCommInterface {

    int readBytes(byte[] buf, int len, int off, int timeout) throws Exception;

    int writeBytes(byte[] buf, int len, int off, int timeout) throws Exception;
}
