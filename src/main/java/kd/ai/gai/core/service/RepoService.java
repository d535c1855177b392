package kd.ai.gai.core.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 知识库服务
 */
public class RepoService {

    private RepoService() {
    }

    /**
     * 删除知识库：先删各知识库的分段及其在向量库中的向量、文件服务中的文档，再删知识库
     */
    public static void delRepoByIds(Object[] repoIds) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (Object repoId : repoIds) {
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
            if (repo == null) {
                continue;
            }
            QFilter[] chunkFilter = new QFilter[]{new QFilter("repoid", "=", repoId)};
            List<Long> chunkIds = QueryServiceHelper.query("gai_text_chunk", "id", chunkFilter).stream()
                    .map(chunk -> chunk.getLong("id")).collect(Collectors.toList());
            if (!chunkIds.isEmpty()) {
                MilvusService.getExecutor(LLM.parse(repo.getString("index_method"))).delByIdList(chunkIds);
                DeleteServiceHelper.delete("gai_text_chunk", chunkFilter);
            }
            for (DynamicObject doc : repo.getDynamicObjectCollection("doc_manage")) {
                if (StringUtils.isNotEmpty(doc.getString("file_path"))) {
                    fileService.delete(doc.getString("file_path"));
                }
            }
        }
        DeleteServiceHelper.delete("gai_repo_info", new QFilter[]{new QFilter("id", "in", repoIds)});
    }
}
