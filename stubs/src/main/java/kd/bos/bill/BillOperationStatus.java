/* Stand-in for the platform: the status of the bill a form shows. */
/* Stand-in for the platform: the status a bill is opened in. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
