/*
 * Background thread that plays a PCM byte array through a SourceDataLine, driven by a volatile
 * state that callers set from other threads. run() loops forever and acts on the state at each
 * pass. A start request rewinds to byte 0, playing writes one chunk and reports the position, and
 * stopped or paused stop the line and sleep 10 ms. When the last byte has been written the line is
 * drained and closed and the listener is told that playback finished. loadAudio must be called
 * before PlayAudio, which otherwise does nothing.
 */
package selvavia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JOptionPane;

class PlayThread extends Thread {

    AudioFormat fmt;
    DataLine.Info info;
    SourceDataLine dataLine = null;
    byte[] audioData = null;
    int streamPosition = 0;
    PlayNotifyInterface playIFace;
    /**
     * Written by callers' threads and read by run(), hence volatile; the public methods only
     * change it and leave all line handling to run().
     */
    volatile States State = States.StateStopped;

    public States getPlayingState() {
        return State;
    }

    void mySleep(int millis) {
        try {
            sleep(millis);
        } catch (Exception ex) {
        }
    }

    public void loadAudio(byte[] audio) {
        audioData = audio;
    }

    public void setLevel(float lvl) {
        if (dataLine == null)
            return;
        if (dataLine.isControlSupported(FloatControl.Type.VOLUME)) {
            System.out.println("Level OK");
            FloatControl vol = (FloatControl) dataLine.getControl(FloatControl.Type.VOLUME);
            vol.setValue(lvl);
        } else
            System.out.println("Level not supported");
    }

    public PlayThread(PlayNotifyInterface iface, AudioFormat audioFmt, DataLine.Info datalineInfo) {
        playIFace = iface;
        fmt = audioFmt;
        info = datalineInfo;
        setPriority(Thread.MAX_PRIORITY);
    }

    public void PlayAudio() {
        if (audioData == null)
            return;
        // Only a request: run() resets the position and switches to StatePlaying on its next pass.
        State = States.StateStartPlaying;
    }

    public void StopAudio() {
        State = States.StateStopped;
    }

    public void PauseAudio() {
        // Pausing and resuming only move between StatePlaying and StatePaused, so the position is
        // kept and playback continues from the same byte.
        if (State == States.StatePlaying)
            State = States.StatePaused;
    }

    public void ResumeAudio() {
        if (State == States.StatePaused)
            State = States.StatePlaying;
    }

    /**
     * Opens the line lazily on the first write; on failure it reports the error in a dialog and
     * returns false so rawPlay can stop.
     */
    protected boolean openDataLine() {
        try {
            dataLine = (SourceDataLine) AudioSystem.getLine(info);
            dataLine.open(fmt);
            dataLine.start();
            return true;
        } catch (Exception ex) {
            String exc_str = "Error abriendo dispositivo de audio:\n"
                    + ex.getMessage();
            System.out.println(exc_str);
            MsgErr(exc_str);
            return false;
        }
    }

    protected void closeDataLine() {
        if (dataLine == null)
            return;
        // drain blocks until the buffered audio has been played, so the end of the sound is heard
        // before the line closes.
        dataLine.drain();
        dataLine.close();
        dataLine = null;
    }

    /**
     * Writes at most one chunk per call from streamPosition and advances by the number of bytes
     * the line accepted.
     */
    protected void rawPlay() {

        // 280 bytes is 140 samples, or 17.5 ms at the 16,000 bytes per second that AudioPlayer
        // configures; write blocks until the line takes them, which paces the loop.
        int chunkSize = 280;
        if (State != States.StatePlaying)
            return;
        try {
            if (streamPosition >= audioData.length) {
                State = States.StateStopped;

            } else {
                if (dataLine == null)
                    if (!openDataLine()) {
                        State = States.StateStopped;
                        playIFace.PlayFinished();
                        return;
                    }
                int toWrite = chunkSize;
                // The last chunk is shortened: with 1000 bytes at position 840, only 160 are
                // written.
                if (chunkSize > (audioData.length - streamPosition))
                    toWrite = audioData.length - streamPosition;
                streamPosition += dataLine.write(audioData, streamPosition,
                        toWrite);
            }
            playIFace.PlayPositionUpdate(streamPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After the final byte the line is drained and closed; on the next pass the position check
        // above switches the state to stopped.
        if (streamPosition == audioData.length) {
            closeDataLine();
            playIFace.PlayFinished();
        }
    }

    public void run() {
        // If the format cannot be played, the thread ends here and later state changes have no
        // effect.
        if (!AudioSystem.isLineSupported(info)) {
            MsgErr("Error, formato no soportado");
            return;
        }
        for (; ; ) {
            switch (State) {
                case StateStartPlaying:
                    streamPosition = 0;
                    State = States.StatePlaying;
                    // Discards samples still buffered from an earlier play so that the restart
                    // begins at byte 0.
                    if (dataLine != null)
                        dataLine.flush();
                    break;
                case StatePlaying:
                    if (dataLine != null)
                        dataLine.start();
                    rawPlay();
                    break;
                case StateStopped:
                    if (dataLine != null)
                        dataLine.stop();
                    break;
                case StatePaused:
                    if (dataLine != null)
                        dataLine.stop();
                    break;
            }
            // There is no sleep while playing, because the blocking write sets the pace and chunks
            // follow each other without gaps.
            if (State != States.StatePlaying)
                mySleep(10);
        }// Fin loop infinito
    }// fin run

    private void MsgErr(String err) {
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
