package kd.bos.form;

/**
 * Stand-in for the host platform: the look of a confirm box.
 */
public enum ConfirmTypes {
    Default
}
