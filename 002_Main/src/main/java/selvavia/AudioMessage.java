package selvavia;

import Main.AudioConv;

/**
 * Un mensaje de audio tal como lo guarda el equipo: u-law G.711 a 8 kHz. AudioPlayer lo
 * reproduce como PCM 16 bits y lo puede guardar como WAV.
 */
public class AudioMessage {

    byte[] ulaw;

    public AudioMessage(byte[] _ulaw) {
        ulaw = _ulaw;
    }

    // PCM 16 bits little-endian, 8 kHz mono (el formato de AudioPlayer).
    public byte[] getPCMAsBytes() {
        return AudioConv.convertLinearToBytes(AudioConv.convertUlawToLinear(ulaw));
    }

    public void saveAudioAsWav(String fileName) throws Exception {
        AudioConv.saveLinearToWav(fileName, AudioConv.convertUlawToLinear(ulaw));
    }
}
