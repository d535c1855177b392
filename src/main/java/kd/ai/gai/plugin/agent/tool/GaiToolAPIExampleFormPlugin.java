/*
 * Overrides the inherited click. Only the inherited OK key returns the example field's value, and
 * every click, whatever its key, closes the form.
 */
package kd.ai.gai.plugin.agent.tool;

import java.util.EventObject;

import kd.bos.form.control.Control;

/**
 * OpenAPI示例：确定时把示例文档（字段 example）返回给工具单，取消时什么也不返回（按钮同导入API）
 */
public class GaiToolAPIExampleFormPlugin extends GaiToolAPIImportFormPlugin {
    private static final String FIELD_EXAMPLE = "example";

    @Override
    public void click(EventObject e) {
        if (BTN_OK.equals(((Control) e.getSource()).getKey())) {
            getView().returnDataToParent(getModel().getValue(FIELD_EXAMPLE));
        }
        getView().close();
    }
}
