/*
 * List plugin that redirects the modify and copy operations. After the base class has handled the
 * event, it makes each of them open the hcdm_decadjrecord_file form and act on the
 * hcdm_decadjrecord entity. setFilter only defers to the base class.
 */
package kd.swc.hcdm.formplugin.decadjrecord.file.adj;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class DecAdjRecordFileAdjList extends SWCDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        final String opKey = formOperate.getOperateKey();
        // Both the operate key and the operation type must match; a modify key on an operation
        // that is not a Modify keeps whatever the base class set.
        if("modify".equals(opKey)){
            if (formOperate instanceof Modify) {
                Modify modify = (Modify) formOperate;
                modify.setViewBillFormId("hcdm_decadjrecord_file");
                formOperate.setEntityId("hcdm_decadjrecord");
            }
        }else if("copy".equals(opKey)) {
            if ((formOperate) instanceof Copy) {
                Copy copy = (Copy) formOperate;
                copy.setViewBillFormId("hcdm_decadjrecord_file");
                formOperate.setEntityId("hcdm_decadjrecord");
            }
        }

    }
}
