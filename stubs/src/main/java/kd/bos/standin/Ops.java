/* Stand-in for the platform: runs the operation plug-ins of an entity's metadata ("op": {"plugins": [...]}) within an
 * operation, on its records, with the option's variables and the operation's result. */
package kd.bos.standin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;

public final class Ops {
    private Ops() {
    }

    /** The stored records with these keys. */
    public static DynamicObject[] load(String entity, Object[] pks) {
        return Store.load(entity, new QFilter("id", "in", java.util.Arrays.asList(pks))).toArray(new DynamicObject[0]);
    }

    public static void run(String entity, String opKey, DynamicObject[] data, OperateOption option, OperationResult result) {
        result.setBillCount(data.length);
        for (AbstractOperationServicePlugIn p : Meta.<AbstractOperationServicePlugIn>instances(entity, "op")) {
            p.initialize(option, result);
            p.endOperationTransaction(new EndOperationTransactionArgs(opKey, data));
        }
    }
}
