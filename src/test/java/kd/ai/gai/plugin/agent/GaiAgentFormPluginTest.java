/*
 * Exercises the agent bill through the host Client, asserting on the command lines the form sends
 * and on records in the Store. Each test seeds records, opens a bill, and drives clicks, entry
 * operations and custom-control events. It then compares the resulting setEnable, setData and
 * notification lines. LOCKED and OPEN_AGAIN are the exact field lists the form disables, or
 * enables again, depending on the agent's type, enable state and preset flag. Saved or copied
 * records are then reloaded to check what was stored.
 */
package kd.ai.gai.plugin.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Client;
import host.Store;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;

/**
 * The agent form (gai_agent): its settings, skills (edit panel agent_edit), save and status, and the playground's
 * events (custom control gpt_gai) other than chat.
 */
class GaiAgentFormPluginTest {

    /**
     * The full list in a lock line, set to false. Comparisons use string equality, so the order
     * and commas must match what the form sends exactly.
     */
    private static final String LOCKED = "picture,number,name,useorg,llm,llmstyle,flexllmstyle,remembercount,app,rolemode,"
            + "prologue,description,roledesc,bar_save,gai_agent_repo,gai_agent_start,gai_agent_tool,gai_agent_prompt,"
            + "gai_agent_process,newentrystart,newentryrepo,deleteentryrepo,deleteentrystart,moveentryupstart,"
            + "moveentrydownstart,newentrytool,deleteentrytool,newentryprompt,deleteentryprompt,newentryprocess,deleteentryprocess";
    /**
     * The subset enabled again with true while an agent is editable: the model, the style, save,
     * the prologue and the start-question entry with its buttons. The repo, tool, prompt and
     * process entries, the name and the number are not in it.
     */
    private static final String OPEN_AGAIN = "llm,llmstyle,flexllmstyle,bar_save,prologue,gai_agent_start,newentrystart,"
            + "deleteentrystart,moveentryupstart,moveentrydownstart";

    /**
     * Every test starts from a fresh Client with organisation 100000 stored, since tools and
     * repositories below name it as useorg. Each extra JSON is stored as a gai_agent record, in
     * the order given.
     */
    private static Client client(String... stored) {
        Client client = new Client();
        client.run("store bos_org {\"id\": 100000, \"name\": \"总部\"}");
        for (String json : stored) {
            client.run("store gai_agent " + json);
        }
        return client;
    }

    /** The last setEnable the form sent. */
    private static String lastEnable(List<String> sent) {
        // Starts at null, so null means no setEnable line was sent at all.
        String last = null;
        for (String line : sent) {
            // Overwrites on every match, so the final setEnable wins; several may be sent while a
            // bill opens, and only the last shows the resulting state.
            last = line.startsWith("gai_agent setEnable ") ? line : last;
        }
        return last;
    }

    /** Whether one line sent holds all the parts. */
    private static boolean sent(List<String> sent, String... parts) {
        // True only when a single line contains every part, in any order; parts spread over
        // different lines do not match.
        return sent.stream().anyMatch(line -> Arrays.stream(parts).allMatch(line::contains));
    }

