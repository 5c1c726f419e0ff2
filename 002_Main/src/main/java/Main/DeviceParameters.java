/*
 * Builds a dialog with no owner, modal or not as asked, holding a two-column table of eight fixed
 * setting rows followed by one row per port. Every value is read once in the constructor from
 * mainClass, USBConn and Device's static state. The constructor declares Exception, so an
 * exception raised while reading these values reaches the caller and no dialog is built.
 */
package Main;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import dalnevex.USBConn;

/**
 * Read-only dialog with the configuration parameters of the program: PBX model, USB port,
 * preattendant mode, folders from NexoMSG.config and the enable state of each preattendant as
 * held in Device's configuration cache.
 */
public class DeviceParameters extends JDialog {
    static final long serialVersionUID = -65518;

    public DeviceParameters(boolean modal) throws Exception {
        super((Frame)null, "Parámetros de configuración", modal);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        String pbxName = "NEXO CIO 144";
        if(mainClass.isAVIU28) pbxName = "NEXO AVIU 2.8";
        String modo = "Normal";
        // preatMode true keeps Normal and false gives MultiEmpresa.
        if(!Device.preatMode) modo = "MultiEmpresa";

        // There are eight fixed rows, then one per port; if MAX_PORTS were 4 the table would have
        // 12 rows, with port i on row 8+i.
        Object[][] data = new Object[8+Device.MAX_PORTS][];
        data[0] = new Object[]{"Central", pbxName};
        data[1] = new Object[]{"Puerto de comunicación", USBConn.getDescription()};
        data[2] = new Object[]{"ID de producto USB", String.format("0x%04X", mainClass.getPID())};
        data[3] = new Object[]{"Modo de preatención", modo};
        // This shows the sum of the primary and secondary message counts, not either one alone.
        data[4] = new Object[]{"Mensajes por preatendedor", String.valueOf(Device.PAT_NUM_MSG_PRI + Device.PAT_NUM_MSG_SEC)};
        data[5] = new Object[]{"Carpeta de mensajes", Device.getLoadFolderDefault()};
        data[6] = new Object[]{"Carpeta de respaldo", Device.getBackFolderDefault()};
        data[7] = new Object[]{"Archivo de configuración", Device.configFileName};
        for(int i=0; i<Device.MAX_PORTS; i++){
            String hab = "Deshabilitado";
            // Any nonzero PATenable counts as enabled.
            if(Device.PATGetConfig(i).PATenable != 0) hab = "Habilitado";
            data[8+i] = new Object[]{"Preatendedor "+(i+1), hab};
        }

        JTable table = new JTable(data, new Object[]{"Parámetro", "Valor"}){
            static final long serialVersionUID = -65517;
            // Every cell refuses editing, while rows can still be selected.
            public boolean isCellEditable(int row, int col){ return false; }
        };

        JButton butCerrar = new JButton("Cerrar");
        butCerrar.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(butCerrar);

        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // A fixed size is used instead of pack, so longer tables scroll inside the pane.
        setSize(450, 320);
    }
}
