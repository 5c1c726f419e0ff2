/*
 * Stand-in for the telephone pre-attendant device itself (firmware side of the USB bulk and HID
 * links), shared by the ch.ntb.usb and org.hid4java stand-ins. Each host transfer is fed to
 * write(); replies are queued as packets that read() hands out one at a time, only in answer to a
 * command. What the host writes is kept in the folder named by the system property device.dir
 * (default device-state under the working directory) and is what later reads return.
 * The info block holds the serial number in bytes 8..11 with each 16-bit word of the serial packet
 * (sent high byte first) kept low byte first, as the second model's host code reads it.
 * The licence check stays in force: the info block never carries the licence marker and licence
 * writes (0x28, 0x2A) are refused.
 */
package devicestub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

public class EmulatedDevice {

    static final byte OK = 0;
    static final byte REFUSED = 1;
    static final byte SN_PROGRAMMED = 3;
    static final String VERSION = "V1.0";

    // estados
    static final int IDLE = 0;      // espera un comando
    static final int WAIT_OK = 1;   // envió una respuesta, espera el OK del host
    static final int HEAD = 2;      // espera INFO (55 AA A0 ...) o la longitud tras 0B/0C/3C/3D
    static final int RECV = 3;      // recibe datos, OK tras cada transferencia
    static final int PAYLOAD = 4;   // recibe la carga de 15/16/20 en una transferencia

    static EmulatedDevice device = null;

    final File dir;
    final LinkedList<byte[]> replies = new LinkedList<byte[]>();
    int state = IDLE;
    int cmd = 0;
    byte[] out = null;      // datos pendientes de enviar, de a 64 bytes
    int outPos = 0;
    byte[] in = null;       // datos en recepción
    int inPos = 0;
    String inFile = null;   // archivo donde se guarda lo recibido

    public static synchronized EmulatedDevice get() {
        if (device == null) {
            device = new EmulatedDevice(new File(System.getProperty("device.dir", "device-state")));
        }
        return device;
    }

