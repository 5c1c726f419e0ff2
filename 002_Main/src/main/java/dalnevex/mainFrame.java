/*
 * Drives a USB-attached device from a Swing frame. The first constructor stores the file name,
 * operation code and preset and message numbers in static fields, builds the widgets, and has
 * setDataOnComponents start the matching transfer at once. Most transfers open the port through
 * openUSB and check the input on the calling thread. They then run the blocking protocol routines
 * inside a SwingWorker while a CustomProgressMonitor shows progress; each exchange is a one-byte
 * command answered by an OK byte, followed by 64-byte blocks acknowledged one by one. The
 * finishing hooks FinEscribir and FinLeer save results, update the audio header through Device,
 * and then either notify frameToNotify or end the process with an exit code. Header name, date and
 * length live in static fields that the transfer routines fill and the hooks read.
 */
package dalnevex;

import Main.AudioConv;
import Main.Device;
import Main.DeviceWebInterface;

import PA.MyProgressListener;
import UI.CustomProgressMonitor;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

/* =============================================================================
    Main frame for USB communication with devices.
============================================================================= */
public class mainFrame extends JFrame {
    static final long serialVersionUID = -65530L;  //ID for java serialization
    
    /**
     * Listener told of upload and download results through progressReady. When it is null the run
     * is treated as a command-line run, so FinError and the workers end the process with
     * System.exit instead of returning.
     */
    public static MyProgressListener frameToNotify;
    /**
     * Path given to the first constructor. It is shown in the text fields, read by
     * convertAudioData and getAudioName, and its extension picks the expected read length in
     * getIDFromExtension.
     */
    public static String argFilename = "";
    /**
     * Operation code set by the first constructor and dispatched once in setDataOnComponents;
     * FinLeer also checks it for 10 to write a WAV file.
     */
    public static int argOperation = 0;
    /**
     * Preset and message numbers, narrowed from int by a plain cast, so 300 becomes 44. They go as
     * given into the request and header blocks of EscribirMensaje and LeerMensaje, and FinEscribir
     * and FinLeer pass them minus one to Device.
     */
    public static byte prenum = 0;
    public static byte msgnum = 0;
    /**
     * Date bytes of the current message. processHeader overwrites them in place from a received
     * header, and before a write they are replaced by getDateTimeArray's 14 ASCII digits; dts
     * holds the same text as a String.
     */
    public static byte[] dta = new byte[14];
    public static String dts;
    /**
     * Name bytes from a received header; processHeader replaces the array with a new 16-byte one.
     * fns holds the name as text, set by processHeader or to getAudioName() in EscribirMensaje,
     * and FinEscribir and FinLeer add ".wav" to it for Device.
     */
    public static byte[] fna = new byte[16];
    public static String fns;
    /**
     * Length of the converted audio from the last EscribirMensaje, without the 256 header bytes;
     * FinEscribir reports it to Device and divides it by 8000 for its log line.
     */
    public static int wdata_len = 0;
    public String licenseString;
    public int componentCode;

    //=== openUSB() /////////////////////////////////////////////////////////////
    public static boolean openUSB() {
        try {
            USBConn.openUSB();
            return true;
        }
        catch (Exception e) {
            UICore.MsgErr("Error de comunicación:\n" +
                   "No se puede abrir el puerto USB.\n\n" +
                   "Verificar que el cable de comunicación\n" +
                   "USB está conectado correctamente\n" +
                   "y que el equipo está encendido.\n");
            return false;
        }
    }

    //=== mainFrame() ///////////////////////////////////////////////////////////
    public mainFrame(String fname, int op, int pre, int msg,
                     MyProgressListener frame_to_notify) throws Exception {
        // Any exception raised here, including one thrown while setDataOnComponents starts a
        // transfer, is rethrown as a plain Exception whose message is "#Error3_USB:" followed by
        // the original message.
        try {
            // Without the USB library nothing else can run, so the error text goes to MsgErr and
            // the process ends with exit code 1 before any field is set.
            if(!USBConn.libraryFound()) {
                MsgErr("Error de configuración:\n" +
                       "No se encontró en el directorio de la aplicación\n" +
                       "o no es un módulo Win32 válido: biblioteca de\n" +
                       "enlace dinámico para comunicación USB.\n" +
                       "[Archivo: LibusbJava.dll]\n\n" +
                       "Consultar la documentación de referencia\n" + 
                       "o de ayuda para corregir este error.\n");
                System.exit(1);
            }

            // The arguments go into static fields, so a later instance overwrites them; the
            // transfer routines and finishing hooks read them from there rather than from this
            // object.
            frameToNotify = frame_to_notify;
            argFilename = fname;
            argOperation = op;
            prenum = (byte)pre;
            msgnum = (byte)msg;
            System.out.println("_beforeInit:|fn:" + argFilename + "|op:" +
                    argOperation + "|pre:" + prenum + "|msg:" + msgnum + "|");
            // initComponents must come first, because setDataOnComponents and the action handlers
            // read, fill and hide the text fields and buttons it creates.
            initComponents();
            setDataOnComponents();
        }
        catch (Exception ex) {
            String error_str = "#Error3_USB:" + ex.getMessage();
            System.out.println(error_str);
            throw new Exception(error_str);
        }
    }

    //=== mainFrame() ///////////////////////////////////////////////////////////
    public mainFrame(boolean isSNumberManager) {
        // Light constructor used by st_sendPreatModeInfo. It only checks for the USB library,
        // leaves the widgets uncreated and the static arguments unchanged, and logs exceptions
        // instead of throwing them. Only routines that do not touch txtLoadProg, txtSaveProg or
        // the buttons can run on an instance built this way.
        try {
            if (!USBConn.libraryFound()) {
                MsgErr("Error de configuración:\n" +
                       "No se encontró en el directorio de la aplicación\n" +
                       "o no es un módulo Win32 válido: biblioteca de\n" +
                       "enlace dinámico para comunicación USB.\n" +
                       "[Archivo: LibusbJava.dll]\n\n" +
                       "Consultar la documentación de referencia\n" + 
                       "o de ayuda para corregir este error.\n");
                System.exit(1);
            }
            System.out.println("_beforeInitAsProcess");
        }
        catch (Exception e) {
            System.out.println("Error3:" + e.getMessage());
        }
    }

    //=== setDataOnComponents() /////////////////////////////////////////////////
    private void setDataOnComponents() throws Exception {
        setTitle("Módulo de Comunicación USB");
        butPing.setText("Test de Comunicación");
        // Operation codes: -1 ping, 0 read configuration, 10 read message, 1 send configuration,
        // 11 send message, 2 read info, 3/5/7/9 send info from file, 19 send license, 99 license
        // manager. Each starts its transfer immediately, and any other code only shows the frame.
        if (argOperation == -1) {
            // The ping handler ends the process itself, with 0 on success and 5 on any failure, so
            // the path fields and transfer buttons are hidden.
            txtSaveProg.setVisible(false); butRxProg.setVisible(false);
            txtLoadProg.setVisible(false); butSendProg.setVisible(false);
            butPingActionPerformed(null);
        }

        if (argOperation == 0) {
            // Read operations show the destination path in txtSaveProg, which FinLeer reads back
            // as the file to write; the send widgets are hidden.
            txtSaveProg.setText(argFilename); txtSaveProg.setEditable(false);
            txtLoadProg.setVisible(false); butSendProg.setVisible(false);
            butRxProgActionPerformed(null);
        }

        if (argOperation == 10) {
            txtSaveProg.setText(argFilename); txtSaveProg.setEditable(false);
            txtLoadProg.setVisible(false); butSendProg.setVisible(false);
            receiveMsgAction();
        }

        if (argOperation == 1) {
            // Send operations put the source path in txtLoadProg, which the send handlers read
            // back to load the file; the receive widgets are hidden.
            txtLoadProg.setText(argFilename); txtLoadProg.setEditable(false);
            txtSaveProg.setVisible(false); butRxProg.setVisible(false);
            butSendProgActionPerformed(null);
        }

        if (argOperation == 11) {
            txtLoadProg.setText(argFilename); txtLoadProg.setEditable(false);
            txtSaveProg.setVisible(false); butRxProg.setVisible(false);
            System.out.println("#sendMsgAction");
            sendMsgAction();
        }

        if (argOperation == 2) {
            txtSaveProg.setText(argFilename); txtSaveProg.setEditable(false);
            txtLoadProg.setVisible(false); butSendProg.setVisible(false);
            butRxInfoActionPerformed(null);
        }

        // Codes 3, 5, 7 and 9 share one handler. The code itself is passed on so writeInfo can
        // choose the matching command byte.
        if (argOperation == 3 || argOperation == 5 || argOperation == 7 || argOperation == 9) {
            txtLoadProg.setText(argFilename); txtLoadProg.setEditable(false);
            txtSaveProg.setVisible(false); butRxProg.setVisible(false);
            butTxInfoActionPerformed(null, argOperation);
        }

        if (argOperation == 19) {
            txtLoadProg.setText(argFilename); txtLoadProg.setEditable(false);
            txtSaveProg.setVisible(false); butRxProg.setVisible(false);
            // The license text comes from Main.licenseStr, not from the file in argFilename, which
            // is only displayed.
            sendLicenseInfo(Main.licenseStr);
        }

        if (argOperation == 99) {
            txtLoadProg.setText(argFilename); txtLoadProg.setEditable(false);
            txtSaveProg.setVisible(false); butRxProg.setVisible(false);
            MsgInfo("Administrador de Licencias");
            // ClientEditor.main is called directly. The process ends with exit code 0 as soon as
            // it returns, so this constructor does not return to its caller.
            ClientEditor.main(null);
            System.out.println("license:|" + licenseString + "|" + componentCode + "|");
            System.exit(0);
        }
    }

