/*
 * Runs one transfer between this program and a USB device, chosen by Main.argOperation, and
 * reports the outcome through marker lines on standard output and the process exit code. The
 * constructor checks for the USB library, builds the form and calls setDataOnComponents, which
 * starts the chosen action at once. Each action opens the link with openUSB, which hands control
 * to hid.Main if opening fails. It then runs one of the static protocol methods inside a
 * SwingWorker. Every protocol method sends a one-byte command and waits for a one-byte reply, then
 * moves data in 64-byte chunks, each one answered by USBCMD_OK. The static prenum and msgnum, set
 * by the constructor, are written into the message headers. Exit codes used here: 1 missing
 * library, 3 failed read or save, 4 failed send, 5 failed ping, 6 bad license code, 10 license
 * updated, 0 otherwise.
 */
package dalnevex;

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
import javax.swing.WindowConstants;

public class mainFrame extends JFrame {
    
    /**
     * Static, so the static transfer methods and every instance share one pair; EscribirMensaje
     * and LeerMensaje copy them into the message header and the request block.
     */
    public static byte prenum= 0, msgnum = 0; 
    
    
    public String licenseString; 
    public int componentCode; 
    
  /**
   * Set to true by waitForRsp when the device answers status 2 or 3.
   */
  public static boolean errorCondition = false; 
    
  /**
   * Builds the four string arguments hid.Main.main expects: file name, operation code, prefix code
   * and message code. It copies the license statics across first so the other module sees the same
   * values. Any exception is only printed, and control returns to the caller.
   */
  public void changeToHID(){
      
   try { 
      String[] HidArgs = new String[4]; 
      HidArgs[0] = Main.argFilename; 
      HidArgs[1] = String.valueOf(Main.argOperation); 
      
      HidArgs[2] = String.valueOf(prenum); 
      HidArgs[3] = String.valueOf(msgnum); 
      
      
      // These copies must come before hid.Main.main runs, because that call reads them.
      hid.Main.isLicenseManager = Main.isLicenseManager; 
      hid.Main.licenseStr = Main.licenseStr; 
      
      hid.Main.main(HidArgs); 
      
    } catch (Exception ex){
        System.out.println("#e(changeToHID):|"+ex.getMessage()+"|");
    };
     
  };  
    
    /**
     * Returns false when USBConn.openUSB throws; changeToHID has already run by then. Every action
     * here returns at once on false, so a failed open never reaches the USB protocol code.
     */
    boolean openUSB(){
       
      try { 
       
      USBConn.openUSB();
      
      } catch (Exception e){
          System.out.println("_usb_open:failed"); 
          changeToHID(); 
          return false; 
          
      };
      
      return true; 
          
       
   };    
    
    
    /**
     * Runs the whole chosen operation from inside the constructor, through setDataOnComponents.
     * Several operations exit the process from there or from their worker, so the frame may never
     * become visible.
     */
    public mainFrame(int pre, int msg) {
        try {
            // Without the native library none of the USB calls can work. The error dialog is shown
            // and the process ends with code 1 before any component exists.
            if (!USBConn.libraryFound()){
                MsgErr("Error de configuración:\n"
                        +"No se encontró en el directorio de la aplicación\n"
                        +"o no es un módulo Win32 válido: biblioteca de\n"
                        +"enlace dinámico para comunicación USB.\n"
                        +"[Archivo: LibusbJava.dll]\n\n"
                        +"Consultar la documentación de referencia\n"
                        +"o de ayuda para corregir este error.\n"); 
                System.exit(1); 
            };
            // Valores configurables
            prenum=(byte)pre;
            // Each byte cast keeps only the low 8 bits, so a value of 300 is stored as 44 and 200
            // is stored as -56, which still sends the byte 0xC8.
            msgnum=(byte)msg;
            // Init de componentes (código generado por Netbeans)
            initComponents();
            // Establecer texto en componentes
            setDataOnComponents();
        } catch (Exception e) {
             System.out.println("Error3:" + e.getMessage());
        }
    }

    /**
     * Only repeats the library check and prints a marker. It builds no components and leaves
     * prenum and msgnum as they are, so only the static protocol methods are usable from a frame
     * made this way.
     */
    public mainFrame(boolean isSNumberManager) {
       
        try {
            if (!USBConn.libraryFound()){
                MsgErr("Error de configuración:\n"
                        +"No se encontró en el directorio de la aplicación\n"
                        +"o no es un módulo Win32 válido: biblioteca de\n"
                        +"enlace dinámico para comunicación USB.\n"
                        +"[Archivo: LibusbJava.dll]\n\n"
                        +"Consultar la documentación de referencia\n"
                        +"o de ayuda para corregir este error.\n"); 
                System.exit(1); 
            };
            System.out.println("_beforeInitAsProcess");
          
        } catch (Exception e) {
             System.out.println("Error3:" + e.getMessage());
        }
    }

