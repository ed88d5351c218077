// Stand-in for the app's backend servers (call-aux, video-conference and the uaa-dragon sign-in
// service), which cannot be had here. It answers the four calls the app makes, on 127.0.0.1, from
// the calls and conferences it was given through addCall/addConference or its /stub/ endpoints.
// The sign-in part is a plain stand-in: it issues flow ids and random tokens, and checks nothing
// but that a refresh carries a flow id it issued.
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final Pattern CONFERENCE_STATUS = Pattern.compile("/video-conference/api/v1/conference/([^/]+)/status");

    private final HttpServer server;
    private final Set<String> calls = ConcurrentHashMap.newKeySet();
    private final Set<String> conferences = ConcurrentHashMap.newKeySet();
    private final Set<String> flowIds = ConcurrentHashMap.newKeySet();
    private volatile boolean refuseSignIn = false;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the app's data.ini points at (network/base_url). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addCall(String callId) {
        calls.add(callId);
    }

    public void addConference(String conferenceId) {
        conferences.add(conferenceId);
    }

    /** While set, refresh answers 401, as a sign-in service that refuses the session. */
    public void refuseSignIn(boolean refuse) {
        refuseSignIn = refuse;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String method = exchange.getRequestMethod();
        Matcher conference = CONFERENCE_STATUS.matcher(path);
        if (method.equals("GET") && path.equals("/call-aux/api/v1/dlg-list")) {
            String callId = queryValue(query, "call_id");
            JsonArray dialog = new JsonArray();
            if (callId != null && calls.contains(callId)) {
                JsonObject children = new JsonObject();
                children.addProperty("callid", callId);
                JsonObject entry = new JsonObject();
                entry.add("children", children);
                dialog.add(entry);
            }
            JsonObject body = new JsonObject();
            body.add("dialog", dialog);
            send(exchange, 200, body);
        } else if (method.equals("GET") && conference.matches()) {
            if (conferences.contains(conference.group(1))) {
                JsonObject body = new JsonObject();
                body.addProperty("status", "active");
                send(exchange, 200, body);
            } else {
                send(exchange, 404, new JsonObject());
            }
        } else if (method.equals("POST") && path.equals("/uaa-dragon/api/v1/init-refresh")) {
            String flowId = UUID.randomUUID().toString();
            flowIds.add(flowId);
            JsonObject body = new JsonObject();
            body.addProperty("flowId", flowId);
            send(exchange, 200, body);
        } else if (method.equals("POST") && path.equals("/uaa-dragon/api/v1/refresh")) {
            String flowId = null;
            try {
                JsonObject request = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject();
                flowId = request.has("flowId") ? request.get("flowId").getAsString() : null;
            } catch (RuntimeException e) {
                // a malformed body carries no flow id
            }
            if (refuseSignIn) {
                send(exchange, 401, new JsonObject());
            } else if (flowId != null && flowIds.remove(flowId)) {
                JsonObject body = new JsonObject();
                body.addProperty("jwt", "jwt-" + UUID.randomUUID());
                body.addProperty("sessionToken", "session-" + UUID.randomUUID());
                send(exchange, 200, body);
            } else {
                send(exchange, 400, new JsonObject());
            }
        } else if (method.equals("POST") && path.startsWith("/stub/call/")) {
            addCall(path.substring("/stub/call/".length()));
            send(exchange, 200, new JsonObject());
        } else if (method.equals("POST") && path.startsWith("/stub/conference/")) {
            addConference(path.substring("/stub/conference/".length()));
            send(exchange, 200, new JsonObject());
        } else {
            send(exchange, 404, new JsonObject());
        }
    }

    private static String queryValue(String query, String key) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key)) {
                return kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in until stopped: java backendstub.BackendServer [port]. */
    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in at " + backend.baseUrl());
    }
}
