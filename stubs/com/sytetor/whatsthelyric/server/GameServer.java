// Stand-in for the game's own server (sale offers and DLC packs): serves the files of a folder on 127.0.0.1 with the JDK's HTTP server.
package com.sytetor.whatsthelyric.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The app asks for http://127.0.0.1:18080/sale.json (sale_amz.json on Amazon) and
 * http://127.0.0.1:18080/dlc/dlcNN.md5 and dlcNN.zip: put those files in the folder.
 * Run: java -cp &lt;classes&gt; com.sytetor.whatsthelyric.server.GameServer FOLDER [PORT]
 */
public class GameServer {
    private final HttpServer server;
    private final Path root;

    private GameServer(File folder, int port) throws IOException {
        root = folder.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves the folder's files on 127.0.0.1:port until stop(). */
    public static GameServer start(File folder, int port) throws IOException {
        return new GameServer(folder, port);
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type",
                    file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        start(new File(args[0]), port);
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + port + "/");
    }
}
