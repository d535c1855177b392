/*
 * Reads values from a page-scoped text cache, which is set up under a fixed cache name in the
 * parent, and parses them with fastjson into an array, an object or a given class.
 */
package kd.ai.gai.core.agent.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.trace.cache.TracePageCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 工具页面的键值缓存，按页面 id 划分，值为文本，可按 JSON 读出
 */
public class ToolPageCache extends TracePageCache {

    public ToolPageCache(String pageId) {
        // The second argument is the same for every instance; only the page id differs between
        // caches.
        super(pageId, "gai_tool_page_cache");
    }

    /**
     * 按 JSON 数组读出，没有时返回 null
     */
    public JSONArray getAsArray(String key) {
        String value = get(key);
        // An absent or empty stored value returns null without parsing; a non-empty value that is
        // not valid JSON makes fastjson throw.
        return StringUtils.isEmpty(value) ? null : JSON.parseArray(value);
    }

    /**
     * 按 JSON 对象读出，没有时返回 null
     */
    public JSONObject getAsObject(String key) {
        return getAsObject(key, JSONObject.class);
    }

    public <T> T getAsObject(String key, Class<T> type) {
        String value = get(key);
        return StringUtils.isEmpty(value) ? null : JSON.parseObject(value, type);
    }
}
