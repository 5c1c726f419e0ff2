package testsupport;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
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

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.jdesktop.beansbinding.Validator;

import Main.mainClass;

/**
 * Drives the program's windows in tests as a user does: on the event thread, waiting for what they show
 * (dialogs are answered by DialogDriver). Also keeps the program's working folder (NexoMSG.config, wav/)
 * to restore it, and what goes to System.err, to fail a test after which Substance refused UI work off
 * the event thread.
 */
public class WindowDriver {

    public static final long T = 60000;
    static byte[] config;
    static List<File> wavBefore;
    public static final ByteArrayOutputStream err = new ByteArrayOutputStream();

    // ---- the working folder and System.err ----

    /** Keeps NexoMSG.config and the names of the files in wav/ for restoreWorkFolder. */
    public static void saveWorkFolder() throws Exception {
        config = Files.readAllBytes(new File("NexoMSG.config").toPath());
        wavBefore = Arrays.asList(new File("wav").listFiles());
    }

    /** Writes NexoMSG.config back and removes the files added to wav/. */
    public static void restoreWorkFolder() throws Exception {
        Files.write(new File("NexoMSG.config").toPath(), config);
        for (File f : new File("wav").listFiles()) if (!wavBefore.contains(f)) f.delete();
    }

    /** Keeps what goes to System.err too, where Swing reports the UI that Substance refuses off the event thread. */
    public static void watchErrors() {
        final PrintStream orig = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) { orig.write(b); synchronized (err) { err.write(b); } }
            public void write(byte[] b, int o, int n) { orig.write(b, o, n); synchronized (err) { err.write(b, o, n); } }
        }, true));
    }

    /** Fails with the UiThreadingViolationException kept from System.err since the last call, if any. */
    public static void assertNoUiWorkOffTheEventThread() {
        synchronized (err) {
            String s = err.toString();
            err.reset();
            int i = s.indexOf("UiThreadingViolationException");
            if (i >= 0) fail(s.substring(i, Math.min(s.length(), i + 600)));
        }
    }

    // ---- driving the windows ----

    /** Starts mainClass with the arguments and waits for the main window with its tree. */
    public static void startWindow(String[] args) throws Exception {
        mainClass.main(args);
        waitUntil("main window with its tree", new Callable<Boolean>() { public Boolean call() {
            JTree t = mainClass.f == null ? null : find(mainClass.f, JTree.class, null);
            return t != null && t.getModel().getChildCount(t.getModel().getRoot()) > 0;
        } });
    }

    /** Calls c on the event thread (at once when already on it) and gives back what it returns or throws. */
    public static <T> T onEdt(final Callable<T> c) throws Exception {
        if (EventQueue.isDispatchThread()) return c.call();
        final List<Object> r = new ArrayList<Object>();
        EventQueue.invokeAndWait(new Runnable() { public void run() {
            try { r.add(c.call()); } catch (Throwable ex) { r.add(ex); }
        } });
        if (r.get(0) instanceof Exception) throw (Exception) r.get(0);
        if (r.get(0) instanceof Error) throw (Error) r.get(0);
        @SuppressWarnings("unchecked") T t = (T) r.get(0);
        return t;
    }

    public static void waitUntil(String what, Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + T;
        while (System.currentTimeMillis() < end) {
            if (onEdt(c)) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what + "; dialogs: " + DialogDriver.shown);
    }

    /** First component of the type (with the text, for buttons and menu items) under c. */
    @SuppressWarnings("unchecked")
    public static <T> T find(Component c, Class<T> type, String text) {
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

    /** Waits for a showing window of the type, or for one that holds a component of the type, and gives that. */
    public static <T> T showing(final Class<T> type) throws Exception {
        final List<T> w = new ArrayList<T>();
        waitUntil(type.getSimpleName(), new Callable<Boolean>() { public Boolean call() {
            T t = DialogDriver.findShowing(type);
            if (t != null) w.add(t);
            return t != null;
        } });
        return w.get(0);
    }

    /** Clicks later, on the event thread, as a modal dialog it opens would block. */
    public static void clickLater(final AbstractButton b) {
        EventQueue.invokeLater(new Runnable() { public void run() { b.doClick(); } });
    }

    /** A menu item or toolbar button of the main window, by its text. */
    public static void click(final String text) throws Exception {
        AbstractButton b = onEdt(new Callable<AbstractButton>() { public AbstractButton call() {
            AbstractButton m = find(mainClass.f.getJMenuBar(), JMenuItem.class, text);
            return m != null ? m : find(mainClass.f.getContentPane(), AbstractButton.class, text);
        } });
        assertNotNull(text, b);
        clickLater(b);
    }

    public static JTree tree() throws Exception {
        return onEdt(new Callable<JTree>() { public JTree call() { return find(mainClass.f, JTree.class, null); } });
    }

    public static String title() throws Exception {
        return onEdt(new Callable<String>() { public String call() { return mainClass.f.getTitle(); } });
    }

    /** Presses the mouse (button 1 or 3) on the tree row with that name (all rows expanded first). */
    public static void press(final String name, final int button) throws Exception {
        onEdt(new Callable<Object>() { public Object call() { pressNow(name, button); return null; } });
    }

    public static void pressNow(String name, int button) {
        JTree t = find(mainClass.f, JTree.class, null);
        for (int i = 0; i < t.getRowCount(); i++) t.expandRow(i);
        for (int i = 0; i < t.getRowCount(); i++) {
            TreePath p = t.getPathForRow(i);
            if (p.getLastPathComponent().toString().equals(name)) {
                Rectangle r = t.getRowBounds(i);
                t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        button == 3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK,
                        r.x + 5, r.y + r.height / 2, 1, button == 3, button == 3 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The popup menu now showing, if any (on the event thread). */
    public static JPopupMenu popup() {
        for (Window w : Window.getWindows()) {
            JPopupMenu p = find(w, JPopupMenu.class, null);
            if (p != null && p.isShowing()) return p;
        }
        return null;
    }

    // ---- the serial-number windows (dalnevex and hid) ----

    /** Types text into the serial-number field and clicks Aceptar; returns once the click has run. */
    public static void accept(final JTextField field, final String text) throws Exception {
        EventQueue.invokeAndWait(new Runnable() { public void run() {
            field.setText(text);
            find(field.getParent(), JButton.class, null).doClick();
        } });
    }

    /** Input that is not one to five digits (a negative number among them) gets its one dialog and stays in the field. */
    public static void assertOnlyOneToFiveDigitsAccepted(JTextField field) throws Exception {
        String[][] cases = {
            {"", "Número de serie no válido"},
            {"123456", "Número de serie no válido"},
            {"-1234", "Número de serie no válido"},
            {"12a4", "Dato no válido For input string: \"12a4\""}};
        for (String[] k : cases) {
            DialogDriver.reset();
            accept(field, k[0]);
            assertEquals(k[0], "[Módulo de comunicación USB|" + k[1] + "]", DialogDriver.shown.toString());
            assertEquals(k[0], field.getText());
        }
    }

    public static void assertRefusesOnlyAnEmptyValue(Validator<String> v) {
        assertEquals("Dato no válido", v.validate(null).getDescription());
        assertEquals("Dato no válido", v.validate("").getDescription());
        assertNull(v.validate(" "));
        assertNull(v.validate("12345678"));
    }

    // ---- audio files ----

    /** The samples of a WAV the program wrote (8000 Hz, mono, 16 bits). */
    public static short[] readWav(File f) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(f);
        assertEquals(8000f, in.getFormat().getSampleRate(), 0f);
        assertEquals(1, in.getFormat().getChannels());
        byte[] b = in.readAllBytes();
        in.close();
        short[] s = new short[b.length / 2];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }
}
