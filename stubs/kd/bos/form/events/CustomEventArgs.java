package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform: an event a custom control sent from the browser: the control's key, the event's
 * name and its arguments (JSON text).
 */
public class CustomEventArgs extends EventObject {
    private final String key;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
