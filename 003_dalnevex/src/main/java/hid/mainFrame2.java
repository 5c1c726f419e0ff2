/*
 * Runs a single USB HID transfer with a device, chosen by the operation code in Main, and reports
 * the result through dialogs, console logs and process exit codes. A constructor checks that the
 * native access library can be used, stores the run arguments in static fields, and calls
 * setDataOnComponents, which picks a handler. Each handler opens the link with openUSB and runs a
 * static protocol routine on a SwingWorker. Every routine sends a one-byte command and trades
 * one-byte OK replies, 64-byte chunk by chunk. FinEscribir and FinLeer then record the outcome in
 * the shared static fields, and most worker paths end the process with System.exit.
 */
package hid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import PA.MyProgressListener;
import UI.CustomProgressMonitor;
import dalnevex.ClientEditor;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

/**
 * Usually runs invisible: main and the command-line paths construct it only so its handlers can
 * run, and it serves as the parent of their dialogs. Most state is static, so every instance
 * shares the file name, the header numbers and the last transfer record.
 */
public class mainFrame2 extends javax.swing.JFrame {

    static final long serialVersionUID = -65524L;
    /**
     * When set, the message upload and download workers report "OK" or "Error" to it before
     * exiting. When it is null, FinError ends the process with status 4.
     */
    public static  MyProgressListener frameToNotify = null;
    /**
     * The path of the data file for the current run. getAudioName and getIDFromExtension parse it;
     * the handlers themselves read the path from the text fields.
     */
    public static String              argFilename = "";
    public static int                 argOperation = 0;
    /**
     * prenum and msgnum are copied into bytes 3 and 4 of the 64-byte header that EscribirMensaje
     * and LeerMensaje send. A constructor must set them before either routine runs. Values above
     * 127 wrap to negative bytes, for example 200 becomes -56, which is still 0xC8 on the wire.
     */
    public static byte                prenum = 0;
    public static byte                msgnum = 0;

    /**
     * processHeader copies up to 14 bytes into this array, stopping at the first zero byte. It
     * overwrites only as many leading bytes as it copies, so a shorter value leaves the earlier
     * tail in place.
     */
    public static byte[]              dta = new byte[14];
    /**
     * Written by getDateTimeArray and processHeader. FinEscribir and FinLeer reset it to "".
     */
    public static String              dts;
    /**
     * processHeader replaces this with a fresh 16-byte array on every call, so its unused tail is
     * always zero.
     */
    public static byte[]              fna = new byte[16];
    public static String              fns;
    /**
     * Payload length of the last EscribirMensaje call. FinEscribir divides it by chunkSize for its
     * log line and sets it to 0 on failure.
     */
    public static int                 wdata_len = 0;

    public String licenseString;
    public int componentCode;

    /**
     * Set to true by waitForRsp when the device answers 2 or 3. Nothing in this class sets it back
     * to false.
     */
    public static boolean errorCondition = false;

    /**
     * Start time in nanoseconds, taken by sync(0) through setCurrentTime and read by
     * getCurrentTime.
     */
    public static long beg_time = 0;


//------------------------------------------
    boolean openUSB(){

        // If USBConn.openUSB throws, this shows the cable and power dialog and returns false. Each
        // caller decides what happens next: butPingActionPerformed exits with 25, and several
        // handlers call FinError.
        try {
            USBConn.openUSB();
            return true;
        }
        catch (Exception ex) {
            MsgErr( "Error de comunicación:\n"+
                    "No se puede abrir el puerto USB.\n\n"+
                    "Asegúrese que el cable de comunicación\n"+
                    "USB está conectado y que el equipo\n"+
                    "está encendido.\n" );
        }
        return false;
    }
//------------------------------------------
    
    public mainFrame2(String fname, int op, int pre, int msg, MyProgressListener frame_to_notify) throws Exception {
        // If the native library check fails, the process ends with status 21. Otherwise the
        // listener and arguments go into the static fields and the operation starts at once from
        // setDataOnComponents. Any exception, including one from the chosen handler, is rethrown
        // with the "#Error3_USB:" prefix. setDataOnComponents branches on Main.argOperation, so op
        // reaches only the argOperation field and the log line.
        try {
            if( !USBConn.libraryFound() )
            {
                MsgErr( "Error de configuración:\n"+
                        "No se encontró en el directorio de la aplicación\n"+
                        "o no es un módulo JNA válido:\n"+
                        "Plataforma de acceso nativo JAVA\n"+
                        "para comunicación HID.\n"+
                        "[Archivos: jna.jar, jna-platform.jar]\n\n\n"+
                        "Consultar la documentación de referencia\n"+
                        "o de ayuda para corregir este error.\n\n"
                      );
                // Status 21 tells the calling process that the native access jars are missing or
                // unusable. The error dialog is requested just before the exit.
                System.exit(21);
            }

            frameToNotify = frame_to_notify;

            argFilename = fname;
            argOperation = op;
            prenum  = (byte)pre;
            msgnum  = (byte)msg;
            
            System.out.println("_beforeFull:|fn:"+argFilename+"|op:"+argOperation+"|pre:"+prenum+"|msg:"+msgnum+"|");
            
            initComponents();
            setDataOnComponents();
        }
        catch(Exception ex) {
            String error_str = "#Error3_USB:"+ ex.getMessage();
            System.out.println( error_str );
            throw new Exception(error_str);
        }
    }
//------------------------------------------

    public mainFrame2(int pre, int msg) {
        // Takes the file name and operation code from Main instead of from parameters. Exceptions
        // are only logged, so the constructor returns normally even when the setup or the
        // operation it starts fails.
        try {
            if( !USBConn.libraryFound() ) {
                MsgErr( "Error de configuración:\n"+
                        "No se encontró en el directorio de la aplicación\n"+
                        "o no es un módulo JNA válido:\n"+
                        "Plataforma de acceso nativo JAVA\n"+
                        "para comunicación HID.\n"+
                        "[Archivos: jna.jar, jna-platform.jar]\n\n\n"+
                        "Consultar la documentación de referencia\n"+
                        "o de ayuda para corregir este error.\n\n"
                      );
                System.exit(21);
            }

            argFilename = Main.argFilename;
            argOperation = Main.argOperation;
            prenum  = (byte)pre;
            msgnum  = (byte)msg;
            
            System.out.println("_hid_beforeInit:|pre:"+prenum+"|msg:"+msgnum+"|fname:"+argFilename+"|op:"+argOperation+"|");

            initComponents();
            setDataOnComponents();
        }
        catch(Exception ex) {
            System.out.println( "Error3:"+ ex.getMessage() );
        }
    }
//------------------------------------------

    public mainFrame2(boolean isSNumberManager) {
        // Only checks the native library. It never calls initComponents, so the buttons and text
        // fields stay null. This is enough for st_sendPreatModeInfo, which goes straight to
        // txInfoAction.
        try {
            if( !USBConn.libraryFound() ) {
                MsgErr( "Error de configuración:\n"+
                        "No se encontró en el directorio de la aplicación\n"+
                        "o no es un módulo JNA válido:\n"+
                        "Plataforma de acceso nativo JAVA\n"+
                        "para comunicación HID.\n"+
                        "[Archivos: jna.jar, jna-platform.jar]\n\n\n"+
                        "Consultar la documentación de referencia\n"+
                        "o de ayuda para corregir este error.\n\n"
                      );
                System.exit(21);
            }

            System.out.println("_hid_beforeInitAsProcess");
        }
        catch(Exception ex) {
            System.out.println( "Error3:"+ ex.getMessage() );
        }
    }

//------------------------------------------

    private void defineControls() {
        // Every action button and text field is hidden, because the operation comes from
        // Main.argOperation and not from the user. The text fields are still set and read as
        // holders for the file path.
        butSendProg.setVisible(false);
        butRxProg.setVisible(false);
        butPing.setVisible(false);
        txtSaveProg.setVisible(false);
        txtLoadProg.setVisible(false);
    }

//------------------------------------------

