/*
 * Exercises the gai_prompt bill and its playground custom control by running client commands and
 * checking the lines the server sends, the model values and the Store. Playground actions go in as
 * "event gai_gpt_playground <action> <json>" and come back as setData lines on that control. Chat
 * answers arrive over several sleep rounds, and answer collects them until a finish or error line
 * appears. prompt(text) returns a bill filled with number, name, model and the same text in prompt
 * and prompt_tag, which is what getChatInfo and chat need. The last tests cover the agreement
 * form, the encryption dialog and the gai_agent_test page that calls the prompt service by name.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Client;
import host.Store;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The prompt bill, its playground (custom control gai_gpt_playground) against the LLM stand-in, the agreement form
 * and the encryption dialog.
 */
class GaiPromptPluginTest {
    /**
     * The three %s slots take the stream flag, the template and the input, all inserted unescaped,
     * so they must not contain quotes; variableMap fixes role to clerk, so any template with
     * ${role} becomes "You are a clerk.".
     */
    private static final String CHAT = "event gai_gpt_playground playgroundChat {\"stream\":%s,\"promptTemplate\":\"%s\",\"input\":\"%s\","
            + "\"llm\":\"gpt-35-turbo\",\"llmStyle\":\"balance\",\"variableMap\":{\"role\":\"clerk\"}}";

    /** What the server sends until the playground gets its whole answer (or an error). */
    private static List<String> answer(Client client, String chat) {
        List<String> sent = new ArrayList<>(client.run(chat));
        // Unlike a plain finish check, this also stops at an error line; the wait is capped at 100
        // rounds of 50.
        for (int i = 0; i < 100 && sent.stream().noneMatch(line -> line.contains("\"finish\":true") || line.contains("\"error\"")); i++) {
            sent.addAll(client.run("sleep 50"));
        }
        return sent;
    }

    private static Client prompt(String text) {
        Client client = new Client();
        // A new bill is opened first; the fields after it fill the required number, name and
        // model, plus the prompt in both text fields.
        client.run("bill gai_prompt");
        client.run("set number P1");
        client.run("set name 测试");
        client.run("set language_model gpt-35-turbo");
        client.run("set prompt \"" + text + "\"");
        client.run("set prompt_tag \"" + text + "\"");
        return client;
    }

    @Test
    void aPromptOpensWithItsIdModelsOutputAndRepoCountsAndAnEncryptedOneReadOnly() {
        Client client = new Client();
        List<String> sent = client.run("bill gai_prompt");
        // The new bill already has an id before any save.
        assertTrue(client.getCurrent().getModel().getDataEntity().getLong("id") > 0);
        // The model combo lists only the models the page offers, here a single one, gpt-35-turbo.
        assertTrue(sent.contains("gai_prompt setComboItems language_model [{\"caption\":\"Azure gpt-35-turbo\",\"value\":\"gpt-35-turbo\"}]"), sent.toString());
        // Row 0 of the output entry holds gpt_output, and that row is locked.
        assertTrue(sent.contains("gai_prompt setEnable out_var,out_var_name,out_var_type[0] false"), sent.toString());
        assertEquals("gpt_output", client.getCurrent().getModel().getValue("out_var", 0));

        client.run("store gai_repo_info {\"id\": 21, \"type\": \"text\", \"file_total\": 3}");
        client.run("store gai_prompt {\"id\": 31, \"prompt_tag\": \"密文\", \"isencrypted\": true, \"out_var_configs\": [{\"out_var\": \"a\"}, "
                + "{\"out_var\": \"gpt_output\"}], \"prompt_repo_config\": [{\"repoid\": 21, \"doc_total\": 1}]}");
        sent = client.run("bill gai_prompt 31");
        // The repository row stores doc_total 1, but the bill shows 3, taken from the repository's
        // file_total.
        assertEquals(3, client.getCurrent().getModel().getValue("doc_total", 0));
        // gpt_output sits in row 1 here, and the lock follows it; out_json_analysis is locked in
        // row 0.
        assertTrue(sent.contains("gai_prompt setEnable out_var,out_var_name,out_var_type[1] false"), sent.toString());
        assertTrue(sent.contains("gai_prompt setEnable out_json_analysis[0] false"), sent.toString());
        // For an encrypted prompt the cipher is replaced by a fixed message, and the bill opens in
        // VIEW status.
        assertEquals("该提示词已被加密", client.getCurrent().getModel().getValue("prompt_tag"));
        assertTrue(sent.contains("gai_prompt setBillStatus \"VIEW\""), sent.toString());
    }

