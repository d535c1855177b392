/*
 * Plain bean. flowId stays 0 when never set, which by the class rule means the stream is not part
 * of a flow.
 */
package kd.ai.gai.core.engine.message;

/**
 * 停止一个流式输出：输出任务 id；流程中的输出另有流程 id（0 为不在流程中）
 */
public class StopStreamMessage {

    private String taskId;
    private long flowId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }
}
