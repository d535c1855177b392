package kd.bos.form.control.events;

/**
 * Stand-in for the host platform: hears a filter container setting up its columns.
 */
public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent e);
}
