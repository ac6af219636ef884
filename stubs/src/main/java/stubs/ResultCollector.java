/*
 * Stand-in for the InsightCore SDK's upload server, which can't be had: HTTP on 127.0.0.1 that
 * takes each POSTed result file (its name in the X-File-Name header) and writes it to a folder.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubs.ResultCollector [-Dexec.args="PORT FOLDER"]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ResultCollector {

    private final HttpServer server;
    private final File folder;

    public ResultCollector(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestHeaders().getFirst("X-File-Name");
        if (!"POST".equals(exchange.getRequestMethod()) || name == null || name.contains("/") || name.startsWith(".")) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            Files.copy(exchange.getRequestBody(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            exchange.sendResponseHeaders(200, -1);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        ResultCollector collector = new ResultCollector(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                new File(args.length > 1 ? args[1] : "target/collected"));
        System.out.println("Result collector stand-in on http://127.0.0.1:" + collector.getPort() + "/upload");
    }
}
