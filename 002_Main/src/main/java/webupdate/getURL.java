/*
 * Copies the contents of a URL into a caller's stream one byte at a time and reports progress in
 * an optional label. It also prints the content type, size and last-modified date to standard
 * output. The method closes both streams when it finishes, even on error.
 */
package webupdate;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;

/**
 * Descarga simple de URL a un OutputStream, mostrando el progreso en un JLabel.
 */
class getURL {

    public static void getURL(String addr, OutputStream os, JLabel infoLabel) throws Exception {
        // A local helper that holds the byte counters and updates the label only when one was
        // given.
        class logC { // NOPMD
            int totalSize = 0;
            int loadedSize = 0;

            void showMsg(String s) {
                if (infoLabel != null) {
                    infoLabel.setText(s);
                }
            }

            void showProgress() {
                if (infoLabel != null && totalSize > 0) {
                    // The 100L forces long arithmetic, so 100 times a large byte count does not
                    // overflow an int. For example, 8192 of 16384 bytes shows 50%.
                    infoLabel.setText("Descarga: " + (100L * loadedSize / totalSize) + "% completado");
                }
            }
        }

        // para por procesos largos
        logC log = new logC();
        log.showMsg("Conectando...");

        // Cargar
        URL url = new URL(addr);
        URLConnection urlC = url.openConnection();
        InputStream is = url.openStream();

        System.out.println("#content_type:|" + urlC.getContentType() + "|");
        Date date = new Date(urlC.getLastModified());

        // obtiene el tamaño
        log.totalSize = urlC.getContentLength();
        System.out.println("#content_size:|" + urlC.getContentLength() + "|");

        // fecha de modificación
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        System.out.println("#content_date:|" + sdf.format(date) + "|");
        System.out.flush();

        // descarga
        int oneChar;
        try {
            while ((oneChar = is.read()) != -1) {
                os.write(oneChar);
                log.loadedSize++;
                // muestra el progreso
                if ((log.loadedSize % (1024 * 4)) == 0) {
                    log.showProgress();
                }
            }
        } finally {
            // The caller's output stream is closed here too, so it cannot be written to after this
            // method returns.
            is.close();
            os.close();
        }
    }
}
