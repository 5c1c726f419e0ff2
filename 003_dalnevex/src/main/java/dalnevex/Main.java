/*
 * Launcher that parses up to four arguments into static fields and routes to one of four paths.
 * The license manager gets ProductSNFrame or ClientEditor, serial-number setup gets
 * ProductSNFrame, HID mode goes to the hid launcher, and otherwise a hidden mainFrame is built.
 * processData is a second entry for a license string: it stores a fixed file, operation 19 and the
 * license before building mainFrame. Any exception, including a bad numeric argument, is caught
 * and printed once.
 */
package dalnevex;

import javax.swing.UIManager;

public class Main {

    // System communication

    public static boolean isSNumberManager = false;

    //APL version
    public static String coreVersion = "v5.3";
    public static String coreUpdated = "20181203";

    public Main mainref = this;
    public static String argFilename = "";
    public static int argOperation = 0;

    public static boolean isHID = false;
    public static boolean isConnected = false;

    public static boolean isLicenseManager = false;
    public static String licenseStr = "";

    //quiet mode
    public static int pre = 0;
    public static int msg = 0;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        System.out.println("_usb_startup");

        try {

            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());

           // Positions are 0 for the file name or licensemanager, 1 for the operation code, 2 for
           // the HID switch and 3 for msg. For the switch, any value above 0 (e.g. 1) sets isHID,
           // while 0 or a negative value leaves it false.
           if (args.length > 0) {
                argFilename = args[0];

                if(argFilename.equals("licensemanager")){
                    isLicenseManager = true;
                    System.out.println("_usb_licensemanager_");
                }

                if (args.length > 1) {
                    argOperation = Integer.valueOf(args[1]);
                }

                if (args.length > 2) {
                    if(Integer.valueOf(args[2]) > 0) {
                        isHID = true;
                    }
                }

                if (args.length > 3) {
                    msg = Integer.valueOf(args[3]);
                }

            } else {
                //set default operation to auto operate
                argOperation = -1;
            }

            System.out.println("_usb_argFilename:|"+argFilename+"|_argOperation:|"+argOperation+"|"+"isHID:|"+String.valueOf(isHID)+"|"+"isConnected:|"+ String.valueOf(isConnected)+"|");

            if(isLicenseManager == true){
                if(argOperation == 99){
                    ProductSNFrame.main(null);
                }else{
                    // Operations other than 99 open the ClientEditor window, which is passed the
                    // same args.
                    ClientEditor.main(args);
                }
            }else if (isSNumberManager == true){

                argFilename = "data/txfact.tkx";
                argOperation = 5;
                System.out.println("_setProductSN");
                ProductSNFrame.main(null);

            } else {

                if(isHID == true){
                    System.out.println("_hid_mode");
                    // The same argument array is forwarded, so hid.Main parses the positions
                    // again: args[0] as its file name, args[1] as its operation and args[2] as its
                    // pre value.
                    hid.Main.main(args);
                }else{
                    // Built centered and hidden, the same way hid.Main builds mainFrame2.
                    mainFrame frame = new mainFrame(argFilename, argOperation, pre, msg, null);
                    frame.setLocationRelativeTo(null);
                    frame.setVisible(false);
                }

                // Printed after either branch, so in HID mode it follows the end marker printed by
                // hid.Main.
                System.out.println("_usb_eom");
            }
        } catch (Exception e) {
            System.out.println("#e(_usb_Main):|" + e.getMessage() + "|");
        }
    }

    /**
     * @param license the license string to process
     */
    public static void processData(String license) {

        System.out.println("_usb_processData");

        argFilename = "data/txlnet.tkx";
        argOperation = 19;
        licenseStr = license;

        try {
            mainFrame frame = new mainFrame(argFilename, argOperation, pre, msg, null);
            frame.setLocationRelativeTo(null);
            frame.setVisible(false);
        } catch (Exception e) {
            System.out.println("#e(_usb_processData):|" + e.getMessage() + "|");
        }

        System.out.println("_usb_eopd");        
    }
}
