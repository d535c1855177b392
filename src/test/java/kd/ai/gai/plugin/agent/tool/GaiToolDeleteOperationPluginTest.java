/*
 * Checks that deleting a tool is refused while an agent's gai_agent_tool rows point at it, with
 * the error naming that agent, and allowed otherwise.
 */
package kd.ai.gai.plugin.agent.tool;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Client;
import host.Store;

class GaiToolDeleteOperationPluginTest {

    @Test
    void aToolAnAgentUsesIsKeptAndAnUnusedOneDeleted() {
        Client client = new Client();
        client.run("store gai_tool {\"id\": 11, \"number\": \"T1\", \"name\": \"查询工具\"}");
        client.run("store gai_tool {\"id\": 12, \"number\": \"T2\", \"name\": \"空闲工具\"}");
        client.run("store gai_tool {\"id\": 13, \"number\": \"T3\", \"name\": \"翻译工具\"}");
        // The agent links tools 13 and 11, so deleting 11 must be refused while 12 has no links.
        client.run("store gai_agent {\"number\": \"A1\", \"name\": \"销售助手\", \"gai_agent_tool\": [{\"tool\": 13}, {\"tool\": 11}]}");

        client.run("bill gai_tool 11");
        List<String> sent = client.run("item tbmain bar_del");
        assertTrue(sent.contains("gai_tool operationResult delete {\"success\":false,\"errors\":[\"工具已经被助手(销售助手)关联，不能删除。\"]}"), sent.toString());
        // A refused delete leaves the record in the store.
        assertNotNull(Store.load("gai_tool", 11));

        client.run("bill gai_tool 12");
        sent = client.run("item tbmain bar_del");
        assertTrue(sent.contains("gai_tool operationResult delete {\"success\":true,\"errors\":[]}"), sent.toString());
        assertNull(Store.load("gai_tool", 12));
    }
}
