package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import host.Client;

class GaiToolAPIImportFormPluginTest {

    @Test
    void okReturnsThePageTextAndCloses() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/swagger.json", exchange -> {
            byte[] body = "{\"openapi\":\"3.0.1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Client client = new Client();
            client.run("open gai_tool_api_import");
            client.run("set url http://127.0.0.1:" + server.getAddress().getPort() + "/swagger.json");
            List<String> sent = client.run("click btnok");
            assertTrue(sent.contains("gai_tool_api_import returnDataToParent \"{\\\"openapi\\\":\\\"3.0.1\\\"}\""), sent.toString());
            assertTrue(sent.contains("gai_tool_api_import close"), sent.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void emptyUrlDoesNothingAndAnUnreachableOneReturnsNothing() throws Exception {
        Client client = new Client();
        client.run("open gai_tool_api_import");
        assertTrue(client.run("click btnok").isEmpty());
        assertTrue(client.getCurrent().isOpen());

        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        client.run("set url http://127.0.0.1:" + port + "/none");
        List<String> sent = client.run("click btnok");
        assertTrue(sent.contains("gai_tool_api_import returnDataToParent \"\""), sent.toString());
        assertFalse(client.getCurrent() != null && client.getCurrent().isOpen());
    }

    @Test
    void cancelClosesReturningNothingAndTheToolOpensTheDialogAgain() {
        Client client = new Client();
        client.run("bill gai_tool");
        client.run("click import_url");
        client.run("set url http://api.example.com/openapi.json");
        assertEquals(Collections.singletonList("gai_tool_api_import close"), client.run("click btncancel"));
        List<String> sent = client.run("click import_url");
        assertTrue(sent.stream().anyMatch(line -> line.startsWith("gai_tool_api_import showForm")), sent.toString());
    }
}