    //=== CONSTANTS /////////////////////////////////////////////////////////////
    //bytes de comando para dialogar con el modulo USB (speedmon)
    static final byte USBCMD_OK                 = myCast.intToByte(0);
    /**
     * Each command is a single byte written on its own before any payload. The device answers with
     * USBCMD_OK (0), which waitForOk checks, except for the serial-number command, which
     * waitForRsp reads as a status.
     */
    static final byte USBCMD_PING               = myCast.intToByte(10);
    static final byte USBCMD_WRITECONFIG        = myCast.intToByte(11);
    static final byte USBCMD_READCONFIG         = myCast.intToByte(12);
    static final byte USBCMD_GETINFO            = myCast.intToByte(20);
    static final byte USBCMD_SETDATETIME        = myCast.intToByte(21);
    static final byte USBCMD_SETSERIALNUMBER    = myCast.intToByte(22);
    static final byte USBCMD_GETPREATMODE       = myCast.intToByte(31);
    static final byte USBCMD_SETPREATMODE       = myCast.intToByte(32);
    static final byte USBCMD_SETCIDLICENSE      = myCast.intToByte(40);
    static final byte USBCMD_GETCIDLICENSE      = myCast.intToByte(41);
    static final byte USBCMD_SETNETPROLICENSE   = myCast.intToByte(42);
    static final byte USBCMD_GETNETPROLICENSE   = myCast.intToByte(43);
    static final byte USBCMD_RESTART_PBX        = myCast.intToByte(50);
    static final byte USBCMD_WRITEMSG           = myCast.intToByte(60);
    static final byte USBCMD_READMSG            = myCast.intToByte(61);
    
    /**
     * Upper limit for the read lengths in butRxProgActionPerformed and butRxInfoActionPerformed; a
     * longer request is refused before any transfer starts.
     */
    final static int flashSize = 65536;      //64K flash size
    /**
     * Every block transfer is split into pieces of this size. A transfer of n bytes takes n/64
     * full blocks plus one shorter block of n%64 bytes when that is nonzero; 1000 bytes gives 15
     * blocks and a 40-byte tail at offset 960.
     */
    final static int chunkSize = 64;         //64 bytes USB buffer size
    /**
     * The timeouts are passed unchanged to every USBConn read and write. The callers turn a read
     * that returns fewer bytes than requested into an exception.
     */
    final static int TxTimeout = 20000;      //timeout in millisecs
    final static int RxTimeout = 20000;      //timeout in millisecs
    
    /**
     * Set to true by waitForRsp when the device answers status 2 or 3.
     */
    public static boolean errorCondition = false;

    //=== waitForOk() ///////////////////////////////////////////////////////////
    public static void waitForOk() throws Exception {
        byte[] data = new byte [1];
        if (USBConn.readBytes(data,1,0,RxTimeout) != 1) {
            throw new Exception("Error recibiendo OK");
        }
        
        if (data[0] != USBCMD_OK) {
            throw new Exception("OK incorrecto");
        }
    }

    //=== waitForRsp() //////////////////////////////////////////////////////////
    public static int waitForRsp() throws Exception {
        int retValue = 0;
        
        byte[] data = new byte [1];
        if (USBConn.readBytes(data,1,0,RxTimeout) != 1) {
            throw new Exception("Error recibiendo RSP");
        }

        retValue  = (int)data[0];
        System.out.printf("RSP:|%X|\n", retValue);

        if (retValue == 3) {
            errorCondition = true;
            System.out.println("El equipo ya tiene programado el número de serie");
            UICore.MsgErr("El equipo ya tiene programado el número de serie");
        }
        
        if (retValue == 2) {
            errorCondition = true;
            System.out.println("El equipo no está inicializado");
            UICore.MsgErr("El equipo no está inicializado");
        }
        
        return retValue;
    }

    //=== Ping()  ///////////////////////////////////////////////////////////////
    public static void Ping() throws Exception {
        byte[] data = new byte [1];

        data[0] = USBCMD_PING;
        USBConn.writeBytes(data, data.length,0,TxTimeout);
        waitForOk();
    }
    
    //=== getDateTimeArray() ////////////////////////////////////////////////////
    private static byte[] getDateTimeArray() {
        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
        Date date = new Date();
        
        dts = dateFormat.format(date);
        System.out.println("#datetime:|" + dts + "|");
        return dts.getBytes();
    }

    //=== getAudioName()  ///////////////////////////////////////////////////////
    public static String getAudioName() {
        String a_name = "";
        int idx_slash = 0;
        int idx_point = 0;
        
        idx_slash = argFilename.lastIndexOf("/");
        idx_point = argFilename.lastIndexOf(".");
        
        a_name = argFilename.substring(idx_slash+1, idx_point);
        
        System.out.println("#getAudioName:|" + argFilename + "|" +
                           a_name + "|");
        
        return a_name;
    }
    
    //=== convertAudioData() ////////////////////////////////////////////////////
    public static byte[] convertAudioData() throws Exception {
        short[] pcm = AudioConv.getLinearFromWav(argFilename);
        pcm = AudioConv.normalizeLinearPCM(pcm);
        byte[] ulaw = AudioConv.convertLinearToUlaw(pcm);

        ulaw = AudioConv.roundUlawToUpper(ulaw, 512);
        
        System.out.println("#convertAudioData:|" + argFilename + "|pcm:" +
                            pcm.length + "|ulaw:" + ulaw.length + "|");

        AudioConv.saveULawToFile("wav/audio_ulaw.wav", ulaw);

        return ulaw;
    }

    //=== EscribirMensaje() /////////////////////////////////////////////////////
    public static void EscribirMensaje(byte[] data, CustomProgressMonitor pm)
           throws Exception {
        int  i = 0;
        int  j = 0;
        byte[] cmd =  new byte [1];
        byte[] size = new byte [4];
        byte[] info = new byte[64];
        byte[] empty = new byte[64];
        byte[] header1 = new byte[64];

        //solicitar escritura, se utilizan funciones low level
        cmd[0]  = USBCMD_WRITEMSG;
        data = convertAudioData();
        // Kept so FinEscribir can report the audio length, which excludes the 256 header bytes
        // added to tsize below.
        wdata_len = data.length;
        
        // The announced size also counts the four 64-byte header blocks. For 1024 bytes of audio,
        // tsize is 1280 = 0x500, so size[0..3] holds 00 05 00 00, least significant byte first.
        int tsize = data.length+256; //incluye los 4 bloques de cabecera (256 bytes)
        size[0] = myCast.intToByte((tsize>>0)&0xFF);
        size[1] = myCast.intToByte((tsize>>8)&0xFF);
        size[2] = myCast.intToByte((tsize>>16)&0xFF);
        size[3] = myCast.intToByte((tsize>>24)&0xFF);        
        
        // Progress goes to 1 for the command, 2 after its OK, then 3+i per audio block; for 1024
        // bytes of audio the maximum is 5+16 = 21.
        pm.setMaximum(5+(data.length/chunkSize));
        pm.setProgress(1);
        USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);
        waitForOk();
        pm.setProgress(2);

