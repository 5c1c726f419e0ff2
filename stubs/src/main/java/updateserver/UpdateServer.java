/*
 * Stand-in for the update server of the support site: a small HTTP server on 127.0.0.1 that serves
 * the files of one folder (the version file NexoMSG-version.txt and the update zip it names).
 * Arguments: [folder] [port], defaults the current folder and 8088. The program is pointed at it
 * with -Dapp.update.url=http://127.0.0.1:PORT/ (see app.App).
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        final File folder = new File(args.length > 0 ? args[0] : ".");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8088;

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                File f = new File(folder, ex.getRequestURI().getPath());
                System.out.println("#update_server:|" + ex.getRequestMethod() + " " + ex.getRequestURI() + "|");
                // solo archivos dentro de la carpeta servida
                if (!f.isFile() || !f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                byte[] data = Files.readAllBytes(f.toPath());
                ex.sendResponseHeaders(200, data.length);
                OutputStream os = ex.getResponseBody();
                os.write(data);
                os.close();
            }
        });
        server.start();
        System.out.println("#update_server:|http://127.0.0.1:" + port + "/ <- " + folder.getCanonicalPath() + "|");
    }
}
