/*
 * Opens the licence manager through dalnevex.Main, polls for the ClientEditor window, then on the
 * event thread types three licences in turn, printing the heading and red message after each, and
 * finally clicks Aplicar.
 */
package dalnevex;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import testsupport.DialogDriver;

/**
 * Test-only start, run through testsupport.Child: "dalnevex.Main licensemanager", then in the licence
 * editor the licences 87654321, empty and 12345678 (each confirmed with Enter, printing
 * "#editor:|heading|red message|"), then Aplicar.
 */
public class LicenceEditorLauncher {

    public static void main(String[] args) throws Exception {
        Main.main(new String[] {"licensemanager"});
        ClientEditor editor = null;
        // Up to 200 polls 50 ms apart, about ten seconds, for the editor to show.
        for (int i = 0; i < 200 && editor == null; i++) {
            Thread.sleep(50);
            editor = DialogDriver.findShowing(ClientEditor.class);
        }
        final ClientEditor e = editor;
        for (final String licence : new String[] {"87654321", "", "12345678"}) {
            EventQueue.invokeAndWait(new Runnable() { public void run() {
                JTextField field = DialogDriver.find(e, JTextField.class);
                field.setText(licence);
                // postActionEvent fires the field's action listeners as Enter would.
                field.postActionEvent();
                String heading = "", red = "";
                for (Component c : e.getComponents()) {
                    if (!(c instanceof JLabel)) continue;
                    // Labels are told apart by look: red text is the error message, a bold
                    // 24-point font the heading.
                    if (Color.RED.equals(c.getForeground())) red = ((JLabel) c).getText();
                    if (c.getFont().getSize() == 24 && c.getFont().isBold()) heading = ((JLabel) c).getText();
                }
                System.out.println("#editor:|" + heading + "|" + red + "|");
            } });
        }
        // Aplicar is clicked with invokeLater, so main returns without waiting for what the click
        // starts.
        EventQueue.invokeLater(new Runnable() { public void run() {
            for (Component c : e.getComponents())
                if (c instanceof JButton && "Aplicar".equals(((JButton) c).getText())) ((JButton) c).doClick();
        } });
    }
}
