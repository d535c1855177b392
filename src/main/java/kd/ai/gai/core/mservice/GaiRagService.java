/*
 * Exposes knowledge-base operations that take JSON text: create a repository, add or remove its
 * documents, search chunks, read its info, and delete it. createRepo validates and saves a new
 * gai_repo_info row, then reads it back through queryRepoInfo. addRepoFiles appends doc_manage
 * entries, saves the repository and asks RepoDispatchService to start chunking. deleteRepoFiles
 * refuses while a chosen document is running, then removes its chunks and stored file. The
 * document methods load through loadRepo, so an unknown id raises KDBizException before anything
 * is written.
 */
package kd.ai.gai.core.mservice;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.RepoService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 生成式AI的业务服务（按名称调用）：知识库的新建、文档增删、检索、查询与删除。入参为 JSON 文本，字段名同知识库的字段
 */
public class GaiRagService {

    /**
     * Entity whose rows are the knowledge bases; also the key for id generation and for the code
     * rule when no number is given.
     */
    private static final String ENTITY_REPO = "gai_repo_info";
    /**
     * Used both as the select list of the query and, once split, as the ordered keys of the map
     * queryRepoInfo returns, so a field added here appears in that result.
     */
    private static final String REPO_FIELDS = "id,number,name,type,index_method,status,file_total";
    /** 分块任务处理中的文档状态 */
    private static final List<String> RUNNING = Arrays.asList("B", "F");

