/* Stand-in for the platform: the operation log, kept in the store as bos_operatelog records. */
package kd.swc.hsbp.business.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;


public class SWCOpLogServiceHelper {
    public static void addOpLog(IFormView view, String opKey, MultiLangEnumBridge opName, String billNo, MultiLangEnumBridge opDesc, String... args) {
        DynamicObject log = new DynamicObject(Meta.type("bos_operatelog"));
        log.set("formid", view.getFormShowParameter().getFormId());
        log.set("opkey", opKey);
        log.set("opname", opName.loadKDString());
        String desc = opDesc.loadKDString();
        log.set("opdesc", args.length == 0 ? desc : String.format(desc, (Object[]) args));
        Store.save(log);
    }

    public static void addOpLog(IFormView view, String opKey, String billNo, MultiLangEnumBridge opDesc) {
        addOpLog(view, opKey, new MultiLangEnumBridge(opKey, "", ""), billNo, opDesc);
    }
}
