/*
 * Sets the IGNORE_RELOADDATAMODEL model context variable to true when the form opens in edit
 * status and before the billtype property changes; no other status or property sets it.
 */
package kd.swc.hcdm.formplugin.applybill;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class ApplyBillSetBillTypeParamEdit extends SWCDataBaseEdit {
    @Override
    public void initialize() {
        super.initialize();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(status)){
            this.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", true);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name){
            case "billtype":
                // Set before the change is applied, whatever the new bill type is.
                this.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", true);
                break;
            default:
                break;
        }

    }
}
