/*
 * A modal dialog for picking the preattention mode, NORMAL at index 0 or MULTIEMPRESA at index 1.
 * The caller passes the current mode, and the constructor turns true into index 0 and false into
 * index 1. OK sets userSaidOk and rereads preatMode from the combo box. Cancel keeps the mode set
 * at construction. Both buttons only hide the dialog, so a modal setVisible(true) returns and the
 * caller then reads the two public fields.
 */
package PA;

import javax.swing.JDialog;

public class PAMode extends JDialog
{
    static final long serialVersionUID = -65526;

    /**
     * Only OK sets this to true. Cancel and closing the window both leave it false, so a caller
     * sees a dismissal as a cancel.
     */
    public boolean userSaidOk = false;
    /**
     * True means index 0 (NORMAL). It is written at construction and on OK, never while the user
     * changes the combo, because the combo box has no listener.
     */
    public boolean preatMode = false;

    public PAMode(java.awt.Frame parent, boolean modal, boolean p_mode)
    {
        super(parent, modal);
        // This must run before setComboBoxIndex, since comboModo does not exist until
        // initComponents creates it.
        initComponents();
        preatMode = p_mode;
        if (p_mode) setComboBoxIndex(0);
        else setComboBoxIndex(1);
    }

    private void setComboBoxIndex(int idx)
    {
        comboModo.setSelectedIndex(idx);
        // Reads the selection back instead of using idx, so preatMode matches what the combo box
        // shows; for example, idx 1 gives MULTIEMPRESA and false.
        if (getComboBoxIndex() == 0) preatMode = true;
        else preatMode = false;
    }

    public int getComboBoxIndex() { return (comboModo.getSelectedIndex()); }

    private void initComponents() {

        butOK2 = new javax.swing.JButton();
        butCancelar = new javax.swing.JButton();
        comboModo = new javax.swing.JComboBox();
        jLabel3 = new javax.swing.JLabel();

        // Closing from the title bar disposes the dialog without touching userSaidOk, so it stays
        // false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        setTitle("Modo de preatención");
        setResizable(false);

        butOK2.setText("OK");
        butOK2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butOK2ActionPerformed(evt);
            }
        });

        butCancelar.setText("Cancelar");
        butCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butCancelarActionPerformed(evt);
            }
        });

        // The order of these entries sets the mapping used everywhere: index 0 is NORMAL, so
        // preatMode is true.
        comboModo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "NORMAL", "MULTIEMPRESA" }));

        jLabel3.setText("Modo de preatención");
        jLabel3.setToolTipText("");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel3, javax.swing.GroupLayout.DEFAULT_SIZE, 132, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(comboModo, javax.swing.GroupLayout.PREFERRED_SIZE, 117, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(butOK2, javax.swing.GroupLayout.PREFERRED_SIZE, 92, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(butCancelar, javax.swing.GroupLayout.PREFERRED_SIZE, 92, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(21, 21, 21))
            );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(comboModo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 35, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(butOK2)
                    .addComponent(butCancelar))
                .addContainerGap())
                );
        pack();
    }

    private void butOK2ActionPerformed(java.awt.event.ActionEvent evt) {
        userSaidOk = true;
        // Recomputed from the current selection, so a change made in the combo box only reaches
        // preatMode through OK.
        if (getComboBoxIndex() == 0) preatMode = true;
        else preatMode = false;
        // Hides rather than disposes, so a modal show returns and the fields stay readable; the
        // same dialog can be shown again.
        setVisible(false);
    }

    private void butCancelarActionPerformed(java.awt.event.ActionEvent evt) {
        userSaidOk = false;
        setVisible(false);
    }

    public static void main(String args[]) {
        /*
         * Create and display the dialog
         */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // False maps to index 1, so this launcher opens with MULTIEMPRESA selected.
                boolean p_mode = false;
                PAMode dialog = new PAMode(new javax.swing.JFrame(), true, p_mode);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Only closing the window ends the process; OK and Cancel just hide the
                        // dialog.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    private javax.swing.JButton butCancelar;
    private javax.swing.JButton butOK2;
    private javax.swing.JComboBox comboModo;
    private javax.swing.JLabel jLabel3;
}
