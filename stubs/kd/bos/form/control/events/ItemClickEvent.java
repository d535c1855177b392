package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform: a toolbar item was clicked; carries the item's key and its operation key.
 */
public class ItemClickEvent extends EventObject {
    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
