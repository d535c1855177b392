package kd.bos.bill;

/**
 * Stand-in for the host platform: whether a form edits new data, edits stored data, or only shows it.
 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }
}
