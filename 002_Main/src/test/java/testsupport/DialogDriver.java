package testsupport;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.text.JTextComponent;

/**
 * Answers the program's dialogs in tests (progress monitors aside): a JOptionPane gets the next queued Integer option (default 0:
 * OK / Sí) and its text is recorded and printed as "#dialog:title|text"; a JFileChooser gets the next
 * queued File (approved) or is cancelled. main(class, args...) installs it and runs that class's main,
 * for starts that run as a child process.
 */
public class DialogDriver implements AWTEventListener {

    public static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
    public static final ConcurrentLinkedQueue<Object> answers = new ConcurrentLinkedQueue<Object>();
    static boolean installed = false;

    public static synchronized void install() {
        if (installed) return;
        installed = true;
        Toolkit.getDefaultToolkit().addAWTEventListener(new DialogDriver(), AWTEvent.WINDOW_EVENT_MASK);
    }

    public static void reset() {
        shown.clear();
        answers.clear();
    }

    /** Waits until a dialog whose record contains text has been answered. */
    public static String waitFor(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (shown) {
                for (String s : shown) if (s.contains(text)) return s;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with '" + text + "'; shown: " + shown);
    }

    public void eventDispatched(AWTEvent e) {
        if (e.getID() != WindowEvent.WINDOW_OPENED || !(e.getSource() instanceof JDialog)) return;
        final JDialog d = (JDialog) e.getSource();
        // a moment later, as a person would: a modal dialog shown off the event thread may still be
        // entering its wait when it opens
        javax.swing.Timer t = new javax.swing.Timer(200, new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ev) { answer(d); } });
        t.setRepeats(false);
        t.start();
    }

    static void answer(JDialog d) {
        JOptionPane pane = find(d, JOptionPane.class);
        if (pane != null && find(d, JProgressBar.class) == null) {
            Object a = answers.peek() instanceof Integer ? answers.poll() : Integer.valueOf(0);
            Object m = pane.getMessage();
            if (m instanceof JTextComponent) m = ((JTextComponent) m).getText();
            String rec = d.getTitle() + "|" + String.valueOf(m).replace('\n', ' ');
            shown.add(rec);
            System.out.println("#dialog:" + rec);
            Object[] options = pane.getOptions();
            pane.setValue(options == null ? a : options[(Integer) a]);
            return;
        }
        JFileChooser fc = find(d, JFileChooser.class);
        if (fc != null) {
            Object a = answers.poll();
            shown.add(d.getTitle() + "|chooser:" + a);
            if (a instanceof File) {
                fc.setSelectedFile((File) a);
                fc.approveSelection();
            } else fc.cancelSelection();
        }
    }

    public static <T> T find(Component c, Class<T> type) {
        return WindowDriver.find(c, type, null);
    }

    /** Finds a component of the type in any showing window. */
    public static <T> T findShowing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) continue;
            T t = find(w, type);
            if (t != null) return t;
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        install();
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
