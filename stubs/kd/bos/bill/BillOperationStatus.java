package kd.bos.bill;

/**
 * Stand-in for the host platform: a bill's status when it opens.
 */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
