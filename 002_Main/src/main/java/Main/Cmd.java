package Main;

/**
 * First byte of every framed request and reply of Device (header: CMD_MON_ST, opcode, payload
 * length as 16-bit little-endian). Over USB, Device.waitForOK reads one byte through getPacket,
 * which requires it to equal CMD_MON_ST, and then compares it with ReqTypes.USBCMD_OK; the value
 * is therefore the same as USBCMD_OK, so that the device's OK is accepted on the USB link.
 */
public class Cmd {
    public static final byte CMD_MON_ST = 0x00;
}
