/*
 * Entry point that reads up to four command-line arguments into shared static fields and then
 * takes one of three paths. Those paths are the license manager (ProductSNFrame or processData),
 * the serial-number setup, or a hidden mainFrame2 run. The statics are how values reach the
 * frames: each path assigns argFilename, argOperation or licenseStr before the frame is created.
 * Every failure, including a non-numeric argument, ends in the single catch that prints the
 * message.
 */
package hid;

public class Main {

    // System communication
    public static boolean isSNumberManager = false;

    //APL version
    public static String coreVersion = "v5.1";
    public static String coreUpdated = "20140401";

    public Main mainref = this;
    /**
     * Default used when no arguments are given; otherwise args[0] replaces it.
     */
    public static String argFilename = "rxdata.208";
    public static int argOperation = 0;

    public static boolean isLicenseManager = false;
    public static String licenseStr = "";

    //quiet mode
    public static int pre = 0;
    public static int msg = 0;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        System.out.println("_hid_startup");

        try {
            javax.swing.UIManager.setLookAndFeel(
                    javax.swing.UIManager.getSystemLookAndFeelClassName());

            // Argument positions are 0 for the file name or the word licensemanager, 1 for the
            // operation code, 2 for pre and 3 for msg; with no arguments the operation becomes -1.
            if (args.length > 0) {
                argFilename = args[0];
                if (argFilename.equals("licensemanager")) {
                    isLicenseManager = true;
                    System.out.println("_licensemanager_");
                }

                if (args.length > 1) {
                    // Integer.valueOf throws NumberFormatException for text such as "abc", which
                    // skips the rest of main and lands in the catch below.
                    argOperation = Integer.valueOf(args[1]);
                }

                if (args.length > 2) {
                    pre = Integer.valueOf(args[2]);
                }

                if (args.length > 3) {
                    msg = Integer.valueOf(args[3]);
                }

            } else {
                //set default operation to auto operate
                argOperation = -1;
            }

            System.out.println("_hid_argFilename:|" + argFilename + "|"
                    + "argOperation:|" + argOperation + "|"
                    + "isLM:" + isLicenseManager + "|"
                    + "licenseStr:" + licenseStr + "|");

            if (isLicenseManager == true) {
                // Operation 99 opens ProductSNFrame; any other code, including the default 0,
                // calls processData with the current licenseStr.
                if (argOperation == 99) {
                    ProductSNFrame.main(null);
                } else {
                    processData(licenseStr);
                }
            } else if (isSNumberManager) {

                argFilename = "data/txfact.tkx";
                argOperation = 5;
                System.out.println("_setProductSN");
                ProductSNFrame.main(null);


            } else {
                //quiet mode
                pre = 0;
                msg = 0;

                // pre and msg were reset to 0 just above, so values parsed from args[2] and
                // args[3] are not passed to the frame on this path.
                mainFrame2 frame = new mainFrame2(pre,msg);
                frame.setLocationRelativeTo(null);
                // The frame is centered but stays hidden; main then prints its end marker.
                frame.setVisible(false);

                System.out.println("_hid_eom");
            }
        } catch (Exception e) {
            System.out.println("#e(_hid_Main):|" + e.getMessage() + "|");
        }
    }

    /**
     * @param license the license string to process
     */
    public static void processData(String license) {

        System.out.println("_hid_processData");

        // The fixed file, operation 19 and the license are stored before mainFrame2 is built, so
        // any read of these statics during its construction sees them.
        argFilename = "data/txlnet.tkx";
        argOperation = 19;
        licenseStr = license;

        mainFrame2 frame = new mainFrame2(pre,msg);
        frame.setLocationRelativeTo(null);
        frame.setVisible(false);

        System.out.println("_hid_eopd");
    }
}
