/*
 * Base class for flow action nodes, plus the mapping from a node type to the concrete class used
 * when action nodes are built.
 */
package kd.ai.gai.core.engine.flow;

import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * 动作节点（开始、结束之外的节点）。具体类型见子类，类型未知时保留为 Action。
 */
public class Action extends Node {

    /**
     * 节点类型对应的动作类
     */
    public static Class<? extends Action> getActionClass(ProcessNodeType nodeType) {
        // A null or unmapped type falls back to plain Action; for example, CusOption and
        // PresetOption both map to JavaPluginAction.
        if (nodeType == null) {
            return Action.class;
        }
        switch (nodeType) {
            case CusOption:
            case PresetOption:
                return JavaPluginAction.class;
            case Llm:
                return LLMAction.class;
            case Message:
                return MessageAction.class;
            default:
                return Action.class;
        }
    }
}
