package kd.bos.form.events;

/**
 * Stand-in for the host platform: hears hyperlink clicks on a list.
 */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