    /**
     * Switches on Main.argOperation. The branches are separate ifs on distinct values, so at most
     * one runs. Each branch shows only the field of the direction in use, fills it with
     * Main.argFilename and marks it read-only. It then calls the action directly, with a null
     * event where a button handler is reused.
     */
    private void setDataOnComponents() {
        
        setTitle("Módulo de Comunicación USB"); 
        
        butPing.setText("Test de Comunicación"); 
        
        
        // Ping test with no file: both file rows are hidden. The ping handler exits the process
        // itself, with 0 or 5.
        if (Main.argOperation == -1){
            txtSaveProg.setVisible(false); 
            butRxProg.setVisible(false); 
          
            txtLoadProg.setVisible(false); 
            butSendProg.setVisible(false); 
            
            butPingActionPerformed(null); 
            
        };
        
        // Reads the configuration from the device into Main.argFilename; the length comes from the
        // file's extension.
        if (Main.argOperation == 0){
            txtSaveProg.setText(Main.argFilename); 
            txtSaveProg.setEditable(false); 
          
            txtLoadProg.setVisible(false); 
            butSendProg.setVisible(false); 
            
            butRxProgActionPerformed(null); 
            
        };
        
        // Receives a stored message into Main.argFilename.
        if (Main.argOperation == 10){
            txtSaveProg.setText(Main.argFilename); 
            txtSaveProg.setEditable(false); 
          
            txtLoadProg.setVisible(false); 
            butSendProg.setVisible(false); 
            
            receiveMsgAction();
            
            
          };
        
        // Sends the configuration file in Main.argFilename, then restarts the device.
        if (Main.argOperation == 1){
            txtLoadProg.setText(Main.argFilename);
            txtLoadProg.setEditable(false);
            
            txtSaveProg.setVisible(false);
            butRxProg.setVisible(false); 
            
            butSendProgActionPerformed(null); 
        }; 
        
        // Sends the file in Main.argFilename as a message with the prenum and msgnum header.
        if (Main.argOperation == 11){
            txtLoadProg.setText(Main.argFilename);
            txtLoadProg.setEditable(false);
            
            txtSaveProg.setVisible(false);
            butRxProg.setVisible(false); 
            
            sendMsgAction(); 
          
        }; 
        
        // Reads the 64-byte info block into Main.argFilename.
        if (Main.argOperation == 2){
            txtSaveProg.setText(Main.argFilename); 
            txtSaveProg.setEditable(false); 
          
            txtLoadProg.setVisible(false); 
            butSendProg.setVisible(false); 
            
            butRxInfoActionPerformed(null); 
            
        };
        
        // Sends the file contents with id 3, which writeInfo maps to USBCMD_SETDATETIME.
        if (Main.argOperation == 3){
            txtLoadProg.setText(Main.argFilename);
            txtLoadProg.setEditable(false);
            
            txtSaveProg.setVisible(false);
            butRxProg.setVisible(false); 
            
            butTxInfoActionPerformed(null,Main.argOperation); 
        }; 
        
        // These codes are passed through unchanged as writeInfo's id: 5 sets the serial number,
        // and 7 and 9 send license data.
        if (Main.argOperation == 5 || Main.argOperation == 7 || Main.argOperation== 9){
            txtLoadProg.setText(Main.argFilename);
            txtLoadProg.setEditable(false);
            
            txtSaveProg.setVisible(false);
            butRxProg.setVisible(false); 
            
            
            
            int op_code = Main.argOperation; 
            
            butTxInfoActionPerformed(null,op_code); 
        }; 
        
        
        // Sends Main.licenseStr rather than file contents. sendLicenseInfo turns the digit string
        // into four bytes and sends them with id 9.
        if (Main.argOperation == 19){
            txtLoadProg.setText(Main.argFilename);
            txtLoadProg.setEditable(false);
            
            txtSaveProg.setVisible(false);
            butRxProg.setVisible(false); 
               
                 int op_code = 9; 
            
            
            String lic = Main.licenseStr; 
            
            
            sendLicenseInfo(lic); 
        }; 
        
        
         // Shows an information dialog, runs ClientEditor.main, prints the licenseString and
         // componentCode fields between bars and exits with 0. No USB transfer takes place in this
         // branch.
         if (Main.argOperation == 99){
            txtLoadProg.setText(Main.argFilename);
            txtLoadProg.setEditable(false);
            
            txtSaveProg.setVisible(false);
            butRxProg.setVisible(false); 
               
            MsgInfo("Administrador de Licencias");
            
            ClientEditor.main(null); 
            
            System.out.println("license:|"+licenseString+"|"+componentCode+"|");
            
            System.exit(0);  
           
        }; 
        
        
        
    };
    
   
/**
 * Single-byte acknowledgement. waitForOk expects it from the device, and the read methods send it
 * back after each chunk.
 */
static final byte USBCMD_OK 			= (byte)0x00;
static final byte USBCMD_PING 			= (byte)0x0A;
static final byte USBCMD_WRITECONFIG 	= (byte)0x0B;
static final byte USBCMD_READCONFIG 	= (byte)0x0C;

static final byte USBCMD_GETINFO        = (byte)0x14;
static final byte USBCMD_SETDATETIME    = (byte)0x15;
static final byte USBCMD_SETSERIALNUMBER= (byte)0x16;

/**
 * The set/get pairs for the two license kinds share the same command bytes, so ids 7 and 9 send
 * the same command byte in writeInfo.
 */
static final byte USBCMD_SETPRELICENSE      = (byte)0x28;
static final byte USBCMD_GETPRELICENSE      = (byte)0x29;

static final byte USBCMD_SETNETPROLICENSE   = (byte)0x28;
static final byte USBCMD_GETNETPROLICENSE   = (byte)0x29;

/**
 * writeInfo returns straight after the OK for this command and sends no data block.
 */
static final byte USBCMD_RESTART_PBX   = (byte)0x32; // no_data

static final byte USBCMD_WRITEMSG 			= (byte)0x3C;
static final byte USBCMD_READMSG 			= (byte)0x3D;

/**
 * Upper bound that butRxProgActionPerformed and butRxInfoActionPerformed check before any
 * configuration or info read.
 */
static final int flashSize = 65536;

/**
 * Bytes per USB write or read in every chunked transfer. The progress maximums are also counted in
 * these units.
 */
static final int chunkSize	= 64;
/**
 * Passed unchanged to every USBConn.writeBytes and readBytes call in this class.
 */
static final int TxTimeout	= 2000;
static final int RxTimeout	= 2000;
    
    /**
     * Reads exactly one byte. A short read and any byte other than 0x00 both throw, which aborts
     * the enclosing transfer and leads the worker to its failure path.
     */
    public static void waitForOk() throws Exception {
        byte[] data = new byte[1];
        if (USBConn.readBytes(data, 1, 0, RxTimeout) != 1) throw new Exception("Error recibiendo OK");
        if (data[0] != USBCMD_OK) throw new Exception("OK incorrecto");
    };
    
    /**
     * Like waitForOk, but returns the status byte instead of requiring 0x00. Statuses 3 and 2 also
     * show an error dialog and set errorCondition. The dialog is shown before the status returns,
     * so the transfer stops only after the user closes it.
     */
    public static int waitForRsp() throws Exception {
        int retValue = 0; 
        byte[] data = new byte[1];
        if (USBConn.readBytes(data, 1, 0, RxTimeout) != 1) throw new Exception("Error recibiendo RSP");
        // The byte is sign-extended, so replies of 0x80 and above come back as negative ints. The
        // printf then shows them as eight hex digits.
        retValue = data[0]; 
        System.out.printf("RSP:|%X|\n",retValue); 
        if (retValue==3) { 
            errorCondition= true; 
            System.out.println("El equipo ya tiene programado el número de serie"); 
            UICore.MsgErr("El equipo ya tiene programado el número de serie");
        }; 
        if (retValue==2) {
            errorCondition= true; 
            System.out.println("El equipo no está inicializado"); 
            UICore.MsgErr("El equipo no está inicializado");
        };            
        return retValue; 
    };
    
    
    /**
     * Sends the bare ping command and requires the 0x00 reply. Any failure throws to the caller.
     */
    public static void Ping() throws Exception {
        byte[] data = new byte[1];
        data[0] = USBCMD_PING;
        USBConn.writeBytes(data, data.length, 0, TxTimeout);
        waitForOk();
    };
    
    /**
     * The pattern gives 14 digit characters (day, month, four-digit year, hour, minute, second),
     * which EscribirMensaje copies into bytes 48 to 61 of the header.
     */
    private static byte[] getDateTimeArray(){
          DateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss"); 
          Date date = new Date(); 
        
            String dts =  dateFormat.format(date);
        
        System.out.println("dts:<"+dts+">");
        return dts.getBytes();
    };
    
