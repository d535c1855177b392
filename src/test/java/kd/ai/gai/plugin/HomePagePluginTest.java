/*
 * Checks how the portal's tabs drive the gpt_gai assistant control through the Client, and when
 * the home page demands the tenant agreement. The first test follows the agreement dialog for the
 * default user, who can refuse or accept. The second shows that user 2 gets only a confirm telling
 * them to ask an administrator. The third walks through tab switches and the sidebar sync button.
 * Each tab or dialog that opens becomes the current page, so focus page1 brings the next tab
 * command back to the portal.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Client;
import host.Host;

/**
 * The portal (gai_portal) with its assistant and tabs, the home page's tenant agreement, and the sidebar service.
 */
class HomePagePluginTest {

    @Test
    void anAdministratorSignsTheTenantAgreementOnTheHomePageOrItCloses() {
        Client client = new Client();
        client.run("open gai_portal");
        List<String> sent = client.run("tab tabap gai_home_page");
        // The first visit to the home tab raises the tenant agreement as a modal dialog.
        assertTrue(sent.contains("gai_privacy_agreement showForm page3 Modal {\"agreementType\":\"tenantAgreement\"}"), sent.toString());
        sent = client.run("click btndisagree");
        // Disagreeing closes the home page itself, not only the dialog.
        assertTrue(sent.contains("gai_home_page close"), sent.toString());

        client.run("focus page1");
        client.run("tab tabap gai_home_page");
        sent = client.run("click btnagree");
        // The session id is read from page1's cache so the assertion below can match the portal's
        // own session in the re-initialisation.
        String session = Host.view("page1").getPageCache().get("chatSessionId");
        // the licence stand-in refuses: the panel is initialised again with the icon off
        assertTrue(sent.stream().anyMatch(line -> line.startsWith("gai_portal setData gpt_gai") && line.contains("\"chatSessionId\":\"" + session + "\"")
                && line.contains("\"showIcon\":false") && line.contains("\"action\":\"initial\"")), sent.toString());
        client.run("focus page1");
        sent = client.run("tab tabap gai_home_page");
        // Once accepted, the agreement is not asked for again, and the home page now opens
        // straight away in a new main tab.
        assertEquals("gai_home_page showForm page6 MainNewTabPage", sent.get(0));
        assertTrue(sent.stream().noneMatch(line -> line.contains("gai_privacy_agreement")), sent.toString());
    }

    @Test
    void anotherUserIsToldToAskAnAdministrator() {
        Client client = new Client();
        client.run("user 2");
        List<String> sent = client.run("open gai_home_page");
        // User 2 opening the home page directly gets only an OK confirm, with one button keyed 1,
        // and no agreement dialog.
        assertTrue(sent.contains("gai_home_page showConfirm OK {\"title\":\"未签署服务处理协议，请联系管理员。\",\"message\":"
                + "\"您的企业还未签署苍穹GPT服务协议，请联系管理员进行签署。\",\"buttons\":{1:\"我知道了\"}}"), sent.toString());
    }

    @Test
    void thePortalsAssistantFollowsTheWorkbenchTabAndTheSidebarService() {
        Client client = new Client();
        List<String> sent = client.run("open gai_portal");
        // On opening, the assistant is hidden and initialised with its icon off for the home page
        // environment.
        assertTrue(sent.contains("gai_portal setVisible gpt_gai false"), sent.toString());
        assertTrue(sent.stream().anyMatch(line -> line.contains("\"showIcon\":false,\"slideEnv\":\"HOMEPAGE\"")), sent.toString());
        // push is the exact line a tab change sends. %s takes the target id, for example
        // String.format(push, "qing_workbench"), and the portal's session id is fixed in at this
        // point; every later match reuses it.
        String push = "gai_portal setData gpt_gai {\"data\":{\"tabChangeTo\":\"%s\",\"switchSide\":false,\"chatSessionId\":\"" + client.getCurrent().getPageCache().get("chatSessionId") + "\",\"showIcon\":false},\"action\":\"initial\"}";
        sent = client.run("tab tabap gai_workbench");
        // Switching to gai_workbench is reported as a change to qing_workbench.
        assertTrue(sent.contains(String.format(push, "qing_workbench")), sent.toString());
        client.run("focus page1");
        client.run("tab tabap gai_test");
        client.run("focus page1");
        sent = client.run("tab tabap gai_home_page");
        // After visiting gai_test, returning to the home tab sends no tabChangeTo at all.
        assertTrue(sent.stream().noneMatch(line -> line.contains("tabChangeTo")), sent.toString());
        client.run("focus page1");
        sent = client.run("tab tabap page2");
        // Selecting page2 again pushes the same change as the workbench tab did.
        assertTrue(sent.contains(String.format(push, "qing_workbench")), sent.toString());

        client.run("focus page3");
        // rootpageid points the sync at the portal page1.
        client.run("set rootpageid page1");
        client.run("set textgaiconfig {\"switchSide\": true}");
        sent = client.run("item toolbar button_sync_micro");
        // The config asks for switchSide true, yet the data pushed to the portal's assistant
        // starts with switchSide false.
        assertTrue(sent.stream().anyMatch(line -> line.startsWith("gai_portal setData gpt_gai {\"data\":{\"switchSide\":false")), sent.toString());

        // a prompt's and an agent's playground keep their chat contexts to their own pages
        client.run("focus page1");
        client.run("tab tabap gai_prompt");
        client.run("focus page1");
        client.run("tab tabap gai_agent");
        client.run("focus page1");
        sent = client.run("tab tabap page2");
        // push still carries the session read at the start, so this match holds only while the
        // portal's session is unchanged.
        assertTrue(sent.contains(String.format(push, "qing_workbench")), sent.toString());
    }
}
