/*
 * A javax.swing.ProgressMonitor that may be used from any thread. The look and feel refuses UI
 * work off the Event Dispatch Thread, so the real monitor is built and driven there: each call
 * runs at once when made on the EDT, otherwise it is queued with invokeLater (in call order).
 */
package UI;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

public class CustomProgressMonitor {

    private ProgressMonitor pm;     // solo se usa en el EDT

    private static void enEDT(Runnable r)
    {
        if(SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }

    public CustomProgressMonitor(final Component parent, final Object message, final String note, final int min, final int max)
    {
        enEDT(new Runnable() {
            public void run() { pm = new ProgressMonitor(parent, message, note, min, max); }
        });
    }

    public void setNote(final String note)
    {
        enEDT(new Runnable() {
            public void run() { pm.setNote(note); }
        });
    }

    public void setProgress(final int nv)
    {
        enEDT(new Runnable() {
            public void run() { pm.setProgress(nv); }
        });
    }

    public void setMaximum(final int m)
    {
        enEDT(new Runnable() {
            public void run() { pm.setMaximum(m); }
        });
    }

    public void setMillisToDecideToPopup(final int millis)
    {
        enEDT(new Runnable() {
            public void run() { pm.setMillisToDecideToPopup(millis); }
        });
    }

    public void setMillisToPopup(final int millis)
    {
        enEDT(new Runnable() {
            public void run() { pm.setMillisToPopup(millis); }
        });
    }

    public void close()
    {
        enEDT(new Runnable() {
            public void run() { pm.close(); }
        });
    }
}
