package webupdate;

import static org.junit.Assert.*;
import static testsupport.WindowDriver.*;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.App;
import testsupport.DialogDriver;

/**
 * Ayuda > Actualizar, against the update server stand-in (updateserver.UpdateServer) on a free
 * 127.0.0.1 port, the program pointed at it with app.update.url; then the version file parsing and
 * the version comparison as WebUpdateDialog reports it (under the program's look and feel).
 */
public class WebUpdateTest {

    static File served;
    static int port;

    static int freePort() throws Exception {
        // Port 0 lets the system pick an unused port; closing the socket leaves the port free for
        // the server or, in the last test, with no listener at all.
        ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        served = Files.createTempDirectory("update-server").toFile();
        port = freePort();
        updateserver.UpdateServer.main(new String[] { served.getPath(), "" + port });
        System.setProperty("app.update.url", "http://127.0.0.1:" + port + "/");
        // The look and feel is set on the event thread before any dialog exists, so dialogs open
        // under it.
        EventQueue.invokeAndWait(new Runnable() { public void run() { Main.mainClass.setLAF(); } });
        DialogDriver.install();
        watchErrors();
    }

    @Before
    public void clearErr() {
        // Emptied so assertNoUiWorkOffTheEventThread sees only this test's output.
        err.reset();
    }

    static void versionFile(String text) throws Exception {
        // Overwritten on each call, so the server answers with whatever the test wrote last.
        Files.write(new File(served, "NexoMSG-version.txt").toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void newerVersionIsDownloadedAndUnzippedIntoTheWorkingFolder() throws Exception {
        // The nanoTime suffix gives a folder name unlikely to exist already in the working folder,
        // which the finally block deletes.
        String name = "WebUpdateTest-" + System.nanoTime();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, "NexoMSG-update.zip")));
        // Each entry holds its own path as text, so b.txt must read "/b.txt" after unzipping.
        for (String f : new String[] { "/a.txt", "/b.txt" }) {
            zip.putNextEntry(new ZipEntry(name + f));
            zip.write(f.getBytes("UTF-8"));
        }
        zip.close();
        versionFile("9.1\nhttp://127.0.0.1:" + port + "/NexoMSG-update.zip\n");
        // Both paths are relative, so the download and the unzip land in the working folder.
        File unzipped = new File(name), downloaded = new File("update.zip");
        try {
            // the steps of WebUpdateDialog's worker
            WebUpdate wu = new WebUpdate(new App());
            UpdateInfo ui = wu.getUpgVersion();
            assertTrue(wu.isNewerVersion(ui));
            wu.downloadUpg(ui, "update.zip", null);
            wu.decompressUpdate("update.zip", null);
            assertEquals("/b.txt", new String(Files.readAllBytes(new File(unzipped, "b.txt").toPath()), "UTF-8"));
            // the test classes are not a jar: the restart stops at "no es un archivo JAR"
            assertFalse(App.class.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith(".jar"));
            assertFalse(wu.restartApplication());
            assertNoUiWorkOffTheEventThread();
        } finally {
            new File(unzipped, "a.txt").delete();
            new File(unzipped, "b.txt").delete();
            unzipped.delete();
            downloaded.delete();
        }
    }

    @Test
    public void versionFileGivesVersionLineAndZipAddress() throws Exception {
        // CRLF line ends must be trimmed: the address is expected without the carriage return.
        versionFile("5.12\r\nhttp://127.0.0.1:" + port + "/x.zip\r\n");
        UpdateInfo ui = new WebUpdate(new App()).getUpgVersion();
        assertArrayEquals(new int[] { 5, 12 }, ui.versionInt);
        assertEquals("5.12", ui.versionStr);
        assertEquals("http://127.0.0.1:" + port + "/x.zip", ui.fileAddr);

        // A single line must make getUpgVersion throw.
        versionFile("5.12\n");
        try {
            new WebUpdate(new App()).getUpgVersion();
            fail("a version file without the zip address was accepted");
        } catch (Exception expected) {
        }
    }

    /**
     * One element, so the Runnable can hand the dialog to the waiting thread.
     */
    static WebUpdateDialog[] dialog = new WebUpdateDialog[1];

    /** Opens the update dialog as Ayuda > Actualizar does and waits for the message it ends with. */
    static String update(String message, Integer... answers) throws Exception {
        DialogDriver.reset();
        // Queued Integer answers go to the next option panes in order; panes with nothing queued
        // get 0.
        DialogDriver.answers.addAll(Arrays.asList(answers));
        EventQueue.invokeAndWait(new Runnable() { public void run() {
            dialog[0] = new WebUpdateDialog(null, false, new App());
            dialog[0].setVisible(true);
        } });
        String shown = DialogDriver.waitFor(message, 30000);
        // Up to 300 × 50 ms = 15 s for the dialog to close itself.
        for (int i = 0; i < 300 && dialog[0].isDisplayable(); i++) Thread.sleep(50);
        assertFalse("the update dialog stays open", dialog[0].isDisplayable());
        return shown;
    }

    @Test
    public void versionComparedAsNumbersAndUnreachableServerReported() throws Exception {
        // Drops the first character and splits on dots; for example "v3.7" gives major 3 and minor
        // 7.
        String[] v = dalnevex.Main.coreVersion.substring(1).split("\\.");
        int major = Integer.parseInt(v[0]), minor = Integer.parseInt(v[1]);
        String zip = "\nhttp://127.0.0.1:" + port + "/no-descargar.zip\n";

        // newer (minor with two digits): asks before downloading; "Cancelar" downloads nothing
        versionFile(major + "." + (minor + 10) + zip);
        // Answer 1 picks the second option, Cancelar, so no update.zip may appear.
        assertTrue(update("Se encuentra disponible una nueva versión", 1).contains("(v" + major + "." + (minor + 10) + ")"));
        assertFalse(new File("update.zip").exists());

        versionFile(major + "." + minor + zip);
        update("No hay actualizaciones disponibles");
        // For example 2.57 against 3.7: a larger minor under a smaller major must not count as
        // newer.
        versionFile((major - 1) + "." + (minor + 50) + zip);
        update("No hay actualizaciones disponibles");

        // A fresh free port has no listener, so the connection is refused; the finally block
        // restores the server URL.
        System.setProperty("app.update.url", "http://127.0.0.1:" + freePort() + "/");
        try {
            assertTrue(update("Error procesando datos.").contains("Connection refused"));
        } finally {
            System.setProperty("app.update.url", "http://127.0.0.1:" + port + "/");
        }
        assertNoUiWorkOffTheEventThread();
    }
}
