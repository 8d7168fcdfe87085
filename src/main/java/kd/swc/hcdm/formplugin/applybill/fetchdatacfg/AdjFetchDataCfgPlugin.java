/*
 * Form plugin for the batch fetch-data configuration form. It listens to the main toolbar, to cell
 * clicks on the fetchfieldentry grid and to the F7 selection of the personprop base data field.
 * The toolbar's bartest item calls the person-property service for one parameter, and
 * closedCallBack receives rows chosen from the personprop picker.
 */
package kd.swc.hcdm.formplugin.applybill.fetchdatacfg;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.swc.hcdm.common.dto.adj.PersonPropParam;
import kd.swc.hcdm.business.application.sdkservice.DecAdjPersonPropSpiServiceImpl;

/**
 * 批量取数配置表单
 */
public final class AdjFetchDataCfgPlugin extends AbstractFormPlugin implements CellClickListener, BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject object) {
        // Only the toolbar listener is attached here; the grid and F7 listeners are added in
        // initialize.
        Toolbar control = this.getControl("tbmain");
        control.addItemClickListener(this);
    }

    @Override
    public void initialize() {
        // Registers this plugin for cell clicks on fetchfieldentry and before-F7 events on
        // personprop before the base initialization runs.
        EntryGrid entryGrid =this.getView().getControl("fetchfieldentry");
        entryGrid.addCellClickListener(this);
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("personprop");
        basedataEdit.addBeforeF7SelectListener(this);
        super.initialize();
    }


    public void itemClick(ItemClickEvent evt){
        String itemKey = evt.getItemKey();
        switch (itemKey){
            // Builds one PersonPropParam with fixed adjustment-file ids and the current date as
            // bsed, then queries person properties for the hcdm_applybill entity with "1" as the
            // second argument.
            case "bartest":
                DecAdjPersonPropSpiServiceImpl service = new DecAdjPersonPropSpiServiceImpl();
                String suitEntity = "hcdm_applybill";
                List<PersonPropParam> params = new ArrayList<>(8);
                PersonPropParam param = new PersonPropParam();
                Long adjFile = 2215939559554958336L;
                param.setAdjFileBoId(2190859380902084608L);
                param.setUniqueCode(String.valueOf(adjFile));
                param.setBsed(new Date());
                params.add(param);
                Map<String , Object> result = service.getPersonProperty(suitEntity, "1",params);
                // The result map carries the per-parameter property map under "data" and a status
                // string under "issuccess".
                Map<PersonPropParam, Map<String , Object>> data = (Map<PersonPropParam, Map<String , Object>>)result.get("data");
                String issuccess = (String)result.get("issuccess");
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {

    }

    public void cellClick(CellClickEvent cellClickEvent) {
        int row = cellClickEvent.getRow();
        // fetchsource is read from the header data entity, not from the clicked row.
        DynamicObject dyn = (DynamicObject)getModel().getDataEntity().get("fetchsource");
        if ("srcfield".equals(cellClickEvent.getFieldKey())){

        }
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the personprop callback with data is handled; the data is treated as a selected-row
        // collection, expects at least one row and takes the first row's primary key as a Long.
        if ("personprop".equals(actionId) && returnData != null) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            Long primaryKeyValue = (Long)rows.get(0).getPrimaryKeyValue();
        }
    }
}
