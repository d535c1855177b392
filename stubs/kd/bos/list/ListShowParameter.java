package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the host platform: opens the list of an entity (form bos_list, or bos_listf7 to pick rows; its list
 * "billlistap").
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final FilterParameter listFilterParameter = new FilterParameter();
    private Object[] selectedRows = new Object[0];
    private boolean lookUp;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The filters the list queries with. */
    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** Whether only approved data shows: no data is awaiting approval here, so every row shows either way. */
    public void setShowApproved(boolean showApproved) {
    }

    public void setShowTitle(boolean showTitle) {
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    /** The pks of the rows checked when the list opens. */
    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    /** A lookup list: its btnok returns the checked rows to the form that opened it, and closes. */
    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
