package kd.bos.form;

/**
 * Stand-in for the host platform: the button the user pressed in a confirm box.
 */
public enum MessageBoxResult {
    OK, Cancel, Yes, No
}
