/*
 * Turns numeric error codes and help topics into HTML and shows it in modal Swing dialogs whose
 * links open the desktop browser. getErrorText maps a code to a Spanish message, and textToHTML
 * wraps any text in a page with a support link that carries the code. showErrorDialog chains them:
 * it builds the message, logs it to standard output, shows it through showURLInfoDialog and, for a
 * fixed set of fatal codes, then ends the JVM with the code as exit status. The quick-help page
 * reads the static flag mainClass.isAVIU28 on every call, so it follows that flag's current value.
 */
package Main;

import java.awt.Desktop;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Holds only static members; the int constants are the codes that getErrorText and showErrorDialog
 * accept. They fall in separate ranges: 1 for a generic failure, 10 to 50 and 99 for console
 * errors, 123 and 138 for HTML-formatted variants, and 451 to 466 for application errors. Every
 * value must stay distinct, because getErrorText uses them as switch labels and a duplicate case
 * value stops compilation.
 */
public class DeviceWebInterface {
    //Parametros de error de JAVA
    public static final int ERROR_UNSPECIFIED = 1;

    //Codigos de error de la aplicacion
    public static final int ERROR_DATA_PROCESS = 451;
    public static final int ERROR_USB_CONNECTION = 452;
    public static final int ERROR_TCP_CONNECTION = 453;
    public static final int ERROR_NOT_CONNECTION = 454;
    public static final int ERROR_OPTION_UNAVAILABLE = 455;
    public static final int ERROR_INVALID_RANGE = 456;
    public static final int ERROR_CANNOT_BE_ZERO = 457;
    public static final int ERROR_CANNOT_GET_ITEM = 458;
    public static final int ERROR_CANNOT_GET_SELECTION = 459;

    //Codigos reservados para errores de la aplicacion
    public static final int ERROR_PAT_OPEN_CONFIG = 460;
    public static final int ERROR_PAT_SAVE_CONFIG = 461;
    public static final int ERROR_PAT_GET_CONFIG = 462;
    public static final int ERROR_PAT_SET_CONFIG = 463;
    public static final int ERROR_PAT_UPLOAD_DATA = 464;
    public static final int ERROR_PAT_DOWNLOAD_DATA = 465;
    public static final int ERROR_PAT_PLAY_FILE = 466;

    //Parametros de error de Consola Virtual
    public static final int ERROR_CANNOT_CREATE_SOCKET = 10;
    public static final int ERROR_CANNOT_GET_ITEM_HEIGHT = 11;
    public static final int ERROR_CANNOT_GET_TEXT = 12;
    public static final int ERROR_CANNOT_SET_TEXT = 13;
    public static final int ERROR_ITEM_NOT_ADDED = 14;
    public static final int ERROR_ITEM_NOT_REMOVED = 15;
    public static final int ERROR_HOST_UNKNOWN = 16;
    public static final int ERROR_SOCKET_SENDING = 17;
    public static final int ERROR_FILE_NOT_FOUND = 18;
    public static final int ERROR_PROPERTIES_NOT_FOUND = 19;
    public static final int ERROR_PARAMETERS_NOT_FOUND = 20;
    public static final int ERROR_PHONEBOOK_NOT_FOUND = 21;
    public static final int ERROR_RESOURCES_NOT_FOUND = 22;
    public static final int ERROR_MYNUMBER_NOT_FOUND = 23;
    public static final int ERROR_REMOTE_CONNECTION_ABORTED = 24;
    public static final int ERROR_REMOTE_CONNECTION_INVALID_URL = 25;
    public static final int ERROR_REMOTE_CONNECTION_READING = 26;
    public static final int ERROR_PREFERENCES_NOT_FOUND = 27;
    public static final int ERROR_PREFERENCES_WRITING = 28;
    public static final int ERROR_FAILED_LOAD_LIBRARY = 29;
    public static final int ERROR_CANNOT_SET_ENABLED = 30;
    public static final int ERROR_CANNOT_GET_ENABLED = 31;
    public static final int ERROR_NOT_IMPLEMENTED = 32;
    public static final int ERROR_FAILED_EXEC = 33;
    public static final int ERROR_NETWORK_NOT_FOUND = 34;
    public static final int ERROR_NETCARD_NOT_FOUND = 35;
    public static final int ERROR_LICENSE_NOT_FOUND = 36;
    public static final int ERROR_LICENSESERVER_NOT_FOUND = 37;
    public static final int ERROR_CANNOT_BIND_SOCKET = 38;
    public static final int ERROR_PBX_CONFIGURATION1  = 39;
    public static final int ERROR_PBX_CONFIGURATION2  = 40;
    public static final int ERROR_NETAUDIO_HARDEXCEPTION = 41;
    public static final int ERROR_NETWORK_SERVICES_UNAVAILABLE = 42;
    public static final int ERROR_PBX_CONFIGURATION3  = 43;
    public static final int ERROR_PBX_CONFIGURATION_UNKNOWN  = 44;
    public static final int ERROR_CONFIGURATION_NOT_ALLOWED = 45;
    public static final int ERROR_RESOURCE_NOT_FOUND = 50;
    public static final int ERROR_UNKNOWN = 99;

