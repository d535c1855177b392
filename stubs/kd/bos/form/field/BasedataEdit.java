package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * Stand-in for the host platform: the edit of a basedata field; its F7 button opens the lookup list of the entity
 * the field refers to (host.FormView.f7), which its listeners may set up first.
 */
public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The lookup list is about to open. */
    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        beforeF7SelectListeners.forEach(listener -> listener.beforeF7Select(event));
    }
}
