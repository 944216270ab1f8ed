// Stand-in for the SaaS gateway server that the app calls (not to be had here): a small HTTP
// server on 127.0.0.1 with the five endpoints of the app, checking X-API-Key, and an operator
// side (/admin/...) that fills the outbox, sets remote logging and reads back what it received:
// the log batches as they came, the heartbeats' SIM lists, the confirmations and received SMS.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StubGatewayServer {
    private final String apiKey;
    private final HttpServer server;
    private final List<JSONObject> outbox = new ArrayList<>();
    private final JSONArray heartbeats = new JSONArray();
    private final JSONArray confirmations = new JSONArray();
    private final JSONArray received = new JSONArray();
    private final JSONArray logs = new JSONArray();
    private final JSONObject settings = new JSONObject();
    private int polls;
    private int nextId = 1;

    public StubGatewayServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The operator's view of what the server holds, as GET /admin/state answers it. */
    public synchronized JSONObject state() throws Exception {
        return new JSONObject().put("outbox", new JSONArray(outbox)).put("polls", polls)
                .put("heartbeats", new JSONArray(heartbeats.toString()))
                .put("confirmations", new JSONArray(confirmations.toString()))
                .put("received", new JSONArray(received.toString()))
                .put("logs", new JSONArray(logs.toString())).put("settings", new JSONObject(settings.toString()));
    }

    /** Queues an SMS for the device, as POST /admin/outbox does; answers it with its new id. */
    public synchronized JSONObject queueSms(JSONObject request) throws Exception {
        JSONObject sms = new JSONObject().put("id", nextId++)
                .put("recipient", request.getString("recipient")).put("message", request.getString("message"));
        if (request.has("sim_slot")) {
            sms.put("sim_slot", request.getInt("sim_slot"));
        }
        outbox.add(sms);
        return sms;
    }

    /** Sets the remote logging that heartbeat replies carry, as POST /admin/settings does. */
    public synchronized JSONObject updateSettings(JSONObject request) throws Exception {
        for (String key : new String[]{"log_remote_enabled", "log_remote_level"}) {
            if (request.has(key)) {
                settings.put(key, request.get(key));
            }
        }
        return new JSONObject(settings.toString());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        int code = 200;
        JSONObject reply = new JSONObject();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            if (route.startsWith("POST /api/") || route.startsWith("GET /api/")) {
                if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
                    send(exchange, 401, reply.put("error", "invalid API key"));
                    return;
                }
                reply.put("success", true);
            }
            switch (route) {
                case "POST /api/v1/device/heartbeat":
                    heartbeats.put(body.getJSONArray("phone_numbers"));
                    for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        reply.put(key, settings.get(key));
                    }
                    break;
                case "GET /api/v1/sms/pending":
                    polls++;
                    reply.put("sms", new JSONArray(outbox));
                    outbox.clear();
                    break;
                case "POST /api/v1/sms/sent":
                    confirmations.put(body);
                    break;
                case "POST /api/v1/sms/received":
                    if (body.optString("sender").isBlank() || body.optString("message").isEmpty()) {
                        code = 422;
                    } else {
                        received.put(body);
                    }
                    break;
                case "POST /api/v1/device/logs":
                    reply.put("accepted", body.getJSONArray("logs").length());
                    logs.put(body);
                    break;
                case "POST /admin/outbox":
                    reply = queueSms(body);
                    break;
                case "POST /admin/settings":
                    reply = updateSettings(body);
                    break;
                case "GET /admin/state":
                    reply = state();
                    break;
                default:
                    code = 404;
                    reply.put("error", "no such endpoint");
            }
        } catch (Exception e) {
            code = 400;
            reply = new JSONObject();
        }
        send(exchange, code, reply);
    }

    private static void send(HttpExchange exchange, int code, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server by itself: arguments port (default 8080) and API key (default "dev-key"). */
    public static void main(String[] args) throws IOException {
        StubGatewayServer server = new StubGatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "dev-key");
        System.out.println("Stub gateway server at " + server.baseUrl() + " with API key " + server.apiKey);
    }
}
