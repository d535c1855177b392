package kd.bos.form.control.events;

/**
 * Stand-in for the host platform: listens to the tabs selected in a tab control.
 */
public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
