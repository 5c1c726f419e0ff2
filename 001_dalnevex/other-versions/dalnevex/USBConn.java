/*
 * Wraps one shared USB device handle in static methods. openUSB finds the device by vendor and
 * product ids, opens it and drains stale input. The read and write methods then move data through
 * the fixed IN and OUT endpoints, splitting transfers into packets of at most MaxPacketSize bytes.
 * Every I/O method uses dev directly, so openUSB must succeed first.
 */
package dalnevex;

import ch.ntb.usb.Device;
import ch.ntb.usb.LibusbJava;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;
import ch.ntb.usb.USBTimeoutException;

public class USBConn 
{
	/**Required Descriptors, Interface & Endpoint number*/
	final static short idVendor = 0x3112;
    final static short idProduct = 0x0326;
    /**
     * Largest payload of one bulk transfer (64 bytes). readBytes and writeBytes split data on this
     * boundary.
     */
    final static int MaxPacketSize = 0x40;
	final static int IN_EP = 0x82;
	final static int OUT_EP = 0x05;

    
    /**
     * The single handle shared by all methods; it is null while closed.
     */
    static Device dev = null;
	
	/**Opens an USB connection and returns 0 in case of success*/
	public static int openUSB() throws Exception {
		// Any previous handle is closed and reset first, so reopening never leaves two handles;
		// failures there are ignored.
		if (dev != null) {
			try {
                                dev.close();
                                dev.reset();}
			catch (Exception e) { ; }
			dev = null;	
		}
		dev = USB.getDevice(idVendor,idProduct);
		// Opens configuration 1, interface 0, with no alternate setting chosen.
		try { dev.open(1,0,-1); }
		catch (USBException e) { throw e; }
			
		// Try to read everything left in Input Buffer
		try {	//the timeout=1ms so the method do not lose time
                        byte[] buf = new byte[MaxPacketSize];
			int p=0;
			// Each 1 ms read discards leftover input until a read returns 0 bytes or throws.
			while (readSinglePacket(buf, MaxPacketSize, 0, 1) != 0) 
                            p++;
		}
		catch (Exception e) { ; }
		return 0;
	}
				
	public static void closeUSB() {
		try {
                    dev.close();
                    dev.reset();}
		catch (Exception e) { ; }
		dev = null;	
	}
	public static void tryClose(){
		closeUSB();
	}
	
	/**
	 * Values below 52, including every negative byte, get 256 added first; e.g. b = -40 gives 216
	 * - 208 = 8.
	 */
	public static int getYear(byte b){
	   int tmp=0;
	   if(b<52)   
		   tmp= 256+b;
	   else
		   tmp=b;
	   return tmp -208;
	   }

	
	/** Reads once from USB. Length MUST be <=MaxPacketSize*/
	public static int readSinglePacket(byte[] buf, int length, int offset, int timeout) throws Exception {
		if (length == 0) return 0;
		byte[] b = new byte[length];
		// rxed may be less than length, and only that many bytes are copied into buf at offset.
		int rxed = dev.readBulk(IN_EP, b, length, timeout, false);
		// Reformat to fit signature
		for (int i=0; i<rxed; i++) 
			buf[i+offset] = b[i];
		return rxed;
	}

	/** Reads any number of bytes from USB. */
	public static int readBytes(byte[] buf, int length, int offset, int timeout) 
	throws Exception 
	{
		byte[] b = new byte[length];			
		if (timeout == 0) timeout = 1;	// 0 Makes no sense, would cause readSinglePacket to wait forever
		int rxed = 0;
		int p=0;
		// Full packets come first: for length 150, packets land at 0 and 64, then 22 bytes at 128.
		while (p < length/MaxPacketSize){
			try {rxed += readSinglePacket(b,MaxPacketSize,p*MaxPacketSize,timeout);
                        }catch (USBException e) {
                            // A timeout here is not treated as an error: the bytes received so far
                            // are copied out and their count is returned.
                            if ( e instanceof USBTimeoutException)
                                {
                                    for (int i=0; i<rxed; i++) {
                                        buf[i+offset] = b[i];
                                    }
                                    return rxed;
                                }
                            else
                                {throw e;}
                        }
			p++;
		}
		if (length % MaxPacketSize != 0) 
			try{rxed += readSinglePacket(b,length % MaxPacketSize,p*MaxPacketSize,timeout);
                        }catch (USBException e) {
                            // A timeout on the final partial packet is swallowed, so the result
                            // simply lacks those bytes.
                            if (!( e instanceof USBTimeoutException) )
                               {throw e;}
                        }
		for (int i=0; i<rxed; i++) {
			buf[i+offset] = b[i];
			}
		return rxed;
	}

	public static int writeSinglePacket(byte[] buf, int length, int offset, int timeout) throws Exception  {
		byte[] b = new byte[length];
		for (int i=0; i<length; i++) { b[i] = buf[offset+i]; }
		return dev.writeBulk(OUT_EP, b, length, timeout, false);
	}

	public static int writeBytes(byte[] buf, int length, int offset, int timeout) throws Exception  {
		byte[] b = new byte[length];
		int txed = 0;
		for (int i=0; i<length; i++) { b[i] = buf[offset+i]; }
		int p;	
		// For length 100 this sends one 64-byte packet and then one of 36; the result sums the
		// counts writeBulk returns.
		for(p=0;p < length/MaxPacketSize; p++)
			txed+=writeSinglePacket(b,MaxPacketSize,p*MaxPacketSize,timeout);
		if (length % MaxPacketSize != 0) 
			txed+=writeSinglePacket(b,length % MaxPacketSize,p*MaxPacketSize,timeout);
		return txed;
	}
	
	public static String getDescription() {
		return "USB";
	}
	
	/**
	 * An Error from the native call, such as a missing library, makes this return false.
	 */
	public static boolean libraryFound() {
		System.out.println("_library_search:|"+System.getProperty("java.library.path")+"|");
		try {
                    LibusbJava.usb_find_busses();
                    return true;
                }
		catch (Error e) {
                    System.out.println("_error1:"+e.getMessage());
                }
		catch (Exception e) {
                    System.out.println("_error2:"+e.getMessage());
                }
		return false;
	}
}
