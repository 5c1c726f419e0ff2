/*
 * Shows the device's pre-attendants and their messages as a tree, with a property pane beside it
 * for the selected node, and starts configuration and audio transfers through ConnUtil. Each
 * transfer disables the parent window and reports back through progressReady, which runs on the
 * event dispatch thread, re-enables the window and, after a GetConfig, sets the row bound from the
 * mode and rebuilds the tree while hasRefreshedOnce is clear. Bulk download and upload walk
 * visible tree rows through the static it_row counter: processDown or processUp handles one row,
 * and callbackFullDownload or callbackFullUpload moves to the next row when that row's transfer
 * ends or the row holds no message. The backup and restore methods copy every configuration and
 * message header, plus audio for messages marked valid, between Device and a PATBackup file while
 * updating a progress monitor.
 */
package PA;

import Main.ConnPanel;
import Main.Device;
import Main.DeviceWebInterface;
import Main.PATConfig;
import Main.PATMessage;
import Main.mainClass;

import Services.PATBackup;

import UI.CustomProgressMonitor;
import UI.JPropTable;
import UI.NiceToggleButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import dalnevex.UICore;
import dalnevex.mainFrame;

/**
 * pat_configs and messages are not declared here, so they come from a supertype. The constructor
 * fills them, and they are indexed by pre-attendant and message number. PATChanged, MsgChanged and
 * progressReady are the callbacks that the property panes and transfers use to reach this form.
 */
public class PAForm extends JPanel implements PAInterface, MyProgressListener {

    
    static final long serialVersionUID = -65531;
    
    public final static boolean downloadBeforePlay = true;
    /**
     * When true, processDown only logs one extra line after a full download finishes.
     */
    public static boolean linkedProcess=false;
    
    /**
     * When false, updateTreeView returns at once, so a bulk download neither expands nor selects
     * rows and keeps acting on whatever row is already selected.
     */
    public static boolean bGraphMode = true;
    /**
     * expandAll skips its first call and only sets this flag. Because the field is static, the
     * skipped call is shared by every instance.
     */
    public static boolean bAllowExpand = false;
    /**
     * it_down, it_row and it_up are static, so one bulk transfer is tracked across all instances.
     * it_row is the visible tree row being processed, and it goes back to 0 when a run reaches
     * it_row_max.
     */
    static boolean it_down=false;
    static int it_row=0;
    /**
     * Upper bound, exclusive, on the rows a bulk run visits. updatePATmodeLabel and the GetConfig
     * branch of progressReady set it to 14 in Normal mode, 4 on AVIU28 and 2*26+1 in MultiEmpresa
     * mode.
     */
    public static int it_row_max=2*26+1;
    static boolean it_up=false;

    boolean wait_for_rsp=true;
    /**
     * When false, the next DownloadWAV completion sets it back to true and hands over to
     * callbackFullDownload instead of showing the end-of-download dialog.
     */
    boolean notify_EOR=true;
    /**
     * Same role as notify_EOR for UploadWAV completions and callbackFullUpload.
     */
    boolean notify_EOT=true;
    /**
     * Cleared before a configuration fetch so that the GetConfig completion rebuilds the tree.
     * setPATedition refuses to enable editing while it is false.
     */
    boolean hasRefreshedOnce=false;
    /**
     * progressReady copies it from Device.preatMode after each GetConfig. When true, agregarNodos
     * builds a single pre-attendant node, and the value is passed to ConnUtil.UploadWAV.
     */
    boolean PATmode=false;        // true: un solo PAT
    /**
     * Controls whether the property pane is read-only and whether the right-click menu offers the
     * upload item.
     */
    boolean modoEdicion=true;
    boolean preatMode=true;
    /**
     * Set to true once UploadAudio has handed a file to ConnUtil. progressReady resets it to
     * false.
     */
    boolean refrescarAlTerminar=false;
    /**
     * Set by the Sincro action. After a successful GetConfig, progressReady clears it and starts
     * the row-by-row download. A failed GetConfig clears it without starting anything.
     */
    boolean descargarAlTerminar=false;
    /**
     * The JTree object survives tree rebuilds, so this guard keeps its mouse and selection
     * listeners from being added more than once.
     */
    boolean treeHandlerRegistered=false;
    
    /**
     * Holds the Sincronizar toggle that createToolBar builds. setModoEdicion unselects it, so
     * createToolBar must run before editing is turned off.
     */
    NiceToggleButton butEditar=null;
    /**
     * Static so that the static enableCambiar can reach it. enableCambiar therefore needs
     * createToolBar to have run on some instance first.
     */
    static JButton butCambiar=null;
    static JButton butUSBTest=null;
    static JButton butHLPTest=null;
    /**
     * Disabled at the start of each transfer and re-enabled by progressReady. setPATmode casts it
     * to Frame, so it must be a Frame for the mode dialog to open.
     */
    Component parent;
    JLabel lblModoPreat;
    JTree tree;
    JScrollPane treeScroll;
    DefaultTreeModel treeModel;
    DefaultMutableTreeNode rootNode;
    PANode[] nodosPA;                                   //array de preatendedores
    /**
     * nodosMsg[i][j] is message j of pre-attendant i. Each row holds PAT_NUM_MSG_PRI primary nodes
     * followed by PAT_NUM_MSG_SEC secondary ones.
     */
    MsgNode[][] nodosMsg;                               //tabla de mensajes por preatendedor

    
    /**
     * Only clears the flag. The tree is rebuilt when the next GetConfig completes, whoever started
     * it.
     */
    public void forceRefresh()
    {
        hasRefreshedOnce=false;
    }
    
    /**
     * The pane currently placed in grid column 1 of contentPane. refreshProps removes it and puts
     * its replacement there.
     */
    JPropTable props=null;
    JPanel contentPane;
    /**
     * Used to test the connection before _DescargarConfig, BackupData and RestoreData talk to the
     * device.
     */
    ConnPanel connPanel=null;
    
    public boolean isEditing()
    { return modoEdicion; }
        
    /**
     * Builds a white, non-focusable 100x36 toolbar button wired to the shared listener through its
     * action command. When the image resource is missing, createImageIcon returns null and the
     * button is built with a null icon.
     */
    JButton newToolButton(String text, String image, String tooltip, String actionCommand, ActionListener listener, char mnemonic)
    {
        JButton b;
        if(image==null) b = new JButton(text);
        else b = new JButton(text, createImageIcon(image,image));
        b.setPreferredSize(new Dimension(100, 36));
        
        b.setMnemonic(mnemonic);
        b.setToolTipText(tooltip);
        b.setMargin(new Insets(10,10,1,1));
        b.setBackground(Color.white);
        b.setFocusable(false);
        b.setActionCommand(actionCommand);
        b.addActionListener(listener);
        
        return b;
    }
    
    /**
     * Toggle counterpart of newToolButton. imageDown is only loaded when imageUp is non-null, so
     * passing only imageDown gives a text-only button.
     */
    NiceToggleButton newToolPushButton(String textUp, String textDown, String imageUp, String imageDown, String tooltip, String actionCommand, ActionListener listener)
    {
        NiceToggleButton b;
        if(imageUp==null) b = new NiceToggleButton(textUp, textDown);
        else b = new NiceToggleButton(textUp, textDown, createImageIcon(imageUp,imageUp), createImageIcon(imageDown,imageDown));

        b.setToolTipText(tooltip);
        b.setMargin(new Insets(1,10,1,1));
        b.setBackground(Color.white);
        b.setFocusable(false);
        b.setActionCommand(actionCommand);
        b.addActionListener(listener);
        
        return b;
    }
    
