/*
 * Drives the knowledge-repository edit form. It fills the index-method combo, defaults the use
 * org, validates required fields and file types, moves newly uploaded temp files into file
 * storage, saves the record and dispatches the chunking task. Upload results come back from the
 * modal upload form through closedCallBack, which appends rows to doc_manage. Deleting a row runs
 * beforeDoOperation, then a confirm dialog, then confirmCallBack, then delDocInfo and
 * updateRepoStatus. Row status codes are shared by every step, and B and F count as a running task
 * that blocks viewing and deleting.
 */
package kd.ai.gai.plugin.repo;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.Donothing;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 知识库，多个文件
 *
 */
public class GaiRepoInfoPlugin extends AbstractFormPlugin implements ItemClickListener {
    /**
     * Operation keys of the Donothing operations that beforeDoOperation handles: open the upload
     * form, show a row's chunks, and delete a row.
     */
    private final static String op_newfile = "newfile";
    private final static String op_viewentry = "viewentry";
    private final static String op_delentry = "delentry";
    /**
     * Custom-parameter key that carries this view's page id to the child forms it opens.
     */
    private final static String PAGE_ID="pageId";
    /**
     * Action id on the upload form's close callback, so closedCallBack can tell upload results
     * apart from other closed forms.
     */
    private static final String ACTION_ID="gai_upload_file";
    private static final String toolbar="tbmain";
    /**
     * Toolbar item keys; beforeItemClick handles both alike, and itemClick acts only on
     * bar_handle.
     */
    private static final String bar_save="bar_save";
    private static final String bar_handle="bar_handle";
    private static Log LOGGER = LogFactory.getLog(GaiRepoInfoPlugin.class);
    @Override
    public void registerListener(EventObject e){
        // Without this registration, beforeItemClick and itemClick would never fire for the
        // toolbar items.
        Toolbar tbmain = this.getView().getControl(toolbar);
        tbmain.addItemClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 初始化，下拉
        List<ComboItem> indexMethodComboItems = GaiFieldTypeInitUtils.createEmbeddingComboItem();
        ComboEdit indexMethod = this.getView().getControl("index_method");
        indexMethod.setComboItems(indexMethodComboItems);

        //默认使用组织
        long orgId = RequestContext.get().getOrgId();
        // This runs on every bind; only a record without a use org gets the current request's
        // org.
        if (this.getModel().getValue("useorg") == null) {
            this.getModel().setValue("useorg", orgId);
        }

        //状态设置，创新新单据，默认为“暂存”态，可以编辑也可以保存
        //知识库分块状态，创建的时候不分块，暂存态
        //已经分的块，只能改名称，描述。来源类型，索引方式不可以修改
        //更新状态为待处理，优先更新状态，不然，会因为自动保存，在修改状态之前执行，分块任务。
        String repoStatus = (String)this.getModel().getValue("status");
        // Only draft status D explicitly enables the handle and save items; for other statuses the
        // toolbar stays as the form configured it.
        if("D".equals(repoStatus)){
            this.getView().setEnable(Boolean.TRUE,bar_handle,bar_save);
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldName = e.getKey();
        //检验语言模型配置
        if("index_method".equals(fieldName)){
            String languageModel =(String) e.getValue();
            List<String> instanceList = AiccService.getAiccInstanceList();
            // A model that is not in the configured instance list cancels the postback, and
            // updateView redraws the field from the model, so the rejected choice disappears from
            // the screen.
            if(!instanceList.contains(languageModel)){
                this.getView().updateView(fieldName);
                e.setCancel(true);
                this.getView().showConfirm("未配置语言模型，请进入【AI能力中心】→【服务实例】列表中配置模型API参数。", MessageBoxOptions.OK);
            }
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Save and handle share validation, file moving and saving, and cancelling here stops the
        // click. For bar_handle this runs before itemClick, so the record already has a saved id
        // when the task is dispatched.
        String item = evt.getItemKey();
        switch (item){
            case bar_save:
            case bar_handle:
                DynamicObject entity = this.getModel().getDataEntity(true);
                //校验基础参数
                boolean failed = this.checkFailed(entity);
                if(failed){
                    evt.setCancel(true);
                    return;
                }
                //根据知识库类型，校验文件类型
                String repoType = entity.getString("type");
                boolean codeGen = "kd_code_gen".equals(repoType);
                //更新文件处理状态
                DynamicObjectCollection files =  this.getModel().getEntryEntity("doc_manage");
                // For the code-generation repo type, a single non-json row cancels the whole save
                // before any file is moved.
                if(Objects.nonNull(files) && files.size()>0){
                    for(DynamicObject f:files){
                        String fileType = f.getString("file_type");
                        boolean noJson = !"json".equals(fileType);
                        if(codeGen &&  noJson){
                            this.getView().showTipNotification("保存失败，知识库-代码生成类型，文档类型有误，请上传Json类型。");
                            evt.setCancel(true);
                            return;
                        }
                    }
                    // One id is allocated per row and picked by row position, so pkIds[i] belongs
                    // to row i. For example, with three rows where only row 2 has status E, only
                    // pkIds[2] is used as the attachment owner id.
                    long[] pkIds = ORM.create().genLongIds("gai_repo_info", files.size());
                    for(int i=0;i<files.size();i++){
                            DynamicObject f = files.get(i);
                            //只处理新增的文件
                            if(!"E".equals(f.getString("file_status"))){
                                continue;
                            }
                            String tmpUrl = f.getString("file_tmp_path");
                            String fileName = f.getString("file_name");
                            long pkId = pkIds[i];
                            String filePath = AttachmentServiceHelper.saveTempToFileService(tmpUrl, "gai", "gai_repo_info", pkId, fileName);
                            this.getModel().setValue("file_path",filePath,i);
                            //更新暂存文件状态为新建。A
                            this.getModel().setValue("file_status","A",i);
                        }
                    // file_total counts every row, not just the newly moved ones.
                    entity.set("file_total",files.size());
                 }
                Object pkValue = entity.getPkValue();
                boolean exists = QueryServiceHelper.exists("gai_repo_info", pkValue);
                // A record not yet in the database gets a fresh id, status A and a number on its
                // first save. The code rule is evaluated against a blank new object rather than
                // this record.
                if(!exists){
                    pkValue = DB.genLongId("gai_repo_info");
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_repo_info");
                    CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entity.getDataEntityType().getName(), dynamicObject,null);
                    String number = CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
                    entity.set("id",pkValue);
                    entity.set("status","A");
                    entity.set("number",number);
                }
                SaveServiceHelper.save(new DynamicObject[]{entity});
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        switch (item){
            case bar_handle:
                DynamicObject entity = this.getModel().getDataEntity(true);
                // The cast assumes a long primary key, which the save in beforeItemClick provides.
                long pkValue =(Long) entity.getPkValue();
                //创建分块任务，更新状态
                boolean addStatus = RepoDispatchService.dispatchTask(pkValue);
                if(addStatus){
                    this.getModel().setValue("id",pkValue);
                    this.getModel().setValue("status","B");
                    entity = this.getModel().getDataEntity(true);
                    //先暂存，控制重复点击；
                    SaveServiceHelper.save(new DynamicObject[]{entity});
                    LOGGER.info("【AI开发平台-知识库】创建分块任务成功");
                }else{
                    LOGGER.info("【AI开发平台-知识库】创建分块任务失败");
                }
                // The cached show parameter is pointed at the saved record in edit status, so the
                // form stays bound to this record rather than a new one.
                BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
                billShowParameter.setPkId(pkValue);
                billShowParameter.setBillStatus(BillOperationStatus.EDIT);
                this.getView().cacheFormShowParameter();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if(source instanceof Donothing){
            Donothing donothing = (Donothing)source;
            String operate = donothing.getOperateKey();
            switch (operate){
                case op_newfile:
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("gai_repo_upload_files");
                    //用于监听事件的标识
                    showParameter.setCustomParam(PAGE_ID,this.getView().getPageId());
                    //知识库类型，传递给上传文件页面，进行对应的文件类型验证
                    showParameter.setCustomParam("type",this.getModel().getValue("type"));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The close callback routes the upload form's return data to closedCallBack
                    // under ACTION_ID.
                    showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(),ACTION_ID));
                    this.getView().showForm(showParameter);
                    break;
                case op_viewentry:
                    // A=新建，E=新建导入，B=执行中，C=执行成功，F=执行中，G=执行失败，D=暂存（待删除）
                    if(this.isRunning(args)){
                        return;
                    }
                    //查询分块信息
                    Object repoId = this.getModel().getDataEntity(true).getPkValue();
                    // Both the repo id and the row's entry id are passed, because the chunk form
                    // filters gai_text_chunk by both.
                    int index = this.getModel().getEntryCurrentRowIndex("doc_manage");
                    DynamicObject entity = this.getModel().getEntryRowEntity("doc_manage", index);
                    Object currentFileId=entity.getPkValue();
                    FormShowParameter parameter= new FormShowParameter();
                    parameter.setFormId("gai_repo_show_chunk");
                    parameter.setCustomParam(PAGE_ID,this.getView().getPageId());
                    parameter.setCustomParam("showRepoId",repoId);
                    parameter.setCustomParam("showFileId",currentFileId);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(parameter);
                    break;
                case op_delentry:
                    index = this.getModel().getEntryCurrentRowIndex("doc_manage");
                    entity = this.getModel().getEntryRowEntity("doc_manage", index);
                    String fileStatus =entity.getString("file_status");
                    //新增文件直接清理, 上传文件删除
                    if("E".equals(fileStatus)){
                        String fileTmpUrl = entity.getString("file_tmp_path");
                        //清理临时文件
                       CacheFactory.getCommonCacheFactory().getTempFileCache().remove(fileTmpUrl);
                        this.getModel().deleteEntryRow("doc_manage",index);
                        this.getView().showSuccessNotification("删除成功。");
                        return;
                    }
                    //分块完成、分块失败、分块任务下发后，打用户提示
                    if(this.isRunning(args)){
                        return;
                    }
                    // The other statuses need confirmation; confirmCallBack picks up the answer by
                    // the delDocCallBack id.
                    this.getView().showConfirm(ResManager.loadKDString("文档数据将会被清理，是否删除?", "GaiRepoInfoPlugin_0", "ai-gai-plugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delDocCallBack"));
                    break;
            }
        }
    }

    /**
     * 删除当前文档分录，按文件状态处理
     * 1.分块成功、失败-清理分块数据后删除
     * 2.任务运行中-提示用户
     * 3.新建暂存，清理临时文件，提示删除成功
     */
    private void  delDocInfo(){
        DynamicObject entity = this.getModel().getDataEntity(true);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("doc_manage");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("doc_manage",rowIndex);
        Object fileId = rowEntity.getPkValue();
        String path = rowEntity.getString("file_path");
        String fileStatus = rowEntity.getString("file_status");
        String indexMethod = entity.getString("index_method");
        // The index method chooses which vector-store executor holds this repository's chunk
        // vectors.
        LLM llm = LLM.parse(indexMethod);

        // Every break done skips the file deletion and row removal below, but still falls through
        // to the final refresh of doc_manage.
        done: {
        try{
            switch (fileStatus){
            //成功、失败，清理数据
            case "G":
            case "C":
                // Chunk ids are read before the chunk rows are deleted, so the vector entries can
                // be removed by the same ids. In the reverse order the ids would be lost.
                DynamicObjectCollection chunkDoc = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("fileid", "=", fileId)});
                if(chunkDoc != null){
                    List<Long> ids = chunkDoc.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    if(!ids.isEmpty()){
                        MilvusService.getExecutor(llm).delByIdList(ids);
                    }
                }
                DeleteServiceHelper.delete("gai_text_chunk", new QFilter[]{new QFilter("fileid", "=", fileId)});
                break;
            //进行中，提示用户
            case "F":
            case "B":
                this.getView().showTipNotification("【知识库】任务运行中，请完成后再操作。");
                break done;
            //暂存，清理即可。
            case "D":
            case "A":
                break;
            case "E":
                //清理缓存
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                String tmpPath = (String)this.getModel().getValue("file_tmp_path");
                tempFileCache.remove(tmpPath);
                this.getModel().deleteEntryRow("doc_manage",rowIndex);
                this.getView().showSuccessNotification("删除成功。");
                break done;
            // Any other status, such as H written by the catch below, leaves the row untouched.
            default:
                break done;
            }
            // Stored file first, then the entry row in the database, then the row in the model, so
            // the database no longer holds the row when updateRepoStatus queries it.
            FileServiceFactory.getAttachmentFileService().delete(path);
            //执行物理删除
            DB.update(DBRoute.of("aidb"), "delete t_gai_repo_doc_manage  where fentryid=?",new Object[]{fileId});
            //删除分录
            this.getModel().deleteEntryRow("doc_manage",rowIndex);
            this.getView().showSuccessNotification("删除成功。");
        }catch (Exception e){
            // Any failure marks status H on the model and the entity and updates the record, then
            // tells the user to retry.
            LOGGER.error(String.format("【知识库】文档删除异常 msg:%s",e.getMessage()),e);
            this.getModel().setValue("file_status","H");
            entity.set("file_status","H");
            SaveServiceHelper.update(entity);
            this.getView().showTipNotification("【知识库】档删除异常，请重新操作。");
        }
        }
        this.getView().updateView("doc_manage");
    }


    public void confirmCallBack(MessageBoxClosedEvent e){
        // Only a Yes answer on the delete dialog deletes the row, and the repository status is
        // recomputed right after.
        if ("delDocCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            this.delDocInfo();
            this.updateRepoStatus();
        }
    }

    /**
     * 更新文件分块处理状态，知识库处理状态
     */
    private void updateRepoStatus(){
        DynamicObject entity = this.getModel().getDataEntity(true);
        Object repoId = entity.getPkValue();
        //未删除是失败、等待中，分录状态
        String statusComb= String.format("%s.%s","doc_manage","file_status");
        // The query checks for any remaining entry whose status is not C. For example, rows C, C,
        // G keep the repository status; after the G row is deleted none remain, so status becomes
        // C. An entry list that is now empty also yields C.
        boolean noSuccess = QueryServiceHelper.exists("gai_repo_info", new QFilter[]{new QFilter("id", "=", repoId).and(statusComb,"!=","C")});
        if(!noSuccess){
            this.getModel().setValue("status","C");
            entity = this.getModel().getDataEntity(true);
            SaveServiceHelper.save(new DynamicObject[]{entity});
            SaveServiceHelper.update(entity);
        }
    }


    /**
     * 返回值: A=新建，E=新建导入，B=执行中，C=执行成功，F=执行中，G=执行失败，D=暂存（待删除）
     * 处于分块任务处理中时取消操作并提示
     */
    private boolean isRunning(BeforeDoOperationEventArgs args){
        int index = this.getModel().getEntryCurrentRowIndex("doc_manage");
        DynamicObject entity = this.getModel().getEntryRowEntity("doc_manage", index);
        String fileStatus= entity.getString("file_status");
        switch (fileStatus){
            case "F":
            case "B":
                args.setCancel(true);
                this.getView().showTipNotification("【知识库】当前文件任务运行中，请完成后再操作。");
                return true;
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        IFormView view = evt.getView();
        try {
            if(ACTION_ID.equals(actionId)){
                List<Map<String, Object>> uploadFiles = (List<Map<String, Object>>)evt.getReturnData();
                if(Objects.nonNull(uploadFiles) && uploadFiles.size()>0){
                    //公共参数
                    String repoType = (String)this.getModel().getValue("type");
                    // New rows are appended after the existing ones. With 2 existing rows and 3
                    // uploads, the uploads fill rows 2, 3 and 4.
                    int docCount =  this.getModel().getEntryRowCount("doc_manage");
                    this.getModel().batchCreateNewEntryRow("doc_manage",uploadFiles.size());
                    //抽取文件分录内容
                    for(int i=0;i<uploadFiles.size();i++){
                        int index=docCount+i;
                        Map<String, Object> f = uploadFiles.get(i);
                        //后端拦截处理
                        String attFileType=(String)f.get("type");
                        // file_type takes the first configured type contained in the upload's type
                        // string. If none matches, it stays unset, and a code-generation save then
                        // rejects the row as non-json.
                        for(String type:Constant.RepoInfo.handle_file_type){
                            if(attFileType.contains(type)){
                                this.getModel().setValue("file_type",type,index);
                                break;
                            }
                        }
                        //区分文件(文档文件、代码，HTML)， 进行不同的分块方式
                        String currentFileSource ;
                        // The chunking source is code for code-generation repositories, html for
                        // json files in qa repositories, and doc for everything else.
                        if("kd_code_gen".equals(repoType)){
                            currentFileSource="code";
                        }else if("qa".equals(repoType) && attFileType.contains("json")){
                            currentFileSource="html";
                        }else{
                            currentFileSource="doc";
                        }
                        this.getModel().setValue("file_source",currentFileSource,index);
                        this.getModel().setValue("file_name",f.get("name"),index);
                        this.getModel().setValue("file_size",f.get("size"),index);
                        this.getModel().setValue("file_tmp_path",f.get("url"),index);
                        // createdate arrives as epoch milliseconds and is turned into a Date.
                        this.getModel().setValue("create_date",new Date((Long)f.get("createdate")),index);
                    }
                }
            }
        } catch (Exception e) {
            view.showTipNotification("OCR Exception ");
            LOGGER.error("AI开发平台,知识库文件上传,操作异常: " + e.getMessage(), e);
        }
    }

    /**
     * Collects every missing label into one message and returns true if any is missing. For
     * example, a missing name and org give "名称,使用组织,不能为空".
     */
    private boolean checkFailed(DynamicObject repo){
        StringBuilder msg = new StringBuilder();
        String  repoNumber =repo.getString("number");
        String repoName = repo.getString("name");
        String indexMethod = repo.getString("index_method");
        DynamicObject userOrg = repo.getDynamicObject("useorg");
        if (StringUtils.isEmpty(repoName)) {
            msg.append("名称,");
        }
        if (StringUtils.isEmpty(repoNumber)) {
            msg.append("编码,");
        }
        if (StringUtils.isEmpty(indexMethod)) {
            msg.append("索引方式,");
        }
        if (Objects.isNull(userOrg)) {
            msg.append("使用组织,");
        }
        if(StringUtils.isNotEmpty(msg.toString())){
            msg.append("不能为空");
            this.getView().showTipNotification(msg.toString());
            return true;
        }
        return false;
    }
}
