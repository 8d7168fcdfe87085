/* Stand-in for the platform: an operation plug-in that an entity's metadata names ("op": {"plugins": [...]}); the platform
 * calls it within the operation, after the operation's own work, with the records and the option's variables. */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    private OperationResult operationResult;

    public void initialize(OperateOption option, OperationResult operationResult) {
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
