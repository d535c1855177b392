package kd.ai.gai.plugin.agent.tool;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

public class GaiToolAPIImportFormPlugin extends AbstractFormPlugin {
    //按钮标识
    public final static String BTN_CANCEL = "btncancel";
    public final static String BTN_OK = "btnok";
    private final static String CONTROL_TEXT = "url";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctl = (Control) e.getSource();
        String key = ctl.getKey();
        if (StringUtils.equals(key, BTN_OK)) {
            String url = (String) getModel().getValue(CONTROL_TEXT);
            if (StringUtils.isEmpty(url)) {
                return;
            }
            String config;
            try {
                config = HttpClientUtils.get(url);
            } catch (Exception ex) {
                config = "";
            }
            getView().returnDataToParent(config);
            getView().close();
        } else if (StringUtils.equals(key, BTN_CANCEL)) {
            getView().close();
        }
    }
}
