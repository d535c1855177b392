package kd.bos.form.control.events;

/**
 * Stand-in for the host platform: hears Enter in a search box.
 */
public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