    @Test
    void variablesAreCheckedAndTheirMapReachesThePlayground() {
        Client client = new Client();
        client.run("bill gai_prompt");
        // Five rows reach the limit, so the sixth newentry is refused with a tip and the count
        // stays at 5.
        for (int i = 0; i < 5; i++) {
            client.run("op newentry");
        }
        List<String> sent = client.run("op newentry");
        assertTrue(sent.contains("gai_prompt showTipNotification \"变量个数限制5个，请删除后重新添加。\""), sent.toString());
        assertEquals(5, client.getCurrent().getModel().getEntryRowCount("var_configs"));
        client.run("set var[0] role");
        // Setting a variable's name pushes the variable-to-name map to the playground through an
        // injectInfo action.
        sent = client.run("set var_name[0] 角色");
        assertTrue(sent.contains("gai_prompt setData gai_gpt_playground {\"data\":{\"role\":\"角色\"},\"action\":\"injectInfo\"}"), sent.toString());
        // Row 1 has no name, so it never enters the map; deleting row 0 leaves an empty map and
        // moves "other" to row 0.
        client.run("set var[1] other");
        client.run("row var_configs 0");
        sent = client.run("op deleteentry");
        assertTrue(sent.contains("gai_prompt setData gai_gpt_playground {\"data\":{},\"action\":\"injectInfo\"}"), sent.toString());
        assertEquals("other", client.getCurrent().getModel().getValue("var", 0));

        client.run("op newentry_out");
        // A hyphen is refused, since only letters, digits and underscore are allowed; the next row
        // repeats gpt_output and is refused as a duplicate.
        sent = client.run("set out_var[1] a-b");
        assertTrue(sent.contains("gai_prompt showTipNotification \"变量只能输入英文字母、数字和下划线，请重新输入。\""), sent.toString());
        client.run("op newentry_out");
        sent = client.run("set out_var[1] gpt_output");
        assertTrue(sent.contains("gai_prompt showTipNotification \"变量不可重复，请重新输入。\""), sent.toString());
        // Neither added output row stays, so only the default row remains.
        assertEquals(1, client.getCurrent().getModel().getEntryRowCount("out_var_configs"));
    }

    @Test
    void aRepoFillsItsRowAndAModelWithoutAServiceInstanceIsRefused() {
        Client client = new Client();
        client.run("store gai_repo_info {\"id\": 21, \"type\": \"text\", \"file_total\": 2}");
        client.run("bill gai_prompt");
        client.run("op newentry_repo");
        // Picking the repository through F7 copies its file_total into doc_total and its type into
        // repotype.
        client.run("f7 repoid[0]");
        client.run("select billlistap 0");
        client.run("click btnok");
        assertEquals(2, client.getCurrent().getModel().getValue("doc_total", 0));
        assertEquals("text", client.getCurrent().getModel().getValue("repotype", 0));
        // gpt-4 has no service instance configured, so a confirm is shown and the field is cleared
        // to an empty string.
        List<String> sent = client.run("set language_model gpt-4");
        assertTrue(sent.contains("gai_prompt showConfirm OK \"未配置语言模型，请进入【AI能力中心】→【服务实例】列表中配置模型API参数。\""), sent.toString());
        assertEquals("", client.getCurrent().getModel().getValue("language_model"));
    }