    private void setDataOnComponents() throws Exception {

        // Each operation code is checked with its own if against distinct constants, so at most
        // one branch runs. Codes: -1 ping, 0 receive a message into a file, 1 send a message file,
        // 2 read 64 info bytes into a file, 3, 5, 7 and 9 send a file's bytes with that command
        // id, 19 send Main.licenseStr, and 99 open the license editor. Any other code starts
        // nothing.
        defineControls();

        if( Main.argOperation==-1 ) {
            // butPingActionPerformed calls System.exit on every path (25 or 20), so no later
            // branch is reached.
            butPingActionPerformed(null);
        }

        if( Main.argOperation==0 ) {
            // The path goes into txtSaveProg because FinLeer reads it back from that field to
            // decide where to write the received bytes.
            txtSaveProg.setText(Main.argFilename);
            txtSaveProg.setEditable(false);
            receiveMsgAction();
        }

        if( Main.argOperation==1 ) {
            // sendMsgAction reads the file named in txtLoadProg and sends it with the
            // prenum/msgnum header.
            txtLoadProg.setText(Main.argFilename);
            txtLoadProg.setEditable(false);
            sendMsgAction();
        }

        if( Main.argOperation==2 ) {
            txtSaveProg.setText(Main.argFilename);
            txtSaveProg.setEditable(false);
            butRxInfoActionPerformed(null);
        }

        if( Main.argOperation==3 ) {
            txtLoadProg.setText(Main.argFilename);
            txtLoadProg.setEditable(false);
            // Command id 3 makes writeInfo send SETDATETIME. The payload is the file's raw
            // contents, not the clock string that getDateTimeArray builds.
            butTxInfoActionPerformed(null, 3);
        }

        if( Main.argOperation==5 || Main.argOperation==7 || Main.argOperation==9 ) {
            txtLoadProg.setText(Main.argFilename);
            txtLoadProg.setEditable(false);
            // The operation code is passed on as writeInfo's command id: 5 selects
            // SETSERIALNUMBER, 7 SETPRELICENSE, and 9 SETNETPROLICENSE.
            int op_code = Main.argOperation;
            butTxInfoActionPerformed(null, op_code);
        }

        if( Main.argOperation==19 ) {
            txtLoadProg.setText(Main.argFilename);
            txtLoadProg.setEditable(false);
            int op_code = 7;
            String lic = Main.licenseStr;
            // sendLicenseInfo packs the license text into four bytes itself and sends them with
            // command id 7.
            sendLicenseInfo(lic);
        }

        if( Main.argOperation==99 ) {

            txtLoadProg.setText(Main.argFilename);
            txtLoadProg.setEditable(false);
            // MsgInfo shows a modal dialog, so the editor opens only after the user closes it.
            MsgInfo("Administrador de Licencias");
            ClientEditor.main(null);
            System.out.println("license:|"+licenseString+"|"+componentCode+"|");
            System.exit(0);
        }
    }

//------------------------------------------

    static final byte USBCMD_OK             = myCast.intToByte(0x00);
    static final byte USBCMD_PING           = myCast.intToByte(0x0A);
    static final byte USBCMD_WRITECONFIG    = myCast.intToByte(0x0B);
    static final byte USBCMD_READCONFIG     = myCast.intToByte(0x0C);
    public  static final byte USBCMD_GETINFO        = myCast.intToByte(0x14);
    static final byte USBCMD_SETDATETIME    = myCast.intToByte(0x15);
    static final byte USBCMD_SETSERIALNUMBER= myCast.intToByte(0x16);
    static final byte USBCMD_GETPREATMODE   = myCast.intToByte(0x1F);
    static final byte USBCMD_SETPREATMODE   = myCast.intToByte(0x20);
    static final byte USBCMD_SETPRELICENSE  = myCast.intToByte(0x28);
    static final byte USBCMD_GETPRELICENSE  = myCast.intToByte(0x29);
    static final byte USBCMD_SETNETPROLICENSE = myCast.intToByte(0x2A);
    static final byte USBCMD_GETNETPROLICENSE = myCast.intToByte(0x2B);
    static final byte USBCMD_RESTART_PBX    = myCast.intToByte(0x32);
    static final byte USBCMD_WRITEMSG       = myCast.intToByte(0x3C);
    static final byte USBCMD_READMSG        = myCast.intToByte(0x3D);

    /**
     * flashSize is 65536 bytes. It is the upper bound that butRxProgActionPerformed and
     * butRxInfoActionPerformed check before reading.
     */
    static final int flashSize = 0x00010000;
    /**
     * Every bulk transfer moves data in 64-byte pieces, and each piece is acknowledged with one OK
     * byte.
     */
    static final int chunkSize = 64;
    /**
     * Both timeouts are given to every USBConn read and write call.
     */
    static final int TxTimeout = 20000; // msec
    static final int RxTimeout = 20000; // msec
    public static boolean gErrorFlag = false;

//------------------------------------------
    public static void waitForOk() throws Exception {
        // Reads exactly one byte. A short read or any value other than 0 throws, which aborts the
        // caller's transfer at that step.
        byte[] data = new byte[1];
        if ( USBConn.readBytes(data, 1, 0 , RxTimeout) != 1) {
            throw new Exception("Error recibiendo OK");                                                  
        }
        if (data[0] != USBCMD_OK ) {
            throw new Exception("OK incorrecto");                                                  
        }
    }
//------------------------------------------
    public static void waitForOkAndDelay(long ms) throws Exception {
        // Same check as waitForOk, then sleeps for ms milliseconds after a good OK. A failed check
        // throws before the sleep.
        byte[] data = new byte[1];
        if ( USBConn.readBytes(data, 1, 0, RxTimeout) != 1) {
            throw new Exception("Error recibiendo OK");                                                  
        }
        if (data[0] != USBCMD_OK ) {
            throw new Exception("OK incorrecto");                                                  
        }
        delay(ms);
    }
    
//------------------------------------------
    public static int waitForRsp() throws Exception {

        // Returns the raw status byte widened to int, so bytes from 0x80 upward come back
        // negative, for example 0xFF gives -1. Only 2 and 3 get a dialog and set errorCondition.
        // writeInfo treats every nonzero value as a refusal.
        int retValue = 0;
        byte[] data = new byte[1];
        if ( USBConn.readBytes(data, 1, 0, RxTimeout) != 1) {
            throw new Exception("Error recibiendo RSP");
        }

        retValue = data[0];
        System.out.printf("RSP:|%X|\n", retValue );

        if( retValue==3 ) {
            errorCondition = true;
            System.out.println("El equipo ya tiene programado el número de serie");
            UICore.MsgErr("El equipo ya tiene programado el número de serie");
        }

        if( retValue==2 ) {
            errorCondition = true;
            System.out.println("El equipo no está inicializado");
            UICore.MsgErr("El equipo no está inicializado");
        }

        return retValue;
    }

//------------------------------------------

    public void usbPing(){

        // Same exchange as butPingActionPerformed, but the process keeps running. The result is
        // shown in a dialog and the method returns.
        if( !openUSB() ) {
            return;
        }
        
        System.out.println("_hid_usbtest");
        try {                                                                         
            Ping();
        }
        catch(Exception e) {                                                          
            System.out.println("_hid_usbtest:failed");
            MsgErr( "Operación terminada: Verificación del enlace de datos.\n\n"+
                    "Test de comunicación: falla\n\n"+
                    e.getMessage() );
            return;
        }
        
        System.out.println("_hid_usbtest:ok");
        MsgInfo( "Operación terminada: Verificación del enlace de datos.\n\n"+
                 "Test de comunicación: OK\n\n" );
    }

//------------------------------------------

    public boolean getPingResponse(){

        // Silent ping: no dialogs except the one from openUSB. Returns true only if the OK byte
        // came back in time.
        boolean ping_rsp = false;
        if( !openUSB() ) {
            return ping_rsp;
        }

        try {
            Ping();
            ping_rsp = true;
        }
        catch(Exception ex) {
            System.out.println("_getPingRSP:failed");
            return ping_rsp;
        }

        System.out.println("_getPingRSP:ok");
        return ping_rsp;
    }

//------------------------------------------

    public static void Ping() throws Exception {
        // Sends the single PING byte and expects one OK byte within RxTimeout.
        byte[] data = new byte[1];
        data[0] = USBCMD_PING;
        USBConn.writeBytes(data, data.length, 0, TxTimeout);
        waitForOk();
    }

//------------------------------------------
    public static void setCurrentTime() {
        beg_time = System.nanoTime();
    }

//------------------------------------------
    private static String getCurrentTime() {
        // Elapsed milliseconds since setCurrentTime, as text. For example, 2,500,000,000 ns gives
        // "2500".
        long end_time = System.nanoTime();
        return String.format("%d", (end_time - beg_time) /1000000);
    }
//------------------------------------------
    private static byte[] getDateTimeArray() {
        // The "ddMMyyyyHHmmss" pattern always gives 14 digits. That matches the 14-byte dta array
        // and the 14-byte limit in getDateTimeString. As a side effect the string is also stored
        // in dts.
        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
        Date date = new Date();
        dts = dateFormat.format(date);
        System.out.println("dts:<"+dts+">");
        return dts.getBytes();
    }

//------------------------------------------

