/*
 * Reads a PCM audio file and returns a stream of it resampled to a requested rate and converted to
 * 16-bit signed mono. The file's format is read first, and a non-PCM encoding is rejected with a
 * message for the user. The first conversion, done through AudioSystem, changes only the sample
 * rate. A Tritonus PCM-to-PCM provider then changes the sample size and channel count. The caller
 * receives the final stream and reads its audio from it.
 */
package lanriVo;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.tritonus.sampled.convert.PCM2PCMConversionProvider;

public class SampleRateConverter {

	/**
	 * When true, each step prints a "#rc:" trace line to standard output through out().
	 */
	private static boolean DEBUG = true;

/*
 * targetSRate: sample rate requerido
 */
    
	public static AudioInputStream convertFile(String fIn, float targetSRate)
			throws UnsupportedAudioFileException, IOException, Exception {

		float fTargetSampleRate = targetSRate;
		if (DEBUG)
			out("#rc:target_rate:|" + fTargetSampleRate + "|");

		// get audio data
		File sourceFile = new File(fIn);
		// AudioSystem throws UnsupportedAudioFileException here when it does not recognise the
		// file, so failures of that kind happen before any stream is opened.
		AudioFileFormat sourceFileFormat = AudioSystem
				.getAudioFileFormat(sourceFile);
		sourceFileFormat.getType();
		AudioInputStream sourceStream = null;

		// get source stream
		sourceStream = AudioSystem.getAudioInputStream(sourceFile);
		if (sourceStream == null)
			throw(new Exception("No se puede abrir el archivo: " + sourceFile));

		AudioFormat sourceFormat = sourceStream.getFormat();
		if (DEBUG)
			out("#rc:source_format:|" + sourceFormat + "|");

		// source format (input).
		AudioFormat.Encoding encoding = sourceFormat.getEncoding();

		// Asegura poder procesar el archivo.
		if (!AudioCommon.isPcm(encoding)) {
                        // The message includes the detected format so the user can see why the
                        // file was refused; the stream is closed before throwing so the file is
                        // released.
                        String exc_str = "El archivo de audio tiene el formato:";
                        exc_str += sourceFormat + "\n\n";
                        exc_str += "El archivo debe tener el formato:";
                        exc_str += "WAV PCM 8KHz|16 bits|\n";
                        exc_str += "para ser aceptado.\n";
			sourceStream.close();
			throw(new Exception(exc_str));
        }
                
		// cálculo de la tasa de cuadro requerido.
		float fTargetFrameRate = fTargetSampleRate;

		// For PCM, one frame holds one sample per channel, so the frame rate equals the sample
		// rate. Every other field is copied from the source, so this step changes only the rate;
		// for example, a 16-bit stereo source keeps its 4-byte frames.
		AudioFormat targetFormat = new AudioFormat(sourceFormat.getEncoding(),
				fTargetSampleRate, sourceFormat.getSampleSizeInBits(),
				sourceFormat.getChannels(), sourceFormat.getFrameSize(),
				fTargetFrameRate, sourceFormat.isBigEndian());

		// Final layout is 16-bit signed, 1 channel, 2 bytes per frame, with the source's byte
		// order. At 8000 Hz this gives 16000 bytes per second.
		AudioFormat targetFormat2 = new AudioFormat(
				AudioFormat.Encoding.PCM_SIGNED, fTargetSampleRate, 16, 1,
				2, fTargetFrameRate,
				sourceFormat.isBigEndian());

		if (DEBUG)
			out("#rc:desired_target_format2:|" + targetFormat2 + "|");

		// creación del nuevo stream de entrada... con la tasa requerida.
		AudioInputStream targetStream = AudioSystem.getAudioInputStream(
				targetFormat, sourceStream);
		// At this point AudioSystem has either supplied a rate converter or thrown
		// IllegalArgumentException because it has none for this pair of formats.
		if (DEBUG)
			out("#rc:targetStream:|" + targetStream + "|");

		// finalmente convierte a PCM16...
		PCM2PCMConversionProvider p2p = new PCM2PCMConversionProvider();

		return (p2p.getAudioInputStream(targetFormat2, targetStream));
	}

	private static void out(String strMessage) {
		System.out.println(strMessage);
	}
}
