package kd.bos.form;

/**
 * Stand-in for the host platform: the button the user pressed in a confirm box, with its code.
 */
public enum MessageBoxResult {
    OK(1), Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
