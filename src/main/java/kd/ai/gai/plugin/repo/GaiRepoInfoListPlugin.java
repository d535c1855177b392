/*
 * Removes dependent repo data when repos are deleted from the "billlistap" list. beforeDoOperation
 * loads the selected rows as "gai_repo_info" records into the repos field. afterDoOperation passes
 * those records to RepoService.delRepoData only if the delete operation succeeded. The two
 * handlers share that field, so the before step must run for the same delete.
 */
package kd.ai.gai.plugin.repo;

import kd.ai.gai.core.service.RepoService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GaiRepoInfoListPlugin extends AbstractListPlugin implements ItemClickListener {
    private static Log log = LogFactory.getLog(GaiRepoInfoListPlugin.class);
    private static final String BILL_LIST_BILLLISTAP = "billlistap";//列表标识
    private static final String tbldel = "delete";
    /**
     * Carries the loaded repos from beforeDoOperation to afterDoOperation. It stays null until the
     * first delete, and each delete replaces it.
     */
    private DynamicObject[] repos;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source  = args.getSource();
        // Only delete operations remove repos. Ids come from the rows selected in the list
        // control; the repos are read now, and their chunks, vectors and files removed once the
        // operation has deleted them.
        if(source instanceof Delete){
            BillList list= this.getView().getControl(BILL_LIST_BILLLISTAP);
            ListSelectedRowCollection selectedRows=list.getSelectedRows();
            Object[] repoIds=selectedRows.getPrimaryKeyValues();
            // Loading happens here because the records no longer exist once the delete has run.
            repos = BusinessDataServiceHelper.load(repoIds, EntityMetadataCache.getDataEntityType("gai_repo_info"));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After a failed delete nothing is removed, and the loaded records stay in the field until
        // the next delete replaces them.
        if (args.getSource() instanceof Delete && args.getOperationResult().isSuccess()) {
            RepoService.delRepoData(repos);
        }
    }
}
