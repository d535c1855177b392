package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

/**
 * Stand-in for the host platform: the delete operation; on a list, of the rows selected there.
 */
public class Delete extends FormOperate {
    private ListSelectedRowCollection listSelectedData;

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
