/*
 * Wraps one Milvus collection per embedding model; each row holds a chunk id, a repository id and
 * a vector. getExecutor names the collection after the model. On first use it creates the
 * collection with a FLAT inner-product index and loads it, so insert, delByIdList and searchIds
 * can run right away. Every SDK call passes through check, which turns a non-success status into
 * KDBizException.
 */
package kd.ai.gai.core.rag.milvus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.SearchResults;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;
import io.milvus.response.SearchResultsWrapper;
import kd.ai.gai.core.enuz.LLM;
import kd.bos.exception.KDBizException;

/**
 * 向量库执行器：每个向量模型一个集合，主键为分段 id，另存知识库 id 与向量
 */
public class MilvusService {

    private static final String FIELD_ID = "id";
    private static final String FIELD_REPO_ID = "repoid";
    private static final String FIELD_VECTOR = "vector";
    /**
     * Upper bound on the number of ids searchIds returns per query.
     */
    private static final int TOP_K = 5;

    private final String collectionName;

    private MilvusService(String collectionName) {
        this.collectionName = collectionName;
    }

    /**
     * 取该向量模型集合的执行器；集合不存在时建集合、建索引并加载
     */
    public static MilvusService getExecutor(LLM llm) {
        // The lowercased enum name gives one collection per model; for example, a constant ABC
        // maps to gai_text_chunk_abc. prepare runs on every call, so each executor costs at least
        // one hasCollection round trip.
        MilvusService executor = new MilvusService("gai_text_chunk_" + llm.name().toLowerCase());
        executor.prepare(llm.getDimension());
        return executor;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /**
     * 写入向量：每个分段一行
     */
    public void insert(List<Long> chunkIds, List<Long> repoIds, List<List<Float>> vectors) {
        // The three lists are parallel, with index i of each describing one row. They must be the
        // same length, and every vector must have the collection's dimension.
        List<InsertParam.Field> fields = new ArrayList<>(3);
        fields.add(new InsertParam.Field(FIELD_ID, chunkIds));
        fields.add(new InsertParam.Field(FIELD_REPO_ID, repoIds));
        fields.add(new InsertParam.Field(FIELD_VECTOR, vectors));
        check(client().insert(InsertParam.newBuilder()
                .withCollectionName(collectionName)
                .withFields(fields)
                .build()));
    }

    /**
     * 按分段 id 删除向量
     */
    public void delByIdList(List<Long> chunkIds) {
        // The filter uses the list's toString; for example, ids 1 and 2 give the expression id in
        // [1, 2].
        check(client().delete(DeleteParam.newBuilder()
                .withCollectionName(collectionName)
                .withExpr(FIELD_ID + " in " + chunkIds)
                .build()));
    }

    /**
     * 相似检索：在给定知识库的分段中取与向量最近的至多 TOP_K 个分段 id，最近的在前
     */
    public List<Long> searchIds(List<Float> vector, List<Long> repoIds) {
        // The IP metric must match the one the index was built with in prepare.
        R<SearchResults> r = check(client().search(SearchParam.newBuilder()
                .withCollectionName(collectionName)
                .withMetricType(MetricType.IP)
                .withVectorFieldName(FIELD_VECTOR)
                .withTopK(TOP_K)
                .withVectors(Collections.singletonList(vector))
                .withExpr(FIELD_REPO_ID + " in " + repoIds)
                .build()));
        List<Long> ids = new ArrayList<>(TOP_K);
        // Reads the results of query 0, the only vector sent, in the order the SDK returns them.
        for (SearchResultsWrapper.IDScore score : new SearchResultsWrapper(r.getData().getResults()).getIDScore(0)) {
            ids.add(score.getLongID());
        }
        return ids;
    }

    private void prepare(int dimension) {
        R<Boolean> has = check(client().hasCollection(HasCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .build()));
        // An existing collection is used as it stands, and its dimension is not compared with the
        // model's.
        if (Boolean.TRUE.equals(has.getData())) {
            return;
        }
        check(client().createCollection(CreateCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .addFieldType(FieldType.newBuilder().withName(FIELD_ID).withDataType(DataType.Int64)
                        .withPrimaryKey(true).withAutoID(false).build())
                .addFieldType(FieldType.newBuilder().withName(FIELD_REPO_ID).withDataType(DataType.Int64).build())
                .addFieldType(FieldType.newBuilder().withName(FIELD_VECTOR).withDataType(DataType.FloatVector)
                        .withDimension(dimension).build())
                .build()));
        check(client().createIndex(CreateIndexParam.newBuilder()
                .withCollectionName(collectionName)
                .withFieldName(FIELD_VECTOR)
                .withIndexType(IndexType.FLAT)
                .withMetricType(MetricType.IP)
                .build()));
        // A collection must be loaded before it can be searched.
        check(client().loadCollection(LoadCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .build()));
    }

    private static MilvusServiceClient client() {
        return MilvusClientFactory.getClient();
    }

    /**
     * 调用失败时抛出 SDK 的错误信息
     */
    private static <T> R<T> check(R<T> r) {
        // Any status other than success raises, carrying the SDK's message.
        if (r.getStatus() != R.Status.Success.getCode()) {
            throw new KDBizException(r.getMessage());
        }
        return r;
    }
}