    @Test
    void saveIsRefusedOnABadVariableNoOutputOrMixedRepos() {
        Client client = new Client();
        client.run("store gai_repo_info {\"id\": 21, \"type\": \"text\"}");
        client.run("store gai_repo_info {\"id\": 22, \"type\": \"qa\"}");
        client.run("bill gai_prompt");
        client.run("op newentry");
        // A new variable row with no name already fails the name check at save.
        List<String> sent = client.run("item tbmain bar_save");
        assertTrue(sent.contains("gai_prompt showTipNotification \"变量只能输入英文字母、数字和下划线，请重新输入。\""), sent.toString());
        client.run("set var[0] role");
        client.run("op newentry_repo");
        // A text repository and a qa repository on one prompt are refused.
        client.run("set repoid[0] 21");
        client.run("op newentry_repo");
        client.run("set repoid[1] 22");
        sent = client.run("item tbmain bar_save");
        assertTrue(sent.contains("gai_prompt showTipNotification \"请关联同类型的知识库。\""), sent.toString());
        client.run("op deleteentry_repo");
        client.run("op deleteentry_out");
        sent = client.run("item tbmain bar_save");
        // Once the output rows are deleted, save asks for at least one output variable.
        assertTrue(sent.contains("gai_prompt showTipNotification \"输出变量至少配置一个。\""), sent.toString());
        // The id is read now because the Store is still empty, as every save so far was refused;
        // the later save stores the prompt under this id.
        long id = client.getCurrent().getModel().getDataEntity().getLong("id");
        assertTrue(Store.find("gai_prompt", null).isEmpty());

        client.run("op newentry_out");
        client.run("set out_var[0] answer");
        client.run("item tbmain bar_save");
        assertEquals("role", Store.load("gai_prompt", id).getDynamicObjectCollection("var_configs").get(0).getString("var"));
    }

    @Test
    void thePlaygroundAnswersFromTheFilledPromptWholeOrStreamedAndStops() {
        Client client = new Client();
        client.run("bill gai_prompt");
        // On an empty bill getChatInfo lists the missing required fields instead of sending data.
        List<String> sent = client.run("event gai_gpt_playground getChatInfo {}");
        assertTrue(sent.contains("gai_prompt showTipNotification \"编码,名称,语言模型,不能为空\""), sent.toString());
        client = prompt("You are a ${role}. Refunds take 3 days.");
        sent = client.run("event gai_gpt_playground initial {}");
        // initial puts a chat session id in the page cache and returns it, together with userAgree
        // false, since no agreement is stored.
        String session = client.getCurrent().getPageCache().get("chatSessionId");
        assertTrue(sent.get(0).contains("\"chatSessionId\":\"" + session + "\"") && sent.get(0).contains("\"userAgree\":false"), sent.toString());
        sent = client.run("event gai_gpt_playground getChatInfo {}");
        assertTrue(sent.contains("gai_prompt setData gai_gpt_playground {\"data\":{\"llm\":\"gpt-35-turbo\",\"llmStyle\":\"balance\","
                + "\"promptTemplate\":\"You are a ${role}. Refunds take 3 days.\"},\"action\":\"getChatInfo\"}"), sent.toString());

        // A whole answer comes as one line with finish true, stopped false and an output map keyed
        // prompt_output.
        sent = answer(client, String.format(CHAT, false, "You are a ${role}. Refunds take 3 days.", "Who are you?"));
        assertTrue(sent.stream().anyMatch(line -> line.contains("\"content\":\"You are a clerk.\",\"finish\":true,\"stopped\":false,"
                + "\"output\":{\"prompt_output\":\"You are a clerk.\"}")), sent.toString());
        // A streamed answer carries the session id and a taskId; its first piece is "Refu" and its
        // last has finish true.
        sent = answer(client, String.format(CHAT, true, "You are a ${role}. Refunds take 3 days.", "How long do refunds take?"));
        assertTrue(sent.stream().anyMatch(line -> line.contains("{\"id\":\"" + session + "\",\"taskId\":")
                && line.contains("\"content\":\"Refu\",\"finish\":false")), sent.toString());
        assertTrue(sent.stream().anyMatch(line -> line.contains("\"content\":\"Refunds take 3 days.\",\"finish\":true")), sent.toString());

        // The long template keeps the stream running long enough to stop it; this loop waits until
        // a line with the taskId arrives.
        sent = new ArrayList<>(client.run(String.format(CHAT, true, "Our travel policy says that each trip needs the approval of a manager first.", "travel policy")));
        while (sent.stream().noneMatch(line -> line.contains("taskId"))) {
            sent.addAll(client.run("sleep 20"));
        }
        // The regex keeps only the digits of the taskId from the last line.
        String taskId = sent.get(sent.size() - 1).replaceAll(".*\"taskId\":\"(\\d+)\".*", "$1");
        // Stopping ends the stream with finish true and stopped true, and the tail "manager
        // first." is never sent.
        sent = answer(client, "event gai_gpt_playground stopStream {\"taskId\":\"" + taskId + "\"}");
        assertTrue(sent.stream().anyMatch(line -> line.contains("\"finish\":true,\"stopped\":true")), sent.toString());
        assertTrue(sent.stream().noneMatch(line -> line.contains("manager first.")), sent.toString());

        // newChat replaces the session id in the page cache.
        sent = client.run("event gai_gpt_playground newChat {}");
        assertFalse(session.equals(client.getCurrent().getPageCache().get("chatSessionId")));
        assertTrue(sent.get(0).contains("\"action\":\"newChat\""), sent.toString());
    }

