/*
 * Holds the filters for which upstream outputs may be referenced: allowed node types, allowed
 * parameter types, and flags for including user input and chat history, both true unless set
 * false. RefrenceParamManager treats a null or empty type list as no filter and passes the whole
 * config on to each node handler.
 */
package kd.ai.gai.plugin.flow.model;

import java.util.List;

import kd.ai.gai.core.enuz.ProcessNodeType;

public class RefrenceDataConfig {

    /**
     * 可引用的数据源节点：
     * null: 项目支持的全部节点
     */
    private List<ProcessNodeType> onlyNodeTypeList;

    /**
     * 可引用的数据源参数类型
     * null: 全部类型
     */
    private List<String> onlyParamTypeList;

    /**
     * 是否包含用户输入参数，默认包含
     */
    private boolean isAddUserInput = true;

    /**
     * 是否包含历史对话记录
     */
    private boolean isAddChatHistory = true;

    public boolean isAddChatHistory() {
        return isAddChatHistory;
    }

    public void setAddChatHistory(boolean addChatHistory) {
        isAddChatHistory = addChatHistory;
    }

    public boolean isAddUserInput() {
        return isAddUserInput;
    }

    public void setAddUserInput(boolean addUserInput) {
        isAddUserInput = addUserInput;
    }

    public List<ProcessNodeType> getOnlyNodeTypeList() {
        return onlyNodeTypeList;
    }

    /**
     * The list is kept by reference, so later changes made by the caller affect filtering.
     */
    public void setOnlyNodeTypeList(List<ProcessNodeType> onlyNodeTypeList) {
        this.onlyNodeTypeList = onlyNodeTypeList;
    }

    public List<String> getOnlyParamTypeList() {
        return onlyParamTypeList;
    }

    public void setOnlyParamTypeList(List<String> onlyParamTypeList) {
        this.onlyParamTypeList = onlyParamTypeList;
    }
}
