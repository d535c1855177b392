/*
 * Compacts JSON text and turns fastjson trees into XML strings. jsonToXmlStr, writeNode and
 * writeItems recurse into one another: objects become nested elements, arrays become repeated
 * elements whose name and optional wrapper come from xmlConfig under the array's property name,
 * and scalars become escaped text.
 */
package kd.ai.gai.core.agent.tool.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * JSON 文本的压缩，以及 JSON 到 XML 的转换
 */
public class FastJsonUtil {

    /**
     * xmlConfig 中数组节点的配置：数组元素的节点名
     */
    private static final String XML_NODE_NAME = "_$XML_NODE_NAME$_";

    /**
     * xmlConfig 中数组节点的配置：是否用属性名的节点包住全部元素
     */
    private static final String XML_WRAPPED = "_$XML_WRAPPED$_";

    private FastJsonUtil() {
    }

    /**
     * 去掉 JSON 文本中字符串以外的空白与换行
     */
    public static String removeWhitespaceAndNewlines(String json) {
        if (json == null) {
            return null;
        }
        StringBuilder compact = new StringBuilder(json.length());
        // Two flags track whether the scan is inside a string literal and whether the previous
        // character there was a backslash, so quotes and spaces inside strings are kept.
        boolean inString = false;
        boolean escaped = false;
        for (char c : json.toCharArray()) {
            if (escaped) {
                escaped = false;
            } else if (inString) {
                // Inside a string, a backslash marks the next character as escaped and an
                // unescaped quote closes the string; in "a\" b" the quote after the backslash goes
                // through the escaped branch, so the string stays open and the space is kept.
                escaped = c == '\\';
                inString = c != '"';
            } else if (Character.isWhitespace(c)) {
                continue;
            } else {
                // Outside strings only a quote opens a string, and whitespace has already been
                // skipped, so { "k" : 1 } becomes {"k":1}.
                inString = c == '"';
            }
            compact.append(c);
        }
        return compact.toString();
    }

    /**
     * 把 JSON 写成 XML 追加到 out。root 为真时 name 的节点由调用方写出，只写其内容；
     * 数组按 xmlConfig 中属性名的配置写出元素的节点名，wrapped 时外面再包一层属性名的节点
     */
    public static void jsonToXmlStr(String name, JSON data, StringBuffer out, Boolean root, JSONObject xmlConfig) {
        // When root is not TRUE, which includes null, data becomes an element named name;
        // otherwise only its children are written, and any JSON subtype other than object or array
        // writes nothing.
        if (!Boolean.TRUE.equals(root)) {
            writeNode(name, data, out, xmlConfig);
        } else if (data instanceof JSONObject) {
            for (Map.Entry<String, Object> entry : ((JSONObject) data).entrySet()) {
                writeNode(entry.getKey(), entry.getValue(), out, xmlConfig);
            }
        } else if (data instanceof JSONArray) {
            writeItems(name, (JSONArray) data, out, xmlConfig);
        }
    }

    private static void writeNode(String name, Object value, StringBuffer out, JSONObject xmlConfig) {
        if (value instanceof JSONArray) {
            // An array gets no element of its own unless its property's config sets the wrapped
            // flag; {tags:[1,2]} with no config gives <tags>1</tags><tags>2</tags>, while wrapped
            // with node name tag gives <tags><tag>1</tag><tag>2</tag></tags>.
            JSONObject config = xmlConfig == null ? null : xmlConfig.getJSONObject(name);
            if (config != null && config.getBooleanValue(XML_WRAPPED)) {
                out.append('<').append(name).append('>');
                writeItems(name, (JSONArray) value, out, xmlConfig);
                out.append("</").append(name).append('>');
            } else {
                writeItems(name, (JSONArray) value, out, xmlConfig);
            }
            return;
        }
        out.append('<').append(name).append('>');
        if (value instanceof JSONObject) {
            // A nested object recurses with root TRUE, so the opening tag written above is not
            // written twice.
            jsonToXmlStr(name, (JSON) value, out, Boolean.TRUE, xmlConfig);
        } else if (value != null) {
            // Only &, < and > are escaped, with & first so the entities added next are not escaped
            // again; a null value gives an empty element.
            out.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        out.append("</").append(name).append('>');
    }

    private static void writeItems(String name, JSONArray items, StringBuffer out, JSONObject xmlConfig) {
        JSONObject config = xmlConfig == null ? null : xmlConfig.getJSONObject(name);
        // The element name falls back to the property name when there is no config or its
        // node-name entry is empty.
        String nodeName = config == null || StringUtils.isEmpty(config.getString(XML_NODE_NAME)) ? name : config.getString(XML_NODE_NAME);
        for (Object item : items) {
            // item is used only when both the configured name and the property name are empty, for
            // example for a root array passed with an empty name.
            writeNode(StringUtils.isEmpty(nodeName) ? "item" : nodeName, item, out, xmlConfig);
        }
    }
}
