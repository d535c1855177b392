package kd.bos.form.control.events;

/**
 * Stand-in for the host platform: hears clicks on toolbar items.
 */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