    //Parametros de error de Consola Virtual (especificos para HTML)
    public static final int EHTML_MYNUMBER_NOT_FOUND = 123;
    /**
     * This code and the one above are the HTML variants: each equals its plain code plus 100 (23
     * becomes 123, 38 becomes 138), and its text uses <br/> tags instead of newlines. Unlike 38,
     * code 138 is not in showErrorDialog's fatal list.
     */
    public static final int EHTML_CANNOT_BIND_SOCKET = 138;


    ///////////////////////////////////////////////////////////////////////////
    /// CONSTANTS
    ///////////////////////////////////////////////////////////////////////////
    public static class AppInfo{
        /**
         * Title of every dialog opened by showHLPInfo, showWEBInfo and showErrorDialog.
         */
        public static final String appName = "NexoMSG";

        public static final String appURL = "http://www.support-portal.example/soporte/msg/_index.htm";
        public static final String appURLtext = "Información on-line";
        /**
         * Each link constant puts one anchor, the URL with its label, between line breaks so it
         * can be spliced into HTML given to showURLInfoDialog, where a click opens the browser.
         */
        public static final String appURLlink = "<br/><a href='"+appURL+"'>"+appURLtext+"</a><br/>";
        public static final String appURLbody = "<html><body><font face='verdana' size='3'><br/><font face='Times New Roman' size='6' color='#000066'><b>"+appName+"</b></font><br/><br/>"+
                                                "Documentación del producto:"+
                                                appURLlink+"<br/>"+
                                                "<font face='tahoma' size='2'>(click sobre el link para conectarse o Aceptar para salir)</font><br/></font></body></html>";
        /**
         * Plain text broken with newline characters, not HTML markup.
         */
        public static final String appExitMessage = "Esta operación detiene\n"+
                                                    "la consola virtual.\n"+
                                                    "Desea continuar?";
        
        public static final String appNPStext = "Nexo Proxy Server";
        public static final String appNPS = "http://www.support-portal.example/soporte/nps";
        public static final String appNPSlink = "<br/><a href='"+appNPS+"'>"+appNPStext+"</a><br/>";

        public static final String appTSHtext = "Soporte on-line";
        /**
         * textToHTML adds a query carrying the error code to this address, so the support link in
         * each error dialog names its code.
         */
        public static final String appTSH = "http://www.support-portal.example/soporte/tsh/tsh01.htm";
        public static final String appTSHlink = "<br/><a href='"+appTSH+"'>"+appTSHtext+"</a><br/>";

        public static final String appJREtext = "Verificar la versión instalada";
        /**
         * Used by getHTMLSupportInfo for the Java runtime check link.
         */
        public static final String appJRE = "http://www.java.com/es/download/installed.jsp";
        public static final String appJRElink = "<br/><a href='"+appJRE+"'>"+appJREtext+"</a><br/>";
    }
    
