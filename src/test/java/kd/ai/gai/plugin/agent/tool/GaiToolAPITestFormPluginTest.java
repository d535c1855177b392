/*
 * Drives the API test dialog against the local pet API served by PetApi. Each test checks both
 * what the dialog sends to the client and the request the API recorded, read back through
 * api.last(). The int passed to PetApi.send picks an operation row; the requests recorded here
 * show 2 as POST, 4 as PUT /pets/{id} and 5 as DELETE. The tests cover how each content type
 * builds the body, the prompt shown when a declared body has no content type, a call that gets no
 * answer, three auth types, and sampling of nested arrays.
 */
package kd.ai.gai.plugin.agent.tool;

import static kd.ai.gai.plugin.agent.tool.PetApi.send;
import static kd.ai.gai.plugin.agent.tool.PetApi.serviceKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Client;

class GaiToolAPITestFormPluginTest {

    /**
     * The codeeditap editor holds the formatted result of the last test run, so assertions search
     * its text for errCode values.
     */
    private static String result(Client client) {
        return client.getCurrent().<kd.bos.form.control.CodeEdit>getControl("codeeditap").getText();
    }

    /** Sets an auth type that fetches a token: its fields (the prefix's) client_id c, client_secret and token_url. */
    private static void tokenAuth(Client client, String authType, String prefix, String secret, String tokenUrl) {
        client.run("set auth_selector " + authType);
        // The prefix is put before each field name, so "cosmic_" targets the access-token fields
        // and "" the OAuth ones.
        for (String field : new String[]{"client_id c", "client_secret " + secret, "token_url " + tokenUrl}) {
            client.run("set " + prefix + field);
        }
    }

