package Main;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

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
 * Jobs 6-11, 14, 15 and 18: the main window (default model) with the device stand-in, driven as a user
 * does (toolbar buttons, menu items, tree clicks; DialogDriver answers the dialogs and file choosers).
 * The tests run in name order on one window: each later job works on what the earlier ones left.
 * The program works in its own folder (wav/, NexoMSG.config): files it adds there are removed and the
 * settings file is restored at the end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceJobsTest {

    static final long T = 60000;
    static File deviceDir;
    static byte[] config;
    static File[] wavBefore;
    static long t0;
    static final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        deviceDir = Files.createTempDirectory("device").toFile();
        System.setProperty("device.dir", deviceDir.getPath());
        config = Files.readAllBytes(new File("NexoMSG.config").toPath());
        wavBefore = new File("wav").listFiles();
        DialogDriver.install();
        watchErrors();
        startWindow(new String[0]);
    }

    /** Keeps what goes to System.err too, where Swing reports the UI that Substance refuses off the event thread. */
    static void watchErrors() {
        final PrintStream orig = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) { orig.write(b); synchronized (err) { err.write(b); } }
            public void write(byte[] b, int o, int n) { orig.write(b, o, n); synchronized (err) { err.write(b, o, n); } }
        }, true));
    }

    @After
    public void noUiWorkOffTheEventThread() {
        synchronized (err) {
            String s = err.toString();
            err.reset();
            int i = s.indexOf("UiThreadingViolationException");
            if (i >= 0) fail(s.substring(i, Math.min(s.length(), i + 600)));
        }
    }

    @AfterClass
    public static void restore() throws Exception {
        Files.write(new File("NexoMSG.config").toPath(), config);
        List<File> keep = Arrays.asList(wavBefore);
        for (File f : new File("wav").listFiles()) if (!keep.contains(f)) f.delete();
    }

    @Before
    public void resetDialogs() {
        DialogDriver.reset();
        t0 = System.currentTimeMillis() - 1000;
    }

    // ---- driving the window ----

    static void startWindow(String[] args) throws Exception {
        mainClass.main(args);
        waitUntil("main window with its tree", new Callable<Boolean>() { public Boolean call() {
            JTree t = mainClass.f == null ? null : find(mainClass.f, JTree.class, null);
            return t != null && t.getModel().getChildCount(t.getModel().getRoot()) > 0;
        } });
    }

    static <T> T onEdt(final Callable<T> c) throws Exception {
        if (EventQueue.isDispatchThread()) return c.call();
        final List<Object> r = new ArrayList<Object>();
        EventQueue.invokeAndWait(new Runnable() { public void run() {
            try { r.add(c.call()); } catch (Exception ex) { r.add(ex); }
        } });
        if (r.get(0) instanceof Exception) throw (Exception) r.get(0);
        @SuppressWarnings("unchecked") T t = (T) r.get(0);
        return t;
    }

    static void waitUntil(String what, Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + T;
        while (System.currentTimeMillis() < end) {
            if (onEdt(c)) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what + "; dialogs: " + DialogDriver.shown);
    }

    /** First component of the type (with the text, for buttons and menu items) under c. */
    @SuppressWarnings("unchecked")
    static <T> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))))
            return (T) c;
        Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component k : kids) {
            T t = find(k, type, text);
            if (t != null) return t;
        }
        return null;
    }

    /** Clicks a button or menu item of the main window by its text (later, on the event thread). */
    static void click(final String text) throws Exception {
        final AbstractButton b = onEdt(new Callable<AbstractButton>() { public AbstractButton call() {
            AbstractButton m = find(mainClass.f.getJMenuBar(), JMenuItem.class, text);
            return m != null ? m : find(mainClass.f.getContentPane(), AbstractButton.class, text);
        } });
        assertNotNull(text, b);
        EventQueue.invokeLater(new Runnable() { public void run() { b.doClick(); } });
    }

    static JTree tree() throws Exception {
        return onEdt(new Callable<JTree>() { public JTree call() { return find(mainClass.f, JTree.class, null); } });
    }

    /** Presses the mouse (button 1 or 3) on the tree row of message "Mensaje NN" of the first preatendedor. */
    static void pressMessage(final String name, final int button) throws Exception {
        final JTree t = tree();
        onEdt(new Callable<Object>() { public Object call() {
            for (int i = 0; i < t.getRowCount(); i++) t.expandRow(i);
            for (int i = 0; i < t.getRowCount(); i++) {
                TreePath p = t.getPathForRow(i);
                if (p.getPathCount() == 3 && p.getLastPathComponent().toString().equals(name)) {
                    Rectangle r = t.getRowBounds(i);
                    t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                            button == 3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK,
                            r.x + 5, r.y + r.height / 2, 1, button == 3, button == 3 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
                    return null;
                }
            }
            throw new AssertionError("no row " + name);
        } });
    }

    /** Preatendedores and the messages of each, as the tree shows them. */
    static int[] treeShape() throws Exception {
        final TreeModel m = tree().getModel();
        return onEdt(new Callable<int[]>() { public int[] call() {
            int n = m.getChildCount(m.getRoot());
            int[] s = new int[n];
            for (int i = 0; i < n; i++) s[i] = m.getChildCount(m.getChild(m.getRoot(), i));
            return s;
        } });
    }

    static String title() throws Exception {
        return onEdt(new Callable<String>() { public String call() { return mainClass.f.getTitle(); } });
    }

    // ---- audio files ----

    /** A sine WAV (16 bits) at the given rate and channels, in the program's wav/ folder. */
    static File sineWav(String name, float rate, int channels, double secs, double freq) throws Exception {
        int n = (int) (rate * secs);
        ByteBuffer bb = ByteBuffer.allocate(n * 2 * channels).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++)
            for (int c = 0; c < channels; c++) bb.putShort((short) (9000 * Math.sin(2 * Math.PI * freq * i / rate)));
        AudioFormat fmt = new AudioFormat(rate, 16, channels, true, false);
        File f = new File("wav", name);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bb.array()), fmt, n),
                AudioFileFormat.Type.WAVE, f);
        return f;
    }

    /** The WAV sent to message 02 (the same every time it is written). */
    static File pruebaA() throws Exception {
        return sineWav("pruebaA.wav", 22050f, 2, 1.5, 440);
    }

    static short[] readWav(File f) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(f);
        assertEquals(8000f, in.getFormat().getSampleRate(), 0f);
        assertEquals(1, in.getFormat().getChannels());
        byte[] b = in.readAllBytes();
        short[] s = new short[b.length / 2];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    /** Largest error of one mu-law step: half the step of the sample's segment. */
    static int muLawTolerance(int x) {
        return (Math.abs(x) + 132) / 32 + 1;
    }

    static void assertFreshMessageFiles() {
        for (int m = 1; m <= 12; m++) {
            File f = new File("wav", String.format("msg01%02d.wav", m));
            assertTrue(f + " downloaded", f.exists() && f.lastModified() >= t0);
        }
    }

    // ---- the jobs ----

    @Test
    public void t01_audioCommandsAskForAMessageFirst() throws Exception {
        click("Cargar archivo de audio");
        DialogDriver.waitFor("Debe seleccionar un mensaje para realizar esta operación", T);
    }

    @Test
    public void t02_sincronizarReadsModeAndDownloadsEveryMessage() throws Exception {
        assertTrue(title().endsWith("CIO 144 [NO SINCRONIZADO]"));
        click("Sincronizar");
        DialogDriver.waitFor("Proceso finalizado (descarga completa)", T);
        assertTrue(title(), title().endsWith("CIO 144 [SINCRONIZADO]"));
        assertArrayEquals(new int[] { 12 }, treeShape());
        assertFreshMessageFiles();
    }

    @Test
    public void t03_traerProgramacionCompleta() throws Exception {
        click("Traer programación completa");
        DialogDriver.waitFor("Descargar programación completa|", T);
        DialogDriver.waitFor("Proceso finalizado (descarga completa)", T);
        assertFreshMessageFiles();
    }

    @Test
    public void t04_cargarArchivoDeAudioGoesToTheSelectedMessage() throws Exception {
        File wav = pruebaA();
        pressMessage("Mensaje 02", 1);
        DialogDriver.answers.add(wav.getAbsoluteFile());
        click("Cargar archivo de audio");
        DialogDriver.waitFor("El proceso de carga ha finalizado.", T);
        PATMessage h = Device.PATGetAudioHeader(0, 1);
        assertEquals("pruebaA.wav", h.descripcion);
        assertTrue(h.valido);
        assertEquals(AudioConv.getByteArrayFromWav(wav.getPath()).length / 512, h.duracion);
    }

    @Test
    public void t05_descargarBringsTheMessageBackAsWav() throws Exception {
        File out = new File("wav", "msg0102.wav");
        out.delete();
        pressMessage("Mensaje 02", 1);
        click("Descargar archivo de audio");
        DialogDriver.waitFor("El proceso de descarga ha finalizado.", T);
        short[] sent = AudioConv.normalizeLinearPCM(AudioConv.getLinearFromWav(pruebaA().getPath()));
        short[] back = readWav(out);
        // the four header blocks of the transfer stay at the start of the file (256 samples), then
        // the audio, padded with mu-law silence to whole 512-byte sectors
        int padded = (sent.length + 511) / 512 * 512;
        assertEquals(256 + padded, back.length);
        for (int i = 0; i < sent.length; i++)
            assertTrue("sample " + i + ": " + sent[i] + " / " + back[256 + i],
                    Math.abs(sent[i] - back[256 + i]) <= muLawTolerance(sent[i]));
        for (int i = 256 + sent.length; i < back.length; i++) assertEquals(0, back[i]);
    }

    @Test
    public void t05b_descargarReportsAFileItCannotWrite() throws Exception {
        File out = new File("wav", "msg0112.wav");
        out.delete();
        assertTrue(out.mkdir());
        try {
            pressMessage("Mensaje 19", 1);
            click("Descargar archivo de audio");
            String s = DialogDriver.waitFor("[ErrorCode:451]", T);
            assertTrue(s, s.contains("guardando archivo") && s.contains("wav/msg0112.wav"));
        } finally {
            out.delete();
        }
    }

    @Test
    public void t06_reproducirMensajeDownloadsAndPlays() throws Exception {
        pressMessage("Mensaje 02", 1);
        click("Reproducir mensaje");
        final JProgressBar[] bar = new JProgressBar[1];
        waitUntil("player window", new Callable<Boolean>() { public Boolean call() {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f.getTitle().equals("Reproductor de audio - P1, mensaje 2"))
                    bar[0] = find(f, JProgressBar.class, null);
            return bar[0] != null;
        } });
        waitUntil("playback", new Callable<Boolean>() { public Boolean call() {
            return bar[0].getMaximum() > 0 && bar[0].getValue() > bar[0].getMaximum() / 2;
        } });
        // a single message: the download before playing does not restart the full download
        assertEquals(1, Device.selectedMSG);
        assertFalse(DialogDriver.shown.toString(), DialogDriver.shown.toString().contains("Proceso finalizado"));
    }

    @Test
    public void t07_cargarFromTheTreePopup() throws Exception {
        File wav = sineWav("pruebaB.wav", 8000f, 1, 0.5, 700);
        pressMessage("Mensaje 10", 3);
        JMenuItem item = onEdt(new Callable<JMenuItem>() { public JMenuItem call() {
            for (Window w : Window.getWindows()) {
                JPopupMenu p = w.isShowing() ? find(w, JPopupMenu.class, null) : null;
                if (p != null && p.isShowing()) return find(p, JMenuItem.class, "Cargar archivo de audio");
            }
            return null;
        } });
        assertNotNull("popup item", item);
        DialogDriver.answers.add(wav.getAbsoluteFile());
        final JMenuItem it = item;
        EventQueue.invokeLater(new Runnable() { public void run() { it.doClick(); } });
        DialogDriver.waitFor("El proceso de carga ha finalizado.", T);
        onEdt(new Callable<Object>() { public Object call() {
            for (Window w : Window.getWindows()) {
                JPopupMenu p = find(w, JPopupMenu.class, null);
                if (p != null) p.setVisible(false);
            }
            return null;
        } });
        assertEquals("pruebaB.wav", Device.PATGetAudioHeader(0, 2).descripcion);
    }

    @Test
    public void t08_enviarProgramacionCompletaSendsEveryDescribedMessage() throws Exception {
        File onDevice = new File(deviceDir, "msg-1-2.bin");
        assertTrue(onDevice.delete());
        pruebaA();
        click("Enviar programación completa");
        DialogDriver.waitFor("Cargar programación completa|", T);
        DialogDriver.waitFor("Proceso finalizado (carga completa)", T);
        byte[] stored = Files.readAllBytes(onDevice.toPath());
        byte[] ulaw = AudioConv.getByteArrayFromWav("wav/pruebaA.wav");
        assertEquals(256 + ulaw.length, stored.length);
        assertArrayEquals(ulaw, Arrays.copyOfRange(stored, 256, stored.length));
    }

    static void chooseMode(final int index) throws Exception {
        click("(Cambiar)");
        final PAMode[] d = new PAMode[1];
        waitUntil("mode dialog", new Callable<Boolean>() { public Boolean call() {
            for (Window w : Window.getWindows()) if (w instanceof PAMode && w.isShowing()) d[0] = (PAMode) w;
            return d[0] != null;
        } });
        EventQueue.invokeLater(new Runnable() { public void run() {
            find(d[0], JComboBox.class, null).setSelectedIndex(index);
            find(d[0], AbstractButton.class, "OK").doClick();
        } });
    }

    @Test
    public void t09_cambiarToMultiEmpresaAndBack() throws Exception {
        chooseMode(1);
        waitUntil("4 preatendedores", new Callable<Boolean>() { public Boolean call() throws Exception {
            return treeShape().length == 4;
        } });
        assertArrayEquals(new int[] { 12, 12, 12, 12 }, treeShape());
        click("Información PREAT");
        DialogDriver.waitFor("MULTIEMPRESA", T);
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
        assertTrue(s, s.contains("V1.0") && s.contains("PBX: NEXO CIO 144") && s.contains("NORMAL"));
    }

    @Test
    public void t11_puertoTestsTheLink() throws Exception {
        click("Puerto");
        final ConfigPanel[] d = new ConfigPanel[1];
        waitUntil("Puerto dialog", new Callable<Boolean>() { public Boolean call() {
            for (Window w : Window.getWindows()) if (w instanceof ConfigPanel && w.isShowing()) d[0] = (ConfigPanel) w;
            return d[0] != null;
        } });
        EventQueue.invokeLater(new Runnable() { public void run() {
            find(d[0], AbstractButton.class, "Test de comunicación").doClick();
        } });
        DialogDriver.waitFor("Test de comunicación: OK", T);
        EventQueue.invokeLater(new Runnable() { public void run() {
            find(d[0], AbstractButton.class, "Cerrar").doClick();
        } });
    }
}
