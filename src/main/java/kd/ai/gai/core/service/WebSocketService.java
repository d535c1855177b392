/*
 * Sends data to page controls by calling the platform's pushToControl service through
 * DispatchServiceHelper. pushWaitingDone builds its payload and goes through pushResult, which
 * wraps action and data and goes through pushData, which targets the assistant panel control.
 */
package kd.ai.gai.core.service;

import java.util.Map;

import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 经平台的 WebSocket 推送，把数据发给页面上的自定义控件（后台任务的回答不在请求中，不能经表单视图发送）
 */
public class WebSocketService {

    /** 助手面板的自定义控件 */
    private static final String ASSISTANT_CONTROL = "gpt_gai";

    private WebSocketService() {
    }

    public static void pushToControl(String pageId, String controlKey, Object data) {
        // The call goes by name to the WebSocketService of the ai application, passing page id,
        // control key and data unchanged.
        DispatchServiceHelper.invokeBOSService("ai", "WebSocketService", "pushToControl", pageId, controlKey, data);
    }

    /**
     * 推送给助手面板：{"action": 动作名, "data": 数据}。userId 为空时为当前用户；根页面与全局会话标识推送的连接
     */
    public static void pushResult(Long userId, String assistantPageId, String rootPageId, String globalSessionId, String action, Object data) {
        pushData(userId, assistantPageId, rootPageId, globalSessionId, ResultVoHelper.buildResult(action, data));
    }

    /**
     * 推送给助手面板已组好的数据（如 ResultVoHelper.buildErrMsg 的错误信息）
     */
    public static void pushData(Long userId, String assistantPageId, String rootPageId, String globalSessionId, Map<String, Object> result) {
        // The payload lands on the gpt_gai control of the assistant page.
        pushToControl(assistantPageId, ASSISTANT_CONTROL, result);
    }

    /**
     * 结束助手面板的等待状态
     */
    public static void pushWaitingDone(Long userId, String assistantPageId, String rootPageId, String globalSessionId, String chatSessionId) {
        // The waitingDone action carries the chat session id under the key id.
        pushResult(userId, assistantPageId, rootPageId, globalSessionId, ResultActionType.waitingDone.name(),
                java.util.Collections.singletonMap("id", chatSessionId));
    }
}
