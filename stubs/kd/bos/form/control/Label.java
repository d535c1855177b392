package kd.bos.form.control;

/**
 * Stand-in for the host platform: a label whose text the server sets; the user can click it.
 */
public class Label extends Control implements kd.bos.form.control.events.ISuportClick {
    public void setText(String text) {
        host.FormView.of(view).send("setText", key, text);
    }
}
