/*
 * Tests for the process designer (page1, gai_process), driven through events on its canvas control
 * ai_gai_gpt_flow and through the node pages those events open. They check the flow decoded from
 * the model's flow field and the lines the server sends. node() and lines() build canvas JSON,
 * presetNode() and weather() seed preset operations, edit() opens a node's page and runs commands
 * on it, and save() sends page1's own flow back as the saveFlow payload. Several tests then enable
 * the process and chat with it through the assistant panel, reusing GaiAssistantPluginTest.chat.
 * Tests rely on page numbers taken in the order pages open.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Client;
import host.Store;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The process designer, driven through the events of its canvas (custom control ai_gai_gpt_flow) and its node
 * pages.
 */
class GaiProcessPluginTest {

    /**
     * Always decodes the base64 flow value of page1's model. The client argument is not read.
     */
    private static Flow flow(Client client) {
        return JsonUtil.fromBase64String(host.Host.view("page1").getModel().getValue("flow").toString());
    }

    private static List<String> event(Client client, String name, String args) {
        // Refocusing page1 makes the event reach the canvas even when a node page was focused
        // last.
        client.run("focus page1");
        return client.run("event ai_gai_gpt_flow " + name + " " + args);
    }

    private static void run(Client client, String... commands) {
        for (String command : commands) {
            client.run(command);
        }
    }

    /**
     * The node type goes in twice, as a number on the event and as a string on the node. The
     * position is fixed and the transfer lists start empty. node(5, 6) gives node 5 named n5 of
     * type "6".
     */
    private static String node(int id, int type) {
        return "{\"id\":" + id + ",\"type\":" + type + ",\"nodes\":[{\"id\":" + id + ",\"name\":\"n" + id + "\",\"type\":\""
                + type + "\",\"position\":{\"x\":100,\"y\":100},\"transferInList\":[],\"transferOutList\":[]}]}";
    }

    private static String lines(int... ids) {
        StringBuilder transfers = new StringBuilder();
        for (int i = 0; i < ids.length; i += 3) {
            transfers.append(i == 0 ? "" : ",").append("{\"id\":").append(ids[i]).append(",\"fromNodeId\":").append(ids[i + 1])
                    .append(",\"toNodeId\":").append(ids[i + 2]).append('}');
        }
        return "{\"id\":" + ids[0] + ",\"type\":3,\"transfers\":[" + transfers + "]}";
    }

    /**
     * A new process with preset-operation node 5 (operation 51: input q, output r) on the lines given, its page
     * (page4) open with the operation chosen.
     */
    private static void presetNode(Client client, String lines) {
        // Operation 51 is stored before the designer opens, so setting operation 51 on the node
        // page finds it.
        client.run("store gai_operation {\"id\": 51, \"ispreset\": true, \"input\": [{\"input_name\": \"q\"}], \"output\": [{\"output_name\": \"r\"}]}");
        client.run("open gai_process");
        // The node and the lines each open a page, page2 and page3, so editing node 5 opens page4.
        event(client, "newNode", node(5, 6));
        event(client, "newNode", lines);
        event(client, "editNode", "{\"id\":5,\"type\":6}");
        client.run("focus page4");
        client.run("set operation 51");
    }

    /** A preset operation that runs bizapp.WeatherAction's ACTION: input city, output weather. */
    private static void weather(Client client, long id, String action) {
        client.run("store gai_operation {\"id\": " + id + ", \"ispreset\": true, \"servicename\": \"bizapp.WeatherAction\", \"action\": \""
                + action + "\", \"input\": [{\"input_name\": \"city\"}], \"output\": [{\"output_name\": \"weather\"}]}");
    }

    /** Edits the node (or line) on the canvas, then runs the commands on its page; what the last one sent. */
    private static List<String> edit(Client client, int id, int type, String... commands) {
        // Pages are addressed by number, so the page id is taken from the showForm line the edit
        // sends.
        List<String> sent = event(client, "editNode", "{\"id\":" + id + ",\"type\":" + type + "}");
        // The third space-separated word of the first showForm line is the page id.
        // "gai_process_llm showForm page2 InContainer" gives page2. get() throws if no page
        // opened.
        client.run("focus " + sent.stream().filter(line -> line.contains(" showForm ")).findFirst().get().split(" ")[2]);
        for (String command : commands) {
            sent = client.run(command);
        }
        // Only the last command's output is returned, or the editNode output when no commands are
        // given.
        return sent;
    }

