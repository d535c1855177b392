package kd.bos.form.control;

/**
 * Stand-in for the host platform: a code editor: its text, as the server set it or the user typed it.
 */
public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        host.FormView.of(view).send("setText", key, text);
    }

    /** The user typed the text in the editor. */
    public void input(String text) {
        this.text = text;
    }
}
