/*
 * Serves the Milvus gRPC calls from one in-memory map of collections: start binds the generated
 * service to the loopback port named by the milvus.port setting, and each synchronized handler
 * reads or changes that map and answers with a single message.
 */
package host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.ConnectRequest;
import io.milvus.grpc.ConnectResponse;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DescribeIndexRequest;
import io.milvus.grpc.DescribeIndexResponse;
import io.milvus.grpc.DropCollectionRequest;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.FloatArray;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.IDs;
import io.milvus.grpc.IndexDescription;
import io.milvus.grpc.IndexState;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.PlaceholderType;
import io.milvus.grpc.PlaceholderValue;
import io.milvus.grpc.ScalarField;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.Status;
import io.milvus.grpc.VectorField;

/**
 * Stand-in for a Milvus server, which cannot be had here: a gRPC server on loopback, built on the SDK's own generated
 * service, holding collections in memory (the schema as created; rows by int64 primary key: other scalar fields and
 * float vectors). It answers only the calls the SDK 2.3.9 client makes for the core's calls: connect (the client's
 * constructor), has/create collection, create index (then describe index, polled until the index is finished), load
 * collection (then show collections, polled until 100% loaded), describe collection (before each insert), insert,
 * delete by "pk in [..]", drop collection, and search. A search is exact: it scores every row of the loaded
 * collection that passes the expression (none, or "field in [..]" on an int64 field) against each query vector, by
 * inner product (metric IP, best first) or squared Euclidean distance (metric L2, nearest first; the metric defaults
 * to the index's), ties in insertion order, and returns per query at most topk hits after the offset, with their ids,
 * scores and the output fields asked for. The status's error_code is deprecated in the protocol, but the SDK still
 * reads it. gRPC's default threads are daemon threads: they do not keep the JVM alive.
 */
@SuppressWarnings("deprecation")
public final class MilvusServer extends MilvusServiceGrpc.MilvusServiceImplBase {
    private static final Pattern IN_EXPR = Pattern.compile("\\s*(\\w+)\\s+in\\s+\\[([^\\]]*)]\\s*");
    private static boolean started;

    private final Map<String, Collection> collections = new HashMap<>();

    /** One collection: its schema, its vector index, whether it is loaded, and its rows by primary key. */
    private static final class Collection {
        final CollectionSchema schema;
        IndexDescription index;
        boolean loaded;
        /**
         * A row inserted again with a primary key already present replaces the stored row and
         * keeps its first place in the order, unlike Milvus, which keeps rows with duplicate
         * primary keys on insert.
         */
        final Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();

        Collection(CollectionSchema schema) {
            this.schema = schema;
        }
    }

