/*
 * Stand-in for the store server, which can't be had here: serves the files under a folder over
 * HTTP on this machine, 404 for what it lacks. Its data (stubs/server/data) is the preload tree that
 * the app fetches and the banner files that tree names.
 *
 * Run from the project folder: java stubs/server/stubserver/StoreServer.java [port] [folder]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StoreServer {

    public static HttpServer start(int port, File folder) throws IOException {
        final File root = folder.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
                boolean found = file.isFile() && file.getPath().startsWith(root.getPath() + File.separator);
                byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes("UTF-8");
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                if (head) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                }
                exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                if (!head) {
                    out.write(body);
                }
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8613;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, folder);
        System.out.println("store server on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}
