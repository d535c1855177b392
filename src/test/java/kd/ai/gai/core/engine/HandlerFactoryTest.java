/*
 * Runs the chat engine end to end through a scripted client. Each test opens the assistant page
 * and stores the prompts, operations or process it needs, building the process flow in memory. It
 * then sends a message through HandlerFactory.runHandler or a page event and polls the page output
 * until the run signals it is done or forwards to the client. Finally it checks the pushed answer
 * and reads back from the store the saved session, messages, trace log steps and token totals.
 */
package kd.ai.gai.core.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Client;
import host.Store;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.PageCache;
import kd.bos.list.BillList;

/**
 * The assistant's chat engine: a stored process run along its flow, or the assistant's prompt, answering on the
 * assistant page (gai_gpt_conversation, control gpt_gai) through the LLM stand-in, with the conversation and its
 * trace stored.
 */
class HandlerFactoryTest {

    /**
     * Scripted client; every open, store, event and sleep command goes through it and returns the
     * output lines the tests search.
     */
    private final Client client = new Client();
    /**
     * Set by open, which must run first in each test because chat and the assertions read the
     * session id from it.
     */
    private Context context;

    /** Opens the assistant page and starts a chat session on it. */
    private Context open() {
        client.run("open gai_gpt_conversation");
        // A new chat session is created on the current page, and its id is used to fetch the
        // engine context from the flow cache.
        String chatSessionId = GaiUtils.newContextInSlide(client.getCurrent(), null).getChatSessionId();
        context = FlowCacheData.getContext(chatSessionId);
        return context;
    }

    /** Sends the input (to the process when processId is not 0) and returns what reached the page until it stopped waiting. */
    private List<String> chat(long processId, String input, Map<String, String> params) {
        ChatMessage message = new ChatMessage();
        message.setSkillId(processId);
        // A processId of 0 leaves the skill type null, so the message is answered by the
        // assistant's own prompt, as in the tests that pass 0.
        message.setSkillType(processId == 0 ? null : Skill.Type.PROCESS);
        message.setUserInput(input);
        message.setChatSessionId(context.getChatSessionId());
        message.setInParaMap(params);
        // runHandler must accept the message with Errors.OK; the answer is collected afterwards by
        // polling the page output.
        assertEquals(Errors.OK, HandlerFactory.runHandler(context, message).getErrorCode());
        // A form operation pauses at a forward action and sends no waitingDone, so either marker
        // ends the wait.
        return waitFor("waitingDone", "\"action\":\"forward\"");
    }

    private List<String> waitFor(String... ends) {
        List<String> sent = new ArrayList<>();
        // Polls in 50 ms sleeps, at most 200 times (about 10 s), until any collected line contains
        // any end marker. On timeout it returns what it has, and the caller's assertions then fail
        // on it.
        for (int i = 0; i < 200 && sent.stream().noneMatch(line -> Arrays.stream(ends).anyMatch(line::contains)); i++) {
            sent.addAll(client.run("sleep 50"));
        }
        return sent;
    }

    /** The content of the answer pushed to the panel. */
    private static String answer(List<String> sent) {
        for (String line : sent) {
            // Only the final push to the gpt_gai control, the one with finish true, counts; its
            // JSON starts at the first brace in the line.
            if (line.startsWith("gai_gpt_conversation setData gpt_gai ") && line.contains("\"finish\":true")) {
                return JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("data").getString("content");
            }
        }
        throw new AssertionError("no answer in " + sent);
    }

    private static <T extends Action> T node(T action, int id, ProcessNodeType type, String desc) {
        action.setId(id);
        // Every node is named n plus its id, e.g. n3, the name quoted in the error checked by the
        // last test.
        action.setName("n" + id);
        action.setType(String.valueOf(type.getValue()));
        action.setDesc(desc);
        return action;
    }

