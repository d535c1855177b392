/*
 * A test page for several AI back-end services. Each toolbar item reads its inputs from the form
 * model and calls one service, mostly through DispatchServiceHelper.invokeBizService on the
 * "ai"/"gai" app. The result is written as JSON into an output field such as "out", "repo_out" or
 * "privacy_out". registerListener has to run first so that toolbar clicks and uploads on the "att"
 * attachment panel reach this class. The OCR and chunk items work on files uploaded to that panel,
 * and an unknown item key raises IllegalStateException.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.sys.action.Ocr;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.operate.chunk.ChunkOutput;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.FileNameUtils;

import org.apache.pdfbox.io.IOUtils;

/**
 * Acts both as the toolbar's item click listener and as the upload listener of the "att"
 * attachment panel.
 */
public class GaiPrompMServiceTestPlugin extends AbstractFormPlugin implements ItemClickListener, UploadListener {
    private static final Log logger = LogFactory.getLog(GaiPrompMServiceTestPlugin.class);
    /**
     * Key of the toolbar control whose item clicks drive itemClick.
     */
    private static final String toolbarName = "toolbar";
    /**
     * Item keys used directly as switch case labels, so they must stay compile-time constant
     * strings.
     */
    private static final String bar_test = "bar_test";

    private static final String bar_ocr = "bar_ocr";

    private static final String bar_chunk = "bar_chunk";
    /**
     * Property keys on the form's data entity that the prompt, repository and output steps read or
     * write.
     */
    private static final String prompt ="prompt";
    private static final String repo ="repo";
    private static final String user_input ="input";

    private static final String is_stream ="is_stream";
    private static final String out ="out";
    private static final String var_map ="var_maps";
    private static final String var ="var";
    private static final String var_name ="var_name";

    private static final String val ="val";

    private static final String cloudid ="cloudid";
    private static final String appid ="appid";
    private static final String service ="service";
    private static final String method ="method";

    /**
     * Item key of the action that resets the status columns of a repository and its documents.
     */
    private static final String embadding_reload = "embadding_reload";