       /**
        * Message upload. Order: command then OK, request block then OK, header then OK, two zero
        * blocks each followed by OK, a third zero block, then the data chunks. Each OK read inside
        * the loop answers the block sent just before it, and the final waitForOk answers the last
        * data block. With empty data, that final read answers the third zero block.
        */
       public static void EscribirMensaje(byte[] data, CustomProgressMonitor pm) throws Exception {
        int i = 0; 
        int j = 0; 
        byte[] cmd = new byte[1];
        byte[] size = new byte[4];
        byte[] info = new byte[chunkSize];
        byte[] empty = new byte[chunkSize];
        byte[] header1 = new byte[chunkSize];
        
        cmd[0] = USBCMD_WRITEMSG; 
        
        
        // The length sent counts the four 64-byte blocks (header1 and three empty ones) that go
        // before the data. For 1000 data bytes this gives 1256.
        int tsize = data.length + 256;
        
        // size[0] is the low byte: 1256 = 0x000004E8 gives size = E8,04,00,00. The header fields
        // below use the reverse order.
        size[0]= myCast.intToByte(tsize & 0xFF);
        size[1]= myCast.intToByte((tsize >> 8) & 0xFF);
        size[2]= myCast.intToByte((tsize >> 16) & 0xFF);
        size[3]= myCast.intToByte((tsize >> 24) & 0xFF);
        
        // One step per full chunk plus fixed steps. For 1000 bytes: 5 + 1000/64 = 5 + 15 = 20.
        pm.setMaximum((5+(data.length/chunkSize)));
        pm.setProgress(1);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();
        pm.setProgress(2);
        
        System.out.printf("_wrt:pre:|%02X|msg:|%02X|len:|%d|\n",prenum,msgnum,tsize);

        info[0]=(byte) 0x55; // cookie
        info[1]=(byte) 0xAA; // cookie
        info[2]=(byte) 0xA0; // cookie
        info[3]=prenum; // Código de prefijo
        info[4]=msgnum; // Código de mensaje
        
        // Length goes high byte first here, so 1256 is sent as 00,00,04,E8.
        info[5]=size[3]; // Longitud
        info[6]=size[2]; // Longitud
        info[7]=size[1]; // Longitud
        info[8]=size[0]; // Longitud
        
        for (j=9;j<chunkSize;j++) info[j]=0;
        
        for (j=0;j<chunkSize;j++) empty[j]=0;
        
        // Request block: the three cookie bytes, the two codes and the length, padded with zeros
        // to chunkSize.
        USBConn.writeBytes(info, info.length, 0, TxTimeout);
        waitForOk();
        
        for (j=0;j<chunkSize;j++) header1[j]=0; 
       
        // The header block begins with the ASCII tag PRETKXMSG in bytes 0 to 8 and zeros
        // elsewhere, apart from the fields filled below.
        header1[0] = 'P'; 
        header1[1] = 'R'; 
        header1[2] = 'E';
        header1[3] = 'T';
        header1[4] = 'K';
        header1[5] = 'X';
        header1[6] = 'M';
        header1[7] = 'S';
        header1[8] = 'G'; 
        
        // Bytes 16 and 17 repeat the codes, and bytes 18 to 21 repeat the big-endian length from
        // the request block.
        header1[16] = prenum; 
        header1[17] = msgnum; 
        
        header1[18] = size[3];
        header1[19] = size[2];
        header1[20] = size[1];
        header1[21] = size[0];
        
        header1[32] = 'M';
        
        // Only the first 14 bytes of the timestamp are copied. A shorter result would throw
        // ArrayIndexOutOfBoundsException and end the transfer.
        byte[] dta = getDateTimeArray(); 
        
        header1[48]=dta[0];
        header1[49]=dta[1];
        header1[50]=dta[2];
        header1[51]=dta[3];
        header1[52]=dta[4];
        header1[53]=dta[5];
        header1[54]=dta[6];
        header1[55]=dta[7];
        header1[56]=dta[8];
        header1[57]=dta[9];
        header1[58]=dta[10];
        header1[59]=dta[11];
        header1[60]=dta[12];
        header1[61]=dta[13];
        
        
        USBConn.writeBytes(header1, header1.length, 0, TxTimeout);
        waitForOk();
        
        USBConn.writeBytes(empty, empty.length, 0, TxTimeout);
        waitForOk();
        
        USBConn.writeBytes(empty, empty.length, 0, TxTimeout);
        waitForOk();
        
        // No wait here: the first waitForOk in the loop below (or in the remainder block, or the
        // final one) reads the reply to this block.
        USBConn.writeBytes(empty, empty.length, 0, TxTimeout);
        
        // Each pass waits for the reply to the previous block, then sends the next full chunk from
        // offset i*64.
        for (i=0;i<(data.length/chunkSize);i++) {
            waitForOk(); 
            pm.setProgress(3+i);
            USBConn.writeBytes(data, chunkSize, i*chunkSize, TxTimeout);
            System.out.println("_txdata|"+i+"|"+chunkSize+"|:OK");        
        };
        
        // For 1000 bytes the loop ends with i = 15 after 960 bytes, and this sends the last 1000 %
        // 64 = 40 bytes from offset 960.
        if (data.length % chunkSize != 0) { //Escribir el resto
            waitForOk(); 
            pm.setProgress(3+i);
            USBConn.writeBytes(data,data.length % chunkSize,i*chunkSize, TxTimeout);
            System.out.println("_txdata|"+i+"|"+data.length % chunkSize+"|:OK");
        };
        
        // Reply to the last block sent. Without it the device's last OK would stay unread.
        waitForOk();
    };
    
    /**
     * Configuration upload: command then OK, then the 4-byte length, then the chunks. The length
     * has no separate OK; the first waitForOk in the loop reads its reply. The chunking and
     * remainder steps work as in EscribirMensaje.
     */
    public static void EscribirConfiguracion(byte[] data, CustomProgressMonitor pm) throws Exception {
        int i; 
        byte[] cmd = new byte[1];
        byte[] size = new byte[4];
        
        cmd[0] = USBCMD_WRITECONFIG; 
        
        // Little-endian, low byte first: 20022 = 0x4E36 is sent as 36,4E,00,00.
        size[0]= myCast.intToByte(data.length & 0xFF);
        size[1]= myCast.intToByte((data.length >> 8) & 0xFF);
        size[2]= myCast.intToByte((data.length >> 16) & 0xFF);
        size[3]= myCast.intToByte((data.length >> 24) & 0xFF);
        
        pm.setMaximum((5+(data.length/chunkSize)));
        pm.setProgress(1);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();
        pm.setProgress(2);
        
        USBConn.writeBytes(size, size.length, 0, TxTimeout);
        
        for (i=0;i<(data.length/chunkSize);i++) {
            waitForOk(); 
            pm.setProgress(3+i);
            USBConn.writeBytes(data, chunkSize, i*chunkSize, TxTimeout);
            System.out.println("_txdata|"+i+"|"+chunkSize+"|:OK");        
        };
        
        if (data.length % chunkSize != 0) { //Escribir el resto
            waitForOk(); 
            pm.setProgress(3+i);
            USBConn.writeBytes(data,data.length % chunkSize,i*chunkSize, TxTimeout);
            System.out.println("_txdata|"+i+"|"+data.length % chunkSize+"|:OK");
        };
        
        waitForOk();
    };
    
