package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * Stand-in for the host platform: the base of operation plug-ins, which the operation runs on the entities it
 * is given; the errors they add go into its result.
 */
public abstract class AbstractOperationServicePlugIn {
    protected OperationResult operationResult;

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
