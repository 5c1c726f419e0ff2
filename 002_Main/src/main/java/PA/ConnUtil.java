/*
 * Moves preattendant configuration and audio between the application and the device through the
 * static Device calls. GetConfig and UploadConfig each start a SwingWorker that walks every PA
 * index and every message slot in turn, showing a progress monitor while filling or sending the
 * caller's arrays. UploadWAV and DownloadWAV check the indices on the caller's thread and then run
 * one audio transfer for a single slot in the background. Results reach the caller through
 * MyProgressListener.progressReady, called from the worker thread with "OK" or "Error", the
 * command name and an error code for each operation.
 */
package PA;

import Main.AudioConv;
import Main.Device;
import Main.PATConfig;
import Main.PATMessage;

import UI.CustomProgressMonitor;

import java.awt.Component;
import java.io.File;

import javax.swing.SwingWorker;

public class ConnUtil {

    /**
     * Returns at once, and the arrays are filled later on the worker thread, so callers should
     * read them only after progressReady reports "OK". Both arrays must already be sized for
     * MAX_PA rows and every slot.
     */
    public static void GetConfig(final Component parent, final PATConfig[] pat_configs, final PATMessage[][] messages, final MyProgressListener frame_to_notify) {
        final class myWorker extends SwingWorker {

            public Object construct() {
                System.out.println("work");
                return "work";
            }

            public Object doInBackground() {
                // One progress step per PA plus one per message slot of each PA: with 2 PAs of 3
                // slots each the maximum would be 2 + 6 = 8.
                CustomProgressMonitor pm = new CustomProgressMonitor(parent,
                        "Recibiendo datos...", "", 0, PATConfig.MAX_PA + (Device.PAT_NUM_MSG_PRI + Device.PAT_NUM_MSG_SEC) * PATConfig.MAX_PA);
                // Delays of 1 ms make the monitor appear almost at once instead of after the
                // default wait.
                pm.setMillisToDecideToPopup(1);
                pm.setMillisToPopup(1);
                try {
                    int i = 0;
                    int j = 0;
                    int progress = 0;
                    for (i = 0; i < PATConfig.MAX_PA; i++) {
                        pm.setProgress(progress++);
                        pat_configs[i] = Device.PATGetConfig(i);
                        for (j = 0; j < Device.PAT_NUM_MSG_PRI + Device.PAT_NUM_MSG_SEC; j++) {
                            pm.setProgress(progress++);
                            messages[i][j] = Device.PATGetAudioHeader(i, j);
                        }
                        // The test reads PA 0's configuration on every pass, so when PA 0 has
                        // enableIMR set the loop stops after its first iteration, leaving later
                        // entries of both arrays untouched and the monitor short of its maximum.
                        if (pat_configs[0].enableIMR) {
                            System.out.println("IMR mode, break!");
                            break;
                        }
                    }

                    // The monitor is closed on both paths before the listener is notified.
                    pm.close();
                    frame_to_notify.progressReady("OK", "GetConfig", null, 0);
                    return null;
                } catch (Exception ex) {
                    pm.close();
                    // 462 marks a failed read; the exception is passed along so the listener can
                    // show its message.
                    int error_code = 462;
                    System.out.println("#ERROR(GetConfig): " + ex.getMessage());
                    frame_to_notify.progressReady("Error", "GetConfig", ex, error_code);
                    return "Error " + ex;
                }
            }

            public void finished() {
            }
        }
        ;

        final myWorker worker = new myWorker();
        worker.execute();

    }

    /**
     * Synchronous counterpart for one configuration: it runs on the caller's thread and lets any
     * device exception propagate instead of going through a listener.
     */
    public static void UploadPATConfig(PATConfig patconfig) throws Exception {
        Device.PATSaveConfig(patconfig);
    }

    /**
     * Same as UploadPATConfig, for the message header of PA pat, slot msg.
     */
    public static void UploadPATMessage(int pat, int msg, PATMessage patmsg) throws Exception {
        Device.PATSaveAudioHeader(pat, msg, patmsg);
    }

    /**
     * Mirror of GetConfig in the sending direction; every entry of pat_configs and messages must
     * be non-null, since a null entry raises inside the loop and is reported as error 463.
     */
    public static void UploadConfig(final Component parent, final PATConfig[] pat_configs, final PATMessage[][] messages, final MyProgressListener frame_to_notify) {
        final class myWorker extends SwingWorker {

            public Object construct() {
                System.out.println("work");
                return "work";
            }

            public Object doInBackground() {
                CustomProgressMonitor pm = new CustomProgressMonitor(parent,
                        "Enviando configuración...", "", 0, PATConfig.MAX_PA + (Device.PAT_NUM_MSG_PRI + Device.PAT_NUM_MSG_SEC) * PATConfig.MAX_PA);
                pm.setMillisToDecideToPopup(1);
                pm.setMillisToPopup(1);
                try {
                    int i = 0;
                    int j = 0;
                    int progress = 0;
                    for (i = 0; i < PATConfig.MAX_PA; i++) {
                        pm.setProgress(progress++);
                        // Stamps the array position into the configuration before saving, so the
                        // index sent to the device matches the slot it came from.
                        pat_configs[i].num_pat = i;
                        Device.PATSaveConfig(pat_configs[i]);
                        for (j = 0; j < Device.PAT_NUM_MSG_PRI + Device.PAT_NUM_MSG_SEC; j++) {
                            pm.setProgress(progress++);
                            // Headers are saved right after their own PA's configuration, so a
                            // failure partway leaves earlier PAs already written to the device.
                            Device.PATSaveAudioHeader(i, j, messages[i][j]);
                        }
                    }

                    pm.close();
                    frame_to_notify.progressReady("OK", "UploadConfig", null, 0);
                    return null;
                } catch (Exception ex) {
                    pm.close();
                    int error_code = 463;
                    System.out.println("#ERROR(" + error_code + "):" + ex.getMessage());
                    frame_to_notify.progressReady("Error", "UploadConfig", ex, error_code);
                    return "Error " + ex;
                }
            }

            public void finished() {
            }
        }
        ;

        final myWorker worker = new myWorker();
        worker.execute();

    }