    /**
     * Prints each byte as two hex digits followed by a bar, on one line.
     */
    public static void showDataSent(byte[] data){
        for (int i=0;i<data.length;i++) System.out.printf("%02X|",data[i]); 
        System.out.println(); 
    };
    
    /**
     * Sends a one-byte command picked from id_cmd, then the whole data array in a single write,
     * not in chunks. For id 5 the device answers with status bytes read by waitForRsp; for every
     * other id it answers with OK bytes. The method returns 0, or the first nonzero status for id
     * 5.
     */
    public static int writeInfo(byte[] data, CustomProgressMonitor pm,int id_cmd) throws Exception {
        int retValue = 0;
        
        byte[] cmd = new byte[1];
        
        // An id outside 3, 5, 7, 9 and 11 leaves cmd[0] at 0, the same value as USBCMD_OK.
        if (id_cmd == 3)  cmd[0] = USBCMD_SETDATETIME; 
        if (id_cmd == 5)  cmd[0] = USBCMD_SETSERIALNUMBER; 
        if (id_cmd == 7)  cmd[0] = USBCMD_SETPRELICENSE; 
        if (id_cmd == 9)  cmd[0] = USBCMD_SETNETPROLICENSE; 
        if (id_cmd == 11)  cmd[0] = USBCMD_RESTART_PBX; 
        
        
        // A null array counts as length 0 here. Id 11 is called with null data and returns before
        // the data.length check below.
        pm.setMaximum((5+((data == null ? 0 : data.length)/chunkSize)));
        pm.setProgress(1);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        
        // Serial number: a nonzero first status (for example 3, already programmed) is returned at
        // once, and no data is sent.
        if (id_cmd == 5) { 
          retValue = waitForRsp();
          if (retValue != 0) return retValue; 
        } else {
          waitForOk(); 
          
          if (id_cmd == 11) return retValue;
        };
        
        pm.setProgress(2);
        
        
        // An empty array skips the write, but the closing reply below is still read.
        if (data.length > 0){
            pm.setProgress(3);
            USBConn.writeBytes(data, data.length, 0, TxTimeout);
            System.out.println("writeInfo|_txinfo|id_cmd:"+id_cmd+"|"+data.length+"|:OK");    
            showDataSent(data); 
        };
        
        // For id 5 the second status can still show its dialog and set errorCondition, but the
        // value returned stays the first status, which is 0 here.
        if (id_cmd == 5) { 
          waitForRsp();
        } else {
          waitForOk(); 
        };
        
      return retValue; 
    };
    
    /**
     * numBytes is only an upper bound. The device sends the real length after the request block.
     * The request block carries prenum and msgnum with a zero length. Each received chunk is
     * answered with USBCMD_OK, and the OK after the length lets the device begin sending.
     */
    public static byte[] LeerMensaje(int numBytes, CustomProgressMonitor pm) throws Exception {
        byte[] cmd = new byte[1];
        byte[] size = new byte[4];
        byte[] info = new byte[chunkSize];
        byte[] empty = new byte[chunkSize];
        
        cmd[0] = USBCMD_READMSG; 
        
        pm.setNote("Recibiendo...");
        // The maximum comes from the bound rather than the real length. receiveMsgAction's 1048576
        // gives 6 + 16384 = 16390 steps.
        pm.setMaximum((6+(numBytes/chunkSize)));
        pm.setProgress(1);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();
        pm.setProgress(2);
        
        System.out.printf("_wrt:pre:|%02X|msg:|%02X|\n",prenum,msgnum);

        info[0]=(byte) 0x55; // cookie
        info[1]=(byte) 0xAA; // cookie
        info[2]=(byte) 0xA0; // cookie
        info[3]=prenum; // Código de prefijo
        info[4]=msgnum; // Código de mensaje
        
        // Zero length in the request block: on this path the device supplies the length.
        info[5]=(byte) 0; 
        info[6]=(byte) 0; 
        info[7]=(byte) 0; 
        info[8]=(byte) 0; 
        
        for (int j=9;j<chunkSize;j++) info[j]=0;
        
        for (int j=0;j<chunkSize;j++) empty[j]=0;
        
        // No OK is read after the request block. The next bytes from the device are taken as the
        // 4-byte length.
        USBConn.writeBytes(info, info.length, 0, TxTimeout);
        
        if (USBConn.readBytes(size, 4, 0, RxTimeout) != 4) throw new Exception("Error recibiendo longitud");
        
        int maxBytes = numBytes;
        
        // Longitud big-endian sin signo
        numBytes = ((size[3] & 0xFF)+((size[2] & 0xFF)*256)+((size[1] & 0xFF)*256*256)+((size[0] & 0xFF)*256*256*256));
        
        // The length arrives high byte first: 00,00,04,E8 gives 4*256 + 232 = 1256.
        System.out.printf("#rcv_len:|%02X|%02X|%02X|%02X|<%d>\n",size[0],size[1],size[2],size[3],numBytes);
        
        // Built from signed int arithmetic, a first byte of 0x80 or more makes the value negative,
        // so it is refused here too. A length above the bound is refused before the array is
        // allocated.
        if (numBytes < 0 || numBytes > maxBytes) throw new Exception("Longitud recibida no válida: "+numBytes);
        
        byte[] rxData = new byte[numBytes];
        
        cmd[0] = USBCMD_OK; 
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        
        
        int i;
        // Reads each full chunk straight into its slot in rxData. A short read throws with the
        // chunk index.
        for (i=0;i<(numBytes/chunkSize);i++) {
            if (USBConn.readBytes(rxData,chunkSize,i*chunkSize, RxTimeout) != chunkSize) throw new Exception("Error recibiendo chunk "+i);
            pm.setProgress(3+i);
            System.out.println("_rxdata|"+i+"|"+chunkSize+"|:OK");
            cmd[0] = USBCMD_OK; 
            USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        };
        
        if (numBytes % chunkSize != 0) { //Leer el resto
            if (USBConn.readBytes(rxData,numBytes % chunkSize,i*chunkSize, RxTimeout) != numBytes % chunkSize) throw new Exception("Error recibiendo chunk "+i);
            pm.setProgress(3+i);
            System.out.println("_rxdata|"+i+"|"+numBytes % chunkSize+"|:OK");
            cmd[0] = USBCMD_OK; 
            USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        };
        
        return rxData;
    };
    
    
    /**
     * Configuration download: command then OK, then the requested length low byte first, then
     * chunked reads. Each chunk is answered with USBCMD_OK. The array has the requested size, and
     * every byte is filled only if every read succeeds.
     */
    public static byte[] LeerConfiguracion(int numBytes, CustomProgressMonitor pm) throws Exception {
        byte[] rxData = new byte[numBytes];
        byte[] cmd = new byte[1];
        byte[] size = new byte[4];
        
        cmd[0] = USBCMD_READCONFIG; 
        
        size[0]= myCast.intToByte(numBytes & 0xFF);
        size[1]= myCast.intToByte((numBytes >> 8) & 0xFF);
        size[2]= myCast.intToByte((numBytes >> 16) & 0xFF);
        size[3]= myCast.intToByte((numBytes >> 24) & 0xFF);
        
        pm.setNote("Recibiendo...");
        pm.setMaximum((6+(numBytes/chunkSize)));
        pm.setProgress(1);
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        waitForOk();
        pm.setProgress(2);
        
        // No OK is expected after the length; the device goes straight to sending data.
        USBConn.writeBytes(size, size.length, 0, TxTimeout);
        
        int i;
        for (i=0;i<(numBytes/chunkSize);i++) {
            if (USBConn.readBytes(rxData,chunkSize,i*chunkSize, RxTimeout) != chunkSize) throw new Exception("Error recibiendo chunk "+i);
            pm.setProgress(3+i);
            System.out.println("_rxdata|"+i+"|"+chunkSize+"|:OK");
            cmd[0] = USBCMD_OK; 
            USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        };
        
        if (numBytes % chunkSize != 0) { //Leer el resto
            if (USBConn.readBytes(rxData,numBytes % chunkSize,i*chunkSize, RxTimeout) != numBytes % chunkSize) throw new Exception("Error recibiendo chunk "+i);
            pm.setProgress(3+i);
            System.out.println("_rxdata|"+i+"|"+numBytes % chunkSize+"|:OK");
            cmd[0] = USBCMD_OK; 
            USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        };
        
        return rxData;
    };
    
