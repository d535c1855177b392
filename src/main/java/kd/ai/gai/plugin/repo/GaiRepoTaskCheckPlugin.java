/*
 * When the repository form shows status B, checks its document rows and either fails the
 * repository, marks it available, or fails it after the timeout; otherwise it leaves it unchanged.
 * A failure found in the rows is written through the model and SaveServiceHelper. The available
 * and timeout outcomes are written straight to the aidb tables and then the view is refreshed. All
 * of this runs in afterBindData, so the check repeats each time the form is bound.
 */
package kd.ai.gai.plugin.repo;

import java.sql.Timestamp;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 知识库 后台任务 监听事件
 *
 */
public class GaiRepoTaskCheckPlugin extends AbstractFormPlugin {
    private static Log LOGGER = LogFactory.getLog(GaiRepoTaskCheckPlugin.class);
    /**
     * One hour is 3,600,000 ms, measured from the repository's modifytime.
     */
    private final static long max_task_time = 1000*60*60l;//任务执行最大执行超时时间，超过1小时代表超时了。
    @Override
    public void afterBindData(EventObject e) {
        String status = (String) this.getModel().getValue("status");
        // Only status B is checked; forms in any other status are left as they are.
        if ("B".equals(status)) {
            DynamicObject repo = getModel().getDataEntity(true);
            Object repoId = repo.getPkValue();
            // The modifytime value marks the start of the timeout window and must be set for this
            // line to read it.
            long modifyTime=repo.getDate("modifytime").getTime();
            DynamicObjectCollection docs = repo.getDynamicObjectCollection("doc_manage");
            int successCount = 0;
            boolean errTask=false;
            // The loop stops at the first failed row, so successCount may be partial; it is only
            // read when no failure was found.
            for (DynamicObject doc:docs) {
                String fileStatus = doc.getString("file_status");
                if ("C".equals(fileStatus)) {
                    successCount++;
                }
                if ("D".equals(fileStatus)
                    || "G".equals(fileStatus)
                    || "H".equals(fileStatus)) {
                    errTask=true;
                    break;
                }
            }
            if (errTask){
                LOGGER.info("【GPT-知识库】repoId:{},子任务执行失败，更新知识库状态为失败",repoId);
                getModel().setValue("status", "D");//失败
                // The entity is read again so the save carries the D status just set on the model.
                repo = getModel().getDataEntity(true);
                SaveServiceHelper.update(repo);
                // Disabling these buttons keeps the user from acting on or saving the failed
                // repository from this view.
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_handle", "bar_save"});
            } else {
                long currentTime = System.currentTimeMillis();
                int docSize = docs.size();
                // With no document rows, 0 >= 0 holds, so an empty repository is marked available.
                if (successCount >= docSize) {// 全部更新成功了。
                    getModel().setValue("status", "C");//可用
                    DB.update(DBRoute.of("aidb"),
                        "update t_gai_repo_info set fstatus=? ,fmodifytime=?  where fid=?",
                        new Object[]{"C",new Timestamp(currentTime),repoId});
                    // Rows not yet at C are forced to C to match the repository status.
                    DB.update(DBRoute.of("aidb"),
                        "update t_gai_repo_doc_manage set ffilestatus=? where fid=? and ffilestatus!=?",
                        new Object[]{"C",repoId,"C"});
                    this.getView().invokeOperation("refresh");
                    LOGGER.info("【GPT-知识库】repoId:{},任务完成，更新知识库状态为可用",repoId);
                }else if (( currentTime - modifyTime) >= max_task_time ) {//任务超时。
                    LOGGER.info("【GPT-知识库】repoId:{},任务执行超时，更新知识库状态为失败",repoId);
                    DB.update(DBRoute.of("aidb"),"update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                            new Object[]{"D",new Timestamp(currentTime),repoId});
                    // Rows still in B become D and rows in F become G; rows in other states keep
                    // their status.
                    DB.update(DBRoute.of("aidb"),"update t_gai_repo_doc_manage set ffilestatus=? where fid=? and ffilestatus=?",
                            new Object[]{"D",repoId,"B",});
                    DB.update(DBRoute.of("aidb"),
                        "update t_gai_repo_doc_manage set ffilestatus=? where fid=? and ffilestatus=?",
                        new Object[]{"G",repoId,"F"});
                    getModel().setValue("status", "D");//失败
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }
}
