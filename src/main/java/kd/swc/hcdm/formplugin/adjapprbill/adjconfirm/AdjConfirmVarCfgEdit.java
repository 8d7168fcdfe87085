/*
 * Adjusts a variable record's form by its gettype. Value "0" with the confirmation template group
 * locks entity to hcdm_decadjdetail, while value "1" clears and hides entity and entityfield.
 * System-preset records cannot edit number, entity or entityfield. Changing gettype re-applies the
 * default, or the clearing and hiding, at once.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.entityservice.AdjConfirmTemplateService;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public final class AdjConfirmVarCfgEdit extends SWCDataBaseEdit{
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        long groupId = this.getModel().getDataEntity().getLong("group.id");

        String getType = this.getModel().getDataEntity().getString("gettype");
        //若为定调薪确认模板,并且是从数据表取值,则实体默认为hcdm_decadjdetail
        if ("0".equals(getType) && AdjConfirmTemplateService.GROUP_ID_ADJ_CONFIRM_TPL.longValue() == groupId) {
            this.getView().setEnable(Boolean.FALSE,  new String[]{"entity"});
            this.getModel().setValue("entity", "hcdm_decadjdetail");
        }
        //若为计算字段取值,则清空实体和实体字段
        if ("1".equals(getType)) {
            // Values are cleared as well as hidden, so a record switched away from data-table
            // lookup keeps no old entity.
            this.getModel().setValue("entity", null);
            this.getModel().setValue("entityfield", null);
            this.getView().setVisible(Boolean.FALSE,  new String[]{"entity", "entityfield"});
        }

        boolean isSysPreSet = this.getModel().getDataEntity().getBoolean("issyspreset");
        if(isSysPreSet){
            // For preset records these fields stay disabled whatever the gettype.
            this.getView().setEnable(Boolean.FALSE, new String[]{"number", "entity", "entityfield"});
        }
    }

    /**
     *当为数据表取值时,实体默认为hcdm_decadjdetail
     */


    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String fieldKey = evt.getProperty().getName();
        // Read from the model after the change, so this is already the new gettype.
        String getType = this.getModel().getDataEntity().getString("gettype");
        if ("gettype".equals(fieldKey)) {
            if ("0".equals(getType)) {
                //若是从数据表取值,则实体默认为hcdm_decadjdetail
                this.getModel().setValue("entity", "hcdm_decadjdetail");
                this.getView().setVisible(Boolean.TRUE,  new String[]{"entity","entityfield"});
            } else if("1".equals(getType)) {
                //若是计算字段取值,则隐藏实体和实体字段
                this.getModel().setValue("entity", null);
                this.getModel().setValue("entityfield", null);
                this.getView().setVisible(Boolean.FALSE,  new String[]{"entity","entityfield"});
            }
        }
    }
}
