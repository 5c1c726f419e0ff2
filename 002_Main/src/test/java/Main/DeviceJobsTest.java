/*
 * Drives the main window through the device jobs in name order on one shared window: sync,
 * fetching and sending the full programming, loading, downloading and playing single messages, the
 * tree popup, the mode switch and the port test. start points device.dir at a fresh folder and
 * installs DialogDriver before the window opens, so the tests can wait on dialog texts and queue
 * answers for the file choosers. Later tests rely on earlier ones: t04 stores pruebaA.wav in
 * Mensaje 02, which t05, t06 and t08 then use, and t09 must switch back to NORMAL for t10.
 */
package Main;

import static org.junit.Assert.*;
import static testsupport.WindowDriver.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.tree.TreeModel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import PA.PAMode;
import testsupport.DialogDriver;

/**
 * The main window (default model) with the device stand-in, driven as a user
 * does (toolbar buttons, menu items, tree clicks; DialogDriver answers the dialogs and file choosers).
 * The tests run in name order on one window: each later test works on what the earlier ones left.
 * The program works in its own folder (wav/, NexoMSG.config): files it adds there are removed and the
 * settings file is restored at the end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceJobsTest {

    static File deviceDir;
    static long t0;

    @BeforeClass
    public static void start() throws Exception {
        // The tests look here for the device's stored messages (msg-1-1.bin, msg-1-2.bin); as the
        // folder is new for each run, a file found there was written by this run.
        deviceDir = Files.createTempDirectory("device").toFile();
        // Set before startWindow below, so the program sees this folder from its start.
        System.setProperty("device.dir", deviceDir.getPath());
        saveWorkFolder();
        // Installed before the window starts, so dialogs and file choosers from the very first
        // action are caught and answered instead of waiting for a user.
        DialogDriver.install();
        watchErrors();
        // No arguments gives the default model, whose title ends in CIO 144 as t02 checks.
        startWindow(new String[0]);
    }

    @After
    public void noUiWorkOffTheEventThread() {
        // Runs after every test, so Swing work done from a worker thread fails the test that
        // started it.
        assertNoUiWorkOffTheEventThread();
    }

    @AfterClass
    public static void restore() throws Exception {
        restoreWorkFolder();
    }

    @Before
    public void resetDialogs() {
        // Clears what DialogDriver holds from the test before, so waitFor here cannot match a
        // dialog an earlier test raised.
        DialogDriver.reset();
        // One second early: file times may be kept only to the second, so a file written just
        // after the test starts could otherwise show a time below t0.
        t0 = System.currentTimeMillis() - 1000;
    }

    // ---- driving the window ----

    /** Preatendedores and the messages of each, as the tree shows them. */
    static int[] treeShape() throws Exception {
        final TreeModel m = tree().getModel();
        // The model is read on the event thread. Example: normal mode gives {12}, multiempresa
        // gives {12, 12, 12, 12}.
        return onEdt(new Callable<int[]>() { public int[] call() {
            int n = m.getChildCount(m.getRoot());
            int[] s = new int[n];
            for (int i = 0; i < n; i++) s[i] = m.getChildCount(m.getChild(m.getRoot(), i));
            return s;
        } });
    }

    // ---- audio files ----

    /** A sine WAV (16 bits) at the given rate and channels, in the program's wav/ folder. */
    static File sineWav(String name, float rate, int channels, double secs, double freq) throws Exception {
        // A count of frames, not bytes: 22050 Hz for 1.5 s gives n = 33075.
        int n = (int) (rate * secs);
        // Two bytes per sample per channel: 33075 frames with 2 channels take 132300 bytes.
        ByteBuffer bb = ByteBuffer.allocate(n * 2 * channels).order(ByteOrder.LITTLE_ENDIAN);
        // Each frame holds the same sample on every channel, at amplitude 9000 out of 32767.
        for (int i = 0; i < n; i++)
            for (int c = 0; c < channels; c++) bb.putShort((short) (9000 * Math.sin(2 * Math.PI * freq * i / rate)));
        AudioFormat fmt = new AudioFormat(rate, 16, channels, true, false);
        File f = new File("wav", name);
        // The stream length is given in frames (n), matching the format's frame size.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bb.array()), fmt, n),
                AudioFileFormat.Type.WAVE, f);
        return f;
    }

    /** The WAV sent to message 02 (the same every time it is written). */
    static File pruebaA() throws Exception {
        // Stereo at 22050 Hz, so loading it needs both a rate change and a channel change; the
        // arguments are fixed, so each rewrite gives identical bytes for later comparisons.
        return sineWav("pruebaA.wav", 22050f, 2, 1.5, 440);
    }

    /** Largest error of one mu-law step: half the step of the sample's segment. */
    static int muLawTolerance(int x) {
        // Example: x = 0 gives 132 / 32 + 1 = 5; x = 1000 gives 1132 / 32 + 1 = 36; x = -32768
        // gives 32900 / 32 + 1 = 1029. The bound grows with the magnitude of the sample.
        return (Math.abs(x) + 132) / 32 + 1;
    }

    static void assertFreshMessageFiles() {
        // Messages 1 to 12 of preatendedor 01, named msg0101.wav to msg0112.wav.
        for (int m = 1; m <= 12; m++) {
            File f = new File("wav", String.format("msg01%02d.wav", m));
            // A file older than t0 was left by an earlier run or test, so it does not count as
            // downloaded.
            assertTrue(f + " downloaded", f.exists() && f.lastModified() >= t0);
        }
    }

    // ---- the tests ----

    @Test
    public void t01_audioCommandsAskForAMessageFirst() throws Exception {
        // As the first test, no message has been picked in the tree yet, so the command is refused
        // with this message.
        click("Cargar archivo de audio");
        DialogDriver.waitFor("Debe seleccionar un mensaje para realizar esta operación", T);
    }

    @Test
    public void t02_sincronizarReadsModeAndDownloadsEveryMessage() throws Exception {
        assertTrue(title().endsWith("CIO 144 [NO SINCRONIZADO]"));
        click("Sincronizar");
        DialogDriver.waitFor("Proceso finalizado (descarga completa)", T);
        assertTrue(title(), title().endsWith("CIO 144 [SINCRONIZADO]"));
        // Normal mode after sync: one preatendedor with 12 messages.
        assertArrayEquals(new int[] { 12 }, treeShape());
        assertFreshMessageFiles();
    }

    @Test
    public void t03_traerProgramacionCompleta() throws Exception {
        click("Traer programación completa");
        // The job shows a dialog with this text besides the final message; both must appear.
        DialogDriver.waitFor("Descargar programación completa|", T);
        DialogDriver.waitFor("Proceso finalizado (descarga completa)", T);
        assertFreshMessageFiles();
    }

    @Test
    public void t04_cargarArchivoDeAudioGoesToTheSelectedMessage() throws Exception {
        // Written before the click, since DialogDriver hands this file to the chooser.
        File wav = pruebaA();
        // Button 1 on the tree node selects Mensaje 02; headers use zero-based indexes, so it is
        // read back below as (0, 1).
        press("Mensaje 02", 1);
        // Queued answer for the file chooser that the next click opens.
        DialogDriver.answers.add(wav.getAbsoluteFile());
        click("Cargar archivo de audio");
        DialogDriver.waitFor("El proceso de carga ha finalizado.", T);
        PATMessage h = Device.PATGetAudioHeader(0, 1);
        assertEquals("pruebaA.wav", h.descripcion);
        assertTrue(h.valido);
        // duracion counts 512-byte sectors: if the converted audio has 12000 samples, padding
        // gives 12288 bytes and duracion 24.
        assertEquals(AudioConv.getByteArrayFromWav(wav.getPath()).length / 512, h.duracion);
    }

    @Test
    public void t04b_cargarRefusesAWavOverTheLimitAndSendsNothing() throws Exception {
        // normal mode: one preatendedor, primary messages up to 80 s at 8 kHz
        File wav = sineWav("largo.wav", 8000f, 1, 81, 440);
        // 81 s of mono at 8 kHz is one second over the limit, so the load is refused.
        press("Mensaje 01", 1);
        DialogDriver.answers.add(wav.getAbsoluteFile());
        click("Cargar archivo de audio");
        DialogDriver.waitFor("La máxima duración para mensajes primarios es 80 segundos.", T);
        // The device file for preatendedor 1, message 1 must not exist, which shows nothing was
        // written.
        assertFalse(new File(deviceDir, "msg-1-1.bin").exists());
        // The header of Mensaje 01, index (0, 0), must not take the refused file's name.
        assertFalse("largo.wav".equals(Device.PATGetAudioHeader(0, 0).descripcion));
    }

    @Test
    public void t05_descargarBringsTheMessageBackAsWav() throws Exception {
        File out = new File("wav", "msg0102.wav");
        // Removed first, so the file read below can only come from this download.
        out.delete();
        press("Mensaje 02", 1);
        click("Descargar archivo de audio");
        DialogDriver.waitFor("El proceso de descarga ha finalizado.", T);
        // The expected samples: the same WAV converted to linear and normalized.
        short[] sent = AudioConv.normalizeLinearPCM(AudioConv.getLinearFromWav(pruebaA().getPath()));
        short[] back = readWav(out);
        // the four header blocks of the transfer stay at the start of the file (256 samples), then
        // the audio, padded with mu-law silence to whole 512-byte sectors
        int padded = (sent.length + 511) / 512 * 512;
        // Example: 12000 samples sent give padded = 12288 and a file of 256 + 12288 = 12544
        // samples.
        assertEquals(256 + padded, back.length);
        // Each sample may differ by up to muLawTolerance of the sent value.
        for (int i = 0; i < sent.length; i++)
            assertTrue("sample " + i + ": " + sent[i] + " / " + back[256 + i],
                    Math.abs(sent[i] - back[256 + i]) <= muLawTolerance(sent[i]));
        // The padding past the audio must decode to exactly 0.
        for (int i = 256 + sent.length; i < back.length; i++) assertEquals(0, back[i]);
    }

    @Test
    public void t05b_descargarReportsAFileItCannotWrite() throws Exception {
        File out = new File("wav", "msg0112.wav");
        out.delete();
        // A folder with the output file's name makes writing the WAV fail.
        assertTrue(out.mkdir());
        try {
            press("Mensaje 19", 1);
            click("Descargar archivo de audio");
            // The error dialog carries code 451 and names both the failed step and the file.
            String s = DialogDriver.waitFor("[ErrorCode:451]", T);
            assertTrue(s, s.contains("guardando archivo") && s.contains("wav/msg0112.wav"));
        } finally {
            // Removing the folder in finally keeps a failure here from leaving it in wav/ for
            // later tests and the restore.
            out.delete();
        }
    }

    @Test
    public void t06_reproducirMensajeDownloadsAndPlays() throws Exception {
        press("Mensaje 02", 1);
        click("Reproducir mensaje");
        final JProgressBar[] bar = new JProgressBar[1];
        // Waits for the player window; its title holds one-based numbers, here P1 and message 2.
        waitUntil("player window", new Callable<Boolean>() { public Boolean call() {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f.getTitle().equals("Reproductor de audio - P1, mensaje 2"))
                    bar[0] = find(f, JProgressBar.class, null);
            return bar[0] != null;
        } });
        // Playback counts as under way once the progress bar has a maximum and is past half of it.
        waitUntil("playback", new Callable<Boolean>() { public Boolean call() {
            return bar[0].getMaximum() > 0 && bar[0].getValue() > bar[0].getMaximum() / 2;
        } });
        // a single message: the download before playing does not restart the full download
        assertEquals(1, Device.selectedMSG);
        // No full-download end message may appear, showing that only this message was fetched.
        assertFalse(DialogDriver.shown.toString(), DialogDriver.shown.toString().contains("Proceso finalizado"));
    }

    @Test
    public void t07_cargarFromTheTreePopup() throws Exception {
        File wav = sineWav("pruebaB.wav", 8000f, 1, 0.5, 700);
        // Button 3 opens the tree's popup menu on Mensaje 10.
        press("Mensaje 10", 3);
        // The popup is looked up on the event thread, as it is a Swing component.
        JMenuItem item = onEdt(new Callable<JMenuItem>() { public JMenuItem call() {
            JPopupMenu p = popup();
            return p == null ? null : find(p, JMenuItem.class, "Cargar archivo de audio");
        } });
        assertNotNull("popup item", item);
        DialogDriver.answers.add(wav.getAbsoluteFile());
        // The click is queued rather than waited for, so this thread goes on to waitFor while the
        // load runs.
        clickLater(item);
        DialogDriver.waitFor("El proceso de carga ha finalizado.", T);
        // Hides any popup still showing, so it does not stay open for later tests.
        onEdt(new Callable<Object>() { public Object call() {
            for (Window w : Window.getWindows()) {
                JPopupMenu p = find(w, JPopupMenu.class, null);
                if (p != null) p.setVisible(false);
            }
            return null;
        } });
        // Index 2 of preatendedor 0 now names the file just loaded.
        assertEquals("pruebaB.wav", Device.PATGetAudioHeader(0, 2).descripcion);
    }

    @Test
    public void t08_enviarProgramacionCompletaSendsEveryDescribedMessage() throws Exception {
        File onDevice = new File(deviceDir, "msg-1-2.bin");
        // The file stored by t04 is deleted, so it can only be back if the full send writes it
        // again.
        assertTrue(onDevice.delete());
        // Rewritten so wav/pruebaA.wav holds known bytes for the comparison below.
        pruebaA();
        click("Enviar programación completa");
        DialogDriver.waitFor("Cargar programación completa|", T);
        DialogDriver.waitFor("Proceso finalizado (carga completa)", T);
        byte[] stored = Files.readAllBytes(onDevice.toPath());
        byte[] ulaw = AudioConv.getByteArrayFromWav("wav/pruebaA.wav");
        // On the device, 256 header bytes come before the mu-law audio.
        assertEquals(256 + ulaw.length, stored.length);
        assertArrayEquals(ulaw, Arrays.copyOfRange(stored, 256, stored.length));
    }

    static void chooseMode(final int index) throws Exception {
        // Opens the mode dialog; showing then returns the PAMode window.
        click("(Cambiar)");
        final PAMode d = showing(PAMode.class);
        // The selection and OK are queued with invokeLater, so this thread does not wait for them;
        // the callers detect the change by polling the tree.
        EventQueue.invokeLater(new Runnable() { public void run() {
            find(d, JComboBox.class, null).setSelectedIndex(index);
            find(d, AbstractButton.class, "OK").doClick();
        } });
    }

    @Test
    public void t09_cambiarToMultiEmpresaAndBack() throws Exception {
        // Index 1 is multiempresa: four preatendedores of 12 messages each.
        chooseMode(1);
        waitUntil("4 preatendedores", new Callable<Boolean>() { public Boolean call() throws Exception {
            return treeShape().length == 4;
        } });
        assertArrayEquals(new int[] { 12, 12, 12, 12 }, treeShape());
        // The info dialog must show MULTIEMPRESA while that mode is active.
        click("Información PREAT");
        DialogDriver.waitFor("MULTIEMPRESA", T);
        // Back to index 0, so t10 finds NORMAL.
        chooseMode(0);
        waitUntil("1 preatendedor", new Callable<Boolean>() { public Boolean call() throws Exception {
            return treeShape().length == 1;
        } });
        assertArrayEquals(new int[] { 12 }, treeShape());
    }

    @Test
    public void t10_informacionPreat() throws Exception {
        click("Información PREAT");
        String s = DialogDriver.waitFor("Información PREAT|", T);
        // Firmware version, PBX model and the NORMAL mode left by t09.
        assertTrue(s, s.contains("V1.0") && s.contains("PBX: NEXO CIO 144") && s.contains("NORMAL"));
    }

    @Test
    public void t11_puertoTestsTheLink() throws Exception {
        click("Puerto");
        // The Puerto button opens the port dialog.
        final ConfigPanel d = showing(ConfigPanel.class);
        EventQueue.invokeLater(new Runnable() { public void run() {
            find(d, AbstractButton.class, "Test de comunicación").doClick();
        } });
        DialogDriver.waitFor("Test de comunicación: OK", T);
        // Closed, so no dialog stays open after the last test.
        EventQueue.invokeLater(new Runnable() { public void run() {
            find(d, AbstractButton.class, "Cerrar").doClick();
        } });
    }
}
