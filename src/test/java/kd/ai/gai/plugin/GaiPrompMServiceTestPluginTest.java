/*
 * Drives the gai_mservice_test page through a Client that runs text commands and returns the lines
 * the server sends, then checks page model values and the Store. Most tests follow one pattern: a
 * helper sets a method name and an input, then clicks a toolbar item. Work that finishes later is
 * waited for by polling, either with sleep commands until a finish marker appears or with
 * Thread.sleep until a file status changes. chunkedRepo builds the shared fixture: an org, a new
 * repository, an uploaded text file added to it and chunked, and the page's repo field set to that
 * repository. Each test makes its own Client and writes its files under a JUnit temporary
 * directory.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Client;
import host.Host;
import host.Store;
import kd.bos.form.control.Toolbar;
import kd.bos.orm.query.QFilter;

/**
 * The micro-service test page (gai_mservice_test): the assistant in its container, the privacy, RAG and prompt
 * services by name, an app's processes, a repository's chunks and files, OCR, upload for chunking, forced statuses.
 */
class GaiPrompMServiceTestPluginTest {
    /**
     * The command that opens the page; every test runs it, directly or through chunkedRepo, before
     * touching page fields.
     */
    private static final String PAGE = "open gai_mservice_test";
    /**
     * JUnit injects a fresh directory for each test; chunkedRepo writes manual.txt here and the
     * OCR test writes its png here.
     */
    @TempDir
    Path dir;

    /**
     * Reads a field of the form currently shown by the client; the cast means it only suits text
     * fields, and any other type fails with ClassCastException.
     */
    private static String value(Client client, String key) {
        return (String) client.getCurrent().getModel().getValue(key);
    }

    /** Calls a RAG service method on the input; returns what was sent. */
    private static List<String> rag(Client client, String method, String input) {
        // The method and input must be set before bar_test_repo is clicked, because the click
        // reads them; the input goes in raw, without the quoting that prompt adds.
        client.run("set repo_method " + method);
        client.run("set repo_in_tag " + input);
        return client.run("item toolbar bar_test_repo");
    }

    /** Calls a prompt service method; returns what was sent. */
    private static List<String> prompt(Client client, String method, String input) {
        client.run("set method " + method);
        // The input is wrapped in quotes so text with spaces reaches the field as one value, which
        // means an input containing a quote would break the command.
        client.run("set input \"" + input + "\"");
        return client.run("item toolbar bar_test");
    }

    /** What is sent until the callback service has a whole answer or an error. */
    private static List<String> callback(Client client, List<String> sent) {
        // Copies the list so the caller's list is left unchanged while sleep rounds are appended.
        List<String> all = new ArrayList<>(sent);
        // Stops at the first line containing a true finish flag; at most 100 rounds of 50 are
        // slept, so after about five seconds it returns whatever it has and the caller's assertion
        // reports the lines.
        for (int i = 0; i < 100 && all.stream().noneMatch(line -> line.contains("\"finish\":true")); i++) {
            all.addAll(client.run("sleep 50"));
        }
        return all;
    }

    /** The test page on a new repository (its id), whose uploaded text file the service added and the task chunked. */
    private long chunkedRepo(Client client, String text) throws IOException, InterruptedException {
        client.run("store bos_org {\"id\": 100000, \"name\": \"总部\"}");
        client.run(PAGE);
        rag(client, "createRepo", "{\"name\": \"报销知识\", \"index_method\": \"text-embedding-ada-002\"}");
        // createRepo writes the new repository as JSON into repo_out; its id is read back from
        // there.
        long repoId = JSON.parseObject(value(client, "repo_out")).getLongValue("id");
        Path file = Files.write(dir.resolve("manual.txt"), text.getBytes(StandardCharsets.UTF_8));
        // The first line the upload command sends carries the attachment as JSON after some
        // prefix; cutting from the first '{' keeps only the JSON, which is spliced into the files
        // array for addRepoFiles.
        String upload = client.run("upload att " + file + " text/plain").get(0);
        rag(client, "addRepoFiles", "{\"repoId\": " + repoId + ", \"files\": [" + upload.substring(upload.indexOf('{')) + "]}");
        // Chunking runs after the call returns, so this polls the stored repository until its
        // first doc_manage row reaches status "C", giving up silently after 100 waits of 50 ms.
        for (int i = 0; i < 100 && !"C".equals(Store.load("gai_repo_info", repoId).getDynamicObjectCollection("doc_manage")
                .get(0).getString("file_status")); i++) {
            Thread.sleep(50);
        }
        // Later RAG calls made with an input of "{}" act on the repository in this field.
        client.run("set repo " + repoId);
        return repoId;
    }