    /**
     * Sends USBCMD_GETINFO without waiting for an OK, then reads numBytes in one read and answers
     * with USBCMD_OK. With numBytes 0 it returns an empty array and sends no OK.
     */
    public static byte[] readInfo(int numBytes) throws Exception {
        byte[] rxData = new byte[numBytes];
        byte[] cmd = new byte[1];
        
        cmd[0] = USBCMD_GETINFO; 
        
        USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        
        if (numBytes > 0){
        if (USBConn.readBytes(rxData,numBytes,0, RxTimeout) != numBytes) throw new Exception("Error recibiendo info");
            System.out.println("_rxinfo|"+numBytes+"|:OK");
            
            cmd[0] = USBCMD_OK; 
            USBConn.writeBytes(cmd, cmd.length, 0, TxTimeout);
        };
        
        return rxData;
    };
    
    /**
     * Called at the end of each send worker. On failure it shows the dialog and ends the process
     * with code 4, so callers can treat any return as success. On success it prints the file name
     * marker and re-enables the frame the worker disabled.
     */
    void FinEscribir(boolean ok, String datafilename) {
        if (!ok) {
            System.out.println("_end_of_writing_"); 
            MsgErr("Comunicación interrumpida: transmisión de datos.\n\n"+
                        "Se produjo un error durante la transmisión\n"+
                        "de los datos de configuración.\n\n");
            System.exit(4); 
        } else {
            System.out.println("_txd_file:|"+datafilename+"|"); 
        }
        this.setEnabled(true);
        this.toFront();
    };
    
    /**
     * On failure, and when the file cannot be saved, this exits with code 3 after the error
     * dialog.
     */
    void FinLeer(byte[] data, boolean ok) {
        String dataFilename = "";
        if (!ok) {
            MsgErr("Comunicación interrumpida: recepción de datos.\n\n"+
                        "Se produjo un error durante la recepción\n"+
                        "de los datos de configuración.\n\n");
            System.exit(3); 
        } else {
            try {
                // The target path is the save field, which setDataOnComponents filled with
                // Main.argFilename.
                dataFilename = txtSaveProg.getText();
                // FileOutputStream truncates an existing file, so the old contents are replaced by
                // the received bytes.
                FileOutputStream ff = new FileOutputStream(dataFilename);
                ff.write(data);
                ff.close();
            } catch (Exception e) {
                MsgErr("Error guardando archivo:\n"+dataFilename+"\n");
                System.exit(3);
                return;
            };
            // Printed only after the file has been written and closed.
            System.out.println("_rxd_file:|"+dataFilename+"|"); 
        }
        this.setEnabled(true);
        this.toFront();
    };

    /**
     * Modal with this frame as parent, so the calling thread blocks until the user closes it.
     * Several callers exit right after.
     */
    private void MsgErr(String err) {
        JOptionPane.showMessageDialog(this, err, "Error",JOptionPane.ERROR_MESSAGE);
    };
    
    private void MsgInfo(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Módulo de comunicación USB",JOptionPane.INFORMATION_MESSAGE);
    };
    
    
    
    /**
     * Built by initComponents. setDataOnComponents hides the row that the chosen operation does
     * not use.
     */
    private JButton butSendProg;
    private JButton butRxProg;
    private JTextField txtLoadProg;
    private JTextField txtSaveProg;
    private JButton butPing;

    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        butSendProg = new JButton();
        butRxProg = new JButton();
        txtLoadProg = new JTextField();
        txtSaveProg = new JTextField();
        butPing = new JButton();

        // Closing the window ends the process. This matters for sendMsgAction, whose worker does
        // not exit itself.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Test de programación");
        setResizable(false);

        butSendProg.setText("Enviar");
        butSendProg.setActionCommand("Enviar datos");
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

        // Placeholder names, replaced by Main.argFilename in every branch that uses a field.
        txtLoadProg.setText("tx.824");

