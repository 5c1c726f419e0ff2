/*
 * Dialogs shared by the main window: open/save file choosers filtered by one extension, the
 * OK/Cancelar warning confirmation of selvavia.Util, and dialogs shown from worker threads.
 */
package UI;

import java.awt.EventQueue;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Util {

    // Devuelve la ruta absoluta elegida o null si se canceló.
    private static String fileDialog(String folder, String ext, String desc, boolean save)
    {
        JFileChooser jfc = new JFileChooser(folder);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setFileFilter(new FileNameExtensionFilter(desc, ext));
        int retval = save ? jfc.showSaveDialog(null) : jfc.showOpenDialog(null);
        if(retval != JFileChooser.APPROVE_OPTION) return null;
        return jfc.getSelectedFile().getAbsolutePath();
    }

    public static String openFileDialog(String folder, String ext, String desc)
    {
        return fileDialog(folder, ext, desc, false);
    }

    /** Agrega la extensión si el nombre elegido no la tiene. */
    public static String saveFileDialog(String folder, String ext, String desc)
    {
        String path = fileDialog(folder, ext, desc, true);
        if(path != null && !path.toLowerCase().endsWith("." + ext.toLowerCase())) path += "." + ext;
        return path;
    }

    /**
     * Runs r on the event dispatch thread and waits for it: the look and feel refuses dialogs made
     * off it, and the workers show their messages this way.
     */
    public static void enEDT(Runnable r)
    {
        if(EventQueue.isDispatchThread()) r.run();
        else try { EventQueue.invokeAndWait(r); }
        catch(Exception ex) { System.out.println("#Error(enEDT):|"+ex.getMessage()+"|"); }
    }

    public static boolean ConfirmWarningDialog(String html, String title)
    {
        return selvavia.Util.ConfirmWarningDialog(html, title);
    }
}
