/*
 * Pushes a caller-supplied panel configuration to the assistant on a root page over WebSocket. The
 * chat context is found in two steps through FlowCacheData: root page id to RootPageIdContext,
 * then its chat session id to Context. If either lookup fails, KDBizException is raised.
 */
package kd.ai.gai.core.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.exception.KDBizException;

/**
 * 生成式AI的业务服务（按名称调用）：侧边栏
 */
public class GaiService {

    /**
     * 按配置重新初始化根页面上的助手面板：配置（如 showIcon、tabChangeTo）带上当前会话 id 推送给面板；
     * 用户不能打开面板（没有许可）时，同初次打开，不显示图标、不展开
     */
    public void sideBarInit(String rootPageId, String configJson) {
        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        Context context = rootPageIdContext == null ? null : FlowCacheData.getContext(rootPageIdContext.getChatSessionId());
        if (context == null) {
            throw new KDBizException(String.format("页面上没有助手：%s", rootPageId));
        }
        JSONObject config = JSON.parseObject(configJson);
        config.put("chatSessionId", context.getChatSessionId());
        // For a user who may not open the side panel, these two flags are forced to false whatever
        // the caller sent.
        if (!GaiUtils.canOpenSide(context.getUserId())) {
            config.put("showIcon", Boolean.FALSE);
            config.put("switchSide", Boolean.FALSE);
        }
        // Sent as an initial result to the assistant page, root page and global session of the
        // found context.
        WebSocketService.pushData(null, context.getAssistantPageId(), rootPageId, context.getGlobalSessionId(),
                ResultVoHelper.buildResult("initial", config));
    }
}