        txtSaveProg.setText("rx.824");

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
                    .addComponent(txtLoadProg, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtSaveProg, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(butPing, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 65, Short.MAX_VALUE)
                    .addComponent(butRxProg, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(butSendProg, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 65, Short.MAX_VALUE))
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
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs the ping on the calling thread, with no worker. It always ends the process: 5 with the
     * failure dialog, or 0 after the success dialog. A failed open is the one case that returns.
     */
    private void butPingActionPerformed(ActionEvent evt) {//GEN-FIRST:event_butPingActionPerformed
        
        if (!openUSB()) return; 
        
        System.out.println("_usbtest"); 
        try { 
        Ping();
        } catch (Exception e) {
          System.out.println("_usbtest:failed");
          MsgErr("Operación terminada: Verificación del enlace de datos.\n\n"
                 +"Test de comunicación: falla\n\n"+e.getMessage());
          System.exit(5); 
          return; 
        };
        
        System.out.println("_usbtest:ok");
          // Set before the exit so that anything run during shutdown sees the link as tested.
          Main.isConnected = true; 
        MsgInfo("Operación terminada: Verificación del enlace de datos.\n\n"
                 +"Test de comunicación: OK\n\n");
          System.exit(0); 
    }//GEN-LAST:event_butPingActionPerformed

    /**
     * Waits 500 ms, then sends the restart command through txInfoAction with id 11 and no data.
     * writeInfo returns after its OK.
     */
    private void restartPBX() {
       try {
          Thread.sleep(500);
          System.out.println("_restartPBX"); 
          
          int id_cmd = 11; 
          byte[] data = null; 
          int prod_sn = 0; 
          
          // Called from the configuration-send worker, which is not the event thread, so
          // txInfoAction waits with w.get() instead of a secondary loop.
          txInfoAction(id_cmd,data,prod_sn); 
       } catch (InterruptedException ex) {
         System.out.println("error(restartPBX):"+ex.getMessage());
       };
    };
    
    /**
     * Takes the first eight characters as decimal digits. Digits at even positions become high
     * nibbles and the following odd positions the low nibbles, giving four bytes sent with id 9. A
     * short string or a non-digit throws, which leads to the validation dialog and exit code 6.
     */
    public void sendLicenseInfo(String lic){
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
            
            // Cada par de dígitos forma un byte (nibble alto, nibble bajo)
            lc[0] = (int)(lc[4] + (lc[0] * 16)); 
            lc[1] = lc[5] + (lc[1] * 16); 
            lc[2] = lc[6] + (lc[2] * 16); 
            lc[3] = lc[7] + (lc[3] * 16); 
          
            // Example: "12345678" gives high digits 1,3,5,7 and low digits 2,4,6,8, so the bytes
            // are 0x12, 0x34, 0x56, 0x78. A digit of 9 in either place stays within one byte: "99"
            // gives 9*16 + 9 = 153 = 0x99.
            System.out.printf("_usb_sendLicenseInfo:|%s|%02X|%02X|%02X|%02X|\n",lic,lc[0],lc[1],lc[2],lc[3]);
          
            byte[] data = new byte[4]; 
            
            data[0] = (byte)lc[0]; 
            data[1] = (byte)lc[1]; 
            data[2] = (byte)lc[2]; 
            data[3] = (byte)lc[3]; 
                    
            int id_cmd = 9; 
          
            int prod_sn = 0; 
            
            // On success txInfoAction ends the process with code 10, so in that case this call
            // does not return.
            txInfoAction(id_cmd,data,prod_sn); 
          
          
        } catch (Exception ex){
          System.out.println("error(_usb_sendLicenseInfo):"+ex.getMessage());
          MsgErr("Error de validación:\n"+ 
                 "El código ingresado no es válido.\n\n"+ 
                 "Asegúrese que el código de licencia\n"+ 
                 "corresponde con el producto y\n"+ 
                 "el sistema seleccionado.\n\n"); 
          System.exit(6); 
          
        }
    }; 
    
    /**
     * Reads the whole file named in the load field into memory, then uploads it with
     * EscribirMensaje in a worker. Unlike the other actions its worker does not exit the process,
     * so the frame stays until closed.
     */
    private void sendMsgAction()
    {
        
          if (!openUSB()) return; 
            
          System.out.println("_sndmsg");    
          final String dataFilename = txtLoadProg.getText();
          
         
            final byte[] testData;
            int fLength;
                File ff = new File(dataFilename);
                // A missing file only shows a dialog and returns, leaving the process running.
                if (!ff.exists()) {
                    MsgErr("Imposible abrir el archivo:\n"+ff.getAbsolutePath()+"\n"+
                           "Verificar su existencia y los permisos requeridos.\n"); 
                    return;
                };
                // The cast to int assumes the file is below 2 GiB.
                fLength =(int) ff.length();
                testData = new byte[fLength];
            try (FileInputStream f = new FileInputStream(ff)) {
                // A single read must return the whole file; a short read is treated as an error.
                if (f.read(testData) != fLength) {
                    MsgErr("Error leyendo datos (msg)");
                    return;
                };
            } catch (Exception e) {
                MsgErr("Error leyendo archivo (msg)");
                return;
            };
            final CustomProgressMonitor pm = new CustomProgressMonitor(null,"Transferencia de datos (msg)","Enviando...",0,100);
            final mainFrame thisFrame = this;

            // Runs the transfer off the event thread so the progress monitor can repaint.
            // FinEscribir ends the process on failure.
            class myWorker extends SwingWorker {

                @Override
                public String doInBackground() {

                    try {
                        pm.setMillisToDecideToPopup(1);
                        pm.setMillisToPopup(1);
                        // Disabled for the length of the transfer. FinEscribir re-enables it on
                        // success.
                        thisFrame.setEnabled(false);
                        EscribirMensaje(testData,pm);
                        pm.close();
                        FinEscribir(true,dataFilename);
                        // Shown once the transfer has ended; failures are reported by FinEscribir.
                        MsgInfo("Archivo enviado correctamente."); 
                    } catch (Exception e) {
                        pm.close();
                        FinEscribir(false,dataFilename);
                    };
                    System.out.println("_eow(txDataMsg)");
                    return null;
                };
            };
            
            myWorker w = new myWorker();
            w.execute();
            
         
    
    }; 
    
    /**
     * Same file loading as sendMsgAction, but uploads with EscribirConfiguracion. After a
     * successful send it restarts the device and exits 0. A failed send has already exited with
     * code 4 inside FinEscribir.
     */
    private void butSendProgActionPerformed(ActionEvent evt) {//GEN-FIRST:event_butSendProgActionPerformed
        
          if (!openUSB()) return; 
            
          System.out.println("_sndprog");    
          final String dataFilename = txtLoadProg.getText();
          
         
            final byte[] testData;
            int fLength;
                File ff = new File(dataFilename);
                if (!ff.exists()) {
                    MsgErr("Imposible abrir el archivo:\n"+ff.getAbsolutePath()+"\n"+
                           "Verificar su existencia y los permisos requeridos.\n"); 
                    return;
                };
                fLength =(int) ff.length();
                testData = new byte[fLength];
            try (FileInputStream f = new FileInputStream(ff)) {
                if (f.read(testData) != fLength) {
                    MsgErr("Error leyendo datos");
                    return;
                };
            } catch (Exception e) {
                MsgErr("Error leyendo archivo");
                return;
            };
            final CustomProgressMonitor pm = new CustomProgressMonitor(null,"Transferencia de datos","Enviando...",0,100);
            final mainFrame thisFrame = this;

            class myWorker extends SwingWorker {

                @Override
                public String doInBackground() {

                    try {
                        pm.setMillisToDecideToPopup(1);
                        pm.setMillisToPopup(1);
                        thisFrame.setEnabled(false);
                        EscribirConfiguracion(testData,pm);
                        pm.close();
                        FinEscribir(true,dataFilename);
                    } catch (Exception e) {
                        pm.close();
                        FinEscribir(false,dataFilename);
                    };
                    System.out.println("_eow(txData)");
                    
                    // Reached only after success, since FinEscribir(false, ...) exits the process.
                    // The restart is sent before the exit.
                    restartPBX();
 
                    System.exit(0); 
                    return null;
                   
                };
            };
            
            myWorker w = new myWorker();
            w.execute();
            
    }//GEN-LAST:event_butSendProgActionPerformed

