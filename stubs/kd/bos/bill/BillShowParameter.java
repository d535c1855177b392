package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the host platform: opens a bill, on a stored entity when a pk is given.
 */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        setStatus(OperationStatus.valueOf(billStatus.name()));
    }
}
