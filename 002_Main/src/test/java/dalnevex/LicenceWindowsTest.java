/*
 * Checks the licence editor in a child process through its printed markers and exit code, the
 * serial-number window in this JVM against a temporary device folder, the one-to-five-digit serial
 * input, the required-string validator and the component converter's code and name mapping.
 */
package dalnevex;

import static org.junit.Assert.*;
import static testsupport.WindowDriver.*;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Child;
import testsupport.DialogDriver;

/**
 * The licence editor and the serial-number window of "dalnevex.Main licensemanager".
 */
public class LicenceWindowsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void licenceEditorSendsTheLicenceAndReportsTheDeviceRefusal() throws Exception {
        // The child prints one editor line per licence typed; the empty one keeps the heading and
        // adds the red "Dato no válido".
        Child c = Child.run(new File("."), "dalnevex.LicenceEditorLauncher");
        assertTrue(c.out, c.out.contains("#editor:|87654321||"));
        assertTrue(c.out, c.out.contains("#editor:|87654321|Dato no válido|"));
        assertTrue(c.out, c.out.contains("#editor:|12345678||"));
        assertTrue(c.out, c.out.contains("#dialog:Nexo Administrador de Licencias|Licencia: 12345678 Componente: Preatendedor"));
        // The licence is sent as four two-digit pairs; the device refuses it ("Comunicación
        // interrumpida"), so the child ends with code 4.
        assertTrue(c.out, c.out.contains("_sendLicenseInfo:|12345678|12|34|56|78|"));
        assertTrue(c.out, c.out.contains("Comunicación interrumpida"));
        assertEquals(c.out, 4, c.exitCode);
    }

    @Test
    public void serialWindowSendsTheNumberShowsTheAnswerAndAdvances() throws Exception {
        File device = tmp.newFolder();  // a device whose serial number is not programmed yet
        // The property is set before Main.main so the code it starts sees the empty device folder.
        System.setProperty("device.dir", device.getPath());
        DialogDriver.install();
        Main.main(new String[] {"licensemanager", "99"});
        JTextField field = showing(JTextField.class);
        accept(field, "12345");
        DialogDriver.waitFor("Número de serie: 12345", 30000);
        // the field moves on once the send has ended
        waitUntil("next number", new Callable<Boolean>() { public Boolean call() { return field.getText().equals("12346"); } });
        // serial.bin holds the packet sent; serialPacketHoldsBcdAndChecksum in UsbModuleTest
        // traces its last six bytes.
        byte[] sent = Files.readAllBytes(new File(device, "serial.bin").toPath());
        assertArrayEquals(new byte[] {0x34, 0x31, 0x32, 0x2D, (byte) 0xAA, 0x55, 0x2A, (byte) 0xA0,
                0x00, 0x01, 0x23, 0x45, 0x5E, (byte) 0x99}, sent);
        // Sending again to a device that already has a serial number is refused.
        accept(field, "12346");
        DialogDriver.waitFor("El equipo ya tiene programado el número de serie", 30000);
    }

    @Test
    public void serialInputMustBeOneToFiveDigits() throws Exception {
        DialogDriver.install();
        final ProductSNFrame[] frame = new ProductSNFrame[1];
        // The frame is built on the event thread; the one-element array carries it out of the
        // Runnable.
        EventQueue.invokeAndWait(new Runnable() { public void run() { frame[0] = new ProductSNFrame(null); } });
        assertOnlyOneToFiveDigitsAccepted(DialogDriver.find(frame[0], JTextField.class));
    }

    @Test
    public void requiredStringValidatorRefusesOnlyAnEmptyLicence() {
        assertRefusesOnlyAnEmptyValue(new RequiredStringValidator());
    }

    @Test
    public void componentConverterMapsCodesAndNames() {
        LicenseComponentConverter conv = new LicenseComponentConverter();
        String[] names = {"VoIP", "DEVICE1", "DEVICE2", "DEVICE3"};
        for (int code = 0; code < 4; code++) {
            assertEquals(names[code], conv.convertForward(code));
            assertEquals(Integer.valueOf(code), conv.convertReverse(names[code]));
        }
        // Codes above 3 have no name, and an unknown name or null maps back to code 0.
        assertNull(conv.convertForward(4));
        assertEquals(Integer.valueOf(0), conv.convertReverse("Preatendedor"));
        assertEquals(Integer.valueOf(0), conv.convertReverse(null));
    }
}
