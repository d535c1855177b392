/*
 * Runs agents in the chat control gpt_gai and checks answers, tool calls, stored messages, trace
 * logs and cancelling. Each chat sends a chat event, then polls with sleep commands until a line
 * contains waitingDone, so answers that arrive later are collected too. pushed picks the first
 * setData line for gpt_gai that holds a given fragment and returns its data object. The push with
 * finish false carries the run id used for trace queries and cancelling, and the one with finish
 * true carries the answer. Tools are seeded as gai_tool records holding either an OpenAPI schema
 * served by a local PetApi or an action class and method.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Client;
import host.Store;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * An agent answering in its form's playground (gai_agent, control gpt_gai) through the LLM stand-in: with its
 * instructions, prompt and repo's chunks, calling its OpenAPI tool (PetApi) or custom-action tool when the model
 * asks; the run stored, traced, shown as trace logs, and cancelled.
 */
class GaiAgentChatTest {

    /** A custom action that takes a while, so that a run can be cancelled while it works. */
    public static class SlowAction {
        /**
         * Sleeps 400 ms, longer than several polls, so a cancel can arrive while it works. It then
         * returns the action name under the key done.
         */
        public Map<String, String> invokeAction(String action, Map<String, String> params) throws InterruptedException {
            Thread.sleep(400);
            return Collections.singletonMap("done", action);
        }
    }

    /**
     * Builds an enabled gai_tool record whose number is T plus the id, for example T12, with the
     * config stored as a JSON string in config_tag.
     */
    private static String tool(long id, String type, JSONObject config) {
        return new JSONObject().fluentPut("id", id).fluentPut("number", "T" + id).fluentPut("tool_type", type)
                .fluentPut("enable", "1").fluentPut("config_tag", config.toJSONString()).toJSONString();
    }

    /**
     * Builds an action-tool config for app gai with the class, the method and one string input per
     * name given, for example city and days.
     */
    private static JSONObject action(String className, String action, String... params) {
        JSONArray inputs = new JSONArray();
        for (String param : params) {
            inputs.add(new JSONObject().fluentPut("paramName", param).fluentPut("paramType", "string"));
        }
        return new JSONObject().fluentPut("appId", "gai").fluentPut("serviceName", className).fluentPut("action", action)
                .fluentPut("inputParams", inputs);
    }

    /** What the playground got for the input, until the panel stopped waiting. */
    private static List<String> chat(Client client, String input) {
        // The returned lines are copied into an ArrayList so that until can append to them.
        return until(client, new ArrayList<>(client.run("event gpt_gai chat {\"input\": \"" + input + "\"}")), "waitingDone");
    }

    /** The lines sent, and those sent after them until a line holds the end. */
    private static List<String> until(Client client, List<String> sent, String end) {
        // Issues at most 100 sleep commands and returns whatever was collected even if the end
        // never shows. A caller's pushed then fails with all the lines in its message.
        for (int i = 0; i < 100 && sent.stream().noneMatch(line -> line.contains(end)); i++) {
            sent.addAll(client.run("sleep 30"));
        }
        return sent;
    }

    private static JSONObject pushed(List<String> sent, String part) {
        for (String line : sent) {
            if (line.contains(" setData gpt_gai ") && line.contains(part)) {
                // The JSON starts at the line's first brace, and only its data member is returned.
                return JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("data");
            }
        }
        // No matching push fails the test and shows everything that was sent.
        throw new AssertionError(sent.toString());
    }

