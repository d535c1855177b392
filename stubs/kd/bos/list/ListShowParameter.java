package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the host platform: opens the list of an entity (form bos_list, its list "billlistap").
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
