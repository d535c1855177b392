/*
 * Builds and sends one HTTP request for a tool operation described by an OpenAPI document kept in
 * the tool's config JSON, and returns the status and the parsed response as a BaseResult.
 * callOpenAPITool drives the flow. It looks up the operation and places each argument by its
 * declared location through location. It then layers headers from the config and then from the
 * caller, and adds credentials through auth, which may first fetch a token through token. Finally
 * it builds the body with write and entity. Tool and token responses both pass through parse, so
 * JSON comes back as objects and other text comes back unchanged. Each request opens and closes
 * its own HttpClient, and REQUEST_CONFIG's timeouts apply to both kinds of request.
 */
package kd.ai.gai.core.service.agent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.util.FastJsonUtil;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.trace.entity.BaseResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * OpenAPI 工具的调用：按工具配置（config_tag）中的文档、鉴权方式、公共请求头与公共请求体参数发出 HTTP 请求
 */
public class OpenAPIService {

    /**
     * 未能发出请求或未得到响应时的错误码
     */
    private static final String FAIL = "-1";

    /**
     * Shared by the tool request and the token request: 10 seconds to connect and 60 seconds of
     * socket inactivity. A timeout raises an IOException, which callOpenAPITool reports with the
     * FAIL code.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(10000).setSocketTimeout(60000).build();

    private OpenAPIService() {
    }

    /**
     * 调用工具的一个接口，服务地址为文档 servers 的第一个。toolParams：operationId、parameters[{name, value}]
     * （按文档中参数的 in 放入路径、查询串、请求头或 cookie，值为空的不传）、headers[{key, value}]、
     * requestBody{contentType, body}（multipart 的 body 为含分隔线的整个请求体；body 为 JSON 对象时，其各值按内容类型写成请求体）。
     * 返回的错误码：2xx 为 "0"，其余为 HTTP 状态码；数据为响应体（JSON 时解析）
     */
    public static BaseResult callOpenAPITool(String configTag, JSONObject toolParams) {
        try {
            JSONObject config = JSONObject.parseObject(configTag);
            // OrderedField keeps the document's key order, so operations, parameters and schema
            // properties are read in their written order. A config without swaggerSchema ends in
            // the early return below.
            JSONObject swagger = config == null ? null : JSONObject.parseObject(config.getString("swaggerSchema"), Feature.OrderedField);
            if (swagger == null) {
                return new BaseResult(FAIL, "工具未配置OpenAPI文档。", null);
            }
            OpenAPI openAPI = OpenAPIUtils.parserSwaggerConfig(swagger);
            String operationId = toolParams.getString("operationId");
            // Operations are keyed by operationId; an unknown or absent id returns FAIL before any
            // network call.
            OperationParam operation = OpenAPIUtils.parseOperationParam(openAPI).get(operationId);
            if (operation == null) {
                return new BaseResult(FAIL, String.format("接口%s不存在。", operationId), null);
            }
            // Only the first declared server is used. A null entry becomes empty and is rejected
            // by the scheme check, as is a relative server such as /api.
            String server = openAPI.getServers().isEmpty() ? "" : StringUtils.defaultString(openAPI.getServers().get(0));
            if (!StringUtils.startsWithIgnoreCase(server, "http://") && !StringUtils.startsWithIgnoreCase(server, "https://")) {
                return new BaseResult(FAIL, String.format("接口的服务地址不是完整的http地址：%s", server), null);
            }
            // The method comes from the operation and is upper-cased with Locale.ROOT, so the
            // default locale cannot alter letters such as i.
            RequestBuilder request = RequestBuilder.create(operation.getMethod().toUpperCase(Locale.ROOT)).setConfig(REQUEST_CONFIG);
            String path = operation.getPath();
            List<NameValuePair> query = new ArrayList<>();
            List<String> cookies = new ArrayList<>();
            JSONArray parameters = toolParams.getJSONArray("parameters");
            // Arguments with a null or empty value are skipped entirely, so a path placeholder
            // whose value is skipped stays literally in the path.
            for (int i = 0; parameters != null && i < parameters.size(); i++) {
                String name = parameters.getJSONObject(i).getString("name");
                String value = parameters.getJSONObject(i).getString("value");
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                String in = location(operation.getParameters(), name);
                if ("path".equals(in)) {
                    // URLEncoder does form encoding, which turns spaces into +. Swapping + for %20
                    // gives a valid path segment, e.g. "a b/c" becomes a%20b%2Fc. A literal + in
                    // the value was already encoded as %2B, so the swap does not touch it.
                    path = path.replace("{" + name + "}", encode(value).replace("+", "%20"));
                } else if ("header".equals(in)) {
                    request.setHeader(name, value);
                } else if ("cookie".equals(in)) {
                    // Cookie values are joined without encoding into a single Cookie header.
                    cookies.add(name + "=" + value);
                } else {
                    // Anything not declared as path, header or cookie goes to the query string,
                    // including undeclared names and a declared parameter with no in.
                    query.add(new BasicNameValuePair(name, value));
                }
            }
            if (!cookies.isEmpty()) {
                request.setHeader("Cookie", String.join("; ", cookies));
            }
            // Order matters because setHeader replaces an existing header of the same name. Config
            // headers override parameter headers, caller headers override both, and auth's key or
            // Authorization header is set last.
            setHeaders(request, config.getJSONArray("headerList"));
            setHeaders(request, toolParams.getJSONArray("headers"));
            auth(config, request, query);
            JSONObject requestBody = toolParams.getJSONObject("requestBody");
            if (requestBody != null) {
                String contentType = requestBody.getString("contentType");
                Object body = requestBody.get("body");
                // A JSON-object body is first serialized by write, using the operation's request
                // body from the component schemas. Any other body is taken as text, with null
                // becoming empty. entity then merges in the config's common body parameters.
                request.setEntity(entity(contentType, body instanceof JSONObject ? write(contentType, (JSONObject) body,
                        OpenAPIUtils.requestBody(operation, openAPI.getComponents().getSchemas()))
                        : StringUtils.defaultString(requestBody.getString("body")), config.getJSONArray("bodyParamList")));
            }
            request.setUri(new URIBuilder(StringUtils.removeEnd(server, "/") + path).addParameters(query).build());
            try (CloseableHttpClient client = HttpClients.createDefault();
                 CloseableHttpResponse response = client.execute(request.build())) {
                int status = response.getStatusLine().getStatusCode();
                // The body is read as UTF-8 whatever charset the response declares, and a response
                // without an entity gives an empty string.
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                // Any 2xx status, e.g. 201 or 204, maps to BaseResult.SUCCESS, and any other
                // status is reported as its number. The reason phrase is the message in both
                // cases.
                return new BaseResult(status / 100 == 2 ? BaseResult.SUCCESS : String.valueOf(status),
                        response.getStatusLine().getReasonPhrase(), parse(body));
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            // Connection failures, timeouts, token failures raised by auth, malformed URIs and
            // invalid config JSON all become a FAIL result carrying the exception message.
            return new BaseResult(FAIL, e.getMessage(), null);
        }
    }

    /**
     * 文档中参数的位置（in），未声明的参数视为查询参数
     */
    private static String location(JSONArray declared, String name) {
        // Matches the exact name against the operation's declared parameters, and the first match
        // wins.
        for (int i = 0; declared != null && i < declared.size(); i++) {
            if (StringUtils.equals(declared.getJSONObject(i).getString("name"), name)) {
                return declared.getJSONObject(i).getString("in");
            }
        }
        return "query";
    }

    /**
     * Each {key, value} entry replaces any header of the same name already on the request, so
     * later lists and later entries win.
     */
    private static void setHeaders(RequestBuilder request, JSONArray headers) {
        for (int i = 0; headers != null && i < headers.size(); i++) {
            request.setHeader(headers.getJSONObject(i).getString("key"), headers.getJSONObject(i).getString("value"));
        }
    }

    /**
     * 按鉴权方式加上凭证：服务密钥放在请求头或查询串；OAuth（客户端凭证）与访问令牌方式先向令牌地址取令牌，以 Bearer 请求头传递
     */
    private static void auth(JSONObject config, RequestBuilder request, List<NameValuePair> query) throws IOException {
        // A missing or unrecognized authtype adds no credentials.
        String authType = config.getString("authtype");
        if (AuthType.SERVICE.getType().equals(authType)) {
            JSONObject service = config.getJSONObject("serviceConfig");
            // A service key without a parameter name adds nothing. A location other than query
            // (compared case-insensitively), including none, puts the key into a header.
            if (StringUtils.isEmpty(service.getString("paramName"))) {
                return;
            }
            if ("query".equalsIgnoreCase(service.getString("location"))) {
                query.add(new BasicNameValuePair(service.getString("paramName"), service.getString("paramValue")));
            } else {
                request.setHeader(service.getString("paramName"), service.getString("paramValue"));
            }
        } else if (AuthType.OAUTH.getType().equals(authType)) {
            JSONObject oauth = config.getJSONObject("oauthConfig");
            List<NameValuePair> form = new ArrayList<>();
            // Client-credentials grant sent as a URL-encoded UTF-8 form; scope is included only
            // when it is non-empty.
            form.add(new BasicNameValuePair("grant_type", "client_credentials"));
            form.add(new BasicNameValuePair("client_id", oauth.getString("client_id")));
            form.add(new BasicNameValuePair("client_secret", oauth.getString("client_secret")));
            if (StringUtils.isNotEmpty(oauth.getString("scope"))) {
                form.add(new BasicNameValuePair("scope", oauth.getString("scope")));
            }
            request.setHeader("Authorization", "Bearer " + token(oauth.getString("token_url"), new UrlEncodedFormEntity(form, StandardCharsets.UTF_8)));
        } else if (AuthType.COSMIC_ACCESS_TOKEN.getType().equals(authType)) {
            JSONObject account = config.getJSONObject("cosmicAccessTokenConfig");
            // An ordered object, so the four fields are serialized in the listed order.
            JSONObject body = new JSONObject(true);
            for (String key : new String[]{"client_id", "client_secret", "username", "accountId"}) {
                body.put(key, account.getString(key));
            }
            request.setHeader("Authorization", "Bearer " + token(account.getString("token_url"), new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON)));
        }
    }

