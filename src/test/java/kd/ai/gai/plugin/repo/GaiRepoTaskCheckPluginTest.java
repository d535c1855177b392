/*
 * Opens a repo stored as processing (B) and checks how the form, on opening, settles the repo and
 * document statuses from the documents' statuses and the repo's modifytime. statuses() joins the
 * repo status with each document status in order. For example, "DCDB" means repo D with documents
 * C, D and B.
 */
package kd.ai.gai.plugin.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Client;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class GaiRepoTaskCheckPluginTest {
    /**
     * One hour in milliseconds, the window that decides whether a running task has timed out.
     */
    private static final long HOUR = 3600_000L;

    /**
     * Always stores repo 21 in status B with the given modifytime and one document row per status,
     * then opens it. The Store is read after opening, so the result shows what the form wrote.
     */
    private static DynamicObject openRepo(Client client, long modified, String... fileStatus) {
        StringBuilder docs = new StringBuilder();
        for (String status : fileStatus) {
            docs.append(docs.length() == 0 ? "" : ",").append("{\"file_status\": \"").append(status).append("\"}");
        }
        client.run("store gai_repo_info {\"id\": 21, \"number\": \"R1\", \"status\": \"B\", \"modifytime\": "
                + modified + ", \"doc_manage\": [" + docs + "]}");
        client.run("bill gai_repo_info 21");
        return Store.load("gai_repo_info", 21);
    }

    private static String statuses(DynamicObject repo) {
        StringBuilder text = new StringBuilder(repo.getString("status"));
        DynamicObjectCollection docs = repo.getDynamicObjectCollection("doc_manage");
        docs.forEach(doc -> text.append(doc.getString("file_status")));
        return text.toString();
    }

    @Test
    void allDocumentsChunkedMakeTheRepoAvailable() {
        Client client = new Client();
        long before = System.currentTimeMillis();
        // Modified 10 seconds ago with every document C: the repo becomes C, and its modifytime is
        // set again to at least the moment the test started.
        DynamicObject repo = openRepo(client, before - 10_000, "C", "C");
        assertEquals("CCC", statuses(repo));
        assertTrue(repo.getDate("modifytime").getTime() >= before);
        assertEquals("C", client.getCurrent().getModel().getValue("status"));
    }

    @Test
    void aFailedDocumentFailsTheRepoAndLocksItsButtons() {
        Client client = new Client();
        // One failed document makes the repo D but leaves the other rows as they were, including
        // the running B. The handle and save buttons are disabled.
        client.run("store gai_repo_info {\"id\": 21, \"status\": \"B\", \"modifytime\": " + System.currentTimeMillis()
                + ", \"doc_manage\": [{\"file_status\": \"C\"}, {\"file_status\": \"D\"}, {\"file_status\": \"B\"}]}");
        List<String> sent = client.run("bill gai_repo_info 21");
        assertEquals("DCDB", statuses(Store.load("gai_repo_info", 21)));
        assertTrue(sent.contains("gai_repo_info setEnable bar_handle,bar_save false"), sent.toString());
    }

    @Test
    void aTaskPastItsHourTimesOut() {
        Client client = new Client();
        // Two hours old: the C row stays C, B becomes D, F becomes G, A stays A, and the repo
        // becomes D.
        assertEquals("DCDGA", statuses(openRepo(client, System.currentTimeMillis() - 2 * HOUR, "C", "B", "F", "A")));
        assertEquals("D", client.getCurrent().getModel().getValue("status"));
    }

    @Test
    void aRunningTaskWithinItsHourIsLeftAlone() {
        Client client = new Client();
        // Half an hour old: the running row and the repo both stay B.
        assertEquals("BCB", statuses(openRepo(client, System.currentTimeMillis() - HOUR / 2, "C", "B")));
    }
}
