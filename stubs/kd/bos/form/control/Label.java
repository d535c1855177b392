package kd.bos.form.control;

/**
 * Stand-in for the host platform: a label whose text the server sets.
 */
public class Label extends Control {
    public void setText(String text) {
        host.FormView.of(view).send("setText", key, text);
    }
}
