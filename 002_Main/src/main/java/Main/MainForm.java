/*
 * Main application window: the constructor builds the connection panel, the menu bar and a PAForm
 * panel, then loads the current configuration into that panel. Every menu item feeds one
 * ActionListener that switches on the item's action command. Each branch either delegates to
 * PAForm, calls static Device methods for direct device queries, or opens a dialog. Loading and
 * saving configuration files runs on a SwingWorker behind a progress monitor, and result messages
 * go through Util.enEDT. The PAForm and connPanel fields are shared by every handler, and closing
 * the window ends the process.
 */
package Main;

import PA.PAForm;

import Services.Splash;

import UI.CustomProgressMonitor;
import UI.DeviceControl;
import UI.Util;

import app.App;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;

import webupdate.WebUpdateDialog;

public class MainForm extends JFrame 
{    
 	/**
 	 * Confirmation text for openPAB. The other four HTML strings below serve the receive, send,
 	 * backup and restore menu branches through Util.ConfirmWarningDialog.
 	 */
 	public static final String HTML_OPEN_PAB = "<html>Esta operación carga una nueva configuración<br>desde el archivo seleccionado<br>en el administrador de mensajes.<br><br><font color='black'><b>Para transmitir estos cambios al equipo PRE-AT<br>debe utilizar la opción:</font><br><font color='gray'>Enviar programación completa</font></b><br><br><br></html>";
	public static final String HTML_RCV_PAT_PRG = "<html>Esta operación descarga el contenido completo<br>del equipo PRE-AT en la PC reemplazando<br>los datos que se visualizan actualmente<br>en el administrador de mensajes.<br><br>Pulse OK para comenzar<br>el proceso de descarga completa.<br><br>";
    public static final String HTML_SND_PAT_PRG = "<html>Esta operación carga el contenido completo<br>del equipo PRE-AT desde la PC y reemplaza<br>todos los mensajes cargados previamente.<br><br>Pulse OK para comenzar<br>el proceso de carga completa.<br><br>";
	public static final String HTML_BCK_PAT_PRG = "<html>Esta operación descarga el contenido completo<br>del equipo PRE-AT en la PC reemplazando<br>los datos que se visualizan actualmente.<br>Luego copia la programación completa<br>en un archivo de respaldo.<br><br>Pulse OK para comenzar<br>el proceso de descarga completa desde el PRE-AT<br>y copia de respaldo.<br><br>";
	public static final String HTML_RST_PAT_PRG = "<html>Esta operación carga el contenido completo<br>del equipo PRE-AT desde una copia de respaldo<br>y reemplaza los datos que se visualizan actualmente.<br><br>Pulse OK para comenzar<br>el proceso de restauración y carga completa<br>de la programación en el equipo PRE-AT.<br><br>";
   
    /**
     * Set from the constructor argument.
     */
    private boolean isInAdvancedMode = false;
    
    /**
     * Gives the anonymous listener a direct reference to the outer frame, used by the Config,
     * Version and Update branches.
     */
    JFrame thisFrame = this;
    JPanel mainPanel; 
    /**
     * Created before the menu and PAForm because PAForm takes it in its constructor. Handlers ask
     * it whether the link is USB and call tryConnect before talking to the device.
     */
    ConnPanel connPanel;
    
    JMenuBar menu;
    
    Component lastSelected;
    
    /**
     * The field has the same name as its type. In expressions like PAForm.isEditing(), Java
     * resolves the simple name to this field first, so every such call goes to this instance, not
     * to a static member.
     */
    PAForm PAForm;
    
    /**
     * Forces the hosted panel out of edit mode by passing false to setModoEdicion.
     */
    public void exitEditMode(){
    	PAForm.setModoEdicion(false);
    }
    
