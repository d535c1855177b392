/*
 * Deletes knowledge bases with everything stored for them and lists their documents. Deletion goes
 * repository by repository through ChunkService.delete, using each repository's index_method to
 * reach the right vector collection, then removes the document files and finally the repository
 * rows. Listing reads the doc_manage entry rows, one result per row, and getFilesByChunkIds maps
 * retrieved chunks back to their documents.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LLM;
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
     * 删除知识库：先删各知识库的分段、向量和文档（delRepoData），再删知识库
     */
    public static void delRepoByIds(Object[] repoIds) {
        // Repositories are loaded with their model and document paths before anything is deleted,
        // because delRepoData needs both; the repository rows go only after all data deletion has
        // returned.
        delRepoData(BusinessDataServiceHelper.load("gai_repo_info", "id,index_method,doc_manage.file_path", new QFilter[]{new QFilter("id", "in", repoIds)}));
        DeleteServiceHelper.delete("gai_repo_info", new QFilter[]{new QFilter("id", "in", repoIds)});
    }

    /**
     * 知识库的分段及其在向量库中的向量、文件服务中的文档
     */
    public static void delRepoData(DynamicObject[] repos) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (DynamicObject repo : repos) {
            ChunkService.delete(LLM.parse(repo.getString("index_method")), new QFilter("repoid", "=", repo.getPkValue()));
            for (DynamicObject doc : repo.getDynamicObjectCollection("doc_manage")) {
                // Entry rows without a file path have nothing in the file service and are skipped.
                if (StringUtils.isNotEmpty(doc.getString("file_path"))) {
                    fileService.delete(doc.getString("file_path"));
                }
            }
        }
    }

    /**
     * 分段所在的文档，按分段的先后、不重复
     */
    public static List<RepoFileVO> getFilesByChunkIds(List<Long> chunkIds) {
        Set<Long> repoIds = new LinkedHashSet<>();
        Set<Long> fileIds = new LinkedHashSet<>();
        // Chunks are read sorted by id, so the result follows ascending chunk id rather than the
        // order of chunkIds; chunks 5, 8 and 9 lying in files 20, 21 and 20 yield files 20 then
        // 21.
        for (DynamicObject chunk : QueryServiceHelper.query("gai_text_chunk", "repoid,fileid", new QFilter[]{new QFilter("id", "in", chunkIds)}, "id")) {
            repoIds.add(chunk.getLong("repoid"));
            fileIds.add(chunk.getLong("fileid"));
        }
        Map<Long, RepoFileVO> files = new HashMap<>();
        // All documents of the involved repositories are fetched and indexed by file id; a file id
        // not found among them drops out of the result.
        for (RepoFileVO file : getFiles(new QFilter("id", "in", new ArrayList<>(repoIds)))) {
            files.put(file.getFileId(), file);
        }
        return fileIds.stream().filter(files::containsKey).map(files::get).collect(Collectors.toList());
    }

    /**
     * 知识库的文档，按分录顺序
     */
    public static List<RepoFileVO> getFilesByRepoId(long repoId) {
        return getFiles(new QFilter("id", "=", repoId));
    }

    private static List<RepoFileVO> getFiles(QFilter repoFilter) {
        List<RepoFileVO> files = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_repo_info", "id,doc_manage.id,doc_manage.file_name,doc_manage.file_type,"
                + "doc_manage.file_size,doc_manage.file_status,doc_manage.file_path", new QFilter[]{repoFilter})) {
            files.add(new RepoFileVO(row.getLong("id"), row.getLong("doc_manage.id"), row.getString("doc_manage.file_name"),
                    row.getString("doc_manage.file_type"), row.getInt("doc_manage.file_size"),
                    row.getString("doc_manage.file_status"), row.getString("doc_manage.file_path")));
        }
        return files;
    }
}
