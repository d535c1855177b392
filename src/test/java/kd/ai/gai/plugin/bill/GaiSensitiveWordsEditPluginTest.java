/*
 * Drives the sensitive-words form through the test Client, whose run returns the UI commands the
 * form sent, and checks the line counter, how the words field is rewritten on edit, and the save
 * limit. Each test opens the form on a fresh Client. The saving test expects exactly one
 * gai_sensitive_words record in the Store afterwards, so it relies on no other record being there.
 */
package kd.ai.gai.plugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Client;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class GaiSensitiveWordsEditPluginTest {
    /**
     * 12 copies of a 10-character block make a 120-character line, longer than the 100 characters
     * the editing test expects a line to be cut to.
     */
    private static final String OVER_LONG = String.join("", java.util.Collections.nCopies(12, "0123456789"));

    @Test
    void openShowsAnEmptyGreyCounter() {
        // With no words yet, the counter reads 0 of the 100-line limit and is grey (#999999).
        List<String> sent = new Client().run("open gai_sensitive_words");
        assertTrue(sent.contains("gai_sensitive_words setText lbllines \"0/100行\""), sent.toString());
        assertTrue(sent.contains("gai_sensitive_words updateControlMetadata lbllines {\"fc\":\"#999999\"}"), sent.toString());
    }

    @Test
    void editingNormalisesBlankRepeatedAndOverLongLines() {
        Client client = new Client();
        client.run("open gai_sensitive_words");
        // Worked input: the blank line is dropped, the second "b" is dropped as a repeat,
        // OVER_LONG is cut to its first 100 characters, and OVER_LONG+"x" (121 characters) cuts to
        // the same 100 and so is dropped as a repeat too. Three lines remain and the result ends
        // with a newline.
        List<String> sent = client.run("set words_tag " + JSON.toJSONString("b\n\na\nb\n" + OVER_LONG + "\n" + OVER_LONG + "x"));
        String expected = "b\na\n" + OVER_LONG.substring(0, 100) + "\n";
        assertEquals(expected, client.getCurrent().getModel().getValue("words_tag"));
        assertTrue(sent.contains("gai_sensitive_words setText lbllines \"3/100行\""), sent.toString());
        assertTrue(sent.contains("gai_sensitive_words updateView words"), sent.toString());
        // Three lines are within the limit, so no over-limit tip is sent.
        assertFalse(sent.toString().contains("超出敏感词行数限制"));
    }

    @Test
    void moreThanAHundredLinesTurnTheCounterRed() {
        Client client = new Client();
        client.run("open gai_sensitive_words");
        List<String> sent = client.run("set words_tag " + JSON.toJSONString(lines(101)));
        assertTrue(sent.contains("gai_sensitive_words setText lbllines \"101/100行\""), sent.toString());
        // Going over 100 lines turns the counter red and also sends a tip.
        assertTrue(sent.contains("gai_sensitive_words updateControlMetadata lbllines {\"fc\":\"#ff0000\"}"), sent.toString());
        assertTrue(sent.contains("gai_sensitive_words showTipNotification \"超出敏感词行数限制，请按要求填写。\""), sent.toString());
    }

    @Test
    void saveStoresUpToAHundredLinesAsAuditedAndRefusesMore() {
        Client client = new Client();
        client.run("open gai_sensitive_words");
        // Exactly 100 lines is at the limit, so the save succeeds and the record is stored audited
        // (status C) with the words unchanged.
        client.run("set words_tag " + JSON.toJSONString(lines(100)));
        assertTrue(client.run("item tbmain bar_save").contains("gai_sensitive_words operationResult save {\"success\":true,\"errors\":[]}"));
        DynamicObject stored = Store.load("gai_sensitive_words", client.getCurrent().getModel().getDataEntity().getPkValue());
        assertEquals("C", stored.getString("status"));
        assertEquals(lines(100), stored.getString("words_tag"));

        // Opening again starts a new record, and its 101-line save is refused with the tip, so the
        // Store still holds only the first record.
        client.run("open gai_sensitive_words");
        client.run("set words_tag " + JSON.toJSONString(lines(101)));
        List<String> sent = client.run("item tbmain bar_save");
        assertTrue(sent.contains("gai_sensitive_words showTipNotification \"超出敏感词行数限制，请按要求填写。\""), sent.toString());
        assertEquals(1, Store.find("gai_sensitive_words", null).size());
    }

    /**
     * Builds "word0\n" up to "word{count-1}\n": every line is distinct, non-blank and short, and
     * the text ends with a newline, so normalising leaves it unchanged.
     */
    private static String lines(int count) {
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < count; i++) {
            words.append("word").append(i).append('\n');
        }
        return words.toString();
    }
}
