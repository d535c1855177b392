package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform: a control (a list) is about to bind its data.
 */
public class BeforeBindDataEvent extends EventObject {
    public BeforeBindDataEvent(Object source) {
        super(source);
    }
}
