package kd.bos.form;

/**
 * Stand-in for the host platform: the buttons a confirm box offers.
 */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
