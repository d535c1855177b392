/*
 * Runs chunking and embedding for a repository's pending documents on a single daemon thread.
 * dispatchTask collects the pending document ids and queues run. run waits until the repository's
 * status reads B, then passes each document to handleFile. handleFile reads the file, splits it
 * into chunks, saves them, embeds them in batches and writes the vectors to Milvus. Document
 * status is written straight to the table at each stage. A chunking or embedding failure marks
 * that document D or G, and the loop goes on to the next document.
 */
package kd.ai.gai.core.rag.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 知识库分块任务：把待处理的文档切成分块写入 gai_text_chunk，再向量化存入向量库。
 * 文档状态：B=分块中，F=向量化中，C=成功，D=分块失败，G=向量化失败
 */
public class RepoDispatchService {
    private static final Log LOGGER = LogFactory.getLog(RepoDispatchService.class);
    /**
     * 待处理的文档状态：新建、分块失败、向量化失败
     */
    private static final List<String> PENDING = Arrays.asList("A", "D", "G");
    /**
     * Upper limit on the characters in a text chunk, enforced by splitText; JSON elements are not
     * cut to it.
     */
    private static final int CHUNK_SIZE = 500;
    /**
     * Number of chunks sent to the embedding service per call.
     */
    private static final int BATCH_SIZE = 16;
    /**
     * How long run waits for status B before giving up.
     */
    private static final long WAIT_MILLIS = 60000L;
    /**
     * A single thread means tasks from all repositories run one after another, never in parallel.
     * The daemon flag keeps it from holding the JVM open.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "gai-repo-task");
        thread.setDaemon(true);
        return thread;
    });

    private RepoDispatchService() {
    }

    /**
     * 创建知识库的分块任务，异步执行；没有待处理的文档时不创建，返回 false
     */
    public static boolean dispatchTask(long repoId) {
        // Reloaded here so entries saved just before, as in addRepoFiles, are seen.
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
        if (repo == null) {
            return false;
        }
        List<Long> fileIds = repo.getDynamicObjectCollection("doc_manage").stream()
                .filter(row -> PENDING.contains(row.getString("file_status")))
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        if (fileIds.isEmpty()) {
            return false;
        }
        // The id list is fixed at this point; documents added later wait for the next dispatch.
        EXECUTOR.execute(() -> run(repoId, fileIds));
        return true;
    }

    private static void run(long repoId, List<Long> fileIds) {
        // 页面把知识库置为处理中（B）并保存后才开始，否则页面的保存会覆盖任务写入的文档状态
        DynamicObject repo = waitDispatched(repoId);
        if (repo == null) {
            LOGGER.info(String.format("【知识库】分块任务未开始，知识库未处于处理中 repoId:%s", repoId));
            return;
        }
        // Stamps the modify time as the task starts.
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fmodifytime=? where fid=?", new Object[]{new Date(), repoId});
        LLM llm = LLM.parse(repo.getString("index_method"));
        // Iterates the object returned by waitDispatched, so only entries present then and listed
        // in fileIds are processed.
        for (DynamicObject file : repo.getDynamicObjectCollection("doc_manage")) {
            if (fileIds.contains(file.getLong("id"))) {
                handleFile(repoId, file, llm);
            }
        }
    }

