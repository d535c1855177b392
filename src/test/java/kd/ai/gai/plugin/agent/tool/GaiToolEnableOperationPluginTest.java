/*
 * Checks when the enable operation accepts a tool. An OpenAPI tool needs at least one checked API,
 * and every checked API must have testStatus 1; unchecked APIs are ignored, and the action tool
 * here is enabled with an empty list. Each tool is stored directly, then enabled from its own
 * bill.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Client;
import host.Store;

class GaiToolEnableOperationPluginTest {

    private static void store(Client client, long id, String type, String apiList) {
        // Auth type is none; the apiList text becomes the JSON array the enable check reads.
        JSONObject config = new JSONObject().fluentPut("authtype", "none").fluentPut("apiList", JSONArray.parseArray(apiList));
        client.run("store gai_tool " + new JSONObject().fluentPut("id", id).fluentPut("number", "T" + id)
                .fluentPut("tool_type", type).fluentPut("config_tag", config.toJSONString()).toJSONString());
    }

    /**
     * Closes the bill after enabling so the next call opens a fresh one.
     */
    private static List<String> enable(Client client, long id) {
        client.run("bill gai_tool " + id);
        List<String> sent = client.run("item tbmain bar_enable");
        client.run("close");
        return sent;
    }

    @Test
    void onlyAToolWhoseCheckedApisAllPassedIsEnabled() {
        Client client = new Client();
        store(client, 401, "openapi", "[]");
        // 402 has only an unchecked API, 403 a checked one with an empty status, and 404 a failed
        // one that is unchecked.
        store(client, 402, "openapi", "[{\"operationId\":\"a\",\"enable\":0,\"testStatus\":\"1\"}]");
        store(client, 403, "openapi", "[{\"operationId\":\"a\",\"enable\":1,\"testStatus\":\"1\"},{\"operationId\":\"b\",\"enable\":1,\"testStatus\":\"\"}]");
        store(client, 404, "openapi", "[{\"operationId\":\"a\",\"enable\":1,\"testStatus\":\"1\"},{\"operationId\":\"b\",\"enable\":0,\"testStatus\":\"0\"}]");
        store(client, 405, "action", "[]");
        // 406 gets null instead of a list.
        store(client, 406, "openapi", null);

        String none = "gai_tool operationResult enable {\"success\":false,\"errors\":[\"API勾选的可用接口测试未通过，不能启用该工具。\"]}";
        assertTrue(enable(client, 401).contains(none));
        assertTrue(enable(client, 402).contains(none));
        List<String> sent = enable(client, 403);
        // When a checked API has not passed, the message names its operationId.
        assertTrue(sent.contains("gai_tool operationResult enable {\"success\":false,\"errors\":[\"API勾选的可用接口(b)测试未通过，不能启用该工具。\"]}"), sent.toString());
        assertTrue(enable(client, 404).contains("gai_tool operationResult enable {\"success\":true,\"errors\":[]}"));
        assertTrue(enable(client, 405).contains("gai_tool operationResult enable {\"success\":true,\"errors\":[]}"));
        // The bill for the tool with no list must still open without an error line.
        List<String> opened = client.run("bill gai_tool 406");
        assertTrue(opened.stream().noneMatch(line -> line.startsWith("error")), opened.toString());
        client.run("close");
        assertTrue(enable(client, 406).contains(none));

        // Only 404 and 405 end up enabled; every refused tool keeps enable 0.
        for (long id = 401; id <= 406; id++) {
            assertEquals(id == 404 || id == 405 ? "1" : "0", Store.load("gai_tool", id).getString("enable"), "tool " + id);
        }
    }
}
