package kd.ai.gai.plugin.repo;

import kd.ai.gai.core.service.RepoService;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiRepoInfoListPlugin extends AbstractListPlugin implements ItemClickListener {
    private static Log log = LogFactory.getLog(GaiRepoInfoListPlugin.class);
    private static final String BILL_LIST_BILLLISTAP = "billlistap";//列表标识
    private static final String tbldel = "delete";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source  = args.getSource();
        // Only delete operations remove repos. Ids come from the rows selected in the list
        // control, and the repos are removed before the operation itself runs.
        if(source instanceof Delete){
            BillList list= (BillList)this.getView().getControl(BILL_LIST_BILLLISTAP);
            ListSelectedRowCollection selectedRows=list.getSelectedRows();
            Object[] repoIds=selectedRows.getPrimaryKeyValues();
            RepoService.delRepoByIds(repoIds);
        }

    }
}