    @Test
    void eachContentTypeSendsTheBodyTheFormBuiltWithTheToolsHeadersAndCommonParameters() throws Exception {
        try (PetApi api = new PetApi()) {
            Client client = api.newTool();
            // The header service key makes the pet API accept the call; the X-Tenant header and
            // the owner body parameter are set on the tool and are expected to reach the requests
            // below.
            serviceKey(client, "header", "X-Api-Key");
            client.run("op headerbtnadd");
            client.run("set header_key[0] X-Tenant");
            client.run("set header_value[0] t9");
            client.run("op bodyparamadd");
            client.run("set body_param_name[0] owner");
            client.run("set body_param_value[0] 张三");

            // Choosing JSON for the POST row builds its sample body before the request is sent.
            List<String> sent = send(client, 2, "set content_type_selector application/json");
            assertTrue(sent.get(0).contains("\\\"errCode\\\":\\\"0\\\""), sent.toString());
            JSONObject request = api.last();
            assertEquals("POST", request.getString("method"));
            assertEquals("t9", request.getString("tenant"));
            assertEquals("application/json; charset=UTF-8", request.getString("contentType"));
            // The schema sample fills strings with "", integers with 0 and arrays with one sample
            // item; the tool's owner parameter is appended after the schema's fields.
            assertEquals("{\"name\":\"\",\"id\":0,\"tags\":[\"\"],\"owner\":\"张三\"}", request.getString("body"));

            // Switching to XML rewrites the editor with the XML sample at once, without owner;
            // owner is added only when the request is sent, as the next assertion shows.
            assertTrue(client.run("set content_type_selector application/xml").contains("gai_tool_api_test setText request_body "
                    + "\"<?xml version=\\\"1.0\\\" encoding=\\\"utf-8\\\"?><pet><name></name><id>0</id><tags><tag></tag></tags></pet>\""));
            client.run("item toolbarap bartest");
            assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><pet><name></name><id>0</id><tags><tag></tag></tags><owner>张三</owner></pet>",
                    api.last().getString("body"));
            assertEquals("application/xml; charset=UTF-8", api.last().getString("contentType"));

            // The url-encoded body is built from the urlentryentity rows, so the first row's value
            // replaces the empty name; values are percent-encoded as UTF-8 and the empty tags
            // value stays empty.
            client.run("set content_type_selector application/x-www-form-urlencoded");
            client.run("set urlentryentity_value[0] 小白");
            client.run("item toolbarap bartest");
            assertEquals("name=%E5%B0%8F%E7%99%BD&id=0&tags=&owner=%E5%BC%A0%E4%B8%89", api.last().getString("body"));
            client.run("close");

            // The first path entry fills petId with 7 for the PUT row.
            send(client, 4, "set entryentity_value[0] 7", "set content_type_selector multipart/form-data", "set urlentryentity_value[0] 小白");
            request = api.last();
            assertEquals("PUT /pets/7", request.getString("method") + " " + request.getString("path"));
            // The boundary differs per request, so it is read from the Content-Type header before
            // the body is checked.
            String boundary = request.getString("contentType").replaceFirst("multipart/form-data; charset=UTF-8; boundary=", "");
            String body = request.getString("body");
            // Each part is a boundary line, a Content-Disposition header, a blank line and the
            // value, all separated by CRLF; the body ends with the boundary followed by two
            // dashes.
            assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n"), body);
            assertTrue(body.contains("\r\n\r\n小白\r\n--" + boundary + "\r\n"), body);
            assertTrue(body.endsWith("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"owner\"\r\n\r\n张三\r\n--" + boundary + "--\r\n"), body);
        }
    }

    @Test
    void aDeclaredBodyWaitsForItsContentTypeAndACallThatGetsNoAnswerFails() throws Exception {
        Client client;
        try (PetApi api = new PetApi()) {
            client = api.newTool();
            // Row 2 declares a body but no content type has been chosen, so send only shows a
            // prompt and no request reaches the API.
            List<String> sent = send(client, 2);
            assertEquals("[gai_tool_api_test showTipNotification \"请选择Content-Type。\"]", sent.toString());
            assertTrue(api.requests.isEmpty());
            client.run("close");
        }
        // The try block has already closed the PetApi, so this call gets no answer and the result
        // reports errCode -1.
        send(client, 1);
        assertTrue(result(client).contains("\"errCode\":\"-1\""), result(client));
        // Confirming the failed result marks row 1's test status red in the tool grid.
        assertTrue(client.run("click btnok").contains("gai_tool setCellStyle apientity [{\"fieldKey\":\"api_test_status\",\"foreColor\":\"red\",\"row\":1}]"));
    }

    @Test
    void aServiceKeyInTheQueryAndTokensFetchedForOAuthAndAccessTokensReachTheApi() throws Exception {
        try (PetApi api = new PetApi()) {
            Client client = api.newTool();
            // A query service key goes into the query string; the recorded query shows the key's
            // value is secret.
            serviceKey(client, "query", "api_key");
            send(client, 1);
            assertTrue(result(client).contains("\"errCode\":\"0\""), result(client));
            assertEquals("api_key=secret", api.last().getString("query"));
            client.run("close");

            // With secret x the token endpoint answers invalid_client, and the dialog wraps that
            // response in the token-failure message.
            tokenAuth(client, "oauth", "", "x", api.url("/token"));
            send(client, 3, "set entryentity_value[0] 5");
            assertTrue(result(client).contains("获取访问令牌失败：{\\\"error\\\":\\\"invalid_client\\\"}"), result(client));
            client.run("close");
            // Secret s is accepted, so the token is fetched and the call to /pets/5 succeeds.
            client.run("set client_secret s");
            send(client, 3, "set entryentity_value[0] 5");
            assertTrue(result(client).contains("\"errCode\":\"0\""), result(client));
            assertEquals("/pets/5", api.last().getString("path"));
            client.run("close");

            tokenAuth(client, "access_token", "cosmic_", "s", api.url("/token"));
            // Row 5 has two parameter rows: the first fills the recorded reason with old, the
            // second the path id with 5.
            send(client, 5, "set entryentity_value[0] old", "set entryentity_value[1] 5");
            assertTrue(result(client).contains("\"errCode\":\"0\""), result(client));
            assertEquals("DELETE /pets/5 old", api.last().getString("method") + " " + api.last().getString("path") + " " + api.last().getString("reason"));
        }
    }

    @Test
    void anArrayOfArraysGetsItsSampleAndABodyThatCannotBeBuiltStillOffersItsContentTypes() {
        // Template for a JSON request body whose object has a single property, cells, with its
        // schema inserted at %s.
        String body = "{\"content\":{\"application/json\":{\"schema\":{\"type\":\"object\",\"properties\":{\"cells\":%s}}}}}";
        // POST addGrid gets an array of integer arrays; PUT putGrid gets an array with no items
        // schema.
        String doc = "{\"openapi\":\"3.0.1\",\"paths\":{\"/grid\":{\"post\":{\"operationId\":\"addGrid\",\"requestBody\":"
                + String.format(body, "{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":{\"type\":\"integer\"}}}")
                + "},\"put\":{\"operationId\":\"putGrid\",\"requestBody\":" + String.format(body, "{\"type\":\"array\"}") + "}}}}";
        Client client = new Client();
        client.run("bill gai_tool");
        // toJSONString quotes the document so it travels as one argument of the set command.
        client.run("set swagger_edit " + JSON.toJSONString(doc));
        client.run("item apicontrolbar btn_swagger_parser");
        client.run("row apientity 0");
        client.run("item apicontrolbar btn_test_api");
        List<String> sent = client.run("set content_type_selector application/json");
        // The nested arrays produce [[0]], pretty-printed with tab indentation.
        assertTrue(sent.contains("gai_tool_api_test setText request_body \"{\\n\\t\\\"cells\\\":[\\n\\t\\t[\\n\\t\\t\\t0\\n\\t\\t]\\n\\t]\\n}\""), sent.toString());
        client.run("close");
        client.run("row apientity 1");
        // Even though putGrid's body cannot be sampled, its test dialog still offers
        // application/json.
        sent = client.run("item apicontrolbar btn_test_api");
        assertTrue(sent.contains("gai_tool_api_test setComboItems content_type_selector [{\"caption\":\"application/json\",\"value\":\"application/json\"}]"), sent.toString());
    }
}
