/*
 * Describes one node output that another node can reference, as a machine value "nodeId#paramName"
 * and a display label "nodeName.paramName". For node 3 named Ask with parameter answer, these are
 * "3#answer" and "Ask.answer". create replaces the label with a localised text for the three
 * system parameters. paramType is set only through its setter.
 */
package kd.ai.gai.plugin.flow.model;

import kd.ai.gai.core.engine.flow.Node;
import kd.bos.dataentity.resource.ResManager;

public class RefrenceParam {

    public static final String SEPARATOR = "#";
    public static final String NAME_SEPARATOR = ".";

    /**
     * 生成内容的节点ID
     */
    private int nodeId;

    /**
     * 参数类型
     */
    private String paramType;

    /**
     * 元数据值。格式：nodeId#paramName
     */
    private String paramValue;

    /**
     * 数据源显示名称，格式：nodeName.paramName
     */
    private String paramDisplayName;

    /**
     * paramType stays null here. RefrenceParamManager's parameter-type filter drops such a param
     * whenever a type list is given, unless that list contains null.
     */
    public RefrenceParam(int nodeId, String nodeName, String paramName) {
        this.nodeId = nodeId;
        this.paramValue = getParamValue(nodeId, paramName);
        this.paramDisplayName = getParamDisplayName(nodeName, paramName);
    }

    public static RefrenceParam create(Node node, String paramName) {
        RefrenceParam param = new RefrenceParam(node.getId(), node.getName(), paramName);
        // A null paramName throws NullPointerException at this switch. Names other than the three
        // system ones keep the nodeName.paramName label.
        switch (paramName) {
            case "system.chat_sessionid":
                param.setParamDisplayName(RefrenceParam.getSystemChatsessionDesc());
                break;
            case "system.chat_history":
                param.setParamDisplayName(RefrenceParam.getSystemChathistoryDesc());
                break;
            case "system.user_input":
                param.setParamDisplayName(RefrenceParam.getSystemUserinputDesc());
                break;
            default:
                break;
        }
        return param;
    }

    public int getNodeId() {
        return nodeId;
    }

    public String getParamType() {
        return paramType;
    }

    public String getParamValue() {
        return paramValue;
    }

    public String getParamDisplayName() {
        return paramDisplayName;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public void setParamDisplayName(String paramDisplayName) {
        this.paramDisplayName = paramDisplayName;
    }

    /**
     * Static, so the same value can be built from an id and a name without an instance.
     */
    public static String getParamValue(int nodeId, String paramName) {
        return String.format("%s%s%s", nodeId, SEPARATOR, paramName);
    }

    public static String getParamDisplayName(String nodeName, String paramName) {
        return String.format("%s%s%s", nodeName, NAME_SEPARATOR, paramName);
    }

    public static String getSystemUserinputDesc() {
        // The first argument is the default text and the second the resource key, looked up in the
        // ai-gai-plugin resource project.
        return ResManager.loadKDString("用户输入", "AbstractGaiProcessSetPlugin_0", "ai-gai-plugin");
    }

    public static String getSystemChathistoryDesc() {
        return ResManager.loadKDString("用户对话历史", "AbstractGaiProcessSetPlugin_1", "ai-gai-plugin");
    }

    public static String getSystemChatsessionDesc() {
        return ResManager.loadKDString("会话ID", "AbstractGaiProcessSetPlugin_2", "ai-gai-plugin");
    }
}