        // Primero enviamos info <INFO> de 64 bytes total:
        info[0] = (byte) 0x55;
        info[1] = (byte) 0xAA;
        info[2] = (byte) 0xA0;
        info[3] = prenum; //setea la pre a grabar
        info[4] = msgnum; //setea el mensaje a grabar
        // The request block carries the size most significant byte first, the reverse of the size
        // array, so 1280 goes out as 00 00 05 00.
        info[5] = size[3];
        info[6] = size[2];
        info[7] = size[1];
        info[8] = size[0];
        
        for (j = 9; j < 64; j++) {
            info[j] = 0;
        }

        for (j = 0; j < 64; j++) {
            empty[j] = 0;
        }
        
        USBConn.writeBytes(info,info.length,0,TxTimeout);
        waitForOk();
        
        //primero envio un bloque de 64 bytes:<FILE INFO BLOCK>
        for (j = 0; j < 64; j++) {
            header1[j] = 0;
        } // evitar caracteres basura
        // Bytes 0..8 are a fixed leading sequence. Bytes 16..21 repeat preset, message and size in
        // the request block's order, bytes 32..47 hold the name and 48..61 the date, and every
        // other byte stays zero from the loop above.
        header1[0] = (byte)0x50;
        header1[1] = (byte)0x52;
        header1[2] = (byte)0x45;
        header1[3] = (byte)0x54;
        header1[4] = (byte)0x4B;
        header1[5] = (byte)0x58;
        header1[6] = (byte)0x4D;
        header1[7] = (byte)0x53;
        header1[8] = (byte)0x47;
        header1[16] = prenum; // este es el valor de la pre 1 o 2 o ...
        header1[17] = msgnum; // este es el valor del msg a grabar (mismo va en memoria)
        header1[18] = size[3];
        header1[19] = size[2];
        header1[20] = size[1];
        header1[21] = size[0];
        
        String an = getAudioName();
        System.out.printf("#_wrt:pre:|%02X|msg:|%02X|len:|%d|%s|%s|\n", prenum, msgnum, tsize, argFilename, an );
        byte[] fn = an.getBytes();
        // The name is cut to 16 bytes or padded with zeros, so a 20-character name keeps only its
        // first 16 bytes. On the reading side processHeader stops at the first zero.
        for (j = 0; j < 16; j++) {
            if(j < fn.length) header1[32+j] = fn[j];
            else header1[32+j] = 0;
        }

        fns = an;
        dta = getDateTimeArray();
        // Copying 14 bytes relies on getDateTimeArray returning at least 14, which its fixed
        // 14-digit pattern gives.
        header1[48] = dta[0];
        header1[49] = dta[1];
        header1[50] = dta[2];
        header1[51] = dta[3];
        header1[52] = dta[4];
        header1[53] = dta[5];
        header1[54] = dta[6];
        header1[55] = dta[7];
        header1[56] = dta[8];
        header1[57] = dta[9];
        header1[58] = dta[10];
        header1[59] = dta[11];
        header1[60] = dta[12];
        header1[61] = dta[13];
        
        USBConn.writeBytes(header1,header1.length,0,TxTimeout);
        waitForOk();
        // The three zero blocks complete the 256 header bytes counted in tsize. The OK for the
        // third one is not awaited here, because every pass of the loop below first waits for the
        // OK to the previous write, so acknowledgements stay one step behind the writes.
        USBConn.writeBytes(empty,empty.length,0,TxTimeout);
        waitForOk();
        USBConn.writeBytes(empty,empty.length,0,TxTimeout);
        waitForOk();
        USBConn.writeBytes(empty,empty.length,0,TxTimeout);
        
        System.out.println("#pos_cnv|data_size:|" + data.length + "|");
        //luego envio todo el bloque de datos:<AUDIO DATA BLOCK>
        for(i=0; i<data.length/chunkSize; i++) {
              // Waits for the OK to the previous write (the last zero block on the first pass)
              // before sending block i; progress is set to 3+i to follow the block index.
              waitForOk();
              pm.setProgress(3+i);
              USBConn.writeBytes(data,chunkSize,i*chunkSize,TxTimeout);
              System.out.println("_txdata|" + i + "|"+ chunkSize +"|:OK");
        }

        //luego se envia lo que resta en la ultima grabación
        if((data.length % chunkSize) != 0) {
            waitForOk();
            pm.setProgress(3+i);
            USBConn.writeBytes(data,data.length % chunkSize,
                               i*chunkSize,TxTimeout);
            System.out.println("_txdata|" + i + "|" + data.length % chunkSize
                               +"|:OK");
        }

