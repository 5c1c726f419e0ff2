/*
 * Writes a PATBackup with backupData into a temporary file, reads it with restoreData and checks
 * each field of one config and two messages, arrays and raw audio included; a plain text file must
 * be refused with StreamCorruptedException.
 */
package Services;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import Main.PATConfig;
import Main.PATMessage;

/**
 * The .pab file that Acción > Guardar / Abrir archivo PAB write and read.
 */
public class PATBackupTest {

    @Test
    public void aPabFileGivesBackEveryFieldOfConfigsAndMessages() throws Exception {
        PATBackup b = new PATBackup();
        // Every field gets a value other than its default, so a field lost on the way back shows
        // up as a failure.
        b.PATmode = true;
        b.patConfigs = new PATConfig[] { new PATConfig() };
        b.patConfigs[0].num_pat = 0;
        b.patConfigs[0].PATenable = 1;
        b.patConfigs[0].enableIMR = true;
        b.patConfigs[0].slot = new int[] { 3, 7 };
        PATMessage m = new PATMessage();
        m.numPreat = 0;
        m.numMsg = 2;
        m.valido = true;
        m.duracion = 32;
        m.descripcion = "aviso.wav";
        m.dts = "18122026134135";
        // dta carries the same digits as dts, as bytes, and is compared as an array after reading
        // back.
        m.dta = "18122026134135".getBytes("US-ASCII");
        m.attrib = new int[] { 1, 2 };
        m.attrib_param = new int[] { 3, 4, 5 };
        // Bytes at both ends of the signed range, 127 and -128, show that no value changes on the
        // way.
        m.rawAudioData = new byte[] { 1, -1, 127, -128 };
        // A message left at its defaults except numMsg: it must come back not valid, with numMsg 3
        // and a null audio array.
        PATMessage vacio = new PATMessage();
        vacio.numMsg = 3;
        b.patMessages = new PATMessage[] { m, vacio };

        File f = File.createTempFile("copia", ".pab");
        PATBackup.backupData(b, f.getPath());
        PATBackup r = PATBackup.restoreData(f.getPath());

        assertTrue(r.PATmode);
        assertEquals(1, r.patConfigs.length);
        PATConfig c = r.patConfigs[0];
        assertEquals(1, c.PATenable);
        assertTrue(c.enableIMR);
        assertArrayEquals(new int[] { 3, 7 }, c.slot);
        PATMessage x = r.patMessages[0];
        assertEquals(0, x.numPreat);
        assertEquals(2, x.numMsg);
        assertTrue(x.valido);
        assertEquals(32, x.duracion);
        assertEquals("aviso.wav", x.descripcion);
        assertEquals("18122026134135", x.dts);
        assertArrayEquals(m.dta, x.dta);
        assertArrayEquals(new int[] { 1, 2 }, x.attrib);
        assertArrayEquals(new int[] { 3, 4, 5 }, x.attrib_param);
        assertArrayEquals(new byte[] { 1, -1, 127, -128 }, x.rawAudioData);
        assertFalse(r.patMessages[1].valido);
        assertEquals(3, r.patMessages[1].numMsg);
        assertNull(r.patMessages[1].rawAudioData);
        f.delete();
    }

    @Test(expected = java.io.StreamCorruptedException.class)
    public void aFileThatIsNotAPabIsRefused() throws Exception {
        File f = File.createTempFile("notas", ".txt");
        Files.write(f.toPath(), "no es una copia".getBytes("UTF-8"));
        f.deleteOnExit();
        // restoreData on a file not written by backupData must throw StreamCorruptedException, as
        // the expected attribute requires.
        PATBackup.restoreData(f.getPath());
    }
}