    @Test
    void anAgentOpensWithItsPlaygroundTitleColoursAndTheLocksItsStateCallsFor() {
        // Five agents: 41 is custom and not enabled, with a style, a colour and one start
        // question. 42 is custom and enabled, 43 is system, 44 is system and preset, and 45 is
        // custom with agentname query_entity.
        Client client = client("{\"id\": 41, \"number\": \"A1\", \"name\": \"一二三四五六七八九十甲乙\", \"type\": \"custom\", \"llmstyle\": \"precision\","
                        + " \"bgcolor\": \"#112233\", \"gai_agent_start\": [{\"question\": \"几点上班？\"}]}",
                "{\"id\": 42, \"number\": \"A2\", \"type\": \"custom\", \"enable\": \"1\"}",
                "{\"id\": 43, \"number\": \"A3\", \"type\": \"system\"}",
                "{\"id\": 44, \"number\": \"A4\", \"type\": \"system\", \"ispreset\": true}",
                "{\"id\": 45, \"number\": \"A5\", \"type\": \"custom\", \"agentname\": \"query_entity\"}");
        List<String> sent = client.run("bill gai_agent 41");
        String session = client.getCurrent().getPageCache().get("chatSessionId");
        // Only the one configured model instance is offered in the llm combo.
        assertTrue(sent.contains("gai_agent setComboItems llm [{\"caption\":\"Azure gpt-35-turbo\",\"value\":\"gpt-35-turbo\"}]"), sent.toString());
        assertTrue(sent(sent, "setData gpt_gai {\"data\":{\"chatSessionId\":\"" + session + "\"", "\"slideEnv\":\"AGENT\"", "\"action\":\"initial\""), sent.toString());
        assertTrue(sent(sent, "\"questions\":[\"几点上班？\"]", "\"action\":\"initAgentPlayground\""), sent.toString());
        // The name is cut to its first ten characters plus an ellipsis: the twelve-character name
        // loses its last two, 甲乙.
        assertTrue(sent.contains("gai_agent setFormTitle \"智能体-一二三四五六七八九十...\""), sent.toString());
        assertTrue(sent.contains("gai_agent updateControlMetadata flextitle {\"bc\":\"#112233\"}"), sent.toString());
        // The selected precision style's label turns white, while the title flex takes the stored
        // bgcolor.
        assertTrue(sent.contains("gai_agent updateControlMetadata llmstylelabel_precision {\"bc\":\"#FFFFFF\"}"), sent.toString());
        assertTrue(sent.contains("gai_agent setMustInput llm true"), sent.toString());
        // An editable custom agent ends with OPEN_AGAIN enabled.
        assertEquals("gai_agent setEnable " + OPEN_AGAIN + " true", lastEnable(sent));

        // Agent 42, stored with enable 1, ends fully locked.
        assertEquals("gai_agent setEnable " + LOCKED + " false", lastEnable(client.run("bill gai_agent 42")));
        sent = client.run("bill gai_agent 43");
        // System agent 43 is locked and marks no field as required. Its last setEnable still opens
        // OPEN_AGAIN, so its model, style, prologue and start questions stay editable.
        assertTrue(sent.contains("gai_agent setEnable " + LOCKED + " false") && !sent(sent, "setMustInput"), sent.toString());
        assertEquals("gai_agent setEnable " + OPEN_AGAIN + " true", lastEnable(sent));
        assertEquals("gai_agent setEnable " + LOCKED + " false", lastEnable(client.run("bill gai_agent 44")));
        // The preset agent stays fully locked even after bar_disable.
        assertEquals("gai_agent setEnable " + LOCKED + " false", lastEnable(client.run("item tbmain bar_disable")));
        // For the query_entity agent, save is enabled on its own.
        assertTrue(client.run("bill gai_agent 45").contains("gai_agent setEnable bar_save true"));
    }

    @Test
    void stylesAvatarsAndEditsReachThePlaygroundAndAModelThatIsNoInstanceIsRefused() {
        Client client = client();
        List<String> sent = client.run("bill gai_agent");
        // A new agent defaults to bgcolor #EAF6FF and type custom.
        assertTrue(sent.contains("gai_agent setValue bgcolor \"#EAF6FF\"") && sent.contains("gai_agent setValue type \"custom\""), sent.toString());
        sent = client.run("click llmstylevector_creativity");
        // Clicking a style's vector stores the upper-case style code and turns that style's flex
        // white.
        assertTrue(sent.contains("gai_agent setValue llmstyle \"CREATIVITY\"")
                && sent.contains("gai_agent updateControlMetadata llmstyleflex_creativity {\"bc\":\"#FFFFFF\"}"), sent.toString());
        client.run("click flexpictureclick");
        client.run("click img_lightpurple");
        sent = client.run("click btnok");
        assertTrue(sent.contains("gai_agent setValue bgcolor \"#F1EDFD\"") && sent.contains("gai_agent updateControlMetadata flextitle {\"bc\":\"#F1EDFD\"}"), sent.toString());
        // Picking the light purple preset and confirming sets its colour, repaints the title and
        // re-initialises the playground. The preset picture path's file name carries the same
        // colour code.
        assertTrue(sent(sent, "\"picture\":\"/gai/gai_agent/picture/kingdee/gai/images/agent/agent_F1EDFD.png\"", "initAgentPlayground"), sent.toString());

        sent = client.run("set llm gpt-4");
        assertTrue(sent.contains("gai_agent showConfirm OK \"未配置语言模型，请进入【AI能力中心】→【服务实例】列表中配置模型API参数。\""), sent.toString());
        // gpt-4 has no configured instance, so a confirm is shown and llm falls back to the empty
        // string.
        assertEquals("", client.getCurrent().getModel().getValue("llm"));
        client.run("set remembercount -3");
        // A negative remember count is reset to zero. signum ignores the BigDecimal's scale, which
        // an equals check against 0 would not.
        assertEquals(0, ((java.math.BigDecimal) client.getCurrent().getModel().getValue("remembercount")).signum());

        // Adds two start questions, 一 then 二.
        client.run("op newentrystart");
        client.run("set question[0] 一");
        client.run("op newentrystart");
        client.run("set question[1] 二");
        client.run("row gai_agent_start 1");
        // With row 1 focused, moving it up swaps the rows, and the playground receives the new
        // order [二, 一].
        sent = client.run("op moveentryupstart");
        assertTrue(sent(sent, "\"questions\":[\"二\",\"一\"]", "initAgentPlayground"), sent.toString());
        // Delete removes 二, which is now at index 0, so the focus moved with the row.
        sent = client.run("op deleteentrystart");
        assertTrue(sent(sent, "\"questions\":[\"一\"]", "initAgentPlayground"), sent.toString());
    }

