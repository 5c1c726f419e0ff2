/*
 * Drives a device over a pluggable DeviceCommInterface with framed commands, keeps an in-memory
 * cache of per-port configuration rows and message headers, and handles config properties, file
 * dialogs and date-text conversion. A framed command is a 4-byte header (Cmd.CMD_MON_ST, an
 * opcode, a little-endian 16-bit payload length) followed by the payload. sendPacket writes the
 * header, takes one acknowledgement, then writes the payload. getPacket reads replies and rejects
 * any that do not start with CMD_MON_ST. All state is static, so setCommInterface must run before
 * any I/O and getProperties before any folder lookup.
 */
package Main;

import PA.DataServices;
import PA.MyProgressListener;

import UI.CustomProgressMonitor;

import selvavia.AudioForm;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import dalnevex.UICore;
import dalnevex.mainFrame;

public class Device {
	/**
	 * Identity fields start with defaults, are overwritten by getDeviceID, and are read by
	 * showInfo to fill its dialog.
	 */
	public static String deviceCode = "NEXO PREAT";
	public static String deviceName = "Equipo";
	public static String deviceTagID = "";
	public static String deviceFirmwareVersion = "";
	public static String deviceSerialNumber = "";
	public static String deviceModule = "";
	public static String deviceMode = "";
	public static String deviceSignalLevel = "";
	public static String deviceServiceProvider = "";
	/**
	 * Set by getDeviceID: false when the isAVIU28 branch finds the four-byte marker at offsets 31
	 * to 34 missing, otherwise true; showInfo colours the mode row from it.
	 */
	public static boolean deviceEnabled = false;
	
	
	/**
	 * A relative name, so loadProps and saveProps resolve it against the process working
	 * directory.
	 */
	final static String configFileName = "NexoMSG.config";
	/**
	 * Stays null until getProperties creates it; the folder getters and setters dereference it
	 * directly and throw NullPointerException before that.
	 */
	public static Properties configProps = null;
	/**
	 * Shared listener passed to every mainFrame that usbInterface builds; the overloads of
	 * PATGetAudioData and PATSaveAudioData that take a listener replace it, and it keeps that
	 * value for all later calls.
	 */
	public static MyProgressListener frameToNotify = null;
	
	public static int selectedPAT = -1;
	public static int selectedMSG = -1;
	/**
	 * Timeout handed to comm.readBytes by getPacket(int) and by the USB branch of waitForOK; it
	 * has the same value as TxTimeout and RxTimeout.
	 */
	final static int DefaultTimeout = 20000;
	/**
	 * Audio unit: durations are stored as counts of 512-byte sectors, and uploads stream whole
	 * sectors as eight 64-byte writes.
	 */
	public final static int FLASH_SECTOR_SIZE = 512;
	/**
	 * Must be assigned before PATGetAudioData, _PATGetAudioData or _PATSaveAudioData run, because
	 * their finally blocks and error paths call close on it unconditionally.
	 */
	public static CustomProgressMonitor ProgressMonitor = null;

	// Tamaño máximo de un paquete
	final static int maxPacketSize = 64;

	// Constantes para los PAT
	public final static int MAX_PORTS = 4; // Maximo número de puertos disponibles
	/**
	 * Fixed payload length for doAuth and changeAuth. Passwords are zero-padded to 20 bytes, and a
	 * longer one overruns their 24-byte buffer with ArrayIndexOutOfBoundsException.
	 */
	public final static int MAX_PASSWD_LENGTH = 20;
	public final static int PAT_NUM_MSG_PRI = 2; // Numero de mensajes de emergencia
	/**
	 * Not final, but PAT_MAX_MSG and the patmsg dimensions are computed from it once, when the
	 * class is initialised. Changing it later does not resize the cache: 2 + 10 gives every port
	 * 12 message slots.
	 */
	public static int PAT_NUM_MSG_SEC = 10; // Numero de mensajes no emergencia
	public static final int PAT_MAX_MSG = PAT_NUM_MSG_PRI + PAT_NUM_MSG_SEC; // Número máximo de mensajes incluyendo emergencia

	// Timeouts por defecto
	public static final int TxTimeout = 20000; // 20 segundos
	public static final int RxTimeout = 20000; // 20 segundos

	// interface de comunicacion
	private static DeviceCommInterface comm; 
	public static boolean playAfterDownload = false;
	
	// modo de operacion PREAT
	public static boolean preatMode = true; // TRUE: Normal | FALSE: Multiempresa
	/**
	 * Set true only by getPreatStatus after a successful mode read; a failed read leaves it
	 * unchanged.
	 */
	public static boolean preatSincronizado = false; // Indica si se leyó el modo de operación del PREAT

	/**
	 * Opens a file chooser limited to WAV files in the configured LoadFolder, or "." when that is
	 * unset. Returns the chosen absolute path, or null when the dialog is cancelled or closed.
	 * configProps must already be loaded, because getLoadFolderDefault reads it directly.
	 */
	public static String getFilePath() {
		boolean chooseFile = true;
		String filePath = null;
		
		String folder = Device.getLoadFolderDefault();
		if (chooseFile) {
			JFileChooser jfc = new JFileChooser(folder);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setFileFilter(new FileNameExtensionFilter("Archivos WAV","wav"));
			int retval = jfc.showOpenDialog(null);
			if (retval != JFileChooser.APPROVE_OPTION) {
				return filePath;
			}
			filePath = jfc.getSelectedFile().getAbsolutePath();
		}
		
		return filePath;
	};
	
	/**
	 * Formats the file's last-modified time in the default time zone. File.lastModified returns 0
	 * for a missing file, so a missing file yields the epoch shown in local time.
	 */
	public static String getDTSFromFilePath(String filePath) {
		String dts = "";
		File file = new File(filePath);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		dts = sdf.format(file.lastModified());
		System.out.println("#getDTSffp:"+dts);
		return dts;
	};
	
	/**
	 * Builds the 14-byte compact form used in message headers: each character of the
	 * "ddMMyyyyHHmmss" text becomes one ASCII byte. All 14 positions are filled, so there is no
	 * terminator.
	 */
	public static byte[] getDTAFromFilePath(String filePath) {
		byte[] dta = new byte[PATMessage.DTA_LEN];
		String dt = "";
		File file = new File(filePath);
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
		dt = sdf.format(file.lastModified());
		System.out.println("#getDTAffp:"+dt);
		if (dt.isEmpty()) {
			dta[0] = 0;
		} else {
			for (int i=0; i<PATMessage.DTA_LEN; i++) {
				dta[i] = (byte)dt.charAt(i);
			}
		}
		return dta;
	};
	
	/**
	 * Same 14-byte encoding, from text already in compact form. An empty string gives all zero
	 * bytes, which getDTSfromDTA reads back as "". A non-empty string shorter than 14 characters
	 * throws StringIndexOutOfBoundsException.
	 */
	public static byte[] getDTAFromDTS(String dts) {
		byte[] dta = new byte[PATMessage.DTA_LEN];
		if (dts.isEmpty()) {
			dta[0] = 0;
		} else {
			for (int i=0; i<PATMessage.DTA_LEN; i++) {
				dta[i] = (byte)dts.charAt(i);
			}
		}
		return dta;
	};
	
	
	/**
	 * Inverse of getDTAFromDTS: collects bytes up to the first zero or the 14th byte, then inserts
	 * separators so "ddMMyyyyHHmmss" becomes "dd/MM/yyyy HH:mm:ss". A leading zero byte gives "",
	 * and between 1 and 13 non-zero bytes make the substring calls throw.
	 */
	public static String getDTSfromDTA(byte[] dta) {
		String dt = "";
		String dts = "";
		int i=0;
		while ((i<PATMessage.DTA_LEN) && (dta[i] != 0)) {
			dt = dt + (char)dta[i];
			i++;
		}
		if (dt.isEmpty()) {
			return dts; 						// todo blanco
		} else {
			dts = dts + dt.substring(0,2);		// dia
			dts = dts + "/";					
			dts = dts + dt.substring(2,4);		// mes
			dts = dts + "/";					
			dts = dts + dt.substring(4,8);		// anio
			dts = dts + " ";					
			dts = dts + dt.substring(8,10);		// hh
			dts = dts + ":";					
			dts = dts + dt.substring(10,12);	// mm
			dts = dts + ":";					
			dts = dts + dt.substring(12,14);	// ss
			return dts;
		}
	};
	
	/**
	 * Same reformatting as getDTSfromDTA, but from a String; any non-empty input shorter than 14
	 * characters throws.
	 */
	public static String getFDTSfromDTS(String dts) {		// de dts formato ddMMyyyyHHmmss a formato dd/mm/yyyy HH:mm:ss
		String fdts = "";
		if (dts.isEmpty()) { return fdts; }
		fdts = fdts + dts.substring(0,2);		// dia
		fdts = fdts + "/";					
		fdts = fdts + dts.substring(2,4);		// mes
		fdts = fdts + "/";					
		fdts = fdts + dts.substring(4,8);		// anio
		fdts = fdts + " ";					
		fdts = fdts + dts.substring(8,10);		// hh
		fdts = fdts + ":";					
		fdts = fdts + dts.substring(10,12);		// mm
		fdts = fdts + ":";					
		fdts = fdts + dts.substring(12,14);		// ss
		return fdts;
	};
	
