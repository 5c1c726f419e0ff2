/*
 * Shows the log texts it is given in a read-only HTML dialog, one banner-headed block per non-null
 * slot, and lets the user close it or save the same report as an .html file. The constructor
 * builds the widgets, then fills the pane from `buildLog`. Saving calls `buildLog` again, so the
 * file gets a fresh timestamp rather than the one on screen.
 */
package Main;

import UI.Util;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ReportPanel extends JDialog {
    static final long serialVersionUID = -65521;
    
    private String[] logs;
    private String   numSerie;
    private String   fwVersion;
    private JButton  butCerrar;
    private JButton  butGuardar;
    private JScrollPane jScrollPane1;
    private JTextPane textLog;

    public ReportPanel(Frame parent, boolean modal, String[] _logs, String nserie, String fwversion) {
        super(parent, modal);
        logs        = _logs;
        numSerie    = nserie;
        fwVersion   = fwversion;
        // Must run before `setText`, because the pane only renders the string as HTML once its
        // content type is "text/html".
        initComponents();
        textLog.setText(buildLog());
        // Puts the caret back at the start, so the view opens at the first log rather than at the
        // end of the inserted text.
        textLog.setCaretPosition(0);
    }

    /**
     * Only newlines are changed, each to `<br>`; every other character, including `<` and `&`, is
     * copied as is. For example, "a\nb" becomes "a<br>b".
     */
    String text2html(String s){
        String ret="";

        for(int i=0; i < s.length(); i++){
           char c = s.charAt(i);
           switch(c){
               case '\n':
                   ret += "<br>";
                   break;
               default:
                   ret += c;
           }
        }
        return ret;
    }

    /**
     * Returns null when no array was given. Null entries are skipped, but each block keeps its
     * array index, so {null, "x"} gives one block titled "Log Slot 1". When every entry is null,
     * or the array is empty, a "no records" paragraph is added in place of the blocks.
     */
    String buildLog(){
        if(logs == null)
            return null;
        
        String s= "<html>";
        int num_logs = 0;
        for(int i=0 ; i<logs.length ; i++)
            if(logs[i] != null){
                num_logs++;
                s += "<p align=\"center\" style=\"background-color: #0099FF; width:100%;\">";
                s += "----- Log Slot " + i + " -----</p>";
                s += "<div style=\"background-color: #FFFFCC; padding-left:5px; width:100%;\">";
                s += text2html(logs[i]);
                s += "</div>";
            }
        if(num_logs == 0)
            s+= "<p><b>No hay registros de errores</b></p>";
        
        // The date is taken when the log is built, so each call stamps the current time.
        s+="<br><b>"+ new Date()+ "</b>";
        s+="<br>Nexo PRE-AT Versión <b>"+ fwVersion+ "</b>";
        s+="<br>Serie: <b>"+ numSerie+ "</b>";
        s+="</html>";

        return s;
    }

    /**
     * The `finally` closes both writers even when the write throws, and the exception still
     * reaches the caller, which shows it in an error dialog.
     */
    void saveLogToFile(String fileName) throws Exception{
        FileWriter fw = new FileWriter(fileName);
        BufferedWriter bw = new BufferedWriter(fw);
        try {
            bw.write(buildLog());
        } finally {
            bw.close();
            fw.close();
        }
    }

    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        textLog = new JTextPane();
        butCerrar = new JButton();
        butGuardar = new JButton();

        // Applies only to the window's own close control; the Cerrar button hides the dialog
        // instead.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Reporte de errores");

        textLog.setContentType("text/html");
        textLog.setEditable(false);
        jScrollPane1.setViewportView(textLog);

        butCerrar.setText("Cerrar");
        butCerrar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butCerrarActionPerformed(evt);
            }
        });

        butGuardar.setText("Guardar reporte en archivo");
        butGuardar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butGuardarActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 524, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(butCerrar)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 240, Short.MAX_VALUE)
                        .addComponent(butGuardar, GroupLayout.PREFERRED_SIZE, 195, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 277, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(butGuardar, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                    .addComponent(butCerrar, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        
        pack();
    }

    /**
     * Hides the dialog without disposing it, so it can be shown again with the same contents.
     */
    private void butCerrarActionPerformed(ActionEvent evt) {                                          
        setVisible(false);
    }                                         

    private void butGuardarActionPerformed(ActionEvent evt) {                                          
        int retval;
        String fileName;

        JFileChooser jfc = new JFileChooser();

        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        FileNameExtensionFilter filter = new FileNameExtensionFilter("Archivos HTML", "html");
        jfc.setFileFilter(filter);
        
        retval = jfc.showSaveDialog(null);
        if(retval != JFileChooser.APPROVE_OPTION)
            return;

        fileName = jfc.getSelectedFile().getAbsolutePath();

        // The check ignores case, so "report.HTML" is kept as it is, and "report" becomes
        // "report.html".
        if(!fileName.toLowerCase().endsWith(".html"))
            fileName += ".html";

        // Asks only when the target already exists; if the confirmation comes back false, the
        // method returns before anything is written.
        if(new File(fileName).exists())
            if(!Util.ConfirmWarningDialog("El archivo \"" + fileName + "\" ya existe, desea sobre escribirlo?", "El archivo ya existe"))
                return;

        // Success and failure are each reported in a modal message box, and the failure box
        // includes the exception's message.
        try{
            saveLogToFile(fileName);
            MsgInfo("El archivo se ha guardado correctamente.");
        } catch(Exception e){
            MsgErr("Error guardando archivo: "+e.getMessage());
        }
    }

    private void MsgErr(String err){
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void MsgInfo(String msg){
        JOptionPane.showMessageDialog(null, msg, "Información", JOptionPane.INFORMATION_MESSAGE);
    }
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Opens the dialog on the event thread with no logs, serial or version, and exits the JVM
        // when its window is closed.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                ReportPanel dialog = new ReportPanel(new JFrame(), true, null, null, null);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
