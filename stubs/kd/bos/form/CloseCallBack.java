package kd.bos.form;

/**
 * Stand-in for the host platform: what a child form calls back on its parent when it closes. The listener is
 * either a plug-in of the parent, or named by its class.
 */
public class CloseCallBack {
    private final Object listener;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.listener = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.listener = className;
        this.actionId = actionId;
    }

    public Object getListener() {
        return listener;
    }

    public String getActionId() {
        return actionId;
    }
}