    public static String getAudioName() {

        // Takes the text between the last '/' and the last '.'. For example, "/a/b/msg1.wav" has
        // idx_slash 4 and idx_point 9, giving "msg1". With no '/', idx_slash is -1 and the name
        // starts at 0. With no '.', or a '.' before the last '/', substring throws
        // StringIndexOutOfBoundsException. Backslash separators are not split.
        String a_name ="";
        int idx_slash = argFilename.lastIndexOf("/");
        int idx_point = argFilename.lastIndexOf(".");
        a_name  = argFilename.substring(idx_slash+1, idx_point);
        System.out.println("#getAudioName:|"+argFilename+"|"+a_name+"|");
        return a_name; 
    }

//------------------------------------------
    public static void delay(long ms) {
        // If the thread is interrupted, the exception is logged and the rest of the wait is
        // skipped.
        try {
            Thread.sleep(ms);
        }
        catch(InterruptedException ex) {
            System.out.println("#Error(delay):|"+ex.getMessage()+"|");
        }
    }

//------------------------------------------
    public static void sync(int idx) {

        // idx 0 starts the timer. Every other idx logs the elapsed milliseconds. Only idx 2 also
        // pauses, for 3 s, and all other paths just return, so sync(1) and sync(1000) in
        // EscribirMensaje only log.
        if( idx==0 ) {
            setCurrentTime();
            return;
        }

        System.out.println("__sync:|"+idx+"|"+getCurrentTime()+"|");

        if( idx>9 ) {
            return;
        }
        
        if( idx==2 ) {
             delay(3000);
             return;
        }

        if( idx==3 ) {
            return;
        }
    }

//------------------------------------------
    public static void EscribirMensaje(byte[] data, CustomProgressMonitor pm) throws Exception {

        // Sends WRITECONFIG and waits for OK, then sends a 64-byte header: 55 AA A0, prenum,
        // msgnum, the big-endian total size, then zeros. The payload follows in chunks. Each
        // waitForOk before a chunk acknowledges the previous write; for chunk 0 that is the
        // header. The final waitForOk acknowledges the last chunk or the tail.
        int i=0;
        int j=0;
        byte[] cmd = new byte[1];
        byte[] size = new byte[4];
        byte[] info = new byte[64];
        byte[] empty = new byte[64];
        
        cmd[0] = USBCMD_WRITECONFIG;
        // Saved so that FinEscribir can log how many chunks this call sent.
        wdata_len = data.length;
        // The size announced to the device is the payload plus three 64-byte blocks. For a
        // 1000-byte file this is 1000 + 192 = 1192 (0x4A8).
        int tsize = data.length+3*64;
        // size holds the value low byte first. The header copies it in reverse, so for 1192 bytes
        // 5 to 8 of the header read 00 00 04 A8.
        size[0] = myCast.intToByte(tsize & 0xFF);
        size[1] = myCast.intToByte((tsize >> 8) & 0xFF);
        size[2] = myCast.intToByte((tsize >> 16) & 0xFF);
        size[3] = myCast.intToByte((tsize >> 24) & 0xFF);

        // One progress step per full chunk plus fixed steps for the setup. For 1000 bytes there
        // are 15 full chunks, so the maximum is 20.
        pm.setMaximum(5 + data.length/chunkSize);
        pm.setProgress(1);
        // sync(0) starts the timer, and sync(1) logs how long the command handshake took.
        sync(0);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();
        sync(1);
        pm.setProgress(2);

        System.out.printf("_wrtMSG:|pre:%02X|msg:%02X|len:%d|\n", prenum, msgnum, tsize);

        info[0] = (byte)0x55;
        info[1] = (byte)0xAA;
        info[2] = (byte)0xA0;
        info[3] = prenum;
        info[4] = msgnum;
        info[5] = size[3];
        info[6] = size[2];
        info[7] = size[1];
        info[8] = size[0];

        for( j=9; j<64; j++) {
            info[j] = 0;
        }
        for( j=0; j<64; j++) {
            empty[j] = 0;
        }

        // No OK is awaited here; the first waitForOk inside the loop acknowledges this header.
        USBConn.writeBytes(info, info.length, 0, TxTimeout);
    //-------------
    // Info msg ends.
    //-------------

        pm.setNote("Enviando...");

        // Full chunks: for 1000 bytes, i runs 0 to 14 and sends bytes 0 to 959. The 20 ms pause
        // before each OK wait is part of this path only; EscribirConfiguracion has no pause.
        for( i=0; i<(data.length/chunkSize); i++) {
            delay(20);
            waitForOk();
            pm.setProgress(3+i);
            USBConn.writeBytes(data, chunkSize, i*chunkSize, TxTimeout);
            System.out.println("_txdataMSG|i:"+i+"|size:"+chunkSize+"|:OK");
        }
        // Sends the remainder, 1000 % 64 = 40 bytes from offset 960. After the loop, i equals the
        // number of full chunks, so i*chunkSize is where the tail starts.
        if( (data.length % chunkSize)!=0 ) {
            waitForOk();
            pm.setProgress(3+i);
            USBConn.writeBytes(data, data.length%chunkSize, i*chunkSize, TxTimeout);
            System.out.println("_txdataMSG|i:"+i+"|size:"+(data.length%chunkSize)+"|:OK");
        }

        sync(1000);

        // Acknowledgement of the last piece written, whether that was a full chunk or the tail.
        waitForOk();

    //-------------
    // EscribirMensaje ends.
    //-------------
    }

//------------------------------------------
    public static void EscribirConfiguracion(byte[] data, CustomProgressMonitor pm) throws Exception {
        
        // Unlike EscribirMensaje, there is no header block. Right after the command's OK, the
        // exact payload length goes out as four bytes, low byte first. The chunks follow with the
        // same OK-before-each handshake and a final OK. For 20022 bytes the size bytes are 36 4E
        // 00 00, and 312 full chunks (19968 bytes) are followed by a 54-byte tail.
        int i;
        byte[] cmd = new byte[1];
        byte[] size = new byte[4];
        cmd[0] = USBCMD_WRITECONFIG;
        size[0] = myCast.intToByte(data.length & 0xFF);
        size[1] = myCast.intToByte((data.length >> 8) & 0xFF);
        size[2] = myCast.intToByte((data.length >> 16) & 0xFF);
        size[3] = myCast.intToByte((data.length >> 24) & 0xFF);
        pm.setMaximum(5 + data.length/chunkSize);
        pm.setProgress(1);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();
        pm.setProgress(2);
        USBConn.writeBytes(size, size.length, 0, TxTimeout);
        for( i=0; i<(data.length/chunkSize); i++) {
                                               
            waitForOk();
            pm.setProgress(3+i);
            USBConn.writeBytes(data, chunkSize, i*chunkSize, TxTimeout);
            System.out.println("_txdataCFG|i:"+i+"|size:"+chunkSize+"|:OK");
        }
        if( (data.length % chunkSize)!=0 ) {
            waitForOk();
            pm.setProgress(3+i);
            USBConn.writeBytes(data, data.length%chunkSize, i*chunkSize, TxTimeout);
            System.out.println("_txdataCFG|i:"+i+"|size:"+(data.length%chunkSize)+"|:OK");
        }
        waitForOk();
    }

//------------------------------------------
    public static void showDataSent( byte[] data ) {

        // Prints each byte as two hex digits followed by '|', for example "FF|12|", then ends the
        // line.
        for(int i=0; i<data.length; i++) {
           System.out.printf("%02X|", data[i]);
        }
        System.out.println();
    }

//------------------------------------------
    public static int writeInfo(byte[] data, CustomProgressMonitor pm, int id_cmd) throws Exception {

        // Maps the command id to a command byte: 3 date/time, 5 serial number, 7 and 9 licenses,
        // 11 restart, 15 mode. Any other id leaves cmd[0] at 0, the same value as USBCMD_OK.
        // Returns 0 unless the id-5 exchange reports a nonzero status before the payload is sent.
        int retValue = 0;
        byte[] cmd = new byte[1];

        if( id_cmd==3 ) {
            cmd[0] = USBCMD_SETDATETIME;
        }

        if( id_cmd==5 ) {
            cmd[0] = USBCMD_SETSERIALNUMBER;
        }

        if( id_cmd==7 ) {
            cmd[0] = USBCMD_SETPRELICENSE;
        }

        if( id_cmd==9 ) {
            cmd[0] = USBCMD_SETNETPROLICENSE;
        }

        if( id_cmd==11 ) {
            cmd[0] = USBCMD_RESTART_PBX;
        }

        if( id_cmd==15 ) {
            cmd[0] = USBCMD_SETPREATMODE;
        }

        // data puede ser null (reinicio sin datos)
        pm.setMaximum(5 + (data != null ? data.length : 0)/chunkSize);
        pm.setProgress(1);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        // For id 5 the device answers the command with a status byte instead of OK. A nonzero
        // status returns here, and the payload is never sent.
        if( id_cmd != 5 ) {
            waitForOk();
            // Command 11 carries no payload. Returning right after the OK also avoids the
            // payload write on the null array restartPBX passes.
            if( id_cmd == 11 ) { // 11: RESTART_PBX
                return retValue;
            }
        }
        else  {
            retValue = waitForRsp();
            if( retValue!=0 ) {
                return retValue;
            }
        }

        pm.setProgress(2);

        // An empty payload skips the write, but the final reply below is still awaited.
        if( data.length>0 ) {
            pm.setProgress(3);
            USBConn.writeBytes(data, data.length, 0, TxTimeout);
            System.out.println("writeInfo|_txinfo|id_cmd:"+id_cmd+"|"+data.length+"|:OK");
            showDataSent(data);
        }

        // For id 5 the status after the payload is read only so that waitForRsp can show its
        // dialogs. The method still returns the first status, which is 0 on this path.
        if( id_cmd==5 ) {
            waitForRsp();
        }
        else {
            waitForOk();
        }

        return retValue;
    }

//------------------------------------------
    public static String getDateTimeString(byte[] chunkZ) {

        // Copies at most 14 bytes, stopping at the first zero, and casts each byte to a char. The
        // array must hold 14 bytes unless a zero comes earlier.
        String dt = "";
        for(int i=0; i<14; i++ ) {
            if(chunkZ[i]==0)
                break;
            dt += (char)chunkZ[i];
        }
        System.out.printf("#getDTS:|%s|\n", dt);
        return dt;
    }

//------------------------------------------
    public static void processHeader(byte[] chunkZ) {

        // Reads a fixed layout from a received block: a name of up to 16 bytes at offset 32 and a
        // date/time of up to 14 bytes at offset 48, each ending at the first zero. The block must
        // reach at least offset 61 unless zeros end the fields early. Results go into fna/fns and
        // dta/dts.
        String dt = "";
        String fn = "";

        int offset = 0;

        offset = 32;
        fna = new byte[16];

        for(int i=0; i<16; i++ ) {
            if(chunkZ[offset+i]==0)
                break;
            fn += (char)chunkZ[offset+i];
            fna[i] = chunkZ[offset+i];
        }

        offset = 48;
        for(int i=0; i<14; i++ ) {
            if(chunkZ[offset+i]==0)
                break;
            dt += (char)chunkZ[offset+i];
            dta[i] = chunkZ[offset+i];
        }

        fns = fn;
        dts = dt;
        System.out.printf("#procHeader:|%s|%s|\n", fns, dts);
    }

//------------------------------------------
    public static byte[] LeerMensaje(int numBytes, CustomProgressMonitor pm) throws Exception {

        // Sends READCONFIG, waits for OK, and sends the same 64-byte header as EscribirMensaje
        // with the size bytes set to zero. The device answers with a 4-byte length. After that,
        // the device sends each chunk and this side answers each one with an OK byte. numBytes is
        // only the largest length accepted; the real length comes from the device.
        int i=0;
        int j=0;
        byte[] cmd = new byte[1];
        byte[] size = new byte[4];
        byte[] info = new byte[64];
        byte[] empty = new byte[64];

        cmd[0] = USBCMD_READCONFIG;
        pm.setNote("Recibiendo...");
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();
        pm.setProgress(2);

        System.out.printf("_wrt:pre:|%02X|msg:|%02X|\n", prenum, msgnum);

        info[0] = (byte)0x55;
        info[1] = (byte)0xAA;
        info[2] = (byte)0xA0;
        info[3] = prenum;
        info[4] = msgnum;
        info[5] = 0;
        info[6] = 0;
        info[7] = 0;
        info[8] = 0;

        for( j=9; j<64; j++) {
            info[j] = 0;
        }
        for( j=0; j<64; j++) {
            empty[j] = 0;
        }

        USBConn.writeBytes(info, info.length, 0, TxTimeout);

    //-------------
    // Info msg ends.
    //-------------

        if ( USBConn.readBytes(size, 4, 0, RxTimeout) != 4) {
            throw new Exception("Error recibiendo longitud");
        }

        // The received length is read with size[0] as the most significant byte. For example, 00
        // 00 04 A8 gives 1192, so 18 full chunks and a 40-byte tail are read.
        int maxBytes = numBytes;
        long lnb = 0;
        lnb += myCast.byteToInt(size[3]);
        lnb += myCast.byteToInt(size[2])*256;
        lnb += myCast.byteToInt(size[1])*256*256;
        lnb += myCast.byteToInt(size[0])*256*256*256;
        numBytes = (int)lnb;

        System.out.printf("#rcv_len:|%02X|%02X|%02X|%02X|<%d>\n",size[0], size[1], size[2], size[3], numBytes);
        // A first length byte of 2 is taken as "no data". The length is forced to 0 before the
        // range check, so the other three bytes are ignored.
        if( size[0]==2 ) {
            numBytes = 0;
            System.out.println("#numBytes:zero");
        }
        else if( lnb < 0 || lnb > maxBytes ) {
            throw new Exception("Longitud recibida no válida");
        }

        byte[] rxData = new byte[numBytes];
        byte[] chunkZ = new byte[chunkSize];

        // This OK accepts the length and lets the device start sending chunks. It is sent even in
        // the empty case, just before that case returns.
        cmd[0] = USBCMD_OK;
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);

