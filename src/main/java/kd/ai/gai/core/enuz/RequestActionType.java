/*
 * Each constant's name() is the event string itself, so spelling and case must match exactly what
 * the panel sends.
 */
package kd.ai.gai.core.enuz;

/**
 * 对话面板（自定义控件）发给后台的事件名
 */
public enum RequestActionType {
    initial, newChat, chat, openWorkFlow, getSkillList, getProcessList, getTempSkillList, stopStream, showBillForm,
    forward, statusChanged, showAgreement, showTenantAgreement, showAboutCosmic, getAgentList, getChatInfoList,
    getChatItemList, renameChat, deleteChat, saveMsgFeedback, agentCancel, saveFile, showForm, showNotification,
    playgroundChat, getChatInfo, queryTraceLogs, initAgentPlayground
}
