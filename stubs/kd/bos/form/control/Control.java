package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/**
 * Stand-in for the host platform: a control on a form, by key. A click from the client goes to its click
 * listeners.
 */
public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The custom style last sent for this control, as sent (cstyles). */
    public String getCustomeStyles() {
        Map<String, Object> metadata = host.FormView.of(view).getControlMetadata(key);
        return metadata == null ? null : (String) metadata.get("cstyles");
    }

    /** The client clicked the control. */
    public void click() {
        for (ClickListener listener : clickListeners) {
            listener.click(new EventObject(this));
        }
    }

    /** Binds the control's own data when the form binds, or on updateView: nothing for a plain control. */
    public void bindData() {
    }
}
