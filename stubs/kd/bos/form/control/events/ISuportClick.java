package kd.bos.form.control.events;

/**
 * Stand-in for the host platform: a control the user can click (a button, label, image, container, vector icon).
 */
public interface ISuportClick {
    void addClickListener(ClickListener listener);
}
