package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

/**
 * Stand-in for the host platform: a row was added to an entry.
 */
public class AfterAddRowEventArgs {
    private final IDataEntityProperty entryProp;
    private final int insertRow;

    public AfterAddRowEventArgs(IDataEntityProperty entryProp, int insertRow) {
        this.entryProp = entryProp;
        this.insertRow = insertRow;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public int getInsertRow() {
        return insertRow;
    }

    public RowDataEntity[] getRowDataEntities() {
        return new RowDataEntity[]{new RowDataEntity(insertRow)};
    }
}