	/**
	 * Queues work on the Swing event thread: an AudioForm is built for the data, shown, and then
	 * given the operation, port and message numbers. The method returns before any of that runs.
	 * dta is decoded only for the log line.
	 */
	public static void setAudioPlayer(byte[] data, String argFilename, int argOperation, byte prenum, byte msgnum, String fns, byte[] dta) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				String dts = getDTSfromDTA(dta);
				System.out.println("#setAudioPlayer(argFN:"+argFilename+"|argOP:"+argOperation+"|pat:"+prenum+"|msg:"+msgnum+"|fns:"+fns+"|"+dts+")");
				AudioForm af = new AudioForm(data, argFilename, dta, fns);
				af.setVisible(true);
				af.listenActionPerformed(data, argOperation, prenum, msgnum);
			}
		});
	};

	
	/**
	 * Every transfer in this class goes through the static comm field, so this must be called
	 * first.
	 */
	public static void setCommInterface(DeviceCommInterface i) {
		comm = i;
	}

	private static byte[] getPacket(int len) {
		return getPacket(len, DefaultTimeout);
	};
				
	/**
	 * Reads up to len bytes and returns a copy trimmed to the count actually read. An empty array
	 * stands for every failure: a negative count, an exception from the interface, or a first byte
	 * other than Cmd.CMD_MON_ST. Callers therefore detect errors by comparing the returned length
	 * with the length they expect.
	 */
	private static byte[] getPacket(int len, int timeout) {
		byte[] rxBuf;
		int readbytes = 0;

		rxBuf = new byte[len];
		try {
			readbytes = comm.readBytes(rxBuf, len, 0, timeout);
			if (readbytes < 0) {
				return new byte[0];
			}
		} catch(Exception e) {
			return new byte[0];
		}

		if (rxBuf[0] != Cmd.CMD_MON_ST) {
			return new byte[0];
		}
		
		byte[] retBuf = new byte[readbytes];
		System.out.printf("<%d>\n", readbytes);
		for(int j = 0; j < readbytes; j++) {
			retBuf[j] = rxBuf[j];
			System.out.printf("%c,", (char)myCast.byteToInt(retBuf[j]));
		}
		System.out.println("-");
		return retBuf;
	}

	/**
	 * Reads unframed bytes into data at offset with a fixed timeout of 2000 and lets exceptions
	 * propagate. Unlike getPacket it does no header check, so it serves replies such as the date
	 * bytes and audio chunks.
	 */
	private static int rxRaw(byte[] data, int offset, int maxlen) throws Exception {
		try {
			return comm.readBytes(data, maxlen, offset, 2000); 
		} catch(Exception e) {
			throw e;
		}
	};
	
	/**
	 * Writes the whole array unframed; a short write is turned into an exception.
	 */
	private static void sendRaw(byte[] data) throws Exception {
		try {
			if (comm.writeBytes(data, data.length, 0, 1000) != data.length) {
				System.out.println("No se pudo escribir!");
				throw new Exception("No se pudo escribir");
			}
		} catch(Exception e) {
			throw e;
		}
	};

	/**
	 * Returns 0 on success, -2 when the 4-byte header is not fully written, -3 when the payload is
	 * short, and -1 on any exception, including a failed acknowledgement after the header. The
	 * payload length comes from bytes 2 and 3: 0x14, 0x00 means 20 bytes written from offset 4.
	 * The array must therefore hold 4 + that length; bytes beyond it are not sent.
	 */
	private static int sendPacket(byte[] packet) {
		int payload_size = myCast.byteToInt(packet[2])+myCast.byteToInt(packet[3])*256;
		try {
			if(comm.writeBytes(packet, 4, 0, 1000) != 4) {
				System.out.println("No se pudo escribir!");
				return -2;
			} else {
				// Esperar por OK
				if (waitForOK() != 0) {
					throw new Exception("Err sendpacket waitforOK");
				}
				// Header-only commands end after the acknowledgement above. Callers that then call
				// waitForOK again are waiting for a second confirmation.
				if (payload_size != 0) {
					if(comm.writeBytes(packet, payload_size, 4, 1000) != payload_size) {
						System.out.println("No se pudo escribir payload");
						return -3;
					}
				}
			}
			return 0;
		} catch(Exception e) {
			return -1;
		}
	};

	/**
	 * Framed acknowledgement path, taken by waitForOK() when ConnPanel.isUSB is false.
	 */
	private static int _waitForOK() {
		return waitForOK(DefaultTimeout);
	};
	
	/**
	 * Expects a 4-byte framed reply whose second byte is the status. 0x02 gives 0, 0x03 gives 3
	 * (resend), any other value gives -2, and a missing or short reply gives -1.
	 */
	private static int waitForOK(int timeout) {
		byte[] rxBuf = getPacket(4, timeout);
		
		if (rxBuf.length != 4) {
			System.out.println("Rxbuf OK "+rxBuf.length);
			return -1;
		}
		if (rxBuf[1] == MsgType.again) {
			return MsgType.again;				// retransmitir
		}
		if (rxBuf[1] != MsgType.ok) {
			return -2;
		}
			
		return 0;
	};
	
	/**
	 * Sends command 125 with no payload, then reads four raw bytes into the same buffer as a
	 * little-endian seconds count; bytes 10 00 00 00 mean 16 seconds. Any failure throws.
	 */
	public static Date getDateTime() throws Exception {
		byte[] txBuf = new byte[4];
		long d;
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.getDateTime;
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		if (sendPacket(txBuf) == 0) {
			if (rxRaw(txBuf, 0, txBuf.length) != txBuf.length) {
				throw new Exception("Error recibiendo fecha");
			}
			d = 0;
			d += myCast.byteToInt(txBuf[0]);
			d += myCast.byteToInt(txBuf[1]) * 256;
			d += myCast.byteToInt(txBuf[2]) * 256 * 256;
			d += myCast.byteToInt(txBuf[3]) * 256 * 256 * 256;
			
			return fromUnixTime(d);
		} else {
			throw new Exception("Error enviando Ping");
		}
	};

	/**
	 * Converts seconds to milliseconds and subtracts the default zone's offset at that instant.
	 * With an offset of -3 hours (-10800000 ms), d = 0 gives a Date 3 hours after the epoch.
	 */
	public static Date fromUnixTime(long d) {
		return new Date(d * 1000 - TimeZone.getDefault().getOffset(1000 * d));
	};

	/**
	 * Little-endian 32-bit read into a long. Bytes 01 02 00 00 at offset give 1 + 2*256 = 513.
	 * offset + 3 must lie within buf.
	 */
	public static long parseU32(byte[] buf, int offset) {
		long t = 0;
		t += myCast.byteToInt(buf[offset+0]);
		t += myCast.byteToInt(buf[offset+1]) * 256;
		t += myCast.byteToInt(buf[offset+2]) * 256 * 256;
		t += myCast.byteToInt(buf[offset+3]) * 256 * 256 * 256;

		return t;
	};

	/**
	 * 16-bit little-endian counterpart: bytes 34 12 give 0x34 + 0x12*256 = 4660.
	 */
	public static int parseU16(byte[] buf, int offset) {
		int t = 0;
		t += myCast.byteToInt(buf[offset+0]);
		t += myCast.byteToInt(buf[offset+1]) * 256;

		return t;
	};

	public static void stopAllPorts() throws Exception {
		System.out.println("#stopAllPorts");
	};
	/**
	 * Header-only command. sendPacket already consumes the header's acknowledgement, so waitForOK
	 * here waits for a second one, and any non-zero result, including 3, becomes an exception.
	 */
	public static void factoryReset() throws Exception {
		byte[] txBuf = new byte[4];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.factoryReset;
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		if (sendPacket(txBuf) == 0) {
			if (waitForOK() != 0) throw new Exception("Error esperando confirmaci\u00f3n");
		} else {
			throw new Exception("Error enviando");
		}
	
	};
	/**
	 * Same two-acknowledgement pattern as factoryReset, with opcode 0x0b.
	 */
	public static void resetDevice() throws Exception {
		byte[] txBuf = new byte[4];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.resetDevice;
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		if (sendPacket(txBuf) == 0) {
			if (waitForOK() != 0) throw new Exception("Error esperando confirmaci\u00f3n");
		} else {
			throw new Exception("Error enviando");
		}
	
	};
	
	/**
	 * Same two-acknowledgement pattern, with opcode 0x0c.
	 */
	public static void resetPreat() throws Exception {
		byte[] txBuf = new byte[4];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.resetPAT;
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		if (sendPacket(txBuf) == 0) {
			if (waitForOK() != 0) throw new Exception("Error esperando confirmaci\u00f3n");
		} else {
			throw new Exception("Error enviando");
		}
	
	};
	
	/**
	 * Same two-acknowledgement pattern, with opcode 0x04.
	 */
	public static void resetCPU() throws Exception {
		byte[] txBuf = new byte[4];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.resetCPU;
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		if (sendPacket(txBuf) == 0) {
			if (waitForOK() != 0) throw new Exception("Error esperando confirmaci\u00f3n");
		} else {
			throw new Exception("Error enviando");
		}
	
	};
	
	/**
	 * Same two-acknowledgement pattern, with opcode 0x04.
	 */
	public static void resetAllFlash() throws Exception {
		byte[] txBuf = new byte[4];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = 0x04;
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		if (sendPacket(txBuf) == 0) {
			if (waitForOK() != 0) throw new Exception("Error esperando confirmaci\u00f3n");
		} else {
			throw new Exception("Error enviando");
		}
	
	};
	
	/**
	 * Chooses the path by ConnPanel.isUSB. Non-USB links use the 4-byte framed reply of
	 * waitForOK(int); USB links read one byte and compare it with ReqTypes.USBCMD_OK. Returns 0 on
	 * success, -1 when nothing usable arrived, -2 on a wrong code; 3 can come only from the framed
	 * path.
	 */
	public static int waitForOK() throws Exception {
		byte[] rxBuf;
		
		if (!ConnPanel.isUSB) return _waitForOK();
		
		// getPacket still requires this single byte to equal Cmd.CMD_MON_ST; otherwise it returns
		// an empty array and this method returns -1.
		rxBuf = getPacket(1, DefaultTimeout);
		if (rxBuf.length != 1) {
			System.out.println("Rxbuf OK "+rxBuf.length);
			return -1;
		}
		if (rxBuf[0] != ReqTypes.USBCMD_OK) {
			return -2;
		}
			
		return 0;
	};

	/**
	 * One-byte unframed ping. Only a failed write or an exception from waitForOK propagates,
	 * because the acknowledgement code is not checked.
	 */
	public static void ping() throws Exception {
		byte[] txBuf;
		
		System.out.println("#ping|isUSB:"+ConnPanel.isUSB);
		txBuf = new byte[1];
		txBuf[0] = ReqTypes.USBCMD_PING;
		sendRaw(txBuf);
		waitForOK();
	};
	
	/**
	 * Framed ping with opcode 0x64. It succeeds only if both the header acknowledgement and a
	 * second waitForOK succeed.
	 */
	public static void _ping() throws Exception {
		byte[] txBuf = new byte[4];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.Ping;
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		if (sendPacket(txBuf) == 0) {
			if (waitForOK() != 0) throw new Exception("Error esperando Ping");
		} else {
			throw new Exception("Error enviando Ping");
		}
	};

	/**
	 * Uploads a file in four steps: opcode 0x05 with no payload, the file size as four raw
	 * little-endian bytes, the contents in acknowledged 512-byte blocks (the last one padded with
	 * zeros), and a final acknowledgement. A missing file throws before anything is sent.
	 */
	public static void writePAMsgs(String filename) throws Exception {
        File fin = new File(filename);
        if (!fin.exists())
        {
        	throw new Exception("No se encontr\u00f3 el archivo "+filename);
        }


		try {
			FileInputStream fins = new FileInputStream(filename);
			byte[] indata = new byte[(int)fin.length()];
			fins.read(indata);
			fins.close();
			
			byte[] txBuf = new byte[4];
			txBuf[0] = Cmd.CMD_MON_ST;
			txBuf[1] = ReqTypes.writePAMsgs;
			txBuf[2] = 0x00;
			txBuf[3] = 0x00;
			if (sendPacket(txBuf) != 0) {
				throw new Exception("Error enviando writePAMsgs");
			}
			
			// Enviar tamaño
			txBuf[0] = myCast.intToByte(indata.length&0xff);
			txBuf[1] = myCast.intToByte((indata.length>>8)&0xff);
			txBuf[2] = myCast.intToByte((indata.length>>16)&0xff);
			txBuf[3] = myCast.intToByte((indata.length>>24)&0xff);
			// The size goes out raw, not framed: a 1300-byte file is sent as 14 05 00 00.
			sendRaw(txBuf);
			
			// esperar ok
			if (waitForOK() != 0) {
				throw new Exception("Error esperando confirmaci\u00f3n tama\u0144o");
			}
			
			// ok, empezar a bombear datos
			long lastTime = System.currentTimeMillis();
			// Progress and speed are logged every 20 blocks. Speed is 512*20 bytes over the
			// elapsed milliseconds, scaled to seconds: 10240 bytes in 500 ms prints 20480
			// bytes/sec.
			long cadaCuanto = 20;
			
			// enviar bloque por bloque, y esperar la confirmación; el último bloque va completado con ceros
			for (int i=0; i<(indata.length+511)/512; i++) {
				for (int j=0; j<8; j++) {
					byte[] dataBuf = new byte[maxPacketSize];
					for (int k=0; k<maxPacketSize && i*512+j*maxPacketSize+k<indata.length; k++) {
						dataBuf[k] = indata[i*512+j*maxPacketSize+k];
					}					
					sendRaw(dataBuf);
				}
				int waitOk = waitForOK();
				// A reply of 3 asks for the block again. Decrementing i makes the loop's i++ land
				// on the same block, and repeats have no limit.
				if (waitOk == MsgType.again) {
					System.out.println("AGAIN");
					i--;
				}
				else if (waitOk != 0) {
					throw new Exception("Error esperando confirmaci\u00f3n paquete "+i);					
				}
				else {
					if (i % cadaCuanto == 0) {
						long now = System.currentTimeMillis();
						System.out.println("Velocidad: "+((1000.0*512*cadaCuanto)/(now-lastTime))+" bytes/sec");
						System.out.println("Progreso: "+(100.0*i/(indata.length/512)));
						lastTime = now;
					}
				}
			}
			if (waitForOK() != 0) {
				throw new Exception("Error esperando confirmaci\u00f3n final");
			}
		} catch (Exception e) {
			throw e;
		}
	};
	
	/**
	 * Pads the number to five digits behind "PA4": 42 becomes "PA400042", and numbers of six or
	 * more digits are kept whole.
	 */
	public static String getSerialNumberString() throws Exception {
		String s = String.valueOf(getSerialNumber());
		int addz = 5 - s.length();
		
		for (int i=0; i<addz; i++) s = "0"+s;
		
		return "PA4"+s;
	};
	
	/**
	 * Opcode 0x07, then an 8-byte reply whose bytes 4 to 7 form a little-endian value.
	 */
	private static int getSerialNumber() throws Exception {
		byte[] txBuf = new byte[4];
		byte[] rxBuf;
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = 0x07;
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		
		// Drains stale input first, so the read below gets this command's reply rather than
		// leftover bytes.
		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		
		rxBuf = getPacket(8);
		if (rxBuf.length != 8) {
			throw new Exception("Error length rx");
		}
		
		int ret = myCast.byteToInt(rxBuf[4]) +
				  256 * myCast.byteToInt(rxBuf[5]) + 
				  65536 * myCast.byteToInt(rxBuf[6]) +
				  16777216 * myCast.byteToInt(rxBuf[7]);
		
		return ret;
		
	};
	
	/**
	 * Sends opcode 0x00 with one payload byte of 0; the length field limits the write to 5 of the
	 * 16 buffer bytes. Then reads four separate 20-byte replies, one per port. Each holds the port
	 * number at byte 4, a 16-bit status at 8, a 16-bit onMBox at 12 and a 32-bit mSecElapsed at
	 * 16, all little-endian.
	 */
	public static PortInfo[] getPortInfo() throws Exception {
		PortInfo[] pi = new PortInfo[MAX_PORTS];
		byte[] txBuf = new byte[16];
		byte[] rxBuf;
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.sendInfo;
		txBuf[2] = 0x01;
		txBuf[3] = 0x00;
		txBuf[4] = 0x00;
		
		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		
		for (int i=0; i<MAX_PORTS; i++) {
			pi[i] = new PortInfo();
			rxBuf = getPacket(20);
			if (rxBuf.length != 20) {
				throw new Exception("Error recibiendo");
			}
			pi[i].numPort = myCast.byteToInt(rxBuf[4]);
			pi[i].status = myCast.byteToInt(rxBuf[8]) + 256 * myCast.byteToInt(rxBuf[9]);
			pi[i].onMBox = myCast.byteToInt(rxBuf[12]) + 256 * myCast.byteToInt(rxBuf[13]);
			pi[i].mSecElapsed = myCast.byteToInt(rxBuf[16]) + 256 * myCast.byteToInt(rxBuf[17]) + 65536 * myCast.byteToInt(rxBuf[18]) + 16777216 * myCast.byteToInt(rxBuf[19]);
		}
		
		return pi;
	
	}

	
	/**
	 * Discards pending input by reading with a zero timeout until a read returns 0 or less, or
	 * throws. It is called before commands whose reply comes through getPacket, so old bytes are
	 * not taken as the answer.
	 */
	static void flushInput() {
		byte[] b = new byte[maxPacketSize];
		int rxed = 1;
		
		while (rxed > 0) {
			try {
				rxed = comm.readBytes(b, b.length, 0, 0);
			} catch(Exception e) {
				rxed = 0;
			}
		}	
	}

	/**
	 * Opcode 15 with the password as a zero-padded 20-byte payload, one byte per char (its low 8
	 * bits). Any non-zero acknowledgement, including the resend code 3, is reported as an invalid
	 * password.
	 */
	public static void doAuth(String passwd) throws Exception {
		byte[] txBuf = new byte[24];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.auth;
		txBuf[2] = MAX_PASSWD_LENGTH;
		txBuf[3] = 0;
		
		int i;
		for (i = 0; i < passwd.length(); i++) {
			txBuf[i+4] = (byte)(passwd.charAt(i));
		}

		for (i = passwd.length(); i < MAX_PASSWD_LENGTH; i++) {
			txBuf[4+i] = 0;
		}

		if (sendPacket(txBuf) == 0) {
			if (waitForOK() != 0) {
				throw new Exception("Contraseña no válida");
			}
		} else {
			throw new Exception("Error enviando datos");
		}
		
	}
	
	/**
	 * Same padded 20-byte layout as doAuth, with opcode 16; a failed confirmation throws.
	 */
	public static void changeAuth(String passwd) throws Exception {
		byte[] txBuf = new byte[24];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.changeAuth;
		txBuf[2] = MAX_PASSWD_LENGTH;
		txBuf[3] = 0;
		
		int i;
		for (i = 0; i < passwd.length(); i++) {
			txBuf[i+4] = (byte)(passwd.charAt(i));
		}

		for (i = passwd.length(); i < MAX_PASSWD_LENGTH; i++) {
			txBuf[4+i] = 0;
		}

		if (sendPacket(txBuf) == 0) {
			if (waitForOK() != 0) {
				throw new Exception("Cambio auth fallida");
			}
		} else {
			throw new Exception("Error enviando");
		}		
		
	
	}
	
	/**
	 * Opcode 0x3c with a 12-byte payload: address, mask and gateway, four bytes each in getAddress
	 * order (most significant first). sendPacket's own acknowledgement covers the header; the
	 * waitForOK afterwards covers the payload.
	 */
	public static void setIPConfig(Inet4Address ip, Inet4Address mask, Inet4Address gateway) throws Exception {
		byte[] txBuf = new byte[16];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.setIPConfig;
		txBuf[2] = 0x0c;
		txBuf[3] = 0x00;
		
		int i = 0;
		for (i = 0; i < 4; i++) {
			txBuf[4+i] = ip.getAddress()[i]; 
		}
		for (i = 0; i < 4; i++) {
			txBuf[8+i] = mask.getAddress()[i]; 
		}
		for (i = 0; i < 4; i++) {
			txBuf[12+i] = gateway.getAddress()[i]; 
		}
		
		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		
		if (waitForOK() != 0) {
			throw new Exception("Error rx OK");
		}
			
	};
	
	/**
	 * Mirror of setIPConfig: a 16-byte reply carries address, mask and gateway at offsets 4, 8 and
	 * 12. getByAddress on four bytes yields an Inet4Address, so the casts hold.
	 */
	public static Inet4Address[] getIPConfig() throws Exception {
		Inet4Address[] ret = new Inet4Address[3];
		
		byte[] txBuf = new byte[4];
		byte[] rxBuf;
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.getIPConfig;
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		
		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		
		rxBuf = getPacket(16);
		if (rxBuf.length != 16) {
			throw new Exception("Error length rx");
		}
		
		byte[] ip = new byte[4 ];
		int i;
		for (i = 0; i < 4; i++) {
			ip[i] = rxBuf[4+i];
		} 
		byte[] mask = new byte[4 ];
		for (i = 0; i < 4; i++) {
			mask[i] = rxBuf[8+i];
		} 
		byte[] gw = new byte[4 ];
		for (i = 0; i < 4; i++) {
			gw[i] = rxBuf[12+i];
		}
	
   		ret[0] = (Inet4Address)Inet4Address.getByAddress(ip);
   		ret[1] = (Inet4Address)Inet4Address.getByAddress(mask);
   		ret[2] = (Inet4Address)Inet4Address.getByAddress(gw);
		
		return ret;
	}
	
	/**
	 * Opcode 0x7a with a single payload byte, 1 when enableStats is true and 0 otherwise.
	 */
	public static void resetStats(boolean enableStats) throws Exception {
		byte[] txBuf = new byte[5];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.resetStats;
		txBuf[2] = 1;
		txBuf[3] = 0;
		txBuf[4] = 0;
		if (enableStats) {
			txBuf[4] = 1;
		}
		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		if (waitForOK() != 0) {
			throw new Exception("Error rx OK");
		}
	}

	/**
	 * Opcode 0x79. Of the 20-byte reply, the 16 bytes after the header are parsed by
	 * Stats.fromByteArray from offset 4.
	 */
	public static Stats getStats() throws Exception {
		byte[] txBuf = new byte[4];
		byte[] rxBuf;
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.getStats;
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		
		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		
		rxBuf = getPacket(20);
		if (rxBuf.length != 20) {
			throw new Exception("Error length rx: "+rxBuf.length);
		}
		
		return Stats.fromByteArray(rxBuf, 4);
	}
	
	/**
	 * Opcode 0x3e with one payload byte, 1 or 0; only 5 buffer bytes are sent because the length
	 * field is 1.
	 */
	public static void enableEthernet(boolean enable) throws Exception {
		byte[] txBuf = new byte[16];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.enableEthernet;
		txBuf[2] = 0x01;
		txBuf[3] = 0x00;

		if (enable) {
			txBuf[4] = 0x01;
		} else {
			txBuf[4] = 0x00;
		}
		
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		
		if (waitForOK() != 0) {
			throw new Exception("Error rx OK");
		}
	};
	
	public static void setDeviceDefault(int def_idx) throws Exception {
		byte[] txBuf = new byte[16];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.setDeviceDefault;
		txBuf[2] = 0x01;
		txBuf[3] = 0x00;
		txBuf[4] = myCast.intToByte(def_idx);
	};
	
	/**
	 * Opcode 0x3f, answered by a 5-byte reply; any non-zero value at byte 4 means enabled.
	 */
	public static boolean isEthernetEnabled() throws Exception {
		byte[] txBuf = new byte[4];
		byte[] rxBuf;
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.isEthEnabled;
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		
		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		
		rxBuf = getPacket(5);
		if (rxBuf.length != 5) {
			throw new Exception("Error length rx");
		}
		
		if (rxBuf[4] ==  0) {
			return false;
		} else {
			return true;
		}
	};
	
	/**
	 * Updates only the local patcfg cache; nothing is sent. cfg.num_pat selects the row and must
	 * be 0 to MAX_PORTS - 1. toByteArray must yield at most 6 bytes, or the copy throws.
	 */
	public static void PATSaveConfig(PATConfig cfg) throws Exception {
		byte[] bcfg = cfg.toByteArray();
		int pat_num = cfg.num_pat;
		int pat_hab = cfg.PATenable;
		System.out.println("#PATSaveConfig:|"+pat_num+"|Enable:|"+pat_hab+"|");
	
		for (int i=0; i<bcfg.length; i++) {
			patcfg[pat_num][i] = bcfg[i];
		}
	};
	
	/**
	 * One 6-byte configuration row per port, filled by PATInit and PATSaveConfig and read by
	 * PATGetConfig.
	 */
	static byte[][] patcfg = new byte[MAX_PORTS][PATConfig.structSize];
	/**
	 * Resets both caches. Each patcfg row gets its port index in byte 0, 1 in byte 1, 0xac in byte
	 * 5 and zero elsewhere, and every patmsg slot is zeroed. patmsg is declared further down but
	 * is already allocated here, since static fields are set up when the class loads.
	 */
	public static void PATInit() {
	    for (int j=0; j<MAX_PORTS; j++) {
	        for (int i=0; i<PATConfig.structSize; i++) {
	        	patcfg[j][i] = 0;
	            if (i==0) {						// numpreat: 0,1,2,3
	               patcfg[j][i] = (byte)j;
	            }
	            if (i==1) {						// Enable= 1
	               patcfg[j][i] = 1;
	            }
	            if (j==0 && i==4) {				// Mode: 0
				   patcfg[j][i] = 0;
	            }
               if (i==5) {						// 5:  Serie 0xac
                  patcfg[j][i] = (byte)0xac;
               }	            	
	        }
	    }
	    
	    for (int k=0; k<MAX_PORTS;k++) {
	          for (int j=0; j<Device.PAT_MAX_MSG;j++) {
	                for (int i=0; i<PATMessage.configStructSize; i++) {
	            	  patmsg[k][j][i] = 0;
	                }
	            }
	    }
	};
	
	/**
	 * Reads the cached row rather than the device, so an index outside 0 to MAX_PORTS - 1 throws.
	 * num_pat is then set from the argument, replacing whatever fromByteArray produced.
	 */
	public static PATConfig PATGetConfig(int pat_num) throws Exception {
		byte[] newBuf = new byte[PATConfig.structSize];
		for (int i=0; i<PATConfig.structSize; i++) { newBuf[i] = patcfg[pat_num][i];}
		PATConfig pc = PATConfig.fromByteArray(newBuf);
		pc.num_pat = pat_num;
		return pc;
	};
	/**
	 * Device-side counterpart of PATGetConfig: opcode 0x53 with the port as one payload byte.
	 * Bytes 4 to 9 of the 10-byte reply are parsed as the 6-byte configuration.
	 */
	public static PATConfig _PATGetConfig(int pat_num) throws Exception {
		System.out.println("#_PATGetConfig");
		byte[] txBuf = new byte[5];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.PATGetConfig;
		txBuf[2] = 0x01;
		txBuf[3] = 0x00;
		txBuf[4] = myCast.intToByte(pat_num);
		
		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		
		byte[] rxBuf1 = getPacket(10);
		if (rxBuf1.length != 10) {
			throw new Exception("Error length rx + "+ rxBuf1.length);
		}
		
		byte[] newBuf = new byte[PATConfig.structSize];
		for (int i=0; i<newBuf.length; i++) {
			newBuf[i] = rxBuf1[i+4];
		}
		System.out.printf("#_PATGetConfig(%d|%d)",newBuf.length,pat_num);
		
		PATConfig pc = PATConfig.fromByteArray(newBuf);
		pc.num_pat = pat_num;
		return pc;
	};

	/**
	 * Writes a header into the cache only. dur is a byte count turned into whole sectors by
	 * integer division, so 1500 becomes 2. The serialized header must fit the 62-byte slot, or
	 * arraycopy throws.
	 */
	public static void PATUpdateAudioHeader(int pat,
			  							    int msg,
			  							    String dsc,
			  							    int dur,
			  							    String dts) throws Exception {
		PATMessage pmsg = new PATMessage();
		pmsg.descripcion = dsc;
		pmsg.duracion = dur/FLASH_SECTOR_SIZE;
		pmsg.dts = dts;
		pmsg.valido = true;
		
		byte[] bmsg = pmsg.toByteArray();
		System.out.println("#PUPD_audio("+pat+"|"+msg+"):|"+pmsg.descripcion+"|"+pmsg.getDurationSecs()+"|"+pmsg.valido+"|"+pmsg.dts+"|");
		int len = bmsg.length;
		
		System.arraycopy(bmsg, 0, patmsg[pat][msg], 0, len);
		System.out.printf("#afterUPD:valid|%02X|\n",patmsg[pat][msg][2]);
	};
	
	/**
	 * Cache-only write like PATUpdateAudioHeader. Serialization or copy failures are logged and
	 * swallowed, so the caller is not told when the slot stays unchanged.
	 */
	public static void PATSetAudioHeader(int pat, int msg, PATMessage pmsg) {
		System.out.println("#PSET_audio("+pat+"|"+msg+"):|"+pmsg.descripcion+"|"+pmsg.getDurationSecs()+"|"+pmsg.valido+"|"+pmsg.dts+"|");		
		try {
			byte[] bmsg = pmsg.toByteArray();
			int len = bmsg.length;
			System.arraycopy(bmsg, 0, patmsg[pat][msg], 0, len);
		} catch (Exception ex) { System.out.println("#Error(PATsah):"+ex.getMessage());  }
	};
	
	/**
	 * Drops everything from the last dot: "aviso.wav" gives "aviso" and "a.b.wav" gives "a.b".
	 * With no dot, lastIndexOf returns -1 and substring throws.
	 */
	public static String trimExt(String desc) {
		String a_name = "";

		int idx_point = desc.lastIndexOf(".");
		a_name = desc.substring(0, idx_point);
		
		System.out.println("#trimExt:|"+desc+"|"+a_name+"|");
		return a_name;
	};
	
	/**
	 * Stores the header in the cache, dumps it in hex, then starts operation 11 through
	 * usbInterface with the path "wav/" plus the description. The description therefore doubles as
	 * a file name under wav/.
	 */
	public static void PATSaveAudioHeader(int preat, int m, PATMessage pmsg) throws Exception{
		byte[] bmsg = pmsg.toByteArray();
		System.out.println("#PSAH_audio:|"+pmsg.descripcion+"|"+pmsg.getDurationSecs()+"|"+pmsg.valido+"|");		
		int len = bmsg.length;
		for (int i=0; i<len; i++) {
			patmsg[preat][m][i] = bmsg[i];
			System.out.printf("%02X|",bmsg[i]);
		}
		System.out.println();
		// Converted to 1-based numbers, as in every other call to usbInterface, while the cache
		// indices stay 0-based.
		int p = preat+1;
		int m1 = m+1;						
		String fname = "wav/"+pmsg.descripcion;
		usbInterface(fname,11,p,m1);
	}; 

	/**
	 * Turns each byte into a char, skips the first 21 and keeps the text up to the first zero
	 * byte; a 31-byte block leaves at most 10 characters. Input shorter than 21 bytes, or with no
	 * zero after position 21, makes substring throw.
	 */
	public static String getDeviceVersion(byte data[]) {
		int i;
		int numBytes;
		numBytes=data.length;
		
		StringBuilder sbData = new StringBuilder();
		System.out.printf("_getDV:|");
		for(i=0;i<numBytes;i++) {
			System.out.printf("%02X|",data[i]);
			sbData.append((char)data[i]);
		}
		System.out.printf("\n");
		String str = sbData.toString();
		str = str.substring(21);
		int endpos = str.indexOf(0);
		
		str = str.substring(0, endpos);
		return str;
	};
	
	/**
	 * Opens the USB link, reads the mode and version blocks through mainFrame, and fills the
	 * device fields from them. Returns true only if every step succeeds. On failure it logs and
	 * returns false, and fields assigned before the failure keep their new values.
	 */
	public static boolean getDeviceID() {
		boolean valid = false;
		boolean enabled = false;
		String s_serie = "";
		String s_version = "";
		String s_preat_mode = "";
		int rxLength = 0;
		
		try {
			if (!mainFrame.openUSB()) {
				UICore.MsgErr("Error de comunicaci\u00f3n:\n"+
						"No se puede abrir el puerto USB.\n\n"+
						"Verificar que el cable de comunicaci\u00f3n\n"+
						"USB est\u00E1 conectado correctamente\n"+
						"y que el equipo est\u00E1 encendido.\n");
				return valid;
			}
			
			// Only the non-isAVIU28 branch reads the mode block. getPreatModeStrFromData also sets
			// preatMode as a side effect.
			if (!mainClass.isAVIU28) {
				// Leer modo de funcionamiento
				rxLength = 4;
				byte[] d = new byte[rxLength];
				d = mainFrame.readPretModeInfo(rxLength);
				deviceMode = getPreatModeStrFromData(d);
			} else {
				// en el AVIU28 el modo de funcionamiento es "NORMAL"
				deviceMode = "NORMAL";
			}
			System.out.println("_preat_mode_str:|"+deviceMode+"|");
	
			// Leer datos de version
			rxLength = 31;
			// The isAVIU28 branch reads 64 bytes, enough for serial bytes 8 to 11 and the marker
			// at 31 to 34 checked below.
			if (mainClass.isAVIU28) rxLength = 64;
			System.out.println("_rxLength:|"+rxLength+"|");
			byte[] dd = new byte[rxLength];
			dd = mainFrame.readInfo(rxLength);
			
			s_version = getDeviceVersion(dd);
			if (mainClass.isAVIU28) {
				// The device keeps each 16-bit word of the serial low byte first: bytes 9, 8, 11, 10
				// give its BCD digits in order.
				s_serie = String.format("%02x%02x%02x%02x",dd[9], dd[8], dd[11], dd[10] );   
			} else {
				s_serie = "[externo]";
			}
			
			deviceSerialNumber = s_serie;
			deviceFirmwareVersion = s_version;
			
			if (mainClass.isAVIU28) {
				deviceCode = "NEXO PREAT onboard";
				deviceModule = "PBX: NEXO AVIU 2.8";
			} else {
				deviceModule = "PBX: NEXO CIO 144";
			}

			if (mainClass.isAVIU28) {
				// en el AVIU28 el equipo puede estar desactivado
				byte[] licpresent = { (byte)0xAA, (byte)0x55, (byte)0x2A, (byte)0xA0 };
				// Any mismatch in the four-byte marker sets the mode text to DESACTIVADO and
				// leaves enabled false.
				if ((dd[31] != licpresent[0]) || (dd[32] != licpresent[1]) || (dd[33] != licpresent[2]) || (dd[34] != licpresent[3]) ) {
					deviceMode = "DESACTIVADO";
				} else {
					enabled = true;
				}
			} else {
				enabled = true;
			}
			deviceEnabled = enabled;
			valid = true;
			System.out.println("_getDeviceID:|valid:"+valid+"|enabled:"+enabled+"|");
		} catch (Exception ex) {
		    System.out.println("#Error(getDeviceID):"+ex.getMessage());
		    
		}
		return valid;
	};

	
	/**
	 * Builds an HTML table from the device fields, with row labels from DataServices. Swing
	 * renders it as HTML because the text starts with "<html>". It shows whatever getDeviceID last
	 * stored.
	 */
	public static void showInfo() {
		String title = "Información PREAT";
		String content = "";
		
		content = content + "<html><table border='0' style=\"border-collapse: collapse;\">";
		
		content = content + "<tr bgcolor=#E5E5D5><td>"+DataServices.getRoot0Name(0) +"</td><td><b>"+ deviceCode +"</b></td></tr>";
		content = content + "<tr bgcolor=#E5E5D5><td>"+DataServices.getRoot0Name(1) +"</td><td><b>"+ deviceFirmwareVersion +"</b></td></tr>";
		content = content + "<tr bgcolor=#E5E5D5><td>"+DataServices.getRoot0Name(2) +"</td><td><b>"+ deviceSerialNumber +"</b></td></tr>";
		content = content + "<tr bgcolor=#E5E5D5><td>"+DataServices.getRoot0Name(3) +"</td><td><b>"+ deviceModule +"</b></td></tr>";
		
		content = content + "<tr><td>&nbsp;</td></tr>";		// salto de linea
		if (deviceEnabled) {
			content = content + "<tr color=teal><td><b>"+DataServices.getDiag0Name(0)+"</b></td><td><b>"+ deviceMode +"</b></td></tr>";
		} else {
			content = content + "<tr color=red><td><b>"+DataServices.getDiag0Name(0)+"</b></td><td><b>"+ deviceMode +"</b></td></tr>";
		}

		content = content + "<tr><td>&nbsp;</td></tr>";		// salto de linea
		
		content = content + "</table></html>";
	    JOptionPane.showMessageDialog(null, content, title, JOptionPane.INFORMATION_MESSAGE);
	};


	/**
	 * Compares the first four bytes with a fixed marker. A match gives "MULTIEMPRESA" and sets
	 * preatMode false; anything else gives "NORMAL" and true. An array shorter than 4 throws
	 * inside the try, so "NORMAL" is returned and preatMode keeps its previous value.
	 */
	public static String getPreatModeStrFromData(byte[] data) {
		boolean pmode=true;
		String modeStr = "NORMAL";
		try {
			System.out.println("_getPreatModeFromData");
			System.out.printf("_data:|%02X|%02X|%02X|%02X|\n",data[0],data[1],data[2],data[3] );

			// busco la marca de modo multiempresa
			byte[] mem_emp = {0x12, 0x34, 0x56, 0x78};
			
			if ( (data[0] == mem_emp[0]) && (data[1] == mem_emp[1]) && (data[2] == mem_emp[2]) && (data[3] == mem_emp[3]) ) {
				modeStr = "MULTIEMPRESA";
				pmode=false;
			} else {
				modeStr = "NORMAL";
				pmode=true;
			}
			preatMode = pmode;
		} catch (Exception ex) { System.out.println("ex(gPMSFD):|"+ex.getMessage()+"|"); }
		System.out.printf("#preat_mode_str:|%s|\n",modeStr);
		return modeStr;
	};
	
	/**
	 * Same marker test as getPreatModeStrFromData, but it reads the bytes itself after calling
	 * getPingResponse on a new mainFrame. On any exception, pmode stays true, so the result and
	 * preatMode fall back to normal mode and preatSincronizado is left unchanged.
	 */
	public static boolean getPreatStatus() {
		// prueba el modo de operacion
		// 0x12345678 = EMPRESA: Multiempresa
		// otro valor = NORMAL : normal
		byte[] mem_emp = {0x12, 0x34, 0x56, 0x78};
		boolean ping_rsp =false; 
		boolean pmode=true;
		try {
			System.out.println("_getPreatMode");
			mainFrame mf = new mainFrame(false);
			ping_rsp=mf.getPingResponse();
			
			byte[] data = mainFrame.readPretModeInfo(4);
			System.out.printf("_data:|%02X|%02X|%02X|%02X|\n",data[0],data[1],data[2],data[3] );
			if ( (data[0] == mem_emp[0]) && (data[1] == mem_emp[1]) && (data[2] == mem_emp[2]) && (data[3] == mem_emp[3]) ) {
				pmode=false;					// MULTIEMPRESA
			} 
			preatSincronizado = true;
		} catch (Exception ex) { System.out.println("ex(gPS):|"+ex.getMessage()+"|"); }
		preatMode = pmode;
		return pmode;
	};
	
	/**
	 * Hands an operation to a new mainFrame. op -1 builds one only to ping; any other op passes
	 * the file name, port, message and the shared frameToNotify to its constructor. This file uses
	 * op 10 from PATGetAudioData and op 11 from PATSaveAudioHeader.
	 */
	public static void usbInterface(String fname, int op, int pat, int msg) throws Exception{
		System.out.println("#usbInterface:|"+fname+"|op:"+op+"|pat:"+pat+"|msg:"+msg+"|");
		if (!EventQueue.isDispatchThread()) {
			// Called from the transfer workers: the mainFrame is built on the event dispatch thread.
			final Exception[] err = new Exception[1];
			EventQueue.invokeAndWait(new Runnable() { public void run() {
				try { usbInterface(fname, op, pat, msg); } catch (Exception ex) { err[0] = ex; } } });
			if (err[0] != null) throw err[0];
			return;
		}
		if (op==-1) {
			mainFrame mf = new mainFrame(false);
			mf.setLocationRelativeTo( null );
			mf.usbPing();
		} else {
			mainFrame mf= new mainFrame(fname,op,pat,msg, frameToNotify);
			mf.setLocationRelativeTo( null );
		}
	};	
 
	/**
	 * Stores only the pair (0, 0), copying into patgmc1; other pairs are just logged. Bytes widen
	 * with their sign into the int array, so 0xC4 is stored as -60, and input longer than
	 * patgmc1's 48 entries throws.
	 */
	public static void saveByteArray(int pat, int msg, byte[] bmsg) throws Exception{
		int len = bmsg.length;
		PATMessage _msg = PATMessage.fromByteArray(bmsg);
		
		System.out.printf("#saveByteArray:%d|%d|%s|\n",pat,msg, _msg.descripcion);
		if ((pat==0) && (msg==0)) {
			for (int i=0; i<len; i++) {
				patgmc1[i] = bmsg[i];
				System.out.printf("%02X|",bmsg[i]);
			}
		}
		System.out.println();
		
	};
	

	//----------------------------------------------------------------------------
	// Enviar valores de msg structure de PAT. Comando OpCode 0x51 - (81)
	// Se envía la cabecera con el tamaño y luego los datos del mensaje
	//-------------------------------------------------------------------------
	public static void _PATSaveAudioHeader(int preat, int m, PATMessage pmsg) throws Exception {
		// The 4-byte payload holds port, message and the header length as 16-bit little-endian, so
		// 62 bytes give 0x3e 0x00. The header bytes then follow as a raw write with their own
		// acknowledgement.
		byte[] bmsg = pmsg.toByteArray();
		byte[] txBuf = new byte[8];

		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.PATSaveMsgConfig;
		txBuf[2] = 0x04;
		txBuf[3] = 0x00;
		
		txBuf[4] = myCast.intToByte(preat);
		txBuf[5] = myCast.intToByte(m);
		txBuf[6] = myCast.intToByte(bmsg.length&0xff);
		txBuf[7] = myCast.intToByte((bmsg.length>>8)&0xff);
		
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		if (waitForOK() != 0) {
			throw new Exception("Error rx OK");
		}

		sendRaw(bmsg);
		if (waitForOK() != 0) {
			throw new Exception("Error rx OK 2");
		}		
	};
		
	/**
	 * Reads the cached header and sets its valid flag. When disabling, it clears description,
	 * duration and date; a zero first dta byte reads back as an empty date. The header goes back
	 * to the cache only, and any failure is rethrown as a new Exception carrying only the message.
	 */
	public static void PATUpdateMsgInfo(int pat_num,
										int msg_num,
										boolean enabled) throws Exception {
		System.out.println("#PATUpdateMsgInfo:|pat:"+pat_num+"|msg:"+msg_num+"|enabled:"+enabled+"|");
		try {
			PATMessage pmsg = PATGetAudioHeader(pat_num, msg_num);		// Leo el header
			pmsg.valido = enabled; // si no esta habilitado se borran los datos
			if (!enabled) {
				pmsg.descripcion = "";					
				pmsg.duracion = 0;
				pmsg.dts = "";
				pmsg.dta[0]=0;
			}
			
			Device.PATSetAudioHeader(pat_num, msg_num, pmsg);

		} catch (Exception ex) { throw new Exception(ex.getMessage()); }
		
	};
	
	// ---------------------------------------------------------------------
	//  Almacenamiento de mensajes en memoria del equipo
	//  Cada mensaje ocupa 62 bytes
	static byte[][][] patmsg = new byte[MAX_PORTS][PAT_MAX_MSG][PATMessage.configStructSize];
	
	
	// Mensaje 0 grabado por definición
	static int[] patgmc0 = {
		0x00, 0x00, 0x01, 0xAB, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xF1, 0xFE,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};

	// Mensaje 1 DIURNO grabado por definición
	static int[] patgmc1 = {
		0xC4, 0x00, 0x01, 0x01, 0x03, 0x02, 0x02, 0x02, 
		0x04, 0x01, 0x02, 0x01, 0x01, 0x01, 0xF1, 0xFE, 
		0x6E, 0x65, 0x78, 0x6F, 0x5F, 0x64, 0x69, 0x75,
		0x72, 0x6E, 0x6F, 0x2E, 0x77, 0x61, 0x76, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00	
	};
	
	//Mensaje 2 NOCTURNO grabado por definición
	static int[] patgmc2 = {
		0xD0, 0x00, 0x01, 0x01, 0x00, 0x06, 0x02, 0x02, 
		0x04, 0x01, 0x00, 0x01, 0x00, 0x01, 0xF1, 0xFE,
		0x6E, 0x65, 0x78, 0x6F, 0x5F, 0x6E, 0x6F, 0x63,
		0x74, 0x75, 0x72, 0x6E, 0x6F, 0x2E, 0x77, 0x61,
		0x76, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};
	
	//Mensaje 3 grabado por definición
	static int[] patgmc3 = {
		0x84, 0x00, 0x01, 0x01, 0x00, 0x01, 0x01, 0x01, 
		0x01, 0x01, 0x00, 0x02, 0x00, 0x00, 0xF1, 0xFE, 
		0x6E, 0x65, 0x78, 0x6F, 0x5F, 0x73, 0x65, 0x63,
		0x30, 0x31, 0x2E, 0x77, 0x61, 0x76, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00	
	};

	/**
	 * Copies a 62-byte cache slot and parses it, then sets the port and message numbers from the
	 * arguments. Indices outside 0 to 3 or 0 to PAT_MAX_MSG - 1 throw.
	 */
	public static PATMessage PATGetAudioHeader(int pat_num, int msg_num) throws Exception {
		
		byte[] newBuf = new byte[PATMessage.configStructSize];
		for (int i=0; i<newBuf.length; i++) {
            newBuf[i] = patmsg[pat_num][msg_num][i];
		};
		PATMessage msg = PATMessage.fromByteArray(newBuf);

		msg.numMsg = msg_num;
		msg.numPreat = pat_num;
		return msg;
	};
	
	
	//-------------------------------------------------------------------------
	// Obtener datos de mensaje de PAT. Comando (0x54)
	// Respuesta: cabecera (4 bytes) + mensaje (62 bytes)
	//-------------------------------------------------------------------------
	public static PATMessage _PATGetAudioHeader(int pat_num, int msg_num) throws Exception {
		
		byte[] txBuf = new byte[6];
		System.out.printf("#PAT:pat_num:|%d|msg_num:|%d|\n",pat_num, msg_num);
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.PATGetMsgConfig;
		txBuf[2] = 0x02;
		txBuf[3] = 0x00;
	
		
		txBuf[4] = myCast.intToByte(pat_num); // NumPat
		txBuf[5] = myCast.intToByte(msg_num); // NumMsg
		
		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		
		// 66 bytes = the 4-byte header plus the 62-byte message.
		byte[] rxBuf = getPacket(66);
		if (rxBuf.length != 66 ) {
			throw new Exception("Error length PATM rx + "+ rxBuf.length);
		}
		
		byte[] newBuf = new byte[PATMessage.configStructSize];
		for (int i=0; i<newBuf.length; i++) {
			newBuf[i] = rxBuf[i+4];
		}
		
		PATMessage msg = PATMessage.fromByteArray(newBuf);
		
		msg.numMsg = msg_num;
		msg.numPreat = pat_num;
		return msg;
	};

	/**
	 * Opcode 0x49 with the index as one byte. The read allows up to 41 bytes after the header, and
	 * the count actually read sets the string length, one char per byte. A header-only reply gives
	 * null.
	 */
	public static String getLicenseDescription(int num) throws Exception {

		byte[] txBuf = new byte[5];

		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = myCast.intToByte(0x49);
		txBuf[2] = 0x01;
		txBuf[3] = 0x00;
		
		txBuf[4] = myCast.intToByte(num & 0xff);

		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}

		byte[] rxBuf;
		int MaxStrLen = 40;
		
		rxBuf = getPacket(4+MaxStrLen+1);

		if (rxBuf.length < 4) {
			throw new Exception("Error length rx");
		}
		// 12 bytes read give an 8-character string.
		int strLength = rxBuf.length - 4;
		if (strLength==0) return null;

		String s = "";
		for (int i=0; i<strLength; i++) {
			s = s + ((char)myCast.byteToInt(rxBuf[4+i]));
		}
		
		return s;
	}

	/**
	 * Opcode 0x48. Bytes 4 to 7 of the 8-byte reply are a little-endian 32-bit status, and only 0
	 * counts as success.
	 */
	public static void deleteLicense(int num) throws Exception {

		byte[] txBuf = new byte[5];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = myCast.intToByte(0x48);
		txBuf[2] = 0x01;
		txBuf[3] = 0x00;
		
		txBuf[4] = myCast.intToByte(num & 0xff);

		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		byte[] rxBuf;
		rxBuf = getPacket(8);
		if (rxBuf.length != 8) {
			throw new Exception("Error length rx");
		}

		int retval = 0;
		retval = myCast.byteToInt(rxBuf[4]);
		retval += 256*myCast.byteToInt(rxBuf[5]);
		retval += 256*256*myCast.byteToInt(rxBuf[6]);
		retval += 256*256*256*myCast.byteToInt(rxBuf[7]);

		switch(retval) {
			case 0x00:
				return;
			default:
				throw new Exception("Error desconocido: "+retval);
		}
	}

	/**
	 * Only the low 32 bits of lic are sent, little-endian: 0x1234ABCD goes out as CD AB 34 12.
	 * Status 0 returns, three known codes get specific messages, and any other code is reported
	 * with its number.
	 */
	public static void addLicense(long lic) throws Exception {

		byte[] txBuf = new byte[8];

		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = myCast.intToByte(0x47);
		txBuf[2] = 0x04;
		txBuf[3] = 0x00;
		
		txBuf[4] = myCast.intToByte((int)(lic & 0xff));
		txBuf[5] = myCast.intToByte((int)((lic >> 8) & 0xff));
		txBuf[6] = myCast.intToByte((int)((lic >> 16) & 0xff));
		txBuf[7] = myCast.intToByte((int)((lic >> 24) & 0xff));

		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		byte[] rxBuf;
		rxBuf = getPacket(8);
		if (rxBuf.length != 8) {
			throw new Exception("Error length rx");
		}

		int retval = 0;
		retval = myCast.byteToInt(rxBuf[4]);
		retval += 256*myCast.byteToInt(rxBuf[5]);
		retval += 256*256*myCast.byteToInt(rxBuf[6]);
		retval += 256*256*256*myCast.byteToInt(rxBuf[7]);

		final int LICENSE_ERR_NOMORE = 0xa;
		final int LICENSE_ERR_INVALID = 0xb;
		final int LICENSE_ERR_EXISTS = 0xc;

		switch(retval) {
			case 0x00:
				return;
			case LICENSE_ERR_NOMORE:
				throw new Exception("Se ha alcanzado el número máximo de licencias.");
			case LICENSE_ERR_INVALID:
				throw new Exception("Licencia no válida");
			case LICENSE_ERR_EXISTS:
				throw new Exception("Esta licencia ya se encuentra instalada en el equipo.");
			default:
				throw new Exception("Error desconocido: "+retval);
		}
	}

	/**
	 * Opcode 0x46; the single byte after the header is the result.
	 */
	public static int getMaxLicenses() throws Exception {

		byte[] txBuf = new byte[4];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = myCast.intToByte(0x46);
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;

		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		byte[] rxBuf;
		rxBuf = getPacket(5);
		if (rxBuf.length != 5) {
			throw new Exception("Error length rx");
		}

		return myCast.byteToInt(rxBuf[4]);
	}

	/**
	 * Opcode 0x6f, with the same one-byte reply layout as getMaxLicenses.
	 */
	public static int getMaxFatalErrors() throws Exception {

		byte[] txBuf = new byte[4];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = myCast.intToByte(ReqTypes.getMaxFatalErrors);
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;

		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		byte[] rxBuf;
		rxBuf = getPacket(5);

		if (rxBuf.length != 5) {
			throw new Exception("Error length rx");
		}

		return myCast.byteToInt(rxBuf[4]);
	}

	/**
	 * Opcode 0x70; returns after the acknowledgement read, whatever its code.
	 */
	public static void clearFatalErrors() throws Exception {

		byte[] txBuf = new byte[4];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = myCast.intToByte(ReqTypes.clearFatalErrors);
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;

		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		waitForOK();
	}

	/**
	 * Two-step read. The first 6-byte reply gives the text length as 16-bit little-endian, and
	 * zero returns null. Otherwise one zero byte is sent, and a second reply of exactly 4 + length
	 * bytes carries the text. Bytes 0A 00 mean 10 characters in a 14-byte reply.
	 */
	public static String getFatalError(int num) throws Exception {

		byte[] txBuf = new byte[5];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = myCast.intToByte(ReqTypes.getFatalError);
		txBuf[2] = 0x01;
		txBuf[3] = 0x00;
		
		txBuf[4] = myCast.intToByte(num & 0xff);

		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}

		byte[] rxBuf;
		rxBuf = getPacket(6);
		
		if (rxBuf.length != 6) {
			throw new Exception("Error recibiendo.");
		}

		int strlen = myCast.byteToInt(rxBuf[4]) + 256*myCast.byteToInt(rxBuf[5]);

		if (strlen <= 0) {
			return null;
		}

		byte[] c = new byte[1];
		c[0] = 0;
		sendRaw(c);
		
		rxBuf = getPacket(4+strlen);
		if (rxBuf.length != (4+strlen)) {
			throw new Exception("Error recibiendo texto.");
		}
		
		if (rxBuf.length < 4) {
			throw new Exception("Error length rx");
		}

		String s = "";
		for (int i=0; i<strlen; i++) {
			s = s + ((char)myCast.byteToInt(rxBuf[4+i]));
		}
		
		return s;
	}

	/**
	 * Validates and logs only; nothing is sent. Values above 1 throw, and negative values pass.
	 */
	public static void PATSetMode(int pat_mode) throws Exception {

		if (pat_mode > 1) {
			throw new Exception("Modo no válido");
		}

		System.out.println("#PATSetMode:|"+pat_mode+"|");
	}

	/**
	 * Takes the class-path root URL as text, drops its first six characters and turns '/' into the
	 * system's separator, so "file:/C:/app/" becomes "C:\app\" on Windows. Any exception leaves
	 * the default ".".
	 */
	public static String getAppPathDefault() {
		String appPath = ".";
		try {
			appPath = MainForm.class.getClass().getResource("/").toString();
			System.out.println("#device.class:|"+appPath+"|");
			appPath = appPath.substring(6);
			appPath = appPath.replace('/', File.separatorChar);
		} catch (Exception ex) { System.out.println("#Error(getAppPathDefault):"+ex.getMessage()); }
		
		System.out.println("#appPath:|"+appPath+"|");
		return appPath;
	}
	
	/**
	 * Loads the file from the working directory into configProps, which must already exist. Any
	 * failure, including a missing file, is rethrown with the original exception in the message.
	 */
	public static void loadProps() throws Exception {
		try {
			FileInputStream fin = new FileInputStream(configFileName);
			configProps.load(fin);
			fin.close();
		} catch (Exception ex) { 
			String exc_str =  "#Error cargando config(loadProps):|"+ex+"|";
			System.out.println(exc_str);
			throw new Exception(exc_str); 
			}
	}
	
	/**
	 * Failures are only logged, so saveLoadFolder and saveBackFolder cannot report them.
	 */
	public static void saveProps() {
		try {
			FileOutputStream fout = new FileOutputStream(configFileName);
			configProps.store(fout,"NexoMSG.Properties");
			fout.close();
		}
		catch (Exception ex) {
			System.out.println("#Error guardando config(saveProps):|"+ex+"|");
		}
		
	}
	
	/**
	 * Creates and loads configProps on the first call only. If loading throws, configProps stays
	 * as an empty Properties object and later calls do not retry.
	 */
	public static void getProperties() throws Exception{
		
		if (configProps == null) {
			configProps = new Properties();
			loadProps();
		}
	}
	
	public static String getLoadFolderDefault() {
		String folder = configProps.getProperty("LoadFolder");
		if(folder == null) folder = ".";
		return folder;
	}

	public static String getBackFolderDefault() {
		String folder = configProps.getProperty("BackFolder");
		if(folder == null) folder = ".";
		return folder;
	}


	/**
	 * Keeps the value up to and including its last path separator: "C:\audio\msg0101.wav" gives
	 * "C:\audio\", and a value without a separator gives "". Every failure, including a missing
	 * key or a null configProps, surfaces as the same not-configured exception.
	 */
	public static String getLoadFolder() throws Exception{
		String folder = null;
		try {
			folder = configProps.getProperty("LoadFolder");
			if(folder == null) {
				System.out.println("#Error_config: LoadFolder");
				throw new Exception("Parámetro no configurado: LoadFolder");
			}
			folder = folder.substring(0, folder.lastIndexOf(File.separatorChar)+1);
		} catch (Exception ex) {
			throw new Exception("Parámetro no configurado: LoadFolder");
		}
		
		return folder;
	}

	/**
	 * Updates the key in memory and writes the file straight away.
	 */
	public static void saveLoadFolder(String folder) throws Exception{
		configProps.setProperty("LoadFolder", folder);
		saveProps();
	}
	public static void saveBackFolder(String folder) throws Exception{
		configProps.setProperty("BackFolder", folder);
		saveProps();
	}

	/**
	 * Returns the text after the last path separator, or the whole string when there is none; null
	 * gives "".
	 */
	public static String getWavNameFromFilePath(String filePath) {
		String wavName = "";
		if (filePath != null) {
			wavName = filePath.substring(filePath.lastIndexOf(File.separatorChar)+1);
		} else {
			System.out.println("#Error(gwnFFP)");
		}
		System.out.printf("#gwnFFP:%s\n",wavName);
		return wavName;
	};
	
	/**
	 * Both numbers become 1-based with two digits: preat 0, msg 2 gives "msg0103.wav".
	 */
	public static String getMsgFileName(int preat, int msg) {
		return String.format("msg%02d%02d.wav", preat+1, msg+1);
	};
	
	/**
	 * Builds the same name as getMsgFileName and appends it to getLoadFolder, which throws when
	 * LoadFolder is not set.
	 */
	public static byte[] PATGetAudioDataFromFile(int preat, int msg) throws Exception {

		String fn = String.format("msg%02d%02d.wav", preat+1, msg+1);
		String wavfile = getLoadFolder() + fn;
		System.out.printf("#gadFF:%s\n",wavfile);
		return PATGetAudioDataFromFilePath(wavfile);
	};
	
	/**
	 * PATSaveAudioData later divides the length of this result by FLASH_SECTOR_SIZE to record the
	 * duration in sectors.
	 */
	public static byte[] PATGetAudioDataFromFilePath(String filePath) throws Exception {
		System.out.printf("#gadFFP:%s\n",filePath);
		byte[] ulaw ;
		short[] pcm = AudioConv.getLinearFromWav(filePath);  				  // leo el wav pcm
		pcm = AudioConv.normalizeLinearPCM(pcm);							  // normalizo el audio
		ulaw = AudioConv.convertLinearToUlaw(pcm);							  // convierto el audio pcm a ulaw
		ulaw = AudioConv.roundUlawToUpper(ulaw, FLASH_SECTOR_SIZE); 		  // redondeo al tamaño de sector
		return ulaw;
	};
	
	/**
	 * Stores the listener in the shared frameToNotify before delegating, so the mainFrame built by
	 * usbInterface receives it; it stays set for later calls.
	 */
	public static byte[] PATGetAudioData(int preat, int msg, MyProgressListener frame_to_notify) throws Exception {
		
		frameToNotify = frame_to_notify;
		return PATGetAudioData(preat, msg);
	};
	
	/**
	 * Starts operation 10 through usbInterface for "wav/msgPPMM.wav" of this port and message,
	 * then returns a 512-byte zero buffer at once; the message's audio is not carried back in this
	 * return value. ProgressMonitor is closed in finally, so it must be non-null.
	 */
	public static byte[] PATGetAudioData(int preat, int msg) throws Exception {
		try {
			int num_sect = 1;
			byte data[] = new byte[num_sect*FLASH_SECTOR_SIZE];
			for (int i=0; i<data.length; i++) { data[i] = 0; };
				
			int p = preat+1;
			int m = msg+1;
			String fn = String.format("msg%02d%02d.wav", p, m );   
			String fname = "wav/"+fn;
			usbInterface(fname,10,p,m);
			
			return data;
		} 
		finally {
			ProgressMonitor.close();
		}

	};
	

	
	/**
	 * Opcode 0x56 with port and message, then a raw 2-byte little-endian sector count, then the
	 * sectors pulled as 64-byte chunks, each requested by one 0xbb byte. 3 sectors give a
	 * 1536-byte buffer filled by 24 request-and-read pairs.
	 */
	public static byte[] _PATGetAudioData(int preat, int msg) throws Exception {
		try {
			byte[] txBuf = new byte[6];
			
			ProgressMonitor.setMillisToDecideToPopup(1);
			ProgressMonitor.setMillisToPopup(1);

			txBuf[0] = Cmd.CMD_MON_ST;
			txBuf[1] = ReqTypes.PATGetMsgAudio;
			txBuf[2] = 0x02;
			txBuf[3] = 0x00;
		
			txBuf[4] = myCast.intToByte(preat);
			txBuf[5] = myCast.intToByte(msg);
			
			ProgressMonitor.setMaximum(20);
			ProgressMonitor.setProgress(0);
			
			if (sendPacket(txBuf) != 0) {
				ProgressMonitor.close();
				throw new Exception("Error enviando");
			}
			
			byte[] dur;
			int num_sect;
			
			dur = new byte[2];
			try {
				if (rxRaw(dur, 0, dur.length) != dur.length) {
					ProgressMonitor.close();
					throw new Exception("Error duracion length");
				}
			} catch(Exception e) {
				ProgressMonitor.close();
				throw e;
			}
	
			num_sect = myCast.byteToInt(dur[0]);
			num_sect += 256*myCast.byteToInt(dur[1]);
	
			byte data[] = new byte[num_sect*FLASH_SECTOR_SIZE];
			ProgressMonitor.setMaximum(num_sect*FLASH_SECTOR_SIZE);
	
			long lastTime = System.currentTimeMillis();
			long cadaCuanto = 20;
				
			int i;
			for (i = 0; i < num_sect*FLASH_SECTOR_SIZE/maxPacketSize; i++) {
				ProgressMonitor.setProgress(i*maxPacketSize);
				
				byte ok[] = new byte[1];
				ok[0] = myCast.intToByte(0xbb);
				sendRaw(ok);
	
				try {
					if (rxRaw(data, i*maxPacketSize, maxPacketSize) != maxPacketSize) {
						ProgressMonitor.close();
						throw new Exception("Error recibiendo bloque.");
					}
				} catch(Exception e) {
					ProgressMonitor.close();
					throw e;
				}
				
				if (i % cadaCuanto == 0) {
					long now = System.currentTimeMillis();
					// Speed covers the last 20 chunks, 64 * 20 = 1280 bytes. In 250 ms that is
					// 5120 bytes/sec, shown as 5 Kbytes/sec after integer division by 1024.
					ProgressMonitor.setNote("Velocidad: "+((int)(1000.0*maxPacketSize*cadaCuanto/(now-lastTime)))/1024+" Kbytes/sec");
					lastTime = now;
				}
			}
			ProgressMonitor.setProgress(i*FLASH_SECTOR_SIZE);
			ProgressMonitor.close();
			return data;
		} 
		finally {
			ProgressMonitor.close();
		}

	};


	/**
	 * Sets the shared listener, as the matching PATGetAudioData overload does, then delegates.
	 */
	public static void PATSaveAudioData(int preat, int m, byte[] audiodata, String descrip, MyProgressListener frame_to_notify) throws Exception {
		frameToNotify = frame_to_notify;
		PATSaveAudioData(preat, m, audiodata, descrip);
	};
	
	/**
	 * Writes to the relative path "wav/msgPPMM.wav" through mainFrame.convertToWav; descrip is
	 * used only in the log.
	 */
	public static void PATSaveAudioDataAsFile(int preat, int msg, byte[] audiodata, String descrip) throws Exception{
		String fn = String.format("msg%02d%02d.wav", preat+1, msg+1); 
		String wavfile = "wav/"+fn;
		System.out.printf("#PATsadaf(%d|%d):|%s|%s|\n",preat,msg,descrip,wavfile);  
		
		mainFrame.convertToWav( wavfile, audiodata);
	};
	
	
	/**
	 * Builds only the cached header: audiodata contributes just its length in sectors (4096 bytes
	 * give 8; null gives 0). PATSaveAudioHeader then stores the header and starts operation 11
	 * with the description as the file name.
	 */
	public static void PATSaveAudioData(int preat, int m, byte[] audiodata, String descrip) throws Exception {
		System.out.println("#PATSaveAudioData:|pat:"+preat+"|msg:"+m+"|dsc:"+descrip+"|");
		
		PATMessage pmsg = PATGetAudioHeader(preat, m);		// Inicializo todo el header
		
		pmsg.valido = true;								// Datos Validos
		if (audiodata != null) {
			pmsg.duracion = audiodata.length/FLASH_SECTOR_SIZE;  
		} else {
			pmsg.duracion=0;
		}
		pmsg.descripcion = descrip;						// Descripcion

		System.out.printf("#PATSaveAudioHeader:|dur:|%d|desc:|%s|\n",(pmsg.duracion/16) ,pmsg.descripcion ); 
		PATSaveAudioHeader(preat, m, pmsg);				// Almaceno el mensaje valido y su descripción
		
	};
	
	/**
	 * Opcode 0x50 with port, message and a 32-bit little-endian length, then an acknowledgement.
	 * Each 512-byte sector goes as eight 64-byte writes, each acknowledged on its own, followed by
	 * a final acknowledgement and the same header update as PATSaveAudioData. Only whole sectors
	 * are sent.
	 */
	public static void _PATSaveAudioData(int preat, int m, byte[] audiodata, String descrip) throws Exception {
		byte[] txBuf = new byte[10];
		
		ProgressMonitor.setMillisToDecideToPopup(1);
		ProgressMonitor.setMillisToPopup(1);
		System.out.println("#_PATSaveAudioData:|pat:"+preat+"|msg:"+m+"|dsc:"+descrip+"|");
		
		//Enviar datos de audio: OpCode 0x50 (80)

		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = ReqTypes.PATSaveMsgAudio;
		txBuf[2] = 0x06;
		txBuf[3] = 0x00;
		
		txBuf[4] = myCast.intToByte(preat);
		txBuf[5] = myCast.intToByte(m);  
		txBuf[6] = myCast.intToByte(audiodata.length&0xff);
		txBuf[7] = myCast.intToByte((audiodata.length>>8)&0xff);
		txBuf[8] = myCast.intToByte((audiodata.length>>16)&0xff);
		txBuf[9] = myCast.intToByte((audiodata.length>>24)&0xff);
		
		ProgressMonitor.setMaximum(audiodata.length+1);
		ProgressMonitor.setProgress(0);
		
		if (sendPacket(txBuf) != 0) {
			ProgressMonitor.close();
			throw new Exception("Error enviando");
		}
		if (waitForOK() != 0) {
			ProgressMonitor.close();
			throw new Exception("Error rx OK");
		}
		
		// ok, empezar a bombear datos en bloques de 64 bytes

		long lastTime = System.currentTimeMillis();
		long cadaCuanto = 20;

		int i=0;

		for (i=0; i<audiodata.length/FLASH_SECTOR_SIZE; i++) {
			ProgressMonitor.setProgress(i*FLASH_SECTOR_SIZE);

			for (int j=0; j<8; j++) {
				byte[] dataBuf = new byte[maxPacketSize];
				for (int k=0; k<maxPacketSize; k++) {
					dataBuf[k] = audiodata[i*FLASH_SECTOR_SIZE+j*maxPacketSize+k];
				}					
				sendRaw(dataBuf);
				int waitOk = waitForOK();
				// Code 3 asks for the same chunk again; j-- undoes the loop step, with no retry
				// limit. Acknowledgements here come per 64-byte chunk, unlike writePAMsgs, which
				// takes one per block.
				if (waitOk == MsgType.again) {
					System.out.println("AGAIN");
					j--;
				}
				else if (waitOk != 0) {
					ProgressMonitor.close();
					throw new Exception("Error esperando confirmaci\u00f3n paquete "+i+" "+waitOk);					
				}
			}

			if (i % cadaCuanto == 0) {
				long now = System.currentTimeMillis();
				ProgressMonitor.setNote("Velocidad: "+((int)(1000.0*FLASH_SECTOR_SIZE*cadaCuanto/(now-lastTime)))/1024+" Kbytes/sec");
				lastTime = now;
			}
		}

		if (waitForOK() != 0) {
			ProgressMonitor.close();
			throw new Exception("Error esperando confirmaci\u00f3n final");
		}
		ProgressMonitor.setProgress(i*FLASH_SECTOR_SIZE);
		ProgressMonitor.close();
		
		// The header changes only after the final confirmation, so a failed transfer leaves the
		// cached header untouched.
		PATMessage pmsg = PATGetAudioHeader(preat, m);		// Inicializo todo el header
		
		pmsg.valido = true;								// Datos Validos
		pmsg.duracion = audiodata.length/FLASH_SECTOR_SIZE;  
		pmsg.descripcion = descrip;						// Descripcion
		
		PATSaveAudioHeader(preat, m, pmsg);				// Almaceno el mensaje válido y su descripción
		
	};
	
	//----------------------------
	// Comando 0x8d (141): la respuesta trae el valor CPVD en el byte 4
	//----------------------------
	public static int serviceGetCPVD() throws Exception {
		byte[] txBuf = new byte[4];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = myCast.intToByte(ReqTypes.serviceGetCPVD);
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		
		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		
		// Exactly 5 bytes are accepted: the header plus the one value byte.
		byte[] rxBuf = getPacket(5);
		if (rxBuf.length != 5) {
			throw new Exception("Error length rx");
		}
		
		return myCast.byteToInt(rxBuf[4]);
	};
	
	//----------------------------
	// Comando 0x8c (140): atender el puerto indicado (0-3)
	//----------------------------
	public static void serviceAnswerPort(int port) throws Exception {
		// Only the upper bound is checked. A negative port passes and is masked, so -1 goes out as
		// 0xff.
		if (port > 3) {
			throw new Exception("Puerto fuera de rango");
		}

		byte[] txBuf = new byte[5];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = myCast.intToByte(ReqTypes.serviceAnswerPort);
		txBuf[2] = 0x01;
		txBuf[3] = 0x00;
		txBuf[4] = myCast.intToByte(port & 0xff);
		
		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		
		waitForOK();
	};
	
	/**
	 * Opcode 0x26. The 5 bytes after the header of a 9-byte reply are parsed by
	 * DeviceInformation.fromByteArray.
	 */
	public static DeviceInformation getDeviceInformation() throws Exception{
		byte[] txBuf = new byte[4]; 
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = myCast.intToByte(0x26);
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;
		
		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}
		
		byte[] rxBuf = getPacket(9);
		if (rxBuf.length != 9) {
			throw new Exception("Error length rx: " + rxBuf.length);
		}

		return DeviceInformation.fromByteArray(rxBuf, 4);	
	}

	/**
	 * Opcode 0x0a. The reply may hold up to 46 bytes after the header, and its actual length sets
	 * the string length; a header-only reply gives null.
	 */
	public static String getVersion() throws Exception {

		byte[] txBuf = new byte[4];
		
		txBuf[0] = Cmd.CMD_MON_ST;
		txBuf[1] = myCast.intToByte(ReqTypes.getVersion);
		txBuf[2] = 0x00;
		txBuf[3] = 0x00;

		flushInput();
		if (sendPacket(txBuf) != 0) {
			throw new Exception("Error enviando");
		}

		byte[] rxBuf;
		int MaxStrLen = 45;
		rxBuf = getPacket(4+MaxStrLen+1);

		if (rxBuf.length < 4) {
			throw new Exception("Error length rx");
		}
		int strLength = rxBuf.length - 4;
		if (strLength==0) return null;

		String s = "";
		for (int i=0; i<strLength; i++) {
			s = s + ((char)myCast.byteToInt(rxBuf[4+i]));
		}
		
		return s;
	}


	/**
	 * An interruption ends the sleep early and is only logged; Thread.sleep clears the interrupted
	 * status when it throws.
	 */
	public static void delay(long ms) { 
		try { Thread.sleep(ms); } catch (InterruptedException ex) { System.out.println("#Error(dalay):|"+ex.getMessage()+"|"); }
	}
	


}
