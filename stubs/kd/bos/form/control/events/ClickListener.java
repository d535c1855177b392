package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform: hears clicks on a control.
 */
public interface ClickListener {
    void click(EventObject e);
}
