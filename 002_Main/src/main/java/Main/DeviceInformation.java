package Main;

/**
 * Five-byte block answered to Device.getDeviceInformation (opcode 0x26, ReqTypes.licenseGetLimits)
 * after the 4-byte header: byte 0 is the number of ports and bytes 1 to 4 the serial number as
 * U32 little-endian, as in Device.getSerialNumber.
 */
public class DeviceInformation {

    public int  numPorts;
    public long serialNumber;

    static final int structSize = 5;

    /**
     * Reads structSize bytes starting at offset; fewer bytes throw.
     */
    public static DeviceInformation fromByteArray(byte[] data, int offset) throws Exception {
        if (data.length - offset < structSize)
            throw new Exception("Error tam DeviceInformation");

        DeviceInformation di = new DeviceInformation();
        di.numPorts     = myCast.byteToInt(data[offset]);
        di.serialNumber = Device.parseU32(data, offset + 1);
        return di;
    }
}
