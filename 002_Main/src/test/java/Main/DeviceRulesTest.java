/*
 * Checks, without a window, the conversions and byte layouts the device tests rest on: mu-law
 * round trips, WAV input at other rates, channel counts and sample sizes brought to 8 kHz, padding
 * to whole sectors, the field offsets and limits of PATMessage and PATConfig, and the mode read
 * from four bytes. Each test builds its input in memory or in a temporary folder. Record tests
 * write with toByteArray and read back with fromByteArray, so a field moved on one side shows up
 * as a mismatch. The mode test also changes the static Device.preatMode.
 */
package Main;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the device tests rest on: the audio conversions of AudioConv (WAV of any rate to 8 kHz
 * mu-law in whole flash sectors, and back), the byte layouts of PATMessage and PATConfig, and the
 * preatención mode read from the device's four mode bytes.
 */
public class DeviceRulesTest {

    /**
     * A new folder for each test, deleted afterwards, so the WAVs written here never reach the
     * program's wav/ folder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void muLawRoundTripStaysWithinHalfAStep() {
        // Every 16-bit value from -32768 to 32767, each held to the same bound used for the
        // downloaded audio.
        short[] pcm = new short[65536];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (i - 32768);
        short[] back = AudioConv.convertUlawToLinear(AudioConv.convertLinearToUlaw(pcm));
        for (int i = 0; i < pcm.length; i++)
            assertTrue(pcm[i] + " -> " + back[i], Math.abs(pcm[i] - back[i]) <= DeviceJobsTest.muLawTolerance(pcm[i]));
        // G.711 code points: silence, the two full-scale codes
        assertArrayEquals(new byte[] { (byte) 0xFF, 0x7F }, AudioConv.convertLinearToUlaw(new short[] { 0, -1 }));
        // The largest magnitude decoding gives is 32124, below the 16-bit limit.
        assertArrayEquals(new short[] { -32124, 32124, 0 },
                AudioConv.convertUlawToLinear(new byte[] { 0x00, (byte) 0x80, (byte) 0xFF }));
    }

    @Test
    public void wavOf44kHzStereoBecomes8kHzMonoAtTheSamePitch() throws Exception {
        float rate = 44100f;
        int n = (int) rate;                 // 1 s of 1 kHz
        // Four bytes per frame, two channels of two bytes: 176400 bytes in all.
        ByteBuffer bb = ByteBuffer.allocate(n * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            short s = (short) (10000 * Math.sin(2 * Math.PI * 1000 * i / rate));
            // Both channels hold the same sample, so the tone is the same however they are
            // combined.
            bb.putShort(s).putShort(s);
        }
        File f = tmp.newFile("tono.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bb.array()),
                new AudioFormat(rate, 16, 2, true, false), n), AudioFileFormat.Type.WAVE, f);
        short[] pcm = AudioConv.getLinearFromWav(f.getPath());
        // 1 s at 8 kHz is 8000 samples, within 10.
        assertEquals(8000, pcm.length, 10);
        int crossings = 0;
        for (int i = 1; i < pcm.length; i++) if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
        // A 1 kHz sine changes sign twice per cycle, so 2000 times in 1 s; a wrong rate would
        // change the pitch and this count.
        assertEquals(2000, crossings, 20);
        // normalized to full scale, mu-law, whole 512-byte sectors
        byte[] ulaw = AudioConv.getByteArrayFromWav(f.getPath());
        // Length is a multiple of FLASH_SECTOR_SIZE.
        assertEquals(0, ulaw.length % Device.FLASH_SECTOR_SIZE);
        int peak = 0;
        for (short s : AudioConv.convertUlawToLinear(ulaw)) peak = Math.max(peak, Math.abs(s));
        // The input peaked at 10000, so a peak over 30000 shows the audio was scaled up.
        assertTrue("peak " + peak, peak > 30000);
    }

    @Test
    public void eightBitWavBecomes8kHzSixteenBitsAtTheSamePitch() throws Exception {
        int n = 11025;                      // 1 s of 1 kHz, unsigned 8-bit samples
        byte[] b = new byte[n];
        // Unsigned 8-bit: silence is 128, with a swing of 100 each way.
        for (int i = 0; i < n; i++) b[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 1000 * i / 11025.0));
        File f = tmp.newFile("tono8.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b),
                new AudioFormat(11025f, 8, 1, false, false), n), AudioFileFormat.Type.WAVE, f);
        short[] pcm = AudioConv.getLinearFromWav(f.getPath());
        assertEquals(8000, pcm.length, 10);
        int crossings = 0;
        for (int i = 1; i < pcm.length; i++) if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
        assertEquals(2000, crossings, 20);
    }

    @Test
    public void padsToWholeSectorsWithMuLawSilence() {
        byte[] a = new byte[1000];
        Arrays.fill(a, (byte) 0x10);
        // 1000 bytes need two 512-byte sectors: 1024, with 24 bytes appended.
        byte[] p = AudioConv.roundUlawToUpper(a, 512);
        assertEquals(1024, p.length);
        assertArrayEquals(a, Arrays.copyOf(p, 1000));
        // The padding is 0xFF, the code that decodes to 0.
        for (int i = 1000; i < 1024; i++) assertEquals((byte) 0xFF, p[i]);
        // A length already on a sector boundary gets no extra sector.
        assertEquals(512, AudioConv.roundUlawToUpper(new byte[512], 512).length);
    }

    /**
     * Every field gets a distinct value, with unequal bytes in the 16-bit ones, so a swapped or
     * shifted byte shows in the checks.
     */
    static PATMessage message() {
        PATMessage m = new PATMessage();
        m.duracion = 0x1234;
        m.valido = true;
        m.status = 0xAB;
        m.attrib = new int[] { 1, 2 };
        m.attrib_param = new int[] { 0x0304, 0x0506, 0x0708 };
        m.attrib_default = 0xF1;
        m.attrib_default_param = 0x01FE;
        m.descripcion = "aviso.wav";
        m.dts = "18122026133923";
        return m;
    }