        if( size[0]==2 ) {
            System.out.println("#rxData:null_size");
            return rxData;
        }

        System.out.println("#setMaximum:|"+(numBytes/chunkSize)+6+"|");
        // The maximum is set only now, because the chunk count depends on the length just
        // received.
        pm.setMaximum(numBytes/chunkSize + 6);
        pm.setProgress(1);

        // After each full chunk arrives, an OK is sent so the device moves on to the next one. A
        // short read throws and names the chunk index.
        for( i=0; i<(numBytes/chunkSize); i++) {

            if ( USBConn.readBytes(rxData, chunkSize, i*chunkSize, RxTimeout) != chunkSize) {
                throw new Exception("Error recibiendo chunk "+i);
            }

            pm.setProgress(3+i);
            System.out.println("_rxdata|"+i+"|"+chunkSize+"|:OK");

            cmd[0] = USBCMD_OK;
            USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);

        }
        // Reads the last partial chunk at offset i*chunkSize and acknowledges it like the others.
        if( (numBytes % chunkSize)!=0 ) {

            if ( USBConn.readBytes(rxData, numBytes%chunkSize, i*chunkSize, RxTimeout) != numBytes%chunkSize) {
                throw new Exception("Error recibiendo chunk "+i);                                                  
            }

            pm.setProgress(3+i);
            System.out.println("_rxdata|"+i+"|"+(numBytes%chunkSize)+"|:OK");

            cmd[0] = USBCMD_OK;
            USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);

        }

        return rxData;
    }

