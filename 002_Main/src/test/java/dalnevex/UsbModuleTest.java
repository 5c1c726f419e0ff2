/*
 * Runs the USB module (dalnevex.Main) and the HID module (hid.Main) as separate processes through
 * Child, each test in a new work folder with its own wav/ and with Child.deviceDir set to a new
 * device folder, then checks the printed text, exit codes and written files. A job is chosen by a
 * file path and an operation number, with two more arguments for ops 10 and 11. Exit code 0 marks
 * success; in these tests failing jobs end with 4, the HID start with 20 and a licence with a
 * non-digit with 6.
 */
package dalnevex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Main.AudioConv;
import testsupport.Child;

/**
 * The USB module (dalnevex.Main) and the HID module, each run as the user
 * runs them: a child process with the device stand-in, in a working folder of its own.
 */
public class UsbModuleTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File dir;

    /**
     * New folders for every test, since device state such as a programmed serial number stays in
     * the device folder between the child runs of one test.
     */
    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder("work");
        Child.deviceDir = tmp.newFolder("device");
        new File(dir, "wav").mkdir();
    }

    /**
     * Every child runs in the work folder, so relative paths such as wav/ resolve there.
     */
    Child run(String... args) throws Exception {
        return Child.run(dir, args);
    }

    File file(String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeded with n, so the same length always gives the same bytes and a failure repeats.
        new Random(n).nextBytes(b);
        return b;
    }

    @Test
    public void linkTest() throws Exception {
        Child c = run("dalnevex.Main");
        assertTrue(c.out, c.out.contains("Test de comunicación: OK"));
        assertEquals(c.out, 0, c.exitCode);
    }

    @Test
    public void configurationWrittenComesBack() throws Exception {
        // 20022 bytes: 312 pieces of 64 and a tail of 54; the length goes little-endian
        byte[] cfg = random(20022);
        // Op 1 writes the configuration and op 0 reads it back into rx.824; the .824 extension is
        // accepted, unlike .bin below.
        Child w = run("dalnevex.Main", file("tx.824", cfg).getPath(), "1");
        assertEquals(w.out, 0, w.exitCode);
        File back = new File(dir, "rx.824");
        Child r = run("dalnevex.Main", back.getPath(), "0");
        assertEquals(r.out, 0, r.exitCode);
        assertArrayEquals(cfg, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void configurationReadWithAnUnknownExtensionStopsAtItsError() throws Exception {
        File rx = new File(dir, "rx.bin");
        Child c = run("dalnevex.Main", rx.getPath(), "0");
        // Op 0 with rx.bin is refused before anything is written: exit code 4 and no file.
        assertTrue(c.out, c.out.contains("no corresponde"));
        assertEquals(c.out, 4, c.exitCode);
        assertFalse(rx.exists());
    }

    @Test
    public void messageSentComesBackAsWav() throws Exception {
        short[] pcm = new short[12000];
        // 12000 samples of a 440 Hz tone at 8000 samples per second, 1.5 seconds.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (12000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
        File wav = new File(dir, "aviso1.wav");
        AudioConv.saveLinearToWav(wav.getPath(), pcm);
        // Op 11 sends the WAV and op 10 reads it back, both with the further arguments 0 and 3.
        Child w = run("dalnevex.Main", wav.getPath(), "11", "0", "3");
        assertEquals(w.out, 0, w.exitCode);
        File back = new File(dir, "back.wav");
        Child r = run("dalnevex.Main", back.getPath(), "10", "0", "3");
        assertEquals(r.out, 0, r.exitCode);
        // Compared with the normalized samples, allowing 64 plus a sixteenth of the sample's size:
        // a sample of 8000 may differ by 64 + 500 = 564.
        short[] sent = AudioConv.normalizeLinearPCM(pcm);
        short[] got = AudioConv.getLinearFromWav(back.getPath());
        // the audio keeps its offset after the 256 bytes of the four header blocks
        assertEquals(256, got.length % 512);
        for (int i = 0; i < sent.length; i++)
            assertEquals("sample " + i, sent[i], got[256 + i], 64 + Math.abs(sent[i]) / 16);
    }

    @Test
    public void infoIsReadIntoTheFile() throws Exception {
        File info = new File(dir, "info.bin");
        Child c = run("dalnevex.Main", info.getPath(), "2");
        assertEquals(c.out, 0, c.exitCode);
        byte[] b = Files.readAllBytes(info.toPath());
        // The info block is 24 bytes, and from byte 21 on it holds the firmware version text.
        assertEquals(24, b.length);
        assertEquals("V1.", new String(b, 21, 3, "ASCII"));
    }

    @Test
    public void serialNumberIsProgrammedOnce() throws Exception {
        File sn = file("sn.tkx", new byte[] {0x34, 0x31, 0x32, 0x2D, (byte) 0xAA, 0x55, 0x2A, (byte) 0xA0, 0, 1, 0x23, 0x45, 0, 0});
        Child first = run("dalnevex.Main", sn.getPath(), "5");
        Child second = run("dalnevex.Main", sn.getPath(), "5");
        assertFalse(first.out, first.out.contains("ya tiene programado"));
        assertTrue(second.out, second.out.contains("ya tiene programado"));
        // the refusal ends with the error code, not with success
        assertEquals(first.out, 0, first.exitCode);
        assertEquals(second.out, 4, second.exitCode);
        File info = new File(dir, "info.bin");
        // The info block read after programming shows where the device keeps the serial.
        run("dalnevex.Main", info.getPath(), "2");
        // each 16-bit word of the serial low byte first, as the device keeps it
        assertArrayEquals(new byte[] {1, 0, 0x45, 0x23}, Arrays.copyOfRange(Files.readAllBytes(info.toPath()), 8, 12));
    }

    @Test
    public void fileErrorsEndTheProcessAfterTheirDialog() throws Exception {
        // a file to send that is missing (op 1), a received file that cannot be saved (op 0)
        String[][] cases = { {"falta.tkx", "1", "Imposible abrir el archivo"}, {"falta/rx.824", "0", "guardando archivo"} };
        for (String[] k : cases)
            for (String start : new String[] {"dalnevex.Main", "hid.Main"}) {
                // Each case runs in both modules, which must print the same error text and end
                // with code 4.
                Child c = run(start, new File(dir, k[0]).getPath(), k[1]);
                assertTrue(c.out, c.out.contains(k[2]));
                assertEquals(c.out, 4, c.exitCode);
            }
    }

    @Test
    public void dateTimeIsSent() throws Exception {
        Child c = run("dalnevex.Main", file("dt.tkx", "18122026130000".getBytes()).getPath(), "3");
        // "id_cmd:3|14|:OK(14)" shows op 3 sent the 14 date-time digits and got them acknowledged.
        assertTrue(c.out, c.out.contains("id_cmd:3|14|:OK(14)"));
        assertEquals(c.out, 0, c.exitCode);
    }

    @Test
    public void licenceBytesAreRefused() throws Exception {
        for (String op : new String[] {"7", "9"}) {
            // Ops 7 and 9 both end with code 4 for these four licence bytes.
            Child c = run("dalnevex.Main", file("lic.tkx", new byte[] {0x12, 0x34, 0x56, 0x78}).getPath(), op);
            assertEquals(c.out, 4, c.exitCode);
        }
    }

    @Test
    public void hidModeFromUsbModule() throws Exception {
        // Op -1 with the further argument 1 starts HID mode from dalnevex.Main, which ends with
        // code 20.
        Child c = run("dalnevex.Main", "x", "-1", "1");
        assertTrue(c.out, c.out.contains("_hid_startup"));
        assertEquals(c.out, 20, c.exitCode);
    }

    @Test
    public void hidModuleJobs() throws Exception {
        // hid.Main runs the same jobs in turn: HID start, write and read back of 3000 bytes, info,
        // date and time, the serial twice and a licence.
        assertEquals(20, run("hid.Main", "x", "-1").exitCode);
        byte[] msg = random(3000);
        run("hid.Main", file("m.bin", msg).getPath(), "1");
        File back = new File(dir, "back.bin");
        run("hid.Main", back.getPath(), "0");
        assertArrayEquals(msg, Files.readAllBytes(back.toPath()));
        File info = new File(dir, "info.bin");
        run("hid.Main", info.getPath(), "2");
        assertEquals("V1.0", new String(Files.readAllBytes(info.toPath()), 21, 4, "ASCII"));
        Child dt = run("hid.Main", file("dt.tkx", "18122026130000".getBytes()).getPath(), "3");
        File sn = file("sn.tkx", new byte[] {0x34, 0x31, 0x32, 0x2D, (byte) 0xAA, 0x55, 0x2A, (byte) 0xA0, 0, 0, 0x06, 0x78, 0, 0});
        Child first = run("hid.Main", sn.getPath(), "5");
        Child second = run("hid.Main", sn.getPath(), "5");
        assertFalse(first.out, first.out.contains("ya tiene programado"));
        assertTrue(second.out, second.out.contains("ya tiene programado"));
        assertEquals(second.out, 4, second.exitCode);
        Child lic = run("hid.Main", file("lic.tkx", new byte[] {0x12, 0x34, 0x56, 0x78}).getPath(), "9");
        assertTrue(lic.out, lic.out.contains("Comunicación interrumpida"));
    }

    @Test
    public void hidappPrintsTheReply() throws Exception {
        Child c = run("hid.hidapp");
        // the info block: firmware version "V1.0" from byte 21 on
        assertTrue(c.out, c.out.contains("|00|56|31|2E|30|00|"));
        assertEquals(c.out, 0, c.exitCode);
    }

    @Test
    public void testLaunchers() throws Exception {
        // The send launcher needs wav/txdata1.txt, copied from the project's own wav folder into
        // the work folder.
        Files.copy(new File("wav/txdata1.txt").toPath(), new File(dir, "wav/txdata1.txt").toPath());
        Child send = run("dalnevex.mainFrame");
        assertTrue(send.out, send.out.contains("#EndOfWriting:|fns:txdata1|"));
        assertEquals(send.out, 0, send.exitCode);
        Child read = run("hid.mainFrame2");
        // The read launcher must leave rxdata.208 in the work folder.
        assertTrue(read.out, new File(dir, "rxdata.208").exists());
        assertEquals(read.out, 0, read.exitCode);
    }

    /** Main.processData as the licence editor's Aplicar calls it. */
    public static class ProcessData {
        public static void main(String[] args) {
            Main.processData(args[0]);
        }
    }

    @Test
    public void licenceDigitsArePackedInPairsAndTheDeviceRefusesThem() throws Exception {
        // A valid eight-digit licence is packed and refused by the device (code 4); a letter among
        // the digits is caught before sending, with code 6.
        Child c = run(ProcessData.class.getName(), "12345678");
        assertTrue(c.out, c.out.contains("_sendLicenseInfo:|12345678|12|34|56|78|"));
        assertEquals(c.out, 4, c.exitCode);
        Child bad = run(ProcessData.class.getName(), "1234a678");
        assertTrue(bad.out, bad.out.contains("El código ingresado no es válido"));
        assertEquals(6, bad.exitCode);
    }

    @Test
    public void serialPacketHoldsBcdAndChecksum() throws Exception {
        // getDataStream is private, so it is called through reflection after setAccessible.
        java.lang.reflect.Method m = ProductSNFrame.class.getDeclaredMethod("getDataStream", int.class);
        m.setAccessible(true);
        // Bytes 8 to 13 hold 12345 as BCD 00 01 23 45, then the checksum.
        byte[] p = (byte[]) m.invoke(new ProductSNFrame(null), 12345);
        // 3431 + 322D + AA55 + 2AA0 + 0001 + 2345 = 15E99: the low 16 bits, high byte first
        assertArrayEquals(new byte[] {0, 1, 0x23, 0x45, 0x5E, (byte) 0x99}, Arrays.copyOfRange(p, 8, 14));
    }
}