    private static VarMapper mapper(String inVarName, int outNodeId, String outVarName) {
        VarMapper mapper = new VarMapper();
        mapper.setInVarName(inVarName);
        mapper.setOutNodeId(outNodeId);
        mapper.setOutVarName(outVarName);
        return mapper;
    }

    /** A flow of the nodes and the lines given as id, from, to (line conditions set afterwards); End's outputs mapped. */
    private static Flow flow(List<Action> actions, int[] lines, VarMapper... outputs) {
        Flow flow = new Flow();
        flow.initNewFlow();
        // initNewFlow gives Start id 1 and End id 2, which the line triples and traced steps rely
        // on. Start offers the user input, session id and a days input that mappers can read from
        // node 1.
        flow.getStart().setInputVars(new ArrayList<>(Arrays.asList(new Var("system.user_input", "string", ""),
                new Var("system.chat_sessionid", "string", ""), new Var("days", "string", ""))));
        flow.appendNewNodesInFlowDesignMode(new ArrayList<>(actions));
        List<Transfer> transfers = new ArrayList<>();
        for (int i = 0; i < lines.length; i += 3) {
            Transfer transfer = new Transfer();
            transfer.setId(lines[i]);
            transfer.setFromNodeId(lines[i + 1]);
            transfer.setToNodeId(lines[i + 2]);
            transfers.add(transfer);
        }
        flow.appendNewTransfersInFlowDesignMode(transfers);
        // Each output maps a name to a node's variable, e.g. answer from node 3's gpt_output.
        flow.getEnd().setOutParamMap(Arrays.asList(outputs));
        return flow;
    }

    private void storeProcess(long id, Flow flow) {
        // Stored enabled, with the flow serialised to Base64 by JsonUtil and embedded as a string
        // field.
        client.run("store gai_process {\"id\": " + id + ", \"number\": \"PR" + id + "\", \"name\": \"流程" + id
                + "\", \"enable\": \"1\", \"flow\": \"" + JsonUtil.toBase64String(flow) + "\"}");
    }

