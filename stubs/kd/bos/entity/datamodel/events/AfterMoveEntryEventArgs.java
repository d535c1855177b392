package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform: rows of an entry were moved up or down; the entry and the rows' new indexes.
 */
public class AfterMoveEntryEventArgs {
    private final IDataEntityProperty entryProp;
    private final int[] rowIndexs;

    public AfterMoveEntryEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }
}
