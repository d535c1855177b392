package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform: a hyperlink cell of a list (the source) was clicked.
 */
public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
