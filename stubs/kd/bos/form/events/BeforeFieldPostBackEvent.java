package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform: the client posts a field's new value back; a plug-in may cancel it before the
 * model takes it.
 */
public class BeforeFieldPostBackEvent extends EventObject {
    private final String key;
    private final Object value;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, Object value) {
        super(source);
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