    /**
     * Loads the whole file named in the load field and sends it through writeInfo with the given
     * id. Used for ids 3, 5, 7 and 9 from setDataOnComponents.
     */
    private void butTxInfoActionPerformed(ActionEvent evt, int id_cmd)
    {
        if (!openUSB()) return; 
        
        System.out.println("_txinfo:but");    
        final String dataFilename = txtLoadProg.getText();
        final byte[] testData;
        int fLength;
            
            
                File ff = new File(dataFilename);
                if (!ff.exists()) {
                    MsgErr("Imposible abrir el archivo:\n"+ff.getAbsolutePath()+"\n"+
                           "Verificar su existencia y los permisos requeridos.\n"); 
                    return;
                };
                fLength =(int) ff.length();
                testData = new byte[fLength];
            try (FileInputStream f = new FileInputStream(ff)) {
                if (f.read(testData) != fLength) {
                    MsgErr("Error leyendo datos");
                    return;
                };
            } catch (Exception e) {
                MsgErr("Error leyendo archivo");
                return;
            };
           
            
            final CustomProgressMonitor pm = new CustomProgressMonitor(null,"Transferencia de datos","Enviando...",0,100);
            final mainFrame thisFrame = this;

           // A final copy, because the local worker class can only capture final or effectively
           // final locals.
           final int idx_cmd = id_cmd; 
            class myWorker extends SwingWorker {

                @Override
                public String doInBackground() {

                    try {
                        
                        thisFrame.setEnabled(false);
                        // A nonzero status (serial number refused, shown by waitForRsp) exits
                        // with the code of a failed send.
                        if (writeInfo(testData,pm,idx_cmd) != 0) System.exit(4);
                        FinEscribir(true,dataFilename);
                    } catch (Exception e) {
                        FinEscribir(false,dataFilename);
                    };
                    System.out.println("_eow(txInfo)");
                    
                    
                   
                    // Exit code 0 follows a successful send. A failed or refused send has already
                    // exited with code 4.
                    System.exit(0); 
                    return null;
                   
                };
            };
            
            myWorker w = new myWorker();
            w.execute();
        
    }
    
    /**
     * Sends data with writeInfo in a worker and waits for it, so the caller receives writeInfo's
     * status. On the event thread the wait uses a secondary loop; on other threads it uses get().
     * A failed open returns 0 without sending.
     */
    public int txInfoAction(int id_cmd, byte[] data, int prod_sn)
    {   
        int retVal = 0; 
        
        if (!openUSB()) return retVal; 
        
        System.out.println("_txInfoAction");    
        final String dataFilename = "streaming";
           
              final byte[] testData = data; 
        
              final CustomProgressMonitor pm = new CustomProgressMonitor(null,"Transferencia de datos","Enviando...",0,100);
            final mainFrame thisFrame = this;

           final int idx_cmd = id_cmd; 
           final int product_sn = prod_sn; 
           
           // Null is allowed here, for the restart command. Only non-null data is dumped.
           if (data != null){
            System.out.print("_dataAction:|"); 
            
            for (int i=0;i<data.length;i++) System.out.printf("%02X|",data[i]);
                   
            
           };
           // Waits for the worker so that its status is returned; on the event thread a secondary
           // loop keeps serving events (the worker's dialogs) until it ends.
           final java.awt.SecondaryLoop loop = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            // retV is public so the outer method can read it after the wait. It stays 0 if
            // writeInfo throws, but that path exits through FinEscribir.
            class myWorker extends SwingWorker {

                public int retV = 0; 

                @Override
                protected void done() { loop.exit(); }

                @Override
                public String doInBackground() {
                      
                    try {
                        
                        thisFrame.setEnabled(false);
                        retV = writeInfo(testData,pm,idx_cmd);
                        
                        System.out.println("_txInfoAction|retV:|"+retV+"|"); 
                        
                        // Runs even when retV is nonzero, because writeInfo reports a refused
                        // serial number by returning a status, not by throwing.
                        FinEscribir(true,"streaming");
                        
                        // The dialog shows prod_sn as passed in; both callers here pass 0.
                        if (idx_cmd == 5 && retV == 0) {
                          
                          System.out.println("written_ok");
                          
                          String msg = "Número de serie: " + String.valueOf(product_sn); 
                          
                          JOptionPane.showMessageDialog(null, msg, "Módulo de comunicación USB",JOptionPane.INFORMATION_MESSAGE);
                          
                          
                        };
                        
                    } catch (Exception e) {
                        FinEscribir(false,"streaming");
                    };
                    System.out.println("_eow(txInfoAction):|"+idx_cmd+"|");
                   
                    // A license accepted by the device ends the process with code 10 after the
                    // restart notice. txInfoAction therefore never returns in that case.
                    if (idx_cmd == 9 && retV == 0) { 
                      UICore.MsgBox("Operación terminada:\n"+
                                    "La licencia fue actualizada en el sistema.\n\n"+
                                    "Debe reiniciar el equipo\n"+
                                    "para que los cambios surtan efecto.\n\n"); 
                      System.exit(10); 
                    };
                    
                    return null;
                   
                };
            };
            
            myWorker w = new myWorker();
            w.execute();
            if (EventQueue.isDispatchThread()) loop.enter();
            else try { w.get(); } catch (Exception ex) { System.out.println("error(txInfoAction):"+ex.getMessage()); };
            
            // done() runs on the event thread, so it can only end the loop once this method has
            // entered it. By this point the worker has finished and retV holds its final value.
            retVal = w.retV; 
            
            
            return retVal;
    }
    
