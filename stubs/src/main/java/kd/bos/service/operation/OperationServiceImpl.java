/* Stand-in for the platform: runs an operation of an entity on records without a form; each call is kept in the store as a bos_operation record (operation, entity, records, option variables), and the entity's operation plug-ins run on the records. */
package kd.bos.service.operation;

import java.util.Arrays;


import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        DynamicObject call = new DynamicObject(Meta.type("bos_operation"));
        call.set("opkey", operationKey);
        call.set("entity", entityNumber);
        call.set("pkids", Arrays.asList(pkIds));
        call.set("variables", option.getVariables());
        Store.save(call);
        OperationResult result = new OperationResult();
        result.getSuccessPkIds().addAll(Arrays.asList(pkIds));
        kd.bos.standin.Ops.run(entityNumber, operationKey, kd.bos.standin.Ops.load(entityNumber, pkIds), option, result);
        return result;
    }
}
