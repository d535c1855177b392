package kd.ai.gai.core.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;

/**
 * 对话会话工具
 */
public class GaiUtils {

    private static final String CHAT_SESSION_ID = "chatSessionId";

    private GaiUtils() {
    }

    /**
     * 为页面上的对话面板建会话上下文（未给会话 id 时新建一个），放入缓存，会话 id 写入页面缓存 chatSessionId
     */
    public static RootPageIdContext newContextInSlide(IFormView view, String chatSessionId) {
        String sessionId = StringUtils.isEmpty(chatSessionId) ? String.valueOf(DB.genLongId("t_gai_chat_session")) : chatSessionId;
        Object slideEnv = view.getFormShowParameter().getCustomParam("slideEnv");
        FlowCacheData.putContext(sessionId, new Context(sessionId, RequestContext.get().getCurrUserId(), view.getPageId(),
                getRootPageId(view), RequestContext.get().getGlobalSessionId(),
                slideEnv == null ? SLIDEENV.BOS_SIDE : SLIDEENV.valueOf(slideEnv.toString())));
        view.getPageCache().put(CHAT_SESSION_ID, sessionId);
        return new RootPageIdContext(sessionId);
    }

    /**
     * 提示词编辑页：提示词的变量改变后，测试面板开始新的会话
     */
    public static RootPageIdContext newContextInPrompt(IFormView view) {
        return newContextInSlide(view, null);
    }

    /**
     * 根页面：页面的最上层父页面
     */
    public static String getRootPageId(IFormView view) {
        IFormView root = view;
        while (root.getParentView() != null) {
            root = root.getParentView();
        }
        return root.getPageId();
    }

    /**
     * JSON 对象转为字符串值的 map，null 时为空 map
     */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            json.forEach((key, value) -> map.put(key, value == null ? null : value.toString()));
        }
        return map;
    }
}