    @Test
    void theAgentAnswersFromItsRepoAndCallsItsToolsAndItsRunIsStoredAndTraced() throws IOException {
        try (PetApi api = new PetApi(); InputStream in = PetApi.class.getResourceAsStream("/pets.json")) {
            Client client = new Client();
            List<String> texts = Arrays.asList("The canteen serves lunch from noon every weekday.", "Travel expenses are paid back within ten days.");
            // The chunks are embedded with the same model the repo names in index_method, so the
            // search made while chatting can match them.
            List<List<Float>> vectors = EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).embedding(texts).getVectorList();
            client.run("store gai_repo_info {\"id\": 921, \"index_method\": \"text-embedding-ada-002\"}");
            client.run("store gai_text_chunk {\"id\": 931, \"repoid\": 921, \"content\": \"" + texts.get(0) + "\"}");
            client.run("store gai_text_chunk {\"id\": 932, \"repoid\": 921, \"content\": \"" + texts.get(1) + "\"}");
            // Ids, repo ids and vectors go in as parallel lists in the same order: 931 and 932,
            // both in repo 921.
            MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).insert(Arrays.asList(931L, 932L), Arrays.asList(921L, 921L), vectors);
            client.run("store gai_prompt {\"id\": 31, \"number\": \"P1\", \"prompt_tag\": \"Pets are welcome on Fridays.\"}");
            // The schema's server placeholder is replaced with the running PetApi's base URL, so
            // the tool's calls reach it.
            String swagger = new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8).replace("http://127.0.0.1:${port}", api.url(""));
            // listPets is listed but disabled, which is why the listPets chat below finds nothing.
            JSONArray apis = JSON.parseArray("[{\"operationId\": \"getPet\", \"enable\": 1}, {\"operationId\": \"listPets\", \"enable\": 0}]");
            // Service auth sends the configured key in the X-Api-Key header.
            client.run("store gai_tool " + tool(11, "openapi", new JSONObject().fluentPut("authtype", "service").fluentPut("swaggerSchema", swagger)
                    .fluentPut("serviceConfig", new JSONObject().fluentPut("location", "header").fluentPut("paramName", "X-Api-Key")
                            .fluentPut("paramValue", "secret")).fluentPut("apiList", apis)));
            client.run("store gai_tool " + tool(12, "action", action("bizapp.WeatherAction", "weather", "city", "days")));
            client.run("store gai_agent {\"id\": 41, \"number\": \"A1\", \"name\": \"前台\", \"llm\": \"gpt-35-turbo\", \"roledesc\": \"You greet staff.\","
                    + " \"gai_agent_repo\": [{\"repo\": 921}], \"gai_agent_prompt\": [{\"prompt\": 31}], \"gai_agent_tool\": [{\"tool\": 11}, {\"tool\": 12}]}");
            client.run("bill gai_agent 41");
            // The chat session id is kept in the page cache and is used below to find the stored
            // messages.
            String session = client.getCurrent().getPageCache().get("chatSessionId");

            List<String> sent = chat(client, "When are travel expenses paid back?");
            // The run id taken here is used later to query this run's trace logs.
            String runId = pushed(sent, "\"finish\":false").getString("runId");
            // The first answer comes from the repo chunk, the second from prompt P1.
            assertEquals("Travel expenses are paid back within ten days.", pushed(sent, "\"finish\":true").getString("content"));
            assertEquals("Pets are welcome on Fridays.", pushed(chat(client, "Are pets welcome?"), "\"finish\":true").getString("content"));
            assertTrue(pushed(chat(client, "listPets limit=3"), "\"finish\":true").getString("content").startsWith("I found nothing"));

            // The content is JSON naming the request's method and path, with petId 7 filled into
            // the path.
            JSONObject answer = JSON.parseObject(pushed(chat(client, "getPet petId=7"), "\"finish\":true").getString("content"));
            assertEquals("GET /pets/7", answer.getString("method") + " " + answer.getString("path"));
            // The action's result appears under the key weather.
            assertEquals("{\"weather\":\"weather：深圳未来3天晴\"}", pushed(chat(client, "weather city=深圳 days=3"), "\"finish\":true").getString("content"));

            List<DynamicObject> messages = Store.find("gai_chat_message", new QFilter[]{new QFilter("sessionid", "=", Long.parseLong(session))});
            // Five chats each store one user message and one assistant message, giving ten rows.
            assertEquals(10, messages.size());
            // The first message is the user's, with skill type AGENT and skill id 0. The next is
            // the assistant's reply, with the user message as its parent.
            assertEquals("USER/AGENT/0", messages.get(0).getString("type") + "/" + messages.get(0).getString("skilltype") + "/" + messages.get(0).getString("skillid"));
            assertEquals("ASSISTANT/" + messages.get(0).getPkValue(), messages.get(1).getString("type") + "/" + messages.get(1).getString("parentid"));
            JSONObject logs = pushed(client.run("event gpt_gai queryTraceLogs {\"runId\": \"" + runId + "\"}"), "queryTraceLogs");
            assertEquals("When are travel expenses paid back?", logs.getJSONArray("traces").getJSONObject(0).getString("traceinput"));
            // The weather run is found in gai_log by its input, and its traceid serves as the run
            // id for the query.
            DynamicObject weather = Store.find("gai_log", new QFilter[]{new QFilter("traceinput", "=", "weather city=深圳 days=3")}).get(0);
            logs = pushed(client.run("event gpt_gai queryTraceLogs {\"runId\": \"" + weather.getLong("traceid") + "\"}"), "queryTraceLogs");
            // The run's steps are a model call, the tool call, then a second model call.
            assertEquals("LLM TOOL LLM", String.join(" ", logs.getJSONArray("steps").stream()
                    .map(step -> ((JSONObject) step).getString("steptype")).toArray(String[]::new)));
            // The tool step's input holds the parsed arguments, with days kept as the string 3.
            assertEquals("{\"city\":\"深圳\",\"days\":\"3\"}", logs.getJSONArray("steps").getJSONObject(1).getString("stepinput"));
        }
    }

    @Test
    void aSequentialAgentCallsEachToolInItsRowOrderAndAReactOneWhatTheModelPicks() {
        Client client = new Client();
        client.run("store gai_tool " + tool(12, "action", action("bizapp.WeatherAction", "weather", "city")));
        client.run("store gai_tool " + tool(15, "action", action("bizapp.WeatherAction", "forecast", "city")));
        // Both agents share the model and the tool rows, in row order weather then forecast.
        String tools = "\"llm\": \"gpt-35-turbo\", \"gai_agent_tool\": [{\"tool\": 12}, {\"tool\": 15}]}";
        client.run("store gai_agent {\"id\": 41, \"number\": \"A1\", \"rolemode\": \"react\", " + tools);
        client.run("store gai_agent {\"id\": 42, \"number\": \"A2\", \"rolemode\": \"sequential\", " + tools);
        client.run("bill gai_agent 41");
        // The react agent calls only the tool the model picks, forecast.
        assertEquals("{\"weather\":\"forecast：杭州未来1天晴\"}", pushed(chat(client, "forecast city=杭州"), "\"finish\":true").getString("content"));
        client.run("bill gai_agent 42");
        // The sequential agent calls both tools in row order and joins their results with a
        // newline.
        assertEquals("{\"weather\":\"weather：杭州未来1天晴\"}\n{\"weather\":\"forecast：杭州未来1天晴\"}",
                pushed(chat(client, "forecast city=杭州"), "\"finish\":true").getString("content"));
        // fast is not an item of the rolemode combo, so the set is refused and the value stays
        // sequential.
        assertTrue(client.run("set rolemode fast").get(0).contains("fast is not an item of the combo rolemode"));
        assertEquals("sequential", client.getCurrent().getModel().getValue("rolemode"));
    }

    @Test
    void aPostToolGetsTheArgumentsThatAreNoParametersAsItsBodyWithTheCommonBodyParameters() throws IOException {
        try (PetApi api = new PetApi(); InputStream in = PetApi.class.getResourceAsStream("/pets.json")) {
            Client client = new Client();
            String swagger = new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8).replace("http://127.0.0.1:${port}", api.url(""));
            // Only addPet is enabled, and bodyParamList adds an owner field to the request body.
            client.run("store gai_tool " + tool(11, "openapi", new JSONObject().fluentPut("authtype", "service").fluentPut("swaggerSchema", swagger)
                    .fluentPut("serviceConfig", new JSONObject().fluentPut("paramName", "X-Api-Key").fluentPut("paramValue", "secret"))
                    .fluentPut("bodyParamList", JSON.parseArray("[{\"paramName\": \"owner\", \"paramValue\": \"张三\"}]"))
                    .fluentPut("apiList", JSON.parseArray("[{\"operationId\": \"addPet\", \"enable\": 1}]"))));
            client.run("store gai_agent {\"id\": 41, \"number\": \"A1\", \"llm\": \"gpt-35-turbo\", \"gai_agent_tool\": [{\"tool\": 11}]}");
            client.run("bill gai_agent 41");
            // id and name are neither path nor query parameters, so they go into the JSON body.
            chat(client, "addPet id=3 name=Tom");
            assertEquals("POST /pets application/json; charset=UTF-8", String.join(" ", api.last().getString("method"),
                    api.last().getString("path"), api.last().getString("contentType")));
            // The bodies are compared as parsed JSON, so key order does not matter. id 3 and name
            // Tom come from the input, and owner comes from the common body parameters.
            assertEquals(JSON.parseObject("{\"id\":3,\"name\":\"Tom\",\"owner\":\"张三\"}"), JSON.parseObject(api.last().getString("body")));
        }
    }

    @Test
    void aToolAndAPromptMadeInTheirFormsAreOfferedToANewAgentOfTheUsersOrgAndUsedInItsPlayground() {
        Client client = new Client();
        // Split on the bar: make an action tool with one city input, then save and enable it. Make
        // prompt P1 and save it. Finally create an agent from the list and focus its form, page5.
        for (String line : ("store bos_org {\"id\": 100000}|store bos_app {\"id\": 200, \"number\": \"gai\"}|bill gai_tool|set tool_type action"
                + "|set name 天气|set serviceapp 200|set servicename bizapp.WeatherAction|set actionname weather|op actioninputadd"
                + "|set input_var_name[0] city|set input_var_type[0] string|set input_var_desc[0] 城市|item tbmain bar_save|item tbmain bar_enable"
                + "|close|bill gai_prompt|set number P1|set prompt_tag \"Pets are welcome on Fridays.\"|item tbmain bar_save|close"
                + "|list gai_agent|op newagent|set name 前台|click btnok|focus page5").split("\\|")) {
            client.run(line);
        }
        for (String skill : new String[]{"tool", "prompt"}) {
            // For tool and then prompt, addSkill opens a selection list that must hold exactly the
            // one record made above. That record is then picked and confirmed.
            List<String> sent = client.run("event agent_edit addSkill {\"skillType\": \"" + skill + "\"}");
            assertTrue(sent.stream().anyMatch(line -> line.startsWith("bos_listf7 listData billlistap {\"dataCount\":1,")), sent.toString());
            client.run("select billlistap 0");
            client.run("click btnok");
        }
        client.run("item tbmain bar_save");
        // The saved agent answers with the tool it was given and with the prompt's text.
        assertEquals("{\"weather\":\"weather：深圳未来1天晴\"}", pushed(chat(client, "weather city=深圳"), "\"finish\":true").getString("content"));
        assertEquals("Pets are welcome on Fridays.", pushed(chat(client, "Are pets welcome?"), "\"finish\":true").getString("content"));
    }

    @Test
    void aRunIsCancelledAndFailuresAreReported() {
        Client client = new Client();
        // Tool 13 runs SlowAction. Tool 14's server uses port 1, and its call is reported as
        // failed.
        client.run("store gai_tool " + tool(13, "action", action(SlowAction.class.getName(), "slow")));
        client.run("store gai_tool " + tool(14, "openapi", new JSONObject().fluentPut("swaggerSchema", "{\"openapi\": \"3.0.1\", \"servers\": "
                + "[{\"url\": \"http://127.0.0.1:1\"}], \"paths\": {\"/x\": {\"get\": {\"operationId\": \"getX\"}}}}")
                .fluentPut("apiList", JSON.parseArray("[{\"operationId\": \"getX\", \"enable\": 1}]"))));
        client.run("store gai_agent {\"id\": 41, \"number\": \"A1\", \"llm\": \"gpt-35-turbo\", \"gai_agent_tool\": [{\"tool\": 13}, {\"tool\": 14}]}");
        // Agent 42 has no model; it is used last for the missing-model error.
        client.run("store gai_agent {\"id\": 42, \"number\": \"A2\"}");
        client.run("bill gai_agent 41");

        List<String> sent = new ArrayList<>(client.run("event gpt_gai chat {\"input\": \"please slow down\"}"));
        String runId = pushed(sent, "\"finish\":false").getString("runId");
        // The cancel is sent as soon as the run id appears, while SlowAction is still sleeping.
        sent.addAll(client.run("event gpt_gai agentCancel {\"runId\": \"" + runId + "\"}"));
        until(client, sent, "waitingDone");
        // The final push is marked stopped, and the run's log records 运行已终止 ("run terminated") as
        // its output.
        assertTrue(pushed(sent, "\"finish\":true").getBooleanValue("stopped"), sent.toString());
        assertEquals("运行已终止。", Store.find("gai_log", new QFilter[]{new QFilter("traceid", "=", Long.parseLong(runId))}).get(0).getString("traceoutput"));
        // Only one message row exists after the cancelled run.
        assertEquals(1, Store.find("gai_chat_message", null).size());

        // The failed tool call's answer starts with "tool call failed" and the code -1.
        assertTrue(pushed(chat(client, "getX now"), "\"finish\":true").getString("content").startsWith("工具调用失败（-1）"));
        // Empty input gives an error push with code gai.input.empty.
        assertEquals("gai.input.empty", pushed(chat(client, ""), "\"action\":\"error\"").getString("code"));
        client.run("bill gai_agent 42");
        // An agent without a model gets an error push saying no language model is configured.
        assertEquals("智能体未配置语言模型。", pushed(chat(client, "hello"), "\"action\":\"error\"").getString("message"));
    }

    @Test
    void theAssistantAnswersWithTheAgentChosenAndCancelsItsRun() {
        Client client = new Client();
        client.run("store gai_tool " + tool(13, "action", action(SlowAction.class.getName(), "slow")));
        client.run("store gai_agent {\"id\": 43, \"number\": \"A3\", \"llm\": \"gpt-35-turbo\", \"enable\": \"1\", \"roledesc\": \"The canteen opens at noon.\"}");
        client.run("store gai_agent {\"id\": 44, \"number\": \"A4\", \"llm\": \"gpt-35-turbo\", \"enable\": \"1\","
                + " \"roledesc\": \"The canteen opens at eleven.\", \"gai_agent_tool\": [{\"tool\": 13}]}");
        // The assistant form is initialised with the initial event before any chat.
        client.run("open gai_gpt_conversation");
        client.run("event gpt_gai initial {}");
        // Each answer comes from the chosen agent's role description, so skillId decides which
        // agent replies.
        assertEquals("The canteen opens at noon.", pushed(withAgent(client, 43, "When does the canteen open?", "waitingDone"), "\"finish\":true").getString("content"));
        assertEquals("The canteen opens at eleven.", pushed(withAgent(client, 44, "When does the canteen open?", "waitingDone"), "\"finish\":true").getString("content"));
        // Polling stops at the first line holding runId, so the run is still going when the cancel
        // is sent.
        String runId = pushed(withAgent(client, 44, "please slow down", "runId"), "runId").getString("runId");
        List<String> sent = until(client, new ArrayList<>(client.run("event gpt_gai agentCancel {\"runId\": \"" + runId + "\"}")), "waitingDone");
        assertTrue(pushed(sent, "\"finish\":true").getBooleanValue("stopped"), sent.toString());
    }

    /** What the assistant got for the input to the agent, until a line holds the end. */
    private static List<String> withAgent(Client client, long agentId, String input, String end) {
        // Sends a chat routed to the given agent by skillType AGENT and skillId. The input goes
        // into the JSON unescaped, so it must contain no quotes or backslashes.
        return until(client, new ArrayList<>(client.run(String.format("event gpt_gai chat {\"input\": \"%s\", \"skillType\": \"AGENT\","
                + " \"skillId\": \"%s\"}", input, agentId))), end);
    }
}
