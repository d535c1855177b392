package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

/**
 * Stand-in for the host platform: a child form has closed; raised on the parent's view (the source), carries the
 * call back id and what the child returned.
 */
public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public IFormView getView() {
        return (IFormView) getSource();
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