    /**
     * 新建知识库：{"name", "index_method"（向量模型）, "type", "number"（不填时按编码规则）}，使用组织为当前组织；返回知识库信息
     */
    public Map<String, Object> createRepo(String repoJson) {
        JSONObject in = JSON.parseObject(repoJson);
        String name = in.getString("name");
        String indexMethod = in.getString("index_method");
        // Only name and index_method are required; type and number are optional.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(indexMethod)) {
            throw new KDBizException("名称,索引方式,不能为空");
        }
        // A dimension of 0 marks a chat model, the same test getLlmList uses to pick chat models,
        // so only models with a vector size may index a repository.
        if (LLM.parse(indexMethod).getDimension() == 0) {
            throw new KDBizException(String.format("索引方式不是向量模型：%s", indexMethod));
        }
        DynamicObject repo = BusinessDataServiceHelper.newDynamicObject(ENTITY_REPO);
        // Id is generated up front so queryRepoInfo can read the saved row back by it.
        long id = DB.genLongId(ENTITY_REPO);
        repo.set("id", id);
        repo.set("name", name);
        repo.set("index_method", indexMethod);
        repo.set("type", StringUtils.defaultString(in.getString("type")));
        String number = in.getString("number");
        // With no number given, the code rule is resolved against this partly filled object, so
        // the fields set above are already on it.
        repo.set("number", StringUtils.isEmpty(number)
                ? CodeRuleServiceHelper.getNumber(CodeRuleServiceHelper.getCodeRule(ENTITY_REPO, repo, null), repo) : number);
        // Owning organisation is the caller's current org from the request context, loaded as a
        // bos_org object.
        repo.set("useorg", BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org"));
        // New repositories start in status A; addRepoFiles writes B once a chunking task is
        // dispatched.
        repo.set("status", "A");
        repo.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{repo});
        // Reads back through a query rather than returning the in-memory object, so the result has
        // the same shape as queryRepoInfo.
        return queryRepoInfo(id);
    }

    /**
     * 添加文档并开始分块任务：{"repoId", "files": [{"name", "type"（MIME）, "size", "url"（临时文件）}]}，
     * 文件存入文件服务；返回知识库的文档
     */
    public List<RepoFileVO> addRepoFiles(String filesJson) {
        JSONObject in = JSON.parseObject(filesJson);
        long repoId = in.getLongValue("repoId");
        DynamicObject repo = loadRepo(repoId);
        String repoType = repo.getString("type");
        DynamicObjectCollection docs = repo.getDynamicObjectCollection("doc_manage");
        // Each file becomes a new entry in status A, which RepoDispatchService counts as pending,
        // so the dispatch below picks it up.
        for (JSONObject file : in.getJSONArray("files").toJavaList(JSONObject.class)) {
            String name = file.getString("name");
            String mimeType = StringUtils.defaultString(file.getString("type"));
            DynamicObject doc = new DynamicObject(docs.getDynamicObjectType());
            // Entry id is generated before the file is stored because the attachment is saved
            // under this id.
            long docId = DB.genLongId("t_gai_repo_doc_manage");
            doc.set("id", docId);
            doc.set("file_name", name);
            // Picks the first handle_file_type entry contained in the MIME string, or empty when
            // none matches; split later compares this value with pdf and html.
            doc.set("file_type", Constant.RepoInfo.handle_file_type.stream().filter(mimeType::contains).findFirst().orElse(""));
            // 按知识库类型区分分块方式：代码生成为 code，问答的 json 为 html，其余为 doc
            doc.set("file_source", "kd_code_gen".equals(repoType) ? "code" : "qa".equals(repoType) && mimeType.contains("json") ? "html" : "doc");
            doc.set("file_size", file.getIntValue("size"));
            doc.set("file_tmp_path", file.getString("url"));
            // Copies the temporary upload into the file service; the returned path is what split
            // reads and what deleteRepoFiles removes.
            doc.set("file_path", AttachmentServiceHelper.saveTempToFileService(file.getString("url"), "gai", ENTITY_REPO, docId, name));
            doc.set("create_date", new Date());
            doc.set("file_status", "A");
            docs.add(doc);
        }
        // Counts every entry, old and new, not just this batch.
        repo.set("file_total", docs.size());
        // Must be saved before dispatching, because dispatchTask reloads the repository and only
        // sees entries already stored.
        SaveServiceHelper.save(new DynamicObject[]{repo});
        // 分块任务在知识库处于处理中（B）时开始
        if (RepoDispatchService.dispatchTask(repoId)) {
            // B is written straight to the table; the background run polls for exactly this status
            // before it starts. When nothing was pending, no task exists and the status is left
            // unchanged.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid=?", new Object[]{"B", repoId});
        }
        return RepoService.getFilesByRepoId(repoId);
    }

    /**
     * 删除文档及其分段、向量与文件：{"repoId", "fileIds": [...]}；有文档在分块任务中时不删；返回知识库余下的文档
     */
    public List<RepoFileVO> deleteRepoFiles(String filesJson) {
        JSONObject in = JSON.parseObject(filesJson);
        long repoId = in.getLongValue("repoId");
        // Ids that are not among this repository's entries are simply skipped by the filter below.
        List<Long> fileIds = in.getJSONArray("fileIds").toJavaList(Long.class);
        DynamicObject repo = loadRepo(repoId);
        DynamicObjectCollection docs = repo.getDynamicObjectCollection("doc_manage");
        // Collected into a separate list so entries can be removed from docs while this copy is
        // iterated.
        List<DynamicObject> deleted = docs.stream().filter(doc -> fileIds.contains(doc.getLong("id"))).collect(Collectors.toList());
        // All or nothing: a single chosen document in B or F blocks the whole request before
        // anything is deleted.
        if (deleted.stream().anyMatch(doc -> RUNNING.contains(doc.getString("file_status")))) {
            throw new KDBizException("【知识库】任务运行中，请完成后再操作。");
        }
        // The repository's index model decides which vector store its chunks live in.
        LLM llm = LLM.parse(repo.getString("index_method"));
        for (DynamicObject doc : deleted) {
            ChunkService.delete(llm, new QFilter("fileid", "=", doc.getLong("id")));
            if (StringUtils.isNotEmpty(doc.getString("file_path"))) {
                FileServiceFactory.getAttachmentFileService().delete(doc.getString("file_path"));
            }
            docs.remove(doc);
        }
        // file_total is recomputed from the remaining entries and saved together with the
        // removals.
        repo.set("file_total", docs.size());
        SaveServiceHelper.save(new DynamicObject[]{repo});
        return RepoService.getFilesByRepoId(repoId);
    }

    /**
     * 检索：{"repoIds": [...], "input"}，返回与输入相近的分段
     */
    public List<Chunk> search(String searchJson) {
        JSONObject in = JSON.parseObject(searchJson);
        // The result of ChunkService.search over the given repositories is passed to getByList to
        // build the returned Chunk list.
        return ChunkService.getByList(ChunkService.search(in.getJSONArray("repoIds").toJavaList(Long.class), in.getString("input")));
    }

    /**
     * 知识库信息：id、编码、名称、类型、索引方式、状态、文档数
     */
    public Map<String, Object> queryRepoInfo(long repoId) {
        DynamicObject repo = QueryServiceHelper.queryOne(ENTITY_REPO, REPO_FIELDS, new QFilter[]{new QFilter("id", "=", repoId)});
        if (repo == null) {
            throw new KDBizException(String.format("知识库不存在：%s", repoId));
        }
        Map<String, Object> info = new LinkedHashMap<>();
        // LinkedHashMap keeps REPO_FIELDS order, so id comes first and file_total last.
        for (String field : REPO_FIELDS.split(",")) {
            info.put(field, repo.get(field));
        }
        return info;
    }

    /**
     * 知识库的文档
     */
    public List<RepoFileVO> queryRepoFilesInfo(long repoId) {
        // Called only for its not-found check; the loaded object is discarded.
        loadRepo(repoId);
        return RepoService.getFilesByRepoId(repoId);
    }

    /**
     * 删除知识库及其分段、向量与文件；返回知识库是否存在
     */
    public boolean deleteRepoById(long repoId) {
        // Existence is checked before the delete so it can be reported; delRepoByIds is called
        // either way.
        boolean exists = QueryServiceHelper.exists(ENTITY_REPO, repoId);
        RepoService.delRepoByIds(new Object[]{repoId});
        return exists;
    }

    /**
     * Full load including the doc_manage entries, which addRepoFiles and deleteRepoFiles edit and
     * save back.
     */
    private static DynamicObject loadRepo(long repoId) {
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, ENTITY_REPO);
        if (repo == null) {
            throw new KDBizException(String.format("知识库不存在：%s", repoId));
        }
        return repo;
    }
}