    @Test
    void theAssistantOpensInItsContainerAndAnUnknownItemIsRefused() {
        Client client = new Client();
        client.run(PAGE);
        // The assistant form is shown as page2 inside a container whose target key is
        // flex_assistant.
        List<String> sent = client.run("item toolbar bar_show_assistant");
        assertTrue(sent.contains("gai_gpt_conversation showForm page2 InContainer"), sent.toString());
        assertEquals("flex_assistant", Host.view("page2").getFormShowParameter().getOpenStyle().getTargetKey());
        Toolbar toolbar = client.getCurrent().getControl("toolbar");
        // Clicking an item the plugin does not handle throws IllegalStateException naming the item
        // key.
        assertEquals("Unexpected value: bar_new", assertThrows(IllegalStateException.class, () -> toolbar.clickItem("bar_new", "")).getMessage());
    }

    @Test
    void thePrivacyServiceAnswersAndAFalseAnswerOpensTheAgreement() {
        Client client = new Client();
        client.run(PAGE);
        client.run("set privacy_method isTenantAgree");
        // isTenantAgree answers false at first, and that false answer opens the agreement form as
        // a modal with agreementType tenantAgreement.
        List<String> sent = client.run("item toolbar bar_privacy");
        assertTrue(sent.contains("gai_privacy_agreement showForm page2 Modal {\"agreementType\":\"tenantAgreement\"}"), sent.toString());
        client.run("close");
        assertEquals("false", value(client, "privacy_out"));
        // Signing the tenant agreement makes the next isTenantAgree open nothing, while
        // isUserAgree still opens the user agreement, now as page3.
        client.run("set privacy_method signPrivacyAgreement");
        client.run("set cbo_privacy_type tenantAgreement");
        client.run("set cbx_sign true");
        client.run("item toolbar bar_privacy");
        assertEquals("true", value(client, "privacy_out"));
        client.run("set privacy_method isTenantAgree");
        sent = client.run("item toolbar bar_privacy");
        assertTrue(sent.stream().noneMatch(line -> line.contains("showForm")), sent.toString());
        client.run("set privacy_method isUserAgree");
        sent = client.run("item toolbar bar_privacy");
        assertTrue(sent.contains("gai_privacy_agreement showForm page3 Modal {\"agreementType\":\"userAgreement\"}"), sent.toString());
    }

    @Test
    void theRagServiceCreatesARepositoryAddsSearchesAndQueriesItsFiles() throws IOException, InterruptedException {
        Client client = new Client();
        // The blank line between the two sentences matters here, because the later search finds
        // the canteen sentence on its own.
        long repoId = chunkedRepo(client, "Travel expenses are paid back within ten days.\n\nThe canteen serves lunch from noon.");
        assertTrue(Store.load("gai_repo_info", repoId).getString("number").startsWith("GAI_REPO_INFO"));
        // A chat model given as index method is refused with a KDBizException naming the model.
        List<String> sent = rag(client, "createRepo", "{\"name\": \"x\", \"index_method\": \"gpt-35-turbo\"}");
        assertTrue(sent.contains("error kd.bos.exception.KDBizException: 索引方式不是向量模型：gpt-35-turbo"), sent.toString());
        rag(client, "queryRepoFilesInfo", "{}");
        JSONObject file = JSON.parseArray(value(client, "repo_out")).getJSONObject(0);
        // The three fields are joined into one string so a single assertEquals reports all of
        // them; the file type "plain" is the subtype of the text/plain upload.
        assertEquals("manual.txt plain C", file.getString("fileName") + " " + file.getString("fileType") + " " + file.getString("fileStatus"));
        rag(client, "search", "{\"repoIds\": [" + repoId + "], \"input\": \"canteen lunch\"}");
        assertTrue(value(client, "repo_out").contains("The canteen serves lunch from noon."), value(client, "repo_out"));
        rag(client, "queryRepoInfo", "{}");
        // After chunking the repository status is "B", while its file reached "C".
        assertEquals("B", JSON.parseObject(value(client, "repo_out")).getString("status"));
    }

