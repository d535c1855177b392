/*
 * Process-wide, thread-safe caches of session contexts keyed by chat session id and of root-page
 * contexts keyed by root page id. Entries stay until they are overwritten, since nothing here
 * removes them.
 */
package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 会话上下文缓存：按会话 id
 */
public class FlowCacheData {

    private static final Map<String, Context> CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<String, RootPageIdContext> ROOT_CONTEXTS = new ConcurrentHashMap<>();

    private FlowCacheData() {
    }

    /**
     * 会话的上下文，没有时返回 null
     */
    public static Context getContext(String chatSessionId) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key instead of
        // returning null.
        return chatSessionId == null ? null : CONTEXTS.get(chatSessionId);
    }

    public static void putContext(String chatSessionId, Context context) {
        // A null id or null context makes ConcurrentHashMap throw NullPointerException.
        CONTEXTS.put(chatSessionId, context);
    }

    /**
     * 根页面的上下文，没有时返回 null
     */
    public static RootPageIdContext getContextByRootPageId(String rootPageId) {
        // Same null guard as getContext, for the same reason.
        return rootPageId == null ? null : ROOT_CONTEXTS.get(rootPageId);
    }

    public static void putRootPageIdContext(String rootPageId, RootPageIdContext context) {
        ROOT_CONTEXTS.put(rootPageId, context);
    }
}
