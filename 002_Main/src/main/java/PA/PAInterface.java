package PA;

import Main.Device;
import Main.PATConfig;
import Main.PATMessage;

/**
 * Interfaz de comunicación para los objetos que usan el panel de preatendedores
 */
public interface PAInterface {

    static public PATConfig[] pat_configs = new PATConfig[PATConfig.MAX_PA];
    static public PATMessage[][] messages = new PATMessage[PATConfig.MAX_PA][Device.PAT_NUM_MSG_PRI+Device.PAT_NUM_MSG_SEC];

    public void PATChanged(int num_pat);

    public void MsgChanged(int num_pat, int num_msg);

}
