// Stand-in for the evdaro config server, which the http config center talks to.
// Serves files laid out as <root>/<application>/<profile>/<configName>/<version>:
//   GET /version?application=..&configName=..&profile=..            the highest version number, 0 where there is none
//   GET /data?application=..&configName=..&profile=..&version=..     that version's text, empty where there is none
// Run: java -cp target/classes com.evdaro.config.server.StandInConfigServer <port> <root folder>
package com.evdaro.config.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class StandInConfigServer {

    private final HttpServer server;

    private final Path root;

    public StandInConfigServer(InetSocketAddress address, Path root) throws IOException {
        this.root = root;
        this.server = HttpServer.create(address, 0);
        server.createContext("/version", exchange -> answer(exchange, Long.toString(latestVersion(folder(query(exchange))))));
        server.createContext("/data", exchange -> {
            Map<String, String> query = query(exchange);
            Path file = folder(query).resolve(query.get("version"));
            answer(exchange, Files.isRegularFile(file) ? Files.readString(file) : "");
        });
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Path folder(Map<String, String> query) {
        return root.resolve(query.get("application")).resolve(query.get("profile")).resolve(query.get("configName"));
    }

    private static long latestVersion(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> file.getFileName().toString()).filter(name -> name.matches("\\d+"))
                    .mapToLong(Long::parseLong).max().orElse(0);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new StandInConfigServer(new InetSocketAddress(Integer.parseInt(args[0])), Paths.get(args[1])).start();
        System.out.println("config server stand-in listening on port " + port + ", serving " + Paths.get(args[1]).toAbsolutePath());
    }
}
