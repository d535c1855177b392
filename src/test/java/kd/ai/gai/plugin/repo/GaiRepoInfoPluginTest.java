/*
 * Drives the knowledge-repo form through the test Client: uploading and chunking documents,
 * retrying failed ones, save checks, the index-method check, viewing chunks and deleting
 * documents. Each test then reads the Store and the file folder. Chunking runs as a background
 * task, so tests poll the Store with awaitTask until every document reaches a final status. Across
 * these tests an uploaded document shows E, a chunked one C, a failed one D and a running one B.
 * The repo is B while its task runs and turns C or D only when the form is opened again.
 */
package kd.ai.gai.plugin.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Client;
import host.Host;
import host.Store;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

class GaiRepoInfoPluginTest {
    /**
     * JUnit creates a fresh temporary folder for each test to hold the source files given to the
     * upload command.
     */
    @TempDir
    Path dir;

    private Path file(String name, String text) throws IOException {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes one PDF page per string, each with a single line of Helvetica 12 text at (50, 700),
     * so each page yields one chunk tagged with its page number.
     */
    private Path pdf(String name, String... pages) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.newLineAtOffset(50, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            document.save(dir.resolve(name).toFile());
        }
        return dir.resolve(name);
    }

    private static List<DynamicObject> chunks(Object fileId) {
        // Sorts a document's chunks by page and then by order, the same order the assertions join
        // them in.
        return Store.find("gai_text_chunk", new QFilter[]{new QFilter("fileid", "=", fileId)}, "pageid,order");
    }

