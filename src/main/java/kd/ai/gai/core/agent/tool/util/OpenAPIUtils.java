/*
 * Turns an OpenAPI 3 JSON document into the model classes and then into call descriptions for each
 * operation. parserSwaggerConfig builds an OpenAPI with ordered paths. parseOperationParam walks
 * that model, merges each path's shared parameters into each of its operations, and keys the
 * results by operationId. requestBody takes one OperationParam and components.schemas and returns
 * the first content type and a schema without $ref, with resolve recursing through arrays, objects
 * and references.
 */
package kd.ai.gai.core.agent.tool.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Components;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Operation;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Path;

/**
 * OpenAPI 3 文档的解析
 */
public class OpenAPIUtils {

    private OpenAPIUtils() {
    }

    /**
     * 把 OpenAPI 3 的 JSON 文档转为模型：路径保持文档顺序，只取 get/post/put/delete 接口
     */
    public static OpenAPI parserSwaggerConfig(JSONObject swagger) {
        OpenAPI openAPI = new OpenAPI();
        // The version string is kept as given, possibly null, and is not checked.
        openAPI.setOpenapi(swagger.getString("openapi"));
        List<String> servers = new ArrayList<>();
        JSONArray serverArray = swagger.getJSONArray("servers");
        // A missing servers array gives an empty list instead of null; each entry is read as an
        // object and only its url is kept.
        for (int i = 0; serverArray != null && i < serverArray.size(); i++) {
            servers.add(serverArray.getJSONObject(i).getString("url"));
        }
        openAPI.setServers(servers);
        Map<String, Path> paths = new LinkedHashMap<>();
        JSONObject pathItems = swagger.getJSONObject("paths");
        if (pathItems != null) {
            for (String location : pathItems.keySet()) {
                JSONObject pathItem = pathItems.getJSONObject(location);
                // A path whose value is null is skipped and does not appear in the map.
                if (pathItem == null) {
                    continue;
                }
                Path path = new Path();
                path.setParameters(pathItem.getJSONArray("parameters"));
                for (HttpMethod method : HttpMethod.values()) {
                    // Method keys are looked up in lower case, so GET reads the get key; keys such
                    // as patch or head are never read.
                    JSONObject item = pathItem.getJSONObject(method.name().toLowerCase(Locale.ROOT));
                    if (item != null) {
                        Operation operation = new Operation();
                        operation.setOperationId(item.getString("operationId"));
                        operation.setSummary(item.getString("summary"));
                        operation.setParameters(item.getJSONArray("parameters"));
                        operation.setRequestBody(item.getJSONObject("requestBody"));
                        path.operation(method, operation);
                    }
                }
                // A path is kept even when it has none of the four methods; parseOperationParam
                // then adds nothing for it.
                paths.put(location, path);
            }
        }
        openAPI.setPaths(paths);
        Components components = new Components();
        JSONObject componentItems = swagger.getJSONObject("components");
        // Schemas stay null when the document has no components or no schemas; requestBody and
        // resolve accept a null map.
        components.setSchemas(componentItems == null ? null : componentItems.getJSONObject("schemas"));
        openAPI.setComponents(components);
        return openAPI;
    }

    /**
     * 各接口调用所需的信息，按 operationId（文档顺序）。接口的参数在前，路径共用的参数
     * （名称与位置未被接口覆盖的）复制一份附在其后
     */
    public static Map<String, OperationParam> parseOperationParam(OpenAPI openAPI) {
        Map<String, OperationParam> params = new LinkedHashMap<>();
        // getPaths must not be null, which holds for models built by parserSwaggerConfig.
        for (Map.Entry<String, Path> entry : openAPI.getPaths().entrySet()) {
            Path path = entry.getValue();
            for (HttpMethod method : HttpMethod.values()) {
                Operation operation = path.operation(method);
                if (operation == null) {
                    continue;
                }
                // A new array for each operation, so appending shared parameters leaves the
                // Operation's own array unchanged; the entries added from it are the same objects,
                // not copies.
                JSONArray parameters = new JSONArray();
                if (operation.getParameters() != null) {
                    parameters.addAll(operation.getParameters());
                }
                for (int i = 0; path.getParameters() != null && i < path.getParameters().size(); i++) {
                    // declares compares name and in, so an operation parameter with the same pair
                    // overrides the shared one; an operation's query id hides a path's query id
                    // but not its header id.
                    JSONObject shared = path.getParameters().getJSONObject(i);
                    if (!declares(operation.getParameters(), shared)) {
                        // The shared parameter is cloned through a JSON round trip with ordered
                        // fields, so each operation gets its own copy with the key order kept.
                        parameters.add(JSON.parseObject(shared.toJSONString(), Feature.OrderedField));
                    }
                }
                // Keyed by operationId: a later operation with the same id replaces the earlier
                // entry but keeps its original position, and operations without an id all share
                // the null key.
                params.put(operation.getOperationId(), new OperationParam(operation.getOperationId(),
                        method.name().toLowerCase(Locale.ROOT), entry.getKey(), parameters, operation.getRequestBody()));
            }
        }
        return params;
    }