    EmulatedDevice(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /** Next reply packet for the host, or null when nothing is pending. */
    public synchronized byte[] read() {
        return replies.poll();
    }

    /** USB reset: protocol back to idle, pending replies dropped. */
    public synchronized void reset() {
        replies.clear();
        state = IDLE;
        out = null;
    }

    /** One host transfer (USB bulk packet or HID report payload). */
    public synchronized void write(byte[] b) throws IOException {
        switch (state) {
        case WAIT_OK:
            if (b.length > 0 && b[0] == OK) {
                sendNext();
                return;
            }
            state = IDLE;   // un comando nuevo vuelve al estado inicial
            command(b);
            return;
        case HEAD:
            head(b);
            return;
        case RECV:
            int n = Math.min(b.length, in.length - inPos);
            System.arraycopy(b, 0, in, inPos, n);
            inPos += n;
            reply(OK);
            if (inPos == in.length) {
                save(inFile, in);
                state = IDLE;
            }
            return;
        case PAYLOAD:
            payload(b);
            return;
        default:
            command(b);
        }
    }

    void command(byte[] b) {
        if (b.length == 0) return;
        cmd = b[0] & 0xFF;
        switch (cmd) {
        case 0x0A:  // PING
        case 0x32:  // RESTART
            reply(OK);
            break;
        case 0x0B:  // WRITECONFIG / mensaje (HID)
        case 0x0C:  // READCONFIG / mensaje (HID)
        case 0x3C:  // WRITEMSG
        case 0x3D:  // READMSG
            reply(OK);
            state = HEAD;
            break;
        case 0x14:  // GETINFO
            reply(info());
            state = WAIT_OK;
            out = null;
            break;
        case 0x1F:  // GETPREATMODE
            reply(preatMode());
            state = WAIT_OK;
            out = null;
            break;
        case 0x15:  // SETDATETIME
        case 0x20:  // SETPREATMODE
            reply(OK);
            state = PAYLOAD;
            break;
        case 0x16:  // SETSERIALNUMBER
            if (load("serial.bin") != null) {
                reply(SN_PROGRAMMED);
            } else {
                reply(OK);
                state = PAYLOAD;
            }
            break;
        case 0x28:  // licencias: rechazadas
        case 0x2A:
            reply(REFUSED);
            break;
        default:    // OK suelto o comando desconocido: sin respuesta
        }
    }

    void head(byte[] b) throws IOException {
        b = Arrays.copyOf(b, Math.max(b.length, 9));
        boolean msgInfo = b.length >= 9 && (b[0] & 0xFF) == 0x55 && (b[1] & 0xFF) == 0xAA
                && (b[2] & 0xFF) == 0xA0;
        if (msgInfo) {
            String name = "msg-" + (b[3] & 0xFF) + "-" + (b[4] & 0xFF) + ".bin";
            int t = ((b[5] & 0xFF) << 24) | ((b[6] & 0xFF) << 16) | ((b[7] & 0xFF) << 8) | (b[8] & 0xFF);
            if (cmd == 0x3C || cmd == 0x0B) {
                // USB: T bytes con los 4 bloques de cabecera; HID: T - 192 bytes de datos
                receive(name, cmd == 0x3C ? t : t - 192);
                return;
            }
            byte[] msg = load(name);
            if (msg == null && cmd == 0x0C) {
                reply(new byte[] { 2, 0, 0, 0 });   // HID: sin datos
                state = WAIT_OK;
                out = null;
                return;
            }
            if (msg == null) {
                msg = new byte[256];                // USB: solo la cabecera vacía
            }
            int l = msg.length;
            reply(new byte[] { (byte) (l >> 24), (byte) (l >> 16), (byte) (l >> 8), (byte) l });
            state = WAIT_OK;
            out = msg;
            outPos = 0;
            return;
        }
        int n = (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
        if (cmd == 0x0B) {
            receive("config.bin", n);
            return;
        }
        byte[] cfg = load("config.bin");
        out = Arrays.copyOf(cfg != null ? cfg : new byte[0], n);
        outPos = 0;
        sendNext();
    }

    void receive(String file, int len) throws IOException {
        in = new byte[Math.max(len, 0)];
        inPos = 0;
        inFile = file;
        reply(OK);
        state = RECV;
        if (in.length == 0) {
            save(file, in);
            state = IDLE;
        }
    }

    void payload(byte[] b) throws IOException {
        state = IDLE;
        if (cmd == 0x15) {
            save("datetime.bin", b);
        } else if (cmd == 0x16) {
            save("serial.bin", b);
        } else {
            save("preatmode.bin", Arrays.copyOf(b, 4));
        }
        reply(OK);
    }

    /** Sends the next 64-byte piece of out, or goes idle when all was sent. */
    void sendNext() {
        if (out == null || outPos >= out.length) {
            state = IDLE;
            out = null;
            return;
        }
        int n = Math.min(64, out.length - outPos);
        reply(Arrays.copyOfRange(out, outPos, outPos + n));
        outPos += n;
        state = WAIT_OK;
    }

    byte[] info() {
        byte[] info = new byte[64];
        byte[] sn = load("serial.bin");
        if (sn != null && sn.length >= 12) {
            for (int i = 8; i < 12; i++) {
                info[i ^ 1] = sn[i];    // cada palabra de 16 bits del número, byte bajo primero
            }
        }
        byte[] v = VERSION.getBytes();
        System.arraycopy(v, 0, info, 21, v.length);
        return info;
    }

    byte[] preatMode() {
        byte[] m = load("preatmode.bin");
        return m != null ? m : new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
    }

    void reply(byte b) {
        reply(new byte[] { b });
    }

    void reply(byte[] packet) {
        replies.add(packet);
    }

    byte[] load(String name) {
        File f = new File(dir, name);
        if (!f.exists()) return null;
        try {
            FileInputStream s = new FileInputStream(f);
            byte[] b = new byte[(int) f.length()];
            int n = 0;
            while (n < b.length) n += s.read(b, n, b.length - n);
            s.close();
            return b;
        } catch (IOException e) {
            return null;
        }
    }

    void save(String name, byte[] data) throws IOException {
        FileOutputStream s = new FileOutputStream(new File(dir, name));
        s.write(data);
        s.close();
    }
}
