/*
 * Stand-in for the backup server's HTTP API that hyperv-url-connections points at. The real
 * server commands Hyper-V hosts; this one only keeps the logins, listings and VMs of a JSON data
 * file (stubs/backup.json) and of the VMs it is asked to create, on 127.0.0.1.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackupServer {

    /** Each request served, as printed. */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final JsonObject data;
    /** Enhanced mode of each VM by id: "true", "false", or "booting" for a created VM. */
    private final Map<String, String> modes = new ConcurrentHashMap<>();
    private final AtomicInteger created = new AtomicInteger();
    private final HttpServer server;

    public BackupServer(int port, InputStream dataFile) throws IOException {
        data = Json.createReader(dataFile).readObject();
        for (String section : new String[] { "users", "tokens" })
            for (JsonValue login : data.getJsonObject(section).values())
                for (JsonObject entry : login.asJsonObject().getJsonArray("entries").getValuesAs(JsonObject.class))
                    if (entry.containsKey("id"))
                        modes.put(entry.getString("id"), String.valueOf(entry.getBoolean("enhancedmode", false)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The entries of the login that the Authorization header names, or null. */
    private JsonArray login(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.indexOf(' ') < 0)
            return null;
        String scheme = auth.substring(0, auth.indexOf(' '));
        String value = new String(Base64.getDecoder().decode(auth.substring(auth.indexOf(' ') + 1)), StandardCharsets.UTF_8);
        JsonObject login = null;
        if (scheme.equals("XVMToken")) {
            login = data.getJsonObject("tokens").getJsonObject(value);
        } else if (scheme.equals("Basic") && value.contains(":")) {
            login = data.getJsonObject("users").getJsonObject(value.substring(0, value.indexOf(':')));
            if (login != null && !login.getString("password").equals(value.substring(value.indexOf(':') + 1)))
                login = null;
        }
        return login == null ? null : login.getJsonArray("entries");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        JsonArray entries = login(exchange);
        byte[] body = new byte[0];
        int status = 200;
        if (entries == null) {
            status = 401;
        } else if (request.equals("GET /?guacamole")) {
            body = entries.toString().getBytes(StandardCharsets.UTF_8);
        } else if (request.equals("POST /CreateVirtualMachine")) {
            String image = exchange.getRequestHeaders().getFirst("X-Image");
            status = 404;
            for (JsonObject entry : entries.getValuesAs(JsonObject.class)) {
                if (image != null && image.equals(entry.getString("image", null))) {
                    String id = UUID.randomUUID().toString();
                    modes.put(id, "booting");
                    exchange.getResponseHeaders().set("X-GUID", id);
                    exchange.getResponseHeaders().set("X-Port", data.getString("createdPort"));
                    exchange.getResponseHeaders().set("X-Name", entry.getString("name") + " " + created.incrementAndGet());
                    exchange.getResponseHeaders().set("X-EnhancedMode", "false");
                    request += " " + image + " -> " + id;
                    status = 200;
                    break;
                }
            }
        } else if (request.equals("POST /?guacamole")) {
            String id = exchange.getRequestHeaders().getFirst("X-VMID");
            // A created VM has booted by its first keep-alive, and then runs in enhanced mode.
            String mode = id == null ? null : modes.computeIfPresent(id, (k, v) -> v.equals("booting") ? "true" : v);
            if (mode == null) {
                status = 404;
            } else {
                exchange.getResponseHeaders().set("X-EnhancedMode", mode);
                request += " keep-alive " + id + " X-EnhancedMode=" + mode;
            }
        } else {
            status = 404;
        }
        requests.add(request + " " + status);
        System.out.println("BackupServer: " + request + " " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new BackupServer(Integer.parseInt(args[0]), new FileInputStream(args[1]));
        System.out.println("BackupServer: listening on 127.0.0.1:" + args[0]);
    }
}
