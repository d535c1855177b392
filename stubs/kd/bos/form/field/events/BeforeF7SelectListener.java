package kd.bos.form.field.events;

/**
 * Stand-in for the host platform: hears that a basedata field's lookup list is about to open.
 */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
