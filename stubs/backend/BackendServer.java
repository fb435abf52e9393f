/*
 * Stand-in for the SDK's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * takes the events the SDK posts to <base>/collect/event/ and answers each with the advert that
 * its adverts file gives for the event's "regionId:actionType", or 204 when there is none. A
 * request without the api token header is refused with 401.
 *
 * Alone: java -cp <class path> backend.BackendServer <port> <adverts.json>
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrolio.sdk.network.KATEndPoints;
import com.ralrolio.sdk.network.KATPostReqAsync;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {

    /** The base path holds the SDK's domain, so that KATEndPoints.baseURL accepts it. */
    public static final String BASE_PATH = "/api.geo-sdk.example/v2";

    /** Every event taken, as posted, with the token it came with under "token". */
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();

    private final JsonObject adverts;
    private final HttpServer server;

    public BackendServer(int port, String advertsFile) throws IOException {
        try (Reader reader = new FileReader(advertsFile, StandardCharsets.UTF_8)) {
            adverts = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE_PATH + KATEndPoints.COLLECT_EVENT_URL, this::collectEvent);
        server.start();
    }

    public String baseURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void collectEvent(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst(KATPostReqAsync.TOKEN_HEADER);
        if (!"POST".equals(exchange.getRequestMethod()) || token == null) {
            exchange.sendResponseHeaders(token == null ? 401 : 405, -1);
            exchange.close();
            return;
        }
        JsonObject event;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            event = JsonParser.parseReader(reader).getAsJsonObject();
        }
        event.addProperty("token", token);
        events.add(event);
        System.out.println("event token=" + token + " regionId=" + event.get("regionId")
                + " actionType=" + event.get("actionType") + " state=" + event.get("state"));

        JsonElement advert = adverts.get(event.get("regionId").getAsString() + ":" + event.get("actionType"));
        if (advert == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] body = new Gson().toJson(advert).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("backend at " + backend.baseURL());
    }
}