    private static List<String> save(Client client) {
        return event(client, "saveFlow", JsonUtil.toJson(flow(client)));
    }

    /** Enables the process on page1, then asks the assistant (in the test page) each input: what it sent. */
    private static List<String> enableAndChat(Client client, String number, String... inputs) {
        client.run("focus page1");
        // Enabling goes through page1's toolbar before the test page and panel open.
        client.run("item tbmain bar_enable");
        client.run("open gai_test");
        client.run("item toolbar click");
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < inputs.length; i++) {
            sent.addAll(client.run("event gpt_gai chat {\"input\": \"" + inputs[i] + "\", \"processNumber\": \"" + number + "\"}"));
            // Input i is done once more than i waitingDone lines have arrived. This makes each
            // reply finish before the next input, waiting at most 100 × 50 ms per input.
            for (int wait = 0; wait < 100 && sent.stream().filter(line -> line.contains("waitingDone")).count() <= i; wait++) {
                sent.addAll(client.run("sleep 50"));
            }
        }
        return sent;
    }

    private static List<String> names(List<Var> vars) {
        List<String> names = new ArrayList<>();
        vars.forEach(var -> names.add(var.getName()));
        return names;
    }

    /**
     * Unlike GaiAssistantPluginTest.sent, this matches a single text.
     */
    private static boolean sent(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    /**
     * A new process gets start and end nodes and the three system input variables. The canvas init
     * sends a timestamp and lockFlow false.
     */
    @Test
    void aNewProcessGetsInputAndOutputNodesAndTheCanvasItsFlow() {
        Client client = new Client();
        client.run("open gai_process");
        Flow flow = flow(client);
        assertEquals("输入", flow.getStart().getName());
        assertEquals("输出", flow.getEnd().getName());
        assertEquals(Arrays.asList("system.user_input", "system.chat_history", "system.chat_sessionid"), names(flow.getStart().getInputVars()));
        List<String> sent = event(client, "init", "{}");
        assertTrue(sent(sent, "\"key\":\"init\"") && sent(sent, "{\"timeStamp\"") && sent(sent, "\"value\":false,\"key\":\"lockFlow\""), sent.toString());
    }

    /**
     * Opening a stored flow whose nodes are named start and end renames them inputs and outputs,
     * keeping three input variables.
     */
    @Test
    void aProcessStoredWithOldNodeNamesGetsTheNewOnes() {
        Client client = new Client();
        Flow old = new Flow();
        old.initNewFlow();
        old.getStart().setName("start");
        old.getEnd().setName("end");
        client.run("store gai_process {\"id\": 41, \"flow\": \"" + JsonUtil.toBase64String(old) + "\"}");
        client.run("bill gai_process 41");
        Flow flow = flow(client);
        assertEquals("inputs", flow.getStart().getName());
        assertEquals("outputs", flow.getEnd().getName());
        assertEquals(3, flow.getStart().getInputVars().size());
    }

    @Test
    void newNodesAndLinesKeepTheirKindAndOpenTheirPages() {
        Client client = new Client();
        client.run("open gai_process");
        List<String> sent = event(client, "newNode", node(3, 4));
        // A new node opens its page inside the designer, and the designer retitles its config area
        // for that kind.
        assertTrue(sent(sent, "gai_process_llm showForm page2 InContainer"), sent.toString());
        assertTrue(sent.contains("gai_process setText lblconfigtitle \"详情配置 - 大模型\""), sent.toString());
        event(client, "newNode", node(4, 7));
        event(client, "newNode", node(5, 5));
        sent = event(client, "newNode", lines(6, 1, 5, 7, 5, 2));
        assertTrue(sent(sent, "gai_process_transfer showForm"), sent.toString());

        Flow flow = flow(client);
        assertTrue(flow.findActionById(3) instanceof LLMAction);
        assertTrue(flow.findActionById(4) instanceof MessageAction);
        assertTrue(flow.findActionById(5) instanceof JavaPluginAction);
        assertEquals(Arrays.asList(6), flow.findNodeById(5).getTransferInList());
        assertEquals(Arrays.asList(7), flow.getEnd().getTransferInList());
    }

    @Test
    void editingANodeOrTheProcessShowsItsPanel() {
        Client client = new Client();
        client.run("open gai_process");
        List<String> sent = event(client, "editNode", "{\"id\":2,\"type\":2}");
        assertTrue(sent.contains("gai_process_operation setValue name \"输出\""), sent.toString());
        // editFlow brings back the process's base info and the task config title.
        sent = event(client, "editFlow", "{}");
        assertTrue(sent.contains("gai_process setVisible flexbaseinfo true") && sent.contains("gai_process setText lblconfigtitle \"任务配置\""), sent.toString());
        event(client, "newNode", node(8, 9));
        // Type 9 matches none of the kinds, so a tip asks for a node type.
        sent = event(client, "editNode", "{\"id\":8,\"type\":9}");
        assertTrue(sent.contains("gai_process showTipNotification \"请选择流程节点类型。\""), sent.toString());
    }

    /**
     * The start page (page2) and the end page (page3) write to the flow only once the page is
     * left, here by editFlow.
     */
    @Test
    void inputsAndMappedOutputsAreWrittenToTheFlowWhenThePageIsLeft() {
        Client client = new Client();
        client.run("open gai_process");
        event(client, "editNode", "{\"id\":1,\"type\":1}");
        client.run("focus page2");
        client.run("op newinput");
        // The preset name is refused even in another letter case.
        assertTrue(client.run("set input_name[0] System.User_Input").contains("gai_process_operation showTipNotification \"System.User_Input为预置变量，不允许输入。\""));
        client.run("set input_name[0] city");
        client.run("op newinput");
        assertTrue(client.run("set input_name[1] city").contains("gai_process_operation showTipNotification \"同节点的参数名不可重复。\""));
        // The refused duplicate is cleared to an empty value.
        assertEquals("", host.Host.view("page2").getModel().getValue("input_name", 1));
        client.run("set input_name[1] days");

        event(client, "editNode", "{\"id\":2,\"type\":2}");
        client.run("focus page3");
        client.run("op newoutput");
        client.run("set output_name[0] answer");
        // A source is written as nodeId#varName: 1#city is the start's city variable.
        client.run("set output_sourceparam[0] 1#city");
        event(client, "editFlow", "{}");

        Flow flow = flow(client);
        // New inputs follow the three system variables in the order they were entered.
        assertEquals(Arrays.asList("system.user_input", "system.chat_history", "system.chat_sessionid", "city", "days"),
                names(flow.getStart().getInputVars()));
        End end = flow.getEnd();
        assertEquals(Arrays.asList("answer"), names(end.getOutputVars()));
        VarMapper mapper = end.getOutParamMap().get(0);
        assertEquals("answer=1#city", mapper.getInVarName() + "=" + mapper.getOutNodeId() + "#" + mapper.getOutVarName());
    }

    /**
     * A class name that does not exist is marked as an error on node 5 at editFlow. An existing
     * class sets operationtype to "1", and with an action set the node passes with an empty
     * message.
     */
    @Test
    void aCustomOperationIsCheckedThroughTheGptServiceAndMarkedWhenItFails() {
        Client client = new Client();
        client.run("store bos_app {\"id\": 31, \"number\": \"gai\", \"name\": \"GPT\"}");
        client.run("open gai_process");
        event(client, "newNode", node(5, 5));
        client.run("focus page2");
        client.run("set servicename kd.ai.gai.plugin.flow.NoSuchAction");
        client.run("set app 31");
        // editFlow leaves page2 and sends each node's check as validMessage, nodeId and status.
        List<String> sent = event(client, "editFlow", "{}");
        assertTrue(sent(sent, "\"validMessage\":\"输入的类名在系统中不存在或不合规范，请检查后操作。\",\"nodeId\":5,\"status\":\"error\""), sent.toString());

        event(client, "editNode", "{\"id\":5,\"type\":5}");
        client.run("focus page3");
        // The reopened page (page3) still shows the failed class name.
        assertEquals("kd.ai.gai.plugin.flow.NoSuchAction", host.Host.view("page3").getModel().getValue("servicename"));
        client.run("set servicename bizapp.WeatherAction");
        assertEquals("1", host.Host.view("page3").getModel().getValue("operationtype"));
        client.run("set action 查询天气");
        sent = event(client, "editFlow", "{}");
        assertTrue(sent(sent, "\"validMessage\":\"\",\"nodeId\":5,\"status\":\"pass\""), sent.toString());
    }

    @Test
    void aPresetOperationAndALineConditionAreWrittenToTheFlow() {
        Client client = new Client();
        presetNode(client, lines(6, 1, 5));
        client.run("set input_sourceparam[0] 1#system.user_input");
        event(client, "editNode", "{\"id\":6,\"type\":3}");
        client.run("focus page5");
        client.run("op newcondition");
        client.run("set param[0] 1#system.user_input");
        client.run("set comparetype[0] =");
        List<String> sent = event(client, "editFlow", "{}");
        assertTrue(sent(sent, "\"validMessage\":\"第1行的条件配置不完整\",\"nodeId\":6,\"status\":\"error\""), sent.toString());

        event(client, "editNode", "{\"id\":6,\"type\":3}");
        client.run("focus page6");
        client.run("set valuetype[0] TEXT");
        client.run("set textvalue[0] 北京");
        event(client, "editFlow", "{}");

        Flow flow = flow(client);
        JavaPluginAction preset = (JavaPluginAction) flow.findActionById(5);
        assertEquals(51L, preset.getActionId());
        assertEquals("q", preset.getInParamMap().get(0).getInVarName());
        Condition.Row row = flow.findTransferById(6).getCondition().getConditionRows().get(0);
        // The expected operator is the one derived from CompareTypeEnum.EQUAL.
        assertEquals("1#system.user_input " + Condition.Operator.fromCompareTypeEnum(kd.bos.entity.filter.CompareTypeEnum.EQUAL) + " 北京",
                row.getLeftNodeId() + "#" + row.getLeftVarName() + " " + row.getOperator() + " " + row.getText());
    }

    @Test
    void deletingNodesAndLinesRemovesThemAndMarksWhatReferredToThem() {
        Client client = new Client();
        presetNode(client, lines(6, 1, 5, 7, 5, 2));
        event(client, "editNode", "{\"id\":2,\"type\":2}");
        client.run("focus page5");
        client.run("op newoutput");
        client.run("set output_name[0] answer");
        client.run("set output_sourceparam[0] 5#r");

        List<String> sent = event(client, "delNode", "{\"nodeIds\":[],\"transferIds\":[7]}");
        assertTrue(sent(sent, "参数名(answer)的来源参数(n5.r)对应的节点不是父节点。"), sent.toString());
        event(client, "delNode", "{\"nodeIds\":[5],\"transferIds\":[]}");
        Flow flow = flow(client);
        assertNull(flow.findNodeById(5));
        assertTrue(flow.getTransfers().isEmpty());
    }

    /**
     * The designer's error code list for duplicate node names gives the duplicate-name error. A
     * custom node saved in app 31 is stored as an operation with the app's number gai and type
     * "1". Reopening gives the same flow JSON. Deleting the node and saving again removes the
     * stored operation.
     */
    @Test
    void savingStoresTheFlowAndItsCustomOperationsThenReopensTheSame() {
        Client client = new Client();
        client.run("store bos_app {\"id\": 31, \"number\": \"gai\", \"name\": \"GPT\"}");
        client.run("open gai_process");
        assertTrue(event(client, "saveFlow", "{\"errorCodes\":[0,9]}").contains("gai_process showErrorNotification \"节点名称不可重复\""));
        event(client, "newNode", node(5, 5));
        client.run("focus page2");
        client.run("set servicename bizapp.WeatherAction");
        client.run("set app 31");
        client.run("set action 查询天气");
        event(client, "newNode", lines(6, 1, 5, 7, 5, 2));
        String designed = JsonUtil.toJson(flow(client));
        List<String> sent = event(client, "saveFlow", designed);
        assertTrue(sent.contains("gai_process showSuccessNotification \"保存成功。\""), sent.toString());

        // The saved process's primary key lets the stored flow and the operation it points to be
        // loaded.
        long pk = (Long) host.Host.view("page1").getModel().getDataEntity().getPkValue();
        Flow saved = JsonUtil.fromBase64String(Store.load("gai_process", pk).getString("flow"));
        // The saved node's actionId is the id of the stored gai_operation record.
        long actionId = ((JavaPluginAction) saved.findActionById(5)).getActionId();
        DynamicObject operation = Store.load("gai_operation", actionId);
        assertEquals("bizapp.WeatherAction|gai|查询天气|1", operation.getString("servicename") + "|"
                + operation.getString("appid") + "|" + operation.getString("action") + "|" + operation.getString("operationtype"));

        client.run("bill gai_process " + pk);
        // Comparing JSON of both flows checks that reopening changes nothing.
        assertEquals(JsonUtil.toJson(saved), JsonUtil.toJson(JsonUtil.fromBase64String(
                client.getCurrent().getModel().getValue("flow").toString())));

        client.run("focus page1");
        event(client, "delNode", "{\"nodeIds\":[5],\"transferIds\":[]}");
        event(client, "saveFlow", JsonUtil.toJson(flow(client)));
        // After the node is gone, saving drops its operation record too.
        assertNull(Store.load("gai_operation", actionId));
    }

    @Test
    void anLlmAndAMessageNodeSetOnTheirPagesRunFromTheAssistantAndShowAgain() {
        Client client = new Client();
        client.run("store gai_prompt {\"id\": 31, \"language_model\": \"gpt-35-turbo\", \"prompt_tag\": \"Refunds take 3 days. Shipping takes 5 days.\","
                + " \"out_var_configs\": [{\"out_var\": \"reply\"}]}");
        client.run("open gai_process");
        client.run("set number FAQ");
        event(client, "newNode", node(3, 4));
        event(client, "newNode", node(4, 7));
        event(client, "newNode", lines(5, 1, 3, 6, 3, 4, 7, 4, 2));
        event(client, "editNode", "{\"id\":3,\"type\":4}");
        // Pages so far: node 3 page2, node 4 page3, the lines page4, and node 3's edit page5. F7
        // picks the first stored prompt.
        run(client, "focus page5", "f7 prompt", "select billlistap 0", "click btnok");
        event(client, "editNode", "{\"id\":4,\"type\":7}");
        // Output msg gets no source; the reopened page must show its source empty.
        run(client, "focus page7", "set desc \"Answer: ${a}\"", "op newoutput", "set output_name[0] a", "set output_sourceparam[0] 3#reply",
                "op newoutput", "set output_name[1] msg");
        event(client, "editNode", "{\"id\":2,\"type\":2}");
        run(client, "focus page8", "op newoutput", "set output_name[0] answer", "set output_sourceparam[0] 4#msg");
        assertTrue(event(client, "saveFlow", JsonUtil.toJson(flow(client))).contains("gai_process showSuccessNotification \"保存成功。\""));
        client.run("item tbmain bar_enable");
        long pk = (Long) host.Host.view("page1").getModel().getDataEntity().getPkValue();

        client.run("open gai_test");
        client.run("item toolbar click");
        assertTrue(sent(GaiAssistantPluginTest.chat(client, "{\"input\": \"How long do refunds take?\", \"processNumber\": \"FAQ\"}"),
                "\"content\":\"Answer: Refunds take 3 days.\",\"finish\":true"));
        assertTrue(sent(GaiAssistantPluginTest.chat(client, "{\"input\": \"How many days for shipping?\", \"processNumber\": \"FAQ\"}"),
                "\"content\":\"Answer: Shipping takes 5 days.\",\"finish\":true"));

        // Reopening the saved process opens new pages, so node 3 and node 4 are edited on page12
        // and page13.
        client.run("bill gai_process " + pk);
        event(client, "editNode", "{\"id\":3,\"type\":4}");
        assertEquals(31L, ((DynamicObject) host.Host.view("page12").getModel().getValue("prompt")).getPkValue());
        event(client, "editNode", "{\"id\":4,\"type\":7}");
        kd.bos.entity.datamodel.IDataModel message = host.Host.view("page13").getModel();
        assertEquals("Answer: ${a}|a=3#reply|msg=", message.getValue("desc") + "|" + message.getValue("output_name", 0) + "="
                + message.getValue("output_sourceparam", 0) + "|" + message.getValue("output_name", 1) + "=" + message.getValue("output_sourceparam", 1));
        client.run("item tbmain bar_disable");
        List<String> sent = event(client, "delNode", "{\"nodeIds\":[],\"transferIds\":[6]}");
        assertTrue(sent(sent, "第1行的来源(n3.reply)对应的节点不是父节点。"), sent.toString());
    }

    /**
     * Enabling a saved process sends lockFlow true and sets publish; disabling sends false and
     * clears it.
     */
    @Test
    void enablingPublishesAndLocksTheCanvas() {
        Client client = new Client();
        client.run("open gai_process");
        client.run("item tbmain bar_save");
        List<String> sent = client.run("item tbmain bar_enable");
        assertTrue(sent(sent, "\"value\":true,\"key\":\"lockFlow\""), sent.toString());
        assertEquals(true, Store.find("gai_process", null).get(0).get("publish"));
        sent = client.run("item tbmain bar_disable");
        assertTrue(sent(sent, "\"value\":false,\"key\":\"lockFlow\""), sent.toString());
        assertEquals(false, Store.find("gai_process", null).get(0).get("publish"));
    }

    @Test
    void twoLinesOutOfANodeWithoutAConditionAreMarkedAndRefusedUntilOneHasOneThenEachInputTakesItsBranch() {
        Client client = new Client();
        weather(client, 51, "查询天气");
        weather(client, 52, "预报天气");
        client.run("open gai_process");
        client.run("set number BRANCH");
        event(client, "newNode", node(5, 6));
        event(client, "newNode", node(8, 6));
        event(client, "newNode", lines(6, 1, 5, 7, 1, 8, 9, 5, 2, 10, 8, 2));
        edit(client, 5, 6, "set operation 51", "set input_sourceparam[0] 1#system.user_input");
        edit(client, 8, 6, "set operation 52", "set input_sourceparam[0] 1#system.user_input");
        edit(client, 2, 2, "op newoutput", "set output_name[0] a", "set output_sourceparam[0] 5#weather", "op newoutput",
                "set output_name[1] b", "set output_sourceparam[1] 8#weather");
        // Only the parameter is set, so the row stays incomplete for the first save.
        edit(client, 6, 3, "op newcondition", "set param[0] 1#system.user_input");
        List<String> sent = save(client);
        assertTrue(sent(sent, "\"validMessage\":\"第1行的条件配置不完整\",\"nodeId\":6,\"status\":\"error\"")
                && sent(sent, "\"validMessage\":\"有且只能有一个连接线的条件为空。\",\"nodeId\":7,\"status\":\"error\"")
                && sent.contains("gai_process showErrorNotification \"存在连接线条件的校验未通过。\""), sent.toString());

        edit(client, 6, 3, "set comparetype[0] =", "set valuetype[0] 文本", "set textvalue[0] 北京");
        assertTrue(save(client).contains("gai_process showSuccessNotification \"保存成功。\""));
        sent = enableAndChat(client, "BRANCH", "北京", "杭州");
        // The content shows which operation ran for each input.
        assertTrue(sent(sent, "\"content\":\"查询天气：北京未来1天晴\"") && sent(sent, "\"content\":\"预报天气：杭州未来1天晴\""), sent.toString());
    }

    @Test
    void deletingANodeMarksItsUsersUntilTheyArePointedElsewhere() {
        Client client = new Client();
        weather(client, 51, "查询天气");
        client.run("open gai_process");
        event(client, "newNode", node(5, 6));
        event(client, "newNode", node(8, 6));
        event(client, "newNode", lines(6, 1, 5, 7, 5, 8, 9, 8, 2));
        edit(client, 5, 6, "set operation 51", "set input_sourceparam[0] 1#system.user_input");
        edit(client, 8, 6, "set operation 51", "set input_sourceparam[0] 5#weather");
        edit(client, 2, 2, "op newoutput", "set output_name[0] answer", "set output_sourceparam[0] 5#weather");
        List<String> sent = event(client, "delNode", "{\"nodeIds\":[5],\"transferIds\":[6,7]}");
        assertTrue(sent(sent, "参数名(answer)的来源参数(5#weather)对应的节点已被删除。") && sent(sent, "参数名(city)的来源参数(5#weather)对应的节点已被删除。"), sent.toString());

        event(client, "newNode", lines(10, 1, 8));
        edit(client, 8, 6, "set input_sourceparam[0] 1#system.user_input");
        edit(client, 2, 2, "set output_sourceparam[0] 1#system.user_input");
        sent = save(client);
        assertTrue(sent(sent, "\"nodeId\":8,\"status\":\"pass\"") && sent.contains("gai_process showSuccessNotification \"保存成功。\""), sent.toString());
    }

    @Test
    void inputsTakenFromANodeOfTheSameKindAboveAllPass() {
        Client client = new Client();
        weather(client, 51, "查询天气");
        client.run("store gai_operation {\"id\": 53, \"ispreset\": true, \"input\": [{\"input_name\": \"city\"}, {\"input_name\": \"days\"}]}");
        client.run("open gai_process");
        event(client, "newNode", node(5, 6));
        event(client, "newNode", node(8, 6));
        event(client, "newNode", lines(6, 1, 5, 7, 5, 8, 9, 8, 2));
        edit(client, 5, 6, "set operation 51", "set input_sourceparam[0] 1#system.user_input");
        edit(client, 8, 6, "set operation 53", "set input_sourceparam[0] 5#weather", "set input_sourceparam[1] 5#weather");
        List<String> sent = save(client);
        assertTrue(sent.contains("gai_process showSuccessNotification \"保存成功。\""), sent.toString());
    }

    @Test
    void aPresetOperationPickedWithF7FillsItsParametersAndRuns() {
        Client client = new Client();
        weather(client, 51, "查询天气");
        client.run("open gai_process");
        client.run("set number PRESET");
        event(client, "newNode", node(5, 6));
        event(client, "newNode", lines(6, 1, 5, 7, 5, 2));
        edit(client, 5, 6, "f7 operation", "select billlistap 0", "click btnok");
        assertEquals("city|weather", client.getCurrent().getModel().getValue("input_name", 0) + "|" + client.getCurrent().getModel().getValue("output_name", 0));
        client.run("set input_sourceparam[0] 1#system.user_input");
        edit(client, 2, 2, "op newoutput", "set output_name[0] answer", "set output_sourceparam[0] 5#weather");
        save(client);
        List<String> sent = enableAndChat(client, "PRESET", "杭州");
        assertTrue(sent(sent, "\"content\":\"查询天气：杭州未来1天晴\""), sent.toString());
    }

    /**
     * The first save stores name 已存 with one line. A second unconditioned line from node 1 makes
     * the next save fail. Enabling then acts on the stored record: name 已存, enable "1", publish
     * true, one line.
     */
    @Test
    void enablingAfterARefusedSaveEnablesTheSavedProcess() {
        Client client = new Client();
        client.run("open gai_process");
        client.run("set name 已存");
        event(client, "newNode", lines(6, 1, 2));
        save(client);
        client.run("set name 改过");
        event(client, "newNode", lines(7, 1, 2));
        assertTrue(save(client).contains("gai_process showErrorNotification \"存在连接线条件的校验未通过。\""));
        client.run("item tbmain bar_enable");
        DynamicObject stored = Store.find("gai_process", null).get(0);
        assertEquals("已存|1|true|1", stored.getString("name") + "|" + stored.getString("enable") + "|" + stored.get("publish") + "|"
                + JsonUtil.fromBase64String(stored.getString("flow")).getTransfers().size());
    }
}
