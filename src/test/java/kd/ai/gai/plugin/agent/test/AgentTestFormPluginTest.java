/*
 * Checks the business-service test form. The service name, method name and two JSON texts typed
 * into it are used to call that method, and its result or error appears on the form. One test
 * walks through a rejected model, an accepted one that updates the stored prompt, and a
 * synchronous call that answers with the prompt's text.
 */
package kd.ai.gai.plugin.agent.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Client;
import host.Store;

/**
 * The business-service test form (gai_agent_test): a service's method called by name with the two texts typed in.
 */
class AgentTestFormPluginTest {

    @Test
    void btntestCallsTheServiceAndShowsItsAnswer() {
        Client client = new Client();
        // language_model starts empty so that the update is visible. prompt_tag holds the text the
        // final syncCall answers with.
        client.run("store gai_prompt {\"id\": 31, \"language_model\": \"\", \"prompt_tag\": \"Refunds take 3 days.\"}");
        client.run("open gai_agent_test");
        client.run("set servicename GaiPromptService");
        client.run("set methodname updatePrompt");
        client.run("set requiredparams {\"requestId\": \"r-1\"}");
        client.run("set bizparams {\"promptId\": \"31\", \"llmNumber\": \"text-embedding-ada-002\"}");
        List<String> sent = client.run("item toolbarap btntest");
        // An embedding model is refused as a chat model, and the KDBizException comes back as an
        // error line.
        assertTrue(sent.contains("error kd.bos.exception.KDBizException: 不是已配置的对话模型：text-embedding-ada-002"), sent.toString());
        client.run("set bizparams {\"promptId\": \"31\", \"llmNumber\": \"gpt-35-turbo\"}");
        client.run("item toolbarap btntest");
        // The response shows requestId from requiredparams followed by both bizparams fields.
        assertEquals("{\"requestId\":\"r-1\",\"promptId\":\"31\",\"llmNumber\":\"gpt-35-turbo\"}",
                client.getCurrent().getModel().getValue("responseresult"));
        // updatePrompt stores the accepted model number on prompt 31.
        assertEquals("gpt-35-turbo", Store.load("gai_prompt", 31).getString("language_model"));
        client.run("set methodname syncCall");
        client.run("set bizparams {\"promptId\": \"31\", \"input\": \"How long do refunds take?\"}");
        client.run("item toolbarap btntest");
        // syncCall answers with prompt 31's text and keeps the requestId.
        assertEquals("{\"requestId\":\"r-1\",\"content\":\"Refunds take 3 days.\"}", client.getCurrent().getModel().getValue("responseresult"));
    }
}