    /**
     * Asks for a .pab file in the last-used backup folder and confirms the overwrite. It then
     * loads the file into PAForm on a background thread and returns as soon as the worker is
     * started.
     */
    public void openPAB(final JFrame frame) throws Exception{
    	
    	String folder = Device.getBackFolderDefault();
    	
    	final String fName = Util.openFileDialog(folder, "pab", 
        		"Configuración del PRE-AT");
    	
        // A null name ends the method without touching the folder, the confirmation or the data.
        if(fName !=null){
         
        	// The folder is stored before the confirmation, so it is remembered even if the user
        	// declines the load.
        	Device.saveBackFolder(fName);
        	
        	if(!Util.ConfirmWarningDialog(HTML_OPEN_PAB,"Abrir archivo de configuración"))
        		return;        	
        	
	        // The file read runs off the event thread so the progress monitor can repaint. The
	        // returned empty string is never read.
	        SwingWorker worker = new SwingWorker(){
	           public String doInBackground() throws Exception{
	               
	        	CustomProgressMonitor pmon = null;
	        	try{               
	        		// The monitor range is 0 to 100; openConfigData is handed the monitor to
	        		// report progress within that range.
	        		pmon = new CustomProgressMonitor(frame, "<html><b>Lectura de datos...", 
	        			"Procesando...",0,100);
	        		PAForm.openConfigData(pmon,fName);
	        		pmon.close();	        	
	        		// Success and failure dialogs are posted through Util.enEDT rather than shown
	        		// directly from the worker thread.
	        		MsgInfo("Los datos de configuración\nse han cargado exitosamente.\n");
	        	}catch(Exception ex){
	        		pmon.close();
	        		System.out.println("#Error(open_pab):|"+ex.getMessage()+"|");
	        		// The error is reported by numeric web code plus the exception text, which
	        		// selects the error dialog from DeviceWebInterface.
	        		MsgErr(DeviceWebInterface.ERROR_PAT_OPEN_CONFIG,ex.getMessage());
	        	}
	        	return "";
	           }
	        };
	        worker.execute();            
        }
    }
    /**
     * Mirror of openPAB for writing. It uses a save dialog in the backup folder, remembers the
     * chosen folder and writes PAForm's configuration on a worker. There is no confirmation step
     * before writing.
     */
    public void savePAB(final JFrame frame) throws Exception{
    	
    	String folder = Device.getBackFolderDefault();
    	
    	final String fName = Util.saveFileDialog(folder, "pab", 
        		"Configuración del PRE-AT");    	
    	
        if(fName !=null){
         
        	Device.saveBackFolder(fName);
        	
	        SwingWorker worker = new SwingWorker(){
	           public String doInBackground() throws Exception{             
	        	   
	        	CustomProgressMonitor pmon = null;
	        	try{  
	        		pmon = new CustomProgressMonitor(frame, "<html><b>Generando archivo...</b></html>","Procesando...",0,100);
	        		PAForm.saveConfigData(pmon, fName);        		
	        		pmon.close();
	        		MsgInfo("El archivo se ha guardado exitosamente.");
	        	}catch(Exception ex){
	        		pmon.close();
	        		System.out.println("#Error(save_pab):|"+ex.getMessage()+"|");
	        		MsgErr(DeviceWebInterface.ERROR_PAT_SAVE_CONFIG, ex.getMessage());
	        	}     
	        	// Runs after both the success and the failure path, so the frame is made visible
	        	// again whatever the outcome.
	        	frame.setVisible(true);
	        	return "";
	           }
	        };
	        worker.execute();            
        }
    }
    
    public void _backupPAT(){
    }
    
    public void _restorePAT(){
    }   