    @Override
    public void registerListener(EventObject e) {
        // Without these two registrations, toolbar clicks never reach itemClick and uploads on
        // "att" are not reported to this plugin.
        Toolbar toolbar = this.getView().getControl(GaiPrompMServiceTestPlugin.toolbarName);
        toolbar.addItemClickListener(this);
        AttachmentPanel attachmentPanel = this.getView().getControl("att");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

            String item = evt.getItemKey();
            // Loaded once before the switch and used as-is by bar_chunk_service; several later
            // cases load the entity again themselves.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            switch (item) {
                case "bar_show_assistant" :
                    // Opens the conversation form inside the "flex_assistant" container of this
                    // page rather than as a separate window.
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("gai_gpt_conversation");
                    parameter.getOpenStyle().setShowType(ShowType.InContainer);
                    parameter.getOpenStyle().setTargetKey("flex_assistant"); // 顶级容器标识 。
                    this.getView().showForm(parameter);
                    break;
                case "bar_privacy":
                    // The chosen name selects a GaiPrivacyService method. Every name except
                    // signPrivacyAgreement is called with no arguments and returns a boolean
                    // agreement flag.
                    String privacy_method = (String) this.getModel().getValue("privacy_method");
                    if(!privacy_method.equals("signPrivacyAgreement")) {
                        boolean agree = (boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", privacy_method, new Object[]{});
                        this.getModel().setValue("privacy_out", SerializationUtils.toJsonString(agree));
                        //弹窗隐私协议！
                        if (!agree) {
                            // A false flag records in the page cache that the agreement dialog was
                            // opened. The agreement type is then picked from the method name:
                            // isUserAgree gives userAgreement, isTenantAgree gives
                            // tenantAgreement, and any other name passes no type.
                            this.getView().getPageCache().put("showAgreement", "true");
                            FormShowParameter fsp = new FormShowParameter();

                            fsp.setFormId("gai_privacy_agreement");
                            fsp.getOpenStyle().setShowType(ShowType.Modal);
                            if ("isUserAgree".equals(privacy_method)) {
                                fsp.setCustomParam("agreementType", "userAgreement");
                            } else if ("isTenantAgree".equals(privacy_method)) {
                                fsp.setCustomParam("agreementType", "tenantAgreement");
                            }
                            this.getView().showForm(fsp);
                        }
                    }else{
                        // The sign call takes the chosen agreement type and the state of the sign
                        // checkbox, and stores the returned flag the same way.
                        String agreementType = this.getModel().getDataEntity().getString("cbo_privacy_type");
                        boolean bSign = this.getModel().getDataEntity().getBoolean("cbx_sign");
                        boolean agree = (boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", privacy_method, new Object[]{agreementType,bSign});
                        this.getModel().setValue("privacy_out", SerializationUtils.toJsonString(agree));
                    }
                 break;
                case "bar_test_repo":
                    // The name selects a GaiRagService method. createRepo, addRepoFiles,
                    // deleteRepoFiles and search get the raw text of repo_in_tag. The three
                    // id-based methods get the primary key of the selected repository. Any other
                    // name leaves repo_params null and is invoked with an empty argument array.
                    String repo_method = (String) this.getModel().getValue("repo_method");
                    Object[] repo_params = null;
                    String repo_in = (String)this.getModel().getValue("repo_in_tag");
                    switch(repo_method){
                        case "createRepo":
                            repo_params = new Object[]{repo_in};
                            break;
                        case "addRepoFiles":
                            repo_params = new Object[]{repo_in};
                            break;
                        case "queryRepoInfo":
                        case "queryRepoFilesInfo":
                        case "deleteRepoById":
                            DynamicObject entity = getModel().getDataEntity(true);
                            DynamicObject repoBase = entity.getDynamicObject(repo);
                            // These methods need a repository chosen in the repo field, because
                            // its primary key is cast straight to long.
                            long  repoId = (long)repoBase.getPkValue();
                            repo_params = new Object[]{repoId};
                            break;

                        case "deleteRepoFiles":
                            repo_params = new Object[]{repo_in};
                            break;
                        case "search":
                            repo_params = new Object[]{repo_in};
                            break;
                        default:break;

                    }
                    Object result = null;
                    if(repo_params==null){
                        result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", repo_method, new Object[]{});
                    }else{
                        result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", repo_method, repo_params);
                    }
                    this.getModel().setValue("repo_out", SerializationUtils.toJsonString(result));

                    this.getView().showTipNotification("调用成功");
                    break;
                case "bar_search_app":
                     String appid = (String) this.getModel().getValue("appid");
                     // Lists the skills of the app id entered on the form; the second argument is
                     // passed as null.
                     List<Skill> processListDataByAppid = ProcessService.getProcessListDataByAppid(appid,null);
                    this.getModel().setValue(out, "bar_search_app: "+SerializationUtils.toJsonString(processListDataByAppid));
                    break;
                case "bar_chunk_service":
                    DynamicObject repoBase1 = dataEntity.getDynamicObject(repo);
                    // Collects the id of every gai_text_chunk row whose repoid matches the
                    // selected repository, then loads those chunks through ChunkService. A
                    // repository with no chunks gives an empty id list.
                    long  repoId = (long)repoBase1.getPkValue();
                    QFilter[] qFilters = new QFilter[1];
                    qFilters[0] = new QFilter("repoid","=",repoId);
                    DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk","id", qFilters);
                    List<Long> ids = new ArrayList<Long>(dids.size());
                    for (DynamicObject did : dids) {
                        long id = did.getLong("id");
                        ids.add(id);
                    }

                 List<Chunk> chunkList= ChunkService.getByList(ids);
                    this.getModel().setValue(out, SerializationUtils.toJsonString(chunkList));
                    break;

                case "bar_files": // 获取知识库关联的文件。
                    // Runs the same chunk-id query as bar_chunk_service. The ids are then mapped
                    // to the repository files the chunks belong to, instead of to the chunks
                    // themselves.
                    dataEntity = getModel().getDataEntity(true);
                     repoBase1 = dataEntity.getDynamicObject(repo);
                     repoId = (long) repoBase1.getPkValue();

                     qFilters = new QFilter[1];
                    qFilters[0] = new QFilter("repoid", "=", repoId);
                    dids = QueryServiceHelper.query("gai_text_chunk", "id", qFilters);
                    ids = new ArrayList<Long>(dids.size());
                    for (DynamicObject did : dids) {
                        long id = did.getLong("id");
                        ids.add(id);
                    }
                     List<RepoFileVO>   filesByChunkIds = RepoService.getFilesByChunkIds(ids);
                    this.getModel().setValue(out, SerializationUtils.toJsonString(filesByChunkIds));
                    break;

                case bar_ocr:
                // Sized for one entry because the OCR action is given only the "file_path" key.
                Map<String,String> fileInfo=new HashMap<>(1);
                AttachmentPanel panel = this.getControl("att");
                List<Map<String, Object>> files = panel.getAttachmentData();
                FileService imageFileService = FileServiceFactory.getImageFileService();
                // Attachments uploaded to the panel are held in the temp file cache under their
                // "url". Each one is read from there and copied to the image file service.
                TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();

                    try {
                        for (Map<String, Object> f : files) {
                            String tmpUrl = (String) f.get("url");
                            String fileName = (String) f.get("name");
                            try (InputStream fileIn = downLoad.getInputStream(tmpUrl)){
                                // The storage path is built from the current tenant, the current
                                // account, the "gai_repo_info" entity and the original file name.
                                String imagePath = FileNameUtils.getBillImageFileName(RequestContext.get().getTenantId(),
                                        RequestContext.get().getAccountId(), "gai_repo_info", fileName);
                                // The whole attachment is read into memory before the FileItem is
                                // built, and the temp stream is closed by try-with-resources.
                                byte[] fileBytes = IOUtils.toByteArray(fileIn);
                                FileItem fileItem = new FileItem(fileName, imagePath, new ByteArrayInputStream(fileBytes));
                                String filePath = imageFileService.upload(fileItem);
                                // fileInfo holds a single key, so with several attachments only
                                // the last uploaded path is kept and passed to OCR; the one it
                                // replaces is removed from the file service.
                                String replaced = fileInfo.put("file_path", filePath);
                                if (replaced != null) {
                                    imageFileService.delete(replaced);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("上传过程处理失败", e);
                        throw new KDBizException("上传处理失败，请联系管理员处理。");
                    }
                Ocr  ocrAction=new Ocr();
                    Map<String,String> billOcr;
                    try {
                        // With no attachments fileInfo stays empty, so the OCR action gets an
                        // empty map and the finally block deletes nothing.
                        billOcr = ocrAction.invokeAction("bill_ocr",fileInfo);
                    } finally {
                        String file_path=fileInfo.get("file_path");
                        // The uploaded image is removed once OCR has returned or failed, so it
                        // lives in the file service only for this call.
                        if (file_path != null) {
                            imageFileService.delete(file_path);
                        }
                    }
                    getModel().setValue(out, "bill_ocr: "+SerializationUtils.toJsonString(billOcr));
                    this.getView().showTipNotification("单据识别-调用成功");
                    break;
                case bar_chunk:
                     // One id per attachment is taken from the gai_repo_info id sequence up front.
                     // This is why a null attachment list is rejected first: its size is needed
                     // here.
                     dataEntity = getModel().getDataEntity(true);
                    DynamicObject  repoBase2 = dataEntity.getDynamicObject(repo);
                    long  repoId2 = (long)repoBase2.getPkValue();
                    AttachmentPanel att = this.getControl("att");
                    List<Map<String, Object>>files2 = att.getAttachmentData();
                    List<ChunkOutput> chunkOutputs = new ArrayList<>(10);
                    if (files2 == null) {
                        throw new KDBizException("附件为null，请联系管理员处理。");
                    }
                    long[] pkIds = ORM.create().genLongIds("gai_repo_info", files2.size());
                    for(int i = 0; i < files2.size(); ++i) {
                        try {
                            Map<String, Object> f = files2.get(i);
                            String tmpUrl = (String)f.get("url");
                            String fileName = (String)f.get("name");
                            long pkId = pkIds[i];
                            // Each temp attachment is stored in the file service under app "gai"
                            // and entity "gai_repo_info", keyed by its id. The first failure stops
                            // the loop, and attachments saved before it stay saved.
                            AttachmentServiceHelper.saveTempToFileService(tmpUrl, "gai", "gai_repo_info", pkId, fileName);
                        } catch (Exception e) {
                            logger.error("上传过程处理失败", e);
                            throw new KDBizException("上传处理失败，请联系管理员处理。");
                        }
                    }
                    this.getModel().setValue(out,
                            SerializationUtils.toJsonString(chunkOutputs));
                    this.getView().showSuccessNotification("分块运行成功。");

                    break;
                case bar_test: // 服务实现类测试功能。
                    // The arguments for the chosen GaiPromptService method are built from the
                    // selected prompt's primary key, the user input and the var_maps entries.
                    DynamicObject promptTest = this.getModel().getDataEntity(true);
                     DynamicObject promptBase = promptTest.getDynamicObject(prompt);
                    // 查看基础资料的id字段值-即提示词id
                    Object promptId = promptBase.getPkValue();
                    String method =promptTest.getString("method");
                    DynamicObjectCollection varMaps = promptTest.getDynamicObjectCollection(var_map);
                    String input = promptTest.getString(user_input);
                    Map<String, String> variableMap = new HashMap<>();
                    // Each var_maps entry maps var to val; when a variable name repeats, the last
                    // entry's value wins.
                    for (DynamicObject  varMap : varMaps) {
                        variableMap.put(varMap.getString(var),varMap.getString(val));
                    }
                    String chatsessionid = promptTest.getString("chatsessionid");
                    Object[] params = new Object[0];
                    // The async methods get callback details: the cloud and app ids from the form,
                    // plus the fixed service GaiPromptCallBackService and method notify.
                    Map<String, String> callBackInfo = new HashMap<>();
                    callBackInfo.put("cloudId", promptTest.getString(cloudid));
                    callBackInfo.put("appId", promptTest.getString(GaiPrompMServiceTestPlugin.appid));
                    callBackInfo.put("serviceName", "GaiPromptCallBackService");
                    callBackInfo.put("methodName", "notify");
                    boolean  stream= promptTest.getBoolean(is_stream);

                    // Argument order differs per method. For example, asyncCallUseHistoryMsg
                    // expects callback info, session id, stream flag, prompt id, input and
                    // variables, in that order. A method name not listed here is called with an
                    // empty array.
                    if ("syncCall".equals(method)) {
                        params = new Object[]{promptId, input, variableMap};
                    } else if ("syncCallUseHistoryMsg".equals(method)) {
                        params = new Object[]{chatsessionid, promptId, input, variableMap};
                    }else if ("syncCallUseDynamicRepo".equals(method)) {
                        params = new Object[]{ input};
                    }else if ("asyncCall".equals(method)) {
                        params = new Object[]{callBackInfo,stream,promptId, input, variableMap};
                    } else if ("asyncCallUseHistoryMsg".equals(method)) {
                        params = new Object[]{callBackInfo,chatsessionid,stream,promptId, input, variableMap};
                    } else if ("asyncCallUseDynamicRepo".equals(method)) {
                        params = new Object[]{callBackInfo,input};
                    } else if ("updatePrompt".equals(method)) {
                        // updatePrompt takes two JSON strings. The first holds requestId, taken
                        // from the session id field. The second holds the prompt id as text and
                        // the LLM number.
                        JSONObject requiredParamsJo = new JSONObject();
                        requiredParamsJo.put("requestId", chatsessionid);
                        String llm_number = promptTest.getString("llm_number");
                        JSONObject bizParamsJo = new JSONObject();
                        bizParamsJo.put("promptId", promptId+"");
                        bizParamsJo.put("llmNumber", llm_number);
                        params = new Object[]{requiredParamsJo.toString(), bizParamsJo.toString()};
                    }
                    Object result1 = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", method, params);
                    this.getModel().setValue(out, SerializationUtils.toJsonString(result1));
                    this.getView().showTipNotification("调用成功");
                    break;
                case embadding_reload: // 更新知识库及其文档的状态。
                    Object repoNumber = this.getModel().getValue("repo_number");
                    // The repository number entered on the form must match a gai_repo_info record,
                    // because its id is read from the queried row.
                    DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info","id", new QFilter[]{new QFilter("number", "=",repoNumber)});
                    long id = repo.getLong("id");

                    Object repoStatus = this.getModel().getValue("repo_status");
                    Object repoDocStatus = this.getModel().getValue("repo_doc_status");
                    // Both status columns are written with direct SQL on the "aidb" route,
                    // bypassing the ORM. Each update is keyed by the id found above.
                    DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?",new Object[]{repoStatus, id});
                    DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fid=?",new Object[]{repoDocStatus, id});
                    break;
                default:
                    // Any toolbar item not handled above is rejected with its key in the message.
                    throw new IllegalStateException("Unexpected value: " + item);
            }


    }




}
