/*
 * Snapshot of a flow run paused at a node, with everything needed to resume from the next node. It
 * holds the session, task, question message, process and trace ids, the paused node id, the
 * outputs produced so far, and the cache key suffix. It is a plain getter/setter bean with no
 * checks between fields, so callers must keep the ids consistent with the flow being resumed.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

/**
 * 暂停的流程：在业务页面执行表单操作的动作后，据此从暂停节点的下一节点继续。
 * 缓存在助手页面的页面缓存中（JSON），前端执行动作后经 forward 事件交回
 */
public class ForwardMessage {

    private String chatSessionId;
    private String taskId;
    private String userInput;
    // 用户提问的消息 id
    private long messageId;
    private long processId;
    private long traceId;
    // 暂停所在的节点
    private int nodeId;
    // 已执行节点的输出参数：节点 id - 参数名 - 值
    private Map<String, Map<String, String>> values;
    // 前端动作与本消息在助手页面缓存中的键的后缀
    private String cacheKey;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public int getNodeId() {
        return nodeId;
    }

    /**
     * Node ids are int while the other ids are long. The value must name a node of the same flow
     * that processId refers to.
     */
    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public Map<String, Map<String, String>> getValues() {
        return values;
    }

    /**
     * Stores the caller's map as given, so later changes to that map show here. The outer key is a
     * String even though nodeId is an int, so node ids must be turned into text when stored.
     */
    public void setValues(Map<String, Map<String, String>> values) {
        this.values = values;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
}
