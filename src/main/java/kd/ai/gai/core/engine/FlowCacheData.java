package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 会话上下文缓存：按会话 id
 */
public class FlowCacheData {

    private static final Map<String, Context> CONTEXTS = new ConcurrentHashMap<>();

    private FlowCacheData() {
    }

    /**
     * 会话的上下文，没有时返回 null
     */
    public static Context getContext(String chatSessionId) {
        return chatSessionId == null ? null : CONTEXTS.get(chatSessionId);
    }

    public static void putContext(String chatSessionId, Context context) {
        CONTEXTS.put(chatSessionId, context);
    }
}
