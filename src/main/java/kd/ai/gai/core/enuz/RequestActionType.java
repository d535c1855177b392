package kd.ai.gai.core.enuz;

/**
 * 对话面板（自定义控件）发给后台的事件名
 */
public enum RequestActionType {
    initial, newChat, stopStream, showAgreement, playgroundChat, getChatInfo
}