    /** Waits for the chunking task to leave every document of the repo in C, D or G. */
    private static DynamicObjectCollection awaitTask(long repoId) throws InterruptedException {
        // Polls at most 200 times, 100 ms apart, so about 20 seconds, before failing the test.
        for (int i = 0; i < 200; i++) {
            DynamicObjectCollection docs = Store.load("gai_repo_info", repoId).getDynamicObjectCollection("doc_manage");
            if (docs.stream().allMatch(doc -> "CDG".contains(doc.getString("file_status")))) {
                return docs;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the chunking task did not end");
    }

    @Test
    void uploadedDocumentsAreStoredChunkedAndEmbedded() throws Exception {
        // Each numbered line is 36 characters with its newline for numbers 1 to 9 and 37 for 10 to
        // 30, so 9*36 + 21*37 = 1101. Trimmed, that is 1100 characters, which needs at least three
        // chunks of 500 or fewer.
        StringBuilder manual = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            manual.append("第").append(i).append("条：报销单提交后由部门经理审批，金额超过一万元的还需财务总监审批。\n");
        }
        Client client = new Client();
        // Organisation 100000 is stored before any repo here is saved. This repo names no use
        // organisation of its own.
        client.run("store bos_org {\"id\": 100000, \"name\": \"总部\"}");
        client.run("bill gai_repo_info");
        client.run("set name 报销知识");
        client.run("set number R1");
        client.run("set type qa");
        client.run("set index_method text-embedding-ada-002");
        // newfile opens the upload dialog, and btnok adds one doc_manage row for each uploaded
        // file.
        client.run("op newfile");
        client.run("upload file_upload " + file("manual.txt", manual.toString()) + " text/plain");
        client.run("upload file_upload " + file("faq.json", "[{\"q\": \"报销找谁批\", \"a\": \"部门经理\"}, \"差旅标准见附件\"]") + " application/json");
        client.run("upload file_upload " + pdf("policy.pdf", "Travel policy", "Meal allowance") + " application/pdf");
        client.run("click btnok");
        DynamicObjectCollection docs = client.getCurrent().getModel().getEntryEntity("doc_manage");
        // Right after upload every row is E, and type and source follow the file: the text file
        // gives plain/doc, the JSON gives json/html and the PDF gives pdf/doc.
        assertEquals("plain doc E,json html E,pdf doc E", docs.stream().map(doc -> doc.getString("file_type") + " "
                + doc.getString("file_source") + " " + doc.getString("file_status")).collect(Collectors.joining(",")));

        // bar_handle saves the repo and starts the task. The sent commands include caching the
        // form's show parameter under the new repo id.
        List<String> sent = client.run("item tbmain bar_handle");
        long repoId = (Long) client.getCurrent().getModel().getDataEntity().getPkValue();
        assertTrue(sent.contains("gai_repo_info cacheFormShowParameter " + repoId), sent.toString());
        docs = awaitTask(repoId);
        DynamicObject repo = Store.load("gai_repo_info", repoId);
        // After the task the stored repo is still B and its number has been replaced by a
        // generated one starting GAI_REPO_INFO. It counts three files.
        assertEquals("B", repo.getString("status"));
        assertTrue(repo.getString("number").startsWith("GAI_REPO_INFO"), repo.getString("number"));
        assertEquals(3, repo.get("file_total"));
        assertEquals("CCC", docs.stream().map(doc -> doc.getString("file_status")).collect(Collectors.joining()));
        // The uploaded file has been copied under the file.folder setting at the row's file_path.
        assertTrue(Files.exists(Paths.get(Host.setting("file.folder"), docs.get(0).getString("file_path"))));

        List<DynamicObject> text = chunks(docs.get(0).getPkValue());
        assertEquals(3, text.size());
        assertTrue(text.stream().allMatch(chunk -> chunk.getString("content_tag").length() <= 500));
        // Joining the chunks with "\n" gives back the trimmed text, so the splits fall at line
        // ends and each chunk leaves out the newline it was cut at.
        assertEquals(manual.toString().trim(), text.stream().map(chunk -> chunk.getString("content_tag")).collect(Collectors.joining("\n")));
        // Each JSON array item becomes one chunk: an object as compact JSON, a string as its bare
        // text.
        assertEquals("{\"q\":\"报销找谁批\",\"a\":\"部门经理\"}|差旅标准见附件", chunks(docs.get(1).getPkValue()).stream()
                .map(chunk -> chunk.getString("content_tag")).collect(Collectors.joining("|")));
        // Page numbers start at 1, one chunk per PDF page.
        assertEquals("1:Travel policy|2:Meal allowance", chunks(docs.get(2).getPkValue()).stream()
                .map(chunk -> chunk.get("pageid") + ":" + chunk.getString("content_tag")).collect(Collectors.joining("|")));

        // Reopening the form checks the finished task and moves the repo from B to C, because
        // every document is C.
        client.run("bill gai_repo_info " + repoId);
        assertEquals("C", Store.load("gai_repo_info", repoId).getString("status"));
    }

    @Test
    void aFailedDocumentIsTakenAgainAndABadOneFailsTheTask() throws Exception {
        // The files go straight under the file.folder setting because the stored rows point at
        // them by file_path rather than through an upload.
        Path folder = Paths.get(Host.setting("file.folder"), "gai", "retry");
        Files.createDirectories(folder);
        Files.write(folder.resolve("a.json"), "[\"报销\", \"差旅\"]".getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("b.json"), "not json".getBytes(StandardCharsets.UTF_8));
        Client client = new Client();
        client.run("store bos_org {\"id\": 100000, \"name\": \"总部\"}");
        // Repo 21 starts failed (D). Document 31 is valid JSON in status G, and document 32 is not
        // JSON and is in status A. Chunk 41 is an earlier chunk of document 31.
        client.run("store gai_repo_info {\"id\": 21, \"number\": \"R1\", \"name\": \"代码\", \"type\": \"kd_code_gen\", \"status\": \"D\", "
                + "\"index_method\": \"text-embedding-ada-002\", \"doc_manage\": [{\"id\": 31, \"file_type\": \"json\", \"file_source\": \"code\", "
                + "\"file_status\": \"G\", \"file_path\": \"/gai/retry/a.json\"}, {\"id\": 32, \"file_type\": \"json\", \"file_source\": \"code\", "
                + "\"file_status\": \"A\", \"file_path\": \"/gai/retry/b.json\"}]}");
        client.run("store gai_text_chunk {\"id\": 41, \"repoid\": 21, \"fileid\": 31, \"content_tag\": \"旧的\"}");
        client.run("bill gai_repo_info 21");
        client.run("item tbmain bar_handle");

        // Both documents are taken by the new task: 31 is chunked again to C and 32 fails to D.
        assertEquals("C,D", awaitTask(21).stream().map(doc -> doc.getString("file_status")).collect(Collectors.joining(",")));
        // The old chunk of document 31 is replaced, leaving only the two items of the array.
        assertEquals("报销|差旅", chunks(31L).stream().map(chunk -> chunk.getString("content_tag")).collect(Collectors.joining("|")));
        assertTrue(chunks(32L).isEmpty());
        client.run("bill gai_repo_info 21");
        // One failed document makes the repo D when the form reads the finished task.
        assertEquals("D", Store.load("gai_repo_info", 21).getString("status"));
    }

    @Test
    void aRepoIsSavedOnlyWithItsRequiredFieldsAndACodeRepoOnlyWithJson() {
        Client client = new Client();
        client.run("bill gai_repo_info");
        client.run("set name 代码");
        List<String> sent = client.run("item tbmain bar_save");
        // An unsaved repo with only a name lists every missing required field in one tip.
        assertTrue(sent.contains("gai_repo_info showTipNotification \"编码,索引方式,使用组织,不能为空\""), sent.toString());

        client.run("store bos_org {\"id\": 100000, \"name\": \"总部\"}");
        client.run("store gai_repo_info {\"id\": 21, \"number\": \"R1\", \"name\": \"代码\", \"type\": \"kd_code_gen\", \"index_method\": "
                + "\"text-embedding-ada-002\", \"doc_manage\": [{\"file_type\": \"json\", \"file_status\": \"C\"}, {\"file_type\": \"pdf\", \"file_status\": \"E\"}]}");
        client.run("bill gai_repo_info 21");
        sent = client.run("item tbmain bar_save");
        // A code-generation repo with a non-JSON row is refused. The stored PDF row keeps status
        // E, so the refused save wrote nothing.
        assertTrue(sent.contains("gai_repo_info showTipNotification \"保存失败，知识库-代码生成类型，文档类型有误，请上传Json类型。\""), sent.toString());
        assertEquals("E", Store.load("gai_repo_info", 21).getDynamicObjectCollection("doc_manage").get(1).getString("file_status"));

        client.run("store bos_org {\"id\": 200000, \"name\": \"分部\"}");
        // This repo names organisation 200000, and saving keeps that organisation rather than
        // replacing it.
        client.run("store gai_repo_info {\"id\": 22, \"number\": \"R2\", \"name\": \"问答\", \"type\": \"qa\", \"index_method\": "
                + "\"text-embedding-ada-002\", \"useorg\": 200000}");
        client.run("bill gai_repo_info 22");
        sent = client.run("item tbmain bar_save");
        assertTrue(sent.contains("gai_repo_info operationResult save {\"success\":true,\"errors\":[]}"), sent.toString());
        assertEquals(200000L, Store.load("gai_repo_info", 22).getDynamicObject("useorg").getPkValue());
    }

    @Test
    void anIndexMethodWithoutAServiceInstanceIsRefused() {
        Client client = new Client();
        client.run("bill gai_repo_info");
        // gpt-4 has no service instance in the test host, so a confirm is shown and the field is
        // reset to an empty value. The embedding model is accepted as set.
        List<String> sent = client.run("set index_method gpt-4");
        assertTrue(sent.contains("gai_repo_info showConfirm OK \"未配置语言模型，请进入【AI能力中心】→【服务实例】列表中配置模型API参数。\""), sent.toString());
        assertEquals("", client.getCurrent().getModel().getValue("index_method"));
        client.run("set index_method text-embedding-ada-002");
        assertEquals("text-embedding-ada-002", client.getCurrent().getModel().getValue("index_method"));
    }

    @Test
    void aDocumentsChunksAreShownUnlessItsTaskIsRunning() {
        Client client = new Client();
        // Document 31 is running (B) and document 32 is chunked (C). Row 0, selected when the form
        // opens, is document 31, so viewing it is refused.
        client.run("store gai_repo_info {\"id\": 21, \"status\": \"C\", \"doc_manage\": [{\"id\": 31, \"file_status\": \"B\"}, {\"id\": 32, \"file_status\": \"C\"}]}");
        // The chunks are stored out of order. Sorted by page and then by order they become 44
        // (page 1, order 1), 42 (page 1, order 2) and 41 (page 2, order 1). Chunk 43 belongs to
        // document 31 and is left out.
        client.run("store gai_text_chunk {\"id\": 41, \"repoid\": 21, \"fileid\": 32, \"pageid\": 2, \"order\": 1, \"content_tag\": \"第二页\"}");
        client.run("store gai_text_chunk {\"id\": 42, \"repoid\": 21, \"fileid\": 32, \"pageid\": 1, \"order\": 2, \"content_tag\": \"第一页下\"}");
        client.run("store gai_text_chunk {\"id\": 43, \"repoid\": 21, \"fileid\": 31, \"pageid\": 1, \"order\": 1, \"content_tag\": \"别的文档\"}");
        client.run("store gai_text_chunk {\"id\": 44, \"repoid\": 21, \"fileid\": 32, \"pageid\": 1, \"order\": 1, \"content_tag\": \"第一页上\"}");
        client.run("bill gai_repo_info 21");
        List<String> sent = client.run("op viewentry");
        assertTrue(sent.contains("gai_repo_info showTipNotification \"【知识库】当前文件任务运行中，请完成后再操作。\""), sent.toString());

        client.run("row doc_manage 1");
        sent = client.run("op viewentry");
        assertTrue(sent.get(0).startsWith("gai_repo_show_chunk showForm") && sent.get(0).contains("\"showRepoId\":21") && sent.get(0).contains("\"showFileId\":32"), sent.toString());
        DynamicObjectCollection rows = client.getCurrent().getModel().getEntryEntity("chunk_info");
        // chunk_order is renumbered 1 to 3 from that sort instead of copying each chunk's stored
        // order.
        assertEquals("44:1,42:2,41:3", rows.stream().map(row -> row.getLong("chunkid") + ":" + row.get("chunk_order"))
                .collect(Collectors.joining(",")));
        // Selecting row 1 shows the content of chunk 42.
        client.run("row chunk_info 1");
        assertEquals("第一页下", client.getCurrent().getModel().getValue("chunk_content"));
    }

    @Test
    void deletingADocumentCleansItsFileAndChunks() throws IOException {
        Path stored = Paths.get(Host.setting("file.folder"), "gai", "test", "old.txt");
        Files.createDirectories(stored.getParent());
        Files.write(stored, new byte[1]);
        Client client = new Client();
        client.run("store gai_repo_info {\"id\": 21, \"status\": \"D\", \"index_method\": \"text-embedding-ada-002\", \"doc_manage\": [{\"id\": 32, \"file_status\": \"C\"}, "
                + "{\"id\": 33, \"file_status\": \"C\", \"file_path\": \"/gai/test/old.txt\"}]}");
        client.run("store gai_text_chunk {\"id\": 41, \"repoid\": 21, \"fileid\": 33}");
        client.run("bill gai_repo_info 21");
        client.run("op newfile");
        client.run("upload file_upload " + file("new.txt", "new") + " text/plain");
        client.run("click btnok");
        // The new upload is row 2 and exists only as a temp-file URL until it is saved. Deleting
        // it sends no confirm and drops the temp file from the cache.
        String tempUrl = (String) client.getCurrent().getModel().getValue("file_tmp_path", 2);
        client.run("row doc_manage 2");
        List<String> sent = client.run("op delentry");
        assertTrue(sent.contains("gai_repo_info showSuccessNotification \"删除成功。\""), sent.toString());
        assertNull(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl));

        // Row 1 is saved document 33, which has chunks and a stored file, so deleting it asks for
        // confirmation first.
        client.run("row doc_manage 1");
        sent = client.run("op delentry");
        assertTrue(sent.contains("gai_repo_info showConfirm YesNo \"文档数据将会被清理，是否删除?\""), sent.toString());
        client.run("confirm Yes");
        DynamicObject repo = Store.load("gai_repo_info", 21);
        // With only document 32 (C) left, the repo moves from D to C.
        assertEquals("C", repo.getString("status"));
        assertEquals("32", repo.getDynamicObjectCollection("doc_manage").stream().map(doc -> doc.getPkValue().toString())
                .collect(Collectors.joining(",")));
        assertTrue(chunks(33L).isEmpty());
        assertFalse(Files.exists(stored));
    }
}
