/*
 * Modal dialog owned by the given frame, with a two-row information grid above a right-aligned
 * button row and its size set by pack. The port and PBX texts are read once, when the dialog is
 * built, so a later change in mainClass or USBConn shows only in a newly built dialog.
 */
package Main;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import dalnevex.UICore;
import dalnevex.USBConn;

/**
 * "Puerto" dialog: shows the communication port and the PBX model, and tests the link with the
 * device through Device.usbInterface(op -1), whose mainFrame.usbPing shows the OK / falla result.
 */
public class ConfigPanel extends JDialog {
    static final long serialVersionUID = -65519;

    public ConfigPanel(JFrame parent) {
        super(parent, "Puerto", true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // The CIO 144 name is the default, and only mainClass.isAVIU28 switches it.
        String pbxName = "NEXO CIO 144";
        if(mainClass.isAVIU28) pbxName = "NEXO AVIU 2.8";

        JPanel info = new JPanel(new GridLayout(2, 1, 0, 5));
        info.setBorder(BorderFactory.createEmptyBorder(10, 15, 5, 15));
        // %04X pads the product ID to four uppercase hex digits, so an ID of 0x326 is shown as
        // 0x0326.
        info.add(new JLabel("Puerto de comunicación: "+USBConn.getDescription()+
                String.format(" (ID de producto 0x%04X)", mainClass.getPID())));
        info.add(new JLabel("Central: "+pbxName));

        JButton butTest = new JButton("Test de comunicación");
        butTest.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                System.out.println("_config_usbtest");
                try{
                    // It is called with an empty file name and operation -1, and any exception it
                    // throws is shown in an error dialog while this dialog stays open.
                    Device.usbInterface("", -1, 0, 0);
                }catch(Exception ex){
                    UICore.MsgErr(UICore.INFO_USBMODE_CHECK_FAILED+ex.getMessage());
                }
            }
        });
        JButton butCerrar = new JButton("Cerrar");
        butCerrar.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // This closes the dialog the same way as the window frame does under
                // DISPOSE_ON_CLOSE.
                dispose();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(butTest);
        buttons.add(butCerrar);

        getContentPane().add(info, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }
}
