package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform: the form is about to close.
 */
public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