    @Test
    void aPromptWithARepoSendsTheChunkNearestToTheInput() {
        List<String> texts = Arrays.asList("The canteen serves lunch from noon every weekday.", "Travel expenses are paid back within ten days.");
        // Both texts are embedded with the ada-002 executor and inserted with chunk ids 931 and
        // 932 of repository 921; the ids follow the order of the texts, so each vector matches its
        // stored chunk.
        List<List<Float>> vectors = EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).embedding(texts).getVectorList();
        Client client = prompt("You answer staff.");
        client.run("store gai_repo_info {\"id\": 921, \"index_method\": \"text-embedding-ada-002\"}");
        client.run("store gai_text_chunk {\"id\": 931, \"repoid\": 921, \"content\": \"" + texts.get(0) + "\"}");
        client.run("store gai_text_chunk {\"id\": 932, \"repoid\": 921, \"content\": \"" + texts.get(1) + "\"}");
        MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).insert(Arrays.asList(931L, 932L), Arrays.asList(921L, 921L), vectors);
        client.run("op newentry_repo");
        client.run("set repoid[0] 921");

        // The answer is the travel chunk, the one nearest to the question.
        List<String> sent = answer(client, String.format(CHAT, false, "You answer staff.", "When are travel expenses paid back?"));
        assertTrue(sent.stream().anyMatch(line -> line.contains("\"content\":\"Travel expenses are paid back within ten days.\"")), sent.toString());
    }

    @Test
    void anEncryptedPromptAnswersAsBeforeInThePlaygroundAndThroughThePromptService() {
        String facts = "Discounts above ten percent need the sales director. Refunds take 3 days.";
        Client client = new Client();
        client.run("store gai_prompt {\"id\": 31, \"language_model\": \"gpt-35-turbo\", \"prompt\": \"" + facts + "\", \"prompt_tag\": \"" + facts + "\"}");
        // Prompt 32 is flagged encrypted, yet decrypting it fails, as the last assertion of this
        // test checks.
        client.run("store gai_prompt {\"id\": 32, \"prompt_tag\": \"密文\", \"isencrypted\": true}");
        // The first round chats with the plain text, and its dialog then encrypts 31 with replace;
        // the second round sends the masked text as template and still gets the same answers,
        // while its dialog is refused because 31 is already encrypted.
        for (String template : Arrays.asList(facts, "该提示词已被加密")) {
            client.run("bill gai_prompt 31");
            client.run("event gai_gpt_playground initial {}");
            List<String> sent = answer(client, String.format(CHAT, false, template, "Which discounts need the sales director?"));
            assertTrue(sent.stream().anyMatch(line -> line.contains("\"content\":\"Discounts above ten percent need the sales director.\",\"finish\":true")), sent.toString());
            sent = answer(client, String.format(CHAT, false, template, "How long do refunds take?"));
            assertTrue(sent.stream().anyMatch(line -> line.contains("\"content\":\"Refunds take 3 days.\",\"finish\":true")), sent.toString());
            client.run("open gai_prompt_encrypt");
            client.run("set prompt 31");
            client.run("set prompt_replace true");
            client.run("click ok");
        }
        assertTrue(Store.load("gai_prompt", 31).getBoolean("isencrypted"));
        client.run("open gai_agent_test");
        // The agent test page calls syncCall of GaiPromptService by name; the response echoes the
        // requestId alongside the answer.
        client.run("set servicename GaiPromptService");
        client.run("set methodname syncCall");
        client.run("set requiredparams {\"requestId\": \"r-1\"}");
        client.run("set bizparams {\"promptId\": \"31\", \"input\": \"How long do refunds take?\"}");
        client.run("item toolbarap btntest");
        assertEquals("{\"requestId\":\"r-1\",\"content\":\"Refunds take 3 days.\"}", client.getCurrent().getModel().getValue("responseresult"));
        client.run("set bizparams {\"promptId\": \"32\", \"input\": \"How long do refunds take?\"}");
        List<String> sent = client.run("item toolbarap btntest");
        assertTrue(sent.stream().anyMatch(line -> line.startsWith("error kd.bos.exception.KDBizException: 提示词解密失败")), sent.toString());
    }

    @Test
    void theUserAgreementIsAskedAgreedOrDeclined() {
        Client client = new Client();
        client.run("bill gai_prompt");
        List<String> sent = client.run("event gai_gpt_playground showAgreement {}");
        // showAgreement opens the privacy agreement form with agreementType userAgreement.
        assertTrue(sent.get(0).startsWith("gai_privacy_agreement showForm") && sent.get(0).endsWith("{\"agreementType\":\"userAgreement\"}"), sent.toString());
        // Declining sends userAgree false back to the playground; agreeing sends true and stores
        // one gai_user_agreement row whose user is 100001, so a later initial reports true.
        sent = client.run("click btndisagree");
        assertTrue(sent.get(sent.size() - 1).contains("\"userAgree\":false},\"action\":\"userAgree\""), sent.toString());
        client.run("event gai_gpt_playground showAgreement {}");
        sent = client.run("click btnagree");
        assertTrue(sent.get(sent.size() - 1).contains("\"userAgree\":true},\"action\":\"userAgree\""), sent.toString());
        assertEquals(100001L, Store.find("gai_user_agreement", null).get(0).getLong("user"));
        sent = client.run("event gai_gpt_playground initial {}");
        assertTrue(sent.get(0).contains("\"userAgree\":true"), sent.toString());
    }

    @Test
    void theEncryptionDialogShowsTheCipherAndReplacesThePrompt() {
        Client client = new Client();
        client.run("store gai_prompt {\"id\": 31, \"prompt\": \"You are a clerk.\", \"prompt_tag\": \"You are a clerk.\"}");
        client.run("store gai_prompt {\"id\": 32, \"prompt\": \"  \"}");
        client.run("open gai_prompt_encrypt");
        client.run("set prompt 32");
        // A prompt of only spaces counts as empty and is not encrypted.
        List<String> sent = client.run("click ok");
        assertTrue(sent.contains("gai_prompt_encrypt showTipNotification \"GPT提示的提示词为空，无需加密。\""), sent.toString());
        client.run("set prompt 31");
        // Choosing prompt 31 fills prompttext with its text.
        assertEquals("You are a clerk.", client.getCurrent().getModel().getValue("prompttext"));
        // Without prompt_replace, ok only shows the cipher; the stored prompt stays unencrypted.
        client.run("click ok");
        String cipher = (String) client.getCurrent().getModel().getValue("ciphertext");
        assertFalse(cipher.contains("clerk"));
        // For the 16-character text the decoded cipher is 12 + 16 + 16 = 44 bytes, which is 28
        // bytes more than the plain text.
        assertEquals(12 + 16 + "You are a clerk.".length(), java.util.Base64.getDecoder().decode(cipher).length);
        assertFalse(Store.load("gai_prompt", 31).getBoolean("isencrypted"));

        // With prompt_replace, ok stores the cipher in both prompt_tag and prompt, sets
        // isencrypted and ispreset, and the dialog then shows the fixed masked message.
        client.run("set prompt_replace true");
        client.run("click ok");
        DynamicObject stored = Store.load("gai_prompt", 31);
        assertTrue(stored.getBoolean("isencrypted") && stored.getBoolean("ispreset"));
        assertEquals(client.getCurrent().getModel().getValue("ciphertext"), stored.getString("prompt_tag"));
        assertEquals(stored.getString("prompt_tag"), stored.getString("prompt"));
        assertEquals("该提示词已被加密", client.getCurrent().getModel().getValue("prompttext"));
        // Switching away and back still shows the masked message, and ok is refused because 31 is
        // already encrypted.
        client.run("set prompt 32");
        client.run("set prompt 31");
        assertEquals("该提示词已被加密", client.getCurrent().getModel().getValue("prompttext"));
        sent = client.run("click ok");
        assertTrue(sent.contains("gai_prompt_encrypt showTipNotification \"GPT提示的提示词已加密，无需加密。\""), sent.toString());
        // exit closes the dialog.
        sent = client.run("click exit");
        assertTrue(sent.contains("gai_prompt_encrypt close"), sent.toString());
    }
}