    @Test
    public void patMessageHas62BytesAtFixedOffsets() throws Exception {
        byte[] b = message().toByteArray();
        assertEquals(62, b.length);
        // Bytes 0-1 duracion little-endian, 2 valido, 3 status, 4-5 attrib, 6-11 the three
        // attrib_param little-endian, 12 attrib_default, 13 zero, 14-15 attrib_default_param.
        assertArrayEquals(new byte[] { 0x34, 0x12, 1, (byte) 0xAB, 1, 2, 4, 3, 6, 5, 8, 7, (byte) 0xF1, 0, (byte) 0xFE, 1 },
                Arrays.copyOf(b, 16));
        assertEquals("aviso.wav", new String(b, 16, 9, "ISO-8859-1"));
        // The description starts at 16 and, being 9 characters, is ended by a zero at 25.
        assertEquals(0, b[25]);
        // The date takes the last 14 bytes, 48 to 61.
        assertEquals("18122026133923", new String(b, 48, 14, "ISO-8859-1"));

        PATMessage m = PATMessage.fromByteArray(b);
        assertEquals(0x1234, m.duracion);
        assertTrue(m.valido);
        assertEquals(0xAB, m.status);
        assertArrayEquals(new int[] { 1, 2 }, m.attrib);
        assertArrayEquals(new int[] { 0x0304, 0x0506, 0x0708 }, m.attrib_param);
        assertEquals(0xF1, m.attrib_default);
        assertEquals(0x01FE, m.attrib_default_param);
        assertEquals("aviso.wav", m.descripcion);
        assertEquals("18122026133923", m.dts);
    }

    @Test
    public void patMessageEdges() throws Exception {
        // a 32-character description fills its field with no terminator and reads back whole;
        // a longer one is cut
        PATMessage m = message();
        m.descripcion = "0123456789abcdefghijklmnopqrstuvwxyz";
        m.dts = "";
        m.valido = false;
        PATMessage back = PATMessage.fromByteArray(m.toByteArray());
        // 36 characters are cut to the first 32.
        assertEquals("0123456789abcdefghijklmnopqrstuv", back.descripcion);
        assertEquals("", back.dts);
        assertFalse(back.valido);
        // an accented letter and a DTA shorter than its field, as the device may send them
        m = message();
        m.descripcion = "se\u00f1al";
        m.dts = "1812";
        back = PATMessage.fromByteArray(m.toByteArray());
        assertEquals("se\u00f1al", back.descripcion);
        assertEquals("1812", back.dts);
        // getDTA gives the whole 14-byte field: the 4 digits, then 10 zero bytes.
        assertArrayEquals(Arrays.copyOf("1812".getBytes(), 14), back.getDTA());
        try {
            // One byte short of the 62-byte record is refused.
            PATMessage.fromByteArray(new byte[61]);
            fail("61 bytes accepted");
        } catch (Exception expected) {
        }
    }

    @Test
    public void patConfigHasSixBytes() throws Exception {
        PATConfig c = new PATConfig();
        c.num_pat = 2;
        c.PATenable = 1;
        c.slot = new int[] { 7, 9 };
        c.enableIMR = true;
        c.status = 0xAC;
        // Order: num_pat, PATenable, slot 0, slot 1, IMR flag, status.
        assertArrayEquals(new byte[] { 2, 1, 7, 9, 1, (byte) 0xAC }, c.toByteArray());
        PATConfig back = PATConfig.fromByteArray(new byte[] { 3, 0, 5, 6, (byte) 0xFE, 0x11 });
        assertEquals(3, back.num_pat);
        assertEquals(0, back.PATenable);
        assertArrayEquals(new int[] { 5, 6 }, back.slot);
        assertFalse("only bit 0 of byte 4 is the IMR flag", back.enableIMR);
        assertEquals(0x11, back.status);

        c.num_pat = 4;
        // num_pat counts from 0, so 4 would be a fifth preatendedor and is refused.
        try { c.toByteArray(); fail("preatendedor 5 accepted"); } catch (Exception expected) { }
        c.num_pat = 0;
        c.PATenable = 2;
        try { c.toByteArray(); fail("enable 2 accepted"); } catch (Exception expected) { }
        // Five bytes, one short of the record, are refused.
        try { PATConfig.fromByteArray(new byte[5]); fail("5 bytes accepted"); } catch (Exception expected) { }
    }

    @Test
    public void preatModeFromTheFourModeBytes() {
        // Besides the label, the call sets the static Device.preatMode: false for MULTIEMPRESA.
        assertEquals("MULTIEMPRESA", Device.getPreatModeStrFromData(new byte[] { 0x12, 0x34, 0x56, 0x78 }));
        assertFalse(Device.preatMode);
        // All 0xFF reads as NORMAL and sets preatMode to true.
        assertEquals("NORMAL", Device.getPreatModeStrFromData(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }));
        assertTrue(Device.preatMode);
        // A zero fourth byte also reads as NORMAL.
        assertEquals("NORMAL", Device.getPreatModeStrFromData(new byte[] { 0x12, 0x34, 0x56, 0x00 }));
        // too short: NORMAL is shown and the mode read before is kept
        Device.preatMode = false;
        assertEquals("NORMAL", Device.getPreatModeStrFromData(new byte[] { 0x12 }));
        assertFalse(Device.preatMode);
    }
}
