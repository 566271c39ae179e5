// Stands in for the vendor's HTTP servers (firmware.example and app.vendor.example, port 8800), which these
// machines cannot reach: serves the files under stubs/host/data/ (or -Dvendor.data=<folder>) on 127.0.0.1:8800,
// and computes /beibaoshi/index.php from data/beibaoshi/versions.json. The hosts file stubs/host/hosts points the
// app's hosts here.
package com.raltanex.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Serves HTTP on the loopback address, port 8800, from a data folder (the vendor.data property,
 * default stubs/host/data). A request for /beibaoshi/index.php gets those entries of
 * beibaoshi/versions.json whose hversion equals the query's hversion, or every entry when
 * show_all=1. Any other path gets the file at that path under the folder, or 404 when that path
 * leaves the folder or is not a file. start() reuses a server kept in the system properties, and
 * stop() removes it from there.
 */
public class VendorServerStandIn {

    public static final int PORT = 8800;

    // kept in the system properties so that every Robolectric sandbox of this JVM sees the one server
    private static final String KEY = "com.raltanex.host.VendorServerStandIn";

    private final HttpServer server;

    private VendorServerStandIn(HttpServer server) {
        this.server = server;
    }

    public static synchronized VendorServerStandIn start() throws IOException {
        Object running = System.getProperties().get(KEY);
        if (running instanceof HttpServer) {
            return new VendorServerStandIn((HttpServer) running);
        }
        final File root = new File(System.getProperty("vendor.data", "stubs/host/data")).getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            try {
                serve(root, exchange);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vendor-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.getProperties().put(KEY, server);
        return new VendorServerStandIn(server);
    }

    public synchronized void stop() {
        System.getProperties().remove(KEY);
        server.stop(0);
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/beibaoshi/index.php")) {
            String body = versions(new File(root, "beibaoshi/versions.json"), exchange.getRequestURI().getQuery());
            send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".html") || name.endsWith(".php") ? "text/html; charset=utf-8"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    // the versions for hardware `hversion`, every version with show_all=1
    private static String versions(File data, String query) throws IOException {
        String hversion = null;
        boolean all = false;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (name.equals("hversion")) {
                hversion = value;
            } else if (name.equals("show_all")) {
                all = value.equals("1");
            }
        }
        JsonArray list = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        JsonArray answer = new JsonArray();
        for (JsonElement e : list) {
            if (all || e.getAsJsonObject().get("hversion").getAsString().equals(hversion)) {
                answer.add(e);
            }
        }
        return answer.toString();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
