/*
 * Drives the agent list, its new-agent dialog and the avatar dialog through a scripted Client, and
 * checks both the records read back from the Store and the lines the form sends back. Each test
 * starts a fresh Client and seeds records with store commands. It then issues list, select, op,
 * click and set commands, each of which returns the lines sent for that step. Order matters inside
 * a test: a list or dialog must be open before its operations run, and a selection must come
 * before a delete.
 */
package kd.ai.gai.plugin.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Client;
import host.Host;
import host.Store;
import kd.ai.gai.core.cache.SessionCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The agent list (list plug-in of gai_agent), its new-agent dialog (gai_agent_base) and the avatar dialog
 * (gai_picture_dlg).
 */
class GaiAgentListPluginTest {

    /**
     * Path of one built-in avatar. The list uploads a picture at this path when it opens, and the
     * avatar dialog recognises an uploaded copy of it as the lightorange choice.
     */
    private static final String PRESET = "/kingdee/gai/images/agent/agent_FFF2E5.png";

    /**
     * Opening the list uploads agent 21's preset picture and leaves agent 22's own picture alone.
     * Sync then stores the preset agent GAI_AGENT_QA. A delete that includes agent 21 is refused,
     * because a skill row refers to it.
     */
    @Test
    void openingUploadsPresetAvatarsSyncStoresThePresetsAndAnAgentInUseIsNotDeleted() throws Exception {
        Client client = new Client();
        client.run("store gai_agent {\"id\": 21, \"number\": \"A1\", \"picture\": \"" + PRESET + "\"}");
        client.run("store gai_agent {\"id\": 22, \"number\": \"A2\", \"picture\": \"/img/mine_123456.png\"}");
        // The AGENT skill row with skillid 21 marks agent 21 as in use, which is what blocks its
        // deletion further down.
        client.run("store gai_skill {\"skilltype\": \"AGENT\", \"skillid\": 21}");
        client.run("list gai_agent");
        // After opening, the stored path is the upload prefix /gai/gai_agent/picture followed by
        // PRESET.
        String uploaded = Store.load("gai_agent", 21).getString("picture");
        assertEquals("/gai/gai_agent/picture" + PRESET, uploaded);
        // The stored path is resolved against the host's file.folder setting, and the file there
        // must be non-empty.
        assertTrue(Files.size(Paths.get(Host.setting("file.folder"), uploaded)) > 0);
        // A picture outside the preset folder is neither uploaded nor rewritten.
        assertEquals("/img/mine_123456.png", Store.load("gai_agent", 22).getString("picture"));

        // Sync wraps its work in a loading indicator, so both the show and the hide command must
        // be among the returned lines.
        List<String> sent = client.run("op sync");
        assertTrue(sent.contains("bos_list showLoading") && sent.contains("bos_list hideLoading"), sent.toString());
        DynamicObject preset = Store.find("gai_agent", new QFilter[]{new QFilter("number", "=", "GAI_AGENT_QA")}).get(0);
        assertTrue(preset.getBoolean("ispreset") && preset.getBoolean("enable"));

        // Rows 0 and 1 are deleted together. The message reports A1 as in use and not deletable,
        // and the check below shows that agent 22 is not deleted either.
        client.run("select billlistap 0,1");
        sent = client.run("op delete");
        assertTrue(sent.contains("bos_list showTipNotification \"A1已被使用，不允许删除\""), sent.toString());
        assertNotNull(Store.load("gai_agent", 22));
        // Selecting only row 1, agent 22, which no skill refers to, lets the delete go through
        // while agent 21 stays.
        client.run("select billlistap 1");
        client.run("op delete");
        assertNull(Store.load("gai_agent", 22));
        assertNotNull(Store.load("gai_agent", 21));
    }

