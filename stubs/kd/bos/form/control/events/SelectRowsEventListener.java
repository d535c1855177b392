package kd.bos.form.control.events;

/**
 * Stand-in for the host platform: hears rows selected in a control; no control here raises it.
 */
public interface SelectRowsEventListener {
}
