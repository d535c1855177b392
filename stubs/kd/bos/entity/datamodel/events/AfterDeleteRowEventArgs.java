package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform: a row was deleted from an entry.
 */
public class AfterDeleteRowEventArgs {
    private final IDataEntityProperty entryProp;

    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp) {
        this.entryProp = entryProp;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }
}
