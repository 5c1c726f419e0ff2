/*
 * Swing panel that plays 8 kHz, 16-bit, mono, signed little-endian PCM taken from an AudioMessage,
 * shows progress and elapsed/total time, and saves the audio as a WAV file. The buttons only
 * change the state of a PlayThread started in the constructor. That thread writes the bytes to the
 * sound line and reports the byte position back through PlayNotifyInterface into
 * lastStreamPosition. A 10 ms Swing timer copies that position into the progress bar and time
 * label while playing. loadAudio must come first: until then audioData is null, every playback
 * action returns at once and the save button stays disabled.
 */
package selvavia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

public class AudioPlayer extends JPanel implements PlayNotifyInterface {
    static final long serialVersionUID = -65528L;

    ImageIcon iconPause;
    ImageIcon iconPlay;
    AudioMessage audioMessage;
    /**
     * Byte offset last reported by PlayThread from its own thread; the timer reads it on the event
     * dispatch thread.
     */
    int lastStreamPosition;
    /**
     * PCM bytes of the loaded message, two per sample; null until loadAudio, and checked by every
     * playback method.
     */
    protected byte[] audioData = null;
    AudioFormat fmt;
    DataLine.Info info;
    PlayThread playThread = null;

    /**
     * Hands the message's PCM bytes to the playback thread, then resets the controls and display;
     * audioData is set first so the null guard in stopAudio lets the reset through.
     */
    public void loadAudio(AudioMessage _msg) {
        audioMessage = _msg;
        audioData = audioMessage.getPCMAsBytes();
        playThread.loadAudio(audioData);
        butGuardarWAV.setEnabled(true);
        progress.setValue(0);
        // Stopping also re-enables Play and disables Stop, so a message that was playing ends and
        // the new one starts from its beginning on the next Play.
        stopAudio();
        // Together with the next call this shows 00:00 against the new total length.
        PlayPositionUpdate(0);
        updateInformation(0);
    }

    /**
     * Only sets the thread's state; the thread stops the line on its next loop pass, and the
     * position is rewound only when playback starts again.
     */
    public void stopAudio() {
        if (audioData == null)
            return;
        playThread.StopAudio();
        butPlayPause.setEnabled(true);
        butPlayPause.setIcon(iconPlay);
        butStop.setEnabled(false);
    }

    public void startAudio() {
        if (audioData == null)
            return;
        progress.setMinimum(0);
        // The bar's range is in bytes, matching the positions PlayThread reports, so with 32,000
        // bytes a position of 16,000 fills half the bar.
        progress.setMaximum(audioData.length);
        // Requests a restart from byte 0; the thread picks it up within its 10 ms idle sleep.
        playThread.PlayAudio();
        butStop.setEnabled(true);
    }

    /**
     * Acts like a click on Play/Pause, so it pauses when audio is already playing.
     */
    public void playAudio() {
        butPlayPauseActionPerformed(null);
    }

