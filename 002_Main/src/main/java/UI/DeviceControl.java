/*
 * Holds the main window for device-side callbacks (MainForm.exitEditMode, invokeRCV_SINCRO,
 * MsgErrWeb). MainForm registers itself at the start of its constructor.
 */
package UI;

import Main.MainForm;

public class DeviceControl {

    static MainForm mainForm = null;

    public static void setMainForm(MainForm form)
    {
        mainForm = form;
    }
}