    @Test
    void forcedStatusesGuardTheDeleteOfFilesAndTheRepositoryGoesWithItsChunks() throws IOException, InterruptedException {
        Client client = new Client();
        long repoId = chunkedRepo(client, "Refunds take 3 days.");
        // The file's id and stored path are read before the delete, because the row is gone
        // afterwards.
        long fileId = Store.load("gai_repo_info", repoId).getDynamicObjectCollection("doc_manage").get(0).getLong("id");
        String path = Store.load("gai_repo_info", repoId).getDynamicObjectCollection("doc_manage").get(0).getString("file_path");
        client.run("set repo_number " + Store.load("gai_repo_info", repoId).getString("number"));
        // embadding_reload forces the statuses entered here onto the repository found by
        // repo_number: repository D and file F.
        client.run("set repo_status D");
        client.run("set repo_doc_status F");
        client.run("item toolbar embadding_reload");
        String delete = "{\"repoId\": " + repoId + ", \"fileIds\": [" + fileId + "]}";
        // With these statuses the delete is refused with the task-running error, and the
        // repository keeps status D.
        List<String> sent = rag(client, "deleteRepoFiles", delete);
        assertTrue(sent.contains("error kd.bos.exception.KDBizException: 【知识库】任务运行中，请完成后再操作。"), sent.toString());
        assertEquals("D", Store.load("gai_repo_info", repoId).getString("status"));
        // With file status G the same delete goes through: repo_out lists no files, the chunks of
        // the repository are gone, and the file is removed from file.folder.
        client.run("set repo_doc_status G");
        client.run("item toolbar embadding_reload");
        rag(client, "deleteRepoFiles", delete);
        assertEquals("[]", value(client, "repo_out"));
        assertTrue(Store.find("gai_text_chunk", new QFilter[]{new QFilter("repoid", "=", repoId)}).isEmpty());
        assertFalse(Files.exists(Paths.get(Host.setting("file.folder"), path)));
        // Given "{}", the delete acts on the repository in the repo field; afterwards
        // queryRepoInfo is refused with an error that ends in the repository id.
        rag(client, "deleteRepoById", "{}");
        assertEquals("true", value(client, "repo_out"));
        sent = rag(client, "queryRepoInfo", "{}");
        assertTrue(sent.contains("error kd.bos.exception.KDBizException: 知识库不存在：" + repoId), sent.toString());
    }

    @Test
    void aRepositorysChunksAndFilesAndUploadForChunking() throws IOException, InterruptedException {
        Client client = new Client();
        long repoId = chunkedRepo(client, "Refunds take 3 days.");
        // The chunk service lists the chunks of the repository in out; the one-sentence text gives
        // exactly one chunk.
        client.run("item toolbar bar_chunk_service");
        assertEquals(repoId, JSON.parseArray(value(client, "out")).getJSONObject(0).getLongValue("repoId"));
        assertEquals("Refunds take 3 days.", JSON.parseArray(value(client, "out")).getJSONObject(0).getString("content"));
        client.run("item toolbar bar_files");
        assertEquals("manual.txt", JSON.parseArray(value(client, "out")).getJSONObject(0).getString("fileName"));
        // the page reserves the next id for the attachment's owner; a file left there by an earlier run goes first
        Path saved = Paths.get(Host.setting("file.folder"), "gai", "gai_repo_info", String.valueOf(Store.nextId() + 1), "manual.txt");
        Files.deleteIfExists(saved);
        // bar_chunk leaves out as an empty JSON array, shows a success notification and saves the
        // attachment under the path computed above.
        List<String> sent = client.run("item toolbar bar_chunk");
        assertEquals("[]", value(client, "out"));
        assertTrue(sent.contains("gai_mservice_test showSuccessNotification \"分块运行成功。\""), sent.toString());
        assertTrue(Files.exists(saved));
    }

