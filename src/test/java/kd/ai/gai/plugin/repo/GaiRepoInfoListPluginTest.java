/*
 * Sets up three repos, 721 to 723, each with one text chunk (731 to 733) and one Milvus vector
 * tagged with that chunk and repo. Only repo 721 also has a stored file. The test then deletes the
 * first two repos from the list and checks that their chunks, vectors, file and records are gone
 * while repo 723 keeps its own.
 */
package kd.ai.gai.plugin.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Client;
import host.Host;
import host.Store;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;

class GaiRepoInfoListPluginTest {

    @Test
    void deletingReposFromTheListRemovesTheirChunksVectorsAndFiles() throws IOException {
        // The file sits under the file.folder setting at the same relative path that repo 721's
        // doc_manage row names.
        Path file = Paths.get(Host.setting("file.folder"), "gai", "list", "a.txt");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[1]);
        // All three rows use the same embedding, so a search over all three repos would hit every
        // vector still present.
        List<Float> vector = EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).embedding(Collections.singletonList("报销")).getVectorList().get(0);
        MilvusService vectors = MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002);
        vectors.insert(Arrays.asList(731L, 732L, 733L), Arrays.asList(721L, 722L, 723L), Arrays.asList(vector, vector, vector));
        Client client = new Client();
        for (int i = 1; i <= 3; i++) {
            client.run("store gai_repo_info {\"id\": 72" + i + ", \"number\": \"R" + i + "\", \"index_method\": \"text-embedding-ada-002\""
                    + (i == 1 ? ", \"doc_manage\": [{\"file_path\": \"/gai/list/a.txt\"}]" : "") + "}");
            client.run("store gai_text_chunk {\"id\": 73" + i + ", \"repoid\": 72" + i + "}");
        }
        client.run("list gai_repo_info");
        // Rows 0 and 1 of the list are repos 721 and 722, as the checks on 721's removal and 723's
        // survival show.
        client.run("select billlistap 0,1");
        List<String> sent = client.run("op delete");

        assertTrue(sent.get(0).contains("\"dataCount\":1"), sent.toString());
        // Searching across all three repo ids finds only the vector of chunk 733.
        assertEquals(Collections.singletonList(733L), vectors.searchIds(vector, Arrays.asList(721L, 722L, 723L)));
        assertEquals("733", Store.find("gai_text_chunk", null).stream().map(chunk -> chunk.getPkValue().toString()).reduce("", String::concat));
        assertFalse(Files.exists(file));
        assertTrue(Store.load("gai_repo_info", 723) != null && Store.load("gai_repo_info", 721) == null);
    }
}
