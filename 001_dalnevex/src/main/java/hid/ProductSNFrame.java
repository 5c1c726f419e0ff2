/*
 * Swing window where an operator types a serial number of up to five digits and sends it to the
 * device. On Aceptar the text is validated and parsed, turned into eight decimal digits, packed
 * two per byte as BCD and framed into a 14-byte block with a 16-bit checksum. The block goes to
 * mainFrame2.txInfoAction with service code 5; only a result of 0 counts as success, and then the
 * field is advanced to the next number so consecutive units can be programmed quickly. Failures
 * show an error dialog and keep the entered number.
 */
package hid;

import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class ProductSNFrame extends javax.swing.JFrame {

    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JTextField jTextField1;

    public ProductSNFrame() {
        initComponents();
    }

    private void initComponents() {

        jTextField1 = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();

        // Closing this window ends the whole JVM, not just the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("NexoPRE SLX/AVIU N\u00famero de Serie  v1.1");
        // The window does not grab focus when it is shown.
        setAutoRequestFocus(false);

        jButton1.setText("Aceptar");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jLabel1.setText("N\u00famero de serie:");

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
                .addContainerGap(184, Short.MAX_VALUE))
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
            // validateInput shows its own dialog, so a rejection here just returns.
            if (validateInput(jTextField1.getText()) == false)
                return;
            
            // Non-numeric text such as "12a" throws NumberFormatException, which the catch below
            // reports with the parser's message.
            int prod_sn = Integer.valueOf(jTextField1.getText());
            byte[] data = getDataStream(prod_sn);
            boolean valid = invokeService(prod_sn, data);
            if (valid) {
                // Example: after 12345 succeeds the field shows 12346; after 99999 it shows
                // 100000, which the five-character check rejects on the next press.
                int next_sn = prod_sn + 1;
                jTextField1.setText(String.valueOf(next_sn));
            }
        } catch (Exception ex) {
            // Any exception from parsing, packing or the service call lands here, and the field
            // keeps its text.
            String msg = "Dato no válido\n" + ex.getMessage();
            JOptionPane.showMessageDialog(this, msg, "Módulo de comunicación USB", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Accepts 1 to 5 characters without a leading minus (the BCD digits carry no sign). Content is
     * not checked otherwise; parsing in the caller rejects non-numbers.
     */
    private boolean validateInput(String in) {
        boolean valid = false;
        if (!(in.isEmpty()) && (in.length() <= 5) && !in.startsWith("-")) {
            valid = true;
        } else {
            String msg = "Número de serie no válido";
            JOptionPane.showMessageDialog(this, msg, "Módulo de comunicación USB", JOptionPane.ERROR_MESSAGE);
        }
        return valid;
    }
    
    private boolean invokeService(int prod_sn, byte[] data) {
        boolean ret = false;
        // A new mainFrame2 is built with true for every press; nothing is kept between presses.
        mainFrame2 services = new mainFrame2(true);
        // 5: service code for Serial Number programming 
        int retV = services.txInfoAction(5, data, prod_sn); // 0: OK
        System.out.println("_eois:|" + retV + "|");
        if (retV == 0)
            ret = true;
        return ret;
    }

    /**
     * Splits bin into eight decimal digits as ASCII characters, most significant first, with a NUL
     * terminator at index 8. Example: 12345 gives "00012345". Values of 100000000 or more would
     * not fit the eight places; the caller's five-character check keeps input at most 99999.
     */
    private char[] binToArray(int bin, char[] out) {
        int num = bin;
        int[] d = new int[9];
        d[0] = num / 10000000;
        int res = num % 10000000;
        d[1] = res / 1000000;
        // num % 1000000 equals res % 1000000 here, so the digit chain stays correct.
        res = (num % 1000000);
        d[2] = res / 100000;
        res = (res % 100000);
        d[3] = res / 10000;
        res = (res % 10000);
        d[4] = res / 1000;
        res = (res % 1000);
        d[5] = res / 100;
        res = (res % 100);
        d[6] = res / 10;
        res = (res % 10);
        d[7] = res;
        // Adding 48 turns each digit 0..9 into its ASCII character '0'..'9'.
        out[0] = (char) (d[0] + 48);
        out[1] = (char) (d[1] + 48);
        out[2] = (char) (d[2] + 48);
        out[3] = (char) (d[3] + 48);
        out[4] = (char) (d[4] + 48);
        out[5] = (char) (d[5] + 48);
        out[6] = (char) (d[6] + 48);
        out[7] = (char) (d[7] + 48);
        out[8] = '\0';
        return out;
    }

    private char[] convertBinToBCDArray(int bin) {
        int bcd = 0;
        int i = 0;
        char[] digitChars = new char[9];
        char[] digits = new char[9];
        // digitChars receives ASCII digits; subtracting 48 below brings them back to values 0..9.
        binToArray(bin, digitChars); // 32-bit, digits ASCII
        for (i = 0; i < 8; i++) {
            digits[i] = (char) (digitChars[i] - 48);
            bcd += (digits[i] << (4 * (7 - i))); // bcd: stored in 32-bit, digits binary
        }
        // The returned array holds digit values, not characters: 12345 gives {0,0,0,1,2,3,4,5} and
        // index 8 stays 0.
        return digits;
    }

    private byte[] getDataStream(int prod_sn) {
        byte[] data = new byte[14];
        int data_hi = 0;
        int data_lo = 0;
        int data_sum = 0;
        int chk_sum = 0;

        char[] bcda_sn = new char[9];
        byte[] byte_sn = new byte[4];

        // Empaquetar dos digitos BCD por byte
        bcda_sn = convertBinToBCDArray(prod_sn);
        // Each byte holds two digits, high nibble first: for 12345 byte_sn becomes 00 01 23 45.
        byte_sn[0] = (byte) (((byte) (bcda_sn[0] << 4)) + (byte) (bcda_sn[1]));
        byte_sn[1] = (byte) (((byte) (bcda_sn[2] << 4)) + (byte) (bcda_sn[3]));
        byte_sn[2] = (byte) (((byte) (bcda_sn[4] << 4)) + (byte) (bcda_sn[5]));
        byte_sn[3] = (byte) (((byte) (bcda_sn[6] << 4)) + (byte) (bcda_sn[7]));

        System.out.printf("_prod_sn:|%d|%02X|%02X|%02X|%02X|\n", prod_sn, byte_sn[0], byte_sn[1], byte_sn[2], byte_sn[3]);

        data[0] = 'P'; // PRX-
        data[1] = 'R';
        data[2] = 'X';
        data[3] = '-';

        data[4] = (byte) 0xAA;  // Secuencia de 4 bytes (AA55 / 2AA0)
        data[5] = (byte) 0x55;
        data[6] = (byte) 0x2A;
        data[7] = (byte) 0xA0;

        data[8] = byte_sn[0];   // Número de serie de 4 bytes en BCD
        data[9] = byte_sn[1];
        data[10] = byte_sn[2];
        data[11] = byte_sn[3];

        data[12] = 0; // Suma de control: de primer byte (PRX-) a último byte de número de serie
        data[13] = 0;

        // The checksum adds six big-endian 16-bit words over bytes 0..11 and keeps the low 16
        // bits. For 12345 the words are 5052, 582D, AA55, 2AA0, 0001 and 2345, summing to 1A0BA,
        // so data[12] is A0 and data[13] is BA.
        for (int j = 0; j < 6; j++) {
            // A byte such as 0xAA is negative in Java and sign-extends; the 0xFFFF mask drops the
            // extra high bits so only 0xAA00 is added.
            data_hi = (data[2 * j] << 8) & 0xFFFF;
            // Masking with 0xFF keeps a negative byte like 0xA0 from adding a negative int to the
            // sum.
            data_lo = (data[2 * j + 1] & 0xFF);
            data_sum += data_hi + data_lo;
        }
        // Overflow past 16 bits is discarded, so the checksum is the sum modulo 65536.
        chk_sum = data_sum & 0xFFFF;
        data[12] = (byte) ((chk_sum >> 8) & 0xFF);
        data[13] = (byte) (chk_sum & 0xFF);

        System.out.print("_data:|");
        for (int i = 0; i < 14; i++) {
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
            // Nimbus is used only when installed; otherwise the default look and feel stays, and
            // any failure while switching is just logged.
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
            public void run() {
                // The frame is built and shown on the event dispatch thread, centered on the
                // screen by setLocationRelativeTo(null).
                ProductSNFrame frame = new ProductSNFrame();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }

}