    public AudioPlayer() {
        initComponents();
        // 8000 samples per second of 2-byte mono frames is 16,000 bytes per second, the rate
        // updateInformation divides by.
        fmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000.0f, 16, 1, 2, 8000.0f, false);
        info = new DataLine.Info(SourceDataLine.class, fmt);
        butPlayPause.setEnabled(false);
        butStop.setEnabled(false);
        butGuardarWAV.setEnabled(false);
        // The thread is started here and loops for as long as the application runs, idling while
        // stopped.
        playThread = new PlayThread(this, fmt, info);
        playThread.start();
        iconPlay = new ImageIcon(getClass().getResource("/images/playback-start.png"));
        iconPause = new ImageIcon(getClass().getResource("/images/playback-pause.png"));
        lblDescr.setText("<html><b>Pulsar &gt; para activar el Reproductor de audio.</b></html>");
        lblDescr1.setText("");
        // Replaces the directory set to null in initComponents with the working directory.
        fileChooser.setCurrentDirectory(new File(
                System.getProperty("user.dir")));
        startTimer();
    }

    // //Dialogos de Info y Errores
    private void MsgErr(String err) {
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void MsgInfo(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    public void setDescription(String descr, String d2) {
        lblDescr.setText(descr);
        lblDescr1.setText(d2);
    }

    /**
     * Called from PlayThread for each chunk written; it only stores the value and leaves the Swing
     * updates to the timer.
     */
    public void PlayPositionUpdate(int streamPosition) {
        lastStreamPosition = streamPosition;
    }

    /**
     * Converts byte offsets to minutes and seconds at 16,000 bytes per second; 1,000,000 total
     * bytes give 62 whole seconds, shown as 01:02. audioData must already be loaded.
     */
    public void updateInformation(int streamPosition) {
        progress.setValue(streamPosition);
        int total_min = (audioData.length / (8000 * 2 * 60));
        int total_sec = (audioData.length / (8000 * 2)) - (total_min * 60);
        int cur_min = (streamPosition / (8000 * 2 * 60));
        int cur_sec = (streamPosition / (8000 * 2)) - (cur_min * 60);
        DecimalFormat twoPlaces = new DecimalFormat("00");
        lblDuracion.setText(twoPlaces.format(cur_min) + ":" + twoPlaces.format(cur_sec)
                + " / " + twoPlaces.format(total_min) + ":" + twoPlaces.format(total_sec));
    }

    /**
     * Fires every 10 ms on the event dispatch thread; the timer is not kept in a field and runs as
     * long as the application.
     */
    public void startTimer() {
        Timer timer = new Timer(10, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Outside StatePlaying the display is left as it was, so pausing freezes it at the
                // paused position.
                if (playThread.getPlayingState() != States.StatePlaying) return;
                updateInformation(lastStreamPosition);
            }
        });
        timer.start();
    }

    /**
     * Called on the playback thread once the whole buffer has been written; the buttons change
     * on the event dispatch thread.
     */
    public void PlayFinished() {
        javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() {
        butStop.setEnabled(false);
        butPlayPause.setIcon(iconPlay);
        butPlayPause.setEnabled(true);
        } });
    }

    /**
     * Creates the widgets and a GroupLayout with the progress bar and time label on the top row,
     * the three buttons below them, then the two description labels.
     */
    private void initComponents() {
        fileChooser = new JFileChooser();
        butPlayPause = new JButton();
        butStop = new JButton();
        progress = new JProgressBar();
        lblDuracion = new JLabel();
        lblDescr = new JLabel();
        lblDescr1 = new JLabel();
        butGuardarWAV = new JButton();


        fileChooser.setCurrentDirectory(null);
        fileChooser.setDialogTitle("Guardar archivo de audio");
        fileChooser.setDialogType(javax.swing.JFileChooser.SAVE_DIALOG);
        // The filter only narrows what is listed; the .wav extension is added in
        // butGuardarWAVActionPerformed.
        fileChooser.setFileFilter(new FileNameExtensionFilter("Archivos WAV", "wav"));


        butPlayPause.setIcon(new ImageIcon(getClass().getResource("/images/playback-start.png"))); // NOI18N
        butPlayPause.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butPlayPauseActionPerformed(evt);
            }
        });

        butStop.setIcon(new ImageIcon(getClass().getResource("/images/playback-stop.png"))); // NOI18N
        butStop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butStopActionPerformed(evt);
            }
        });

        lblDuracion.setText("0:00");

        lblDescr.setText("Mensaje");

        lblDescr1.setText("Mensaje");

        butGuardarWAV.setIcon(new ImageIcon(getClass().getResource("/images/tools.png"))); // NOI18N
        butGuardarWAV.setText("Guardar audio como archivo WAV");
        butGuardarWAV.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butGuardarWAVActionPerformed(evt);
            }
        });


        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(lblDescr, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(progress, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGap(18, 18, 18)
                                                .addComponent(lblDuracion))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(butPlayPause, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(butStop)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(butGuardarWAV)
                                                .addGap(0, 29, Short.MAX_VALUE))
                                        .addComponent(lblDescr1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(progress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(lblDuracion))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(butPlayPause, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(butStop, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(butGuardarWAV))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(lblDescr)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(lblDescr1)
                                .addGap(16, 16, 16))
        );
    }

    private JButton butGuardarWAV;
    private JButton butPlayPause;
    private JButton butStop;
    private JFileChooser fileChooser;
    private JLabel lblDescr;
    private JLabel lblDescr1;
    private JLabel lblDuracion;
    private JProgressBar progress;

    /**
     * Toggles playback according to the thread's current state: paused resumes at the same byte,
     * stopped restarts from the beginning through startAudio, and any other state pauses.
     */
    private void butPlayPauseActionPerformed(ActionEvent evt) {
        if (audioData == null)
            return;
        if (playThread.getPlayingState() == States.StatePaused || playThread.getPlayingState() == States.StateStopped) {
            System.out.println("#Play_audio");
            butPlayPause.setIcon(iconPause);
            if (playThread.getPlayingState() == States.StatePaused) {
                playThread.ResumeAudio();
            } else {
                startAudio();
            }
        } else {
            // PauseAudio only changes StatePlaying, so a click while the thread is still in
            // StateStartPlaying switches the icon without pausing.
            butPlayPause.setIcon(iconPlay);
            butPlayPause.updateUI();
            playThread.PauseAudio();
            System.out.println("#Pause_audio");
        }
    }

    private void butStopActionPerformed(ActionEvent evt) {
        if (audioData == null)
            return;
        System.out.println("#Stop_audio");
        stopAudio();
    }

    /**
     * Asks for a target file, appends .wav when it is missing, confirms before overwriting and
     * writes through the AudioMessage; the button is enabled only after loadAudio, so audioMessage
     * is set.
     */
    private void butGuardarWAVActionPerformed(ActionEvent evt) {
        if (fileChooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
            return;
        String fileName = fileChooser.getSelectedFile().getAbsolutePath();
        // The check ignores case: "voz" becomes "voz.wav" while "VOZ.WAV" is kept as it is.
        if (!fileName.toLowerCase().endsWith(".wav"))
            fileName += ".wav";
        File archivo = new File(fileName);
        // Declining the warning dialog cancels the save without writing anything.
        if (archivo.exists()) {
            if (!Util.ConfirmWarningDialog(
                    "El archivo \"" + fileName + "\" ya existe,\n"
                            + "desea sobre escribirlo?",
                    "El archivo ya existe"))
                return;
        }
        // Any failure from saveAudioAsWav is shown in an error dialog instead of being propagated.
        try {
            audioMessage.saveAudioAsWav(fileName);
            MsgInfo("El archivo ha sido guardado.\n");
        } catch (Exception ex) {
            MsgErr("Error guardando el archivo:\n" + ex + "\n");
        }
    }
}
