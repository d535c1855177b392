package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the host platform: the entities an operation is about to run on; a plug-in may drop some, or
 * cancel it.
 */
public class BeforeOperationArgs {
    public boolean cancel;
    private final List<ExtendedDataEntity> selectedRows;

    public BeforeOperationArgs(List<ExtendedDataEntity> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return selectedRows;
    }
}
