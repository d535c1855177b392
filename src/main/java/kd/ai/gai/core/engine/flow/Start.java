/*
 * Start node whose inputVars are the flow's input parameters.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * 开始节点：流程的输入参数（含系统变量 system.user_input、system.chat_history、system.chat_sessionid）
 */
public class Start extends Node {

    private List<Var> inputVars = new ArrayList<>();

    public Start() {
        // Setting the type here gives a Start built in code the start type code, so getNodeType
        // resolves it without a JSON type field.
        setType(String.valueOf(ProcessNodeType.Start.getValue()));
    }

    public List<Var> getInputVars() {
        return inputVars;
    }

    public void setInputVars(List<Var> inputVars) {
        this.inputVars = inputVars;
    }
}
