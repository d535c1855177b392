package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform: the edit of a drop-down field; the server may set its items.
 */
public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> items) {
        host.FormView.of(view).send("setComboItems", key, items);
    }
}
