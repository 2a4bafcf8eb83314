// Stand-in for the SDK's config server, which can't be had here: answers a POST whose body is an
// app key with FOLDER/<app key>.json, and 404 for an unknown key. Run: java stubs/ConfigServer.java PORT FOLDER
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigServer {
    private final HttpServer server;

    public ConfigServer(int port, Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String appKey = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Path file = folder.resolve(appKey + ".json");
            boolean found = exchange.getRequestMethod().equals("POST") && appKey.matches("[\\w-]+")
                    && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new ConfigServer(Integer.parseInt(args[0]), Path.of(args[1])).url());
    }
}