    /** Starts the server once in this JVM; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        int port = Integer.parseInt(Host.setting("milvus.port"));
        try {
            NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                    .addService(new MilvusServer())
                    .build()
                    .start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        started = true;
    }

    private static Status ok() {
        return Status.newBuilder().setErrorCode(ErrorCode.Success).build();
    }

    private static Status error(ErrorCode code, String reason) {
        return Status.newBuilder().setErrorCode(code).setCode(code.getNumber()).setReason(reason).build();
    }

    private static <T> void reply(StreamObserver<T> observer, T value) {
        observer.onNext(value);
        observer.onCompleted();
    }

    private static Status notFound(String name) {
        return error(ErrorCode.CollectionNotExists, "collection not found[collection=" + name + "]");
    }

    @Override
    public void connect(ConnectRequest request, StreamObserver<ConnectResponse> observer) {
        reply(observer, ConnectResponse.newBuilder().setStatus(ok()).build());
    }

    @Override
    public synchronized void hasCollection(HasCollectionRequest request, StreamObserver<BoolResponse> observer) {
        reply(observer, BoolResponse.newBuilder().setStatus(ok())
                .setValue(collections.containsKey(request.getCollectionName())).build());
    }

    @Override
    public synchronized void createCollection(CreateCollectionRequest request, StreamObserver<Status> observer) {
        String name = request.getCollectionName();
        if (collections.containsKey(name)) {
            reply(observer, error(ErrorCode.IllegalCollectionName, "collection already exists: " + name));
            return;
        }
        CollectionSchema schema;
        try {
            schema = CollectionSchema.parseFrom(request.getSchema());
        } catch (InvalidProtocolBufferException e) {
            reply(observer, error(ErrorCode.IllegalArgument, "invalid schema: " + e.getMessage()));
            return;
        }
        collections.put(name, new Collection(schema));
        reply(observer, ok());
    }

    @Override
    public synchronized void describeCollection(DescribeCollectionRequest request, StreamObserver<DescribeCollectionResponse> observer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(observer, DescribeCollectionResponse.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        reply(observer, DescribeCollectionResponse.newBuilder().setStatus(ok())
                .setCollectionName(request.getCollectionName())
                .setSchema(collection.schema)
                .build());
    }

    @Override
    public synchronized void dropCollection(DropCollectionRequest request, StreamObserver<Status> observer) {
        reply(observer, collections.remove(request.getCollectionName()) == null ? notFound(request.getCollectionName()) : ok());
    }

    @Override
    public synchronized void createIndex(CreateIndexRequest request, StreamObserver<Status> observer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(observer, notFound(request.getCollectionName()));
            return;
        }
        // Building is instant here: the index is finished at once, over all rows.
        collection.index = IndexDescription.newBuilder()
                .setFieldName(request.getFieldName())
                .setState(IndexState.Finished)
                .addAllParams(request.getExtraParamsList())
                .build();
        reply(observer, ok());
    }

    @Override
    public synchronized void describeIndex(DescribeIndexRequest request, StreamObserver<DescribeIndexResponse> observer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(observer, DescribeIndexResponse.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        if (collection.index == null) {
            reply(observer, DescribeIndexResponse.newBuilder()
                    .setStatus(error(ErrorCode.IndexNotExist, "index not found[collection=" + request.getCollectionName() + "]")).build());
            return;
        }
        long rows = collection.rows.size();
        reply(observer, DescribeIndexResponse.newBuilder().setStatus(ok())
                .addIndexDescriptions(collection.index.toBuilder().setIndexedRows(rows).setTotalRows(rows)).build());
    }

    @Override
    public synchronized void loadCollection(LoadCollectionRequest request, StreamObserver<Status> observer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(observer, notFound(request.getCollectionName()));
            return;
        }
        if (collection.index == null) {
            reply(observer, error(ErrorCode.IndexNotExist, "index not found[collection=" + request.getCollectionName() + "]"));
            return;
        }
        // Loading takes effect at once, so showCollections reports 100 percent on the first poll,
        // unlike Milvus, which loads a collection in the background while the client polls its
        // progress.
        collection.loaded = true;
        reply(observer, ok());
    }

    @Override
    public synchronized void showCollections(ShowCollectionsRequest request, StreamObserver<ShowCollectionsResponse> observer) {
        ShowCollectionsResponse.Builder response = ShowCollectionsResponse.newBuilder().setStatus(ok());
        for (String name : request.getCollectionNamesList()) {
            Collection collection = collections.get(name);
            if (collection == null) {
                reply(observer, ShowCollectionsResponse.newBuilder().setStatus(notFound(name)).build());
                return;
            }
            response.addCollectionNames(name).addInMemoryPercentages(collection.loaded ? 100 : 0);
        }
        reply(observer, response.build());
    }

    @Override
    public synchronized void insert(InsertRequest request, StreamObserver<MutationResult> observer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(observer, MutationResult.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        String pk = primaryKey(collection.schema);
        int count = request.getNumRows();
        List<Map<String, Object>> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            rows.add(new LinkedHashMap<>());
        }
        for (FieldData field : request.getFieldsDataList()) {
            for (int i = 0; i < count; i++) {
                Object value;
                if (field.getType() == DataType.Int64) {
                    value = field.getScalars().getLongData().getData(i);
                } else if (field.getType() == DataType.FloatVector) {
                    int dim = (int) field.getVectors().getDim();
                    // Each row's vector is cut from the flat list by the request's own dim, with
                    // no check against the schema's dim, unlike Milvus, which refuses a vector of
                    // the wrong dimension.
                    value = new ArrayList<>(field.getVectors().getFloatVector().getDataList().subList(i * dim, (i + 1) * dim));
                } else {
                    reply(observer, MutationResult.newBuilder()
                            .setStatus(error(ErrorCode.IllegalArgument, "unsupported data type: " + field.getType())).build());
                    return;
                }
                rows.get(i).put(field.getFieldName(), value);
            }
        }
        LongArray.Builder ids = LongArray.newBuilder();
        for (Map<String, Object> row : rows) {
            Long id = (Long) row.get(pk);
            collection.rows.put(id, row);
            ids.addData(id);
        }
        reply(observer, MutationResult.newBuilder().setStatus(ok())
                .setIDs(IDs.newBuilder().setIntId(ids))
                .setInsertCnt(count)
                .build());
    }

    @Override
    public synchronized void delete(DeleteRequest request, StreamObserver<MutationResult> observer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(observer, MutationResult.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        Matcher matcher = IN_EXPR.matcher(request.getExpr());
        if (!matcher.matches() || !matcher.group(1).equals(primaryKey(collection.schema))) {
            reply(observer, MutationResult.newBuilder()
                    .setStatus(error(ErrorCode.IllegalArgument, "unsupported expression: " + request.getExpr())).build());
            return;
        }
        int count = 0;
        // Only a comma-separated list of literal keys after "pk in" is read here, unlike Milvus,
        // which also deletes by other boolean expressions.
        for (String value : matcher.group(2).split(",")) {
            if (!value.trim().isEmpty() && collection.rows.remove(Long.parseLong(value.trim())) != null) {
                count++;
            }
        }
        reply(observer, MutationResult.newBuilder().setStatus(ok()).setDeleteCnt(count).build());
    }

    @Override
    public synchronized void search(SearchRequest request, StreamObserver<SearchResults> observer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(observer, SearchResults.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        if (!collection.loaded) {
            reply(observer, searchError(ErrorCode.UnexpectedError, "collection not loaded[collection=" + request.getCollectionName() + "]"));
            return;
        }
        Map<String, String> params = pairs(request.getSearchParamsList());
        String metric = pairs(collection.index.getParamsList()).get("metric_type");
        if (params.containsKey("metric_type")) {
            if (metric != null && !metric.equals(params.get("metric_type"))) {
                reply(observer, searchError(ErrorCode.IllegalMetricType, "metric type not match: expected=" + metric
                        + ", actual=" + params.get("metric_type")));
                return;
            }
            metric = params.get("metric_type");
        }
        if (!"IP".equals(metric) && !"L2".equals(metric)) {
            reply(observer, searchError(ErrorCode.IllegalMetricType, "unsupported metric type: " + metric));
            return;
        }
        FieldSchema annsField = field(collection.schema, params.get("anns_field"));
        if (annsField == null || annsField.getDataType() != DataType.FloatVector) {
            reply(observer, searchError(ErrorCode.IllegalArgument, "not a float vector field: " + params.get("anns_field")));
            return;
        }
        int topK = Integer.parseInt(params.get("topk"));
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        List<Map<String, Object>> rows = new ArrayList<>(collection.rows.values());
        // Filtering here accepts only "field in [..]" on an Int64 field, unlike Milvus, which
        // evaluates general boolean expressions over scalar fields.
        if (!request.getDsl().trim().isEmpty()) {
            Matcher matcher = IN_EXPR.matcher(request.getDsl());
            FieldSchema filtered = matcher.matches() ? field(collection.schema, matcher.group(1)) : null;
            if (filtered == null || filtered.getDataType() != DataType.Int64) {
                reply(observer, searchError(ErrorCode.IllegalArgument, "unsupported expression: " + request.getDsl()));
                return;
            }
            Set<Long> values = new HashSet<>();
            for (String value : matcher.group(2).split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(Long.parseLong(value.trim()));
                }
            }
            rows.removeIf(row -> !values.contains(row.get(filtered.getName())));
        }
        List<ByteString> queries;
        try {
            PlaceholderValue placeholder = PlaceholderGroup.parseFrom(request.getPlaceholderGroup()).getPlaceholders(0);
            if (placeholder.getType() != PlaceholderType.FloatVector) {
                reply(observer, searchError(ErrorCode.IllegalArgument, "unsupported vector type: " + placeholder.getType()));
                return;
            }
            queries = placeholder.getValuesList();
        } catch (InvalidProtocolBufferException e) {
            reply(observer, searchError(ErrorCode.IllegalArgument, "invalid placeholder group: " + e.getMessage()));
            return;
        }
        int dim = dimension(annsField);
        boolean ip = "IP".equals(metric);
        SearchResultData.Builder results = SearchResultData.newBuilder().setNumQueries(queries.size()).setTopK(topK);
        LongArray.Builder ids = LongArray.newBuilder();
        List<Map<String, Object>> hits = new ArrayList<>();
        for (ByteString bytes : queries) {
            if (bytes.size() != dim * Float.BYTES) {
                reply(observer, searchError(ErrorCode.IllegalDimension, "the dimension of the query vector is "
                        + bytes.size() / Float.BYTES + ", of the field " + dim));
                return;
            }
            FloatBuffer query = bytes.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            Map<Map<String, Object>, Float> scores = new IdentityHashMap<>();
            for (Map<String, Object> row : rows) {
                @SuppressWarnings("unchecked")
                List<Float> vector = (List<Float>) row.get(annsField.getName());
                float score = 0;
                for (int i = 0; i < dim; i++) {
                    float q = query.get(i);
                    float v = vector.get(i);
                    score += ip ? q * v : (q - v) * (q - v);
                }
                scores.put(row, score);
            }
            List<Map<String, Object>> ranked = new ArrayList<>(rows);
            // A stable sort: equal scores keep the rows' insertion order.
            ranked.sort((a, b) -> ip ? Float.compare(scores.get(b), scores.get(a)) : Float.compare(scores.get(a), scores.get(b)));
            List<Map<String, Object>> top = ranked.subList(Math.min(offset, ranked.size()), Math.min(offset + topK, ranked.size()));
            for (Map<String, Object> row : top) {
                ids.addData((Long) row.get(primaryKey(collection.schema)));
                results.addScores(scores.get(row));
                hits.add(row);
            }
            results.addTopks(top.size());
        }
        results.setIds(IDs.newBuilder().setIntId(ids));
        for (String name : request.getOutputFieldsList()) {
            FieldSchema output = field(collection.schema, name);
            if (output == null) {
                reply(observer, searchError(ErrorCode.IllegalArgument, "field " + name + " not exist"));
                return;
            }
            results.addOutputFields(name).addFieldsData(fieldData(output, hits));
        }
        reply(observer, SearchResults.newBuilder().setStatus(ok())
                .setCollectionName(request.getCollectionName())
                .setResults(results)
                .build());
    }

    private static SearchResults searchError(ErrorCode code, String reason) {
        return SearchResults.newBuilder().setStatus(error(code, reason)).build();
    }

    private static Map<String, String> pairs(List<KeyValuePair> pairs) {
        Map<String, String> map = new HashMap<>();
        for (KeyValuePair pair : pairs) {
            map.put(pair.getKey(), pair.getValue());
        }
        return map;
    }

    /** The schema's field of that name, or null. */
    private static FieldSchema field(CollectionSchema schema, String name) {
        for (FieldSchema field : schema.getFieldsList()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    private static int dimension(FieldSchema field) {
        return Integer.parseInt(pairs(field.getTypeParamsList()).get("dim"));
    }

    /** One output field's values over the hits, in the order of the hits. */
    private static FieldData fieldData(FieldSchema field, List<Map<String, Object>> hits) {
        FieldData.Builder data = FieldData.newBuilder().setType(field.getDataType()).setFieldName(field.getName())
                .setFieldId(field.getFieldID());
        if (field.getDataType() == DataType.FloatVector) {
            FloatArray.Builder values = FloatArray.newBuilder();
            for (Map<String, Object> hit : hits) {
                @SuppressWarnings("unchecked")
                List<Float> vector = (List<Float>) hit.get(field.getName());
                values.addAllData(vector);
            }
            return data.setVectors(VectorField.newBuilder().setDim(dimension(field)).setFloatVector(values)).build();
        }
        LongArray.Builder values = LongArray.newBuilder();
        for (Map<String, Object> hit : hits) {
            values.addData((Long) hit.get(field.getName()));
        }
        return data.setScalars(ScalarField.newBuilder().setLongData(values)).build();
    }

    private static String primaryKey(CollectionSchema schema) {
        for (FieldSchema field : schema.getFieldsList()) {
            if (field.getIsPrimaryKey()) {
                return field.getName();
            }
        }
        throw new IllegalStateException("no primary key in " + schema.getName());
    }
}
