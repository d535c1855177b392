/*
 * Checks the copy button on the tool list. It asks for a selection, refuses more than one row,
 * refuses a preset tool, and otherwise opens a new tab holding a copy. The copy gets the next
 * coded number, keeps the source's name, type and config, and has its type locked. A copied action
 * tool is then saved, showing that its config is rebuilt on save.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Client;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

class GaiToolBillListPluginTest {

    @Test
    void onlyOneToolThatIsNotPresetIsCopied() {
        Client client = new Client();
        // App 200 is the one the action tool's config refers to.
        client.run("store bos_app {\"id\": 200, \"number\": \"gai\", \"name\": \"生成式AI\"}");
        // List rows follow the order stored here (0 preset, 1 action, 2 openapi), and the
        // selections below depend on that order.
        client.run("store gai_tool {\"id\": 300, \"number\": \"P1\", \"name\": \"预置查询\", \"tool_type\": \"preset\", \"ispreset\": true}");
        // new JSONObject(true) keeps insertion order, so the stored config text has a fixed key
        // order to compare against after saving.
        JSONObject action = new JSONObject(true).fluentPut("app", "200").fluentPut("appId", "gai").fluentPut("action", "weather")
                .fluentPut("serviceName", "bizapp.WeatherAction").fluentPut("inputParams", new Object[0]);
        client.run("store gai_tool " + new JSONObject().fluentPut("id", 301).fluentPut("number", "A1").fluentPut("name", "天气")
                .fluentPut("tool_type", "action").fluentPut("config_tag", action.toJSONString()));
        JSONObject openapi = new JSONObject().fluentPut("swaggerSchema", "{\"openapi\":\"3.0.1\",\"paths\":{}}");
        client.run("store gai_tool " + new JSONObject().fluentPut("id", 302).fluentPut("number", "O1").fluentPut("name", "宠物")
                .fluentPut("tool_type", "openapi").fluentPut("config_tag", openapi.toJSONString()));

        client.run("list gai_tool");
        assertTrue(client.run("item tbmain bar_copy").contains("bos_list showTipNotification \"请选择要执行的数据。\""));
        client.run("select billlistap 1,2");
        assertTrue(client.run("item tbmain bar_copy").contains("bos_list showTipNotification \"不支持批量复制，请重新选择数据。\""));
        client.run("select billlistap 0");
        assertTrue(client.run("item tbmain bar_copy").contains("bos_list showTipNotification \"预置工具不支持复制，请重新选择数据。\""));

        client.run("select billlistap 2");
        // Reads the number the code rule should assign, so the copy's number and the saved record
        // can be checked against it.
        String number = CodeRuleServiceHelper.readNumber("gai_tool", null, null);
        List<String> sent = client.run("item tbmain bar_copy");
        // The copy opens in a new tab flagged iscopy, with tool_type locked and the swagger text
        // reloaded into the editor.
        assertTrue(sent.contains("gai_tool showForm page2 MainNewTabPage {\"iscopy\":true}"), sent.toString());
        assertTrue(sent.contains("gai_tool setEnable tool_type false"), sent.toString());
        assertTrue(sent.contains("gai_tool setValue number \"" + number + "\""), sent.toString());
        assertEquals("宠物/openapi", client.getCurrent().getModel().getValue("name") + "/" + client.getCurrent().getModel().getValue("tool_type"));
        assertTrue(sent.contains("gai_tool setText swagger_edit \"{\\\"openapi\\\":\\\"3.0.1\\\",\\\"paths\\\":{}}\""), sent.toString());

        // a copied custom action keeps its type, and so saves as one
        client.run("focus page1");
        client.run("select billlistap 1");
        client.run("item tbmain bar_copy");
        client.run("item tbmain bar_save");
        // Only the action copy is saved, so the number read earlier finds it.
        DynamicObject copy = Store.find("gai_tool", new QFilter[]{new QFilter("number", "=", number)}).get(0);
        assertEquals("action", copy.getString("tool_type"));
        assertEquals("1", copy.getString("enable"));
        // Saving adds an empty outputParams list and writes the keys in a different order from the
        // stored source.
        assertEquals("{\"app\":\"200\",\"appId\":\"gai\",\"outputParams\":[],\"inputParams\":[],\"action\":\"weather\","
                + "\"serviceName\":\"bizapp.WeatherAction\"}", copy.getString("config_tag"));
    }
}
