package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: files uploaded by the browser, held in memory by URL until they are saved to the
 * file service or removed.
 */
public class TempFileCache {
    private final Map<String, byte[]> files = new HashMap<>();
    private int seq;

    /** Holds the file and returns its URL. */
    public synchronized String saveAsUrl(String name, byte[] content, int timeoutSeconds) {
        String url = "tempfile/download.do?id=" + (++seq) + "&name=" + name;
        files.put(url, content);
        return url;
    }

    public synchronized InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        return content == null ? null : new ByteArrayInputStream(content);
    }

    public synchronized void remove(String url) {
        files.remove(url);
    }
}
