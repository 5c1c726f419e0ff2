/*
 * Start-up dispatcher: main sets the system look and feel, reads up to three arguments into public
 * static fields, and starts one front end chosen from them. argFilename, argOperation, licenseStr
 * and the mode flags are shared static state readable by any class. processData and the
 * serial-number branch overwrite that state before they open their frame. Every step runs inside
 * one try, so any failure prints a single line and ends main.
 */
package dalnevex;

import javax.swing.UIManager;

public class Main {

    // Core version
    
    public static boolean isSNumberManager = false;

    public static String coreVersion = "v2.2";
    public static String coreUpdated = "20120829";
    
    // begin object main
    public Main mainref = this;
    
    // Input/Output
    public static String argFilename = "";
    /**
     * Operation code from the second argument; set to -1 when there are no arguments at all.
     */
    public static int argOperation = 0;
    /**
     * Set only when a third argument parses to an integer above 0.
     */
    public static boolean isHID = false;
    public static boolean isConnected = false;
    
    // License
    public static boolean isLicenseManager = false;
    /**
     * Filled by processData before it builds its mainFrame.
     */
    public static String licenseStr = "";

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        System.out.println("_startup");

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            
            // Examples: licensemanager 99 opens ProductSNFrame, licensemanager alone opens
            // ClientEditor, and any other first word followed by a third argument of 1 selects the
            // HID branch.
            if(args.length > 0) {
                argFilename = args[0];
                if(argFilename.equals("licensemanager")) {
                    isLicenseManager = true;
                    System.out.println("_licensemanager_");
                }
                if(args.length > 1) {
                    // Integer.valueOf throws NumberFormatException on non-numeric text; the catch
                    // below turns it into one printed line and no window appears.
                    argOperation = Integer.valueOf(args[1]);
                }
                if(args.length > 2) {
                    if(Integer.valueOf(args[2]) > 0) {
                        isHID = true;
                    }
                }
            } else {
                argOperation = -1;
            }
            
            System.out.println("_usb_argFilename:|" + argFilename +
                    "|_argOperation:|" + argOperation + 
                    "|isHID:|" + String.valueOf(isHID) +
                    "|isConnected:|" + String.valueOf(isConnected) + "|");
            
            // The license manager flag is checked first, so it wins over the serial-number and HID
            // modes.
            if(isLicenseManager) {
                if(argOperation == 99) {
                    ProductSNFrame.main(null);
                } else {
                    ClientEditor.main(args);
                }
            } else if(isSNumberManager) {
                // main never sets isSNumberManager, so this branch runs only if it was already
                // true; it then fixes the file and operation 5 before opening ProductSNFrame.
                argFilename = "data/txfact.412";
                argOperation = 5;
                System.out.println("_setProductSN");
                ProductSNFrame.main(null);
            } else if(isHID) {
                System.out.println("_hid_mode");
                hid.Main.main(args);
                System.out.println("_hid_eom");
            } else {
                // Default USB mode: the frame is built but left hidden, and main returns right
                // after.
                mainFrame frame = new mainFrame();
                frame.setLocationRelativeTo(null);
                frame.setVisible(false);
                System.out.println("_usb_eom");
            }

        } catch (Exception e) {
            System.out.println("#e(_usb_Main):|" + e.getMessage() + "|");
        }
    }
    
    
    // Class methods section
    
    public static void processData(String license) {    
        System.out.println("_processData");
        // These statics are assigned before the mainFrame constructor runs, so during construction
        // they already hold operation 19 and the given license.
        argFilename = "data/txlnet.412";
        argOperation = 19;
        licenseStr = license;
        mainFrame frame = new mainFrame();
        frame.setLocationRelativeTo(null);
        frame.setVisible(false);
        System.out.println("_eopd");
    }
    
}