    /**
     * Picks the device name and step list from the flag. When it is true the page lists 7 steps,
     * starting with a single USB step. When it is false it lists 9, adding the board connection
     * steps and the mode-change step. Either way the page ends with the documentation link and has
     * no body tag.
     */
    public static String getHLPSupportInfo(){
        // Read once into a local, so all three branch points below see the same value even if the
        // flag changes meanwhile.
        boolean isAVIU28 = mainClass.isAVIU28;
        String pbxName="";
        if (isAVIU28){
            pbxName="Nexo AVIU 2.8";
        }else{
            pbxName="Nexo CIO 144";
        }
        String html ="<html><font face='verdana' size='3'><font size='4' color='#000066'><b>Ayuda rápida - "+pbxName+"</b></font><br/><br/>";
        if (isAVIU28){
            html+= "- Conectar el cable USB al equipo y al puerto de la PC.<br/><br/>";
        }else{
            html+= "- La configuración de la placa PREAT debe hacerse estando conectada a la central.<br/><br/>";
            html+= "- Conectar el cable USB a la placa PREAT y al puerto de la PC<br/>";
            // &nbsp; indents the continuation line, since HTML collapses plain leading spaces.
            html+= "&nbsp; (debe parpadear el LED de la placa).<br/><br/>";
        }
        html+= "- Pulsar <b>Información PREAT</b> para obtener la identificación del preatendedor.<br/><br/>";
        html+= "- Pulsar <b>Sincronizar</b> para descargar los datos del PREAT en la PC.<br/><br/>";
        // The mode-change step appears only when the flag is false.
        if (!isAVIU28){
            html+= "- Seleccionar el modo de preatención, pulsando <b>Cambiar</b>, si esta habilitado.<br/><br/>";
        }
        html+= "- Copiar los archivos de mensajes bajo la carpeta <b>WAV</b> de esta aplicación<br/>";
        html+= "&nbsp; (el formato debe ser PCM, Frec. de muestreo = <font size='4' color='red'>8Khz</font>, Datos = <font size='4' color='red'>16 bits</font>).<br/><br/>";
        html+= "- Seleccionar un mensaje, desde el panel izquierdo y con el botón derecho del mouse<br/>";
        html+= "&nbsp; usar la opción <b>Cargar archivo de audio</b>, seleccionando un archivo de la carpeta WAV.<br/><br/>";
        html+= "- Repetir la operación anterior para cada mensaje requerido.<br/><br/>";
        html+= "- Realizar un backup, desde el menú <b>Acción</b> usando la opción <b>Guardar en archivo PAB</b>.<br/>";
        html += "<br/><br/>";
        html += "Para información más detallada consultar:";
        html += "<br/><a href='"+AppInfo.appURL+"'>"+AppInfo.appURLtext+"</a><br/><br/>";
        html+= "</font></html>";
        return html;
    }

    /**
     * Returns a fixed page with two links, documentation and the Java runtime check; unlike
     * getHLPSupportInfo it reads no flag.
     */
    public static String getHTMLSupportInfo(){
        String html = "<html><body><font face='verdana' size='3'><br/><font face='Times New Roman' size='6' color='#000066'><b>NexoMSG</b></font><br/>";
        html += "<br/>Instalación, configuración y operación: &nbsp;";
        html += "<br/><a href='" + AppInfo.appURL + "'>" + AppInfo.appURLtext + "</a><br/>";
        html += "<br/><br/>";
        html += "<br/>Plataforma Java (JRE):";
        html += "<br/><a href='" + AppInfo.appJRE + "'>" + AppInfo.appJREtext + "</a><br/><br/>";
        html += "<br/></font></body></html>";

        return html;
    }