    /**
     * 向令牌地址 POST 取令牌：响应的 access_token，或其 data 中的 access_token
     */
    private static String token(String url, HttpEntity entity) throws IOException {
        // A fresh token is fetched on every call and nothing is cached, so each OAuth or
        // access-token tool call makes two HTTP requests.
        HttpPost post = new HttpPost(url);
        post.setConfig(REQUEST_CONFIG);
        post.setEntity(entity);
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            Object json = parse(body);
            String token = null;
            if (json instanceof JSONObject) {
                JSONObject data = ((JSONObject) json).getJSONObject("data");
                // A top-level access_token takes priority, and an empty one falls back to
                // data.access_token, e.g. {"data":{"access_token":"t"}} yields t. A non-JSON or
                // array body leaves the token null.
                token = StringUtils.defaultIfEmpty(((JSONObject) json).getString("access_token"), data == null ? null : data.getString("access_token"));
            }
            // A non-2xx status or a missing token raises an IOException carrying the raw body,
            // which callOpenAPITool turns into a FAIL result.
            if (response.getStatusLine().getStatusCode() / 100 != 2 || StringUtils.isEmpty(token)) {
                throw new IOException(String.format("获取访问令牌失败：%s", body));
            }
            return token;
        }
    }

    /**
     * 各值按内容类型写成的请求体：JSON 对象、表单、multipart，或 XML（根节点为接口请求体 schema 的 xml.name，
     * 没有时为所引用的 schema 的名称）
     */
    private static String write(String contentType, JSONObject values, JSONObject body) throws IOException {
        // For XML the values become children of one root element. body is the operation's request
        // body description; the root is named by its schema.xml.name, else by its name, else
        // "root".
        if (ToolConstant.ContentType.APPLICATION_XML.getType().equals(contentType)) {
            JSONObject xml = body == null ? null : body.getJSONObject("schema").getJSONObject("xml");
            String root = xml != null && StringUtils.isNotEmpty(xml.getString("name")) ? xml.getString("name")
                    : StringUtils.defaultIfEmpty(body == null ? null : body.getString("name"), "root");
            // The declaration and the opening tag are written here, jsonToXmlStr appends the
            // converted values, and the closing tag is added after them.
            StringBuffer text = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><").append(root).append('>');
            FastJsonUtil.jsonToXmlStr(root, values, text, Boolean.TRUE, null);
            return text.append("</").append(root).append('>').toString();
        }
        List<NameValuePair> pairs = new ArrayList<>();
        // Nested objects and arrays become their toString text, and null becomes an empty string.
        values.forEach((name, value) -> pairs.add(new BasicNameValuePair(name, value == null ? "" : value.toString())));
        if (ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType().equals(contentType)) {
            // Form encoding, e.g. {a:"x y", b:null} becomes a=x+y&b=.
            return URLEncodedUtils.format(pairs, StandardCharsets.UTF_8);
        }
        if (ToolConstant.ContentType.MULTIPART_FORM_DATA.getType().equals(contentType)) {
            MultipartEntityBuilder parts = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
            pairs.forEach(pair -> parts.addTextBody(pair.getName(), pair.getValue(), ContentType.create("text/plain", StandardCharsets.UTF_8)));
            // The multipart entity is rendered to text with a generated boundary. Only the text is
            // kept, so entity later reads the boundary back from its first line.
            return EntityUtils.toString(parts.build(), StandardCharsets.UTF_8);
        }
        // Any other content type, including JSON and null, sends the object as JSON text.
        return values.toJSONString();
    }

    /**
     * 请求体：公共请求体参数并入 JSON 对象（已有的键不覆盖）、表单、multipart（分隔线取自请求体首行），
     * 或作为 XML 根节点末尾的子节点
     */
    private static HttpEntity entity(String contentType, String body, JSONArray bodyParams) throws UnsupportedEncodingException {
        ContentType type = ContentType.create(contentType, StandardCharsets.UTF_8);
        // A multipart body is recognized only if it starts with --. Its boundary is the first line
        // without the leading -- and any trailing --, e.g. a first line of --abc gives abc.
        boolean multipart = ToolConstant.ContentType.MULTIPART_FORM_DATA.getType().equals(contentType) && body.startsWith("--");
        String boundary = multipart ? StringUtils.removeEnd(StringUtils.substringBefore(body, "\r\n").substring(2), "--") : null;
        boolean hasParams = bodyParams != null && !bodyParams.isEmpty();
        JSONObject xmlParams = new JSONObject(true);
        // The JSON body is parsed only when there are common parameters to merge. A JSON array or
        // non-JSON text is not a JSONObject, so it gets no parameters and is sent unchanged.
        Object json = hasParams && ToolConstant.ContentType.APPLICATION_JSON.getType().equals(contentType) ? parse(body) : null;
        StringBuilder parts = new StringBuilder();
        for (int i = 0; hasParams && i < bodyParams.size(); i++) {
            String name = bodyParams.getJSONObject(i).getString("paramName");
            String value = StringUtils.defaultString(bodyParams.getJSONObject(i).getString("paramValue"));
            // putIfAbsent lets values already in the caller's body win over the common parameters.
            if (json instanceof JSONObject) {
                ((JSONObject) json).putIfAbsent(name, value);
            } else if (ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType().equals(contentType)) {
                // An & is written before each pair except the first pair on an empty body. For
                // example, body a=1 with parameter b=2 gives a=1&b=2, and an empty body gives b=2.
                parts.append(body.isEmpty() && parts.length() == 0 ? "" : "&").append(encode(name)).append('=').append(encode(value));
            } else if (ToolConstant.ContentType.APPLICATION_XML.getType().equals(contentType)) {
                // XML parameters are collected here and inserted all at once after the loop.
                xmlParams.put(name, value);
            } else if (multipart) {
                // Each extra text part reuses the body's boundary; the parts are spliced in before
                // the closing delimiter below.
                parts.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name)
                        .append("\"\r\n\r\n").append(value).append("\r\n");
            }
        }
        // This default covers form parameters and bodies that need no change; the JSON, XML and
        // multipart branches replace it.
        String text = body + parts;
        if (json instanceof JSONObject) {
            text = ((JSONObject) json).toJSONString();
        } else if (!xmlParams.isEmpty()) {
            StringBuffer nodes = new StringBuffer();
            FastJsonUtil.jsonToXmlStr(null, xmlParams, nodes, Boolean.TRUE, null);
            int end = body.lastIndexOf("</");
            // The nodes go before the last closing tag, which puts them inside the root element. A
            // body without any "</" gets them appended at the end.
            text = end < 0 ? body + nodes : body.substring(0, end) + nodes + body.substring(end);
        } else if (multipart) {
            String end = "--" + boundary + "--";
            // Parts go in front of the closing --boundary-- delimiter. If the body has no closing
            // delimiter, the result is the whole body, then the parts, then a new delimiter. This
            // branch runs even with no common parameters, so a recognized multipart body always
            // gets its boundary in the Content-Type.
            text = StringUtils.substringBeforeLast(body, end) + parts + end + StringUtils.substringAfterLast(body, end);
            type = type.withParameters(new BasicNameValuePair("boundary", boundary));
        }
        return new StringEntity(text, type);
    }

    /**
     * Form-style UTF-8 encoding, so a space becomes +.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * JSON 文本解析为对象或数组，否则原样返回
     */
    private static Object parse(String text) {
        try {
            // Only objects and arrays count as JSON. A bare value such as 42 is returned as the
            // original text, and an empty body stays an empty string.
            Object json = JSON.parse(text, Feature.OrderedField);
            return json instanceof JSON ? json : text;
        } catch (JSONException e) {
            return text;
        }
    }
}
