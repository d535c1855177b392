package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform: a form is about to open (its plug-ins exist, nothing else yet); the source is its
 * show parameter.
 */
public class PreOpenFormEventArgs extends EventObject {
    public PreOpenFormEventArgs(Object source) {
        super(source);
    }
}
