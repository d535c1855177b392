package kd.ai.gai.core.enuz;

/**
 * 流程设计器前端（自定义控件）发给后台的事件名称，枚举名即事件名。
 */
public enum FlowRequestActionType {
    // 初始化流程图
    init,
    // 新增节点或连接线
    newNode,
    // 选中节点或连接线，打开其配置页面
    editNode,
    // 编辑流程基本信息
    editFlow,
    // 删除节点和连接线
    delNode,
    // 保存流程
    saveFlow
}
