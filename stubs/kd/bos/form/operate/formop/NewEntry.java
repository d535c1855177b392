package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/**
 * Stand-in for the host platform: the operation that adds a row to an entry.
 */
public class NewEntry extends FormOperate {
    private final String entityId;

    public NewEntry(String entityId) {
        this.entityId = entityId;
    }

    /** The entry the row is added to. */
    public String getEntityId() {
        return entityId;
    }
}