//------------------------------------------
    public static byte[] LeerConfiguracion(int numBytes, CustomProgressMonitor pm) throws Exception {

        // The caller chooses the exact length. After the command's OK, the length goes out low
        // byte first, and the device then sends that many bytes in chunks, each answered with OK.
        // For 8192 bytes the size bytes are 00 20 00 00, and 128 full chunks are read with no
        // tail.
        int i;
        byte[] rxData = new byte[numBytes];
        byte[] cmd = new byte[1];
        byte[] size = new byte[4];
        cmd[0] = USBCMD_READCONFIG;
        size[0] = myCast.intToByte(numBytes & 0xFF);
        size[1] = myCast.intToByte((numBytes >> 8) & 0xFF);
        size[2] = myCast.intToByte((numBytes >> 16) & 0xFF);
        size[3] = myCast.intToByte((numBytes >> 24) & 0xFF);
        pm.setNote("Recibiendo...");
        pm.setMaximum(numBytes/chunkSize + 6);
        pm.setProgress(1);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();
        pm.setProgress(2);
        USBConn.writeBytes(size, size.length, 0, TxTimeout);
        for( i=0; i<(numBytes/chunkSize); i++) {
            if ( USBConn.readBytes(rxData, chunkSize, i*chunkSize, RxTimeout) != chunkSize) {
                throw new Exception("Error recibiendo chunk "+i);                                                  
            }
            pm.setProgress(3+i);
            System.out.println("_rxdata|"+i+"|"+chunkSize+"|:OK");
            cmd[0] = USBCMD_OK;
            USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        }
        if( (numBytes % chunkSize)!=0 ) {
            if ( USBConn.readBytes(rxData, numBytes%chunkSize, i*chunkSize, RxTimeout) != numBytes%chunkSize) {
                throw new Exception("Error recibiendo chunk "+i);                                                  
            }
            pm.setProgress(3+i);
            System.out.println("_rxdata|"+i+"|"+(numBytes%chunkSize)+"|:OK");
            cmd[0] = USBCMD_OK;
            USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        }
        return rxData;
    }

//------------------------------------------
    public static byte[] readPretModeInfo(int numBytes) throws Exception {

        // Sends GETPREATMODE without waiting for OK, then reads numBytes in one call and answers
        // with OK. With numBytes 0 only the command goes out, and an empty array is returned.
        byte[] rxData = new byte[numBytes];
        byte[] cmd = new byte[1];

        cmd[0] = USBCMD_GETPREATMODE;
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);

        if( numBytes > 0 ) {
            if ( USBConn.readBytes(rxData, numBytes, 0, RxTimeout) != numBytes) {
                throw new Exception("Error recibiendo info");                                                  
            }
            System.out.println("_rxinfo|"+numBytes+"|:OK");
            cmd[0] = USBCMD_OK;
            USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        }
        return rxData;
    }

//------------------------------------------
    public static byte[] readInfo(int numBytes) throws Exception {

        // Same exchange as readPretModeInfo, but with the GETINFO command.
        // butRxInfoActionPerformed calls it with 64.
        byte[] rxData = new byte[numBytes];
        byte[] cmd = new byte[1];

        cmd[0] = USBCMD_GETINFO;
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);

        if( numBytes > 0 ) {
            if ( USBConn.readBytes(rxData, numBytes, 0, RxTimeout) != numBytes) {
                throw new Exception("Error recibiendo info");                                                  
            }
            System.out.println("_rxinfo|"+numBytes+"|:OK");
            cmd[0] = USBCMD_OK;
            USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        }
        return rxData;
    }

//------------------------------------------
    // Sin oyente (línea de comandos) el proceso termina tras el diálogo de error, con el código de
    // FinEscribir(false) del módulo USB; la ventana de número de serie sigue abierta.
    void FinError() {
        if( frameToNotify==null ) System.exit(4);
    }

//------------------------------------------

    void FinEscribir(boolean ok, String datafilename) {
        
        // Called from the worker threads after a write. On failure it shows the dialog and clears
        // fns, dts and wdata_len. On success it records the file name in fns. Either way the frame
        // is re-enabled and brought to the front.
        if(!ok) {
            System.out.println("_end_of_writing_");                                                  
            MsgErr( "Comunicación interrumpida: transmisión de datos.\n"+
                    "(modo HID)\n\n"+
                    "Se produjo un error durante la transmisión\n"+
                    "de los datos de configuración.\n\n" );
                
            try {
                fns ="";
                wdata_len = 0;
                dts ="";
                System.out.println("#ERROR(EndOfWriting):|fns:"+fns+"|dts:"+dts+"|");
            }
            catch(Exception ex) {
                System.out.println("Excep(EndOfWriting)");
            }

        }
        else {
            try {

                // wdata_len is set only by EscribirMensaje, so after other writes this count comes
                // from the last message upload or from the reset to 0.
                int durac = wdata_len / chunkSize;
                System.out.println("#_txd_file:|"+datafilename+"|chunk:|"+durac+"|wdata_len:|"+wdata_len+"|");
            
                fns = datafilename;
                dts = "";
                System.out.println("#EndOfWriting:|fns:"+fns+"|chunk:"+durac+"|dts:"+dts+"|");
            }
            catch( Exception ex) {
              MsgErr( "Error enviando archivo:\n"
                      +datafilename+"\n"
                      +ex.getMessage() );
              // Returning here skips the setEnabled(true) call below.
              return;
            }            
        }

        setEnabled(true);
        toFront();
    }

//------------------------------------------
    void FinLeer(byte[] data, boolean ok) {

        // On success the received bytes replace the contents of the file named in txtSaveProg, and
        // the name is recorded in fns. A read failure only shows the dialog. A save failure shows
        // its own dialog and calls FinError, which ends the process when no listener is set.
        String dataFilename = "";
        if(!ok) {
            System.out.println("#Error(FL):|"+3+"|");
            MsgErr( "Comunicación interrumpida: recepción de datos.\n"
                    +"(modo HID)\n\n"
                    +"Se produjo un error durante la recepción\n"
                    +"de los datos de configuración.\n\n" );
        }
        else {
            try {
                System.out.println("#ending:|datalen:"+data.length+"|");
                dataFilename = txtSaveProg.getText();
                // FileOutputStream creates the file or truncates an existing one before writing,
                // so a failed write can leave it shorter than before.
                FileOutputStream ff = new FileOutputStream( dataFilename );
                ff.write( data );
                ff.close();
                int durac = data.length / chunkSize;

                fns = dataFilename;
                dts = "";
                System.out.println( "#EndOfReading:fns:|"+fns+"|chunk:"+durac+"|dts:"+dts+"|" );
            }
            catch(Exception ex) {
                MsgErr( "Error guardando archivo:\n"
                        +dataFilename+"\n"
                        +ex.getMessage() );
                FinError();
                return;
            }            

            System.out.println("#_rxd_file:|"+dataFilename+"|");                                                  
        }
        setEnabled( true );
        toFront();
    }

//------------------------------------------
    private void MsgErr( String err ) {
        // Los workers muestran sus errores en el hilo de eventos de Swing.
        UI.Util.enEDT( new Runnable() { public void run() {
            JOptionPane.showMessageDialog( mainFrame2.this, err, "Error", JOptionPane.ERROR_MESSAGE ); } } );
    }

//------------------------------------------
    private void MsgInfo( String msg ) {
        // Unlike MsgErr, this calls JOptionPane directly on the current thread and blocks until
        // the modal dialog is closed.
        JOptionPane.showMessageDialog( this, msg, "Módulo de comunicación USB", JOptionPane.INFORMATION_MESSAGE );
    }