    /**
     * Polls every 100 ms. Returns null if the repository disappears, if the thread is interrupted,
     * or if 60 s pass without status B.
     */
    private static DynamicObject waitDispatched(long repoId) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
            if (repo == null) {
                return null;
            }
            if ("B".equals(repo.getString("status"))) {
                return repo;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    private static void handleFile(long repoId, DynamicObject file, LLM llm) {
        long fileId = file.getLong("id");
        // While the document is in B, deleteRepoFiles refuses to delete it.
        setFileStatus(fileId, "B");
        List<DynamicObject> chunks = new ArrayList<>();
        try {
            // 重新处理的文档，先清理上次的分块和向量
            ChunkService.delete(llm, new QFilter("fileid", "=", fileId));
            for (Map.Entry<Integer, List<String>> page : split(file).entrySet()) {
                for (int i = 0; i < page.getValue().size(); i++) {
                    String text = page.getValue().get(i);
                    DynamicObject chunk = BusinessDataServiceHelper.newDynamicObject("gai_text_chunk");
                    chunk.set("repoid", repoId);
                    chunk.set("fileid", fileId);
                    // pageid is the page key from split (always 1 except for PDF), and order is
                    // the 1-based position within that page.
                    chunk.set("pageid", page.getKey());
                    chunk.set("order", i + 1);
                    // content is cut to 255 characters, while content_tag keeps the full text,
                    // which is what gets embedded below.
                    chunk.set("content", StringUtils.left(text, 255));
                    chunk.set("content_tag", text);
                    chunks.add(chunk);
                }
            }
            // All chunks are saved in one call; the ids read from them afterwards become the
            // Milvus primary keys.
            SaveServiceHelper.save(chunks.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            LOGGER.error(String.format("【知识库】文档分块失败 fileId:%s msg:%s", fileId, e.getMessage()), e);
            setFileStatus(fileId, "D");
            return;
        }
        // F is set only after the chunks are saved; any failure before this point leaves D
        // instead.
        setFileStatus(fileId, "F");
        try {
            EmbeddingServiceFactory.EmbeddingExecutor embedding = EmbeddingServiceFactory.getExecutor(llm);
            MilvusService vectorStore = MilvusService.getExecutor(llm);
            // Batches of 16: for example, 40 chunks are embedded as 16, 16 and 8.
            for (int from = 0; from < chunks.size(); from += BATCH_SIZE) {
                List<DynamicObject> batch = chunks.subList(from, Math.min(from + BATCH_SIZE, chunks.size()));
                List<List<Float>> vectors = embedding.embedding(
                        batch.stream().map(c -> c.getString("content_tag")).collect(Collectors.toList())).getVectorList();
                // Every row in the batch carries the same repository id, which searchIds filters
                // on.
                vectorStore.insert(batch.stream().map(c -> c.getLong("id")).collect(Collectors.toList()),
                        Collections.nCopies(batch.size(), repoId), vectors);
            }
        } catch (Exception e) {
            LOGGER.error(String.format("【知识库】文档向量化失败 fileId:%s msg:%s", fileId, e.getMessage()), e);
            setFileStatus(fileId, "G");
            return;
        }
        setFileStatus(fileId, "C");
    }

    private static void setFileStatus(long fileId, String status) {
        // Updates only the status column directly, not the repository object the page may be
        // saving.
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? where fentryid=?", new Object[]{status, fileId});
    }

    /**
     * 按文件来源切分，返回 页码 → 本页分块：json 文件（代码、问答）每个元素一块；文档按页切成不超过 CHUNK_SIZE 字的块
     */
    private static Map<Integer, List<String>> split(DynamicObject file) throws IOException {
        byte[] content;
        // The whole file is read into memory before parsing.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getString("file_path"))) {
            content = IOUtils.toByteArray(in);
        }
        String source = file.getString("file_source");
        String type = file.getString("file_type");
        Map<Integer, List<String>> pages = new LinkedHashMap<>();
        // Both code and html sources mean a JSON file. An array yields one chunk per element and
        // any other value a single chunk. Strings are kept as they are; other elements are
        // serialised again.
        if ("code".equals(source) || "html".equals(source)) {
            Object json = JSON.parse(new String(content, StandardCharsets.UTF_8));
            List<Object> elements = json instanceof JSONArray ? (JSONArray) json : Collections.singletonList(json);
            pages.put(1, elements.stream().map(e -> e instanceof String ? (String) e : JSON.toJSONString(e)).collect(Collectors.toList()));
        } else if ("pdf".equals(type)) {
            try (PDDocument document = PDDocument.load(content)) {
                PDFTextStripper stripper = new PDFTextStripper();
                // Narrowing the stripper to one page at a time gives each key its own page's
                // chunks; an empty page maps to an empty list.
                for (int page = 1; page <= document.getNumberOfPages(); page++) {
                    stripper.setStartPage(page);
                    stripper.setEndPage(page);
                    pages.put(page, splitText(stripper.getText(document)));
                }
            }
        } else {
            String text = new String(content, StandardCharsets.UTF_8);
            if ("html".equals(type)) {
                // script and style blocks are removed first, then every remaining tag becomes a
                // line break, so splitText sees the text as separate lines.
                text = text.replaceAll("(?is)<(script|style)\\b.*?</\\1>", "").replaceAll("<[^>]*>", "\n");
            }
            pages.put(1, splitText(text));
        }
        return pages;
    }

    /**
     * 按行合并成不超过 CHUNK_SIZE 字的块，过长的行截开
     */
    private static List<String> splitText(String text) {
        List<String> chunks = new ArrayList<>();
        StringBuilder chunk = new StringBuilder();
        // Lines are trimmed, and blank lines add nothing.
        for (String line : text.split("\\r?\\n")) {
            String rest = line.trim();
            while (!rest.isEmpty()) {
                // Flushes when the held text plus a newline plus the next piece would exceed
                // CHUNK_SIZE. For example, with 300 characters held and a 250-character line, 300
                // + 1 + 250 > 500, so the 300 are emitted and the line starts a new chunk.
                if (chunk.length() > 0 && chunk.length() + 1 + Math.min(rest.length(), CHUNK_SIZE) > CHUNK_SIZE) {
                    chunks.add(chunk.toString());
                    chunk.setLength(0);
                }
                if (chunk.length() > 0) {
                    chunk.append('\n');
                }
                // A line longer than the room left is cut. For example, a 1200-character line on
                // an empty chunk yields 500, 500 and 200, and the 200 stays open for the lines
                // that follow.
                int take = Math.min(rest.length(), CHUNK_SIZE - chunk.length());
                chunk.append(rest, 0, take);
                rest = rest.substring(take);
            }
        }
        if (chunk.length() > 0) {
            chunks.add(chunk.toString());
        }
        return chunks;
    }
}