    /**
     * Builds four menus whose items all share the listener below. Each item's setActionCommand
     * string must match a branch in that listener exactly, because matching uses String.equals.
     */
    public void createMenu(){
        menu = new JMenuBar();
        
        final JFrame frame = this;
        
        ActionListener al =new ActionListener(){
          public void actionPerformed(ActionEvent e) {
          String cmd = e.getActionCommand();      
          // The selection is read from Device's static fields on every event. A negative value is
          // treated below as no pattern or message selected.
          int pat_num = Device.selectedPAT;
          int msg_num = Device.selectedMSG;
          if(cmd.equals("Exit")){
              
              // Exit posts a WINDOW_CLOSING event instead of exiting directly, so it takes the
              // same path as the title-bar close button and reaches the listener in
              // addWindowCloseListener.
              WindowEvent we = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
              frame.dispatchEvent(we);
              
          }else if(cmd.equals("open_pab")){
        	  
        	 System.out.println("#open_pab");  
        	 try{
        		// openPAB only throws if its dialogs or folder lookup fail; errors during the
        		// actual load are handled inside its worker.
        		openPAB(frame);
        	 }catch(Exception ex){
        		System.out.println("Error(openPAB):|"+ex.getMessage()+"|"); 
        	 }
        	 
          }else if(cmd.equals("save_pab")){
        	  
         	 System.out.println("#save_pab");  
         	 try{
         		savePAB(frame);
         	 }catch(Exception ex){
         		System.out.println("#Error(savePAB):|"+ex.getMessage()+"|"); 
         	 }
         	 
        }else if(cmd.equals("Refresh")){
        	
        	System.out.println("_menu_refresh_");
        	// Reloads the configuration into PAForm, the same call the constructor makes at
        	// startup.
        	PAForm.getPATconfig();
          
          }else if(cmd.equals("BackupPAT")){
        	  
         	 System.out.println("#usr_cmd:_bck_prg_");
         	 
         	 // Backup is a confirmation, then a full receive from the device, then the savePAB
         	 // file dialog. Declining the confirmation skips both steps.
         	 if(!Util.ConfirmWarningDialog(HTML_BCK_PAT_PRG, "Respaldar programación completa"))
         		 return;
         	 PAForm.iterativeProcess("rcv");
         	 
         	 try{
         		savePAB(frame);
         	 }catch(Exception ex){
         		System.out.println("#Error(backup):|"+ex.getMessage()+"|"); 
         	 }
         	 
        }else if(cmd.equals("RestorePAT")){
        	  
        	System.out.println("#usr_cmd:_rst_prg_"); 
         	
        	// Restore asks for its own confirmation first. openPAB then shows a second,
        	// file-specific one before calling iterativeProcess("snd").
        	if(!Util.ConfirmWarningDialog(HTML_RST_PAT_PRG, "Restaurar programación completa"))
        		return;         	 
        	
         	try{
         		
         		openPAB(frame);
         		
         	 }catch(Exception ex){
         		System.out.println("Error(restore):|"+ex.getMessage()+"|"); 
         	 }
         	
         	PAForm.iterativeProcess("snd");
          
        }else if(cmd.equals("BackupDevice")){
              
          }else if(cmd.equals("RestoreDevice")){
        	  
        	if(PAForm.isEditing()){
        		MsgErr("Debe salir del modo de edición para poder realizar esta operación.");
        	}
        	  
          }else if(cmd.equals("DeleteDevice")){
        	  
        	// The checks run in a fixed order: USB link, then not editing, then user confirmation,
        	// then connection. The first one that fails returns, so no later step runs.
        	if(!connPanel.isUSBConnection()){
        		MsgErr("Esta operación sólo es válida mediante la conexión USB.");
        		return;
        	}
            	
        	if(PAForm.isEditing()){
        		MsgErr("Debe salir del modo de edición para poder realizar esta operación.");
        		return;
        	}
        	
         	if(!Util.ConfirmWarningDialog("<html><b>Si continúa se borrará toda la información correspondiente a la configuración del equipo.</b><br>Los datos del preatendedor quedarán intactos.<br>Desea continuar?","Borrar contenidos del Correo de Voz"))
         		return;
         	
            // tryConnect returning false ends the branch with no message from this code.
            if(!connPanel.tryConnect()) return;
            
			try{
				
				MsgInfo("Operación completada. El PRE-AT se está reiniciando.");
				
			}catch(Exception ee){
				MsgErr("Error(RST):|"+ee+"|");			
			}		
            
          }else if(cmd.equals("RCV_PRG")){
        	  
          	
          	System.out.println("#usr_cmd:_rcv_prg_");
          	
          	if(!Util.ConfirmWarningDialog(HTML_RCV_PAT_PRG, "Descargar programación completa"))
          		return;
          	
          	// The same receive as RCV_SINCRO, but guarded by a confirmation dialog.
          	PAForm.iterativeProcess("rcv");	   
        	  
          }else if(cmd.equals("RCV_SINCRO")){
        	
          	System.out.println("#usr_cmd:_rcv_sincro_");
        	// Receives without asking, like invokeRCV_SINCRO.
        	PAForm.iterativeProcess("rcv");
        	
          }else if(cmd.equals("SND_PRG")){
        	  
        	System.out.println("#usr_cmd:_snd_prg_");
        	
        	if(!Util.ConfirmWarningDialog(HTML_SND_PAT_PRG, "Cargar programación completa"))
        		return;
        	
        	PAForm.iterativeProcess("snd");	    	  
          
          }else if(cmd.equals("UPLOAD_MSG")){
        	  
          	System.out.println("#up_msg:|"+pat_num+"|"+msg_num+"|");
          	
          	// The upload, download and play branches share this guard. If either index is
          	// negative, for example pattern 2 with message -1, an error is shown and PAForm is
          	// never called.
          	if(pat_num<0 || msg_num<0){
          		MsgErr("Debe seleccionar un mensaje para realizar esta operación\n");
          	}else{          	
          		PAForm.uploadAudio(pat_num, msg_num);
          	}          
        	  
          }else if(cmd.equals("DOWNLOAD_MSG")){
        	  
          	System.out.println("#down_msg:|"+pat_num+"|"+msg_num+"|");
          	
          	if(pat_num<0 || msg_num<0){
          		MsgErr("Debe seleccionar un mensaje para realizar esta operación\n");
          	}else{          	
          		PAForm.downloadAudio(pat_num, msg_num);
          	}          	
          	
          }else if(cmd.equals("PLAY_MSG")){
        	  
          	System.out.println("#play_msg:|"+pat_num+"|"+msg_num+"|");  
          	
          	if(pat_num<0 || msg_num<0){
          		MsgErr("Debe seleccionar un mensaje para realizar esta operación\n");
          	}else{          	
          		PAForm.PlayerAudio(pat_num, msg_num);
          	}
          	
          }else if(cmd.equals("PLAY_FILE")){
        	  
        	  try{
	        	  // Path, name, audio bytes and the dts/dta values are all derived from the one
	        	  // file path held by Device.
	        	  String filePath = Device.getFilePath();
	        	  System.out.println("#play_file:|filePath:"+filePath+"|");
	        	  
	        	  String fns = "audio";        	  
	        	  String fn = Device.getWavNameFromFilePath(filePath);
	        	  byte[] ulaw = Device.PATGetAudioDataFromFilePath(filePath);
	        	  int op = 10; 
	        	  // p and m are passed as -1 here instead of the selected pattern and message.
	        	  byte p = -1, m = -1;
	        	  String dts = Device.getDTSFromFilePath(filePath);
	        	  byte dta[] = Device.getDTAFromFilePath(filePath);
	        	      
	        	  System.out.println("#reproducir2:|fn:"+fn+"|op:"+op+"|pat:"+p+"|msg:"+m+"|fns:"+fns+"|dts:"+dts+"|");
	        	  // Any exception from the Device file helpers or the player lands in the catch
	        	  // below and is reported with the play-file web error code.
	        	  Device.setAudioPlayer(ulaw, fn, op, p, m, fns, dta);
	        	  
        	  }catch(Exception ex){
        		  System.out.println("#Error(play_file):|"+ex.getMessage()+"|");
        		  MsgErr(DeviceWebInterface.ERROR_PAT_PLAY_FILE, ex.getMessage());
        	  }
          	        	  
          }else if(cmd.equals("PreatMode")){
        	  
          	System.out.println("#_preat_mode_");
          	
          	try{
          	
          		// Reads the mode from the device and pushes it into PAForm. The log line prints
          		// both the read value and Device.preatMode so they can be compared.
          		boolean pmode = Device.getPreatStatus();          		
          		PAForm.updatePATmode(pmode);
          		System.out.println("_MF.pmode:|"+pmode+"|dev.pmode:"+Device.preatMode+"|");
          		
          	}catch(Exception ex){
          		System.out.println("ex(1):|"+ex.getMessage()+"|");
          	}
        	  
          }else if(cmd.equals("Parameters")){
        	  
         		System.out.println("#_device_parameters_");
         	try{

         		DeviceParameters dp = new DeviceParameters(true); 
         		dp.setLocationRelativeTo(null);
         		dp.setVisible(true);         		

     	      }catch(Exception ex){
     	    	 System.out.println("#Error(parameters):|"+ex.getMessage()+"|"); 
     	      }
         	
          }else if(cmd.equals("Config")){

            	System.out.println("_pat_config_");
            	// The dialog is centred on the main window, unlike the parameters dialog, which is
            	// centred on the screen by the null argument.
            	ConfigPanel config = new ConfigPanel(thisFrame);
            	config.setLocationRelativeTo(thisFrame);
            	config.setVisible(true);
            	
          }else if(cmd.equals("PAT")){

            	System.out.println("_pat_delete_");            	
            	
            	// Apart from the USB check, this branch only logs.
            	if(!connPanel.isUSBConnection()){
            		MsgErr("Esta operación sólo es válida mediante la conexión USB.");
            		return;
            	}	
            	
          }else if(cmd.equals("RepGet")){
        	  	
        	  
				String s[] = null;
				String fwVersion = null, numSerie = null;
				
				try{	
					
                	// Return inside the try exits the handler silently when no connection is made,
                	// so no report panel opens.
                	if(!connPanel.tryConnect()) return;
	
					fwVersion = Device.getVersion();
					numSerie = Device.getSerialNumberString();
					
	        		// The array is sized by the device's fatal-error count and each entry is
	        		// fetched by index. With a count of 0 the report gets an empty array. A
	        		// failure partway through shows an error and returns, discarding the partial
	        		// array.
	        		int maxerr = Device.getMaxFatalErrors();
	        		s = new String[maxerr];
	        		
	        		for(int i=0;i<maxerr;i++){
	        			s[i] = Device.getFatalError(i);
	        		}
				}catch(Exception ee){
					MsgErr("Error durante comunicación: "+ee.getMessage());
					return;
				}
				
  	            // Reached only when every device call above succeeded, so s, numSerie and
  	            // fwVersion are all set.
  	            ReportPanel rpanel = new ReportPanel(frame, true, s, numSerie, fwVersion);
  	            rpanel.setLocationRelativeTo(frame);
  	            rpanel.setVisible(true);
            	  
          }else if(cmd.equals("RepDel")){
        	  
				// The confirmation comes before the connection attempt, so a declined prompt never
				// touches the device.
				if(!Util.ConfirmWarningDialog("Se borrarán todos los reportes de errores hasta el momento." +
						"Desea continuar?", "Borrar reporte de errores")) return;
                	
                if(!connPanel.tryConnect()) return;	
                
				try{
					Device.clearFatalErrors();
					MsgInfo("Se ha borrado el historial de reportes de error.");
				}catch(Exception ee){
					MsgErr("Error durante comunicación: "+ee.getMessage());
				}
          	
          }else if(cmd.equals("Version")){

        	  Splash.showAboutBox(thisFrame);

          }else if(cmd.equals("Info")){

            	System.out.println("_nexo_wtc_");
            	
            	DeviceWebInterface.showWEBInfo();
            	
          }else if(cmd.equals("Update")){

            	WebUpdateDialog dlg = new WebUpdateDialog(thisFrame, true, new App());
				dlg.setLocationRelativeTo(thisFrame);
				dlg.setVisible(true);
            	
            }else if(cmd.equals("GetDateTime")){
            	
                if(!connPanel.tryConnect()) return;
                
                try {
					// The device time is inserted as returned, wrapped in HTML bold tags.
					MsgInfo("<html>Fecha en PBX-PREAT: <b>"+Device.getDateTime()+"</b>");
				} catch (Exception ee) {
					MsgErr(ee.getMessage());
				}	
            	
            }else if(cmd.equals("GetRepCount")){

            }else if(cmd.equals("ChangeDeviceDefault")){
            	
				// Option buttons come from DeviceDefault.getNames(). showOptionDialog returns the
				// clicked button's index, or -1 (CLOSED_OPTION) when the dialog is closed.
				int selected = JOptionPane.showOptionDialog(frame,
					    "Seleccionar la configuración",
					    "Seleccionar la configuración",
					    JOptionPane.YES_NO_OPTION,
					    JOptionPane.ERROR_MESSAGE,
					    null,
					    DeviceDefault.getNames(),
					    null);
				
				// -1 from a closed dialog stops here. Otherwise the index goes straight to
				// setDeviceDefault, so button order must match the device's numbering: the first
				// name sends 0, the second 1.
				if(selected <0) return;
				
                if(!connPanel.tryConnect()) return;
                
                try {
					Device.setDeviceDefault(selected);          	
					MsgInfo("Operación completada.");
				} catch (Exception ex) {
					MsgErr("Error durante comunicación: "+ex.getMessage());
				}         		                          
          	}
        }
      };

        JMenu backup = new JMenu("Acción");
        // Mnemonic letters let Alt plus the key open each menu from the keyboard.
        backup.setMnemonic('a');
        
        // createImageIcon returns null when the resource is missing; the item is then built
        // without an icon.
        JMenuItem item = new JMenuItem("Abrir archivo PAB",createImageIcon("/images/task1.gif",""));
        item.setToolTipText("Carga la programación desde un archivo PAB");
        item.addActionListener(al);
        item.setActionCommand("open_pab");
        backup.add(item);
        
        item = new JMenuItem("Guardar en archivo PAB",createImageIcon("/images/h019.gif",""));
        item.setToolTipText("Guarda la configuración en un archivo PAB");
        item.addActionListener(al);
        item.setActionCommand("save_pab");
        backup.add(item);
	 
        backup.add(new JSeparator());
        
        item = new JMenuItem("Salir",createImageIcon("/images/exit.png",""));
        item.setToolTipText("Salir de la aplicación");
        item.addActionListener(al);
        item.setActionCommand("Exit");
        item.setMnemonic('x');
        backup.add(item);        
        
        menu.add(backup);
        
        JMenu adv = new JMenu("PreAT");        

        adv.setMnemonic('P');        
            
        JMenuItem item4 = new JMenuItem("Traer programación completa",createImageIcon("/images/arrow2down.png",""));
        item4.setToolTipText("Recibe el contenido completo del equipo");
        item4.addActionListener(al);
        item4.setActionCommand("RCV_PRG");
        adv.add(item4);
        
        item4 = new JMenuItem("Enviar programación completa",createImageIcon("/images/arrow2up.png",""));
        item4.setToolTipText("Envia el contenido completo al equipo");
        item4.addActionListener(al);
        item4.setActionCommand("SND_PRG");
        adv.add(item4);
        
        adv.add(new JSeparator());
                       
        item4 = new JMenuItem("Cargar archivo de audio",createImageIcon("/images/arrow1up.png",""));
        item4.setToolTipText("Envia el audio de un mensaje individual al PRE-AT");
        item4.addActionListener(al);
        item4.setActionCommand("UPLOAD_MSG");
        adv.add(item4);
        
        item4 = new JMenuItem("Descargar archivo de audio",createImageIcon("/images/arrow1down.png",""));
        item4.setToolTipText("Recibe el audio de un mensaje individual desde el PRE-AT");
        item4.addActionListener(al);
        item4.setActionCommand("DOWNLOAD_MSG");
        adv.add(item4);
        
        adv.add(new JSeparator());        
        
        item4 = new JMenuItem("Reproducir mensaje",createImageIcon("/images/PLAY.GIF",""));
        item4.setToolTipText("Reproduce el mensaje guardado en el equipo");
        item4.addActionListener(al);
        item4.setActionCommand("PLAY_MSG");
        adv.add(item4);
        
        item4 = new JMenuItem("Reproducir archivo de audio",createImageIcon("/images/ARROW1.GIF",""));
        item4.setToolTipText("Reproduce el audio contenido en un archivo");
        item4.addActionListener(al);
        item4.setActionCommand("PLAY_FILE");
        adv.add(item4);
        
        menu.add(adv);
        
        JMenu cfg_menu = new JMenu("Config");                

        cfg_menu.setMnemonic('C');
        
        JMenuItem item11 = new JMenuItem("Parámetros",createImageIcon("/images/task4.gif",""));
        item11.setToolTipText("Muestra los parámetros de configuración");
        item11.addActionListener(al);
        item11.setActionCommand("Parameters");
        cfg_menu.add(item11);
        
        cfg_menu.add(new JSeparator());    
        
        item11 = new JMenuItem("Puerto",createImageIcon("/images/tools.png",""));
        item11.setToolTipText("Permite verificar la comunicación con el equipo");
        item11.addActionListener(al);
        item11.setActionCommand("Config");
        cfg_menu.add(item11);  

        menu.add(cfg_menu);
        
        JMenu ayuda = new JMenu("Ayuda");  
        
        ayuda.setMnemonic('y');
        JMenuItem item14 = new JMenuItem("Versión",createImageIcon("/images/version.gif",""));
        item14.setToolTipText("Muestra la versión de software");
        item14.addActionListener(al);
        item14.setActionCommand("Version"); 
        ayuda.add(item14);
        
        item14 = new JMenuItem("Actualizar",createImageIcon("/images/update.png",""));
        item14.setToolTipText("Permite actualizar la aplicación");
        item14.addActionListener(al);
        item14.setActionCommand("Update"); 
        ayuda.add(item14);

        item14 = new JMenuItem("Info on-line",createImageIcon("/images/info.gif",""));
        item14.setToolTipText("Accede a la información publicada en la web");
        item14.addActionListener(al);
        item14.setActionCommand("Info"); 
        ayuda.add(item14);      
        
        menu.add(ayuda);
        
        setJMenuBar(menu);
    }
    
