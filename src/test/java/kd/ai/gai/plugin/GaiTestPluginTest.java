/*
 * Drives the developer test page through the host Client's text commands and checks its answers
 * against the Milvus vector store and stored chunk records. The single test reads and deletes the
 * collection name first. It then builds a knowledge repository from two uploaded text files, polls
 * until its chunks are written, and confirms the collection exists again. Next it runs an
 * embedding search against that repository, calls the language model, embeds one word and opens an
 * embedded form. It reads most answers from the text_result field.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import host.Client;
import host.Store;
import io.milvus.param.collection.HasCollectionParam;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The developer test page (form gai_test): the model, embeddings and the vector store.
 */
class GaiTestPluginTest {
    /**
     * JUnit creates a fresh directory for each test and removes it afterwards; the uploaded text
     * files are written here.
     */
    @TempDir
    Path dir;

    /**
     * Test page actions write their outcome into text_result on the current page's model, so the
     * assertions read that field instead of the lines the client returns.
     */
    private static String result(Client client) {
        return (String) client.getCurrent().getModel().getValue("text_result");
    }

    /**
     * getData unwraps the Boolean answer from the Milvus response.
     */
    private static boolean hasCollection(String name) {
        return MilvusClientFactory.getClient().hasCollection(HasCollectionParam.newBuilder().withCollectionName(name).build()).getData();
    }

    @Test
    void theTestPageCallsTheModelEmbedsAndSearchesARepo() throws IOException, InterruptedException {
        Client client = new Client();
        client.run("open gai_test");
        // The search button only fills collection_name; the expected value pins which collection
        // the later steps delete and expect to see recreated.
        client.run("item toolbar bt_search_collection_name");
        String collection = (String) client.getCurrent().getModel().getValue("collection_name");
        assertEquals("gai_text_chunk_azure_embedding_ada_002", collection);
        client.run("item toolbar bt_del_collection_name");
        // The delete reports success with a count of 0. The collection must be gone afterwards, so
        // the later hasCollection check can only pass if handling the repository recreated it.
        assertEquals(collection + "删除成功:0", result(client));
        assertFalse(hasCollection(collection));

        // Organisation 100000 is stored before the repository bill is opened, so it is present
        // when the bill refers to it.
        client.run("store bos_org {\"id\": 100000, \"name\": \"总部\"}");
        client.run("bill gai_repo_info");
        client.run("set name 行政");
        client.run("set number R1");
        client.run("set index_method text-embedding-ada-002");
        client.run("op newfile");
        for (String text : new String[]{"Travel expenses are paid back within ten days.", "The canteen serves lunch from noon."}) {
            // Each file is named after the sentence's second word: split(" ")[1] gives
            // expenses.txt for the first text and canteen.txt for the second.
            Path file = Files.write(dir.resolve(text.split(" ")[1] + ".txt"), text.getBytes(StandardCharsets.UTF_8));
            client.run("upload file_upload " + file + " text/plain");
        }
        client.run("click btnok");
        // The chunk rows may appear only after this call returns, hence the polling below.
        client.run("item tbmain bar_handle");
        long repoId = (Long) client.getCurrent().getModel().getDataEntity().getPkValue();
        List<DynamicObject> chunks = Store.find("gai_text_chunk", new QFilter[]{new QFilter("repoid", "=", repoId)}, "id");
        // Polls up to 100 times at 100 ms, about ten seconds, until both chunks exist. If they
        // never appear, chunks.get(1) further down fails with an index error; this loop itself
        // does not fail.
        for (int i = 0; i < 100 && chunks.size() < 2; i++) {
            Thread.sleep(100);
            chunks = Store.find("gai_text_chunk", new QFilter[]{new QFilter("repoid", "=", repoId)}, "id");
        }
        client.run("sleep 500");
        assertTrue(hasCollection(collection));

        client.run("open gai_test");
        client.run("set embedding_search_input \"When does the canteen serve lunch?\"");
        List<String> sent = client.run("item toolbar button_embedding_search");
        // Without a repository id the search raises a business exception. The client reports it as
        // an error line in the returned list instead of throwing.
        assertTrue(sent.contains("error kd.bos.exception.KDBizException: repoId必须输入。"), sent.toString());
        client.run("set bigint_repoid " + repoId);
        client.run("item toolbar button_embedding_search");
        // The result ends with the ranked chunk ids as a bracketed list: the second chunk found
        // comes before the first for the canteen question.
        assertTrue(result(client).endsWith("[" + chunks.get(1).getPkValue() + "," + chunks.get(0).getPkValue() + "]"), result(client));

        client.run("set language_model gpt-35-turbo");
        client.run("set system \"You are a clerk. Refunds take 3 days.\"");
        client.run("set userinput \"How long do refunds take?\"");
        client.run("item toolbar bt_llm");
        // The model's reply follows a fixed prefix, and the reply repeats the fact given in the
        // system text.
        assertEquals("2023.10.16模型同步调用结果：Refunds take 3 days.", result(client));
        client.run("set embedding_input travel");
        client.run("item toolbar button_embedding");
        // Everything from the first '[' on is parsed as a JSON array, and its length must be 1536.
        assertEquals(1536, JSON.parseArray(result(client).substring(result(client).indexOf('['))).size());
        sent = client.run("item toolbar click");
        assertTrue(sent.contains("gpt_gai_form_embedded showForm page5 NonModal {\"selectedControls\":\"[]\",\"position\":\"[550,500]\"}"), sent.toString());
    }
}
