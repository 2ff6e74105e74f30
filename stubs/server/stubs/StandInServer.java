/*
 * Stand-in for the two servers that the app calls, not the real ones: the game's resource
 * server and the launcher's logo-switch server. It listens on 127.0.0.1 only.
 *
 *   /resources/...  the master resource pack that GameInstaller.checkMasterFile reads: the files
 *                   of the given folder, in the given order, concatenated and deflated with zlib;
 *                   404 when one of them is missing.
 *   /splash?...     {"data":{"show_startup":N}} with N from showStartup.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

public class StandInServer {
    private final HttpServer server;
    private final File resourceFolder;
    private final String[] resourceFiles;
    public volatile int showStartup;

    public StandInServer(File resourceFolder, String[] resourceFiles, int showStartup) throws IOException {
        this.resourceFolder = resourceFolder;
        this.resourceFiles = resourceFiles;
        this.showStartup = showStartup;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/resources", this::servePack);
        server.createContext("/splash", this::serveSwitch);
        server.start();
    }

    /** Base address, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void servePack(HttpExchange exchange) throws IOException {
        for (String name : resourceFiles) {
            if (!new File(resourceFolder, name).isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = new DeflaterOutputStream(exchange.getResponseBody())) {
            for (String name : resourceFiles) {
                Files.copy(new File(resourceFolder, name).toPath(), out);
            }
        } catch (IOException e) {
            // the client stopped reading
        }
        exchange.close();
    }

    private void serveSwitch(HttpExchange exchange) throws IOException {
        byte[] body = ("{\"data\":{\"show_startup\":" + showStartup + "}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
