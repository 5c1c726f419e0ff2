/*
 * Starts the desktop application. It reads an advanced-mode flag and a device-model flag from the
 * first argument, then builds and shows the main window on the event thread. The model flag picks
 * both the product ID returned by `getPID` and the name shown in the title. `updateTitle` needs
 * `f`, so it works only after `startUI` has created the window.
 */
package Main;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.jvnet.substance.skin.SubstanceOfficeSilver2007LookAndFeel;

public class mainClass {
    
    public static boolean isAVIU28 = false;
    private static boolean advMode = false;

    static final short PID_CIO_144   = 801;
    static final short PID_AVIU_28   = 515;

    public static MainForm f;

    /**
     * For example, with the model flag set and `sincrod` false, the title ends in "AVIU 2.8 [NO
     * SINCRONIZADO]".
     */
    public static void updateTitle(boolean sincrod){
        String devSincronizado = " [NO SINCRONIZADO]";
        if(sincrod)
            devSincronizado=" [SINCRONIZADO]";
        String pbxName = "CIO 144";
        if(isAVIU28)
          pbxName = "AVIU 2.8";
        f.setTitle("NexoMSG Administrador de mensajes - "+pbxName+devSincronizado);
    }
    public static short getPID(){
    	short pid = PID_CIO_144;
    	if(isAVIU28)
    		pid  = PID_AVIU_28;
    	return pid;
    }

    public static boolean isInAdvancedMode(){
        return advMode;
    }

    public static void onCenter(MainForm f){
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        f.setLocation((ss.width-f.getWidth())/2,(ss.height-f.getHeight())/2);
    }

    /**
     * If the Substance look and feel fails, falls back to the platform's own; a second failure is
     * only printed, leaving the current look and feel in place.
     */
    public static void setLAF(){
        try{
            UIManager.setLookAndFeel(new SubstanceOfficeSilver2007LookAndFeel());
        }catch(Exception ex){
            System.out.println("#Error(setLAF):|"+ ex.getMessage()+"|");
            try{
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }catch(Exception ex2){
                System.out.println("#Error(setLAF):|"+ ex2.getMessage()+"|");
            }
        }

    }

    public static void main(String args[]) {
        //Proceso iniciar
        if(args.length > 0){
            if(args[0].contains("-advanced")){
                advMode = true;
                System.out.println("Args: " + args[0]);
            }
            else
                advMode = false;

            if(args[0].contains("aviu28"))
                isAVIU28 = true;
        }

        // Substance only accepts UI work on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() { public void run() { startUI(); } });
    }

    static void startUI() {
        try{
            setLAF();

            // These apply only to windows created afterwards, so they must come before the
            // `MainForm` is built.
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);

            f = new MainForm(advMode);
            f.setSize(800,560);
            f.setExtendedState(0);
            f.setTitle("NexoMSG");
            onCenter(f);
            f.setFocusableWindowState(true);
            f.toFront();
            f.setVisible(true);
            // Turning always-on-top on and then off raises the window above others without pinning
            // it there.
            f.setAlwaysOnTop(true);
            f.setAlwaysOnTop(false);
            f.setTitle("NexoMSG Administrador de mensajes");
            
            updateTitle(false);
            
            f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        }catch(Exception ex){
            System.out.println("#Error(mainClass):|"+ ex.getMessage()+"|");
            DeviceWebInterface.showErrorDialog(DeviceWebInterface.ERROR_PAT_GET_CONFIG,ex.getMessage());
        }
    }
}
