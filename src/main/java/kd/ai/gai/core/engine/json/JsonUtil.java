/*
 * Converts flows and other objects to and from JSON with fastjson, and wraps a flow's JSON as
 * UTF-8 Base64 text. Every parse goes through a private ParserConfig that maps Action to
 * ActionDeserializer. Any Action-typed value inside the parsed object is therefore rebuilt as the
 * subclass chosen by its type field. fromBase64String decodes the text and then calls fromJson, so
 * it behaves the same way. Serialization uses fastjson's default settings plus one feature.
 */
package kd.ai.gai.core.engine.json;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * 流程等对象的 JSON、Base64 转换（fastjson）。
 * 动作节点按 JSON 中的节点类型 type 还原为对应子类（JavaPluginAction、LLMAction、MessageAction）。
 */
public class JsonUtil {

    // 仅本工具使用的解析配置，动作节点使用按类型区分子类的反序列化器
    private static final ParserConfig PARSER_CONFIG = new ParserConfig();

    static {
        // Registered in the static block, so the mapping exists before any fromJson call. Only
        // PARSER_CONFIG gets this mapping here, not fastjson's global config.
        PARSER_CONFIG.putDeserializer(Action.class, new ActionDeserializer());
    }

    private JsonUtil() {
    }

    /**
     * 转为 JSON 字符串。不输出循环引用标记（$ref），前端可直接使用。
     */
    public static String toJson(Object obj) {
        // With detection off, an object that is shared is written out in full at each place it
        // appears. The object graph must have no cycles, because a cycle would be written again
        // and again until the stack overflows.
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        // The cast to Type selects the parseObject overload that accepts a ParserConfig, which is
        // what lets the Action deserializer apply.
        return JSON.parseObject(json, (Type) clazz, PARSER_CONFIG);
    }

    /**
     * 流程转为 JSON 后再做 Base64 编码（UTF-8）
     */
    public static String toBase64String(Flow flow) {
        return Base64.getEncoder().encodeToString(toJson(flow).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 由 toBase64String 的结果还原流程，空字符串返回 null
     */
    public static Flow fromBase64String(String base64) {
        // Null, empty or whitespace-only input returns null instead of throwing.
        if (base64 == null || base64.trim().isEmpty()) {
            return null;
        }
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped text still decodes. Bad padding still throws IllegalArgumentException.
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        return fromJson(new String(bytes, StandardCharsets.UTF_8), Flow.class);
    }

    /**
     * 动作节点反序列化：按 type 取节点类型，再转为对应的动作类
     */
    private static class ActionDeserializer implements ObjectDeserializer {

        /**
         * Parses the next value generically and returns null for anything that is not an object,
         * such as JSON null or an array. It then copies the type field onto a throwaway Node, so
         * Node's own mapping yields the ProcessNodeType. Finally it converts the whole object to
         * the class that Action.getActionClass returns for that type.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            Object value = parser.parse(fieldName);
            if (!(value instanceof JSONObject)) {
                return null;
            }
            JSONObject json = (JSONObject) value;
            Node node = new Node();
            node.setType(json.getString("type"));
            ProcessNodeType nodeType = node.getNodeType();
            return (T) json.toJavaObject(Action.getActionClass(nodeType));
        }

        @Override
        public int getFastMatchToken() {
            // LBRACE tells the parser that an Action value starts with an opening brace.
            return JSONToken.LBRACE;
        }
    }
}
