/*
 * Runs a software update as a small dialog with a cancel button, a status label and an animated
 * icon. The constructor builds the UI, creates the WebUpdate helper and starts a SwingWorker. The
 * worker fetches the upgrade info and stops if the version is not newer. Otherwise it asks the
 * user to confirm, downloads to update.zip, decompresses it and restarts the application. The
 * cancel button and closing the window both cancel the worker with interruption, and every exit
 * path disposes the dialog.
 */
package webupdate;

import app.App;

import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Diálogo principal del sistema de actualización web. Muestra progreso
 * (descarga/descompresión),
 * pregunta al usuario antes de actualizar y gestiona el ciclo de la tarea en
 * segundo plano.
 */
public class WebUpdateDialog extends JDialog { // NOPMD

    /**
     * Set by the worker once the server answers, and read again for the version text and the
     * download.
     */
    UpdateInfo updateInfo = null;
    /**
     * Lets the worker and the anonymous Runnables refer to the dialog itself.
     */
    WebUpdateDialog dlg = this;
    WebUpdate webUpdate;

    /**
     * Returns true only when the user picks the first option, "OK", at index 0. "Cancelar" or
     * closing the box gives a different index, so the result is false.
     */
    public static boolean ConfirmQuestionDialog(String question,
            String title) {
        Object[] options = { "OK", "Cancelar" };
        // A one-element array carries the choice out of the anonymous Runnable, because a captured
        // local variable cannot be reassigned inside it.
        final int[] n = new int[1];
        UI.Util.enEDT(new Runnable() { public void run() {
        n[0] = JOptionPane.showOptionDialog(null, question, title, // NOPMD
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        } });
        return n[0] == 0;
    }

    /** Tarea en segundo plano que ejecuta la descarga y actualización. */
    class WorkerConn extends SwingWorker<String, Void> {

        @Override
        protected String doInBackground() throws Exception {
            // Each branch that ends the update disposes the dialog before returning, so the window
            // never stays open after the task finishes.
            try {
                updateInfo = webUpdate.getUpgVersion();
                // The user may cancel while the version check is running. Returning here skips the
                // confirmation question.
                if (isCancelled()) {
                    return "CANCELADO";
                }
                dlg.lblInfo.setText("Esperando confirmación");
                if (!webUpdate.isNewerVersion(updateInfo)) {
                    MsgInfo("No hay actualizaciones disponibles.\nYa se encuentra utilizando la última versión.");
                    dlg.dispose();
                    return "OK";
                }

                // confirmación del usuario
                if (!ConfirmQuestionDialog(
                        "Se encuentra disponible una nueva versión\n" + "de este software (v" + updateInfo.versionStr // NOPMD
                                + ").\n\nDesea actualizar ahora?\n\n",
                        "Nueva versión disponible")) {
                    dlg.dispose();
                    return "OK";
                }

                // descarga
                webUpdate.downloadUpg(updateInfo, "update.zip", dlg.lblInfo);
                // A cancel during the download ends the task before the partial update.zip is
                // decompressed.
                if (isCancelled()) {
                    return "CANCELADO";
                }

                // y descomprime el archivo descargado
                webUpdate.decompressUpdate("update.zip", dlg.lblInfo);
                dlg.lblInfo.setText("Descarga terminada");
                MsgInfo("<html><b>Actualización completada.</b><br>" + "<br>La aplicación se reiniciará.<br><br></html>");

                // If the restart fails, the process exits anyway, so the old code does not keep
                // running over updated files.
                if (!webUpdate.restartApplication()) {
                    MsgErr("No se pudo reiniciar la aplicación.\nDeberá hacerlo manualmente.\n");
                    System.exit(0);
                }
                dlg.dispose();
            } catch (Exception ex) {
                // cancel(true) interrupts the worker thread, which can make a blocking call throw.
                // Checking the flag first keeps a user cancel from being reported as an error.
                if (isCancelled()) {
                    return "CANCELADO";
                }
                dlg.lblInfo.setText("Error");
                MsgErr("Error procesando datos.\n\n" + ex.getMessage() + "\n\n");
                dlg.dispose();
            }
            return "OK";
        }

        @Override
        public void done() {
        }
    }

    /**
     * Field initializers run before the constructor body, so the worker already exists when
     * execute() is called there.
     */
    WorkerConn worker = new WorkerConn(); // NOPMD

    public WebUpdateDialog(Frame parent, boolean modal, AppUpdate au) {
        super(parent, modal);
        initComponents();
        // webUpdate must be assigned before execute(), because doInBackground reads it as soon as
        // the worker starts.
        webUpdate = new WebUpdate(au);
        worker.execute();
    }

    private void MsgErr(String s) {
        UI.Util.enEDT(new Runnable() { public void run() {
        JOptionPane.showMessageDialog(dlg, s, "Error", JOptionPane.ERROR_MESSAGE);
        } });
    }

    void MsgInfo(String msg) {
        UI.Util.enEDT(new Runnable() { public void run() {
        JOptionPane.showMessageDialog(dlg, msg, "Información", JOptionPane.INFORMATION_MESSAGE);
        } });
    }

    private void initComponents() {

        butCancel = new JButton();
        lblInfo = new JLabel();
        lblProg = new JLabel();

        // Disposing on close still fires windowClosing first, which cancels the worker.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Actualización de software");
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }

            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        butCancel.setText("Cancelar");
        butCancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butCancelActionPerformed(evt);
            }
        });

        // Font style 1 is bold.
        lblInfo.setFont(new java.awt.Font("Tahoma", 1, 11));
        lblInfo.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblInfo.setText("Buscando actualización...");

        // The resource must be on the classpath. Otherwise getResource returns null and the
        // ImageIcon constructor fails.
        lblProg.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/prog.gif")));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(81, 81, 81)
                                                .addComponent(butCancel)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addGroup(layout.createSequentialGroup()
                                                .addContainerGap()
                                                .addComponent(lblInfo, GroupLayout.DEFAULT_SIZE, 216,
                                                        Short.MAX_VALUE)))
                                .addContainerGap())
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(lblProg)
                                .addGap(18, 18, 18)));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(lblInfo)
                                .addGap(11, 11, 11)
                                .addComponent(lblProg)
                                .addGap(18, 18, 18)
                                .addComponent(butCancel)
                                .addContainerGap()));
        pack();
    }

    private void butCancelActionPerformed(java.awt.event.ActionEvent evt) {
        // The worker is cancelled before the dialog is disposed, so that the background task sees
        // the cancel flag.
        worker.cancel(true);
        dispose();
    }

    private void formWindowClosed(java.awt.event.WindowEvent evt) {
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        worker.cancel(true);
    }

    /**
     * Standalone launcher: it opens the dialog with a throwaway frame and ends the JVM when the
     * dialog closes.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                WebUpdateDialog dialog = new WebUpdateDialog(new javax.swing.JFrame(), true, new App());
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosed(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    private JButton butCancel;
    private JLabel lblInfo;
    private JLabel lblProg;
}