    /**
     * PLAIN_MESSAGE shows no icon, while showWEBInfo uses the information icon; both calls block
     * until the user closes the dialog.
     */
    public static void showHLPInfo(){
        showURLInfoDialog(getHLPSupportInfo(),AppInfo.appName,JOptionPane.PLAIN_MESSAGE);
    }
    public static void showWEBInfo(){
        showURLInfoDialog(getHTMLSupportInfo(),AppInfo.appName,JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Inserts txt as-is, so any markup in it renders; showErrorDialog relies on this for its gray
     * detail block. It then appends a support link whose query carries the code: for code 452 the
     * link ends in ?#tsh_info=452. The result is a complete page ready for showURLInfoDialog.
     */
    public static String textToHTML(String txt,int code){
        String html = "<html><body><font face='verdana' size='3'><br/>";
        html += txt;
        html += "<br/><a href='" + AppInfo.appTSH + "?#tsh_info="+String.valueOf(code)+"'>" + AppInfo.appTSHtext + "</a><br/>";
        html += "<br/></font></body></html>";
        return html;
    }

    /**
     * Maps a code to its message through one switch. Most texts use newline characters as breaks,
     * which showErrorDialog turns into <br/>; the two HTML variants already carry <br/>. A few
     * console texts are in English.
     */
    public static String getErrorText(int code){
         String sDescription;

   	    switch (code){
   	        case ERROR_UNSPECIFIED: sDescription="Error no especificado";break;
   	        case ERROR_CANNOT_CREATE_SOCKET: sDescription="Imposible crear el socket.\nPuede existir otra instancia\nactiva de esta aplicación o\nestá desconectado de la red.";break;
                case ERROR_CANNOT_GET_ITEM_HEIGHT: sDescription="Cannot get item height";break;
                case ERROR_CANNOT_GET_TEXT: sDescription="Cannot get text";break;
                case ERROR_CANNOT_SET_TEXT: sDescription="Cannot set text";break;
                case ERROR_ITEM_NOT_ADDED: sDescription="Item not added";break;
                case ERROR_ITEM_NOT_REMOVED: sDescription="Item not removed";break;
                case ERROR_HOST_UNKNOWN: sDescription="Server IP no reconocido";break;
                case ERROR_SOCKET_SENDING: sDescription="Error de comunicación\nError socket transmitiendo datos";break;
                case ERROR_FILE_NOT_FOUND: sDescription="No se puede hallar el archivo especificado";break;
                case ERROR_PROPERTIES_NOT_FOUND: sDescription="No se puede hallar el archivo de configuración:\ninternos.props\n\n";break;
                case ERROR_PARAMETERS_NOT_FOUND: sDescription="No se puede hallar el archivo de parámetros.\nReconfigure sus opciones desde la solapa\n<Config> para esta actualización o ingrese\nal modo config desde el inicio.\n";break;
                case ERROR_PHONEBOOK_NOT_FOUND: sDescription="No se puede hallar el archivo de agenda";break;
                case ERROR_RESOURCES_NOT_FOUND: sDescription="No se puede hallar el archivo de recursos";break;
                case ERROR_MYNUMBER_NOT_FOUND: sDescription="El número o la configuración\ndel interno no es válida.";break;
                case ERROR_REMOTE_CONNECTION_ABORTED: sDescription="Imposible establecer la conexión a Internet";break;
                case ERROR_REMOTE_CONNECTION_INVALID_URL: sDescription="La dirección URL no es válida";break;
                case ERROR_REMOTE_CONNECTION_READING: sDescription="Falla la transferencia de datos a través de Internet";break;
                case ERROR_PREFERENCES_NOT_FOUND: sDescription="No se puede hallar el archivo de preferencias";break;
                case ERROR_PREFERENCES_WRITING: sDescription="No se puede escribir el archivo de preferencias";break;
                case ERROR_FAILED_LOAD_LIBRARY: sDescription="Imposible cargar biblioteca de funciones";break;
                case ERROR_NOT_IMPLEMENTED: sDescription="Funcionalidad no implementada en esta plataforma";break;
                case ERROR_FAILED_EXEC: sDescription="Falla la ejecución de un proceso (runnable)";break;
                case ERROR_NETWORK_NOT_FOUND: sDescription="Imposible acceder a la red de área local (LAN)";break;
                case ERROR_NETCARD_NOT_FOUND: sDescription="Imposible acceder a la placa de red\nNexo Ethernet & Publicity (NEP)\nó al servidor interfase de red\nNexo Proxy Server (NPS).\n\nVerificar las conexiones de red\ny la configuración del firewall:\ndebe estar habilitado el puerto 1919\n";break;
                case ERROR_LICENSE_NOT_FOUND: sDescription="No hay licencia disponible para esta terminal";break;
                case ERROR_LICENSESERVER_NOT_FOUND: sDescription="No hay servidor de licencias disponible";break;
                case ERROR_CANNOT_BIND_SOCKET:  sDescription="Se detectó otra instancia\nde esta aplicación: Nexo ConsolaVirtual\nu otro componente de software\nque utiliza el mismo socket.\n\nSi el NPS está activo en este equipo\nconfigure su dirección IP como estática,\ningresando en modo off-line.\n\nVerifique los procesos en ejecución\ndesde el Administrador de tareas\ndel sistema operativo.\n";break;
                case ERROR_PBX_CONFIGURATION1: sDescription="La central detectada: Tekna,\nno coincide con la central configurada.\nIngresar en modo config off-line\npara cambiar el sistema PBX.\n";break;
                case ERROR_PBX_CONFIGURATION2: sDescription="La central detectada: Selenia,\nno coincide con la central configurada.\nIngresar en modo config off-line\npara cambiar el sistema PBX.\n";break;
                case ERROR_NETAUDIO_HARDEXCEPTION: sDescription="Equipo de VoiceMail (hard exception):\n";break;
                case ERROR_NETWORK_SERVICES_UNAVAILABLE: sDescription="Imposible acceder a los servicios\nde red en este equipo.\nVerifique el dispositivo de red\ny las conexiones asociadas.";break;
                case ERROR_PBX_CONFIGURATION3: sDescription="La central detectada: Nexo412,\nno coincide con la central configurada.\nIngresar en modo config off-line\npara cambiar el sistema PBX.\n";break;
                case ERROR_PBX_CONFIGURATION_UNKNOWN: sDescription="La central detectada: desconocida,\nno coincide con la central configurada.\nIngresar en modo config off-line\npara cambiar el sistema PBX.\n";break;
                case ERROR_CONFIGURATION_NOT_ALLOWED: sDescription="Esta opción de configuración\nestá disponible sólo en línea.\n";break;
                case ERROR_RESOURCE_NOT_FOUND: sDescription="No se encuentra el recurso\ncorrespondiente al parámetro\nde configuración indicado.\n\nVerificar la versión del archivo\nde recursos instalado:\nconsole.properties (bundle).\n";break;
                // Already HTML, so the newline replacement in showErrorDialog leaves its <br/>
                // tags unchanged.
                case EHTML_MYNUMBER_NOT_FOUND: sDescription="El número o la configuración<br/>del interno no es válida.<br/><br/>";break;
                case EHTML_CANNOT_BIND_SOCKET: sDescription="Se detectó otra instancia<br/>de esta aplicación: Nexo ConsolaVirtual<br/>u otro componente de software<br/>que utiliza el mismo socket.<br/><br/>Si el NPS está activo en este equipo<br/>configure su dirección IP como estática,<br/>ingresando en modo off-line.<br/><br/>Verifique los procesos en ejecución<br/>desde el Administrador de tareas<br/>del sistema operativo.<br/>";break;
                case ERROR_DATA_PROCESS: sDescription="Error en el procesamiento de datos.\n"; break;
                case ERROR_USB_CONNECTION: sDescription="Imposible establecer comunicación USB con el equipo.\n" +
                        "Intente desconectar y conectar el cable USB nuevamente.\n"; break;
                case ERROR_TCP_CONNECTION: sDescription="Imposible establecer comunicación TCP con el equipo.\n"; break;
                case ERROR_NOT_CONNECTION: sDescription="Imposible establecer comunicación con el equipo.\n"; break;
                case ERROR_OPTION_UNAVAILABLE: sDescription="Esta opción no está disponible\nen el modo de operación seleccionado.\n"; break;
                case ERROR_INVALID_RANGE: sDescription="Index out of bounds"; break;
                case ERROR_CANNOT_BE_ZERO: sDescription="Argument cannot be zero"; break;
                case ERROR_CANNOT_GET_ITEM: sDescription="Cannot get item"; break;
                case ERROR_CANNOT_GET_SELECTION: sDescription="Cannot get selection"; break;
                case ERROR_PAT_OPEN_CONFIG: sDescription="Error durante la operación\nabrir archivo de configuración.\n\nEl contenido es incompatible\ncon esta versión del programa.\n"; break;
                case ERROR_PAT_SAVE_CONFIG: sDescription="Error durante la operación\nguardar archivo de configuración\n\nVerificar los permisos de escritura\npara el archivo y el usuario.\n"; break;
                case ERROR_PAT_GET_CONFIG: sDescription="Imposible obtener los parámetros de configuración.\n"; break;
                case ERROR_PAT_UPLOAD_DATA: sDescription="Error durante la operación:\ncargar archivo de audio.\n"; break;
                case ERROR_PAT_DOWNLOAD_DATA: sDescription="Error durante la operación:\ndescargar archivo de audio.\n"; break;
                case ERROR_PAT_PLAY_FILE: sDescription="Error durante la operación:\nreproducir archivo de audio.\n"; break;
                // Any code without a case, including 30, 31, 99 and 463 declared above, gets this
                // text; showErrorDialog still appends the numeric code.
                default:  sDescription = "Error no reconocido";
   	    }
   	  return sDescription;
   	}

   	/**
   	 * Shows the error dialog with no extra detail. For a fatal code such as 22, the JVM exits once
   	 * the dialog closes, so the caller never regains control.
   	 */
   	public static void msgErr(int code){
        	showErrorDialog(code,null);
   	}

        /**
         * Splits msg at every ':' and ',' and puts each piece on its own line, dropping the
         * delimiters; a run of delimiters yields no empty lines. For example, port:COM3,timeout
         * becomes port, COM3 and timeout, each followed by a newline, and an empty msg gives an
         * empty string.
         */
        public static String formatExplicitMsg(String msg){
            String fmsg="";
            String delimiters = ":,";
            StringTokenizer strTkn = new StringTokenizer(msg,delimiters);
            while (strTkn.hasMoreTokens()){
                fmsg += strTkn.nextToken()+"\n";
            }
            return fmsg;
        }

        /**
         * Order matters. The text is fully assembled (message, optional gray detail, then the
         * bracketed code), newlines become <br/>, the plain version is logged, and the fatal check
         * runs only after the modal dialog is dismissed, so the user sees the message before
         * System.exit.
         */
        public static void showErrorDialog(int code,String explicitMsg){
              String sDescription = getErrorText(code);
              // The detail goes through formatExplicitMsg, so a colon- or comma-separated message
              // shows one piece per line in gray.
              if(explicitMsg!=null)
                sDescription+="\n<font color='gray'>"+formatExplicitMsg(explicitMsg)+"</font>\n";

              // Example: code 38 with detail bind:5000 yields the base text, then a gray block
              // with bind and 5000 on separate lines, then [ErrorCode:38]. Every newline becomes
              // <br/> before display.
              sDescription+="\n[ErrorCode:"+String.valueOf(code)+"]";

              ///Modifico mensaje HTML-plain
              
              String shtmlDesc = sDescription.replace("\n", "<br/>");
                // Logs the text before newline conversion, framed as #error_code:|code| followed
                // by <text>, so console output keeps real line breaks.
                System.out.println("#error_code:|"+String.valueOf(code)+"|\n<"+sDescription+">");
            showURLInfoDialog(textToHTML(shtmlDesc, code), AppInfo.appName, JOptionPane.ERROR_MESSAGE);

              // Codes 22, 27, 35, 36, 37, 38 and 39 end the process with the code as exit status.
              // System.exit does not return, so the final log line is reached only for the other,
              // recoverable codes.
              switch (code){
                  //Errores irrecuperables (fatales)
                  case ERROR_RESOURCES_NOT_FOUND:
                  case ERROR_PREFERENCES_NOT_FOUND:
                  case ERROR_NETCARD_NOT_FOUND:
                  case ERROR_LICENSE_NOT_FOUND:
                  case ERROR_LICENSESERVER_NOT_FOUND:
                  case ERROR_CANNOT_BIND_SOCKET:
                  case ERROR_PBX_CONFIGURATION1:
                    System.out.println("#unrecoverable error");
                    System.exit(code);break;
                  //Errores recuperables
                  default: System.out.println("#recoverable error");break;
              }
              System.out.println("##error_control_1");
              
        }

  /**
   * Opens uri in the default browser when java.awt.Desktop is available and supports BROWSE.
   * Otherwise it does nothing, and a failure while browsing is only printed, so the caller gets no
   * signal either way.
   */
  public static void openWebpage(URI uri) {
      // Desktop.getDesktop throws on platforms without desktop support, so isDesktopSupported is
      // checked first.
      Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
      if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
          try {
              desktop.browse(uri);
          } catch (Exception e) {
              e.printStackTrace();
          }
      }
  }

  /**
   * Converts url and delegates; a URL that is not a valid URI is printed, and no browser opens.
   */
  public static void openWebpage(URL url) {
      try {
          openWebpage(url.toURI());
      } catch (URISyntaxException e) {
          e.printStackTrace();
      }
  }

    /**
     * The dialog shows on every platform; its links open a browser only where the desktop has one
     * (otherwise the click just logs the failure).
     */
    public static void showURLInfoDialog(String message,String title,int messageType) {
    // Used only to borrow the look-and-feel label background, so the read-only pane blends into
    // the dialog.
    JLabel label = new JLabel();

        // The text/html type makes the pane parse tags such as <br/>, <font> and <a> instead of
        // showing them literally.
        JEditorPane ep = new JEditorPane("text/html", message);
        ep.addHyperlinkListener(new HyperlinkListener() {

            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Acts only on a click (ACTIVATED), ignoring the ENTERED and EXITED events fired
                // as the pointer moves over a link.
                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    try {
                        // Any failure, in building the URI or in browsing, is caught, and only its
                        // message is printed.
                        URI uri = new URI(e.getURL().toString());
                        Desktop.getDesktop().browse(uri);
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }
                }
            }
        });
        // Must stay non-editable: Swing's HTML editor kit activates hyperlinks only when the pane
        // is not editable, so links would stop responding.
        ep.setEditable(false);
        ep.setBorder(null);
        ep.setBackground(label.getBackground());

            // A null parent centers the dialog on screen; the call is modal and returns only when
            // the user closes it.
            JOptionPane.showMessageDialog(null, ep, title, messageType);
    }
}
