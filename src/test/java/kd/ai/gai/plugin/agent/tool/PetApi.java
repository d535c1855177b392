package kd.ai.gai.plugin.agent.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import host.Client;

/**
 * The API the tool tests call, on 127.0.0.1: /openapi.json is its OpenAPI 3 document (pets.json, its server this
 * one); POST /token gives the token t1 for the client c with secret s; any other request is kept and answered with
 * what it received, 200 when it carries the key secret (header X-Api-Key or query api_key) or the token, else 401.
 */
final class PetApi implements AutoCloseable {
    private final HttpServer server;
    final List<JSONObject> requests = new ArrayList<>();

    PetApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A client on a new OpenAPI tool whose document is imported from this API and parsed. */
    Client newTool() {
        Client client = new Client();
        client.run("bill gai_tool");
        client.run("set name 宠物工具");
        client.run("click import_url");
        client.run("set url " + url("/openapi.json"));
        client.run("click btnok");
        client.run("item apicontrolbar btn_swagger_parser");
        return client;
    }

    /** Opens the test form on a row of the tool's grid, runs the commands there and sends the request. */
    static List<String> send(Client client, int row, String... commands) {
        client.run("row apientity " + row);
        client.run("item apicontrolbar btn_test_api");
        for (String command : commands) {
            client.run(command);
        }
        return client.run("item toolbarap bartest");
    }

    /** Sets the tool's auth to the service key secret, in the header or query parameter of that name. */
    static void serviceKey(Client client, String location, String name) {
        client.run("set auth_selector service");
        client.run("set key_selector " + location);
        client.run("set param_name " + name);
        client.run("set param_value secret");
    }

    /** The last request the API got. */
    synchronized JSONObject last() {
        return requests.get(requests.size() - 1);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = read(exchange.getRequestBody());
        int status = 200;
        String reply;
        if (path.equals("/openapi.json")) {
            reply = read(PetApi.class.getResourceAsStream("/pets.json")).replace("${port}", String.valueOf(server.getAddress().getPort()));
        } else if (path.equals("/token")) {
            boolean known = body.contains("client_id=c") && body.contains("client_secret=s") || body.contains("\"client_id\":\"c\"");
            status = known ? 200 : 400;
            reply = known ? "{\"access_token\":\"t1\"}" : "{\"error\":\"invalid_client\"}";
        } else {
            JSONObject request = new JSONObject(true).fluentPut("method", exchange.getRequestMethod()).fluentPut("path", path)
                    .fluentPut("query", query).fluentPut("contentType", exchange.getRequestHeaders().getFirst("Content-Type"))
                    .fluentPut("reason", exchange.getRequestHeaders().getFirst("X-Reason"))
                    .fluentPut("tenant", exchange.getRequestHeaders().getFirst("X-Tenant")).fluentPut("body", body);
            synchronized (this) {
                requests.add(request);
            }
            boolean known = "secret".equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))
                    || query != null && query.contains("api_key=secret")
                    || "Bearer t1".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            status = known ? 200 : 401;
            reply = request.toJSONString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