    /**
     * 接口的请求体：{contentType: 文档中的第一个内容类型, name: 其 schema 所引用的名称, schema: 其 JSON schema
     * （$ref 按 components.schemas 逐层展开）}；
     * 没有请求体时为 null
     */
    public static JSONObject requestBody(OperationParam operation, JSONObject schemas) {
        // A missing requestBody, a missing content object and an empty content object all give
        // null, so callers must handle an operation without a body.
        JSONObject content = operation.getRequestBody() == null ? null : operation.getRequestBody().getJSONObject("content");
        if (content == null || content.isEmpty()) {
            return null;
        }
        // Only the first key in the content object's iteration order is used; if application/json
        // comes before application/xml, the JSON one is chosen.
        String contentType = content.keySet().iterator().next();
        Object raw = content.getJSONObject(contentType) == null ? null : content.getJSONObject(contentType).get("schema");
        // The name comes only from a top-level $ref: #/components/schemas/Pet gives Pet, while an
        // inline schema gives a null name.
        String ref = raw instanceof JSONObject ? ((JSONObject) raw).getString("$ref") : null;
        // A fresh set for each call records the schema names on the current resolution chain.
        Object schema = resolve(raw, schemas, new HashSet<>());
        // The result keeps insertion order; a schema that is missing or resolves to something
        // other than an object becomes an empty object.
        return new JSONObject(true).fluentPut("contentType", contentType)
                .fluentPut("name", ref == null ? null : ref.substring(ref.lastIndexOf('/') + 1))
                .fluentPut("schema", schema instanceof JSONObject ? schema : new JSONObject(true));
    }

    /**
     * schema 的副本，其中的 $ref（#/components/schemas/名称）换为所引用的定义；引用自身的（path 中已有的）为一个对象
     */
    private static Object resolve(Object node, JSONObject schemas, Set<String> path) {
        // Arrays and objects are rebuilt instead of changed in place, so the document's schemas
        // stay as they were.
        if (node instanceof JSONArray) {
            JSONArray items = new JSONArray();
            ((JSONArray) node).forEach(item -> items.add(resolve(item, schemas, path)));
            return items;
        }
        // Strings, numbers, booleans and null are returned unchanged.
        if (!(node instanceof JSONObject)) {
            return node;
        }
        String ref = ((JSONObject) node).getString("$ref");
        // Any keys next to $ref are dropped, because the referenced definition replaces the whole
        // node.
        if (ref != null) {
            // Only the text after the last slash is used, so a ref ending in /Pet looks up Pet in
            // schemas.
            String name = ref.substring(ref.lastIndexOf('/') + 1);
            JSONObject target = schemas == null ? null : schemas.getJSONObject(name);
            // An unknown name, or a name already on the current chain (such as a Node property
            // that refers to Node), becomes a plain {type: object} placeholder, which ends the
            // recursion.
            if (target == null || !path.add(name)) {
                return new JSONObject(true).fluentPut("type", "object");
            }
            Object resolved = resolve(target, schemas, path);
            // The name is removed once its subtree is done, so a schema used twice side by side,
            // such as two properties both of type Pet, is expanded both times; only nesting of a
            // schema inside itself is cut.
            path.remove(name);
            return resolved;
        }
        // An object without a reference is copied key by key, resolving each value in turn.
        JSONObject copy = new JSONObject(true);
        ((JSONObject) node).forEach((key, value) -> copy.put(key, resolve(value, schemas, path)));
        return copy;
    }

    /**
     * True when the list holds a parameter with the same name and in as the given one; a null list
     * declares nothing.
     */
    private static boolean declares(JSONArray parameters, JSONObject parameter) {
        for (int i = 0; parameters != null && i < parameters.size(); i++) {
            JSONObject declared = parameters.getJSONObject(i);
            // The given parameter's name and in must not be null, or equals throws
            // NullPointerException.
            if (parameter.getString("name").equals(declared.getString("name"))
                    && parameter.getString("in").equals(declared.getString("in"))) {
                return true;
            }
        }
        return false;
    }
}
