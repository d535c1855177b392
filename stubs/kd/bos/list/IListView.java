package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * Stand-in for the host platform: the view of a list.
 */
public interface IListView extends IFormView {
    /** The rows checked in the list. */
    ListSelectedRowCollection getSelectedRows();

    /** Queries the list's rows again. */
    void refresh();
}
