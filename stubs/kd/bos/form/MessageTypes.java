package kd.bos.form;

/**
 * Stand-in for the host platform: the kind of a message box.
 */
public enum MessageTypes {
    Default, ComingSoon
}