    /**
     * refreshPropView rebuilds the pane for the current selection, and refreshProps applies
     * setReadOnly(!modoEdicion), so the pane's editability follows this flag at once.
     */
    public void setModoEdicion(boolean active)
    {
        modoEdicion=active;
        if(!modoEdicion) butEditar.setSelected(false);
        
        refreshPropView();
    }
    
    /**
     * Clearing the flag before the fetch makes the GetConfig completion rebuild the tree from the
     * fresh configuration.
     */
    public void getPATconfig()
    {
        System.out.println("#getPATconfig");
        
        hasRefreshedOnce=false;
        DescargarConfig();
    }
    
    public void setPATedition()
    {
        System.out.println("#setPATedition");
        // Editing needs a tree and panes built from the device, which exist only after a GetConfig
        // completion has set hasRefreshedOnce.
        if(!hasRefreshedOnce) { MsgErr("Debe Actualizar contenidos antes de poder realizar operaciones sobre el preatendedor."); return;}
        setModoEdicion(true);
    }
    
    
    public void updatePATmode(boolean p_mode)
    {
        
        System.out.printf("#updatePATmode(p_mode:%b)\n",p_mode);
        // The field changes now, but the tree is only rebuilt when progressReady handles the
        // GetConfig completion.
        preatMode=p_mode;
        hasRefreshedOnce=false;
        DescargarConfig();
    }
    

    
    /**
     * Uses the same mode-to-row-bound mapping as the GetConfig branch of progressReady, so the
     * label and the bulk-run bound stay consistent when the mode is read straight from the device.
     */
    public void updatePATmodeLabel(boolean pmode)
    {
        if(pmode)
        {
            System.out.println("#PATmodeLabel:Normal");
            lblModoPreat.setText("Normal");
            it_row_max=14;
            if(mainClass.isAVIU28)it_row_max=4;
        } else
        {
            System.out.println("#PATmodeLabel:MultiEmpresa");
            lblModoPreat.setText("MultiEmpresa");
            it_row_max=2*26+1;
        }
    }
    
    //Cambiar entre modo Normal y MultiEmpresa
    public void setPATmode(boolean p_mode)
    {
        System.out.printf("#setPATmode(p_mode:%b)\n",p_mode);
        
        // userSaidOk and preatMode are read from the dialog as soon as setVisible returns. If
        // userSaidOk is false, the mode and the tree stay as they were.
        PAMode cmodo=new PAMode((Frame)parent,true,p_mode);
        cmodo.setLocationRelativeTo(null);
        cmodo.setVisible(true);

        if(!cmodo.userSaidOk) return;

        preatMode=cmodo.preatMode;
        System.out.printf("#setPATmode(preatMode:%b)\n",preatMode);
        // Also written to Device.preatMode, because the toolbar handler reads that field right
        // after this call to report the mode to mainFrame.
        Device.preatMode=preatMode;
        hasRefreshedOnce=false;
        
        DescargarConfig();
    }
    
    /**
     * Only AVIU28 builds check a licence. The check calls Device.getDeviceID, then reads
     * Device.deviceEnabled, and shows an error dialog when it is false. Every other build returns
     * true.
     */
    public boolean validateDeviceLicense(){
        boolean valid = false;
        if (mainClass.isAVIU28) {
            Device.getDeviceID();
            if (!Device.deviceEnabled) {
                UICore.MsgErr("Sistema de preatención deshabilitado:\n" +
                              "No contiene un código de licencia válido.\n\n" +
                              "Verificar que el código de licencia ingresado\n" +
                              "corresponde con la versión del producto\n" +
                              "que está utilizando.\n\n");
            } else {
                valid=true;
            }
            
        } else {
           valid=true; 
        }
        return valid;
    }
    
