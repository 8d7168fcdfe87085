/* Stand-in for the platform: what a bill is opened with, including the primary key of the record shown. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    private BillOperationStatus billStatus;

    /** The bill status set, else the one of the status the bill is opened in. */
    public BillOperationStatus getBillStatus() {
        return billStatus != null ? billStatus : BillOperationStatus.valueOf(getStatus().name());
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
