package com.fennolor.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the cloud store (a plain stand-in, not the provider's service): a local HTTP server
 * on 127.0.0.1 answering the Drive v3 REST calls the app makes on the app-data folder, with the
 * files kept in memory. List: GET /drive/v3/files (spaces, q "name = '...'", newest first);
 * create: POST /upload/drive/v3/files?uploadType=multipart (metadata part, then media part);
 * update: PATCH (or POST with X-HTTP-Method-Override: PATCH) /upload/drive/v3/files/{id};
 * download: GET /download/drive/v3/files/{id}?alt=media (or without /download). A request
 * without a bearer token gets 401.
 */
public class CloudStore {

    public static class StoredFile {
        public final String id;
        public final String name;
        public final List<String> parents;
        public volatile String content;
        volatile long modified;

        StoredFile(String id, String name, List<String> parents) {
            this.id = id;
            this.name = name;
            this.parents = parents;
        }
    }

    private static final Pattern NAME = Pattern.compile("name\\s*=\\s*'([^']*)'");

    private final Gson gson = new Gson();
    /** The files by id. */
    public final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** Each request answered, as "METHOD path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private long clock;

    /** Starts the server; returns its root URL (http://127.0.0.1:port/). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A settings file in the app-data folder, as another phone's export leaves it. */
    public synchronized StoredFile put(String name, String content) {
        StoredFile file = new StoredFile("f" + (files.size() + 1), name, List.of("appDataFolder"));
        file.content = content;
        file.modified = ++clock;
        files.put(file.id, file);
        return file;
    }

    /** The newest file of that name, or null. */
    public synchronized StoredFile find(String name) {
        StoredFile newest = null;
        for (StoredFile file : files.values()) {
            if (file.name.equals(name) && (newest == null || file.modified > newest.modified)) {
                newest = file;
            }
        }
        return newest;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = readBody(exchange);
            requests.add(method + " " + path);

            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any bearer token with at least one character after the prefix passes here, whereas
            // Drive checks the token itself and answers 401 for an invalid or expired one.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                error(exchange, 401, "Login Required");
                return;
            }
            if (method.equals("GET") && path.equals("/drive/v3/files")) {
                list(exchange, query);
            } else if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
                Map<String, Object> metadata = new LinkedHashMap<>();
                String content = multipart(exchange, body, metadata);
                @SuppressWarnings("unchecked")
                List<String> parents = metadata.get("parents") == null ? List.of() : (List<String>) metadata.get("parents");
                StoredFile file = new StoredFile("f" + (files.size() + 1), (String) metadata.get("name"), parents);
                file.content = content;
                file.modified = ++clock;
                files.put(file.id, file);
                answerFile(exchange, file);
            } else if (method.equals("PATCH") && path.startsWith("/upload/drive/v3/files/")) {
                StoredFile file = files.get(path.substring("/upload/drive/v3/files/".length()));
                if (file == null) {
                    error(exchange, 404, "File not found");
                    return;
                }
                // The metadata part of an update is read and then dropped, so a new name or
                // parents never apply, whereas Drive applies them to the file.
                file.content = multipart(exchange, body, new LinkedHashMap<>());
                file.modified = ++clock;
                answerFile(exchange, file);
            } else if (method.equals("GET") && path.matches("(/download)?/drive/v3/files/[^/]+") && "media".equals(query.get("alt"))) {
                StoredFile file = files.get(path.substring(path.lastIndexOf('/') + 1));
                if (file == null) {
                    error(exchange, 404, "File not found");
                    return;
                }
                // Content always comes back as application/json, whatever was uploaded, where
                // Drive answers with the file's stored type.
                send(exchange, 200, "application/json", file.content.getBytes(StandardCharsets.UTF_8));
            } else {
                error(exchange, 404, "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        String space = query.get("spaces");
        Matcher name = NAME.matcher(query.getOrDefault("q", ""));
        List<StoredFile> found = new ArrayList<>();
        for (StoredFile file : files.values()) {
            // Only a name = '...' term in q filters the list here and any other term is ignored,
            // whereas Drive applies the whole query and rejects one it cannot parse.
            if ((space == null || file.parents.contains(space)) && (!name.find(0) || name.group(1).equals(file.name))) {
                found.add(file);
            }
        }
        // Files are always listed newest first and all at once, whatever orderBy or pageSize the
        // request gives, whereas Drive honours both.
        found.sort((a, b) -> Long.compare(b.modified, a.modified));
        StringBuilder json = new StringBuilder("{\"files\":[");
        for (int i = 0; i < found.size(); i++) {
            // Each listed file carries only its id, while Drive by default also returns kind, name
            // and mimeType.
            json.append(i > 0 ? "," : "").append("{\"id\":\"").append(found.get(i).id).append("\"}");
        }
        send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void answerFile(HttpExchange exchange, StoredFile file) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a multipart/related body: the metadata part into metadata; returns the media part. */
    @SuppressWarnings("unchecked")
    private String multipart(HttpExchange exchange, byte[] body, Map<String, Object> metadata) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8);
        if (type == null || !type.startsWith("multipart/")) {
            return text;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        List<String> parts = new ArrayList<>();
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0) {
                String content = part.substring(start + 4);
                parts.add(content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
            }
        }
        if (parts.size() > 1) {
            Map<String, Object> meta = gson.fromJson(parts.get(0), Map.class);
            if (meta != null) {
                metadata.putAll(meta);
            }
        }
        return parts.isEmpty() ? "" : parts.get(parts.size() - 1);
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        // The error body holds only code and message, whereas Drive's also lists its errors with
        // domain and reason.
        String json = "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}";
        send(exchange, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
