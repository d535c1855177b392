package kd.bos.form.plugin;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Stand-in for the host platform: a form's service that holds its plug-ins, and raises a call back on them.
 */
public class FormViewPluginProxy {
    private final IFormView view;
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(IFormView view, List<IFormPlugin> plugIns) {
        this.view = view;
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    /** Raises closedCallBack on the plug-ins the call back names (by class name), with the data a child returned. */
    public void fireClosedCallBack(CloseCallBack callBack, Object returnData) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), returnData);
        for (IFormPlugin plugin : plugIns) {
            if (plugin == callBack.getListener() || plugin.getClass().getName().equals(callBack.getListener())) {
                plugin.closedCallBack(event);
            }
        }
    }
}
