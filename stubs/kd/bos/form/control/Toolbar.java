package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/**
 * Stand-in for the host platform: a toolbar. The main toolbar (tbmain) of a bill or list has its form's bill or list
 * plug-ins as listeners from the start. A click on an item goes to the listeners' beforeItemClick, then, if
 * none cancels, to their itemClick; the item's operation (from the metadata) runs after that.
 */
public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** Adds a listener; one already listening is not added again. */
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** The client clicked an item; returns false when a listener cancelled it. */
    public boolean clickItem(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : itemClickListeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener listener : itemClickListeners) {
            listener.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        return true;
    }
}