    /**
     * One listener serves every toolbar button and dispatches on the action command. This must run
     * before enableCambiar or setModoEdicion because it assigns butCambiar and butEditar.
     */
    JToolBar createToolBar()
    {
        JToolBar t=new JToolBar();
        
        ActionListener listener=new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if(e.getActionCommand().equals("D"))
                {
                    System.out.println("_pat_refresh_");
                }
                else if(e.getActionCommand().equals("IVR"))
                {
                    System.out.println("_change_mode_");
                    // Passes the current mode to the dialog as its starting choice. Afterwards
                    // mainFrame gets 0 if Device.preatMode is true and 1 otherwise.
                    PAForm.this.setPATmode(Device.preatMode);
                    System.out.println("_change_mode:|"+Device.preatMode+"|");
                    if(Device.preatMode) mainFrame.st_sendPreatModeInfo(0);
                    else mainFrame.st_sendPreatModeInfo(1);
                }
                else if(e.getActionCommand().equals("INFO_DEVICE"))
                {
                    System.out.println("#info_device");
                    // The label refresh and the info display run only when Device.getDeviceID
                    // returns true.
                    if(Device.getDeviceID())
                    {
                        PAForm.this.updatePATmodeLabel(Device.preatMode); // Realizar las ultimas comprobaciones, ya estamos conectados..
                        Device.showInfo();
                    }
                }
                else if(e.getActionCommand().equals("HELP_INFO"))
                {
                    System.out.println("#help_info");
                    DeviceWebInterface.showHLPInfo();
                }
                else if(e.getActionCommand().equals("Sincro"))
                {
                    System.out.println("_pat_sincro_");
                    // On AVIU28 the mode stays Normal (true) and only the licence is refreshed.
                    // Other builds read the mode from Device.getPreatStatus.
                    boolean pmode=true;
                    if(mainClass.isAVIU28){
                        Device.getDeviceID();//Comprobar licencia
                    }else{
                        pmode=Device.getPreatStatus();
                    }
                    System.out.println("_PAF.pmode:|"+pmode+"|dev.pmode:"+Device.preatMode+"|dev.sinc:"+Device.preatSincronizado+"|dev.enabled:"+ Device.deviceEnabled+"|");
                    
                    if(mainClass.isAVIU28){                      
                      if(!Device.deviceEnabled){
                            UICore.MsgErr("Sistema de preatención deshabilitado:\n" +
                            "No contiene un código de licencia válido.\n\n" +
                            "Verificar que el código de licencia ingresado\n" +
                            "corresponde con la versión del producto\n" +
                            "que está utilizando.\n\n");
                            return;
                        }                        
                    }
                    // The row-by-row download starts in progressReady, once GetConfig has
                    // rebuilt the tree, so it never selects rows of the tree being replaced.
                    descargarAlTerminar=true;
                    // Starts the GetConfig whose completion rebuilds the tree and then, because
                    // descargarAlTerminar is set, runs the bulk download.
                    PAForm.this.updatePATmode(pmode);
                    PAForm.this.delay(600);              // es para que alcance a dibujar los contenidos
                    
                    // The window title and the Cambiar button both follow
                    // Device.preatSincronizado, so mode changes stay disabled until the device
                    // reports itself synchronised.
                    mainClass.updateTitle(Device.preatSincronizado);
                    PAForm.enableCambiar(Device.preatSincronizado);
                }
            }
        };
        
        t.add(new JLabel("            "));

        butEditar=newToolPushButton("Sincronizar", "Sincronizar", "/images/refresh.png", "/images/refresh.png", "Sincroniza el modo de preatención con el equipo", "Sincro", listener);
        t.add(butEditar);
        t.add(new JLabel("            "));

        t.add(new JLabel("Modo preat: "));

        lblModoPreat=new JLabel("Normal");
        lblModoPreat.setFont(new Font(lblModoPreat.getFont().getFamily(), Font.BOLD, lblModoPreat.getFont().getSize()));
        t.add(lblModoPreat);
        
        t.add(new JLabel("    "));
        
        // Starts disabled. Only the Sincro action enables it, based on Device.preatSincronizado.
        butCambiar=newToolButton("(Cambiar)",null,"Permite cambiar entre modo Normal y MultiEmpresa","IVR", listener, '-');
        enableCambiar(false);
        t.add(butCambiar);
        
        t.add(new JLabel("            "));
        butUSBTest=newToolButton("Información PREAT", "/images/usb.png", "Muestra los parámetros del PREAT", "INFO_DEVICE", listener, '-');
        butUSBTest.setPreferredSize(new Dimension(150, 36));
        t.add(butUSBTest);
        
        t.add(new JLabel("            "));
        butHLPTest=newToolButton("Ayuda rápida", "/images/info.gif", "Ayuda rápida para operación", "HELP_INFO", listener, '-');
        butHLPTest.setPreferredSize(new Dimension(150, 36));
        t.add(butHLPTest);
        
        t.setFloatable(true);
        t.setBorder(BorderFactory.createEtchedBorder());
        t.setBackground(Color.white);
         
        return t;
    }
    
    public static void enableCambiar(boolean enabled)
    {
        butCambiar.setEnabled(enabled);
    }
    
    /**
     * GetConfig runs asynchronously. parent stays disabled until progressReady turns it back on.
     * If GetConfig throws, parent is turned back on and the error is shown.
     */
    private void DescargarConfig()
    {
        try
        {
            parent.setEnabled(false);
            // Completion, including re-enabling parent, happens in progressReady with action
            // "GetConfig".
            ConnUtil.GetConfig(parent,pat_configs,messages,this);
            
        } catch(Exception ex)
        {
            System.out.println("#Error(DescargarConfig):|"+ex.getMessage()+"|");
            parent.setEnabled(true);
            MsgErr("Error(DescargarConfig):|"+ex.getMessage()+"|");
        }
    }
    
    /**
     * Same fetch as DescargarConfig, but it first tests the connection and returns silently if the
     * test fails. An exception here is only logged, with no dialog.
     */
    private void _DescargarConfig()
    {
        if(!connPanel.tryConnect()) return;
        
        try
        {
            parent.setEnabled(false);
            ConnUtil.GetConfig(parent,pat_configs,messages,this);
            
        } catch(Exception ex)
        {
            System.out.println("#ERROR:|"+ex.getMessage()+"|");
            parent.setEnabled(true);
        }
    }
    
    /**
     * Sends the whole pat_configs and messages tables. Re-enabling parent is left to progressReady
     * unless the call throws.
     */
    private void sendConfig()
    {
        try
        {
            parent.setEnabled(false);
            ConnUtil.UploadConfig(parent,pat_configs,messages,this);
            
        } catch(Exception ex)
        {
            parent.setEnabled(true);
            MsgErr("Error(sendConfig):|"+ex.getMessage()+"|");
        }
    }
    
    /**
     * A null event makes PrePlayerAudio use the given pre-attendant and message numbers instead of
     * the tree selection.
     */
    public void PlayerAudio(int pat, int msg)
    {
        System.out.println("#PlayerAudio");
        PrePlayerAudio(null,pat,msg);
    }
    
    /**
     * "rcv" starts a bulk download and "snd" a bulk upload, both from the current it_row. Any
     * other string does nothing.
     */
    public void iterativeProcess(String proc)
    {
        System.out.println("#it_proc:|"+proc+"|");
        if(proc.equals("rcv"))
        { it_down=true; processDown(); }
        
        if(proc.equals("snd"))
        { it_up=true; processUp(); }
    }
    
    /**
     * Each step selects row it_row, shows its pane and expands device rows (path count 2), so
     * their message rows become visible and are counted by later steps. Example: row 0 is the
     * root, so UploadAudio finds no message, calls callbackFullUpload at once, and the run moves
     * to row 1.
     */
    public void processUp()
    {
        System.out.printf("#processUp(%d|%d)\n",it_row,it_row_max);
        if(it_row>=it_row_max)
        {
            MsgInfo("Proceso finalizado\n(carga completa)\n");
            it_row=0;
            it_up=false;
            
            return;
        } else
        {
            tree.setSelectionRow(it_row);
            TreePath treePath = tree.getSelectionPath();
            onTreeLeftClick(treePath);
            int categ=treePath.getPathCount();
            if(categ==2) tree.expandPath(treePath);
            
            ActionEvent ev=new ActionEvent(new Object(), 0, "FullUpload");
            // The "FullUpload" command makes UploadAudio skip the file chooser and suppress the
            // end-of-upload dialog for this row.
            UploadAudio(ev,-1,-1);
        }
    }
    
    /**
     * Mirrors processUp. updateTreeView moves the selection to it_row, and DownloadAudio then
     * fetches that row's message or skips the row through callbackFullDownload.
     */
    public void processDown()
    {
        System.out.printf("#processDown(%d|%d)\n",it_row,it_row_max);
        if(it_row>=it_row_max)
        {
            // Revisits every row before the final dialog so each pane is redrawn with the
            // downloaded state.
            updateTreeStatus();
            MsgInfo("Proceso finalizado\n(descarga completa)\n");
            it_row=0;
            it_down=false;
            
            if(linkedProcess)
            {
                
                System.out.println("#linkedProcess");
            }
            return;
        } else
        {
            updateTreeView();
            ActionEvent ev=new ActionEvent(new Object(), 0, "FullDownload");
            DownloadAudio(ev);
        }
    }

    
    /**
     * Walks rows from it_row_max-1 down to 0, mapping any row below 1 to 2. Example with
     * it_row_max=14: rows 13, 12, ..., 1, then i=13 gives 0, which becomes 2. The selection ends
     * on row 2 and it_row is left at 2 until processDown resets it to 0.
     */
    public void updateTreeStatus()
    {
        System.out.println("#updateTreeStatus");
        
        for(int i=0; i<it_row_max; i++)
        {
            it_row=it_row_max-1-i;
            if(it_row<1) it_row=2;
            updateTreeView();
        }
    }
    
    /**
     * Expands the row before selecting it so its children are counted in later rows. The explicit
     * onTreeLeftClick also covers a row that is already selected, where setSelectionRow fires no
     * selection event.
     */
    public void updateTreeView()
    {
        if(!bGraphMode) return;
        
        tree.expandRow(it_row);
        tree.setSelectionRow(it_row);
        TreePath treePath = tree.getSelectionPath();
        onTreeLeftClick(treePath);
        int categ=treePath.getPathCount();
        if(categ==2) tree.expandPath(treePath);
    }
    
    private void PrePlayerAudio(ActionEvent e, int pat, int msg)
    {
        try
        {
            // playAfterDownload set to true, together with notify_EOR set to false, routes this
            // completion through the quiet branch of progressReady. There callbackFullDownload
            // does nothing unless a bulk download is running.
            Device.playAfterDownload=true;

            // The header is read here only for the log line, and any failure is logged without a
            // dialog.
            PATMessage pmsg=Device.PATGetAudioHeader(pat, msg);
            String fns = pmsg.descripcion;
            String dts = pmsg.dts;
            System.out.println("#pre_player_audio:|pat:"+pat+"|msg:"+msg+"|fns:"+fns+"|dts:"+dts+"|");

            if(!fns.isEmpty())
            {
            }
            
            notify_EOR=false;
            ConnUtil.DownloadWAV(pat, msg, null, this);
            
        } catch(Exception ex)
        {
            System.out.println("#Error(PrePlayerAudio):"+ex.getMessage());
        }
    }
    
    /**
     * Public entry with explicit numbers. No event is passed, so chooseFile stays true and the
     * user picks the WAV file.
     */
    public void uploadAudio(int pat, int msg)
    {
        System.out.printf("#uploadAudio(%d|%d)",pat,msg);
        UploadAudio(null,pat,msg);
    }
    
    /**
     * With an event, the target is the selected tree row, which must be a message (path count 3);
     * otherwise the bulk run is advanced. Without an event, pat and msg are used as given.
     * "FullUpload" builds the file path from the saved load folder and the message description
     * instead of asking the user.
     */
    private void UploadAudio(ActionEvent e, int pat, int msg)
    {
        int pat_num=0, msg_num=0;
        boolean chooseFile=true;
        String absolutePath=null;
        
        System.out.printf("#UploadAudio(%d|%d|ev_valid:%b)\n",pat,msg,e!=null);
        if(e!=null)
        {
            if(e.getActionCommand().equals("FullUpload"))
            {
                notify_EOT=false;
                chooseFile=false;
                System.out.println("#chooseFile:|"+chooseFile+"|");
            }

            TreePath path = tree.getSelectionPath();
            // A non-message row ends this step at once. callbackFullUpload advances only while
            // it_up is set, so a single upload on such a row does nothing.
            if(path.getPathCount()!=3)
            {
                System.out.println("#UploadAudio:no_message");
                callbackFullUpload(e.getActionCommand());
                return;
            }

            pat_num=getNumPATFromMsg(path);
            msg_num=getNumMsgFromMsg(path);
            
        } else
        {
            pat_num=pat;
            msg_num=msg;
        }
        
        try
        {
            String folder = Device.getLoadFolderDefault();
            
            // Se ejecuta desde el menú
            if(chooseFile)
            {
                JFileChooser jfc = new JFileChooser(folder);
                
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setFileFilter(new FileNameExtensionFilter("Archivos WAV","wav"));
                
                int retval = jfc.showOpenDialog(null);
                if (retval != JFileChooser.APPROVE_OPTION) return;

                absolutePath= jfc.getSelectedFile().getAbsolutePath();
                // Remembers the chosen file so the next chooser, and the automatic path below,
                // start from its folder.
                Device.saveLoadFolder(absolutePath);
            }
            
            // Se ejecuta en modo automático, lee el nombre del PATMessage, y sube desde el
            // directorio local de configuración.
            else
            {
                PATMessage pmsg=Device.PATGetAudioHeader(pat_num,msg_num);
                // Cuts the saved load folder at its last path separator, so the automatic upload
                // reads files named by the message description from that parent directory.
                folder = folder.substring(0, folder.lastIndexOf(java.io.File.separatorChar) + 1);
                
                // Example: a saved folder of /data/wav/a.wav is cut to /data/wav/, and a
                // description of m1.wav then gives /data/wav/m1.wav. With no separator, the cut
                // leaves an empty folder. An empty description leaves absolutePath null, and null
                // is passed to UploadWAV.
                if(!pmsg.descripcion.isEmpty()) absolutePath=folder+pmsg.descripcion;
                System.out.printf("#_autoPath(%d|%d):|%s|%s|\n",pat_num,msg_num,pmsg.descripcion,absolutePath);
            }
            
            System.out.println("#absolutePath:|"+absolutePath+"|");
            ConnUtil.UploadWAV(PATmode, parent, pat_num, msg_num, absolutePath, this);
            
            refrescarAlTerminar=true;
            
        } catch(Exception ex)
        {
            parent.setEnabled(true);
            parent.setVisible(true);
            MsgErr("Error(UploadAudio):|"+ex.getMessage()+"|");
        }
    }
    
    /**
     * Downloads one message without playing it. The file name is null, and failures are only
     * logged.
     */
    public void downloadAudio(int pat, int msg)
    {
        Device.playAfterDownload=false;
        String fileName=null;
        
        try
        { ConnUtil.DownloadWAV(pat, msg, fileName, this); }
        
        catch(Exception ex)
        { System.out.println("#Error(dA):"+ex.getMessage()); }
    }
    
    /**
     * The target is always the selected tree row. "FullDownload" sets notify_EOR to false so the
     * completion advances the bulk run instead of showing a dialog.
     */
    private void DownloadAudio(ActionEvent e)
    {
        if(e!=null)
        {
            System.out.println("#DA:ActionEvent:|"+e.getActionCommand()+"|");
            if(e.getActionCommand().equals("FullDownload"))
            {
                notify_EOR=false;
                System.out.println("#_next_step_");
            }
        }
        TreePath path = tree.getSelectionPath();
        // A non-message row is skipped by calling callbackFullDownload directly, which moves a
        // running bulk download to the next row.
        if(path.getPathCount()!=3)
        {
            System.out.println("#DownloadAudio:_no_message_:|"+e.getActionCommand()+"|");
            callbackFullDownload(e.getActionCommand());
            return;
        }

        try
        {
            Device.playAfterDownload=false;
            String fileName=null;
        
            ConnUtil.DownloadWAV(getNumPATFromMsg(path), getNumMsgFromMsg(path), fileName, this);
            
        } catch(Exception ex)
        {
            parent.setEnabled(true);
            parent.setVisible(true);
            MsgErr("Error(DownloadAudio):|"+ex.getMessage()+"|");
        }
    }
    
    /**
     * The menu works on message rows. A path count of 1 passes the first check, but the root sits
     * on row 0, which the second check rejects.
     */
    private void onTreeRightClick(int selRow, TreePath selPath, MouseEvent e)
    {
        abstract class myListener implements ActionListener { }
        
        int tree_pc=selPath.getPathCount();
        System.out.println("#on_tree_pc:|"+tree_pc+"|selRow:"+selRow+"|");
        
        if((tree_pc!=3) && (tree_pc!=1)) return;
        if(selRow==0) return;
        
        // Both helpers cast the last path component to MsgNode, which is why only message paths
        // reach this point.
        final int msg=getNumMsgFromMsg(selPath);
        final int pat=getNumPATFromMsg(selPath);
        
        // UploadAudio and DownloadAudio read the tree selection, so the clicked row is selected
        // before the menu can act.
        tree.setSelectionInterval(selRow, selRow);
        
        JPopupMenu popup=new JPopupMenu("contextual_menu");
        popup.setInvoker(this);
        popup.setLocation(e.getXOnScreen(), e.getYOnScreen());
        
        myListener listener = new myListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Clears both bulk flags so that the completion of a single transfer started from
                // this menu does not advance a bulk run.
                it_down=false;
                it_up=false;
                if (e.getActionCommand().equals("Cargar archivo de audio"))
                { UploadAudio(e,-1,-1); }
                else if (e.getActionCommand().equals("Descargar archivo de audio"))
                { DownloadAudio(e); }
               else if (e.getActionCommand().equals("Reproducir mensaje"))
                { PrePlayerAudio(e,pat,msg); }
            }
        };
        
        MsgNode m = (MsgNode)selPath.getLastPathComponent();

        // Pre-attendant numbers are zero-based internally and shown one-based: pat 0 gives "P1: ".
        String pn="P"+String.valueOf(pat+1)+": ";
        String h_context=pn+m.toString();
        
        boolean msg_enabled=false;

        try
        {
            PATMessage pmsg=Device.PATGetAudioHeader(pat,msg);
            msg_enabled = pmsg.valido;
            
        } catch(Exception ex)
        {
            System.out.println("#Error:"+ex.getMessage());
        }
        
        JMenuItem item;
        popup.add(item = new JMenuItem(h_context));
        popup.add(new JSeparator());

        // The upload item is only offered while editing. Download and play are always offered.
        if(modoEdicion)
        {
            popup.add(item = new JMenuItem("Cargar archivo de audio", createImageIcon("/images/arrow1up.png", "up")));
            item.setHorizontalTextPosition(JMenuItem.LEFT);
            msg_enabled=true;
            
            if (msg_enabled) item.addActionListener(listener);
            else item.setEnabled(false);
        }
        
        popup.add(item = new JMenuItem("Descargar archivo de audio", createImageIcon("/images/arrow1down.png", "down")));
        item.setHorizontalTextPosition(JMenuItem.LEFT);
        item.addActionListener(listener);
        
        popup.add(new JSeparator());
        popup.add(item = new JMenuItem("Reproducir mensaje", createImageIcon("/images/PLAY.GIF", "down")));
        item.setHorizontalTextPosition(JMenuItem.LEFT);
        item.addActionListener(listener);
        
        popup.setVisible(true);
    }
    
    /**
     * The new pane takes grid cell (1,0) with weightx 0.7, beside the tree's 0.3 in the
     * constructor. Its read-only state is set from modoEdicion, and updateUI makes it redraw.
     */
    private void refreshProps(JPropTable newProps)
    {
        GridBagConstraints c = new GridBagConstraints();

        if(props!=null)
            contentPane.remove(props);

        props=newProps;
        
        c.anchor = GridBagConstraints.PAGE_START;
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 0.7;
        c.weighty = 1.0;
        c.insets=new Insets(10, 5, 10, 5);
        c.gridheight = 1;
	c.fill = GridBagConstraints.BOTH; 

        contentPane.add(props, c);
        props.setReadOnly(!modoEdicion);
        props.updateUI();
    }
    
    /**
     * Casts without checking, so the caller must pass a path that ends in a MsgNode.
     */
    private int getNumPATFromMsg(TreePath selPath)
    {
        MsgNode m = (MsgNode)selPath.getLastPathComponent();
        return m.getPAT();
    }
    
    private int getNumMsgFromMsg(TreePath selPath)
    {
        MsgNode m = (MsgNode)selPath.getLastPathComponent();
        return m.getMsg();
    }
    
    /**
     * Dispatches on path depth. A device node (2) shows its configuration pane, and a message node
     * (3) shows its message pane and records the selection in Device.selectedPAT and
     * Device.selectedMSG. A null path is ignored.
     */
    private void onTreeLeftClick(TreePath selPath)
    {
        if(selPath==null) return;
        
        switch(selPath.getPathCount())
        {
            case 1:     //root_node
                break;
            case 2:     //Device_N
                int pat_num=((PANode)selPath.getLastPathComponent()).getPAT();   //Device_N
                refreshProps(new PAConfigPane(selPath.toString(),this,pat_num));
                break;
            case 3:     //PAT_N.Msg_NN
                int pat_num_=getNumPATFromMsg(selPath);
                int msg_num_=getNumMsgFromMsg(selPath);

                Device.selectedPAT=pat_num_;
                Device.selectedMSG=msg_num_;

                refreshProps(new PAMsgPane(selPath.toString(), this, this, pat_num_, msg_num_));
                break;
            default:
                System.out.println("Error(onTreeLeftClick)");
        }
    }
    
    /**
     * Expands rows 0 and 1, which are the root and the row just below it, on every call except the
     * first one since startup.
     */
    private void expandAll(JTree tree)
    {
        if(!bAllowExpand)
        { bAllowExpand=true; return; }
        
        for(int row=0; row<2; row++) tree.expandRow(row);
    }
    
    /**
     * Runs on each tree rebuild but registers only once, since the JTree is reused and only its
     * model is replaced.
     */
    private void registerTreeHandler()
    {
        if(treeHandlerRegistered) return;
        treeHandlerRegistered=true;
        class myListener implements TreeSelectionListener
        {
            public void valueChanged(TreeSelectionEvent e)
            { onTreeLeftClick(e.getPath()); }
        }

        MouseListener ml = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                int selRow = -1, i=0; 
                TreePath selPath = null;

                // Busca la fila bajo el cursor probando varias posiciones horizontales
                for(i=0; i<8; i++)
                {
                    // Probes eight x positions across the tree width, for example 0, 50, ..., 350
                    // for a 400-pixel tree. getRowForLocation returns -1 unless the point falls on
                    // a row, so a click beside a short row label still finds the row.
                    selRow = tree.getRowForLocation(tree.getWidth()* i/8, e.getY());
                    if(selRow>=0) break;
                }
                    
                if(selRow>=0) selPath = tree.getPathForRow(selRow);
                
                if(selRow != -1)
                {
                    // A single left click shows the row's pane, and a right click opens the
                    // context menu. A click that hits no row does nothing.
                    if (e.getButton() == MouseEvent.BUTTON1)
                    { if (e.getClickCount() == 1) onTreeLeftClick(selPath);
                    } else if (e.getButton() == MouseEvent.BUTTON3)
                    {
                        onTreeRightClick(selRow, selPath, e);
                    }
                }
            }
        };
        
        tree.addMouseListener(ml);
        tree.addTreeSelectionListener(new myListener());
    }
    
    /**
     * Creates a new root and model each time. The JTree is created only on the first call and
     * reused afterwards, so its scroll pane and listeners stay valid.
     */
    private void prepareTree()
    {
        rootNode = new DefaultMutableTreeNode("                         Preatendedores                         ");
        treeModel= new DefaultTreeModel(rootNode);
        
        if(tree==null) tree=new JTree(treeModel);
        else tree.setModel(treeModel);
        
        tree.setRowHeight(22);
        
        tree.setCellRenderer(new TreeRenderer(this));
        tree.setToolTipText("Configuración preatendedor");
        tree.setSelectionRow(1);
    }
    
    /**
     * Clearing the nodes means swapping in a new empty model.
     */
    private void removeNodos()
    { prepareTree(); }
    
    /**
     * Builds one device node per pre-attendant, or one in PATmode, each with primary messages
     * followed by secondary ones. Labels: primary j=0 is "Mensaje 01", secondary j=0 is "Mensaje
     * 10". A secondary message's index is j+PAT_NUM_MSG_PRI.
     */
    private void agregarNodos()
    {
        int num_pa=PATConfig.MAX_PA, i=0;
        boolean isAVIU28=mainClass.isAVIU28;        //Flag AVIU28
        if(PATmode) num_pa=1;

        nodosPA=new PANode[num_pa];
        nodosMsg=new MsgNode[num_pa][];

        for(i=0; i<num_pa; i++)
        {
            String nameNode="Preatendedor "+String.valueOf(i+1);
            if(PATmode)
                nameNode="Preatendedor "+String.valueOf(i+1)+"-"+String.valueOf(4);   //debe establecerse en el siguiente paquete
            if(isAVIU28){
                nameNode="Preatendedor "+String.valueOf(i+1);
                // On AVIU28 this sets Device.PAT_NUM_MSG_SEC to 0 before the rows are sized, so no
                // secondary messages are created there, and the zero stays in Device.
                Device.PAT_NUM_MSG_SEC=0;
            }
            
            PANode root = new PANode(nameNode);
            root.setPAT(i);
            
            // Sized from the Device counts read at this point, after any AVIU28 reset.
            nodosMsg[i]=new MsgNode[Device.PAT_NUM_MSG_PRI+Device.PAT_NUM_MSG_SEC];
            
            int j=0;
            for(j=0; j<Device.PAT_NUM_MSG_PRI; j++)
            {
                MsgNode child=new MsgNode("Mensaje 0"+(j+1));
                child.setMsg(i,j);

                root.add(child);

                nodosMsg[i][j]=child;
            }

            for(j=0; j<Device.PAT_NUM_MSG_SEC; j++)
            {
                MsgNode child=new MsgNode("Mensaje 1"+j);
                child.setMsg(i,j+Device.PAT_NUM_MSG_PRI);

                root.add(child);

                nodosMsg[i][j+Device.PAT_NUM_MSG_PRI]=child;
            }

            rootNode.add(root);

            nodosPA[i]=root;
        }
    }
    
    /**
     * Initialises Device and the shared tables, then lays out the toolbar at the top and a content
     * panel with the tree in column 0 and the property pane in column 1. The tree holds only the
     * root until the first GetConfig completion adds nodes.
     */
    public PAForm(Component parent, ConnPanel conn) throws Exception
    {
        connPanel=conn;
        
        this.parent=parent;

        Device.ProgressMonitor=new CustomProgressMonitor(parent,null,"Esperando..",0,100);
        Device.PATInit();
        Device.getProperties();

        // Inicializa la estructura de información de configuración y mensajes.
        int i=0;
        // Requires messages to have at least as many rows as pat_configs, each already allocated.
        // Each row is replaced by a fresh array of the same length and filled with new PATMessage
        // objects.
        for(i=0; i<pat_configs.length; i++)
        {
            pat_configs[i]=new PATConfig();
            
            messages[i]=new PATMessage[messages[i].length];
            
            for(int j=0; j<messages[i].length; j++) messages[i][j]=new PATMessage();
        }
        
        prepareTree();
        treeScroll = new JScrollPane(tree);
        
        props=new JPropTable("Mensaje 01");

        setLayout(new BorderLayout());
        
        GridBagLayout gbl = new GridBagLayout();
        contentPane = new JPanel(gbl);
        
        GridBagConstraints c = new GridBagConstraints();  
        
        // Set ToolBar
        add(createToolBar(), BorderLayout.NORTH);
        
        // Set Tree
        c.anchor = GridBagConstraints.PAGE_START;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 0.3;
        c.weighty = 1.0;
        c.insets=new Insets(10, 5, 10, 5);
        c.gridheight = 1;
	c.fill = GridBagConstraints.BOTH; 
        contentPane.add(treeScroll, c); 
        // props is non-null here, so refreshProps first removes it from contentPane. Removing a
        // component that is not yet a child has no effect.
        refreshProps(props);
        add(contentPane);

        contentPane.setBackground(new Color(240,240,240));
        props.setForeground(Color.white);
    }
    
    /**
     * Rebuilds the pane for the current selection. When nothing is selected, onTreeLeftClick
     * returns without changes.
     */
    void refreshPropView()
    {
        onTreeLeftClick(tree.getSelectionPath());
    }
    
    /**
     * Variant used by progressReady that passes the transfer's error code to the device web
     * interface dialog.
     */
    private void MsgErr(int web_code, String err)
    { DeviceWebInterface.showErrorDialog(web_code,err); }

    
    private void MsgErr(String err)
    { JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE); }

    
    private void MsgInfo(String info)
    { JOptionPane.showMessageDialog(null, info, "Información", JOptionPane.INFORMATION_MESSAGE); }

    
    /** Returns an ImageIcon, or null if the path was invalid. */
    protected ImageIcon createImageIcon(String path, String description)
    {
        URL imgURL = getClass().getResource(path);
        if (imgURL != null)
        {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }


    
    private void updateDataOnForm()
    {
    }
    
    //CALLBACK FUNCTIONS
    public void callbackFullDownload(String action)
    {
        System.out.println("#callbackFullDownload:|"+action+"|it_down:|"+it_down+"|");
        if(it_down && (action.equals("FullDownload") || action.equals("DownloadWAV")))
        { it_row++; processDown(); }
    }
    
    /**
     * Upload counterpart of callbackFullDownload, chaining through processUp and UploadAudio.
     */
    public void callbackFullUpload(String action)
    {
        System.out.println("#callbackFullUpload:|"+action+"|it_up:|"+it_up+"|");
        if(it_up && (action.equals("FullUpload") || action.equals("UploadWAV")))
        { it_row++; processUp(); }
    }
    
    /**
     * Sleeps the calling thread. An interruption is logged and ends the wait early.
     */
    public void delay(long ms)
    {
        try { Thread.sleep(ms); }
        catch(InterruptedException ex) { System.out.println("#Error(dalay):|"+ex.getMessage()+"|"); }
    }
    
    /**
     * Single completion point for every ConnUtil transfer. The action names the finished
     * operation, and error is non-null on failure. Once on the event dispatch thread it restores
     * the parent window, then handles success per action or, on error, either shows a dialog or
     * advances the running bulk process.
     */
    @Override
    public void progressReady(String description, String action, Exception error, int error_code)
    {
        if(!EventQueue.isDispatchThread())
        {
            // The transfers end on worker threads; the form is updated on the event dispatch thread.
            try { EventQueue.invokeAndWait(new Runnable() { public void run() { progressReady(description, action, error, error_code); } }); }
            catch(Exception ex) { System.out.println("#Error(progressReady):|"+ex.getMessage()+"|"); }
            return;
        }
        System.out.println("#process(progressReady):|"+description+"|action:|"+action+"|");
        
        // Runs for every completion, success or error, to undo the setEnabled(false) made before
        // each transfer.
        parent.setEnabled(true);
        parent.setVisible(true);
        parent.requestFocus();
        if(parent instanceof JFrame)
        { ((JFrame)parent).toFront(); }
        
        if(error==null)
        {
            if(action.equals("UploadWAV"))
            {
                // A single upload shows a dialog. In a bulk upload notify_EOT was false, so it is
                // reset and the next row is started.
                if(notify_EOT)
                {
                    refreshPropView();
                    MsgInfo("El proceso de carga ha finalizado.");
                } else
                {
                    notify_EOT=true;
                    callbackFullUpload(action);
                }
                
                refreshPropView();
            }
            
            if(action.equals("DownloadWAV"))
            {
                // In the quiet branch, which bulk downloads and playback requests take, notify_EOR
                // is reset. callbackFullDownload only advances when it_down is set.
                if(notify_EOR) 
                {
                    refreshPropView();
                    MsgInfo("El proceso de descarga ha finalizado.");
                    
                    
                } else
                {
                    notify_EOR=true;
                    callbackFullDownload(action);
                    if(Device.playAfterDownload)
                    {
                        System.out.println("#reproducir2");
                    }
                }
            }
            
            if(action.equals("GetConfig"))
            {
                // Sets the mode and the row bound before any rebuild, so agregarNodos and any bulk
                // download started below use the new values.
                PATmode=Device.preatMode;

                if(PATmode)
                { 
                    System.out.println("#PATmode:Normal");
                    lblModoPreat.setText("Normal");
                    it_row_max=14;
                    if(mainClass.isAVIU28)it_row_max=4;
                } else
                { 
                    System.out.println("#PATmode:MultiEmpresa");
                    lblModoPreat.setText("MultiEmpresa");
                    it_row_max=2*26+1;
                }

                System.out.println("#it_row_max:|"+String.valueOf(it_row_max)+"|");
                
                // The tree is rebuilt only on the first GetConfig after hasRefreshedOnce is
                // cleared. The JTree itself is kept, so registerTreeHandler adds its listeners to it
                // only once.
                if(!hasRefreshedOnce)
                {
                    System.out.println("#refreshOnce(getConfig)");
                    removeNodos();
                    agregarNodos();
                    expandAll(tree);
                    registerTreeHandler();
                }
                
                hasRefreshedOnce=true;
                refrescarAlTerminar=false;
                // The bulk download begins only after the tree has its new rows, so it never
                // selects rows of the model being replaced.
                if(descargarAlTerminar)
                { descargarAlTerminar=false; iterativeProcess("rcv"); }
            }
        }
        
        if(error!=null)
        {
            String error_desc="ActionError("+action+")\n";
            error_desc+=error.getMessage()+"\n";
            System.out.println("#Error(progressReady):" + error_desc);
            // A failed fetch cancels the pending download so that a later successful fetch does
            // not start it unexpectedly.
            if(action.equals("GetConfig")) descargarAlTerminar=false;
            
            // Outside a bulk run, the error is shown with its code. During one, the error is only
            // logged, and after 600 ms the run moves to the next row so one failing message does
            // not stop it.
            if(!it_down && !it_up) MsgErr(error_code,error_desc);
            else
            {
                delay(600);
                if(it_up) callbackFullUpload(action);
                if(it_down) callbackFullDownload(action);
            }
            
            return;
        }
        
        refrescarAlTerminar=false;
        if(refrescarAlTerminar)
        {
            DescargarConfig();
            refrescarAlTerminar=false;
        }
        
        // Redraws the property pane so it shows the state after the completed transfer.
        refreshPropView();
    }
    
    /**
     * Repaints the tree so the renderer picks up the change, then sends that pre-attendant's
     * configuration to the device. pat indexes pat_configs without a range check.
     */
    @Override
    public void PATChanged(int pat)
    {
        System.out.println("#PATChanged("+pat+")");

        tree.repaint();
        
        try
        { ConnUtil.UploadPATConfig(pat_configs[pat]); }
        catch (Exception e)
        { MsgErr("Error(PATChanged):"+e.getMessage()); }
    }

    /**
     * Builds a backup without testing the connection first, reading audio through
     * Device.PATGetAudioDataFromFile. Any failure is rethrown with a stage message, and the file
     * is written only at the end, so a failure writes nothing.
     */
    public void saveConfigData(CustomProgressMonitor pmon, String fname) throws Exception
    {
        pmon.setNote("Conectando...");
        pmon.setMillisToDecideToPopup(1);
        pmon.setMillisToPopup(1);
        int progress=0;
        pmon.setProgress(progress++);
        
        // Test Conn
        Thread.sleep(10);
        pmon.setProgress(progress++);
        
        PATBackup backup = new PATBackup();
        
        // Obtiene modo
        pmon.setNote("Obteniendo modo...");
        try
        {
            PATConfig pat1 = Device.PATGetConfig(0);
            // Configuration 0's enableIMR decides the mode stored in the backup. When it is true,
            // only one pre-attendant is saved.
            backup.PATmode=pat1.enableIMR;
        }
        catch(Exception ex)
        { throw new Exception("Error obteniendo modo PAT:"+ex.getMessage()); }
        
        // Obtiene contenidos
        int num_pats = PATConfig.MAX_PA;
        if(backup.PATmode) num_pats=1;
        
        pmon.setNote("Obteniendo configuraciones...");
        pmon.setProgress(progress+num_pats+2);
        backup.patConfigs=new PATConfig[num_pats];
        for(int i=0; i<num_pats; i++)
        {
            try
            {
                backup.patConfigs[i]=Device.PATGetConfig(i);
            }
            catch(Exception ex)
            { throw new Exception("Error obteniendo PA("+i+"):"+ex.getMessage()); }
        }
        
        int msgs_per_pat=Device.PAT_NUM_MSG_PRI+Device.PAT_NUM_MSG_SEC;
        
        // Messages are stored in a flat array at p*msgs_per_pat+m. With msgs_per_pat=4,
        // pre-attendant 1 and message 2 land at index 6.
        backup.patMessages=new PATMessage[num_pats*msgs_per_pat];
        
        pmon.setNote("Obteniendo mensajes...");
        // The monitor's maximum is the current progress plus one step per message plus 2. For
        // example, progress 2 and 8 messages give 12.
        pmon.setMaximum(progress+backup.patMessages.length+2);
        for(int p=0; p<num_pats; p++)
        {
            for(int m=0; m<msgs_per_pat; m++)
            {
                pmon.setProgress(progress++);
                
                try
                { backup.patMessages[p*msgs_per_pat+m] = Device.PATGetAudioHeader(p,m); }
                catch(Exception e)
                { throw new Exception("Error obteniendo aheader: "+e.getMessage()); }
                
                System.out.printf("#sCD(%d|%d):msg_valid:%b\n",p,m,backup.patMessages[p*msgs_per_pat+m].valido);
                
                // Audio is copied only for messages marked valid. Invalid ones are saved with null
                // audio, and the restore methods skip their audio.
                if(backup.patMessages[p*msgs_per_pat+m].valido)
                {
                    try
                    { backup.patMessages[p*msgs_per_pat+m].rawAudioData = Device.PATGetAudioDataFromFile(p,m); }
                    catch(Exception ex)
                    { throw new Exception("Error obteniendo audio: "+ex.getMessage()); }
                } else backup.patMessages[p*msgs_per_pat+m].rawAudioData = null;
            }
        }
        
        PATBackup.backupData(backup,fname);
    }
    
    /**
     * Same backup as saveConfigData, but it tests the connection first and reads audio with
     * Device.PATGetAudioData.
     */
    public void BackupData(CustomProgressMonitor pmon, String fname) throws Exception
    {
        pmon.setNote("Conectando...");
        pmon.setMillisToDecideToPopup(1);
        pmon.setMillisToPopup(1);
        int progress=0;
        pmon.setProgress(progress++);
        
        // Test Conn
        Thread.sleep(10);
        pmon.setProgress(progress++);
        if(!connPanel.tryConnect(false)) throw new Exception("Error conectando con el equipo.");
        
        PATBackup backup = new PATBackup();
        
        // Obtiene modo
        pmon.setNote("Obteniendo modo...");
        try
        {
            PATConfig pat1 = Device.PATGetConfig(0);
            backup.PATmode=pat1.enableIMR;
        }
        catch(Exception ex)
        { throw new Exception("Error obteniendo modo PAT:"+ex.getMessage()); }
        
        // Obtiene contenidos
        int num_pats = PATConfig.MAX_PA;
        if(backup.PATmode) num_pats=1;
        
        pmon.setNote("Obteniendo configuraciones...");
        pmon.setProgress(progress+num_pats+2);
        
        backup.patConfigs=new PATConfig[num_pats];
        for(int i=0; i<num_pats; i++)
        {
            try
            { backup.patConfigs[i]=Device.PATGetConfig(i); }
            catch(Exception e)
            { throw new Exception("Error obteniendo PA "+i); }
        }
        
        int msgs_per_pat=Device.PAT_NUM_MSG_PRI+Device.PAT_NUM_MSG_SEC;
        
        backup.patMessages=new PATMessage[num_pats*msgs_per_pat];
        
        pmon.setNote("Obteniendo mensajes...");
        pmon.setMaximum(progress+backup.patMessages.length+2);
        for(int p=0; p<num_pats; p++)
        {
            for(int m=0; m<msgs_per_pat; m++)
            {
                pmon.setProgress(progress++);
                
                try
                { backup.patMessages[p*msgs_per_pat+m] = Device.PATGetAudioHeader(p,m); }
                catch(Exception ex)
                { throw new Exception("Error obteniendo aheader: "+ex.getMessage()); }
                
                if(backup.patMessages[p*msgs_per_pat+m].valido)
                {
                    try
                    { backup.patMessages[p*msgs_per_pat+m].rawAudioData = Device.PATGetAudioData(p,m); }
                    catch(Exception e)
                    { throw new Exception("Error obteniendo audio: "+e.getMessage()); }
                } else backup.patMessages[p*msgs_per_pat+m].rawAudioData = null;
            }
        }
        
        PATBackup.backupData(backup,fname);
    }
    
    /**
     * Writes a backup file to the device in three steps: the mode (1 for single pre-attendant, 0
     * otherwise), each configuration, then each message. Audio goes through
     * PATSaveAudioDataAsFile. It ends with getPATconfig so the tree is rebuilt from the restored
     * device.
     */
    public void openConfigData(CustomProgressMonitor pmon, String fname) throws Exception
    {
        PATBackup backup = PATBackup.restoreData(fname);

        pmon.setNote("Procesando...");
        pmon.setMillisToDecideToPopup(1);
        pmon.setMillisToPopup(1);
        int progress=0;
        pmon.setProgress(progress++);
        
        Thread.sleep(10);
        pmon.setProgress(progress++);

        // Restaura modo previo
        pmon.setProgress(progress++);
        pmon.setNote("Estableciendo Modo...");
        try
        {
            if(backup.PATmode) Device.PATSetMode(1);
            else Device.PATSetMode(0);
        }
        catch(Exception ex)
        { throw new Exception("Error estableciendo modo de preatención: "+ex.getMessage());  }
        
        // Restaura preatendedores
        pmon.setProgress(progress++);
        pmon.setNote("Cargando preatendedores...");
        int numpreat=PATConfig.MAX_PA;
        if(backup.PATmode) numpreat=1;
        // A configuration failure shows a dialog and returns, skipping the messages and the final
        // refresh. A message failure below is thrown instead.
        for(int i=0; i<numpreat; i++)
        {
            try
            {
                Device.PATSaveConfig(backup.patConfigs[i]);
                System.out.println("#Cargando PAT("+i+") Enabled:|"+backup.patConfigs[i].PATenable+"|");
                pmon.setProgress(progress++);
            }
            catch(Exception ex)
            { MsgErr("Error cargando PAT("+i+"):"+ex.getMessage()); return; }
        }
        
        // Restaura mensajes
        pmon.setNote("Cargando mensajes...");
        pmon.setProgress(progress+numpreat*(Device.PAT_NUM_MSG_PRI+Device.PAT_NUM_MSG_SEC));
        for(int i=0; i<backup.patMessages.length; i++)
        {
            try
            {
                // Each message is written to the numPreat and numMsg stored inside it, not to its
                // position in the array.
                Device.PATSetAudioHeader(backup.patMessages[i].numPreat,backup.patMessages[i].numMsg,backup.patMessages[i]);
                
                if(backup.patMessages[i].valido)
                {
                    Device.PATSaveAudioDataAsFile(backup.patMessages[i].numPreat,backup.patMessages[i].numMsg,backup.patMessages[i].rawAudioData, backup.patMessages[i].descripcion);
                }
                pmon.setProgress(progress++);
            }
            catch(Exception ex)
            {
                String exc_str="Error cargando Mensaje("+i+"): "+ex.getMessage();
                throw new Exception(exc_str);
            }
        }
        
      getPATconfig();
    }
    
    /**
     * Device-side counterpart of openConfigData, writing headers and audio with PATSaveAudioHeader
     * and PATSaveAudioData. Any failure after the connection test shows a dialog and returns. It
     * does not fetch the configuration again at the end.
     */
    public void RestoreData(CustomProgressMonitor pmon, String fname) throws Exception
    {
        PATBackup backup = PATBackup.restoreData(fname);
        
        pmon.setNote("Conectando...");
        pmon.setMillisToDecideToPopup(1);
        pmon.setMillisToPopup(1);
        int progress=0;
        pmon.setProgress(progress++);
        
        Thread.sleep(10);
        
        // Test Conn
        pmon.setProgress(progress++);
        if(!connPanel.tryConnect(false)) throw new Exception("No se pudo conectar con el equipo");
        
        // Restaura modo previo
        pmon.setProgress(progress++);
        pmon.setNote("Estableciendo Modo...");
        try
        {
            if(backup.PATmode) Device.PATSetMode(1);
            else Device.PATSetMode(0);
        }
        catch(Exception e) 
        { throw new Exception("Error estableciendo modo preatención:"+e.getMessage()); }
        
        // Restaura preatendedores
        pmon.setProgress(progress++);
        pmon.setNote("Enviando preatendedores...");
        int numpreat=PATConfig.MAX_PA;
        if(backup.PATmode) numpreat=1;
        for(int i=0; i<numpreat; i++)
        {
            try
            {
                Device.PATSaveConfig(backup.patConfigs[i]);
                
                System.out.println("#Enviando PA "+i+" Enabled: "+ backup.patConfigs[i].PATenable);
                pmon.setProgress(progress++);
            }
            catch(Exception ex)
            {
                MsgErr("Error enviando PAT "+i);
                return;
            }
        }
        
        // Restaura mensajes
        pmon.setNote("Enviando mensajes...");
        pmon.setProgress(progress+numpreat*(Device.PAT_NUM_MSG_PRI+Device.PAT_NUM_MSG_SEC));
        for(int i=0; i<backup.patMessages.length;i++)
        {
            try
            {
                Device.PATSaveAudioHeader(backup.patMessages[i].numPreat,backup.patMessages[i].numMsg,backup.patMessages[i]);
                if(backup.patMessages[i].valido)
                { Device.PATSaveAudioData(backup.patMessages[i].numPreat,backup.patMessages[i].numMsg,backup.patMessages[i].rawAudioData, backup.patMessages[i].descripcion); }
                pmon.setProgress(progress++);
            }
            catch(Exception ex)
            {
                MsgErr("Error enviando Mensaje "+i);
                return;
            }
        }
    }
    
    /**
     * Stores the validity in the shared messages table first, because MsgChanged reads it from
     * there.
     */
    public void updateMsgStatus(int pat, int msg, boolean valid)
    {
        messages[pat][msg].valido=valid;
        MsgChanged(pat,msg);
    }
    
    @Override
    public void MsgChanged(int pat, int msg)
    {
        try
        {
            // pat and msg index the messages table directly and are not range-checked. A failure
            // is shown in a dialog.
            boolean enabled=messages[pat][msg].valido;
            System.out.printf("#MsgChanged:|pat:%d|msg:%d|valido:%b|\n",pat,msg,enabled);
            // Sends the message's validity to the device, then repaints the tree so the renderer
            // can show the new state.
            Device.PATUpdateMsgInfo(pat,msg,enabled);
            tree.repaint();
        }
        catch (Exception ex)
        {
            System.out.println("#Error(MsgChanged):|"+ex.getMessage()+"|");
            MsgErr("Error(MsgChanged):"+ex.getMessage());
        }
    }
}
