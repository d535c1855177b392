package kd.bos.form.events;

/**
 * Stand-in for the host platform: hears a control about to bind its data.
 */
public interface BeforeBindDataListener {
    void beforeBindData(BeforeBindDataEvent e);
}
