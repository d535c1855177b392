package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform: the form is about to close; a plug-in may turn off the check for unsaved
 * changes (the stand-in asks nothing either way).
 */
public class BeforeClosedEvent extends EventObject {
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCheckDataChange(Boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
