/*
 * Opens the two card forms through the test Client and checks which form each button or link
 * opens, reading the first command sent, which has the form "formId showForm pageId openStyle".
 * The expected page ids follow the order in which forms are opened on the client, with page1 the
 * card form. After each opened form the test returns to page1 with focus or close before acting
 * again. The skill test stores its own app, tool, agent and process records, so the counts on each
 * card and the rows of the list are known.
 */
package kd.ai.gai.plugin.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Client;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The navigation cards (gai_card_navigation) and the skill cards (gai_card_skill).
 */
class GaiCardPluginTest {

    @Test
    void navigationCardsOpenWhatTheirButtonsName() {
        Client client = new Client();
        client.run("open gai_card_navigation");
        DynamicObjectCollection cards = client.getCurrent().getModel().getEntryEntity("entry_navigation");
        // The navigation grid has four rows. Row 1 names its first two buttons and leaves the
        // third empty.
        assertEquals(4, cards.size());
        assertEquals("新增智能体|新增任务流|", cards.get(1).getString("txt_button_one") + "|" + cards.get(1).getString("txt_button_two")
                + "|" + cards.get(1).getString("txt_button_three"));
        // Row 1 is selected before its buttons are clicked. buttonap_one then opens gai_agent_base
        // as a modal on page2, which close dismisses.
        client.run("select entry_navigation 1");
        List<String> sent = client.run("click buttonap_one");
        assertEquals("gai_agent_base showForm page2 Modal", sent.get(0));
        client.run("close");
        sent = client.run("click cardflex_buttonap_two");
        assertEquals("gai_process showForm page3 MainNewTabPage", sent.get(0));
        client.run("focus page1");
        client.run("select entry_navigation 2");
        // A link on row 2's first button text opens gai_tool in a new tab as page4.
        sent = client.run("link entry_navigation 2 txt_button_one");
        assertEquals("gai_tool showForm page4 MainNewTabPage", sent.get(0));
        client.run("focus page1");
        client.run("select entry_navigation 3");
        // Row 3's button is not wired to a form and only shows the ComingSoon message.
        sent = client.run("click vectorap_one");
        assertTrue(sent.contains("gai_card_navigation showMessage ComingSoon \"功能开发中，敬请期待\""), sent.toString());
    }

    @Test
    void skillCardsCountWhatEachSkillUsesAndOpenIt() {
        // A new flow gets one JavaPluginAction node typed CusOption. Stored as the process's
        // base64 flow, it is what the process card counts as one operation.
        Flow flow = new Flow();
        flow.initNewFlow();
        JavaPluginAction operation = new JavaPluginAction();
        operation.setId(3);
        operation.setType(String.valueOf(ProcessNodeType.CusOption.getValue()));
        flow.appendNewNodesInFlowDesignMode(new ArrayList<>(Collections.singletonList(operation)));
        Client client = new Client();
        // The gai app carries menu 71 for gai_gpt_assistant_config, which btncosmic opens with the
        // menu name as its caption.
        client.run("store bos_app {\"id\": 7, \"number\": \"gai\", \"menus\": [{\"id\": 71, \"name\": \"助手设置\", \"formid\": \"gai_gpt_assistant_config\"}]}");
        client.run("store gai_tool {\"id\": 51}");
        client.run("store gai_agent {\"id\": 61, \"number\": \"A1\", \"name\": \"报销助手\", \"enable\": \"1\", \"gai_agent_tool\": [{\"tool\": 51}]}");
        client.run("store gai_process {\"id\": 41, \"number\": \"P1\", \"name\": \"退款\", \"enable\": \"1\", \"flow\": \"" + JsonUtil.toBase64String(flow) + "\"}");
        client.run("open gai_card_skill");
        DynamicObjectCollection cards = client.getCurrent().getModel().getEntryEntity("agentcardlist");
        // Each card reads "id type plugin/prompt/knowledge/operation". Agent 61 lists one tool,
        // giving 1 plugin. Process 41's flow has one CusOption node, giving 1 operation.
        assertEquals("61 AGENT 1/0/0/0,41 PROCESS 0/0/0/1", cards.stream().map(card -> card.get("card_agentid") + " " + card.get("card_skilltype")
                + " " + card.get("card_plugin") + "/" + card.get("card_prompt") + "/" + card.get("card_knowledge") + "/" + card.get("card_operation"))
                .collect(Collectors.joining(",")));

        // vect_list switches to the list view by making agentlist visible.
        List<String> sent = client.run("click vect_list");
        assertTrue(sent.contains("gai_card_skill setVisible agentlist true"), sent.toString());
        sent = client.run("link agentlist 1 number");
        // Opening a record's form uses a page id built from the parent page, the form id and the
        // record id.
        assertEquals("gai_process showForm page1_gai_process_41 MainNewTabPage", sent.get(0));
        client.run("focus page1");
        client.run("select agentcardlist 0");
        sent = client.run("click buttonap");
        assertEquals("gai_agent showForm page1_gai_agent_61 MainNewTabPage", sent.get(0));
        client.run("focus page1");
        sent = client.run("click btncosmic");
        assertEquals("gai_gpt_assistant_config showForm page2 MainNewTabPage 助手设置", sent.get(0));
        client.run("focus page1");
        sent = client.run("click btn_addassistant");
        assertTrue(sent.contains("gai_card_skill showMessage ComingSoon \"功能开发中，敬请期待\""), sent.toString());

        // Process 42 is stored after the form opened and has no flow. The refresh event still
        // lists it, so the list grows to three rows, which shows the refresh reads the Store
        // again.
        client.run("store gai_process {\"id\": 42, \"number\": \"P2\", \"name\": \"请假\", \"enable\": \"1\"}");
        client.run("event refreshFromGridContainer refresh {}");
        assertEquals(3, client.getCurrent().getModel().getEntryEntity("agentlist").size());
    }
}