    /**
     * The default close is disabled and the listener calls System.exit(0), so closing the window
     * or choosing Exit ends the whole JVM, not just this frame.
     */
    private void addWindowCloseListener() 
    {
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }
    
    /**
     * Public entry for a full receive without the confirmation that the RCV_PRG menu path shows.
     */
    public void invokeRCV_SINCRO(){
    	PAForm.iterativeProcess("rcv");    	
    }
 	    
    /**
     * Steps run in a fixed order. The form is registered with DeviceControl and the close handling
     * is set first. connPanel is built before createMenu and PAForm, because PAForm's constructor
     * takes it. The initial configuration load runs before the panel is added to the frame.
     */
    public MainForm(boolean advMode) throws Exception {
    	
    	System.out.println("_mainform:started");
    	
    	DeviceControl.setMainForm(this);
    	    	
    	this.isInAdvancedMode = advMode;
    	
    	addWindowCloseListener();
	
    	// This icon resource must exist: a null from createImageIcon would fail on getImage and
    	// abort the constructor.
    	setIconImage(createImageIcon("/images/tray0.gif","pat").getImage());     
        
        this.connPanel = new ConnPanel();

        createMenu();
        
        mainPanel = new JPanel();
        // Derives a bold 12-point font from the panel's current font name.
        mainPanel.setFont(new Font(mainPanel.getFont().getFontName(), Font.BOLD, 12));
        
        this.PAForm = new PAForm(this, connPanel);
        this.PAForm.getPATconfig();
        
        // The string passed here is a constraint for the panel's layout, not a tab title.
        mainPanel.add("Preatendedor", PAForm);
        
        // JFrame.add places the panel in the content pane's centre region.
        this.add(mainPanel,BorderLayout.CENTER);
    } 