//------------------------------------------

    private void initComponents() {
        butSendProg = new javax.swing.JButton();
        butRxProg = new javax.swing.JButton();
        txtLoadProg = new javax.swing.JTextField();
        txtSaveProg = new javax.swing.JTextField();
        butPing = new javax.swing.JButton();

        // EXIT_ON_CLOSE ends the whole process if this frame's window is closed.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("HID-M");
        setResizable(false);

        butSendProg.setText("Enviar");
        butSendProg.setActionCommand("Enviar datos");
        butSendProg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butSendProgActionPerformed(evt);
            }
        });

        butRxProg.setText("Recibir");
        butRxProg.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butRxProgActionPerformed(evt);
            }
        });

        // These default names stay only if setDataOnComponents doesn't replace them; every file
        // operation it starts sets its own path.
        txtLoadProg.setText("tx.824");

        txtSaveProg.setText("rx.824");

        butPing.setText("Ping");
        butPing.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butPingActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(txtLoadProg, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtSaveProg, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(butPing, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(butRxProg, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(butSendProg, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(43, 43, 43))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtLoadProg, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                    .addComponent(butSendProg, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtSaveProg, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                    .addComponent(butRxProg, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(butPing, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

//------------------------------------------

    private void butPingActionPerformed(java.awt.event.ActionEvent evt) {

        // Always ends the process: status 25 if the port cannot be opened or the ping fails, and
        // 20 after a successful ping.
        if( !openUSB() ) {
            System.exit(25);
        }

        System.out.println("_hid_usbtest");
        try {                                                                         
            Ping();
        }
        catch(Exception e) {                                                          
            System.out.println("_hid_usbtest:failed");
            MsgErr( "Operación terminada: Verificación del enlace de datos.\n\n"+
                    "Test de comunicación: falla (modo HID)\n\n"+
                    e.getMessage() );
            System.exit(25);
            return;
        }
        
        System.out.println("_hid_usbtest:ok");
        MsgInfo( "Operación terminada: Verificación del enlace de datos.\n\n"+
                 "Test de comunicación: OK (modo HID)\n\n" );

        System.exit(20);
    }

//------------------------------------------
    private void restartPBX() {
        // Waits 500 ms, then sends command 11 through txInfoAction. Because it is called from a
        // worker thread, txInfoAction waits with w.get(). An interruption of the sleep is logged,
        // and the restart is not sent.
        try {
           Thread.sleep(500);
           System.out.println("_restartPBX");
           int id_cmd = 11;
           byte[] data = null;
           int prod_sn = 0;
           txInfoAction(id_cmd, data, prod_sn);
        }
        catch( java.lang.InterruptedException ex ) {
            System.out.println("error(restartPBX):"+ex.getMessage());
        }
    }

//------------------------------------------
    public static void writePreatModeInfo(int mode) throws Exception {

        // Sends the mode command directly: the command, an OK, four code bytes, and a final OK.
        // Mode 0 sends four 0xFF bytes, mode 1 a fixed four-byte pattern, and any other mode four
        // zero bytes.
        byte[] cmd = new byte[1];
        cmd[0] = USBCMD_SETPREATMODE;
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();

        byte[] lc = new byte[4];

        if( mode==0 ) {
            lc[0] = (byte)0xFF;
            lc[1] = (byte)0xFF;
            lc[2] = (byte)0xFF;
            lc[3] = (byte)0xFF;
        }
        if( mode==1 ) {
            lc[0] = (byte)0x12;
            lc[1] = (byte)0x34;
            lc[2] = (byte)0x56;
            lc[3] = (byte)0x78;
       }

        byte[] data = new byte[4];
        data[0] = lc[0];
        data[1] = lc[1];
        data[2] = lc[2];
        data[3] = lc[3];
        USBConn.writeBytes(data, data.length, 0, TxTimeout);
        System.out.println("writeInfo|_txinfo|id_cmd:"+cmd[0]+"|"+data.length+"|:OK");
        showDataSent(data);

        waitForOk();
    }

//------------------------------------------
    public static void st_sendPreatModeInfo(int mode) {
        // Uses the constructor that only checks the library, so no components are built. The send
        // goes through txInfoAction with id 15.
        mainFrame2 mf = new mainFrame2(false);
        mf.sendPreatModeInfo(mode);
    }

//------------------------------------------
    public void sendPreatModeInfo(int mode) {

        // Builds the same four bytes as writePreatModeInfo and sends them with id 15, which
        // writeInfo maps to SETPREATMODE. txInfoAction skips FinEscribir for this id. If anything
        // in this block throws, the process exits with 7.
        try {
            byte[] lc = new byte[4];

            if( mode==0 ) {
                lc[0] = (byte)0xFF;
                lc[1] = (byte)0xFF;
                lc[2] = (byte)0xFF;
                lc[3] = (byte)0xFF;
            }

            if( mode==1 ) {
                lc[0] = (byte)0x12;
                lc[1] = (byte)0x34;
                lc[2] = (byte)0x56;
                lc[3] = (byte)0x78;
            }

            System.out.printf("_sendPreatModeInfo:|mode:%d|%02X|%02X|%02X|%02X|\n", mode, lc[0], lc[1], lc[2], lc[3]);

            byte[] data = new byte[4];
            data[0] = lc[0];
            data[1] = lc[1];
            data[2] = lc[2];
            data[3] = lc[3];

            int id_cmd = 15;
            int prod_sn = 0;
            txInfoAction(id_cmd, data, prod_sn);
        }
        catch(Exception ex) {                                                          
            System.out.println("ex(sendPreatModeInfo):"+ex.getMessage());
            MsgErr( "Error de validación:\n"+
                    "El código ingresado no es válido.\n\n" );
            System.exit(7);
        }
    }

//------------------------------------------
    public void sendLicenseInfo(String lic) {

        // The license text must start with eight decimal digits. Digits 0, 2, 4 and 6 become high
        // nibbles, and digits 1, 3, 5 and 7 become the matching low nibbles. For example,
        // "90817263" gives 0x90 0x81 0x72 0x63. Characters after the eighth are ignored. A
        // non-digit or a shorter text throws, which shows the dialog and exits with 6.
        try {
            int[] lc = new int[8];

            lc[0] = Integer.valueOf(lic.substring(0,1));
            lc[1] = Integer.valueOf(lic.substring(2,3));
            lc[2] = Integer.valueOf(lic.substring(4,5));
            lc[3] = Integer.valueOf(lic.substring(6,7));

            lc[4] = Integer.valueOf(lic.substring(1,2));
            lc[5] = Integer.valueOf(lic.substring(3,4));
            lc[6] = Integer.valueOf(lic.substring(5,6));
            lc[7] = Integer.valueOf(lic.substring(7,8));

            lc[0] = lc[4] + (lc[0]*0x10);
            lc[1] = lc[5] + (lc[1]*0x10);
            lc[2] = lc[6] + (lc[2]*0x10);
            lc[3] = lc[7] + (lc[3]*0x10);

            System.out.printf("_hid_sendLicenseInfo:|%s|%02X|%02X|%02X|%02X|\n", lic, lc[0], lc[1], lc[2], lc[3]);

            byte[] data = new byte[4];
            data[0] = (byte)lc[0];
            data[1] = (byte)lc[1];
            data[2] = (byte)lc[2];
            data[3] = (byte)lc[3];

            int id_cmd = 7;
            int prod_sn = 0;
            txInfoAction(id_cmd, data, prod_sn);
        }
        catch(Exception ex) {                                                          
            System.out.println("error(sendLicenseInfo):"+ex.getMessage());
            MsgErr( "Error de validación:\n"+
                    "El código ingresado no es válido.\n\n"+
                    "Asegúrese que el código de licencia\n"+
                    "corresponde con el producto y\n"+
                    "el sistema seleccionado.\n\n" );
            System.exit(6);
        }
    }

//------------------------------------------
    private void sendMsgAction() throws Exception {

        // If the port cannot be opened, FinError runs, which exits with 4 when no listener is set;
        // otherwise the exception propagates to the constructor. The whole file is read into
        // memory before the worker starts. A missing file goes through FinError, while a read
        // error only shows a dialog and returns.
        if( !openUSB() ) {
            System.out.println("#Error(sMsgAct): USB_connection");
            FinError();
            throw new Exception("Error en la conexión USB");
        }

        System.out.println("_hid_sndcfg");

        String dataFilename = txtLoadProg.getText();
        
        File ff = new File(dataFilename);
        if ( !ff.exists() ) {                                                          
            MsgErr( "Imposible abrir el archivo:\n"+ff.getAbsolutePath()+"\n"+
                    "Verificar su existencia y los permisos requeridos.\n");
            FinError();
            return;
        }

        // The file length is cast to int, and a single read must fill the whole array; a shorter
        // read counts as an error.
        final int fLength = (int)ff.length();
        final byte[] testData = new byte[fLength];
        try( FileInputStream f = new FileInputStream(ff) ) {
            if( f.read(testData) != fLength) {
                MsgErr( "Error leyendo datos (msg)");
                return;
            }
        }
        catch( Exception e )                           {                                                          
           MsgErr( "Error leyendo archivo (msg)");
            return;
        }
            
        final CustomProgressMonitor pm = new CustomProgressMonitor(null, "Transferencia de datos (modo HID)", "Enviando...", 0, 100);
        final mainFrame2 thisFrame = this;

        // Runs off the event thread so the progress monitor and dialogs can update during the
        // transfer. The frame is disabled until FinEscribir enables it again.
        class myWorker extends SwingWorker<String,Object> {                             

            public String doInBackground( ) {

                try {
                    // Delays of 1 ms make the progress dialog appear almost immediately.
                    pm.setMillisToDecideToPopup(1);
                    pm.setMillisToPopup(1);
                    thisFrame.setEnabled( false );

                    EscribirMensaje( testData, pm );
                    pm.close();
                    FinEscribir( true, dataFilename ); 
                }
                catch(Exception ex) {
                    System.out.println("#e(sMA2):"+ex.getMessage());
                    pm.close();
                    FinEscribir( false, dataFilename );

                    // On failure the error code is reported and the process ends, without the OK
                    // notification below.
                    if ( frameToNotify!=null ) {

                        int error_code = 14; // Error "UploadWAV"

                        frameToNotify.progressReady( "Error", "UploadWAV", ex, error_code );
                        System.exit(0);
                    }
                }

                System.out.println("#_eow(txDataMsg)");

                // Reached after success, or after a failure when no listener is set. Either way
                // the process exits with 0.
                if ( frameToNotify!=null ) {
                    System.out.println("#frameToNotify:|"+frameToNotify.toString()+"|");
                    frameToNotify.progressReady( "OK", "UploadWAV", null, 0 );
                }

                System.exit(0);

                return null;
            }
        }
        myWorker w = new myWorker();
        w.execute();
  }

//------------------------------------------
    private void butSendProgActionPerformed(java.awt.event.ActionEvent evt) {

        // Sends the file named in txtLoadProg with EscribirConfiguracion. A restart is then sent
        // whether or not the write succeeded, and the process exits with 0. Failures before the
        // worker starts only show a dialog.
        if( !openUSB() ) {
            return;
        }
        System.out.println("_sndprog");

        String dataFilename = txtLoadProg.getText();
        
        File ff = new File(dataFilename);
        if ( !ff.exists() ) {                                                          
            MsgErr( "Imposible abrir el archivo:\n"+ff.getAbsolutePath()+"\n"+
                    "Verificar su existencia y los permisos requeridos.\n");
            return;
        }

        final int fLength = (int)ff.length();
        final byte[] testData = new byte[fLength];

        try( FileInputStream f = new FileInputStream(ff) ) {
            if( f.read(testData) != fLength) {
                MsgErr( "Error leyendo datos");                                                      
                return;
            }
        }
        catch( Exception e )                                                           {                                                          
           MsgErr( "Error leyendo archivo");                                                      
            return;
        }
            
        final CustomProgressMonitor pm = new CustomProgressMonitor(null, "Transferencia de datos", "Enviando...", 0, 100);
        final mainFrame2 thisFrame = this;

        class myWorker extends SwingWorker<String,Object> {                             
            public String doInBackground( ) {
                try {
                    pm.setMillisToDecideToPopup(1);
                    pm.setMillisToPopup(1);
                    thisFrame.setEnabled( false );
                    EscribirConfiguracion( testData, pm );
                    pm.close();
                    FinEscribir( true, dataFilename ); 
                }
                catch(Exception e) {
                    pm.close();
                    FinEscribir( false, dataFilename );
                }

                System.out.println("_eow(txData)");
                // restartPBX opens the port again through txInfoAction and sends command 11 after
                // a 500 ms pause.
                restartPBX();
                System.exit(0);
                return null;
            }
        }
        myWorker w = new myWorker();
        w.execute();
    }

//------------------------------------------

    private void butTxInfoActionPerformed(java.awt.event.ActionEvent evt, int id_cmd ) {

        // Sends the whole file as the payload of writeInfo under the given command id, then exits
        // with 0. When a listener is set, FinError returns, so the success path still calls
        // FinEscribir(true) after a nonzero status.
        if( !openUSB() ) {
            FinError();
            return;
        }

        System.out.println("_txinfo:but");

        String dataFilename = txtLoadProg.getText();
        
        File ff = new File(dataFilename);
        if ( !ff.exists() ) {                                                          
            MsgErr( "Imposible abrir el archivo:\n"+ff.getAbsolutePath()+"\n"+
                    "Verificar su existencia y los permisos requeridos.\n"); 
            FinError();
            return;
        }

        final int fLength = (int)ff.length();
        final byte[] testData = new byte[fLength];
        try( FileInputStream f = new FileInputStream(ff) ) {
            if( f.read(testData) != fLength) {
                MsgErr( "Error leyendo datos" );                                                      
                return;
            }
        }
        catch( Exception e )                           {                                                          
           MsgErr( "Error leyendo archivo");                                                      
            return;
        }
            
        final CustomProgressMonitor pm = new CustomProgressMonitor(null, "Transferencia de datos", "Enviando...", 0, 100);
        final mainFrame2 thisFrame = this;
        final int idx_cmd = id_cmd;

        class myWorker extends SwingWorker<String,Object> {                             
            public String doInBackground( ) {
                try {
                    thisFrame.setEnabled( false );
                    // A nonzero status (serial number refused, shown by waitForRsp) ends in FinError.
                    if( writeInfo( testData, pm, idx_cmd )!=0 ) FinError();
                    FinEscribir( true, dataFilename ); 
                }
                catch(Exception e) {
                    FinEscribir( false, dataFilename );
                }

                System.out.println("_eow(txInfo)");
                    
                System.exit(0);
                return null;
            }
        }
        myWorker w = new myWorker();
        w.execute();
    }

//------------------------------------------

    public int txInfoAction(int id_cmd, byte[] data, int prod_sn ) {

        // Sends data under id_cmd on a worker and blocks until it finishes, then returns
        // writeInfo's status. It returns 0 if the port cannot be opened or the worker fails.
        // prod_sn is used only in the serial-number dialog. A successful license send (id 7 or 9)
        // ends the process with 11 from inside the worker.
        int retVal = 0;

        if( !openUSB() ) {
            return retVal;
        }
        
        System.out.println("_txInfoAction");

        String dataFilename = "streaming";
        // May be null for id 11; writeInfo returns after the command's OK without using it.
        final byte[] testData = data;
            
        final CustomProgressMonitor pm = new CustomProgressMonitor(null, "Transferencia de datos", "Enviando...", 0, 100);
        final mainFrame2 thisFrame = this;
        final int idx_cmd = id_cmd;
        final int product_sn = prod_sn;

        if( data!=null ) {
            System.out.print("_dataAction:|");
            for(int i=0; i<data.length; i++) {
                System.out.printf("%02X|", data[i]);
            }
            System.out.println();
        }

        // Espera al worker para devolver su estado; en el hilo de eventos, un lazo secundario sigue
        // atendiendo los eventos (los diálogos del worker) hasta que termina.
        final java.awt.SecondaryLoop loop = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();

// retV holds the status returned by writeInfo.
class myWorker extends SwingWorker<String,Object> {                             

    /**
     * done() runs on the event thread after doInBackground returns, so it releases the
     * SecondaryLoop that loop.enter() started.
     */
    @Override
    protected void done() { loop.exit(); }

    /**
     * Read by txInfoAction after the worker finishes. It stays 0 if writeInfo throws.
     */
    public int retV = 0;

    public String doInBackground( ) {
        try {
            thisFrame.setEnabled( false );
            retV = writeInfo( testData, pm, idx_cmd );
            System.out.println("_txInfoAction|retV:|"+retV+"|");

            // Mode changes (id 15) skip FinEscribir, so the frame stays disabled and its state is
            // unchanged.
            if(idx_cmd != 15)
                FinEscribir( true, "streaming" ); 

            // Confirms the serial number only if the device accepted it, that is, the status was
            // 0.
            if( idx_cmd==5 && retV==0 ) {
                System.out.println("written_ok");
                String msg = "Número de serie: "+String.valueOf(product_sn);
                UI.Util.enEDT( new Runnable() { public void run() {
                    JOptionPane.showMessageDialog( null, msg, "Módulo de comunicación USB", JOptionPane.INFORMATION_MESSAGE ); } } );
            }
        }
        catch(Exception e) {
            FinEscribir( false, "streaming" );
        }

        System.out.println("_eow(txInfoAction):|"+idx_cmd+"|");

        if( (idx_cmd == 7 || idx_cmd == 9) && retV==0 ) {
            UICore.MsgBox(  "Operación terminada:\n"+
                            "La licencia fue actualizada en el sistema.\n"+
                            "(modo HID)\n\n"+
                            "Debe reiniciar el equipo\n"+
                            "para que los cambios surtan efecto.\n\n" );
            System.exit(11);
        }
        return null;
    }
}
        myWorker w = new myWorker();
        w.execute();
        // On the event thread, enter() keeps events, such as the worker's dialogs, flowing until
        // done() calls exit(). On any other thread, get() blocks instead, and its exceptions are
        // only logged.
        if( java.awt.EventQueue.isDispatchThread() ) loop.enter();
        else try { w.get(); } catch(Exception ex) { System.out.println("error(txInfoAction):"+ex.getMessage()); }
        retVal = w.retV;
        return retVal;
    }


//------------------------------------------

    public int getIDFromExtension() {

        // Maps the file extension to a device id from 1 to 6, case-sensitively. For example,
        // "cfg.824" gives 2. An unknown extension returns 0 after an error dialog. Because the
        // suffixes differ from each other, at most one assignment takes effect.
        int pbxID = 0;

        System.out.println("_getID:"+argFilename.endsWith(".824"));

        if(argFilename.endsWith(".tkn"))
            pbxID = 1;
        if(argFilename.endsWith(".824"))
            pbxID = 2;
        if(argFilename.endsWith(".412"))
            pbxID = 3;
        if(argFilename.endsWith(".208"))
            pbxID = 4;
        if(argFilename.endsWith(".tkx"))
            pbxID = 5;
        if(argFilename.endsWith(".gs1"))
            pbxID = 6;

        if( pbxID == 0 ) {
            System.out.println("_unknown_extension");
           MsgErr(  "Error de datos:\n"+
                    "La extensión del nombre de archivo\n"+
                    "no corresponde a un formato reconocido.\n\n"+
                    "Consulte la documentación de referencia\n"+
                    "o de ayuda para corregir este error.\n" );
        }
        return pbxID;
    }

//------------------------------------------

    public int getLengthOfData(int pbxID) {

        // Byte counts for each id: for example, id 2 reads 20022 bytes, and ids 3 and 4 read 8192
        // bytes. Any other id, including 0 for an unknown extension, falls to the default of 50024
        // bytes.
        int len = 0;

        switch(pbxID) {
            case(1):
                len = 50024;
                break;
            case(2):
                len = 20022;
                break;
            case(3):
                len = 0x00002000;  // dec(8192)
                break;
            case(4):
                len = 0x00002000;  // dec(8192)
                break;
            case(5):
                len = 50024;
                break;
            case(6):
                len = 0x00000700;
                break;
            default:
                len = 50024;
        }
        return len;
    }

//------------------------------------------

    private void receiveMsgAction() {

        // Receives a message whose length the device announces, with at most 2097152 bytes
        // accepted. FinLeer saves it to the path in txtSaveProg. The worker reports to the
        // listener if one is set and exits with 0.
        if( !openUSB() ) {
            FinError();
            return;
        }

        System.out.println("_hid_rcvcfg");

        final int rxLength = 2097152;
        final CustomProgressMonitor pm = new CustomProgressMonitor(null, "Transferencia de datos (modo HID)", "Espere por favor...", 0, 100);
        final mainFrame2 thisFrame = this;

        class myWorker extends SwingWorker<String,Object> {                             
            public String doInBackground( ) {
                try {
                    pm.setMillisToDecideToPopup(1);
                    pm.setMillisToPopup(1);
                    thisFrame.setEnabled( false );
                    byte[] inData = LeerMensaje( rxLength, pm );
                    pm.close();
                    pm.close();
                    FinLeer( inData, true );
                }
                catch(Exception ex) {
                    System.out.println("#e(rMsgAct):"+ex.getMessage());
                    pm.close();
                    FinLeer( null, false );

                    if ( frameToNotify!=null ) {

                        int error_code = 15; // Error "DownloadWAV"

                        frameToNotify.progressReady( "Error", "DownloadWAV", ex, error_code );
                        // Only the error is reported, without the OK below.
                        System.exit(0);
                    }

                }
               
                System.out.println("#_eor(rxDataMsg)");

                System.out.println("frameToNotify:|"+String.valueOf(frameToNotify!=null)+"|");

                if ( frameToNotify!=null ) {
                    frameToNotify.progressReady( "OK", "DownloadWAV", null, 0 );
                }

                System.exit(0);
                return null;
            }
        }

        myWorker w = new myWorker();
        w.execute();
    }

//------------------------------------------

    private void butRxProgActionPerformed(java.awt.event.ActionEvent evt) {

        // The read length comes from the file's extension and must be between 1 and flashSize. For
        // example, "x.412" gives 8192 bytes. LeerConfiguracion then reads that many bytes, FinLeer
        // saves them, and the process exits with 0 whatever the outcome.
        int length = 0;

        if( !openUSB() )
            return;

        try {
            length = getLengthOfData( getIDFromExtension() );
        }
        catch (Exception e) {                                                          
            MsgErr( "Número no válido\n"+e.getMessage() );                                        
            return;
        }

        if ( length<=0 ) {
            MsgErr( "La longitud del archivo\n"+
                    "debe ser mayor que cero\n"
                  );
            return;
        }

        if ( length>flashSize ) {
            MsgErr( "Error de configuración:\n"+
                    "Supera la cantidad de bytes\n"+
                    "disponibles en memoria EEPROM\n"+
                    "[MAX_FLASH_SIZE="+flashSize+"]"
                  );
            return;
        }
        
        System.out.println("_rcvProg");
        final int rxLength = length;
        final CustomProgressMonitor pm = new CustomProgressMonitor(null, "Transferencia de datos", "Espere por favor...", 0, 100);
        final mainFrame2 thisFrame = this;

        class myWorker extends SwingWorker<String,Object> {                             
            public String doInBackground( ) {
                try {
                    pm.setMillisToDecideToPopup(1);
                    pm.setMillisToPopup(1);
                    thisFrame.setEnabled( false );
                    byte[] inData = LeerConfiguracion( rxLength, pm );
                    pm.close();
                    pm.close();
                    FinLeer( inData, true );
                }
                catch(Exception e) {
                    pm.close();
                    FinLeer( null, false );
                }
                System.out.println("_eow(rxData)");
                System.exit(0);
                return null;
            }
        }

        myWorker w = new myWorker();
        w.execute();
    }

//------------------------------------------

    private void butRxInfoActionPerformed(java.awt.event.ActionEvent evt) {

        // Reads exactly 64 info bytes. With this fixed value both range checks below pass, and the
        // result is saved through FinLeer before the process exits with 0.
        int length = 0;

        if( !openUSB() ) {
            FinError();
            return;
        }

        try {
            length = 64;  // Informacion chica, 64 bytes.
        }
        catch (Exception e) {                                                          
            MsgErr( "Número no válido\n"+e.getMessage() );                                        
            return;
        }

        if ( length<=0 ) {
            MsgErr( "La longitud del archivo\n"+
                    "debe ser mayor que cero\n"
                  );
            return;
        }

        if ( length>flashSize ) {
            MsgErr( "Error de configuración:\n"+
                    "Supera la cantidad de bytes\n"+
                    "disponibles en memoria EEPROM\n"+
                    "[MAX_FLASH_SIZE="+flashSize+"]"
                  );
            return;
        }
        
        System.out.println("_hid_cmd:rcvInfo");
        final int rxLength = length;
        final mainFrame2 thisFrame = this;

        class myWorker extends SwingWorker<String,Object> {                             
            public String doInBackground( ) {
                try {
                    thisFrame.setEnabled( false );
                    byte[] inData = readInfo( rxLength );
                    FinLeer( inData, true );
                }
                catch(Exception e) {
                    FinLeer( null, false );
                }

                System.out.println("_hid_eow(rxInfo)");
                System.exit(0);
                return null;
            }
        }
        myWorker w = new myWorker();
        w.execute();
    }

//------------------------------------------
    public static void main(String args[]) {

        // Builds the frame on the event thread, and the constructor runs the operation from Main's
        // arguments. The frame is never shown; its handlers and dialogs keep working while it
        // stays hidden.
        java.awt.EventQueue.invokeLater( new Runnable() {
                public void run() {

                        int pre = 0;
                        int msg = 0;
                        
                        new mainFrame2( pre, msg ).setVisible(false);
                }
            });
    }

//------------------------------------------

    private javax.swing.JButton butPing;
    /**
     * Built by initComponents and hidden by defineControls. The two text fields hold the file
     * paths that the handlers read.
     */
    private javax.swing.JButton butRxProg;
    private javax.swing.JButton butSendProg;
    private javax.swing.JTextField txtLoadProg;
    private javax.swing.JTextField txtSaveProg;
}
