/*
 * Tests that drive the assistant panel through a host Client with text commands and check the
 * lines the server sends back; every test builds its own Client, directly or through panel().
 * Records the events read are seeded first with "store" commands, and results are read back from
 * Store and from page caches. sent() matches one line that holds every given part. event() and
 * chat() keep collecting output in 50 ms sleeps until an end marker shows up, since chat replies
 * arrive after the event call returns.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Client;
import host.Store;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The assistant panel (gpt_gai_form_embedded, custom control gpt_gai), opened from the developer test page so that
 * it sits in a form.
 */
class GaiAssistantPluginTest {

    /** The panel, opened in the test page (page1) as page2. */
    private static Client panel() {
        Client client = new Client();
        client.run("open gai_test");
        // The toolbar click on the test page is what opens the panel inside that form; later
        // events address its control gpt_gai.
        client.run("item toolbar click");
        return client;
    }

    /**
     * True only when a single line holds all the parts, not when they are spread over lines: ["a
     * b", "c"] with parts "a" and "c" gives false. An empty list gives false.
     */
    private static boolean sent(List<String> sent, String... parts) {
        return sent.stream().anyMatch(line -> {
            for (String part : parts) {
                // The first missing part rules this line out.
                if (!line.contains(part)) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * A click, a direct open and events on a fresh panel. The direct open with a formId shows the
     * licence message instead of the panel content. The skill list stays empty while the temporary
     * skill list shows a stored enabled process.
     */
    @Test
    void thePanelOpensBehindTheLicenceAndLicensedSkillsOnly() {
        Client client = new Client();
        client.run("open gai_test");
        List<String> sent = client.run("item toolbar click");
        // The first open must hide the icon and the side switch and start with the initial action,
        // all in one setData line.
        assertTrue(sent(sent, "gpt_gai_form_embedded setData gpt_gai", "\"showIcon\":false", "\"switchSide\":false", "\"action\":\"initial\""), sent.toString());
        sent = client.run("open gpt_gai_form_embedded {\"formId\": \"bos_devpn_formdesign\"}");
        assertTrue(sent.contains("gpt_gai_form_embedded showMessage \"当前功能依赖AI开发平台许可，请联系管理员。\""), sent.toString());

        sent = client.run("event gpt_gai initial {}");
        // Reads the session id the initial event cached on the current page, so the reply can be
        // checked against it.
        String session = client.getCurrent().getPageCache().get("chatSessionId");
        assertTrue(sent(sent, "\"chatSessionId\":\"" + session + "\"", "\"showIcon\":false", "\"userAgree\":false"), sent.toString());
        sent = client.run("event gpt_gai newChat {}");
        // newChat must replace the cached session id, not keep it.
        assertFalse(session.equals(client.getCurrent().getPageCache().get("chatSessionId")));
        assertTrue(sent(sent, "\"action\":\"newChat\""), sent.toString());

        client.run("store gai_process {\"id\": 41, \"number\": \"P1\", \"name\": \"请假\", \"enable\": \"1\"}");
        sent = client.run("event gpt_gai getSkillList {}");
        // Process 41 is stored and enabled, yet getSkillList is expected to send an empty data
        // list.
        assertTrue(sent.contains("gpt_gai_form_embedded setData gpt_gai {\"data\":[],\"action\":\"processList\"}"), sent.toString());
        sent = client.run("event gpt_gai getTempSkillList {}");
        // getTempSkillList does list process 41 with its id and name.
        assertTrue(sent(sent, "\"id\":41", "\"name\":\"请假\""), sent.toString());
        client.run("event gpt_gai statusChanged {\"gaiShowStatus\": \"true\"}");
        // The visibility flag sent as gaiShowStatus is kept in the page cache under
        // control_visible_status.
        assertEquals("true", client.getCurrent().getPageCache().get("control_visible_status"));
    }

    /** What the server sends for the chat, until the panel stops waiting. */
    static List<String> chat(Client client, String args) {
        return event(client, "chat " + args, "waitingDone");
    }

    /** What the server sends for the event of gpt_gai, until a line holds the end. */
    private static List<String> event(Client client, String event, String end) {
        // Wrapping the first output in an ArrayList lets later sleep output be appended to it.
        List<String> sent = new ArrayList<>(client.run("event gpt_gai " + event));
        // At most 100 sleeps of 50 ms, about 5 seconds. If the end never shows up, whatever
        // arrived is returned, and the caller's assertion fails with those lines in its message.
        for (int i = 0; i < 100 && !sent(sent, end); i++) {
            sent.addAll(client.run("sleep 50"));
        }
        return sent;
    }

    @Test
    void chatRunsTheProcessNamedOrTheAssistantAndRefusesAnEmptyInput() {
        Client client = panel();
        Flow flow = new Flow();
        flow.initNewFlow();
        flow.getStart().setInputVars(new ArrayList<>(Collections.singletonList(new Var("system.user_input", "string", ""))));
        Transfer line = new Transfer();
        line.setId(3);
        line.setFromNodeId(1);
        line.setToNodeId(2);
        flow.appendNewTransfersInFlowDesignMode(new ArrayList<>(Collections.singletonList(line)));
        VarMapper output = new VarMapper();
        output.setInVarName("answer");
        output.setOutNodeId(1);
        output.setOutVarName("system.user_input");
        flow.getEnd().setOutParamMap(Collections.singletonList(output));
        // The flow is stored as a base64 string in the process's flow field, with number ECHO and
        // enable "1", so processNumber can find it.
        client.run("store gai_process {\"id\": 41, \"number\": \"ECHO\", \"enable\": \"1\", \"flow\": \"" + JsonUtil.toBase64String(flow) + "\"}");

        List<String> sent = chat(client, "{\"input\": \"回声\", \"processNumber\": \"ECHO\"}");
        assertTrue(sent(sent, "gpt_gai_form_embedded setData gpt_gai", "\"content\":\"回声\"", "\"action\":\"chat\""), sent.toString());
        sent = chat(client, "{\"input\": \"Who are you?\"}");
        // Without processNumber the assistant answers and finishes, and nothing of the echo
        // process appears.
        assertTrue(sent(sent, "\"action\":\"chat\"", "\"finish\":true") && !sent(sent, "回声"), sent.toString());
        sent = chat(client, "{\"input\": \"\"}");
        // An empty input gives an error action with code gai.input.empty rather than a chat reply.
        assertTrue(sent(sent, "\"code\":\"gai.input.empty\"", "\"action\":\"error\""), sent.toString());
    }

    @Test
    void aFormOperationPausesTheProcessAndForwardActsOnThePageThenResumesItOnce() {
        Client client = panel();
        client.run("store gai_operation {\"id\": 52, \"servicename\": \"bizapp.FillBillAction\", \"action\": \"填单\"}");
        Flow flow = JsonUtil.fromJson("{\"start\": {\"id\": 1, \"type\": \"1\", \"transferOutList\": [4], \"inputVars\": [{\"name\": \"system.user_input\"}]},"
                + " \"end\": {\"id\": 2, \"type\": \"2\", \"transferInList\": [5], \"outParamMap\": [{\"inVarName\": \"billno\", \"outNodeId\": 3, \"outVarName\": \"billno\"}]},"
                + " \"actions\": [{\"id\": 3, \"type\": \"5\", \"actionId\": 52, \"transferInList\": [4], \"transferOutList\": [5],"
                + " \"inParamMap\": [{\"inVarName\": \"amount\", \"outNodeId\": 1, \"outVarName\": \"system.user_input\"}]}],"
                + " \"transfers\": [{\"id\": 4, \"fromNodeId\": 1, \"toNodeId\": 3}, {\"id\": 5, \"fromNodeId\": 3, \"toNodeId\": 2}]}", Flow.class);
        client.run("store gai_process {\"id\": 42, \"number\": \"FILL\", \"enable\": \"1\", \"flow\": \"" + JsonUtil.toBase64String(flow) + "\"}");

        // Waits for the forward action, not for waitingDone, because the process stops there.
        List<String> sent = event(client, "chat {\"input\": \"100\", \"processNumber\": \"FILL\"}", "\"action\":\"forward\"");
        // Cutting at the first '{' drops the "gpt_gai_form_embedded setData gpt_gai " prefix. The
        // JSON's data field is then sent back unchanged as the forward event's argument.
        String line = sent.stream().filter(text -> text.contains("\"action\":\"forward\"")).findFirst().get();
        // No waitingDone before the forward shows the process is still paused.
        assertFalse(sent(sent, "waitingDone"), sent.toString());
        sent = event(client, "forward " + JSON.parseObject(line.substring(line.indexOf('{'))).getString("data"), "waitingDone");
        // The forward acts on page1, the test page the panel sits in: it sets amount to the input
        // "100".
        assertTrue(sent.contains("gpt_gai_form_embedded addAction sendDynamicFormAction {\"pageId\":\"page1\",\"actions\":[{\"a\":\"setValue\","
                + "\"value\":\"100\",\"key\":\"amount\"}]}"), sent.toString());
        // The operation's result "填单-100" comes back as the finished chat content.
        assertTrue(sent(sent, "\"content\":\"填单-100\"", "\"finish\":true"), sent.toString());
        // Replays the same forward data and waits 500 ms: nothing may be sent, so the paused
        // process resumes only once.
        sent = client.run("event gpt_gai forward " + JSON.parseObject(line.substring(line.indexOf('{'))).getString("data"));
        sent.addAll(client.run("sleep 500"));
        assertTrue(sent.isEmpty(), sent.toString());
        // Exactly two chat messages are stored after the run and the replayed forward.
        assertEquals(2, Store.find("gai_chat_message", null).size());
    }

    /**
     * A session started in gai_portal is loaded by id in a panel on the test page. Chatting on
     * with that id sends the reply to this panel, tagged with that session id. A stored session 11
     * also loads by id.
     */
    @Test
    void aSessionOfAnotherPanelOrAStoredOneOpensAndChatsOnInThePanelThatAsks() {
        Client client = new Client();
        client.run("open gai_portal");
        // The portal's session id is read from its page cache before the current page changes.
        String session = client.getCurrent().getPageCache().get("chatSessionId");
        chat(client, "{\"input\": \"Who are you?\"}");
        client.run("open gai_test");
        client.run("item toolbar click");
        List<String> sent = client.run("event gpt_gai getChatItemList {\"id\": \"" + session + "\"}");
        assertTrue(sent(sent, "gpt_gai_form_embedded setData gpt_gai", "\"content\":\"Who are you?\"", "getChatItemList"), sent.toString());
        sent = chat(client, "{\"id\": \"" + session + "\", \"input\": \"Are you there?\"}");
        // The reply must carry the portal's session id, and no line may be addressed to
        // gai_portal.
        assertTrue(sent(sent, "gpt_gai_form_embedded setData gpt_gai", "\"id\":\"" + session + "\"", "\"finish\":true") && !sent(sent, "gai_portal"), sent.toString());
        // Userid 100001 is the owner whose sessions the panel lists, as the paging test shows by
        // leaving out the userid 2 session.
        client.run("store gai_chat_session {\"id\": 11, \"name\": \"旧的\", \"userid\": 100001}");
        client.run("store gai_chat_message {\"id\": 21, \"sessionid\": 11, \"type\": \"user\", \"content\": \"你好\"}");
        sent = client.run("event gpt_gai getChatItemList {\"id\": \"11\"}");
        assertTrue(sent(sent, "gpt_gai_form_embedded setData gpt_gai", "\"content\":\"你好\""), sent.toString());
    }

    /**
     * Paging starts from the highest id. With three sessions, two of them owned by 100001,
     * pageSize 1 gives 12 with lastId 12 and hasMore true. The next page after 12 gives 11 with
     * hasMore false, and never session 13 of userid 2.
     */
    @Test
    void chatHistoryIsPagedRenamedDeletedAndRated() {
        Client client = panel();
        client.run("store gai_chat_session {\"id\": 11, \"name\": \"旧的\", \"userid\": 100001}");
        client.run("store gai_chat_session {\"id\": 12, \"name\": \"新的\", \"userid\": 100001}");
        client.run("store gai_chat_session {\"id\": 13, \"name\": \"别人的\", \"userid\": 2}");
        client.run("store gai_chat_message {\"id\": 21, \"sessionid\": 12, \"type\": \"user\", \"content\": \"你好\"}");
        List<String> sent = client.run("event gpt_gai getChatInfoList {\"pageSize\": 1}");
        assertTrue(sent(sent, "\"list\":[{", "\"id\":\"12\"", "\"lastId\":\"12\"", "\"hasMore\":true", "getChatInfoList"), sent.toString());
        sent = client.run("event gpt_gai getChatInfoList {\"pageSize\": 5, \"lastId\": \"12\"}");
        assertTrue(sent(sent, "\"id\":\"11\"", "\"hasMore\":false") && !sent(sent, "别人的"), sent.toString());
        // newChat with an id switches the panel to that session, so getChatItemList with no id
        // lists its message.
        client.run("event gpt_gai newChat {\"id\": \"12\"}");
        sent = client.run("event gpt_gai getChatItemList {}");
        assertTrue(sent(sent, "\"content\":\"你好\"", "getChatItemList"), sent.toString());

        sent = client.run("event gpt_gai renameChat {\"sessionId\": \"11\", \"title\": \"报销\"}");
        assertEquals("报销", Store.load("gai_chat_session", 11).getString("name"));
        assertTrue(sent(sent, "\"title\":\"报销\"", "renameChat"), sent.toString());
        client.run("event gpt_gai deleteChat {\"sessionId\": \"11\"}");
        // Deleting sets enable to "0" and keeps the record.
        assertEquals("0", Store.load("gai_chat_session", 11).getString("enable"));
        client.run("event gpt_gai renameChat {\"sessionId\": \"13\", \"title\": \"改名\"}");
        client.run("event gpt_gai deleteChat {\"sessionId\": \"13\"}");
        // Renaming or deleting session 13 of another user changes nothing: the name stays and
        // enable stays "1".
        assertEquals("别人的1", Store.load("gai_chat_session", 13).getString("name") + Store.load("gai_chat_session", 13).getString("enable"));

        sent = client.run("event gpt_gai saveMsgFeedback {\"messageId\": \"21\", \"feedback\": \"like\", \"content\": \"好\"}");
        DynamicObject message = Store.load("gai_chat_message", 21);
        assertEquals("like好", message.getString("feedback") + message.getString("feedbackcontent"));
        // The feedback reply carries the panel's current session id from its page cache.
        assertTrue(sent(sent, "saveMsgFeedback", "\"id\":\"" + client.getCurrent().getPageCache().get("chatSessionId") + "\""), sent.toString());
        StringBuilder longText = new StringBuilder();
        // 256 characters, one over the 255 limit the error message names.
        for (int i = 0; i < 256; i++) {
            longText.append('长');
        }
        sent = client.run("event gpt_gai saveMsgFeedback {\"messageId\": \"21\", \"feedback\": \"dislike\", \"content\": \"" + longText + "\"}");
        assertTrue(sent.contains("gpt_gai_form_embedded showErrorNotification \"内容长度不允许超过255。\""), sent.toString());
        // The refused feedback leaves the earlier "like" stored.
        assertEquals("like", Store.load("gai_chat_message", 21).getString("feedback"));
    }

    /**
     * File upload limits, bill and list forms opened from the panel, and notifications passed
     * through. Each opened form becomes current, so the test refocuses page2 before the next
     * event. New pages number on from page3 to page6.
     */
    @Test
    void filesFormsAndNotificationsTheFrontAsksFor() {
        Client client = panel();
        // The bytes go into the temp file cache, and the returned URL is what the saveFile event
        // passes as fileUrl.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("a.txt", "附件".getBytes(StandardCharsets.UTF_8), 60);
        // 10485761 is 10 × 1024 × 1024 + 1, one byte over the limit, so the tip notification is
        // shown.
        List<String> sent = client.run("event gpt_gai saveFile {\"name\": \"a.txt\", \"fileSize\": 10485761, \"fileType\": \"text/plain\", \"fileUrl\": \"" + url + "\"}");
        assertTrue(sent.contains("gpt_gai_form_embedded showTipNotification \"文件大小不允许超过10M。\""), sent.toString());
        // UTF-8 encodes the two characters as 6 bytes, matching the declared size. The file is
        // stored as the only gai_chat_file record.
        sent = client.run("event gpt_gai saveFile {\"name\": \"a.txt\", \"fileSize\": 6, \"fileType\": \"text/plain\", \"fileUrl\": \"" + url + "\"}");
        DynamicObject file = Store.find("gai_chat_file", null).get(0);
        assertTrue(sent(sent, "saveFileResult", "\"fileId\":\"" + file.getPkValue() + "\"", "\"purpose\":\"user\"", "\"fileUrl\":\"" + file.getString("fileurl") + "\""), sent.toString());

        // showBillForm without billPkId is refused with the gai.input.empty error.
        sent = client.run("event gpt_gai showBillForm {\"appId\": \"gai\", \"billFormId\": \"gai_prompt\"}");
        assertTrue(sent(sent, "\"code\":\"gai.input.empty\"", "\"action\":\"error\""), sent.toString());
        client.run("store gai_prompt {\"id\": 31, \"number\": \"P1\"}");
        sent = client.run("event gpt_gai showBillForm {\"appId\": \"gai\", \"billFormId\": \"gai_prompt\", \"billPkId\": \"31\"}");
        assertTrue(sent(sent, "gai_prompt showForm page3 MainNewTabPage"), sent.toString());
        client.run("focus page2");
        sent = client.run("event gpt_gai showForm {\"formId\": \"gai_prompt\", \"pkId\": \"31\"}");
        assertTrue(sent(sent, "gai_prompt showForm page4"), sent.toString());
        client.run("focus page2");
        sent = client.run("event gpt_gai openWorkFlow {\"appNumber\": \"gai\", \"entityNumber\": \"gai_repo_info\", \"caption\": \"知识库\"}");
        // openWorkFlow opens a bos_list in a new tab captioned by caption, and fills its list.
        assertTrue(sent(sent, "bos_list showForm page5 MainNewTabPage 知识库") && sent(sent, "bos_list listData billlistap"), sent.toString());
        client.run("focus page2");
        // The method named in the event is sent to the panel with the given message.
        sent = client.run("event gpt_gai showNotification {\"method\": \"showSuccessNotification\", \"msg\": \"完成\"}");
        assertTrue(sent.contains("gpt_gai_form_embedded showSuccessNotification \"完成\""), sent.toString());
        sent = client.run("event gpt_gai showAboutCosmic {}");
        assertTrue(sent(sent, "gai_about_cosmic showForm page6 Modal"), sent.toString());
    }

    /**
     * Three agents are stored, with agent 53 not enabled. A page of two holds the preset 知识问答 and
     * agent 52, with lastId 52 and hasMore true. The page after 52 holds 51 and ends the list
     * without 53. searchKey 差旅 gives agent 52 first in a single page.
     */
    @Test
    void theAgentSquarePagesThroughTheEnabledAgentsWithThePresetsSyncedAndFiltersByName() {
        Client client = panel();
        client.run("store gai_agent {\"id\": 51, \"number\": \"A1\", \"name\": \"报销助手\", \"enable\": \"1\"}");
        client.run("store gai_agent {\"id\": 52, \"number\": \"A2\", \"name\": \"差旅助手\", \"enable\": \"1\"}");
        client.run("store gai_agent {\"id\": 53, \"number\": \"A3\", \"name\": \"停用助手\"}");
        List<String> sent = client.run("event gpt_gai getAgentList {\"pageSize\": 2}");
        assertTrue(sent(sent, "\"list\":[{", "\"name\":\"知识问答\"", "\"id\":\"52\"", "\"lastId\":\"52\"", "\"hasMore\":true", "getAgentList"), sent.toString());
        sent = client.run("event gpt_gai getAgentList {\"pageSize\": 2, \"lastId\": \"52\"}");
        assertTrue(sent(sent, "\"id\":\"51\"", "\"hasMore\":false") && !sent(sent, "停用助手"), sent.toString());
        sent = client.run("event gpt_gai getAgentList {\"searchKey\": \"差旅\"}");
        assertTrue(sent(sent, "\"hasMore\":false", "\"list\":[{\"id\":\"52\",\"name\":\"差旅助手\""), sent.toString());
    }

    /**
     * The tenant agreement opens with its agree and disagree buttons hidden. The user agreement
     * opens with page1 as parent, the form the panel sits in, not the panel. Agreeing sends
     * userAgree true with the panel's session id.
     */
    @Test
    void agreementsOpenOnTheFormThePanelSitsIn() {
        Client client = panel();
        List<String> sent = client.run("event gpt_gai showTenantAgreement {}");
        assertTrue(sent(sent, "gai_privacy_agreement showForm page3 Modal", "tenantAgreement"), sent.toString());
        assertTrue(sent.contains("gai_privacy_agreement setVisible btnagree,btndisagree false"), sent.toString());
        client.run("close");
        client.run("focus page2");
        sent = client.run("event gpt_gai showAgreement {}");
        assertTrue(sent(sent, "gai_privacy_agreement showForm page4 Modal", "userAgreement"), sent.toString());
        // The parent is page1, the test page, even though the event came from page2, the panel.
        assertEquals("page1", host.Host.view("page4").getFormShowParameter().getParentPageId());
        sent = client.run("click btnagree");
        assertTrue(sent.contains("gpt_gai_form_embedded setData gpt_gai {\"data\":{\"chatSessionId\":\""
                + host.Host.view("page2").getPageCache().get("chatSessionId") + "\",\"userAgree\":true},\"action\":\"userAgree\"}"), sent.toString());
    }
}
