/*
 * Tests the HID serial-number window started with "licensemanager 99". The first test points
 * device.dir at an empty temporary folder and starts the program. It types numbers through
 * WindowDriver.accept, and checks the answering dialog, the next number in the field, and the
 * bytes written to serial.bin. It then checks that a second number is refused and kept in the
 * field. The other tests check input validation on a ProductSNFrame and RequiredStringValidator.
 */
package hid;

import static org.junit.Assert.*;
import static testsupport.WindowDriver.*;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.DialogDriver;

/**
 * The HID serial-number window of "hid.Main licensemanager 99".
 */
public class SerialWindowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void serialWindowSendsTheNumberOverHidShowsTheAnswerAndAdvances() throws Exception {
        File device = tmp.newFolder();  // a device whose serial number is not programmed yet
        // Set before Main.main, so anything that reads the property during start sees this empty
        // folder.
        System.setProperty("device.dir", device.getPath());
        // Installed before any window opens, because it answers dialogs on their window-opened
        // event; a second call does nothing, so every test may call it.
        DialogDriver.install();
        Main.main(new String[] {"licensemanager", "99"});
        // Waits up to WindowDriver.T (60 s) for any showing window that holds a JTextField.
        JTextField field = showing(JTextField.class);
        accept(field, "12345");
        // Each dialog is answered with option 0, 200 ms after it opens; waitFor polls the recorded
        // texts every 50 ms.
        DialogDriver.waitFor("Número de serie: 12345", 30000);
        // the field moves on once the device has accepted the number
        waitUntil("next number", new Callable<Boolean>() { public Boolean call() { return field.getText().equals("12346"); } });
        byte[] sent = Files.readAllBytes(new File(device, "serial.bin").toPath());
        // copyOf pads a shorter file with zeros, so a short write fails this comparison instead of
        // throwing.
        assertArrayEquals(new byte[] {'P', 'R', 'X', '-', (byte) 0xAA, 0x55, 0x2A, (byte) 0xA0,
                0x00, 0x01, 0x23, 0x45, (byte) 0xA0, (byte) 0xBA}, Arrays.copyOf(sent, 14));
        accept(field, "12346");
        // A second number sent to the same device is expected to be refused with this message.
        DialogDriver.waitFor("El equipo ya tiene programado el número de serie", 30000);
        // a refused number stays in the field, to be retried
        assertEquals("12346", onEdt(new Callable<String>() { public String call() { return field.getText(); } }));
    }

    @Test
    public void serialInputMustBeOneToFiveDigits() throws Exception {
        DialogDriver.install();
        final ProductSNFrame[] frame = new ProductSNFrame[1];
        // Built on the event thread; the one-element array lets the Runnable hand the frame back
        // once invokeAndWait returns.
        EventQueue.invokeAndWait(new Runnable() { public void run() { frame[0] = new ProductSNFrame(); } });
        assertOnlyOneToFiveDigitsAccepted(DialogDriver.find(frame[0], JTextField.class));
    }

    @Test
    public void requiredStringValidatorRefusesOnlyAnEmptyValue() {
        // Null and "" must give "Dato no válido", while " " and "12345678" must pass with a null
        // result.
        assertRefusesOnlyAnEmptyValue(new RequiredStringValidator());
    }
}
