/*
 * Three notification kinds. Each id is a view method name, so it must match that method's spelling
 * exactly.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 前端请求显示的提示类型，id 为表单视图的方法名
 */
public enum TipsTypeEnum {
    SHOW_TIP_NOTIFICATION("showTipNotification"),
    SHOW_SUCCESS_NOTIFICATION("showSuccessNotification"),
    SHOW_ERROR_NOTIFICATION("showErrorNotification");

    private final String id;

    TipsTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
