/*
 * Window with the program's name and version (dalnevex.Main.coreVersion); a click closes it.
 * The argument is the dialog's modality.
 */
package Services;

import Main.DeviceWebInterface;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class Splash extends JDialog {

    static final long serialVersionUID = -65519L;

    public Splash(boolean modal) {
        // A null owner gives an unowned dialog, and its title is set on the next line.
        super((JFrame) null, modal);
        setTitle("Versión");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The HTML label shows the app name in large type, then the version and update stamp taken
        // from dalnevex.Main.
        JLabel label = new JLabel("<html><font face='verdana' size='3'><font size='6' color='#000066'><b>"
                + DeviceWebInterface.AppInfo.appName + "</b></font><br/>Administrador de mensajes<br/><br/>"
                + "Versión <b>" + dalnevex.Main.coreVersion + "</b> (" + dalnevex.Main.coreUpdated + ")<br/><br/>"
                + "<font size='2'>(click para cerrar)</font></font></html>");
        label.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
        // Any click on the label disposes the dialog; closing the window frame works too.
        label.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                dispose();
            }
        });
        getContentPane().add(label);
        pack();
        // Resizing is turned off after pack, so the window keeps the size pack gave it.
        setResizable(false);
    }

    public static void showAboutBox(JFrame frame) {
        // The dialog is modal, so setVisible below blocks the caller until it is closed.
        Splash splash = new Splash(true);
        splash.setLocationRelativeTo(frame);
        splash.setVisible(true);
    }
}
