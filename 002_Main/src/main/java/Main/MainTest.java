/*
 * Manual launcher: main opens only the configuration panel in a small frame and prints the message
 * of any exception. showAbout and showURLContent are separate helpers for showing the splash
 * window or a remote text page.
 */
package Main;

import Services.Splash;

import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class MainTest{

   	public static void main(String[] args) {
        try{
          showConfigPanel();
        }catch(Exception ex){
            System.out.println(ex.getMessage());
        }

    }

    public static void showAbout(){
        Splash splash = new Splash(false);
        splash.setAlwaysOnTop(true);
        splash.setLocationRelativeTo(null);
        splash.setVisible(true);
    }

    public static void showConfigPanel(){
          JFrame jf = new JFrame();
          // EXIT_ON_CLOSE ends the JVM when this frame is closed.
          jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
          ConfigPanel configPanel = new ConfigPanel(null);
          jf.add(configPanel);
          jf.pack();

          // Calling setSize after pack replaces the packed size with a fixed 400 by 140.
          jf.setSize(400, 140);
          jf.setVisible(true);
    }

    public static void showURLContent(String url_str){
        JTextPane tp = new JTextPane();
        JScrollPane js = new JScrollPane();
        js.getViewport().add(tp);

        JFrame jf = new JFrame();
        jf.getContentPane().add(js);
        jf.pack();

        jf.setSize(400, 500);
        jf.setVisible(true);
        try{
            URL url = new URL("http://www.support-portal.example/soporte/cnx/update/update.txt");            
            System.out.println("URL:"+url.toURI().toString());
            // setPage loads the document into the pane; any failure is only printed.
            tp.setPage(url);

        }catch(Exception ex){
            System.out.println(ex.getMessage());
        }
    }
}