    @Test
    void anAppsEnabledProcesses() {
        Client client = new Client();
        client.run("store bos_app {\"id\": 7, \"number\": \"gai\"}");
        client.run("store bos_app {\"id\": 8, \"number\": \"hr\"}");
        // Only process 41 is both enabled and in app gai: 42 has no enable value and 43 belongs to
        // app 8, so the output lists 41 alone, prefixed with the item key.
        client.run("store gai_process {\"id\": 41, \"number\": \"P2\", \"name\": \"报销\", \"enable\": \"1\", \"app\": 7}");
        client.run("store gai_process {\"id\": 42, \"number\": \"P1\", \"name\": \"停用\", \"app\": 7}");
        client.run("store gai_process {\"id\": 43, \"number\": \"P0\", \"name\": \"人事\", \"enable\": \"1\", \"app\": 8}");
        client.run(PAGE);
        client.run("set appid gai");
        client.run("item toolbar bar_search_app");
        assertEquals("bar_search_app: [{\"id\":41,\"name\":\"报销\",\"number\":\"P2\",\"order\":0,\"type\":\"PROCESS\"}]", value(client, "out"));
    }

    @Test
    void anUploadedImageIsReadByTheOcrStandInAndRemoved() throws IOException {
        Client client = new Client();
        client.run(PAGE);
        // With nothing uploaded, the OCR item is refused.
        List<String> sent = client.run("item toolbar bar_ocr");
        assertTrue(sent.contains("error kd.bos.exception.KDBizException: 没有要识别的图片。"), sent.toString());
        // nanoTime makes the name unique, so the later check that the upload was removed cannot
        // match a file left by an earlier run.
        String name = "bill" + System.nanoTime() + ".png";
        // A blank 64×48 image; the OCR result reports these sizes as the strings "64" and "48".
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", dir.resolve(name).toFile());
        client.run("upload att " + dir.resolve(name) + " image/png");
        client.run("item toolbar bar_ocr");
        assertEquals("bill_ocr: {\"fileName\":\"" + name + "\",\"width\":\"64\",\"height\":\"48\"}", value(client, "out"));
        // Walks the image folder after OCR to confirm that no file with this name remains;
        // try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.walk(Paths.get(Host.setting("file.folder"), "image"))) {
            assertTrue(files.noneMatch(file -> file.endsWith(name)));
        }
    }

    @Test
    void synchronousCallsAnswerWithVariablesASessionsHistoryOrEveryRepository() throws IOException, InterruptedException {
        Client client = new Client();
        // Prompt 31 has a ${role} template and a remembercount of 2; session 9001 already holds
        // one USER and ASSISTANT pair.
        client.run("store gai_prompt {\"id\": 31, \"language_model\": \"gpt-35-turbo\", \"prompt_tag\": \"You are a ${role}.\", \"remembercount\": 2}");
        client.run("store gai_chat_message {\"sessionid\": 9001, \"type\": \"USER\", \"content\": \"Where is the canteen?\"}");
        client.run("store gai_chat_message {\"sessionid\": 9001, \"type\": \"ASSISTANT\", \"content\": \"The canteen is on floor 2.\"}");
        // chunkedRepo also leaves the test page open with its repo field set, which
        // syncCallUseDynamicRepo needs.
        chunkedRepo(client, "Travel expenses are paid back within ten days.");
        client.run("set prompt 31");
        client.run("op newentry");
        // The variable row maps role to clerk, so the template becomes "You are a clerk.", and out
        // holds that answer as a JSON string, quotes included.
        client.run("set var[0] role");
        client.run("set val[0] clerk");
        prompt(client, "syncCall", "Are you a clerk?");
        assertEquals("\"You are a clerk.\"", value(client, "out"));
        // syncCallUseHistoryMsg without a chatsessionid is refused.
        List<String> sent = prompt(client, "syncCallUseHistoryMsg", "Which floor is the canteen on?");
        assertTrue(sent.contains("error kd.bos.exception.KDBizException: 会话 id 不能为空。"), sent.toString());
        client.run("set chatsessionid 9001");
        prompt(client, "syncCallUseHistoryMsg", "Which floor is the canteen on?");
        assertEquals("\"The canteen is on floor 2.\"", value(client, "out"));
        // The two stored messages plus the new question and answer make 4.
        assertEquals(4, Store.find("gai_chat_message", new QFilter[]{new QFilter("sessionid", "=", 9001L)}).size());
        prompt(client, "syncCallUseDynamicRepo", "When are travel expenses paid back?");
        assertEquals("\"Travel expenses are paid back within ten days.\"", value(client, "out"));
    }

    @Test
    void asynchronousCallsReachTheCallbackServiceInPiecesWholeOrAsAnError() throws IOException, InterruptedException {
        Client client = new Client();
        client.run("store gai_prompt {\"id\": 31, \"language_model\": \"gpt-35-turbo\", \"prompt_tag\": \"Refunds take 3 days.\"}");
        client.run("store gai_repo_info {\"id\": 22, \"index_method\": \"none\"}");
        client.run("store gai_prompt {\"id\": 32, \"language_model\": \"gpt-35-turbo\", \"prompt_repo_config\": [{\"repoid\": 22}]}");
        chunkedRepo(client, "The canteen serves lunch from noon.");
        client.run("set prompt 31");
        client.run("set is_stream true");
        // With is_stream true the answer reaches the callback service in pieces: first "Refu" with
        // finish false, then the whole text with finish true.
        List<String> sent = callback(client, prompt(client, "asyncCall", "How long do refunds take?"));
        // out holds the task id as a JSON string, and it is parsed to a plain string so it can be
        // matched in the notify lines.
        String task = JSON.parseObject(value(client, "out"), String.class);
        assertTrue(sent.contains("GaiPromptCallBackService notify {\"taskId\":\"" + task + "\",\"content\":\"Refu\",\"finish\":false}"), sent.toString());
        assertTrue(sent.contains("GaiPromptCallBackService notify {\"taskId\":\"" + task + "\",\"content\":\"Refunds take 3 days.\",\"finish\":true}"), sent.toString());
        client.run("set is_stream false");
        client.run("set chatsessionid 9002");
        sent = callback(client, prompt(client, "asyncCallUseHistoryMsg", "Refunds take how long?"));
        assertTrue(sent.stream().anyMatch(line -> line.endsWith("\"content\":\"Refunds take 3 days.\",\"finish\":true}")), sent.toString());
        // The history call in session 9002 stores the question and the answer, so 2 messages.
        assertEquals(2, Store.find("gai_chat_message", new QFilter[]{new QFilter("sessionid", "=", 9002L)}).size());
        sent = callback(client, prompt(client, "asyncCallUseDynamicRepo", "When is lunch served in the canteen?"));
        assertTrue(sent.stream().anyMatch(line -> line.endsWith("\"content\":\"The canteen serves lunch from noon.\",\"finish\":true}")), sent.toString());
        // Prompt 32 is linked to repository 22, whose index method is "none", so the async call
        // ends with a notify that carries only an error and finish true, without a task id.
        client.run("set prompt 32");
        sent = callback(client, prompt(client, "asyncCall", "Hello"));
        assertTrue(sent.contains("GaiPromptCallBackService notify {\"error\":\"不支持的模型：none\",\"finish\":true}"), sent.toString());
    }
}
