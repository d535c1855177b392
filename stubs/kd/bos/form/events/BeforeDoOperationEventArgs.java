package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform: an operation is about to run on the form (the source); a plug-in may cancel it.
 */
public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
