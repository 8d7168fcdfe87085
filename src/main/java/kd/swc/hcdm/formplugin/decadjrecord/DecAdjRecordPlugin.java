/*
 * Sets the caption of the decision-adjustment record form when it opens, and adjusts its toolbar
 * before data binding. For a new bill the caption is a localized "new" text with a display name.
 * For an edited bill it is a localized "revise" text, followed by the employee number when the
 * stored record has one. The display name depends on whether the form id is the history-migration
 * form. Before binding, a one-shot "opertaionKey" flag is consumed from the parent view's page
 * cache, and it hides the save-and-new button when its value is "modify".
 */
package kd.swc.hcdm.formplugin.decadjrecord;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public final class DecAdjRecordPlugin extends SWCDataBaseEdit {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // The cast assumes the form is always opened with a BillShowParameter. Its bill status
        // selects the caption branch, and any status other than ADDNEW or EDIT leaves the caption
        // unchanged.
        BillShowParameter showParameter = (BillShowParameter) args.getSource();
        EntityMetadataCache.getDataEntityType("hcdm_decadjrecord");
        String displayName = getDisplayName(args.getFormShowParameter().getFormId());
        if (BillOperationStatus.ADDNEW.equals(showParameter.getBillStatus())) {
            showParameter.setCaption(String.format(ResManager.loadKDString("新增%s", "DecAdjRecordPlugin_11", "swc-hcdm-formplugin", new Object[0]), displayName));
        } else if (BillOperationStatus.EDIT.equals(showParameter.getBillStatus())) {
            Object pkId = showParameter.getPkId();
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
            // Loads only employee.empnumber of the record with this primary key. If no record is
            // found, or the number is empty, the caption stays without the " - number" suffix.
            DynamicObject dynamicObject = helper.queryOriginalOne("employee.empnumber", pkId);
            String caption = String.format(ResManager.loadKDString("修订%s", "DecAdjRecordPlugin_12", "swc-hcdm-formplugin", new Object[0]), displayName);
            if (dynamicObject != null && !ObjectUtils.isEmpty(dynamicObject.getString("employee.empnumber"))) {
                caption = caption + " - " + dynamicObject.getString("employee.empnumber");
            }
            showParameter.setCaption(caption);
        }

    }

    private String getDisplayName(String formId) {
        // The comparison ignores case, so any other form id, including null, gets the default
        // display name.
        return "hcdm_decadjrecord_his".equalsIgnoreCase(formId) ? ResManager.loadKDString("历史定调薪数据迁移", "DecAdjRecordPlugin_13", "swc-hcdm-formplugin", new Object[0]) : ResManager.loadKDString("定调薪数据", "DecAdjRecordPlugin_14", "swc-hcdm-formplugin", new Object[0]);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        UpdateTabNameHelper.updateTabName(this.getView(), "employee.empnumber");
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String opertaionKey = (String) parentView.getPageCache().get("opertaionKey");
            // The key is removed right after it is read, so the flag affects only the first child
            // form bound after the parent stores it.
            parentView.getPageCache().remove("opertaionKey");
            if (HRStringUtils.isNotEmpty(opertaionKey) && opertaionKey.equals("modify")) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"bar_saveandnew"});
            }
        }

    }

}
