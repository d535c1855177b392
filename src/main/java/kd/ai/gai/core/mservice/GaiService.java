package kd.ai.gai.core.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.service.WebSocketService;
import kd.bos.exception.KDBizException;

/**
 * 生成式AI的业务服务（按名称调用）：侧边栏
 */
public class GaiService {

    /**
     * 按配置重新初始化根页面上的助手面板：配置（如 showIcon、tabChangeTo）带上当前会话 id 推送给面板
     */
    public void sideBarInit(String rootPageId, String configJson) {
        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        Context context = rootPageIdContext == null ? null : FlowCacheData.getContext(rootPageIdContext.getChatSessionId());
        if (context == null) {
            throw new KDBizException(String.format("页面上没有助手：%s", rootPageId));
        }
        JSONObject config = JSON.parseObject(configJson);
        config.put("chatSessionId", context.getChatSessionId());
        WebSocketService.pushData(null, context.getAssistantPageId(), rootPageId, context.getGlobalSessionId(),
                ResultVoHelper.buildResult("initial", config));
    }
}
