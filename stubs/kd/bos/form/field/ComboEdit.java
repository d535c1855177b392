package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform: the edit of a drop-down field; the server may set its items.
 */
public class ComboEdit extends Control {
    /** Whether the field must be filled in: the form remembers it, and a save that leaves it empty is refused. */
    public void setMustInput(boolean mustInput) {
        host.FormView.of(view).setMustInput(key, mustInput);
    }

    /** Whether the user may type a value that is not an item. */
    public void setDroppable(boolean droppable) {
        host.FormView.of(view).send("setDroppable", key, droppable);
    }

    public void setComboItems(List<ComboItem> items) {
        host.FormView.of(view).send("setComboItems", key, items);
    }
}