    /**
     * A new agent gets the lightgreen avatar, a name and a description, and is saved disabled with
     * the first active model. Once that model is switched off, the dialog refuses to save, and
     * closing it opens no form.
     */
    @Test
    void aNewAgentIsSavedDisabledWithTheFirstActiveModelAndOpensForEditing() {
        Client client = new Client();
        // Org 100000 is the one the new agent's useorg must point to, as checked below.
        client.run("store bos_org {\"id\": 100000, \"name\": \"总部\"}");
        client.run("list gai_agent");
        List<String> sent = client.run("op newagent");
        // The new-agent dialog starts with the EAF6FF preset, the same background the avatar
        // dialog returns for a custom picture.
        assertTrue(sent.contains("gai_agent_base setValue picture \"/kingdee/gai/images/agent/agent_EAF6FF.png\""), sent.toString());
        // Opening the avatar dialog, choosing lightgreen and confirming hands the E8F7EE picture
        // and background back to the new-agent dialog.
        client.run("click flexpictureclick");
        client.run("click img_lightgreen");
        client.run("click btnok");
        client.run("set name 报销助手");
        client.run("set description 回答报销问题");
        // This second btnok is the new-agent dialog's own confirm, which saves the agent.
        sent = client.run("click btnok");

        DynamicObject agent = Store.find("gai_agent", null).get(0);
        // enable is stored as the string "0", so the new agent starts disabled.
        assertEquals("0", agent.getString("enable"));
        // Eight fields joined with slashes: type custom, role mode react, model gpt-35-turbo and
        // its display name, style balance, the chosen background, then the typed name and
        // description.
        assertEquals("custom/react/gpt-35-turbo/Azure gpt-35-turbo/balance/#E8F7EE/报销助手/回答报销问题",
                String.join("/", agent.getString("type"), agent.getString("rolemode"), agent.getString("llm"),
                        agent.getString("llmname"), agent.getString("llmstyle"), agent.getString("bgcolor"),
                        agent.getString("name"), agent.getString("description")));
        // Choosing lightgreen swaps the colour code in the preset file name from FFF2E5 to E8F7EE.
        assertTrue(agent.getString("picture").endsWith(PRESET.replace("FFF2E5", "E8F7EE")));
        // agentname copies the generated number, and masterid equals the record's own primary key.
        assertEquals(agent.getString("number"), agent.getString("agentname"));
        assertEquals(agent.getPkValue(), agent.getLong("masterid"));
        assertEquals(100000L, agent.getDynamicObject("useorg").getPkValue());
        // After saving, the agent form opens in a new main tab as page4, and its model holds the
        // saved record.
        assertTrue(sent.contains("gai_agent showForm page4 MainNewTabPage"), sent.toString());
        assertEquals(agent.getPkValue(), Host.view("page4").getModel().getDataEntity().getPkValue());
        assertNull(SessionCache.get().get("LAST_ADD_AGENT_ID"));

        // With gpt-35-turbo marked inactive there is no active model. The finally block clears the
        // property so that later tests see the model again.
        System.setProperty("aicc.gpt-35-turbo.active", "false");
        try {
            // page1 is the list, focused again so that newagent runs on it.
            client.run("focus page1");
            client.run("op newagent");
            sent = client.run("click btnok");
        } finally {
            System.clearProperty("aicc.gpt-35-turbo.active");
        }
        // The confirm says no language model is configured and where to set one up, and no second
        // agent is stored.
        assertTrue(sent.contains("gai_agent_base showConfirm OK \"未配置语言模型，请进入【AI能力中心】→【服务实例】列表中配置模型API参数。\""), sent.toString());
        assertEquals(1, Store.find("gai_agent", null).size());
        // Closing the dialog after that refusal opens no agent form.
        sent = client.run("close");
        assertTrue(sent.stream().noneMatch(line -> line.startsWith("gai_agent showForm")), sent.toString());
    }

