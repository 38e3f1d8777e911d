package com.fennolor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the speaker firmware server (tests only): a local HTTP server on 127.0.0.1 that
 * serves the releases published to it under /fwupdate/version_2/: per product p,
 * p/p_default.json (the latest release), p/p_VERSION.json, p/locale/LC/p_VERSION.html (release
 * notes) and p/p_VERSION.zif (the image). The app reaches it through the system property
 * sbxconsole.firmware.host, set to host().
 */
public class FirmwareServerStandIn {

    private static final String ROOT = "/fwupdate/version_2/";

    private static final class Release {
        String version, minVersion;
        int batteryLevel;
        byte[] image;
    }

    private final HttpServer server;
    /** product -> version -> release, in the order published. */
    private final Map<String, Map<String, Release>> products = new LinkedHashMap<>();
    /** Paths asked for, below /fwupdate/version_2/. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When not 0, every request is answered with this HTTP status (a server error). */
    public volatile int failWith = 0;

    public FirmwareServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(ROOT, this::serve);
        server.start();
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Publishes a release; the last one published is the product's default. */
    public synchronized void publish(String product, String version, String minVersion, int batteryLevel, byte[] image) {
        Release release = new Release();
        release.version = version;
        release.minVersion = minVersion;
        release.batteryLevel = batteryLevel;
        release.image = image;
        Map<String, Release> releases = products.computeIfAbsent(product, p -> new LinkedHashMap<>());
        releases.remove(version);
        releases.put(version, release);
    }

    private synchronized Release find(String product, String version) {
        Map<String, Release> releases = products.get(product);
        if ( releases == null || releases.isEmpty() ) {
            return null;
        }
        if ( version.equals("default") ) {
            return new ArrayList<>(releases.values()).get(releases.size() - 1);
        }
        return releases.get(version);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        requests.add(path);
        int status = 404;
        byte[] body = new byte[0];
        String[] parts = path.split("/");
        String product = parts[0];
        String file = parts[parts.length - 1];
        int dot = file.lastIndexOf('.');
        if ( failWith != 0 ) {
            status = failWith;
        } else if ( dot > product.length() && file.startsWith(product + "_") ) {
            Release release = find(product, file.substring(product.length() + 1, dot));
            String type = file.substring(dot + 1);
            if ( release != null && parts.length == 2 && type.equals("json") ) {
                status = 200;
                body = String.format("{\"ProductName\":\"%s\",\"Version\":\"%s\",\"MinVersion\":\"%s\",\"Filesize\":%d,\"BatteryLevel-NoDc\":%d}",
                        product, release.version, release.minVersion, release.image.length, release.batteryLevel)
                        .getBytes(StandardCharsets.UTF_8);
            } else if ( release != null && parts.length == 2 && type.equals("zif") ) {
                status = 200;
                body = release.image;
            } else if ( release != null && parts.length == 4 && parts[1].equals("locale") && type.equals("html") ) {
                status = 200;
                body = ("<html><body><h1>" + product + " " + release.version + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
