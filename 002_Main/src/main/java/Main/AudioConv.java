/*
 * Conversiones del audio de los mensajes: el equipo guarda u-law G.711 a 8 kHz, en sectores de
 * flash completos. Lee archivos WAV PCM (pasando a 8 kHz 16 bits mono con SampleRateConverter),
 * normaliza, codifica/decodifica u-law y guarda el resultado como WAV o como u-law crudo.
 */
package Main;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import lanriVo.SampleRateConverter;

public class AudioConv {

	final static int BIAS = 0x84;		// sesgo de G.711 u-law
	final static int CLIP = 32635;		// máximo valor codificable
	final static byte ULAW_SILENCE = (byte) 0xFF;

	/**
	 * Lee un WAV PCM de cualquier tasa, tamaño de muestra y canales y devuelve las muestras a
	 * 8 kHz, 16 bits, mono.
	 */
	public static short[] getLinearFromWav(String filename) throws Exception {
		AudioInputStream ais = SampleRateConverter.convertFile(filename, 8000.0f);
		byte[] data = ais.readAllBytes();
		ais.close();
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ais.getFormat().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		short[] pcm = new short[data.length / 2];
		bb.asShortBuffer().get(pcm);
		return pcm;
	}

	/**
	 * Escala las muestras para que el pico llegue a fondo de escala (32767). Sin señal (todo
	 * ceros) devuelve el mismo arreglo.
	 */
	public static short[] normalizeLinearPCM(short[] pcm) {
		int peak = 0;
		for (short s : pcm)
			peak = Math.max(peak, Math.abs(s));
		if (peak == 0)
			return pcm;
		short[] out = new short[pcm.length];
		for (int i = 0; i < pcm.length; i++)
			out[i] = (short) (pcm[i] * 32767 / peak);
		return out;
	}

	// Codificación G.711 u-law: sesgo 0x84, recorte en 32635, resultado invertido.
	public static byte[] convertLinearToUlaw(short[] pcm) {
		byte[] ulaw = new byte[pcm.length];
		for (int i = 0; i < pcm.length; i++) {
			int sample = pcm[i];
			int sign = (sample >> 8) & 0x80;
			if (sign != 0)
				sample = -sample;
			if (sample > CLIP)
				sample = CLIP;
			sample += BIAS;
			int exponent = 7;
			for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
				exponent--;
			int mantissa = (sample >> (exponent + 3)) & 0x0F;
			ulaw[i] = (byte) ~(sign | (exponent << 4) | mantissa);
		}
		return ulaw;
	}

	// Decodificación G.711 u-law a lineal 16 bits.
	public static short[] convertUlawToLinear(byte[] ulaw) {
		short[] pcm = new short[ulaw.length];
		for (int i = 0; i < ulaw.length; i++) {
			int u = ~ulaw[i] & 0xFF;
			int exponent = (u >> 4) & 0x07;
			int sample = (((u & 0x0F) << 3) + BIAS) << exponent;
			sample -= BIAS;
			pcm[i] = (short) ((u & 0x80) != 0 ? -sample : sample);
		}
		return pcm;
	}

	/**
	 * Completa con silencio u-law (0xFF) hasta un múltiplo de size bytes (el tamaño de sector de
	 * la flash, 512).
	 */
	public static byte[] roundUlawToUpper(byte[] ulaw, int size) {
		int len = ((ulaw.length + size - 1) / size) * size;
		byte[] out = new byte[len];
		System.arraycopy(ulaw, 0, out, 0, ulaw.length);
		for (int i = ulaw.length; i < len; i++)
			out[i] = ULAW_SILENCE;
		return out;
	}

	// Guarda los bytes u-law tal cual, sin encabezado.
	public static void saveULawToFile(String filename, byte[] ulaw) throws Exception {
		FileOutputStream fo = new FileOutputStream(filename);
		fo.write(ulaw);
		fo.close();
	}

	// Muestras de 16 bits a bytes little-endian (el orden de los WAV y del reproductor).
	public static byte[] convertLinearToBytes(short[] pcm) {
		ByteBuffer bb = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bb.asShortBuffer().put(pcm);
		return bb.array();
	}

	// Guarda las muestras como WAV PCM 8 kHz, 16 bits, mono.
	public static void saveLinearToWav(String filename, short[] pcm) throws Exception {
		AudioFormat fmt = new AudioFormat(8000.0f, 16, 1, true, false);
		AudioInputStream ais = new AudioInputStream(
				new ByteArrayInputStream(convertLinearToBytes(pcm)), fmt, pcm.length);
		AudioSystem.write(ais, AudioFileFormat.Type.WAVE, new File(filename));
	}

	/**
	 * Audio de un WAV listo para enviar al equipo: u-law normalizado, completado a sectores de
	 * flash enteros.
	 */
	public static byte[] getByteArrayFromWav(String filename) throws Exception {
		short[] pcm = normalizeLinearPCM(getLinearFromWav(filename));
		return roundUlawToUpper(convertLinearToUlaw(pcm), Device.FLASH_SECTOR_SIZE);
	}
}
