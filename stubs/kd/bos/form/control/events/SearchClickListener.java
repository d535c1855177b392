package kd.bos.form.control.events;

/**
 * Stand-in for the host platform: hears the search button of a filter container.
 */
public interface SearchClickListener {
    void click(SearchClickEvent e);
}
