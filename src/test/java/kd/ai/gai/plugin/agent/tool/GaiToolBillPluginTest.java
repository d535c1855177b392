/*
 * Covers the tool bill: defaults and panel visibility by tool type and auth type, loading an
 * OpenAPI document from a URL or from the example dialog, and parsing it into the apientity grid.
 * It also covers rejecting documents that are not OpenAPI 3 JSON, marking tested APIs, and the
 * checks made on save. The OpenAPI tests use PetApi's document, whose six operations parse in the
 * order listOwners, listPets, addPet, getPet, updatePet, deletePet. Saving an OpenAPI tool writes
 * the checked rows, the auth settings and a trimmed LLM schema into config_tag. Saving an action
 * tool is walked through each validation message in turn.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Client;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;

class GaiToolBillPluginTest {

    /**
     * Reads one field from every apientity row in grid order, so whole columns can be compared
     * against the parsed operation order.
     */
    private static List<String> column(Client client, String field) {
        return client.getCurrent().getModel().getEntryEntity("apientity").stream()
                .map(row -> row.getString(field)).collect(Collectors.toList());
    }

    @Test
    void aNewToolIsAnOpenAPIToolWithoutAuthAndItsPanelsFollowTheTypes() {
        Client client = new Client();
        List<String> sent = client.run("bill gai_tool");
        assertTrue(sent.contains("gai_tool setComboItems tool_type [{\"caption\":\"OpenAPI工具\",\"value\":\"openapi\"},"
                + "{\"caption\":\"自定义操作工具\",\"value\":\"action\"}]"), sent.toString());
        assertTrue(sent.contains("gai_tool setEnable number false"), sent.toString());
        assertTrue(sent.contains("gai_tool setValue tool_type \"openapi\""), sent.toString());
        assertTrue(sent.contains("gai_tool setValue auth_selector \"none\""), sent.toString());
        // A new tool's last sent line hides all three auth panels, which matches auth type none.
        assertEquals("gai_tool setVisible serviceauth_ap,openapi_ap,cosmic_at_ap false", sent.get(sent.size() - 1));

        // Switching to action hides the OpenAPI and auth sections and shows the custom action
        // section; number stays disabled.
        assertEquals(Arrays.asList("gai_tool setValue tool_type \"action\"", "gai_tool setEnable number false",
                "gai_tool setVisible thd_openapi_config false", "gai_tool setVisible thd_auth false",
                "gai_tool setVisible custom_action_config true"), client.run("set tool_type action"));
        client.run("set tool_type openapi");
        // OAuth shows openapi_ap and hides the other two panels; access_token and service each
        // show their own panel.
        assertEquals(Arrays.asList("gai_tool setValue auth_selector \"oauth\"", "gai_tool setVisible openapi_ap true",
                "gai_tool setVisible serviceauth_ap,cosmic_at_ap false"), client.run("set auth_selector oauth"));
        assertTrue(client.run("set auth_selector access_token").contains("gai_tool setVisible cosmic_at_ap true"));
        assertTrue(client.run("set auth_selector service").contains("gai_tool setVisible serviceauth_ap true"));
    }

    @Test
    void aDocumentImportedFromAUrlIsFormattedAndParsedIntoItsOperationsAllChecked() throws Exception {
        try (PetApi api = new PetApi()) {
            Client client = new Client();
            client.run("bill gai_tool");
            client.run("click import_url");
            client.run("set url " + api.url("/openapi.json"));
            List<String> sent = client.run("click btnok");
            // The fetched document is written to the editor reformatted with tab indentation.
            assertTrue(sent.get(sent.size() - 1).startsWith("gai_tool setText swagger_edit \"{\\n\\t\\\""), sent.toString());

            sent = client.run("item apicontrolbar btn_swagger_parser");
            // Parsing checks every row it creates.
            assertTrue(sent.contains("gai_tool selectRows apientity [0,1,2,3,4,5]"), sent.toString());
            // This order fixes the row indices the other tests use: 1 listPets, 2 addPet, 4
            // updatePet, 5 deletePet.
            assertEquals(Arrays.asList("listOwners", "listPets", "addPet", "getPet", "updatePet", "deletePet"), column(client, "api_operation"));
            assertEquals(Arrays.asList("get", "get", "post", "get", "put", "delete"), column(client, "api_method"));
            assertEquals("/pets/{petId}", column(client, "api_location").get(3));
            assertEquals("List pets", column(client, "api_description").get(1));
        }
    }

    @Test
    void theExampleDocumentFillsTheEditorOnOkAndIsParsedWhileCancelLeavesTheEditor() {
        Client client = new Client();
        client.run("bill gai_tool");
        client.run("click view_example");
        List<String> sent = client.run("click btncancel");
        // Cancel only closes the example dialog; no sent line touches swagger_edit.
        assertTrue(sent.contains("gai_tool_api_example close") && sent.stream().noneMatch(line -> line.contains("swagger_edit")), sent.toString());
        client.run("click view_example");
        sent = client.run("click btnok");
        // OK writes the example into the editor unformatted.
        assertTrue(sent.get(sent.size() - 1).startsWith("gai_tool setText swagger_edit \"{\\\"openapi\\\":\\\"3.0.1\\\""), sent.toString());
        client.run("item apicontrolbar btn_swagger_parser");
        // The example document has a single operation.
        assertEquals(Arrays.asList("getWeather"), column(client, "api_operation"));
    }

    @Test
    void onlyAnOpenAPI3JsonDocumentIsParsed() {
        Client client = new Client();
        client.run("bill gai_tool");
        client.run("set swagger_edit \"swagger: '2.0'\"");
        // YAML text is refused as not JSON, both by the format button and by the parser.
        String notJson = "gai_tool showTipNotification \"解析OpenAPI的swagger配置出错，只支持JSON格式的swagger配置。请检查配置信息的格式。\"";
        assertTrue(client.run("click format_swagger").contains(notJson));
        assertTrue(client.run("item apicontrolbar btn_swagger_parser").contains(notJson));

        client.run("click view_example");
        // Closing the example dialog with a return value puts that value in the editor; this
        // Swagger 2.0 document is JSON but has no openapi field, so the parser reports that it
        // cannot read the protocol.
        List<String> sent = client.run("close \"{\\\"swagger\\\":\\\"2.0\\\",\\\"paths\\\":{}}\"");
        assertTrue(sent.contains("gai_tool setText swagger_edit \"{\\\"swagger\\\":\\\"2.0\\\",\\\"paths\\\":{}}\""), sent.toString());
        assertTrue(client.run("item apicontrolbar btn_swagger_parser").contains(
                "gai_tool showTipNotification \"无法读取OpenAPI协议信息，请检查配置中是否包含openapi协议信息。\""));

        // An empty editor gets its own message and leaves the grid empty.
        client.run("set swagger_edit \"\"");
        assertTrue(client.run("item apicontrolbar btn_swagger_parser").contains("gai_tool showTipNotification \"OpenAPI的swagger配置不能为空.\""));
        assertTrue(column(client, "api_operation").isEmpty());

        client.run("set swagger_edit \"swagger: '2.0'\"");
        // The grid is still empty, so testing asks for an API first.
        assertTrue(client.run("item apicontrolbar btn_test_api").contains("gai_tool showTipNotification \"请先选择要测试的接口。\""));
        // Save does not check the document: the raw YAML is stored as swaggerSchema.
        client.run("item tbmain bar_save");
        assertEquals("swagger: '2.0'", JSONObject.parseObject(Store.find("gai_tool", null).get(0).getString("config_tag")).getString("swaggerSchema"));
    }

    @Test
    void aTestedApiShowsPassedOrFailedInTheGrid() throws Exception {
        try (PetApi api = new PetApi()) {
            Client client = api.newTool();
            // Row 1 is listPets, a GET with a limit query parameter and no body.
            client.run("row apientity 1");
            List<String> sent = client.run("item apicontrolbar btn_test_api");
            // The tool has no headers, so the dialog opens with an empty header list, and the body
            // panels are hidden because the operation has no body.
            assertTrue(sent.stream().anyMatch(line -> line.startsWith("gai_tool_api_test showForm page3 Modal {\"headers\":\"[]\"")), sent.toString());
            assertTrue(sent.contains("gai_tool_api_test setVisible requestbody_urlencoded,requestbody_content,requestbody_title,content_type_ap false"), sent.toString());
            assertEquals("limit", client.getCurrent().getModel().getEntryEntity("entryentity").get(0).getString("entryentity_key"));
            client.run("set entryentity_value[0] 3");
            sent = client.run("item toolbarap bartest");
            // Without auth the API answers 401; the result is shown pretty-printed, starting with
            // the recorded request data.
            assertTrue(sent.get(0).startsWith("gai_tool_api_test setText codeeditap \"{\\n\\t\\\"data\\\":{\\n\\t\\t\\\"method\\\":\\\"GET\\\""), sent.toString());
            assertTrue(sent.get(0).endsWith("\\\"errCode\\\":\\\"401\\\",\\n\\t\\\"errMsg\\\":\\\"Unauthorized\\\"\\n}\""), sent.toString());
            assertEquals("limit=3", api.last().getString("query"));
            // OK returns errCode and operationId to the bill, which marks row 1 red and sets its
            // status to the failed text.
            sent = client.run("click btnok");
            assertTrue(sent.contains("gai_tool_api_test returnDataToParent {\"errCode\":\"401\",\"operationId\":\"listPets\"}"), sent.toString());
            assertTrue(sent.contains("gai_tool setCellStyle apientity [{\"fieldKey\":\"api_test_status\",\"foreColor\":\"red\",\"row\":1}]"), sent.toString());
            assertEquals("不通过", column(client, "api_test_status").get(1));

            // With a header service key the same call passes: row 1 turns green and is the only
            // row with a status.
            PetApi.serviceKey(client, "header", "X-Api-Key");
            PetApi.send(client, 1);
            sent = client.run("click btnok");
            assertTrue(sent.contains("gai_tool setCellStyle apientity [{\"fieldKey\":\"api_test_status\",\"foreColor\":\"green\",\"row\":1}]"), sent.toString());
            assertEquals(Arrays.asList("", "通过", "", "", "", ""), column(client, "api_test_status"));
            // Testing does not change which rows are checked.
            assertEquals("[0, 1, 2, 3, 4, 5]", Arrays.toString(client.getCurrent().<EntryGrid>getControl("apientity").getSelectRows()));
        }
    }

    @Test
    void anOpenAPIToolSavesAtMostFiveCheckedApisAndItsConfig() throws Exception {
        try (PetApi api = new PetApi()) {
            Client client = api.newTool();
            // newTool leaves all six rows checked, more than the limit of five, so save is refused
            // and nothing is stored.
            assertTrue(client.run("item tbmain bar_save").contains("gai_tool showTipNotification \"勾选的可用接口数量最大不能超过5个。\""));
            assertTrue(Store.find("gai_tool", null).isEmpty());

            PetApi.serviceKey(client, "header", "X-Api-Key");
            PetApi.send(client, 1);
            client.run("click btnok");
            // Row 1 has passed its test; row 2 has never been tested.
            client.run("select apientity 1,2");
            client.run("item tbmain bar_save");
            DynamicObject tool = Store.find("gai_tool", null).get(0);
            assertTrue(tool.getString("number").matches("GAI_TOOL\\d{6}"), tool.getString("number"));
            // Row 2 is checked but untested, so the saved tool stays disabled and flag is 0.
            assertEquals("0", tool.getString("enable"));
            JSONObject config = JSONObject.parseObject(tool.getString("config_tag"));
            assertEquals(0, config.getIntValue("flag"));
            assertEquals("service", config.getString("authtype"));
            assertEquals("{\"location\":\"header\",\"paramName\":\"X-Api-Key\",\"paramValue\":\"secret\"}", config.getString("serviceConfig"));
            assertEquals("{\"method\":\"get\",\"enable\":1,\"testStatus\":\"1\",\"operationId\":\"listPets\",\"description\":\"List pets\","
                    + "\"location\":\"/pets\"}", config.getJSONArray("apiList").getString(1));
            // Each apiList item's enable mirrors the grid check, in row order.
            assertEquals("0,1,1,0,0,0", config.getJSONArray("apiList").stream().map(item -> ((JSONObject) item).getString("enable"))
                    .collect(Collectors.joining(",")));
            JSONObject llm = JSONObject.parseObject(config.getString("llmSchema"));
            // llmSchema drops the tags and every path with no checked operation; /owners keeps
            // only its patch entry.
            assertFalse(llm.containsKey("tags"));
            assertFalse(llm.getJSONObject("paths").containsKey("/pets/{petId}"));
            assertEquals("{\"patch\":{\"operationId\":\"patchOwners\"}}", llm.getJSONObject("paths").getString("/owners"));
            // Checked operations keep their summary text.
            assertTrue(config.getString("llmSchema").contains("\"summary\":\"List pets\""));

            // With only the passed row checked, a second save enables the tool and sets flag to 1.
            client.run("select apientity 1");
            client.run("item tbmain bar_save");
            tool = Store.load("gai_tool", tool.getPkValue());
            assertEquals("1", tool.getString("enable"));
            assertEquals(1, JSONObject.parseObject(tool.getString("config_tag")).getIntValue("flag"));

            client.run("close");
            // Reopening restores the checked rows, the service auth panel, the test statuses and
            // the key name from config_tag.
            List<String> sent = client.run("bill gai_tool " + tool.getPkValue());
            assertTrue(sent.contains("gai_tool selectRows apientity [1]"), sent.toString());
            assertTrue(sent.contains("gai_tool setVisible serviceauth_ap true"), sent.toString());
            assertEquals(Arrays.asList("", "通过", "", "", "", ""), column(client, "api_test_status"));
            assertEquals("X-Api-Key", client.getCurrent().getModel().getValue("param_name"));
        }
    }

    @Test
    void aCustomActionToolNeedsAnAppAnActionFilledParametersAndAClassThatLoadsAsAnAction() {
        Client client = new Client();
        client.run("store bos_app {\"id\": 200, \"number\": \"gai\", \"name\": \"生成式AI\"}");
        client.run("bill gai_tool");
        client.run("set tool_type action");
        client.run("set name 天气");
        // Each pair holds a command and the message save shows just before that command runs.
        // Traced: no app, then no class name, then no action name. With a missing class and no
        // input rows the class check fires, but an empty input row is checked first, field by
        // field. The missing class then fails again. java.lang.String fails the action-interface
        // check, and WeatherAction passes.
        String[][] steps = {
                {"set serviceapp 200", "请选择应用。"},
                {"set servicename kd.ai.gai.plugin.flow.NoSuchAction", "请输入操作类名。"},
                {"set actionname weather", "请输入操作名称。"},
                {"op actioninputadd", "输入的类名在系统中不存在或不合规范，请检查后操作。"},
                {"set input_var_name[0] city", "请输入输入参数名称。"},
                {"set input_var_type[0] string", "请输入输入参数类型。"},
                {"set input_var_desc[0] 城市", "请输入输入参数描述。"},
                {"set servicename java.lang.String", "输入的类名在系统中不存在或不合规范，请检查后操作。"},
                {"set servicename bizapp.WeatherAction", "输入的类名未实现操作接口，请检查后操作。"}};
        for (String[] step : steps) {
            List<String> sent = client.run("item tbmain bar_save");
            assertTrue(sent.contains("gai_tool showTipNotification \"" + step[1] + "\""), sent.toString());
            client.run(step[0]);
        }
        // Every check passes, so save reports success and the action tool is stored enabled.
        assertTrue(client.run("item tbmain bar_save").contains("gai_tool operationResult save {\"success\":true,\"errors\":[]}"));
        DynamicObject tool = Store.find("gai_tool", null).get(0);
        assertEquals("1", tool.getString("enable"));
        // inputParams holds the single row's type, description and name.
        assertEquals("{\"app\":\"200\",\"appId\":\"gai\",\"outputParams\":[],\"inputParams\":[{\"paramType\":\"string\",\"paramDesc\":\"城市\","
                + "\"paramName\":\"city\"}],\"action\":\"weather\",\"serviceName\":\"bizapp.WeatherAction\"}", tool.getString("config_tag"));

        client.run("close");
        // Reopened in VIEW status, the custom action section is shown and the input row is loaded
        // back.
        List<String> sent = client.run("bill gai_tool " + tool.getPkValue() + " VIEW");
        assertTrue(sent.contains("gai_tool setVisible custom_action_config true"), sent.toString());
        assertEquals("city", client.getCurrent().getModel().getEntryEntity("input_entryentity").get(0).getString("input_var_name"));
    }
}
