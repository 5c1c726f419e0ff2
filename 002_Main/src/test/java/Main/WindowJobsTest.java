/*
 * Drives one main window through its user commands and checks what each leaves behind: Device's
 * header cache, PA.PAInterface.messages, the files written and the dialogs recorded. Class setup
 * saves the work folder, makes a temporary folder, installs DialogDriver, watches errors and
 * starts the window, and class teardown restores the folder. DialogDriver is reset before each
 * test, and after each test no UI work may have run off the event thread. Some tests depend on
 * earlier ones: t04 writes the .pab that t05 reads, and t08 opens the player that t09 drives and
 * closes, so the name order matters.
 */
package Main;

import static org.junit.Assert.*;
import static testsupport.WindowDriver.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import PA.PAConfigPane;
import PA.PAMode;
import PA.PAMsgPane;
import Services.PATBackup;
import Services.Splash;
import UI.JPropItem;
import UI.JPropTable;
import selvavia.AudioForm;
import testsupport.Child;
import testsupport.DialogDriver;

/**
 * The main window (default model) where no device is needed, driven as a
 * user does (menu items, toolbar buttons, tree clicks, the property table's editor; DialogDriver answers
 * dialogs and file choosers), then the PA.PAMode and Main.ReportPanel mains. The tests run in name order
 * on one window. The program works in its own folder (wav/, NexoMSG.config): files it adds to wav/ are
 * removed and the settings file is restored at the end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowJobsTest {

    /**
     * Folder for the .pab, WAV and text files the tests write; it is made once in start and shared
     * by every test.
     */
    static File tmp;
    /**
     * Path of the .pab written in t04; t05 reads it back, so t05 depends on t04 having run.
     */
    static File pab;
    /**
     * Player window found in t08 and driven and closed in t09; bar() and buttons() search inside
     * it.
     */
    static AudioForm player;
    /**
     * Tone WAV written in t08; t09 compares the player's saved copy against it.
     */
    static File tono;

    /**
     * The work folder is saved first, before the window can touch wav/ or NexoMSG.config;
     * DialogDriver and error watching are set up before startWindow so they are in place for the
     * whole run.
     */
    @BeforeClass
    public static void start() throws Exception {
        saveWorkFolder();
        tmp = Files.createTempDirectory("ventana").toFile();
        DialogDriver.install();
        watchErrors();
        startWindow(new String[0]);
    }

    @AfterClass
    public static void restore() throws Exception {
        restoreWorkFolder();
    }

    @Before
    public void resetDialogs() {
        // DialogDriver.reset runs before every test, ahead of any answers that test queues.
        DialogDriver.reset();
    }

    /** Substance refuses UI work off the event thread; Swing reports it on System.err. */
    @After
    public void noUiWorkOffTheEventThread() {
        assertNoUiWorkOffTheEventThread();
    }

    // ---- driving the window ----

    /** The property pane now shown: its class and "name=value" of each row. */
    static String pane() throws Exception {
        // Runs paneNow on the event thread through onEdt and returns its string.
        return onEdt(new Callable<String>() { public String call() { return paneNow(); } });
    }

    /**
     * Builds strings such as "PAConfigPane|Estado ( Preatendedor 1-4 )=Habilitado": the simple
     * class name of the JPropTable that find returns, then "|name=value" for each item, so the
     * expected strings pin both the pane type and the row order.
     */
    static String paneNow() {
        JPropTable p = find(mainClass.f, JPropTable.class, null);
        StringBuilder s = new StringBuilder(p.getClass().getSimpleName());
        for (JPropItem i : p.getItems()) s.append("|").append(i.getName()).append("=").append(i.getValue());
        return s.toString();
    }

    /** Chooses option index of row 0 (Estado) of the pane with the table's own combo editor. */
    static void editEstado(final int index) throws Exception {
        // editCellAt must succeed on row 0, column 1 for the combo editor to exist; the index is
        // set on that combo, and editing is stopped only if the selection has not already ended
        // it, so the value is committed as a user's choice would be.
        onEdt(new Callable<Object>() { public Object call() {
            JTable t = find(find(mainClass.f, JPropTable.class, null), JTable.class, null);
            assertTrue(t.editCellAt(0, 1));
            ((JComboBox<?>) t.getEditorComponent()).setSelectedIndex(index);
            if (t.isEditing()) t.getCellEditor().stopCellEditing();
            return null;
        } });
    }

    /** The record of an answered dialog whose text (HTML entities decoded, spaces collapsed) has that text. */
    static String dialog(String text) throws Exception {
        // Polls the recorded dialogs every 100 ms until the driver's timeout T, returning the
        // first record whose plain text contains the given text; the list is read under its own
        // lock.
        long end = System.currentTimeMillis() + T;
        while (System.currentTimeMillis() < end) {
            synchronized (DialogDriver.shown) {
                for (String s : DialogDriver.shown) if (plain(s).contains(text)) return plain(s);
            }
            Thread.sleep(100);
        }
        // On timeout the message lists every record, so a failure shows what did appear.
        throw new AssertionError("no dialog with '" + text + "'; shown: " + DialogDriver.shown);
    }

    static String plain(String html) {
        // Only numeric entities are decoded, each to one char, so "&#233;" becomes é; named
        // entities stay as they are.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("&#(\\d+);").matcher(html);
        StringBuffer b = new StringBuffer();
        while (m.find()) m.appendReplacement(b, String.valueOf((char) Integer.parseInt(m.group(1))));
        m.appendTail(b);
        // Any run of whitespace, newlines included, becomes one space, so expected texts can be
        // written on one line.
        return b.toString().replaceAll("\\s+", " ");
    }

    // ---- data ----

    /** A message as the program keeps it after a download (Device's header cache). */
    static void header(int pat, int msg, String desc, int bytes, String dts) throws Exception {
        // Fills Device's header cache for one message, zero-based: (0, 0) is shown as P1: Mensaje
        // 01. With 32*512 = 16384 bytes the message is stored with duracion 32 (t04) and shown as
        // Duración 2 (t01), and the 14 dts digits are shown as dd/MM/yyyy HH:mm:ss.
        Device.PATUpdateAudioHeader(pat, msg, desc, bytes, dts);
    }

    /**
     * n samples of a sine at freq Hz, 8000 samples per second, amplitude 9000, well inside the
     * short range; sine(16000, 440) is two seconds of a 440 Hz tone.
     */
    static short[] sine(int n, double freq) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) s[i] = (short) (9000 * Math.sin(2 * Math.PI * freq * i / 8000));
        return s;
    }

    // ---- tree and property panes ----

    @Test
    public void t01_panesShowTheValuesOfTheSelectedRow() throws Exception {
        header(0, 0, "aviso.wav", 32 * 512, "18122026134135");
        // A button of 1 is a left click on the tree node with that text, which shows that node's
        // property pane.
        press("Preatendedor 1-4", 1);
        assertEquals("PAConfigPane|Estado ( Preatendedor 1-4 )=Habilitado", pane());
        press("Mensaje 01", 1);
        assertEquals("PAMsgPane|Estado ( P1: Mensaje 01 )=Habilitado|Archivo de audio=aviso.wav|Duración=2"
                + "|Fecha=18/12/2026 13:41:35", pane());
        press("Mensaje 02", 1);
        assertEquals("PAMsgPane|Estado ( P1: Mensaje 02 )=Vacío|Archivo de audio=|Duración=|Fecha=", pane());
        // Device.selectedMSG is zero-based: Mensaje 02 gives 1.
        assertEquals(1, Device.selectedMSG);
        // the arrow keys move the selection: the pane and the message the commands act on follow it
        onEdt(new Callable<Object>() { public Object call() {
            JTree t = find(mainClass.f, JTree.class, null);
            // VK_UP goes straight to the tree as a KEY_PRESSED event on the event thread, moving
            // the selection from Mensaje 02 up to Mensaje 01.
            t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
            return null;
        } });
        assertTrue(pane(), pane().startsWith("PAMsgPane|Estado ( P1: Mensaje 01 )=Habilitado|Archivo de audio=aviso.wav|"));
        assertEquals(0, Device.selectedMSG);
    }

    @Test
    public void t02_editingEstadoEnablesOrDisablesTheMessage() throws Exception {
        // The same header is set again so Mensaje 01 is enabled here whatever earlier tests left.
        header(0, 0, "aviso.wav", 32 * 512, "18122026134135");
        press("Mensaje 02", 1);
        // Option index 1 of Estado enables the message; both Device's header cache and
        // PA.PAInterface.messages must show it as valid.
        editEstado(1);
        assertTrue(Device.PATGetAudioHeader(0, 1).valido);
        assertTrue(PA.PAInterface.messages[0][1].valido);
        // disabling clears what the message held
        press("Mensaje 01", 1);
        // Option index 0 disables Mensaje 01.
        editEstado(0);
        PATMessage h = Device.PATGetAudioHeader(0, 0);
        assertFalse(h.valido);
        assertEquals("", h.descripcion);
        assertEquals(0, h.duracion);
        assertEquals("", h.dts);
        // Pressing the node again rebuilds the pane from the cleared header.
        press("Mensaje 01", 1);
        assertEquals("PAMsgPane|Estado ( P1: Mensaje 01 )=Vacío|Archivo de audio=|Duración=|Fecha=", pane());
        // Mensaje 02 is disabled again so the enabling above does not reach later tests.
        Device.PATUpdateMsgInfo(0, 1, false);
    }

    @Test
    public void t03_rightClickOnAMessageOnlyOpensItsPopup() throws Exception {
        // A button of 3 is a right click; the popup's first item is the message's own title,
        // followed by its three commands.
        press("Mensaje 10", 3);
        String items = onEdt(new Callable<String>() { public String call() {
            JPopupMenu p = popup();
            assertNotNull("popup", p);
            StringBuilder s = new StringBuilder();
            for (Component c : p.getComponents()) if (c instanceof JMenuItem) s.append(((JMenuItem) c).getText()).append("|");
            // The popup is hidden before returning, so it does not stay open over later clicks.
            p.setVisible(false);
            return s.toString();
        } });
        assertEquals("P1: Mensaje 10|Cargar archivo de audio|Descargar archivo de audio|Reproducir mensaje|", items);
        // A right click on the preatendedor node must open no popup at all.
        press("Preatendedor 1-4", 3);
        assertNull(onEdt(new Callable<JPopupMenu>() { public JPopupMenu call() { return popup(); } }));
    }

    // ---- PAB files and the error dialog ----

    @Test
    public void t04_guardarEnArchivoPABWritesTheProgramsData() throws Exception {
        header(0, 0, "aviso.wav", 32 * 512, "18122026134135");
        // The audio goes into wav/msg0101.wav, the file whose bytes the save must put into message
        // 0.
        AudioConv.saveLinearToWav("wav/msg0101.wav", sine(16000, 440));
        pab = new File(tmp, "copia.pab");
        // The chooser is answered with "copia" without an extension; the program adds .pab, giving
        // the file read back below.
        DialogDriver.answers.add(new File(tmp, "copia"));
        click("Guardar en archivo PAB");
        DialogDriver.waitFor("El archivo se ha guardado exitosamente.", T);
        // The saved file is read with PATBackup itself, not through the window.
        PATBackup b = PATBackup.restoreData(pab.getPath());
        PATMessage m = b.patMessages[0];
        assertEquals("aviso.wav", m.descripcion);
        assertTrue(m.valido);
        // duracion is the stored 32, not the 2 seconds the pane shows.
        assertEquals(32, m.duracion);
        assertEquals("18122026134135", m.dts);
        assertArrayEquals(AudioConv.getByteArrayFromWav("wav/msg0101.wav"), m.rawAudioData);
        // A message that is not valid is saved with no audio array at all.
        assertFalse(b.patMessages[1].valido);
        assertNull(b.patMessages[1].rawAudioData);
        // PATenable 1 for the first preatendedor, the state t01 shows as Habilitado.
        assertEquals(1, b.patConfigs[0].PATenable);
    }

    @Test
    public void t05_abrirArchivoPABBringsEverythingBack() throws Exception {
        // The audio saved in t04 is kept before the program's state is cleared, to compare the
        // restored WAV with it.
        final byte[] audio = PATBackup.restoreData(pab.getPath()).patMessages[0].rawAudioData;
        // Message 0 is disabled and its WAV deleted, so anything found afterwards must come from
        // the .pab.
        Device.PATUpdateMsgInfo(0, 0, false);
        File wav = new File("wav", "msg0101.wav");
        assertTrue(wav.delete());
        DialogDriver.answers.add(pab);
        click("Abrir archivo PAB");
        // Two records are awaited in turn: the chooser's title, then the success message.
        DialogDriver.waitFor("Abrir archivo de configuración|", T);
        DialogDriver.waitFor("Los datos de configuración se han cargado exitosamente.", T);
        PATMessage h = Device.PATGetAudioHeader(0, 0);
        assertTrue(h.valido);
        assertEquals("aviso.wav", h.descripcion);
        assertEquals(32, h.duracion);
        assertEquals("18122026134135", h.dts);
        // The restored WAV holds the linear form of the stored audio, so convertUlawToLinear of
        // the .pab bytes must equal readWav of the file.
        assertArrayEquals(AudioConv.convertUlawToLinear(audio), readWav(wav));
        // the tree is rebuilt from the loaded data: its pane shows the message again
        waitUntil("the pane of the loaded message", new Callable<Boolean>() { public Boolean call() {
            pressNow("Mensaje 01", 1);
            return paneNow().equals("PAMsgPane|Estado ( P1: Mensaje 01 )=Habilitado|Archivo de audio=aviso.wav"
                    + "|Duración=2|Fecha=18/12/2026 13:41:35");
        } });
    }

    @Test
    public void t06_anEnabledMessageWithoutItsAudioFileIsNotSaved() throws Exception {
        // Message 5 (Mensaje 06) is enabled with 512 bytes but has no audio file, so gathering its
        // audio for the save fails.
        header(0, 5, "falta.wav", 512, "");
        File out = new File(tmp, "incompleto.pab");
        DialogDriver.answers.add(out);
        click("Guardar en archivo PAB");
        // The failure is reported with error code 461 and no file is written.
        String s = dialog("[ErrorCode:461]");
        assertTrue(s, s.contains("guardar archivo de configuración") && s.contains("Error obteniendo audio"));
        assertFalse(out.exists());
        // Message 5 is disabled again so later saves are not refused.
        Device.PATUpdateMsgInfo(0, 5, false);
    }

    @Test
    public void t07_aFileThatIsNotAPabGivesTheErrorDialogWithCodeAndSupportLink() throws Exception {
        // A plain text file, which restoreData refuses with StreamCorruptedException (see
        // PATBackupTest).
        File txt = new File(tmp, "notas.txt");
        Files.write(txt.toPath(), "no es una copia".getBytes("UTF-8"));
        DialogDriver.answers.add(txt);
        click("Abrir archivo PAB");
        String s = dialog("[ErrorCode:460]");
        // The error record starts with the NexoMSG title and holds the operation, the support
        // address with the code after #tsh_info= and the Soporte on-line link text.
        assertTrue(s, s.startsWith("NexoMSG|") && s.contains("abrir archivo de configuración")
                && s.contains(DeviceWebInterface.AppInfo.appTSH + "?#tsh_info=460") && s.contains("Soporte on-line"));
        // The failed open leaves the data loaded in t05 in place.
        assertEquals("aviso.wav", Device.PATGetAudioHeader(0, 0).descripcion);
    }

    // ---- a local WAV in the player window ----

    static JProgressBar bar() {
        return find(player, JProgressBar.class, null);
    }

    /**
     * The JButtons directly inside the AudioPlayer, in component order; t08 and t09 rely on these
     * index positions.
     */
    static List<JButton> buttons() {
        List<JButton> b = new ArrayList<JButton>();
        for (Component c : ((Container) find(player, selvavia.AudioPlayer.class, null)).getComponents())
            if (c instanceof JButton) b.add((JButton) c);
        return b;   // play/pause, stop, save
    }

    @Test
    public void t08_reproducirArchivoDeAudioPlaysItInThePlayer() throws Exception {
        tono = new File(tmp, "tono.wav");
        // 8000 samples at 8000 per second is one second of tone, hence "00:01 / 00:01" below.
        AudioConv.saveLinearToWav(tono.getPath(), sine(8000, 600));
        DialogDriver.answers.add(tono);
        click("Reproducir archivo de audio");
        player = showing(AudioForm.class);
        // The bar's end is twice the length of the array AudioConv reads from the WAV; the play is
        // over when the bar sits at that maximum and stop is disabled.
        final int bytes = AudioConv.getByteArrayFromWav(tono.getPath()).length * 2;
        waitUntil("the whole file played", new Callable<Boolean>() { public Boolean call() {
            return bar().getMaximum() == bytes && bar().getValue() == bytes && !buttons().get(1).isEnabled();
        } });
        String labels = onEdt(new Callable<String>() { public String call() {
            StringBuilder s = new StringBuilder();
            for (Component c : find(player, selvavia.AudioPlayer.class, null).getComponents())
                if (c instanceof JLabel) s.append(((JLabel) c).getText()).append("|");
            return s.toString();
        } });
        assertTrue(labels, labels.contains("00:01 / 00:01|") && labels.contains("Mensaje: audio")
                && labels.contains("Archivo: tono.wav"));
    }

    @Test
    public void t09_playerPlaysStopsAndSavesAsWav() throws Exception {
        // Expected states: before play, play enabled and stop disabled; after play, stop enabled;
        // after stop, the first state again.
        String states = onEdt(new Callable<String>() { public String call() {
            List<JButton> b = buttons();
            String s = b.get(0).isEnabled() + "," + b.get(1).isEnabled();
            b.get(0).doClick();                                     // play
            s += "|" + b.get(1).isEnabled();
            b.get(1).doClick();                                     // stop
            return s + "|" + b.get(0).isEnabled() + "," + b.get(1).isEnabled();
        } });
        assertEquals("true,false|true|true,false", states);
        DialogDriver.answers.add(new File(tmp, "copia"));
        // The save button is clicked with clickLater rather than inside onEdt, so its file chooser
        // can be answered while the test waits for the confirmation.
        clickLater(onEdt(new Callable<JButton>() { public JButton call() { return buttons().get(2); } }));
        DialogDriver.waitFor("El archivo ha sido guardado.", T);
        // "copia" gets .wav added, and its samples must equal the linear form of the tone file's
        // bytes.
        assertArrayEquals(AudioConv.convertUlawToLinear(AudioConv.getByteArrayFromWav(tono.getPath())),
                readWav(new File(tmp, "copia.wav")));
        onEdt(new Callable<Object>() { public Object call() {
            // WINDOW_CLOSING, the event the title bar's close button sends, must dispose the
            // player.
            player.dispatchEvent(new WindowEvent(player, WindowEvent.WINDOW_CLOSING));
            return null;
        } });
        assertFalse(player.isDisplayable());
    }

    // ---- help, parameters, version ----

    @Test
    public void t10_ayudaRapidaShowsTheQuickHelp() throws Exception {
        click("Ayuda rápida");
        // The quick help is found by its title and must mention the PAB command and the program's
        // web address.
        String s = dialog("Ayuda rápida - Nexo CIO 144");
        assertTrue(s, s.contains("Guardar en archivo PAB") && s.contains(DeviceWebInterface.AppInfo.appURL));
    }

    @Test
    public void t11_infoOnLineShowsTheSupportLinks() throws Exception {
        click("Info on-line");
        String s = dialog("Instalación, configuración y operación");
        assertTrue(s, s.contains(DeviceWebInterface.AppInfo.appURL) && s.contains(DeviceWebInterface.AppInfo.appJRE));
    }

    @Test
    public void t12_parametrosShowsTheConfiguration() throws Exception {
        // Rows are read as "name=value|"; the first six are fixed values and the last is
        // preatendedor 4's state.
        click("Parámetros");
        final DeviceParameters d = showing(DeviceParameters.class);
        String rows = onEdt(new Callable<String>() { public String call() {
            JTable t = find(d, JTable.class, null);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < t.getRowCount(); i++) s.append(t.getValueAt(i, 0)).append("=").append(t.getValueAt(i, 1)).append("|");
            // Cerrar is pressed in the same event-thread call, after which the dialog must no
            // longer be displayable.
            find(d, AbstractButton.class, "Cerrar").doClick();
            return s.toString();
        } });
        assertTrue(rows, rows.startsWith("Central=NEXO CIO 144|Puerto de comunicación=USB|ID de producto USB=0x0321|"
                + "Modo de preatención=Normal|Mensajes por preatendedor=12|Carpeta de mensajes=wav/|"));
        assertTrue(rows, rows.endsWith("Preatendedor 4=Habilitado|"));
        assertFalse(d.isDisplayable());
    }

    @Test
    public void t13_versionShowsTheAboutBox() throws Exception {
        click("Versión");
        final Splash s = showing(Splash.class);
        String text = onEdt(new Callable<String>() { public String call() {
            JLabel l = find(s, JLabel.class, null);
            // A click on the about label must close the splash, checked with isDisplayable below.
            l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
            return l.getText();
        } });
        assertTrue(text, text.contains("NexoMSG") && text.contains("Versión <b>" + dalnevex.Main.coreVersion + "</b>"));
        assertFalse(s.isDisplayable());
    }

    // ---- Salir ----

    /** Starts the main window and chooses Acción > Salir. */
    public static class Salir {
        /**
         * Run by t14 in a child process, so the exit ends that process and not the test JVM.
         */
        public static void main(String[] args) throws Exception {
            mainClass.main(new String[0]);
            while (mainClass.f == null || !mainClass.f.isShowing()) Thread.sleep(100);
            System.out.println("#salir");
            click("Salir");
        }
    }

    @Test
    public void t14_salirEndsTheProgram() throws Exception {
        // Both markers must appear and the exit code be 0: the child reached the menu and Salir
        // ended it normally.
        Child c = Child.run(new File("."), Salir.class.getName());
        assertTrue(c.out, c.out.contains("_mainform:started") && c.out.contains("#salir"));
        assertEquals(c.out, 0, c.exitCode);
    }

    // ---- PA.PAMode and Main.ReportPanel mains ----

    @Test
    public void t20_paModeMainOffersMultiEmpresaAndOkTakesTheChoice() throws Exception {
        // PAMode's own main opens the dialog, which starts at combo index 1 with preatMode false.
        PAMode.main(new String[0]);
        final PAMode d = showing(PAMode.class);
        String before = onEdt(new Callable<String>() { public String call() {
            String s = d.getComboBoxIndex() + "," + d.preatMode;
            // Choosing index 0 and pressing OK must hide the dialog, set userSaidOk and turn
            // preatMode true; OK is clicked later so this call returns first.
            find(d, JComboBox.class, null).setSelectedIndex(0);
            clickLater(find(d, AbstractButton.class, "OK"));
            return s;
        } });
        assertEquals("1,false", before);
        waitUntil("dialog hidden", new Callable<Boolean>() { public Boolean call() { return !d.isShowing(); } });
        assertTrue(d.userSaidOk);
        assertTrue(d.preatMode);
    }

    @Test
    public void t21_reportPanelMainShowsAnEmptyReport() throws Exception {
        // The report dialog from ReportPanel.main must have its title and save button, and Cerrar
        // must hide it.
        ReportPanel.main(new String[0]);
        final ReportPanel d = showing(ReportPanel.class);
        String s = onEdt(new Callable<String>() { public String call() {
            String t = d.getTitle() + "|" + (find(d, AbstractButton.class, "Guardar reporte en archivo") != null);
            clickLater(find(d, AbstractButton.class, "Cerrar"));
            return t;
        } });
        assertEquals("Reporte de errores|true", s);
        waitUntil("report hidden", new Callable<Boolean>() { public Boolean call() { return !d.isShowing(); } });
    }
}
