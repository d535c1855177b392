package kd.ai.gai.core.service;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 经平台的 WebSocket 推送，把数据发给页面上的自定义控件（后台任务的回答不在请求中，不能经表单视图发送）
 */
public class WebSocketService {

    private WebSocketService() {
    }

    public static void pushToControl(String pageId, String controlKey, Object data) {
        DispatchServiceHelper.invokeBOSService("ai", "WebSocketService", "pushToControl", pageId, controlKey, data);
    }
}
