/* Stand-in for the platform: runs an entity operation on stored data: submit, unsubmit, audit and unaudit move
 * the bill status (billstatus, or status), save stores, delete removes. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entityId, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : objects) {
            String key = o.containsProperty("billstatus") ? "billstatus" : "status";
            switch (opKey) {
                case "submit": o.set(key, "B"); break;
                case "unsubmit": case "unaudit": o.set(key, "A"); break;
                case "audit": o.set(key, "C"); break;
                case "delete":
                    Store.delete(entityId, new QFilter("id", "=", o.getPkValue()));
                    result.getSuccessPkIds().add(o.getPkValue());
                    continue;
                default: break;
            }
            result.getSuccessPkIds().add(Store.save(o));
        }
        result.setMessage("操作成功。");
        result.setShowMessage(true);
        return result;
    }
}
