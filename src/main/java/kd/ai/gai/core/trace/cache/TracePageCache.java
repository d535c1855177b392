/*
 * Provides a per-page key-value store whose entries live as one JSON object under a single key of
 * the host PageCache. The map is loaded lazily on first access. put and remove change only the
 * in-memory copy and mark it dirty. saveChanges writes the whole map back only when something
 * changed. release deletes the key, so the next access starts from an empty map.
 */
package kd.ai.gai.core.trace.cache;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.PageCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 按页面 id 划分的键值缓存。全部条目以一个 JSON 对象保存在宿主的页面缓存中；
 * 本次请求的读写在内存中进行，saveChanges 时写回，release 时从页面缓存中删除
 */
public class TracePageCache {

    private final PageCache pageCache;

    /**
     * 在宿主页面缓存中保存全部条目的键
     */
    private final String pageCacheKey;

    /**
     * 条目，首次读写时从页面缓存加载
     */
    private Map<String, String> entries;

    private boolean changed;

    public TracePageCache(String pageId) {
        // Subclasses can pass another key through the protected constructor to keep separate
        // stores on the same page.
        this(pageId, "gai_trace_page_cache");
    }

    protected TracePageCache(String pageId, String pageCacheKey) {
        this.pageCache = new PageCache(pageId);
        this.pageCacheKey = pageCacheKey;
    }

    /**
     * 取值，没有时返回 null
     */
    public String get(String key) {
        return getEntries().get(key);
    }

    public void put(String key, String value) {
        getEntries().put(key, value);
        // Marks the map dirty even if the value did not change, so the next saveChanges always
        // writes.
        changed = true;
    }

    public void remove(String key) {
        getEntries().remove(key);
        changed = true;
    }

    /**
     * 把本次请求的修改写回页面缓存
     */
    public void saveChanges() {
        if (!changed) {
            return;
        }
        // entries is non-null here because changed becomes true only after getEntries has loaded
        // it. The whole map replaces the stored JSON.
        pageCache.put(pageCacheKey, JSON.toJSONString(entries));
        pageCache.saveChanges();
        changed = false;
    }

    /**
     * 页面释放时清除全部条目
     */
    public void release() {
        pageCache.remove(pageCacheKey);
        pageCache.saveChanges();
        // Dropping the map forces a reload on the next access, which now finds no stored JSON and
        // starts empty.
        entries = null;
        changed = false;
    }

    private Map<String, String> getEntries() {
        if (entries == null) {
            entries = new HashMap<>();
            String json = pageCache.get(pageCacheKey);
            // A missing or empty stored value leaves the map empty instead of parsing it.
            if (StringUtils.isNotEmpty(json)) {
                entries.putAll(JSON.parseObject(json, new TypeReference<Map<String, String>>() {
                }));
            }
        }
        return entries;
    }
}
