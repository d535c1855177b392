/*
 * On new data, hands the view and its chatSessionId page parameter to the inherited
 * assistantFormInit.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

/**
 * 助手面板插件：面板打开时初始化助手（页面参数 chatSessionId 为要继续的会话）
 */
public class GaiAssistantPlugin extends AbstractGaiAssistantPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        assistantFormInit(this.getView(), this.getView().getFormShowParameter().getCustomParam("chatSessionId"));
    }
}
