/*
 * Saved and compared by name(), so renaming a constant would stop saved messages from matching.
 */
package kd.ai.gai.core.enuz;

/**
 * 对话消息的类型：用户的提问、助手的回答，保存为枚举名
 */
public enum ChatMessageTypeEnum {
    USER, ASSISTANT
}