    /**
     * Copying a prompt and an agent from their lists fills a new form with the original's data.
     * Saving stores a new record and leaves the original unchanged.
     */
    @Test
    void aPromptAndAnAgentCopiedFromTheirListsHoldTheOriginalsDataAndSaveAsNewRecords() {
        Client client = new Client();
        client.run("store gai_prompt {\"id\": 51, \"number\": \"P1\", \"name\": \"前台\", \"prompt\": \"You are a ${role}.\", \"var_configs\": [{\"var\": \"role\"}]}");
        client.run("store gai_agent {\"id\": 71, \"number\": \"A1\", \"name\": \"报销\", \"type\": \"system\", \"enable\": \"1\", \"roledesc\": \"回答报销问题\","
                + " \"gai_agent_start\": [{\"question\": \"几点上班？\"}]}");
        client.run("list gai_prompt");
        client.run("select billlistap 0");
        client.run("item tbmain bar_copy");
        // The prompt copy only gets the new number P2; its name, text and variable rows come from
        // P1.
        client.run("set number P2");
        client.run("item tbmain bar_save");
        DynamicObject prompt = Store.find("gai_prompt", new QFilter[]{new QFilter("number", "=", "P2")}).get(0);
        assertEquals("前台/You are a ${role}./role", prompt.getString("name") + "/" + prompt.getString("prompt") + "/"
                + prompt.getDynamicObjectCollection("var_configs").get(0).getString("var"));
        assertEquals("P1", Store.load("gai_prompt", 51).getString("number"));

        client.run("list gai_agent");
        client.run("select billlistap 0");
        client.run("item tbmain bar_copy");
        // The agent copy is saved without any field being edited.
        client.run("item tbmain bar_save");
        // The copy is the one agent whose id is not 71.
        DynamicObject agent = Store.find("gai_agent", new QFilter[]{new QFilter("id", "!=", 71)}).get(0);
        // The copy keeps the name, role description and start question. It gets type custom,
        // enable 0, role mode react and model gpt-35-turbo rather than the original's system type
        // and enabled state.
        assertEquals("报销/custom/0/react/gpt-35-turbo/回答报销问题/几点上班？", String.join("/", agent.getString("name"), agent.getString("type"),
                agent.getString("enable"), agent.getString("rolemode"), agent.getString("llm"), agent.getString("roledesc"),
                agent.getDynamicObjectCollection("gai_agent_start").get(0).getString("question")));
        // The original stays system and enabled.
        assertEquals("system/1", Store.load("gai_agent", 71).getString("type") + "/" + Store.load("gai_agent", 71).getString("enable"));
    }

    /**
     * A passed picture shows in the custom field. Picking a preset sets the radio group and typing
     * a custom picture clears it. Cancel restores the passed picture, and ok returns it with
     * background EAF6FF.
     */
    @Test
    void theAvatarDialogReturnsAPresetOrTheCustomPictureAndCancelRestoresThePassedOne() {
        Client client = new Client();
        List<String> sent = client.run("open gai_picture_dlg {\"picture\": \"/img/a_123456.png\"}");
        assertTrue(sent.contains("gai_picture_dlg setValue custompicture \"/img/a_123456.png\""), sent.toString());
        client.run("click img_lightorange");
        assertEquals("lightorange", client.getCurrent().getModel().getValue("pictureradiogroup"));
        client.run("set custompicture /img/b_654321.png");
        // Typing a custom picture clears the preset choice to an empty string.
        assertEquals("", client.getCurrent().getModel().getValue("pictureradiogroup"));
        sent = client.run("click btncancel");
        // The dialog is still open after cancel, since btnok is clicked on it next. Cancel only
        // restores the picture it was opened with.
        assertTrue(sent.contains("gai_picture_dlg setValue custompicture \"/img/a_123456.png\""), sent.toString());
        sent = client.run("click btnok");
        assertTrue(sent.contains("gai_picture_dlg returnDataToParent {\"background\":\"EAF6FF\",\"picture\":\"/img/a_123456.png\"}"), sent.toString());

        // A passed picture made of the upload prefix followed by PRESET is recognised as the
        // lightorange preset.
        client.run("open gai_picture_dlg {\"picture\": \"/gai/gai_agent/picture" + PRESET + "\"}");
        assertEquals("lightorange", client.getCurrent().getModel().getValue("pictureradiogroup"));
        // Closing without ok still returns data to the parent.
        sent = client.run("close");
        assertTrue(sent.contains("gai_picture_dlg returnDataToParent"), sent.toString());
    }
}
