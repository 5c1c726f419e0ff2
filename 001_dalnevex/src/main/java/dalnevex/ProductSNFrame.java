/*
 * Window for programming a product serial number. The user types up to five digits, and the
 * Aceptar handler validates them, turns the number into a 14-byte packet with getDataStream, and
 * sends it as operation 5 through a new mainFrame. getDataStream uses convertBinToBCDArray and
 * binToArray to split the number into eight decimal digits, packs two digits per byte and appends
 * a 16-bit checksum. After a send returns, the field shows the next number, so consecutive units
 * can be programmed with repeated clicks.
 */
package dalnevex;

import javax.swing.JOptionPane;

public class ProductSNFrame extends javax.swing.JFrame {

    /**
     * Stored from the constructor; main passes null.
     */
    Main mainObj;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JTextField jTextField1;

    /**
     * Creates new form ProductSNFrame
     */
    public ProductSNFrame(Main mainobj) {

        mainObj = mainobj;

        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jTextField1 = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();

        // Closing this window ends the JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Nexo Número de Serie  v1.1");

        jButton1.setText("Aceptar");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jLabel1.setText("Número de serie:");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(73, 73, 73)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jTextField1, javax.swing.GroupLayout.PREFERRED_SIZE, 146, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton1))
                .addContainerGap(61, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(33, 33, 33)
                .addComponent(jLabel1)
                .addGap(26, 26, 26)
                .addComponent(jTextField1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(32, 32, 32)
                .addComponent(jButton1)
                .addContainerGap(64, Short.MAX_VALUE))
        );

        pack();
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {

        try {
            // validateInput has already shown its own dialog, so the handler just returns.
            if (!validateInput(jTextField1.getText())) {
                return;
            }
            // Text such as 12a4 passes the length check but throws NumberFormatException here,
            // which the catch reports together with its message.
            int prod_sn = Integer.valueOf(jTextField1.getText());
            byte[] data = getDataStream(prod_sn);
            invokeService(prod_sn, data);

            // Runs only if invokeService returned without throwing; e.g. after sending 12345 the
            // field shows 12346.
            int next_sn = prod_sn + 1;
            jTextField1.setText(String.valueOf(next_sn));
        } catch (Exception ex) {
            String msg = "Dato no válido\n" + ex.getMessage();
            JOptionPane.showMessageDialog(ProductSNFrame.this, msg,
                    "Módulo de comunicación USB", JOptionPane.ERROR_MESSAGE);
        }
    }

    private boolean validateInput(String in) {
        boolean valid = false;
        // At most five characters keeps the value at or below 99999, well inside the eight digits
        // getDataStream encodes; a leading minus is refused, as those digits carry no sign. This
        // check does not test for digits.
        if ((in.isEmpty() == false) && (in.length() <= 5) && !in.startsWith("-")) {
            valid = true;
        } else {
            String msg = "Número de serie no válido";
            JOptionPane.showMessageDialog(ProductSNFrame.this, msg,
                    "Módulo de comunicación USB", JOptionPane.ERROR_MESSAGE);
        }
        return valid;
    }

    private void invokeService(int prod_sn, byte[] data) {
        // A new mainFrame(true) is built for every send; txInfoAction's return value is only
        // printed, never checked.
        mainFrame services = new mainFrame(true);
        int retV = services.txInfoAction(5, data, prod_sn);
        System.out.println("_eois:|" + retV + "|");
    }

    /**
     * Writes the eight decimal digits of bin into out as characters, most significant first, with
     * a 0 terminator at out[8], and returns that same array.
     */
    private char[] binToArray(int bin, char[] out) {

        int num = bin;
        int[] d = new int[9];
        int res = 0;

        // Each step takes one digit by division and keeps the remainder for the next, e.g. 12345
        // gives 0,0,0,1,2,3,4,5.
        d[0] = num / 10000000; // d7
        res = num % 10000000;
        d[1] = res / 1000000; // d6
        res = num % 1000000;
        d[2] = res / 100000;  // d5
        res = res % 100000;
        d[3] = res / 10000;   // d4
        res = res % 10000;
        d[4] = res / 1000;    // d3
        res = res % 1000;
        d[5] = res / 100;     // d2
        res = res % 100;
        d[6] = res / 10;      // d1
        d[7] = res % 10;      // d0

        // Adding 48, the code of the character 0, turns each digit into its character, so 12345
        // reads 00012345.
        out[0] = (char) (d[0] + 48);
        out[1] = (char) (d[1] + 48);
        out[2] = (char) (d[2] + 48);
        out[3] = (char) (d[3] + 48);
        out[4] = (char) (d[4] + 48);
        out[5] = (char) (d[5] + 48);
        out[6] = (char) (d[6] + 48);
        out[7] = (char) (d[7] + 48);
        out[8] = 0;

        return out;
    }

    /**
     * Returns the numeric digits 0 to 9, most significant first, with d[8] left at 0.
     */
    private char[] convertBinToBCDArray(int bin) {

        int bcd = 0;
        int i = 0;
        char[] t = new char[9];
        char[] d = new char[9];

        binToArray(bin, t);

        for (i = 0; i < 8; i++) {
            // Subtracting 48 undoes the character offset that binToArray added.
            d[i] = (char) (t[i] - 48);
            bcd += (d[i] << (4 * (7 - i)));
        }

        return d;
    }

    /**
     * Builds the packet: bytes 0 to 7 are fixed, bytes 8 to 11 hold the serial as packed BCD, and
     * bytes 12 and 13 hold the checksum, high byte first.
     */
    private byte[] getDataStream(int prod_sn) {

        byte[] data = new byte[14];
        int i = 0;
        int data_hi = 0;
        int data_lo = 0;
        int data_sum = 0;
        int chk_sum = 0;

        char[] bcda_sn = new char[9];
        byte[] byte_sn = new byte[4];

        bcda_sn = convertBinToBCDArray(prod_sn);

        // Two digits per byte with the first in the high nibble, so 12345 (digits 00012345)
        // becomes 0x00 0x01 0x23 0x45; a shifted 9 gives 0x90, whose byte cast is negative, but
        // adding the low digit and casting again still yields the right bit pattern.
        byte_sn[0] = (byte) (((byte) (bcda_sn[0] << 4) + (byte) bcda_sn[1]));
        byte_sn[1] = (byte) (((byte) (bcda_sn[2] << 4) + (byte) bcda_sn[3]));
        byte_sn[2] = (byte) (((byte) (bcda_sn[4] << 4) + (byte) bcda_sn[5]));
        byte_sn[3] = (byte) (((byte) (bcda_sn[6] << 4) + (byte) bcda_sn[7]));

        System.out.printf("_prod_sn:|%d|%02X|%02X|%02X|%02X|\n",
                prod_sn,
                byte_sn[0], byte_sn[1], byte_sn[2], byte_sn[3]);

        data[0] = 0x34;
        data[1] = 0x31;
        data[2] = 0x32;
        data[3] = 0x2D;
        data[4] = (byte) 0xAA;
        data[5] = 0x55;
        data[6] = 0x2A;
        data[7] = (byte) 0xA0;
        data[8] = byte_sn[0];
        data[9] = byte_sn[1];
        data[10] = byte_sn[2];
        data[11] = byte_sn[3];
        // Left at zero here; they lie outside the summed range and receive the checksum
        // afterwards.
        data[12] = 0;
        data[13] = 0;

        // Sums bytes 0 to 11 as six big-endian 16-bit words; the serial 12345, for instance,
        // contributes the words 0x0001 and 0x2345.
        for (int j = 0; j < 6; j++) {
            // The mask removes the sign extension of a negative byte: 0xAA is -86, shifting gives
            // 0xFFFFAA00, and masking leaves 0xAA00.
            data_hi = ((data[2 * j] << 8) & 0xFFFF);
            // Masking keeps a byte like 0xAA at 170 instead of -86.
            data_lo = (data[2 * j + 1] & 0xFF);
            data_sum += data_hi + data_lo;
        }

        // Only the low 16 bits are kept, so carries past bit 15 are dropped before the split into
        // two bytes.
        chk_sum = (data_sum & 0xFFFF);
        data[12] = (byte) ((chk_sum >> 8) & 0xFF);
        data[13] = (byte) (chk_sum & 0xFF);

        System.out.print("_data:|");
        for (i = 0; i < 14; i++) {
            System.out.printf("%02X|", data[i]);
        }
        System.out.printf("\n_chk_sum:|%X|\n", chk_sum);

        return data;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        /* Set the Nimbus look and feel */

        try {
            // Uses Nimbus when it is installed and otherwise keeps the current look and feel; any
            // failure is only logged and start-up continues.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }                     
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(ProductSNFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(ProductSNFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(ProductSNFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ProductSNFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        
        /* Create and display the form */

        java.awt.EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Built on the event dispatch thread with no Main object.
                ProductSNFrame frame = new ProductSNFrame(null);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }

   
}