    /**
     * Maps the extension of Main.argFilename to a model id from 1 to 5. Every test is made, and a
     * name can end in only one of these suffixes. The matching is case-sensitive, so ".TKN" gives
     * 0, which shows the error dialog. A null file name throws at the first endsWith.
     */
    public int getIDFromExtension() {
        
            int pbxID = 0;
           
            
            System.out.println("_getID:"+Main.argFilename.endsWith(".824")); 
            
            if (Main.argFilename.endsWith(".tkn")){ pbxID=1; };
            if (Main.argFilename.endsWith(".824")){ pbxID=2; };
            if (Main.argFilename.endsWith(".412")){ pbxID=3; };
            if (Main.argFilename.endsWith(".208")){ pbxID=4; };
            if (Main.argFilename.endsWith(".tkx")){ pbxID=5; };
            
            if (pbxID == 0) { 
              System.out.println("_unknown_extension");
              MsgErr("Error de datos:\n"+
                     "La extensión del nombre de archivo\n"+
                     "no corresponde a un formato reconocido.\n\n"+
                     "Consulte la documentación de referencia\n"+
                     "o de ayuda para corregir este error.\n"); 
            };
            
            return pbxID; 
            
    };
    
    /**
     * Example: "rx.824" gives id 2 and a read of 20022 bytes; ".412" and ".208" both give 8192.
     */
    public int getLengthOfData(int pbxID) {
       int len = 0; 
       
       switch (pbxID) {
           case 1: len = 50024; break; 
           case 2: len = 20022; break;
           case 3: len = 8192; break;
           case 4: len = 8192; break;
           case 5: len = 50024; break; 
           // IDs 1 and 5 are 50024, below flashSize; an unknown ID (0) gives 0, which the caller
           // refuses.
           default: len = 0; 
       }       
        
       return len; 
    };
    
    /**
     * Receives a stored message into the file named in the save field. On success it exits 0; on
     * failure FinLeer exits 3.
     */
    private void receiveMsgAction(){
        
          if (!openUSB()) return; 
        
          System.out.println("_rcvMsg");
        
          // The 1 MiB figure is only the upper bound; the device sends the actual length.
          final int rxLength = 1048576; 
          
          final CustomProgressMonitor pm = new CustomProgressMonitor(null,"Transferencia de datos","Espere por favor...",0,100);
            final mainFrame thisFrame = this;
            
            
            class myWorker extends SwingWorker {

                @Override
                public String doInBackground() {

                    try {
                        pm.setMillisToDecideToPopup(1);
                        pm.setMillisToPopup(1);
                        thisFrame.setEnabled(false);
                        // The device decides the real length, which may be anything from 0 up to
                        // rxLength.
                        byte[] inData = LeerMensaje(rxLength,pm);
                        pm.close();
                        pm.close();
                        FinLeer(inData,true);
                    } catch (Exception e) {
                        pm.close();
                        FinLeer(null,false);
                    };
                    System.out.println("_eow(rxMsg)");
                    System.exit(0); 
                    return null;
                };
            };
            
            myWorker w = new myWorker();
            w.execute(); 
        
    };
    
    /**
     * Works out the read length from the file extension, checks it, and reads the configuration in
     * a worker. Every check failure shows a dialog and returns without exiting.
     */
    private void butRxProgActionPerformed(ActionEvent evt) {
        
          if (!openUSB()) return; 
        
         
        int length = 0; 
        try {
            // The try catches a null Main.argFilename thrown from getIDFromExtension.
            length = getLengthOfData(getIDFromExtension()); 
        } catch (Exception e) {
            MsgErr("Número no válido\n"+e.getMessage());
            return;
        };
        // An unknown extension has already shown its own dialog, and this check adds a second one.
        if (length <= 0) {
            MsgErr("La longitud del archivo\n"+"debe ser mayor que cero\n");
            return;
        };
        // Every length from getLengthOfData is at most 50024, so this refuses none of them.
        if (length > flashSize) {
            MsgErr("Error de configuración:\n"+
                   "Supera la cantidad de bytes\n"+
                   "disponibles en memoria EEPROM\n"+
                   "[MAX_FLASH_SIZE="+flashSize+"]");
            return;
        };
        
            System.out.println("_rcvProg");
        
            final int rxLength = length;
            final CustomProgressMonitor pm = new CustomProgressMonitor(null,"Transferencia de datos","Espere por favor...",0,100);
            final mainFrame thisFrame = this;
            
            
            class myWorker extends SwingWorker {

                @Override
                public String doInBackground() {

                    try {
                        pm.setMillisToDecideToPopup(1);
                        pm.setMillisToPopup(1);
                        thisFrame.setEnabled(false);
                        // Example: 8192 bytes gives 128 full chunks, no remainder and a progress
                        // maximum of 134.
                        byte[] inData = LeerConfiguracion(rxLength,pm);
                        pm.close();
                        pm.close();
                        FinLeer(inData,true);
                    } catch (Exception e) {
                        // Exit code 3 comes from FinLeer on failure; exit 0 below is only reached
                        // after a successful save.
                        pm.close();
                        FinLeer(null,false);
                    };
                    System.out.println("_eow(rxData)");
                    System.exit(0); 
                    return null;
                };
            };
            
            myWorker w = new myWorker();
            w.execute();
        
        
        
        
    }

    
    /**
     * Reads the device's fixed 64-byte info block and saves it to the file in the save field. It
     * exits 0 on success and 3 on failure through FinLeer.
     */
    private void butRxInfoActionPerformed(ActionEvent evt) {
        
          if (!openUSB()) return; 
        
        int length = 0; 
        try {
          length = 64;
        } catch (Exception e) {
            MsgErr("Número no válido\n"+e.getMessage());
            return;
        };
        if (length <= 0) {
            MsgErr("La longitud del archivo\n"+"debe ser mayor que cero\n");
            return;
        };
        if (length > flashSize) {
            MsgErr("Error de configuración:\n"+
                   "Supera la cantidad de bytes\n"+
                   "disponibles en memoria EEPROM\n"+
                   "[MAX_FLASH_SIZE="+flashSize+"]");
            return;
        };
        
            System.out.println("_rcvInfo");
        
            final int rxLength = length;
            final mainFrame thisFrame = this;
            
            
            class myWorker extends SwingWorker {

                @Override
                public String doInBackground() {

                    try {
                        thisFrame.setEnabled(false);
                        // No progress monitor: readInfo makes a single 64-byte read.
                        byte[] inData = readInfo(rxLength);
                        FinLeer(inData,true);
                    } catch (Exception e) {
                        
                        FinLeer(null,false);
                    };
                    System.out.println("_eow(rxInfo)");
                    System.exit(0); 
                    return null;
                };
            };
            
            myWorker w = new myWorker();
            w.execute();
        
    }
    
    /**
     * Builds the frame on the event thread with prefix and message codes 1 and 1. The constructor
     * runs the operation chosen by Main.argOperation before setVisible is reached.
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new mainFrame(1,1).setVisible(true);
            }
        });
    };
    

}
