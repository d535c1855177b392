/*
 * Process-wide map from the global session id to a map for that session, used to pass values
 * between pages of one login session.
 */
package kd.ai.gai.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 登录会话缓存：同一登录会话的各页面之间传递的数据（如新建的智能体 id），按全局会话标识分开
 */
public class SessionCache {

    private static final Map<String, Map<String, Object>> SESSIONS = new ConcurrentHashMap<>();

    private SessionCache() {
    }

    /**
     * 当前登录会话的缓存
     */
    public static Map<String, Object> get() {
        // computeIfAbsent creates the map for a session at most once, even under concurrent calls;
        // nothing in this class ever removes an entry.
        return SESSIONS.computeIfAbsent(RequestContext.get().getGlobalSessionId(), key -> new ConcurrentHashMap<>());
    }
}