    @Test
    void anOwnAvatarGoesToTheImageServiceAndShowsWithTheDefaultColourAndATextFileIsRefused(@TempDir Path dir) throws IOException {
        Path png = dir.resolve("me.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        // The text file is uploaded declared as image/png, so its refusal shows the dialog checks
        // the content, not the declared type.
        Path text = Files.write(dir.resolve("notes.txt"), "文本".getBytes(StandardCharsets.UTF_8));
        // Agent 47 starts with the purple colour so that the reset to the default colour is
        // visible.
        Client client = client("{\"id\": 47, \"number\": \"A7\", \"type\": \"custom\", \"bgcolor\": \"#F1EDFD\"}");
        client.run("bill gai_agent 47");
        client.run("click flexpictureclick");
        List<String> sent = client.run("upload custompicture " + text + " image/png");
        assertTrue(sent.contains("gai_picture_dlg uploadCancelled custompicture \"not an image: notes.txt\""), sent.toString());
        client.run("upload custompicture " + png + " image/png");
        sent = client.run("click btnok");
        String picture = (String) client.getCurrent().getModel().getValue("picture");
        // The stored picture path reads back from the image file service byte for byte as the
        // uploaded PNG.
        assertArrayEquals(Files.readAllBytes(png), IOUtils.toByteArray(FileServiceFactory.getImageFileService().getInputStream(picture)));
        // A custom picture resets bgcolor to the default #EAF6FF, whereas a preset image sets its
        // own colour.
        assertTrue(sent.contains("gai_agent setValue bgcolor \"#EAF6FF\"") && sent(sent, "\"picture\":\"" + picture + "\"", "initAgentPlayground"), sent.toString());
        client.run("set bgcolor #112233");
        sent = client.run("set picture null");
        // Clearing the picture also resets a changed bgcolor to the default.
        assertTrue(sent.contains("gai_agent setValue bgcolor \"#EAF6FF\""), sent.toString());
    }

    @Test
    void skillsAreAddedRemovedAndViewedThroughTheEditPanelAndF7LeavesOutTheChosenOnes() {
        Client client = client();
        for (int id = 11; id <= 23; id++) {
            // Tools 11 to 23 belong to organisation 100000, and only 23 is disabled.
            client.run("store gai_tool {\"id\": " + id + ", \"number\": \"T" + id + "\", \"enable\": \"" + (id == 23 ? 0 : 1) + "\", \"useorg\": 100000}");
        }
        // Tool 24 is enabled but has no useorg.
        client.run("store gai_tool {\"id\": 24, \"number\": \"T24\", \"enable\": \"1\"}");
        // Repo 61 is a QA repo with two files; repo 62 is of type kd_code_gen. Both have status C.
        client.run("store gai_repo_info {\"id\": 61, \"name\": \"问答\", \"type\": \"qa\", \"status\": \"C\", \"file_total\": 2, \"useorg\": 100000}");
        client.run("store gai_repo_info {\"id\": 62, \"type\": \"kd_code_gen\", \"status\": \"C\", \"useorg\": 100000}");
        client.run("bill gai_agent");
        client.run("set useorg 100000");
        client.run("set rolemode react");
        client.run("set llm gpt-35-turbo");

        List<String> sent = client.run("event agent_edit addSkill {\"skillType\": \"tool\"}");
        // The tool picker offers 12 rows: tools 11 to 22. The disabled 23 and the
        // organisation-less 24 are left out.
        assertTrue(sent(sent, "bos_listf7 listData billlistap {\"dataCount\":12,"), sent.toString());
        // Selecting indices 0 to 10 picks eleven tools, one over the limit of ten.
        client.run("select billlistap 0,1,2,3,4,5,6,7,8,9,10");
        sent = client.run("click btnok");
        assertTrue(sent.contains("gai_agent showTipNotification \"工具集中配置的工具和GPT提示总数不允许超过10个\""), sent.toString());
        // The tip is shown, yet all eleven rows are still added, so the limit has to hold again at
        // save.
        assertEquals(11, client.getCurrent().getModel().getEntryRowCount("gai_agent_tool"));
        sent = client.run("item tbmain bar_save");
        // Save shows the same tip and sends no operationResult, so it stops before the save
        // operation runs.
        assertTrue(sent.contains("gai_agent showTipNotification \"工具集中配置的工具和GPT提示总数不允许超过10个\"") && !sent(sent, "operationResult"), sent.toString());

        // Removing 11 and 12 leaves tools 13 to 21. The edit panel is refreshed as editable with
        // 13 and without 12.
        sent = client.run("event agent_edit delSkill {\"skillType\": \"tool\", \"skillIds\": \"11,12\"}");
        assertEquals(9, client.getCurrent().getModel().getEntryRowCount("gai_agent_tool"));
        assertTrue(sent(sent, "setData agent_edit", "\"editable\":true", "\"id\":\"13\"", "\"typeName\":") && !sent(sent, "\"id\":\"12\""), sent.toString());
        // newentrytool adds a tenth, empty row.
        client.run("op newentrytool");
        client.run("event agent_edit delSkill {\"skillType\": \"tool\", \"skillIds\": \"99\"}");
        // After a delSkill for the unknown id 99 the count is nine again, so the empty row did not
        // survive the call.
        assertEquals(9, client.getCurrent().getModel().getEntryRowCount("gai_agent_tool"));
        sent = client.run("f7 tool[0]");
        // Row 0's F7 leaves out the nine chosen tools, row 0's own 13 included, and offers 11, 12,
        // 22 and the disabled 23. Unlike the add-skill picker, it keeps disabled tools.
        assertTrue(sent(sent, "bos_listf7 listData billlistap {\"dataCount\":4,", "\"id\":11,", "\"id\":12,", "\"id\":22,", "\"id\":23,"), sent.toString());
        client.run("select billlistap 0");
        sent = client.run("click btnok");
        // Picking the first row sets tool[0] to 11.
        assertTrue(sent.contains("gai_agent setValue tool[0] 11"), sent.toString());

        sent = client.run("event agent_edit addSkill {\"skillType\": \"repo\"}");
        // The repo picker offers only 61; the kd_code_gen repo 62 is left out.
        assertTrue(sent(sent, "bos_listf7 listData billlistap {\"dataCount\":1,", "\"id\":61,"), sent.toString());
        client.run("select billlistap 0");
        sent = client.run("click btnok");
        // Adding the repo refreshes the edit panel with its file total and a QA type name.
        assertTrue(sent(sent, "setData agent_edit", "\"fileTotal\":2", "\"typeName\":\"问答知识库\""), sent.toString());
        sent = client.run("event agent_edit viewSkill {\"skillType\": \"repo\", \"skillId\": \"61\"}");
        // Viewing the repo opens it in a new tab whose page id is built from page1, the form id
        // and the repo id 61.
        assertTrue(sent(sent, "gai_repo_info showForm page1_gai_repo_info_61 MainNewTabPage"), sent.toString());
        assertTrue(sent(sent, "gai_agent setData agent_edit"), sent.toString());
    }

    @Test
    void saveIsRefusedWhenStoredEnabledOrForAQueryAgentWithoutRepoAndASystemAgentIsCopiedAsCustom() {
        Client client = client("{\"id\": 41, \"number\": \"A1\", \"type\": \"custom\", \"enable\": \"1\", \"llm\": \"gpt-35-turbo\", \"rolemode\": \"react\"}",
                "{\"id\": 45, \"number\": \"A5\", \"type\": \"custom\", \"agentname\": \"query_entity\", \"llm\": \"gpt-35-turbo\", \"rolemode\": \"react\"}",
                "{\"id\": 46, \"number\": \"A6\", \"name\": \"通用\", \"type\": \"system\"}");
        client.run("bill gai_agent 41");
        List<String> sent = client.run("item tbmain bar_save");
        // Agent 41 is stored enabled, so save shows a tip and runs no operation.
        assertTrue(sent.contains("gai_agent showTipNotification \"数据已启用，不允许编辑\"") && !sent(sent, "operationResult"), sent.toString());
        sent = client.run("item tbmain bar_disable");
        // Disabling opens OPEN_AGAIN and makes the edit panel editable again.
        assertEquals("gai_agent setEnable " + OPEN_AGAIN + " true", lastEnable(sent));
        assertTrue(sent(sent, "setData agent_edit", "\"editable\":true"), sent.toString());
        client.run("set name 新名");
        client.run("item tbmain bar_save");
        DynamicObject saved = Store.load("gai_agent", 41);
        // The saved record keeps the new name. Its agentname equals the number A1, and llmname
        // holds the model's display caption.
        assertEquals("新名/A1/Azure gpt-35-turbo", saved.getString("name") + "/" + saved.getString("agentname") + "/" + saved.getString("llmname"));
        sent = client.run("item tbmain bar_enable");
        assertEquals("gai_agent setEnable " + LOCKED + " false", lastEnable(sent));
        // Enabling locks everything, and the panel turns non-editable, repos included.
        assertTrue(sent(sent, "setData agent_edit", "\"editable\":false", "\"repoEditable\":false"), sent.toString());

        client.run("bill gai_agent 45");
        sent = client.run("item tbmain bar_save");
        // The query_entity agent has no repo row, so save is refused with a tip before any
        // operation runs.
        assertTrue(sent.contains("gai_agent showTipNotification \"请至少添加一个知识库。\"") && !sent(sent, "operationResult"), sent.toString());

        client.run("bill gai_agent 46");
        sent = client.run("item tbmain bar_copy");
        // Copying system agent 46 fills rolemode react, the only configured llm and type custom.
        assertTrue(sent.contains("gai_agent setValue rolemode \"react\"") && sent.contains("gai_agent setValue llm \"gpt-35-turbo\"")
                && sent.contains("gai_agent setValue type \"custom\""), sent.toString());
        client.run("item tbmain bar_save");
        // The copy is found by its shared name and an id other than 46.
        DynamicObject copy = Store.find("gai_agent", new QFilter[]{new QFilter("name", "=", "通用"), new QFilter("id", "!=", 46)}).get(0);
        assertEquals("custom", copy.getString("type"));
        assertNotEquals("A6", copy.getString("number"));
        // The copy got a new number, while the original stays a system agent.
        assertEquals("system", Store.load("gai_agent", 46).getString("type"));
    }

    @Test
    void aCustomAgentWithoutAModelIsRefusedNamingTheFieldAndSavedWithOne() {
        Client client = client();
        client.run("bill gai_agent");
        client.run("set rolemode react");
        List<String> sent = client.run("item tbmain bar_save");
        // With no llm the save operation itself fails, naming the field in its error.
        assertTrue(sent.contains("gai_agent operationResult save {\"success\":false,\"errors\":[\"\\\"llm\\\" must be filled in.\"]}"), sent.toString());
        // A null filter matches every record, so an empty result means nothing was stored.
        assertTrue(Store.find("gai_agent", null).isEmpty());
        client.run("set llm gpt-35-turbo");
        assertTrue(sent(client.run("item tbmain bar_save"), "operationResult save {\"success\":true"));
        // type custom comes from the new bill's default; rolemode and llm are the values set
        // above.
        assertEquals("custom/react/gpt-35-turbo", String.join("/", Store.find("gai_agent", null).get(0).getString("type"),
                Store.find("gai_agent", null).get(0).getString("rolemode"), Store.find("gai_agent", null).get(0).getString("llm")));
    }

    @Test
    void aCopyOfTheShippedAgentStartsDisabledAndNotPresetAndSavesAgain() {
        Client client = client();
        client.run("list gai_agent");
        // The list's sync operation stores the shipped agents, among them GAI_AGENT_QA.
        client.run("op sync");
        Object shipped = Store.find("gai_agent", new QFilter[]{new QFilter("number", "=", "GAI_AGENT_QA")}).get(0).getPkValue();
        client.run("bill gai_agent " + shipped);
        client.run("item tbmain bar_copy");
        client.run("item tbmain bar_save");
        DynamicObject copy = Store.load("gai_agent", client.getCurrent().getModel().getDataEntity().getPkValue());
        // A saved copy of the shipped agent has enable 0, ispreset false and version 0.
        assertEquals("0/false/0", copy.getString("enable") + "/" + copy.getBoolean("ispreset") + "/" + copy.getInt("version"));
        client.run("set name 知识问答二");
        assertTrue(sent(client.run("item tbmain bar_save"), "operationResult save {\"success\":true"));
        // The shipped original keeps its preset flag.
        assertTrue(Store.load("gai_agent", shipped).getBoolean("ispreset"));
    }

    @Test
    void thePlaygroundSavesFilesStartsNewChatsAndShowsFormsTipsAndTheAgreement() {
        Client client = client();
        // Prompt 31 is the target of the showForm event below.
        client.run("store gai_prompt {\"id\": 31, \"number\": \"P1\"}");
        client.run("bill gai_agent");
        String session = client.getCurrent().getPageCache().get("chatSessionId");
        // Caches the attachment bytes and returns the URL that both saveFile events refer to.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("a.txt", "附件".getBytes(StandardCharsets.UTF_8), 60);
        List<String> sent = client.run("event gpt_gai saveFile {\"name\": \"a.txt\", \"fileSize\": 10485761, \"fileType\": \"text/plain\", \"fileUrl\": \"" + url + "\"}");
        // 10485761 is one byte over 10 × 1024 × 1024 = 10485760, so the file is refused with the
        // size tip.
        assertTrue(sent.contains("gai_agent showTipNotification \"文件大小不允许超过10M。\""), sent.toString());
        // 6 bytes matches the UTF-8 length of the two characters 附件, three bytes each, so this
        // file is saved.
        sent = client.run("event gpt_gai saveFile {\"name\": \"a.txt\", \"fileSize\": 6, \"fileType\": \"text/plain\", \"fileUrl\": \"" + url + "\"}");
        DynamicObject file = Store.find("gai_chat_file", null).get(0);
        // The reply carries the current session id and the pk of the new gai_chat_file record.
        assertTrue(sent(sent, "gai_agent setData gpt_gai", "saveFileResult", "\"id\":\"" + session + "\"", "\"fileId\":\"" + file.getPkValue() + "\""), sent.toString());

        // newChat replaces the session id in the page cache and sends the new id to the control.
        sent = client.run("event gpt_gai newChat {}");
        String newSession = client.getCurrent().getPageCache().get("chatSessionId");
        assertNotEquals(session, newSession);
        assertTrue(sent.contains("gai_agent setData gpt_gai {\"data\":{\"id\":\"" + newSession + "\"},\"action\":\"newChat\"}"), sent.toString());
        // Later initial and initAgentPlayground events both use the new session.
        assertTrue(sent(client.run("event gpt_gai initial {}"), "\"chatSessionId\":\"" + newSession + "\"", "\"action\":\"initial\""));
        assertTrue(sent(client.run("event gpt_gai initAgentPlayground {}"), "\"chatSessionId\":\"" + newSession + "\"", "initAgentPlayground"));

        sent = client.run("event gpt_gai showNotification {\"method\": \"showErrorNotification\", \"msg\": \"出错\"}");
        assertTrue(sent.contains("gai_agent showErrorNotification \"出错\""), sent.toString());
        // showNotification uses the named method, and without one it falls back to a tip.
        assertTrue(client.run("event gpt_gai showNotification {\"msg\": \"留意\"}").contains("gai_agent showTipNotification \"留意\""));
        sent = client.run("event gpt_gai showForm {\"formId\": \"gai_prompt\", \"pkId\": \"31\"}");
        assertTrue(sent(sent, "gai_prompt showForm page2 MainNewTabPage"), sent.toString());
        // The prompt opened in a new tab becomes the current page, so the model read here is
        // prompt 31's.
        assertEquals(31L, client.getCurrent().getModel().getDataEntity().getPkValue());

        client.run("focus page1");
        sent = client.run("event gpt_gai showAgreement {}");
        // showAgreement opens the user agreement modally as page3.
        assertTrue(sent(sent, "gai_privacy_agreement showForm page3 Modal", "userAgreement"), sent.toString());
        client.run("focus page1");
        // A second request while that dialog is still open shows nothing.
        assertFalse(sent(client.run("event gpt_gai showAgreement {}"), "showForm"));
        client.run("focus page3");
        sent = client.run("click btndisagree");
        // Disagreeing sends userAgree false, with the new session, back to the agent's playground.
        assertTrue(sent.contains("gai_agent setData gpt_gai {\"data\":{\"chatSessionId\":\"" + newSession + "\",\"userAgree\":false},\"action\":\"userAgree\"}"), sent.toString());
    }
}
