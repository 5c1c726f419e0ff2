/*
 * Starts the window with the aviu28 argument, so the title shows AVIU 2.8, and runs Sincronizar.
 * The job ends at the licence dialog; the test then checks that the mode button stays disabled,
 * that the title still reads NO SINCRONIZADO and that no fresh msg0101.wav exists.
 */
package Main;

import static org.junit.Assert.*;
import static testsupport.WindowDriver.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.DialogDriver;

/**
 * Sincronizar with the second model (argument aviu28): it checks the device's licence, which the
 * stand-in never reports, so it stops at the licence dialog and nothing is downloaded.
 */
public class DeviceSecondModelTest {

    @BeforeClass
    public static void start() throws Exception {
        // A fresh device folder, set before the window starts.
        System.setProperty("device.dir", Files.createTempDirectory("device").toFile().getPath());
        DialogDriver.install();
        startWindow(new String[] { "aviu28" });
    }

    @Test
    public void sincronizarStopsAtTheLicenceDialog() throws Exception {
        // One second early, as file times may be kept only to the second.
        long t0 = System.currentTimeMillis() - 1000;
        assertTrue(title().endsWith("AVIU 2.8 [NO SINCRONIZADO]"));
        click("Sincronizar");
        DialogDriver.waitFor("Sistema de preatención deshabilitado: No contiene un código de licencia válido.", T);
        boolean cambiar = onEdt(new Callable<Boolean>() { public Boolean call() {
            return find(mainClass.f.getContentPane(), AbstractButton.class, "(Cambiar)").isEnabled();
        } });
        assertFalse("mode change stays locked", cambiar);
        assertTrue(title().endsWith("AVIU 2.8 [NO SINCRONIZADO]"));
        File first = new File("wav", "msg0101.wav");
        // An older msg0101.wav, such as one from another test class, does not count as downloaded.
        assertFalse("nothing downloaded", first.exists() && first.lastModified() >= t0);
    }
}
