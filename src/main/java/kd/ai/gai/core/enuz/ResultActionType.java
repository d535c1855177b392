/*
 * name() is sent as the action, as PromptTestCallbackMessage does with playgroundChat, so names
 * must match the panel.
 */
package kd.ai.gai.core.enuz;

/**
 * 后台发给对话面板的动作名
 */
public enum ResultActionType {
    newChat, playgroundChat, chat, waitingDone, getAgentList, getChatInfoList, getChatItemList, renameChat, deleteChat,
    saveMsgFeedback, saveFileResult, forward, initAgentPlayground, agentEdit, queryTraceLogs
}
