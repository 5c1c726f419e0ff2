package lanriVo;

import javax.sound.sampled.AudioFormat;

/*
 * Utilidades comunes de audio: SampleRateConverter sólo procesa archivos PCM.
 */
public class AudioCommon {

	// true para PCM con signo o sin signo.
	public static boolean isPcm(AudioFormat.Encoding encoding) {
		return encoding.equals(AudioFormat.Encoding.PCM_SIGNED)
				|| encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED);
	}
}