    /**
     * The checks run synchronously and throw to the caller before any worker starts; only the
     * conversion and the transfer run in the background. Indices are checked only against their
     * upper bound.
     */
    public static void UploadWAV(final boolean IVRMode, final Component parent, final int pa_num, final int msg_num, final String wavfile, final MyProgressListener frame_to_notify) throws Exception {
        if (pa_num > PATConfig.MAX_PA - 1) {
            throw new Exception("Error en num PA");
        }
        if (msg_num > Device.PAT_NUM_MSG_PRI + Device.PAT_NUM_MSG_SEC - 1) {
            throw new Exception("Error en num PA");
        }
        // Muestras a 8 kHz; un archivo que no se puede leer lo informa el worker al convertirlo.
        int samples = 0;
        // A conversion failure here is only logged and leaves samples at 0, which passes the
        // duration check; the worker then fails on the same file and reports error 464.
        try { samples = AudioConv.getLinearFromWav(wavfile).length; }
        catch (Exception ex) { System.out.println("#UploadWAV(muestras):|" + ex.getMessage() + "|"); }
        // Slots below PAT_NUM_MSG_PRI are primary and the rest are secondary; IVRMode swaps in the
        // IVR limit for either kind.
        if (msg_num < Device.PAT_NUM_MSG_PRI) { //primario
            int max_samples = PATMessage.MAX_DUR_PRI; //primarios
            if (IVRMode) {
                max_samples = PATMessage.MAX_DUR_IVR_PRI; //IVR
            }
            // The limit is exclusive and the message shows whole seconds at 8000 samples per
            // second. With a limit of 80000, a 10-second file of 80000 samples is rejected, and
            // the text reads (80000 - 1) / 8000 = 9 seconds.
            if (samples >= max_samples) {
                throw new Exception("La máxima duración para mensajes primarios es " + (max_samples - 1) / 8000 + " segundos.");
            }
        } else {
            int max_samples = PATMessage.MAX_DUR_SEC; //secundarios
            if (IVRMode) {
                max_samples = PATMessage.MAX_DUR_IVR_SEC; //IVR
            }
            if (samples >= max_samples) {
                throw new Exception("La máxima duración para mensajes secundarios es " + (max_samples - 1) / 8000 + " segundos.");
            }
        }
        final class myWorker extends SwingWorker {

            public Object construct() {
                System.out.println("work");
                return "work";
            }

            public Object doInBackground() {
                try {
                    System.out.println("#UploadWAV:|" + wavfile + "|");
                    byte[] ulaw = AudioConv.getByteArrayFromWav(wavfile);

                    // Only the file name, without its directory, is sent together with the
                    // listener. This method sends no success notification itself; only the error
                    // path below calls progressReady.
                    Device.PATSaveAudioData(pa_num, msg_num, ulaw, (new File(wavfile)).getName(), frame_to_notify);

                    return ulaw;
                } catch (Exception ex) {
                    int error_code = 464;
                    System.out.println("#ERROR(" + error_code + "):" + ex.getMessage());
                    frame_to_notify.progressReady("Error", "UploadWAV", ex, error_code);
                    return "Error(upWAV):|" + ex.getMessage() + "|";
                }
            }

            public void finished() {
            }
        }
        ;

        final myWorker worker = new myWorker();
        worker.execute();
    }

    /**
     * Same index checks as UploadWAV; the worker returns whatever PATGetAudioData yields and
     * reports failures as error 465.
     */
    public static void DownloadWAV(final int pa_num, final int msg_num, final String wavfile, final MyProgressListener frame_to_notify) throws Exception {
        if (pa_num > PATConfig.MAX_PA - 1) {
            throw new Exception("Error en num PA");
        }
        if (msg_num > Device.PAT_NUM_MSG_PRI + Device.PAT_NUM_MSG_SEC - 1) {
            throw new Exception("Error en num PA");
        }

        final class myWorker extends SwingWorker {

            public Object construct() {
                System.out.println("work");
                return "work";
            }

            public Object doInBackground() {
                try {
                    return Device.PATGetAudioData(pa_num, msg_num, frame_to_notify);
                } catch (Exception ex) {
                    int error_code = 465;
                    System.out.println("#ERROR(" + error_code + "):" + ex.getMessage());
                    frame_to_notify.progressReady("Error", "DownloadWAV", ex, error_code);
                    return "Error(downWAV):|" + ex.getMessage() + "|";
                }
            }

            public void finished() {
            }
        }
        ;

        final myWorker worker = new myWorker();
        worker.execute();
    }
}
