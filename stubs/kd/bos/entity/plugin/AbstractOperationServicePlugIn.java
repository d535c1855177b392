package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Stand-in for the host platform: the base of operation plug-ins, which the operation runs on the entities it
 * is given, in order: onPreparePropertys, beforeExecuteOperationTransaction, beginOperationTransaction. The
 * errors they add go into its result.
 */
public abstract class AbstractOperationServicePlugIn {
    protected OperationResult operationResult;
    private OperateOption option;

    /** Set by the operation before it runs the plug-in. */
    public void setContext(OperationResult operationResult, OperateOption option) {
        this.operationResult = operationResult;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
