package kd.bos.bill;

import kd.bos.form.IFormView;

/**
 * Stand-in for the host platform: the view of a bill.
 */
public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);
}