    private static List<DynamicObject> rows(String entity, String field, Object value) {
        // One equality filter on one field; the assertions that compare ordered lists expect rows
        // in the order they were written.
        return Store.find(entity, new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter(field, "=", value)});
    }

    @Test
    void aProcessWithAnLlmNodeAnswersWithTheModelsReplyStoresTheChatAndTracesIt() {
        open();
        client.run("store gai_prompt {\"id\": 31, \"number\": \"P1\", \"language_model\": \"gpt-35-turbo\","
                + " \"prompt_tag\": \"Refunds take 3 days. Shipping is free.\"}");
        LLMAction llm = node(new LLMAction(), 3, ProcessNodeType.Llm, null);
        llm.setLlmPromptId(31);
        // The prompt holds two sentences, and the assertions expect only the one about refunds
        // back as the answer.
        storeProcess(61, flow(Collections.singletonList(llm), new int[]{4, 1, 3, 5, 3, 2}, mapper("answer", 3, "gpt_output")));

        List<String> sent = chat(61, "How long do refunds take?", null);
        assertEquals("Refunds take 3 days.", answer(sent));
        assertTrue(sent.stream().anyMatch(line -> line.contains("\"action\":\"waitingDone\"")), sent.toString());

        // The chat session id is also the numeric key of the session record and the filter for
        // messages and log.
        long sessionId = Long.parseLong(context.getChatSessionId());
        // The session takes the first user input as its name.
        assertEquals("How long do refunds take?", Store.load("gai_chat_session", sessionId).getString("name"));
        List<String> messages = new ArrayList<>();
        rows("gai_chat_message", "sessionid", sessionId).forEach(row -> messages.add(row.getString("type") + ":" + row.getString("content")));
        // Exactly two messages, the user's then the assistant's.
        assertEquals(Arrays.asList("USER:How long do refunds take?", "ASSISTANT:Refunds take 3 days."), messages);

        DynamicObject log = rows("gai_log", "sessionid", sessionId).get(0);
        assertEquals("Refunds take 3 days.", log.getString("traceoutput"));
        List<String> steps = new ArrayList<>();
        for (DynamicObject step : log.getDynamicObjectCollection("entryentity")) {
            steps.add(step.getString("steptype") + ":" + step.getLong("gptprocessnode") + ":" + step.getString("modelname"));
        }
        // The trace holds Start, the LLM node and End in that order, and only the LLM step records
        // a model name.
        assertEquals(Arrays.asList("PROCESS:1:null", "LLM:3:gpt-35-turbo", "PROCESS:2:null"), steps);
        int tokens = log.getDynamicObjectCollection("entryentity").get(1).getInt("totaltoken");
        // The log total must equal the LLM step's positive token count; equals with an int
        // argument requires tracetoken to be held as an Integer.
        assertTrue(tokens > 0 && log.get("tracetoken").equals(tokens), log.get("tracetoken") + " " + tokens);

        // The session list and the log view opened from it must show the same session and the same
        // token total.
        client.run("open gai_session_tab");
        BillList list = client.getCurrent().getControl("sessionbilllist");
        assertEquals(sessionId, list.getRows().get(0).get("sessionid"));
        sent = client.run("open gai_log_view {\"origin\":\"session\",\"id\":" + sessionId + "}");
        assertTrue(sent.contains("gai_log_view setText session_totaltoken \"" + tokens + "\""), sent.toString());
    }

    @Test
    void aConditionTakesTheBranchItsInputMeetsAndTheLineWithoutOneOtherwise() {
        open();
        // The placeholder ${city} is filled from the mapped input, so input 北京 gives 北京的天气：北京晴.
        MessageAction beijing = node(new MessageAction(), 3, ProcessNodeType.Message, "北京的天气：${city}晴");
        beijing.setInParamMap(Collections.singletonList(mapper("city", 1, "system.user_input")));
        beijing.setVarList(Collections.singletonList(new Var("text", "string", "")));
        MessageAction other = node(new MessageAction(), 4, ProcessNodeType.Message, "只查北京");
        other.setVarList(Collections.singletonList(new Var("text", "string", "")));
        // the line without a condition comes first
        Flow flow = flow(Arrays.asList(beijing, other), new int[]{6, 1, 4, 5, 1, 3, 7, 3, 2, 8, 4, 2},
                mapper("a", 3, "text"), mapper("b", 4, "text"));
        Condition.Row row = new Condition.Row();
        row.setLeftNodeId(1);
        row.setLeftVarName("system.user_input");
        row.setOperator(Condition.Operator.EQUAL);
        row.setValueType(Condition.ValueType.TEXT);
        row.setText("北京");
        Condition condition = new Condition();
        condition.setConditionRows(Collections.singletonList(row));
        flow.findTransferById(5).setCondition(condition);
        storeProcess(62, flow);

        assertEquals("北京的天气：北京晴", answer(chat(62, "北京", null)));
        assertEquals("只查北京", answer(chat(62, "上海", null)));
    }

    @Test
    void aCustomOperationRunsWithItsMappedInputsAndGivesItsOutputs() {
        open();
        // Operation 51 declares inputs city and days and output weather, which the node's mappers
        // and End's output refer to by name.
        client.run("store gai_operation {\"id\": 51, \"servicename\": \"bizapp.WeatherAction\", \"action\": \"查询天气\","
                + " \"input\": [{\"input_name\": \"city\"}, {\"input_name\": \"days\"}], \"output\": [{\"output_name\": \"weather\"}]}");
        JavaPluginAction weather = node(new JavaPluginAction(), 3, ProcessNodeType.CusOption, null);
        weather.setActionId(51);
        // city comes from the user input; days comes from Start's days input, fed by the parameter
        // map passed to chat.
        weather.setInParamMap(Arrays.asList(mapper("city", 1, "system.user_input"), mapper("days", 1, "days")));
        storeProcess(63, flow(Collections.singletonList(weather), new int[]{4, 1, 3, 5, 3, 2}, mapper("answer", 3, "weather")));

        // With user input 杭州 and days 3, both mapped values appear in the answer.
        assertEquals("查询天气：杭州未来3天晴", answer(chat(63, "杭州", Collections.singletonMap("days", "3"))));
        // Step 0 is Start and step 1 the operation node, whose recorded input is the mapped values
        // as JSON.
        DynamicObject step = rows("gai_log", "sessionid", Long.parseLong(context.getChatSessionId())).get(0)
                .getDynamicObjectCollection("entryentity").get(1);
        assertEquals("ACTION {\"city\":\"杭州\",\"days\":\"3\"}", step.getString("steptype") + " " + step.getString("stepinput_tag"));
    }

    @Test
    void aFormOperationPausesTheFlowUntilTheClientHasActedOnThePage() {
        open();
        // ispreset marks a form operation, and the node type is PresetOption to match.
        client.run("store gai_operation {\"id\": 52, \"servicename\": \"bizapp.FillBillAction\", \"action\": \"填单\", \"ispreset\": true}");
        JavaPluginAction fill = node(new JavaPluginAction(), 3, ProcessNodeType.PresetOption, null);
        fill.setActionId(52);
        fill.setInParamMap(Collections.singletonList(mapper("amount", 1, "system.user_input")));
        storeProcess(64, flow(Collections.singletonList(fill), new int[]{4, 1, 3, 5, 3, 2}, mapper("billno", 3, "billno")));

        // chat returns at the forward action here, because this run pauses before waitingDone.
        List<String> sent = chat(64, "100", null);
        String line = sent.stream().filter(text -> text.contains("\"action\":\"forward\"")).findFirst().orElse("");
        JSONObject data = JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("data");
        assertEquals("javaAction", data.getString("type"));
        PageCache cache = new PageCache(context.getAssistantPageId());
        // The instructions for the client sit in the assistant page's cache under actionKey: set
        // field amount to the user input 100.
        assertEquals("[{\"a\":\"setValue\",\"key\":\"amount\",\"value\":\"100\"}]", cache.get(data.getString("actionKey")));
        // The flow is paused, so no waitingDone has been sent yet.
        assertTrue(sent.stream().noneMatch(text -> text.contains("waitingDone")), sent.toString());

        // The forward message cached under forwardMsgKey is handed to HandlerFactory.callback,
        // which resumes the flow.
        ForwardMessage forward = JSON.parseObject(cache.get(data.getString("forwardMsgKey")), ForwardMessage.class);
        assertEquals(Errors.OK, HandlerFactory.callback(forward).getErrorCode());
        assertEquals("填单-100", answer(waitFor("waitingDone")));
        DynamicObject log = rows("gai_log", "sessionid", Long.parseLong(context.getChatSessionId())).get(0);
        // After resuming, the answer and the log output both carry the operation's result, and the
        // log holds three steps.
        assertEquals("填单-100 3", log.getString("traceoutput") + " " + log.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void withoutAProcessTheAssistantsPromptAnswersAndAnEmptyInputIsRefused() {
        open();
        ChatMessage empty = new ChatMessage();
        empty.setUserInput(" ");
        // A whitespace-only input is refused with INPUT_NOT_EMPTY_ERROR.
        assertEquals(Errors.INPUT_NOT_EMPTY_ERROR, HandlerFactory.runHandler(context, empty).getErrorCode());

        // Before any prompt numbered ASSISTANT exists, the answer reports that the prompt holds
        // nothing about the question.
        assertEquals("I found nothing in the prompt about: When does the office open?", answer(chat(0, "When does the office open?", null)));
        // Once stored, the prompt numbered ASSISTANT answers. Its log is named after the prompt's
        // name, and its first step is an LLM step.
        client.run("store gai_prompt {\"id\": 32, \"number\": \"ASSISTANT\", \"name\": \"前台\", \"language_model\": \"gpt-35-turbo\","
                + " \"prompt_tag\": \"Our office opens at nine. Lunch is at noon.\"}");
        assertEquals("Our office opens at nine.", answer(chat(0, "When does the office open?", null)));
        DynamicObject log = rows("gai_log", "traceoutput", "Our office opens at nine.").get(0);
        assertEquals("前台 LLM", log.getString("name") + " " + log.getDynamicObjectCollection("entryentity").get(0).getString("steptype"));
    }

    @Test
    void stopStreamFromThePanelEndsTheAssistantsOrAProcesssAnswerShortAndAnUnknownTaskChangesNothing() {
        open();
        client.run("store gai_prompt {\"id\": 33, \"number\": \"P3\", \"language_model\": \"gpt-35-turbo\","
                + " \"prompt_tag\": \"Our travel policy says that each trip needs the approval of a manager first.\"}");
        LLMAction llm = node(new LLMAction(), 3, ProcessNodeType.Llm, null);
        llm.setLlmPromptId(33);
        storeProcess(66, flow(Collections.singletonList(llm), new int[]{4, 1, 3, 5, 3, 2}, mapper("answer", 3, "gpt_output")));
        String office = "I found nothing in the prompt about: When does the office open on a rainy day?";
        // Each run holds the chat event JSON, the full answer, the expected flowId (0 for the
        // assistant prompt, 66 for the process) and the task id to stop. An empty task id means
        // the one the page was given.
        String[][] runs = {{"{\"input\": \"When does the office open on a rainy day?\"}", office, "0", ""},
                {"{\"input\": \"travel policy\", \"processId\": \"66\"}", "Our travel policy says that each trip needs the approval of a manager first.", "66", ""},
                {"{\"input\": \"Is parking free?\"}", "I found nothing in the prompt about: Is parking free?", "0", "1"}};
        for (String[] run : runs) {
            List<String> sent = new ArrayList<>(client.run("event gpt_gai chat " + run[0]));
            sent.addAll(waitFor("\"content\""));
            // The line that carries flowId also carries the taskId of the answer being streamed.
            String started = sent.stream().filter(line -> line.contains("\"flowId\"")).findFirst().orElse("");
            JSONObject data = JSON.parseObject(started.substring(started.indexOf('{'))).getJSONObject("data");
            assertEquals(run[2], data.getString("flowId"));
            // The third run stops task 1, not its own task, so its answer must come out whole with
            // stopped false.
            String taskId = run[3].isEmpty() ? data.getString("taskId") : run[3];
            client.run("event gpt_gai stopStream {\"taskId\": \"" + taskId + "\", \"flowId\": \"" + run[2] + "\"}");
            sent.addAll(waitFor("waitingDone"));
            String end = answer(sent);
            boolean stopped = run[3].isEmpty();
            // A stopped answer must be a strict prefix of the full text, while an unstopped one
            // must equal it.
            assertTrue(stopped ? end.length() < run[1].length() && run[1].startsWith(end) : end.equals(run[1]), sent.toString());
            assertTrue(sent.stream().anyMatch(line -> line.contains("\"stopped\":" + stopped)), sent.toString());
            // Whatever answer the panel ended with is saved exactly once as a message.
            assertEquals(1, rows("gai_chat_message", "content", end).size());
        }
    }

    @Test
    void aRunThatFailsPushesItsErrorAndStopsWaiting() {
        open();
        // The LLM node gets no prompt id, so the run pushes an error naming n3, and waitingDone
        // still follows.
        storeProcess(65, flow(Collections.singletonList(node(new LLMAction(), 3, ProcessNodeType.Llm, null)),
                new int[]{4, 1, 3, 5, 3, 2}));
        List<String> sent = chat(65, "你好", null);
        assertTrue(sent.stream().anyMatch(line -> line.contains("\"action\":\"error\"") && line.contains("大模型节点[n3]未选择提示词。")), sent.toString());
        assertTrue(sent.stream().anyMatch(line -> line.contains("waitingDone")), sent.toString());
    }
}
