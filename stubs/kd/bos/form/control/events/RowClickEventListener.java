package kd.bos.form.control.events;

/**
 * Stand-in for the host platform: hears row clicks on an entry grid.
 */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
