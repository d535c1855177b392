package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Stand-in for the host platform: a hyperlink cell of a bill list was clicked, on the current row.
 */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, ListSelectedRow currentRow) {
        super(source, fieldName);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