    /** Returns an ImageIcon, or null if the path was invalid. */
    protected  ImageIcon createImageIcon(String path, String description){
        // The leading slash makes getResource resolve the path from the classpath root, not from
        // this class's package.
        java.net.URL imgURL = getClass().getResource(path);
        
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }   
    
    /**
     * All three message helpers wrap the dialog in a Runnable passed to Util.enEDT, which lets
     * them be called from SwingWorker threads. Parameters are captured by the anonymous class, so
     * they must stay effectively final.
     */
    private void MsgErr(int web_code, String err){                           	
    	Util.enEDT(new Runnable(){ public void run(){ DeviceWebInterface.showErrorDialog(web_code, err); } });
    }
    
    private void MsgErr(String err){                           	
    	// A null parent centres the error dialog on the screen rather than on this frame.
    	Util.enEDT(new Runnable(){ public void run(){ JOptionPane.showMessageDialog(null, err,"Error",JOptionPane.ERROR_MESSAGE); } });
    }
    
    private void MsgInfo(String msg){                           	
    	Util.enEDT(new Runnable(){ public void run(){ JOptionPane.showMessageDialog(null, msg,"Información",JOptionPane.INFORMATION_MESSAGE); } });
    }    
    
    
    /**
     * Shows the HTML support information from DeviceWebInterface in an information dialog.
     */
    public void MsgErrWeb(String err){
    	DeviceWebInterface.showURLInfoDialog(DeviceWebInterface.getHTMLSupportInfo(), "NexoMSG",JOptionPane.INFORMATION_MESSAGE);    	
    }    
}
