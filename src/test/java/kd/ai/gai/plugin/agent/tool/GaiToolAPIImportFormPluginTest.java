/*
 * Exercises the dialog that imports an API document from a URL, driving it with host.Client
 * commands and checking the lines the client reports as sent. The first test serves a fixed
 * OpenAPI body from a local HttpServer. It first shows that a loopback URL is refused while the
 * internal-hosts property lists only localhost, then that the same click fetches the body, returns
 * it to the parent and closes. The other tests cover an empty URL, a port with nothing listening,
 * and cancel followed by reopening from the tool bill.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import host.Client;

class GaiToolAPIImportFormPluginTest {

    @Test
    void okReturnsThePageTextAndClosesAndAnInternalHostNotInTheSettingIsRefused() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts hits on the document path, so the test can prove that the refused click never
        // reached the server.
        AtomicInteger requests = new AtomicInteger();
        server.createContext("/swagger.json", exchange -> {
            requests.incrementAndGet();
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
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/swagger.json";
            client.run("set url " + url);
            String hosts = System.getProperty("tool.import.internal.hosts");
            System.setProperty("tool.import.internal.hosts", "localhost");
            try {
                assertEquals(Collections.singletonList("gai_tool_api_import showErrorNotification \"不允许从内网地址导入：" + url + "\""),
                        client.run("click btnok"));
            } finally {
                System.setProperty("tool.import.internal.hosts", hosts);
            }
            // Zero hits shows the refusal happens before any connection is made.
            assertEquals(0, requests.get());
            // Under the restored property the same URL is fetched, its body is passed back to the
            // parent as a quoted string, and the dialog closes.
            List<String> sent = client.run("click btnok");
            assertTrue(sent.contains("gai_tool_api_import returnDataToParent \"{\\\"openapi\\\":\\\"3.0.1\\\"}\""), sent.toString());
            assertTrue(sent.contains("gai_tool_api_import close"), sent.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void emptyUrlDoesNothingAndAnUnreachableOneIsReportedWithTheDialogOpen() throws Exception {
        Client client = new Client();
        client.run("open gai_tool_api_import");
        // With no URL set, OK sends nothing and the dialog stays open.
        assertTrue(client.run("click btnok").isEmpty());
        assertTrue(client.getCurrent().isOpen());

        int port;
        // Binding a socket and closing it at once yields a loopback port with no listener, so the
        // fetch fails.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        client.run("set url http://127.0.0.1:" + port + "/none");
        List<String> sent = client.run("click btnok");
        // Exactly one line is sent, the fetch-failure error, and the dialog stays open.
        assertTrue(sent.size() == 1 && sent.get(0).startsWith("gai_tool_api_import showErrorNotification \"获取接口文档失败："), sent.toString());
        assertTrue(client.getCurrent().isOpen());
    }

    @Test
    void cancelClosesReturningNothingAndTheToolOpensTheDialogAgain() {
        Client client = new Client();
        client.run("bill gai_tool");
        client.run("click import_url");
        client.run("set url http://api.example.com/openapi.json");
        // Cancel returns no data; its only sent line is the close.
        assertEquals(Collections.singletonList("gai_tool_api_import close"), client.run("click btncancel"));
        // A second import click must show the dialog again after the cancel.
        List<String> sent = client.run("click import_url");
        assertTrue(sent.stream().anyMatch(line -> line.startsWith("gai_tool_api_import showForm")), sent.toString());
    }
}
