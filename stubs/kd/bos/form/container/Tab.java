package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * Stand-in for the host platform: a tab control; each tab shows a page, and its key is that page's id.
 */
public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The client selected a tab. */
    public void select(String tabKey) {
        host.FormView.of(view).send("selectTab", key, tabKey);
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        listeners.forEach(listener -> listener.tabSelected(event));
    }
}
