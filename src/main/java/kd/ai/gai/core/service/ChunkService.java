/*
 * Reads, searches and deletes knowledge-base chunks, keeping the gai_text_chunk rows and the
 * vector store in step through the shared chunk id. Search turns the input into a vector with each
 * repository's embedding model and asks that model's vector collection for nearby chunk ids, which
 * getByList can then load in the same order. Delete removes vectors before rows.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 知识库分段服务：分段保存在 gai_text_chunk，其向量在向量库中（主键即分段 id）
 */
public class ChunkService {

    private static final String ENTITY_CHUNK = "gai_text_chunk";

    private ChunkService() {
    }

    /**
     * 按 id 取分段，按给出的顺序；不存在的略过
     */
    public static List<Chunk> getByList(List<Long> ids) {
        // One query fetches all rows and the map then restores the caller's order, so ids [7, 3,
        // 9] with 3 missing give the chunks for 7 then 9, and a repeated id yields its chunk
        // twice.
        Map<Long, Chunk> chunks = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_CHUNK, "id,repoid,fileid,pageid,order,content_tag",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            chunks.put(row.getLong("id"), new Chunk(row.getLong("id"), row.getLong("repoid"), row.getLong("fileid"),
                    row.getInt("pageid"), row.getInt("order"), row.getString("content_tag")));
        }
        return ids.stream().filter(chunks::containsKey).map(chunks::get).collect(Collectors.toList());
    }

    /**
     * 在知识库中检索与输入相近的分段 id：各知识库按其向量模型检索，每个模型最近的在前
     */
    public static List<Long> search(List<Long> repoIds, String input) {
        // Repositories that share an index_method are searched together, so the input is embedded
        // once per model; the order in which models are first seen decides which model's hits come
        // first.
        Map<String, List<Long>> repoIdsByModel = new LinkedHashMap<>();
        for (DynamicObject repo : QueryServiceHelper.query("gai_repo_info", "id,index_method", new QFilter[]{new QFilter("id", "in", repoIds)})) {
            repoIdsByModel.computeIfAbsent(repo.getString("index_method"), key -> new ArrayList<>()).add(repo.getLong("id"));
        }
        List<Long> chunkIds = new ArrayList<>();
        for (Map.Entry<String, List<Long>> entry : repoIdsByModel.entrySet()) {
            LLM llm = LLM.parse(entry.getKey());
            // Only the first vector is taken, since the input list holds a single string.
            List<Float> vector = EmbeddingServiceFactory.getExecutor(llm).embedding(Collections.singletonList(input)).getVectorList().get(0);
            chunkIds.addAll(MilvusService.getExecutor(llm).searchIds(vector, entry.getValue()));
        }
        return chunkIds;
    }

    /**
     * 删除符合条件的分段及其在向量模型集合中的向量
     */
    public static void delete(LLM llm, QFilter filter) {
        QFilter[] filters = new QFilter[]{filter};
        List<Long> chunkIds = QueryServiceHelper.query(ENTITY_CHUNK, "id", filters).stream()
                .map(chunk -> chunk.getLong("id")).collect(Collectors.toList());
        if (!chunkIds.isEmpty()) {
            // Vectors go first; if that call throws, the rows are not deleted and the same filter
            // still finds their ids on a later call. Nothing is called when the filter matches no
            // rows.
            MilvusService.getExecutor(llm).delByIdList(chunkIds);
            DeleteServiceHelper.delete(ENTITY_CHUNK, filters);
        }
    }
}