        //resive todo Ok
        waitForOk();
    }

    //=== EscribirConfiguracion() ///////////////////////////////////////////////
    public static void EscribirConfiguracion(byte[] data, CustomProgressMonitor pm)
           throws Exception {
        int  i = 0;
        byte[] cmd =  new byte [1];
        byte[] size = new byte [4];

        // solicitar escritura, bajo nivel
        cmd[0]  = USBCMD_WRITECONFIG;

        size[0] = myCast.intToByte((data.length>>0)&0xFF);
        size[1] = myCast.intToByte((data.length>>8)&0xFF);
        size[2] = myCast.intToByte((data.length>>16)&0xFF);
        size[3] = myCast.intToByte((data.length>>24)&0xFF);        
        
        pm.setMaximum(5+(data.length/chunkSize));
        pm.setProgress(1);
        USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);
        waitForOk();
        pm.setProgress(2);


        USBConn.writeBytes(size,size.length,0,TxTimeout);
        
        for(i=0; i<data.length/chunkSize; i++) {
              waitForOk();
              pm.setProgress(3+i);
              USBConn.writeBytes(data,chunkSize,i*chunkSize,TxTimeout);
              System.out.println("_txdata|" + i + "|" + chunkSize +"|:OK");
        }

        if((data.length % chunkSize) != 0) {
            waitForOk();
            pm.setProgress(3+i);
            USBConn.writeBytes(data,data.length % chunkSize, i*chunkSize,TxTimeout);
            System.out.println("_txdata|" + i + "|" + data.length % chunkSize +"|:OK");
        }

        waitForOk();  //resive todo Ok
    }
    
    //=== showDataSent() ////////////////////////////////////////////////////////
    public static void showDataSent(byte[] data) {
        for(int i=0; i<data.length; i++) {
              System.out.printf("%02X|", data[i]);
        }

        System.out.println();
    }

    //=== writeInfo() ///////////////////////////////////////////////////////////
    public static int writeInfo(byte[] data, CustomProgressMonitor pm, int id_cmd)
           throws Exception {
        int  retValue = 0;
        byte[] cmd =  new byte [1];

        switch (id_cmd) {
        case 3:
            cmd[0]  = USBCMD_SETDATETIME;
            break;
            
        case 5:
            cmd[0]  = USBCMD_SETSERIALNUMBER;
            break;

        case 7:
            cmd[0]  = USBCMD_SETCIDLICENSE;
            break;

        case 9:
            cmd[0]  = USBCMD_SETNETPROLICENSE;
            break;

        case 11:
            cmd[0]  = USBCMD_RESTART_PBX;
            break;
            
        case 15:
            cmd[0]  = USBCMD_SETPREATMODE;
            break;
        }

        // data puede ser null (reinicio sin datos)
        pm.setMaximum(5+((data != null ? data.length : 0)/chunkSize));
        pm.setProgress(1);
        USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);
        // Only the serial-number command (5) answers with a status instead of OK. A nonzero status
        // ends the call before any payload is sent, and the caller gets it as the return value.
        if(id_cmd == 5) {
            retValue = waitForRsp();
            if(retValue != 0) {
                return retValue;
            }
        }
        else waitForOk();
        // The restart command (11) carries no data, so it stops after its first OK and progress
        // stays at 1.
        if(id_cmd == 11) {
            return retValue;
        }
        else pm.setProgress(2);

        // The whole payload goes out in one write, not in 64-byte blocks. A null or empty payload
        // skips straight to the final acknowledgement.
        if(data != null && data.length > 0) {
            pm.setProgress(3);
            int nBytes = USBConn.writeBytes(data, data.length, 0, TxTimeout);
            System.out.println("_writeInfo|_txinfo|id_cmd:" + id_cmd +
                               "|" + data.length +"|:OK(" + nBytes + ")");
        }
        // For id 5 the second status byte is read but not kept; the method still returns the first
        // status, which is 0 at this point.
        if(id_cmd == 5) {
            waitForRsp();
        }
        else waitForOk();

        return retValue;
    }
    
    //=== getDateTimeString() ///////////////////////////////////////////////////
    public static String getDateTimeString(byte[] chunkZ) {
        String dt = "";

        for(int i=0; i<14; i++) {
            if(chunkZ[i] == 0) break;
            
            dt = dt + (char) chunkZ[i];
        }

        System.out.printf("#getDTS:|%s|\n", dt);

        return dt;
    }

    //=== processHeader() ///////////////////////////////////////////////////////
    public static void processHeader(byte[] chunkZ) {
        String dt = "";
        String fn = "";

        // desempaque de fname (16):
        int offset = 32;
        fna = new byte[16];
        for(int i=0; i<16; i++) {
            if(chunkZ[offset+i] == 0) break;
            
            fn = fn + (char) chunkZ[offset+i];
            fna[i] = chunkZ[offset+i];
        }

        offset = 48;
        for(int i=0; i<14; i++) {
            if(chunkZ[offset+i] == 0) break;
            
            dt = dt + (char) chunkZ[offset+i];
            dta[i] = chunkZ[offset+i];
        }
        
        fns = fn;
        dts = dt;

        System.out.printf("#procHeader:|%s|%s|\n", fns, dts);
    }

    //=== LeerMensaje() /////////////////////////////////////////////////////////
    public static byte[] LeerMensaje(int numBytes, CustomProgressMonitor pm)
           throws Exception {
        byte[] cmd =  new byte [1];
        byte[] size = new byte [4];
        byte[] info = new byte[64];
        byte[] empty = new byte[64];

        // solicitar lectura
        cmd[0]  = USBCMD_READMSG;
        pm.setNote("Recibiendo...");
        pm.setProgress(1);
        USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);
        waitForOk();
        pm.setProgress(2);

        System.out.printf("_read:pre:|%02X|msg:|%02X|\n", prenum, msgnum);
        info[0] = (byte) 0x55;
        info[1] = (byte) 0xAA;
        info[2] = (byte) 0xA0;
        info[3] = prenum; //setea la pre a leer
        info[4] = msgnum; //setea el mensaje a leer
        info[5] = 0;
        info[6] = 0;
        info[7] = 0;
        info[8] = 0;

        for (int j = 9; j < 64; j++) {
            info[j] = 0;
        }

        for (int j = 0; j < 64; j++) {
            empty[j] = 0;
        }
        
        // The request block is not followed by a wait for OK; the next bytes read from the device
        // are the length.
        USBConn.writeBytes(info,info.length,0,TxTimeout);

        // primero recibimos la información de tamaño de fichero.
        if (USBConn.readBytes(size,4,0,TxTimeout) != 4) {
            throw new Exception("Error(LMsg): recibiendo longitud del mensaje");
        }
        else {
            // The length arrives most significant byte first, as EscribirMensaje sends it: 00 00
            // 05 00 gives 1280, and a progress maximum of 1280/64+3 = 23. The cast to int drops
            // any part above the int range.
            long lnb = 0;
            lnb += (long)myCast.byteToInt(size[3])*1;
            lnb += (long)myCast.byteToInt(size[2])*256;
            lnb += (long)myCast.byteToInt(size[1])*256*256;
            lnb += (long)myCast.byteToInt(size[0])*256*256*256;

            numBytes = (int)lnb;
            pm.setMaximum((numBytes/chunkSize)+3);
            System.out.printf("#rcv_len:|%02X|%02X|%02X|%02X|<%d|%d>\n",
                               size[0], size[1], size[2], size[3], numBytes,numBytes*2);
        }

        // rxData is sized to the full reported length, header included, so audio offsets inside it
        // match the sender's layout.
        byte[] rxData = new byte [numBytes];
        byte[] chunkZ = new byte[64];
        
        // confirmación al sistema que se recibio la información
        cmd[0]  = USBCMD_OK;
        USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);

        int i;

        //luego recibimos todo el bloque de datos:
        for(i=0; i<numBytes/chunkSize; i++) {
              // Block 0 is the file header and blocks 1..3 are the zero padding. They are read
              // into separate buffers, so rxData's first 256 bytes stay zero and audio lands at
              // the same offset i*64 it had on the sending side.
              if(i == 0) {
                  // recibe e interpreta el header:
                  if(USBConn.readBytes(chunkZ,chunkSize,0,RxTimeout) != chunkSize) {
                      throw new Exception("Error recibiendo chunk " + i);
                  }
                  processHeader(chunkZ);
              }
              else if (i == 1 || i == 2 || i == 3 ) {
                  // recibir padding del audio:
                  if(USBConn.readBytes(empty,chunkSize,0,RxTimeout) != chunkSize) {
                    throw new Exception("Error recibiendo chunk " + i);
                  }
              }
              else {
                  // recibir audio:

                  if(USBConn.readBytes(rxData,chunkSize,i*chunkSize,RxTimeout) != chunkSize) {
                      throw new Exception("Error recibiendo chunk " + i);
                  }
              }
              pm.setProgress(3+i);
              System.out.println("_rxdata|" + i + "|" + chunkSize + "|:OK");
              cmd[0]  = USBCMD_OK;
              USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);
        }

        //luego se recibe lo que resta en la ultima grabación
        if((numBytes % chunkSize) != 0) {
            if(USBConn.readBytes(rxData,numBytes % chunkSize,i*chunkSize,RxTimeout) != numBytes % chunkSize) {
                throw new Exception("Error recibiendo chunk " + i);
            }
            
            pm.setProgress(3+i);
            System.out.println("_rxdata|" + i + "|" + numBytes % chunkSize
                               +"|:OK");
            cmd[0]  = USBCMD_OK;
            USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);
        }

        return rxData;
    }

    //=== LeerConfiguracion() ///////////////////////////////////////////////////
    public static byte[] LeerConfiguracion(int numBytes,
                CustomProgressMonitor pm) throws Exception {
        byte[] rxData = new byte [numBytes];
        int  i;
        byte[] cmd =  new byte [1];
        byte[] size = new byte [4];
        
        // Solicitar lectura, llamar funcion de bajo nivel
        cmd[0]  = USBCMD_READCONFIG;

        size[0] = myCast.intToByte((numBytes>>0)&0xFF);
        size[1] = myCast.intToByte((numBytes>>8)&0xFF);
        size[2] = myCast.intToByte((numBytes>>16)&0xFF);
        size[3] = myCast.intToByte((numBytes>>24)&0xFF);        
        
        
        pm.setNote("Recibiendo...");
       System.out.println("#pm_max:|" + ((numBytes/chunkSize)+3) + "|");
        pm.setMaximum((numBytes/chunkSize)+3);
        pm.setProgress(1);
        USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);
        waitForOk();
        pm.setProgress(2);
        USBConn.writeBytes(size,size.length,0,TxTimeout);

        for(i=0; i<numBytes/chunkSize; i++) {
              if(USBConn.readBytes(rxData,chunkSize,i*chunkSize,RxTimeout)!=chunkSize){
                  throw new Exception("Error recibiendo chunk " + i);
              }
              pm.setProgress(3+i);
              System.out.println("_rxdata|pm:" + i + "|" + chunkSize + "|:OK");
              cmd[0]  = USBCMD_OK;
              USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);
        }

        if((numBytes % chunkSize) != 0) {
            if(USBConn.readBytes(rxData,numBytes % chunkSize,i*chunkSize,RxTimeout)!=numBytes % chunkSize){
                throw new Exception("Error recibiendo chunk " + i);
            }
            pm.setProgress(3+i);
            System.out.println("_rxdata|" + i + "|" + numBytes % chunkSize +"|:OK");
            cmd[0]  = USBCMD_OK;
            USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);
        }

        return rxData;
    }
    
    //=== readPretModeInfo() ////////////////////////////////////////////////////
    public static byte[] readPretModeInfo(int numBytes) throws Exception {
        byte[] rxData = new byte [numBytes];
        byte[] cmd =  new byte [1];
        cmd[0]  = USBCMD_GETPREATMODE;

        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);

        if (numBytes > 0) {
            if (USBConn.readBytes(rxData,numBytes,0,TxTimeout) != numBytes) {
                throw new Exception("Error recibiendo info");
            }

            System.out.println("_rxinfo|" + numBytes + "|:OK");
            System.out.printf("_rxdata:|%02X|%02X|%02X|%02X|\n", rxData[0],
                rxData[1], rxData[2], rxData[3]);
            cmd[0]  = USBCMD_OK;
            USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);
        }

        return rxData;
    } 
    
    //=== readInfo() ////////////////////////////////////////////////////////////
    public static byte[] readInfo(int numBytes) throws Exception {
        byte[] rxData = new byte [numBytes];
        byte[] cmd =  new byte [1];
        cmd[0]  = USBCMD_GETINFO;

        USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);

        if (numBytes > 0) {
            if (USBConn.readBytes(rxData,numBytes,0,TxTimeout) != numBytes) {
                throw new Exception("Error recibiendo info");
            }
            System.out.println("_rx_len|" + numBytes + "|:OK");

            cmd[0]  = USBCMD_OK;
            USBConn.writeBytes(cmd,cmd.length,0,TxTimeout);
        }

        return rxData;
    }

    //=== FinError() ////////////////////////////////////////////////////////////
    // Sin oyente (línea de comandos) el proceso termina tras el diálogo de error, con el código de
    // FinEscribir(false); la ventana principal y las de licencia y número de serie siguen abiertas.
    void FinError() {
        if (frameToNotify == null) System.exit(4);
    }

    //=== FinEscribir() /////////////////////////////////////////////////////////
    void FinEscribir(boolean ok, String datafilename) {
        if (!ok) {
            System.out.println("_end_of_writing_");
            MsgErr("Comunicación interrumpida: transmisión de datos.\n\n" +
                   "Se produjo un error durante la transmisión\n" +
                   "de los datos de configuración.\n\n");
            System.exit(4);
        }
        else {
            try {
                System.out.println("#_txd_file:|" + datafilename + "|");
                // Integer division, used only in the log: 16000 bytes give 2, and anything under
                // 8000 gives 0.
                int durac = wdata_len/8000;

                // prenum and msgnum are passed as zero-based indexes. A preset of 1 becomes 0;
                // the command line (prenum 0) has no header to update.
                if (prenum > 0) Device.PATUpdateAudioHeader(prenum-1, msgnum-1,
                        this.fns+".wav", this.wdata_len, this.dts);
                
                System.out.println("#EndOfWriting:|fns:" + this.fns +
                        "|playAfterDownload:" + Device.playAfterDownload +
                        "|durac:" + durac + "|dts:" + this.dts + "|");
            }
            catch (Exception ex) {
                MsgErr("Error enviando archivo:\n" + datafilename +
                       "\n" + ex.getMessage());
                return;
            }
        }

        setEnabled(true); this.toFront();
    }

    //=== convertToWav /////////////////////////////////////////////////////////////
    public static void convertToWav(String wavfile, byte[] ulaw)
           throws Exception {
        System.out.printf("#convertToWAV:|%s|\n", wavfile);

        short[] pcmAudioData = AudioConv.convertUlawToLinear(ulaw);
        AudioConv.saveLinearToWav(wavfile, pcmAudioData);
    }

    //=== FinLeer() /////////////////////////////////////////////////////////////
    void FinLeer(byte[] data, boolean ok) {
        String dataFilename = "";
        
        if (!ok) {
            System.out.println("#Error(FL):|3|");
        }
        else {
            try {
            dataFilename = txtSaveProg.getText();
            // The raw received bytes are written first. For a message, convertToWav then writes to
            // the same file name, so what is left on disk is the WAV output.
            FileOutputStream ff = new FileOutputStream(dataFilename);
            ff.write(data);
            ff.close();

            // Integer division used only in the log; for a message the length includes the 256
            // zero header bytes kept in rxData.
            int durac = data.length/8000;
            if (prenum > 0) Device.PATUpdateAudioHeader(prenum-1, msgnum-1,
                    this.fns+".wav", data.length, this.dts);
            System.out.println("#EndOfReading:fns:|" + this.fns +
                    "|playAfterDownload:" + Device.playAfterDownload +
                    "|durac:" + durac + "|dts:" + this.dts + "|");

            // With playAfterDownload set, the received bytes, the arguments and the header name
            // and date are passed to Device.setAudioPlayer before any WAV conversion.
            if (Device.playAfterDownload) {
                System.out.println("#reproducir1:|fn:" + argFilename +
                    "|op:" + argOperation +
                    "|pat:" + prenum + "|msg:" + msgnum +
                    "|fns:" + fns + "|dts:" + dts + "|");
                Device.setAudioPlayer(data, argFilename, argOperation,
                        prenum, msgnum, fns, dta);
            }

            if (argOperation == 10) convertToWav(dataFilename, data);
            }
            catch (Exception ex) {
                MsgErr("Error guardando archivo:\n" +
                        dataFilename + "\n" +
                        ex.getMessage());
                FinError();
                return;
            }

            System.out.println("#_rxd_file:|" + dataFilename + "|");
        }
        
        setEnabled(true); this.toFront();
    }

    //=== getWebCode() //////////////////////////////////////////////////////////
    private int getWebCode(String err) {
        int web_code = 451;     //error general
        if (err.equals("Error de comunicación:\nNo se puede abrir el puerto USB.\n\nVerificar que el cable de comunicación\nUSB está conectado correctamente\ny que el equipo está encendido.\n")) {
            web_code = 452;     //apertura USB fallida
        }
        return web_code;
    }

    //=== MsgErr() //////////////////////////////////////////////////////////////
    private void MsgErr(String err) {
        // Los workers de transferencia muestran sus errores en el hilo de eventos de Swing.
        UI.Util.enEDT(new Runnable() { public void run() {
            DeviceWebInterface.showErrorDialog(getWebCode(err), err); } });
    }

    //=== MsgInfo() /////////////////////////////////////////////////////////////
    private void MsgInfo(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Módulo de comunicación USB",
                                      JOptionPane.INFORMATION_MESSAGE);
    }
    
    //=== initComponents() //////////////////////////////////////////////////////
    private void initComponents() {
        butSendProg = new JButton();
        butRxProg = new JButton();
        txtLoadProg = new JTextField();
        txtSaveProg = new JTextField();
        butPing = new JButton();

        setTitle("Test de programación");
        setResizable(false);

        butSendProg.setText("Enviar");
        butSendProg.setActionCommand("Enviar datos");
        // The buttons call the same handlers that setDataOnComponents calls directly; the event is
        // passed along and not used.
        butSendProg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butSendProgActionPerformed(evt);
            }
        });

        butRxProg.setText("Recibir");
        butRxProg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                butRxProgActionPerformed(evt);
            }
        });
        
        txtLoadProg.setText("tx");
        txtSaveProg.setText("rx");

        butPing.setText("Ping");
        butPing.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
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
                    .addComponent(txtLoadProg, GroupLayout.PREFERRED_SIZE,
                        71, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtSaveProg, GroupLayout.DEFAULT_SIZE,
                        72, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(butPing, GroupLayout.Alignment.LEADING,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE)
                    .addComponent(butRxProg, GroupLayout.Alignment.LEADING,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE)
                    .addComponent(butSendProg, GroupLayout.Alignment.LEADING,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE))
                    .addGap(43, 43, 43))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtLoadProg, GroupLayout.PREFERRED_SIZE,
                        17, GroupLayout.PREFERRED_SIZE)
                    .addComponent(butSendProg, GroupLayout.PREFERRED_SIZE,
                        18, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtSaveProg, GroupLayout.PREFERRED_SIZE,
                        18, GroupLayout.PREFERRED_SIZE)
                    .addComponent(butRxProg, GroupLayout.PREFERRED_SIZE,
                        16, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(butPing, GroupLayout.PREFERRED_SIZE,
                    15, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    //=== butPingActionPerformed() //////////////////////////////////////////////
    private void butPingActionPerformed(ActionEvent evt) {
        if (!openUSB()) System.exit(5);
        System.out.println("_usbtest");

        try {
            Ping();
        }
        catch (Exception e) {
            System.out.println("_usbtest:failed");
            MsgErr("Operación terminada: Verificación del enlace de datos.\n\n" +
                   "Test de comunicación: falla\n\n" +
                   e.getMessage());
            System.exit(5);
        }

        System.out.println("_usbtest:ok");
        MsgInfo("Operación terminada: Verificación del enlace de datos.\n\n" +
                 "Test de comunicación: OK\n\n");
        System.exit(0);
    }

    //=== usbPing() /////////////////////////////////////////////////////////////
    public void usbPing() {
        if (!openUSB()) return;
        System.out.println("_usbtest");

        try {
            Ping();
        }
        catch (Exception e) {
            System.out.println("_usbtest:failed");
            MsgErr("Operación terminada: Verificación del enlace de datos.\n\n" +
                   "Test de comunicación: falla\n\n" +
                   e.getMessage());
            return;
        }

        System.out.println("_usbtest:ok");
        MsgInfo("Operación terminada: Verificación del enlace de datos.\n\n" +
                "Test de comunicación: OK\n\n");
    }

    //=== getPingResponse() /////////////////////////////////////////////////////
    public boolean getPingResponse() {
        boolean ping_rsp = false;
        if (!openUSB()) return ping_rsp;

        try {
            Ping();
            ping_rsp = true;
        }
        catch (Exception ex) {
            System.out.println("_getPingRSP:failed");
            return ping_rsp;
        }

        System.out.println("_getPingRSP:ok");
        return ping_rsp;
    }

    //=== restartPBX() //////////////////////////////////////////////////////////
    private void restartPBX() {
        try {
            Thread.sleep(500);

            System.out.println("_restartPBX");
            int id_cmd = 11;
            byte[] data = null;
            int prod_sn = 0;

            txInfoAction(id_cmd, data, prod_sn);
        }
        catch (InterruptedException ex) {
            System.out.println("error(restartPBX):" + ex.getMessage());
        }
    }

    //=== writePreatModeInfo() //////////////////////////////////////////////////
    public static void writePreatModeInfo(int mode) throws Exception {
        byte[] cmd =  new byte [1];

        // USBCMD_SETPREATMODE
        cmd[0] = USBCMD_SETPREATMODE;
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();
        byte[] lc = new byte[4];
        
        if (mode == 0) {
            // : todos las preats son FF
            lc[0] = (byte) 0xFF;
            lc[1] = (byte) 0xFF;
            lc[2] = (byte) 0xFF;
            lc[3] = (byte) 0xFF;
        }
        
        if (mode == 1) {
            // con 12345678
            lc[0] = (byte) 0x12;
            lc[1] = (byte) 0x34;
            lc[2] = (byte) 0x56;
            lc[3] = (byte) 0x78;
        }
        
        byte[] data = new byte[4];
        
        data[0] = lc[0];
        data[1] = lc[1];
        data[2] = lc[2];
        data[3] = lc[3];

        // The payload is written in one call; the byte count returned is only logged, and the
        // final OK confirms the write.
        int nBytes = USBConn.writeBytes(data, data.length, 0, TxTimeout);
        System.out.println("writeInfo|_txinfo|id_cmd:" + cmd[0] +
                           "|" + data.length +"|:OK(" + nBytes + ")");
        showDataSent(data);

        waitForOk();
    }

    //=== st_sendPreatModeInfo() ///////////////////////////////////////////////
    public static void st_sendPreatModeInfo(int mode)
    {
        mainFrame mf = new mainFrame(false);
        mf.sendPreatModeInfo (mode);
    }

    //=== sendPreatModeInfo() ///////////////////////////////////////////////////
    public void sendPreatModeInfo(int mode) {
        try {
            byte[] lc = new byte[4];
            
            if (mode == 0) {
                // : todos las preats son FF
                lc[0] = (byte) 0xFF;
                lc[1] = (byte) 0xFF;
                lc[2] = (byte) 0xFF;
                lc[3] = (byte) 0xFF;
            }
            
            if (mode == 1) {
                // con 12345678
                lc[0] = (byte) 0x12;
                lc[1] = (byte) 0x34;
                lc[2] = (byte) 0x56;
                lc[3] = (byte) 0x78;
            }

            System.out.printf("_sendPreatModeInfo:|mode:%d|%02X|%02X|%02X|%02X|\n", 
                    mode, lc[0], lc[1], lc[2], lc[3]);
            byte[] data = new byte[4];

            data[0] = lc[0];
            data[1] = lc[1];
            data[2] = lc[2];
            data[3] = lc[3];

            int id_cmd = 15;
            int prod_sn = 0;

            txInfoAction(id_cmd, data, prod_sn);
        }
        catch (Exception ex) {
            System.out.println("ex(sendPreatModeInfo):" + ex.getMessage());
            MsgErr("Error de validación:\n" +
                   "El código ingresado no es válido.\n\n");
            System.exit(7);
        }
    }

    //=== sendLicenseInfo() /////////////////////////////////////////////////////
    public void sendLicenseInfo(String lic) {
        try {
            // pasar el string a enteros:
            int[] lc = new int[8];
            
            lc[0] = Integer.valueOf(lic.substring(0,1));
            lc[1] = Integer.valueOf(lic.substring(2,3));
            lc[2] = Integer.valueOf(lic.substring(4,5));
            lc[3] = Integer.valueOf(lic.substring(6,7));
            lc[4] = Integer.valueOf(lic.substring(1,2));
            lc[5] = Integer.valueOf(lic.substring(3,4));
            lc[6] = Integer.valueOf(lic.substring(5,6));
            lc[7] = Integer.valueOf(lic.substring(7,8));

            // Each pair of characters becomes one byte with the first as the high nibble:
            // "12345678" gives 12 34 56 78, and "91" gives 9*16+1 = 145 (0x91). As each digit is
            // 0..9, each nibble stays within 0..9.
            lc[0] = lc[4]+ (lc[0]*16);
            lc[1] = lc[5]+ (lc[1]*16);
            lc[2] = lc[6]+ (lc[2]*16);
            lc[3] = lc[7]+ (lc[3]*16);

            System.out.printf("_sendLicenseInfo:|%s|%02X|%02X|%02X|%02X|",
                lic, lc[0], lc[1], lc[2], lc[3]);
            byte[] data = new byte[4];

            data[0] = (byte) lc[0];
            data[1] = (byte) lc[1];
            data[2] = (byte) lc[2];
            data[3] = (byte) lc[3];

            int id_cmd = 9;     //NETPRO license
            int prod_sn = 0;
            
            txInfoAction(id_cmd, data, prod_sn);
        }
        catch (Exception ex) {
            System.out.println("error(sendLicenseInfo):" + ex.getMessage());
            MsgErr("Error de validación:\n" +
                   "El código ingresado no es válido.\n\n" +
                   "Verificar que el código de licencia\n" + 
                   "corresponde con el producto y\n" + 
                   "el sistema seleccionado.\n\n");
            System.exit(6);
        }
    }

    //=== sendMsgAction() ///////////////////////////////////////////////////////
    private void sendMsgAction() throws Exception {
        if (!openUSB()) {
            System.out.println("#Error(sMsgAct): USB_connection");
            FinError();
            throw new Exception("Error en la conexión USB");
        }
        System.out.println("_sndmsg");

        String dataFilename = txtLoadProg.getText();
        final String dataFileName = dataFilename;
        File ff = new File(dataFilename);

        if (!ff.exists()) {
            MsgErr("Imposible abrir el archivo:\n" + ff.getAbsolutePath() +
                   "\nVerificar su existencia y los permisos requeridos.\n");
            FinError();
            return;
        }

        int fLength = (int)ff.length();
        final byte[] testData = new byte[fLength];

        // try-with-resources closes the stream on every path. A single read returning fewer bytes
        // than the file length is treated as an error, not retried.
        try (FileInputStream f = new FileInputStream(ff)) {

            if (f.read(testData) != fLength) {
                MsgErr("Error leyendo datos (msg)");
                return;
            }
        }
        catch (Exception e) {
            MsgErr("Error leyendo archivo (msg)");
            return;
        }

        // The 0..100 range is replaced by EscribirMensaje's setMaximum once the transfer starts.
        final CustomProgressMonitor pm = new CustomProgressMonitor(
            null,                            //component parent
            "Transferencia de datos (msg)",  //ventana titulo
            "Enviando...",                   //nota inicial
            0, 100);                         //pm_min, pm_max
        final mainFrame thisFrame = this;

        // use SwingWorker para simultáneamente el Dialog y las tareas de USB
        class myWorker extends SwingWorker<String, Void> {
            @Override
            public String doInBackground() {
                try {
                    pm.setMillisToDecideToPopup(1); //inicia visible directamente
                    pm.setMillisToPopup(1);
                    thisFrame.setEnabled(false);    //disable ui mientras se ejecuta
                    EscribirMensaje(testData, pm);
                    pm.close();
                    FinEscribir(true, dataFileName);
                }
                catch (Exception ex) {
                    /*Notificar a la clase superior la falla del envio*/
                    System.out.println("#e(sMA):" + ex.getMessage());
                    pm.close();
                    FinEscribir(false, dataFileName);
                    
                    if (frameToNotify != null) {
                        int error_code = 464;   //falla de comunicacion USB
                        frameToNotify.progressReady("Error", "UploadWAV", ex, error_code);
                    }
                }
               
                System.out.println("#_eow(txDataMsg)");

                if (frameToNotify != null) {
                    System.out.println("#frameToNotify:|" + frameToNotify.toString() + "|");
                    frameToNotify.progressReady("OK", "UploadWAV", null, 0);
                }
                else System.exit(0);
                return null;
            }
        }

        myWorker w = new myWorker();
        w.execute();
    }

    //=== butSendProgActionPerformed() //////////////////////////////////////////
    private void butSendProgActionPerformed(ActionEvent evt) {
        // Upload path for operation 1: the same port and file checks as sendMsgAction, then
        // EscribirConfiguracion in a worker. After a successful transfer the worker sends the
        // restart command through restartPBX and exits with code 0. A failed transfer has already
        // exited with code 4 inside FinEscribir.
        if (!openUSB()) { FinError(); return; }
        System.out.println("_sndprog");

        String dataFilename = txtLoadProg.getText();
        final String dataFileName = dataFilename;
        File ff = new File(dataFilename);

        if (!ff.exists()) {
            MsgErr("Imposible abrir el archivo:\n" + ff.getAbsolutePath() +
                   "\nVerificar su existencia y los permisos requeridos.\n");
            FinError();
            return;
        }

        int fLength = (int)ff.length();
        final byte[] testData = new byte[fLength];

        try (FileInputStream f = new FileInputStream(ff)) {

            if (f.read(testData) != fLength) {
                MsgErr("Error leyendo datos");
                return;
            }
        }
        catch (Exception e) {
            MsgErr("Error leyendo archivo");
            return;
        }

        final CustomProgressMonitor pm = new CustomProgressMonitor(
            null,                       //component parent
            "Transferencia de datos",   //ventana titulo
            "Enviando...",              //nota inicial
            0, 100);                    //pm_min, pm_max
        final mainFrame thisFrame = this;

        // use SwingWorker para simultáneamente el Dialog y las tareas de USB
        class myWorker extends SwingWorker<String, Void> {
            @Override
            public String doInBackground() {
                try {
                    pm.setMillisToDecideToPopup(1); //inicia visible directamente
                    pm.setMillisToPopup(1);
                    thisFrame.setEnabled(false);    //disable ui mientras se ejecuta
                    EscribirConfiguracion(testData, pm);
                    pm.close();
                    FinEscribir(true, dataFileName);
                } catch (Exception e) {
                    pm.close();
                    FinEscribir(false, dataFileName);
                }
               
                System.out.println("_eow(txData)");

                restartPBX();
                System.exit(0);
                return null;
            }
        }

        myWorker w = new myWorker();
        w.execute();
    }

    //=== butTxInfoActionPerformed() ////////////////////////////////////////////
    private void butTxInfoActionPerformed(ActionEvent evt, int id_cmd) {
        // Sends the whole file named in txtLoadProg as the payload of writeInfo, using the
        // operation code (3, 5, 7 or 9) as the id. The process ends in the worker after the
        // transfer.
        if (!openUSB()) { FinError(); return; }
        System.out.println("_txinfo:but");

        String dataFilename = txtLoadProg.getText();
        final String dataFileName = dataFilename;
        File ff = new File(dataFilename);

        if (!ff.exists()) {
            MsgErr("Imposible abrir el archivo:\n" + ff.getAbsolutePath() +
                   "\nVerificar su existencia y los permisos requeridos.\n");
            FinError();
            return;
        }

        int fLength = (int)ff.length();
        final byte[] testData = new byte[fLength];

        try (FileInputStream f = new FileInputStream(ff)) {

            if (f.read(testData) != fLength) {
                MsgErr("Error leyendo datos");
                return;
            }
        }
        catch (Exception e) {
            MsgErr("Error leyendo archivo");
            return;
        }

        final CustomProgressMonitor pm = new CustomProgressMonitor(
            null,                       //component parent
            "Transferencia de datos",   //ventana titulo
            "Enviando...",              //nota inicial
            0, 100);                    //pm_min, pm_max
        final mainFrame thisFrame = this;
        final int idx_cmd = id_cmd;

        // use SwingWorker para simultáneamente el Dialog y las tareas de USB
        class myWorker extends SwingWorker<String, Void> {
            @Override
            public String doInBackground() {
                try {
                    thisFrame.setEnabled(false);    //disable ui mientras se ejecuta
                    // A nonzero status (serial number refused, shown by waitForRsp) ends in FinError.
                    if (writeInfo(testData, pm, idx_cmd) != 0) FinError();
                    FinEscribir(true, dataFileName);
                } catch (Exception e) {
                    FinEscribir(false, dataFileName);
                }
               
                System.out.println("_eow(txInfo)");
                // The process ends here with exit code 0 unless FinEscribir or FinError exited first.
                System.exit(0);
                return null;
            }
        }

        myWorker w = new myWorker();
        w.execute();
    }
    
    //=== txInfoAction() ////////////////////////////////////////////////////////
    public int txInfoAction(int id_cmd, byte[] data, int prod_sn) {
        int retVal = 0;
        
        if (!openUSB()) return retVal;
        System.out.println("_txInfoAction");

        String dataFilename = "streaming";
        final String dataFileName = dataFilename;
        byte[] testData = data;

        final CustomProgressMonitor pm = new CustomProgressMonitor(
            null,                       //component parent
            "Transferencia de datos",   //ventana titulo
            "Enviando...",              //nota inicial
            0, 100);                    //pm_min, pm_max
        final mainFrame thisFrame = this;
        final int idx_cmd = id_cmd;
        final int product_sn = prod_sn;

        // imprimir data que se va a enviar
        if(data != null) {
            System.out.print("_dataAction:|");
            for(int i=0; i<data.length; i++) {
                System.out.printf("%02X|", data[i]);
            }

            System.out.println();
        }

        // Espera al worker para devolver su estado; en el hilo de eventos, un lazo secundario sigue
        // atendiendo los eventos (los diálogos del worker) hasta que termina.
        final java.awt.SecondaryLoop loop = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();

        // use SwingWorker para simultáneamente el Dialog y las tareas de USB
        class myWorker extends SwingWorker<String, Void> {
            /**
             * Written by the worker thread and read only after loop.enter or w.get has returned,
             * both of which wait for the worker to finish.
             */
            public int retV = 0;
            
            @Override
            protected void done() { loop.exit(); }

            @Override
            public String doInBackground() {
                try {
                    thisFrame.setEnabled(false);    //disable ui mientras se ejecuta
                
                    retV = writeInfo(testData, pm, idx_cmd);
                    System.out.println("_txInfoAction|retV:|" + retV + "|");
                    
                    // Id 15 skips FinEscribir, so no Device header update runs and the frame is
                    // not re-enabled here.
                    if (idx_cmd != 15) {
                        FinEscribir(true, "streaming");
                    }
                    
                    if (idx_cmd == 5 && retV == 0) {
                        System.out.println("written_ok");
                        String msg = "Número de serie: " + String.valueOf(product_sn);
                        JOptionPane.showMessageDialog(null, msg,
                                                      "Módulo de comunicación USB",
                                                      JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception e) {
                    FinEscribir(false, "streaming");
                }
               
                System.out.println("_eow(txInfoAction):|" + idx_cmd + "|");
                if (idx_cmd == 9 && retV == 0) {
                    UICore.MsgBox("Operación terminada:\n" +
                                      "La licencia fue actualizada en el sistema.\n\n" +
                                      "Debe reiniciar el equipo\n" +
                                      "para que los cambios surtan efecto.\n\n");
                    System.exit(10);
                }
                return null;
            }
        }

        myWorker w = new myWorker();
        w.execute();
        // On the event thread the secondary loop keeps dialogs responsive while it waits. On any
        // other thread w.get blocks, and an exception from it is only logged, so retV keeps
        // whatever the worker set.
        if (EventQueue.isDispatchThread()) loop.enter();
        else try { w.get(); } catch (Exception ex) { System.out.println("error(txInfoAction):" + ex.getMessage()); }
        retVal = w.retV;
        return retVal;
    }

    //=== getIDFromExtension() //////////////////////////////////////////////////
    public int getIDFromExtension() {
        int pbxID = 0;

        System.out.println("_getID:" + argFilename.endsWith(".824"));
        
        if (argFilename.endsWith(".tkn")) pbxID = 1;
        if (argFilename.endsWith(".824")) pbxID = 2;
        if (argFilename.endsWith(".412")) pbxID = 3;
        if (argFilename.endsWith(".208")) pbxID = 4;
        if (argFilename.endsWith(".tkx")) pbxID = 5;
        
        if (pbxID == 0) {
            System.out.println("_unknown_extension");
            MsgErr("Error de datos:\n" +
                   "La extensión del nombre de archivo\n" +
                   "no corresponde a un formato reconocido.\n\n" +
                   "Consulte la documentación de referencia\n" +
                   "o de ayuda para corregir este error.\n");
            FinError();
        }
        return pbxID;
    }
    
    //=== getLengthOfData() /////////////////////////////////////////////////////
    public int getLengthOfData(int pbxID) {
        // Lengths by ID: 1 and 5 are 50024, 2 and 4 are 20022, 3 is 8192, and anything else (0,
        // an unknown extension) is 0, which the caller refuses.
        int len = 0;
        switch (pbxID) {
        case 1:
            len = 50024;
            break;

        case 2:
            len = 20022;
            break;

        case 3:
            len = 8192;
            break;

        case 4:
            len = 20022;
            break;

        case 5:
            len = 50024;
            break;

        default:
            len = 0;
        }

        return len;
    }

    //=== receiveMsgAction() ////////////////////////////////////////////////////
    private void receiveMsgAction() {
        if (!openUSB()) { FinError(); return; }
        System.out.println("_rcvMsg");

        final int rxLength = 2097152;
        final CustomProgressMonitor pm = new CustomProgressMonitor(
            null,                       //parent component
            "Transferencia de datos",   //ventana titulo
            "Espere por favor...",      //nota inicial
            0, 100);                    //pm_min, pm_max

        final mainFrame thisFrame = this;
    
        //use SwingWorker to have dialog and USB task simultaneously
        class myWorker extends SwingWorker<String, Void> {
            @Override
            public String doInBackground() {
                try {
                    pm.setMillisToDecideToPopup(1); //inicia visible directamente
                    pm.setMillisToPopup(1);
                    thisFrame.setEnabled(false);
                    byte[] inData = LeerMensaje(rxLength, pm);
                    pm.close();
                    pm.close();
                    
                    FinLeer(inData, true);
                }
                catch (Exception ex) {
                    /*Notificar a la clase superior la falla de la lectura*/
                    System.out.println("#e(rMsgAct):" + ex.getMessage());
                    pm.close();
                    FinLeer(null, false);

                    // Failure is reported with code 465, and only that: the "OK" below is not
                    // sent after it.
                    if (frameToNotify != null) {
                        int error_code = 465;   //falla de comunicacion USB
                        frameToNotify.progressReady("Error", "DownloadWAV", ex, error_code);
                        return null;
                    }
                }

                //Notificar a la clase superior cuando se haya finalizado la lectura
                System.out.println("#_eor(rxDataMsg)");

                if (frameToNotify != null) {
                    frameToNotify.progressReady("OK", "DownloadWAV", null, 0);
                }
                else System.exit(0);

                return null;
            }
        }

        myWorker w = new myWorker();
        w.execute();
    }

    //=== butRxProgActionPerformed() ////////////////////////////////////////////
    private void butRxProgActionPerformed(ActionEvent evt) {
        if (!openUSB()) { FinError(); return; }

        int length = 0;

        try {
            // An unknown extension shows an error (and ends the command line) and yields ID 0,
            // which getLengthOfData maps to length 0, so the read stops below.
            length = getLengthOfData(getIDFromExtension());
        }
        catch (Exception e) {
            MsgErr("Número no válido\n" + e.getMessage());
            return;
        }

        // Refuses a zero length, which is what an unknown extension produces; e.g. "cfg.824" gives
        // 20022 and passes.
        if (length <= 0) {
            MsgErr("La longitud del archivo\n" + "debe ser mayor que cero\n");
            return;
        }

        if (length > flashSize) {
            MsgErr("Error de configuración:\n" +
                   "Supera la cantidad de bytes\n" +
                   "disponibles en memoria EEPROM\n" +
                   "[MAX_FLASH_SIZE=" + flashSize + "]");
            return;
        }

        System.out.println("_rcvProg");

        final int rxLength = length;
        final CustomProgressMonitor pm = new CustomProgressMonitor(
            null,                       //parent component
            "Transferencia de datos",   //ventana titulo
            "Espere por favor...",      //nota inicial
            0, 100);                    //pm_min, pm_max

        final mainFrame thisFrame = this;
       
        //use SwingWorker to have dialog and USB task simultaneously
        class myWorker extends SwingWorker<String, Void> {
            @Override
            public String doInBackground() {
                try {
                    pm.setMillisToDecideToPopup(1); //inicia visible directamente
                    pm.setMillisToPopup(1);
                    thisFrame.setEnabled(false);
                    byte[] inData = LeerConfiguracion(rxLength, pm);
                    pm.close();
                    pm.close();
                    FinLeer(inData, true);
                }
                catch (Exception e) {
                    pm.close();
                    FinLeer(null, false);
                }
                System.out.println("_eow(rxData)");
                System.exit(0);
                return null;
            }
        }

        myWorker w = new myWorker();
        w.execute();
    }

    //=== butRxInfoActionPerformed() ////////////////////////////////////////////
    private void butRxInfoActionPerformed(ActionEvent evt) {
        if (!openUSB()) { FinError(); return; }

        int length = 0;

        try {
            length = 24;
        }
        catch (Exception e) {
            MsgErr("Número no válido\n" + e.getMessage());
            return;
        }

        if (length <= 0) {
            MsgErr("La longitud del archivo\n" + "debe ser mayor que cero\n");
            return;
        }

        if (length > flashSize) {
            MsgErr("Error de configuración:\n" +
                   "Supera la cantidad de bytes\n" +
                   "disponibles en memoria EEPROM\n" +
                   "[MAX_FLASH_SIZE=" + flashSize + "]");
            return;
        }

        System.out.println("_rcvInfo");

        final int rxLength = length;
        final mainFrame thisFrame = this;
       
        class myWorker extends SwingWorker<String, Void> {
            @Override
            public String doInBackground() {
                try {
                    thisFrame.setEnabled(false);
                    byte[] inData = readInfo(rxLength);
                    FinLeer(inData, true);
                }
                catch (Exception e) {
                    FinLeer(null, false);
                }
                System.out.println("_eow(rxInfo)");
                System.exit(0);
                return null;
            }
        }

        myWorker w = new myWorker();
        w.execute();
    }

    //=== main() ////////////////////////////////////////////////////////////////
    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    new mainFrame("wav/txdata1.txt",11,1,1,null).setVisible(true);
                } catch (Exception ex) {
                    System.out.println("#Error01:" + ex.getMessage());
                }
            }
        });
    }

    // == Componentes de mainFrame() ===========================================
    private JButton butPing;
    /**
     * Created only by initComponents; the light constructor leaves them null.
     */
    private JButton butRxProg;
    private JButton butSendProg;
    private JTextField txtLoadProg;
    private JTextField txtSaveProg;
    // Fin de declaración de componentes =======================================
}
//end mainFrame ///////////////////////////////////////////////////////////////
