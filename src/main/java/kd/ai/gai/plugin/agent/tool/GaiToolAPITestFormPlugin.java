/*
 * Backs a page for trying out one operation from an OpenAPI-style description and returning the
 * outcome to the page that opened it. afterBindData takes the operation, tool config, components
 * and headers from the show parameters and stores them in the page cache. It fills a parameter
 * grid and, for each request-body content type, builds a sample body from the schemas: JSON or XML
 * text, or a list of form fields. Changing the content-type selector shows the matching editor or
 * field grid and loads that cached sample. The test toolbar item gathers the grid values, body and
 * headers, calls OpenAPIService, shows the result and caches operationId and errCode, which OK,
 * Cancel and closing hand back to the parent.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.ToolPageCache;
import kd.ai.gai.core.agent.tool.util.FastJsonUtil;
import kd.ai.gai.core.service.agent.OpenAPIService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

public class GaiToolAPITestFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(GaiToolAPITestFormPlugin.class);
    /**
     * Page-scoped store keyed by the view's page id; every value shared between events (show
     * parameters, generated samples, the body flag, the last result) goes through it rather than
     * through fields.
     */
    private ToolPageCache cache;
    public static final String BTN_CANCEL = "btncancel";
    public static final String BTN_OK = "btnok";
    public static final String BTN_TEST = "bartest";

    /**
     * Entity names also serve as prefixes for their field keys, built as "%s_key", "%s_value" and
     * "%s_type", for example entryentity_key.
     */
    private static final String PARAMETERS_ENTITY = "entryentity";  //参数实体
    private static final String URLENCODED_ENTITY = "urlentryentity"; //参数实体
    /**
     * These four keys hold the raw show-parameter strings; callApi and every schema lookup read
     * them back from the cache.
     */
    public static final String API_CONFIG_CACHE = "_api_config_test_cache";
    public static final String API_CONFIG_PARAM_CACHE = "_api_config_param_test_cache";
    public static final String API_CONFIG_COMPONENTS_CACHE = "_api_config_components_test_cache";
    public static final String API_CONFIG_HEADERS_CACHE = "_api_config_headers_test_cache";

    public static final String CONTROL_RESULT_CODE_EDIT = "codeeditap";  //编辑器结果
    public static final String CONTROL_REQUEST_BODY = "request_body";   //请求体
    public static final String CONTROL_REQUEST_BODY_CONTENT = "requestbody_content";  //请求体容器
    public static final String CONTROL_REQUEST_BODY_TITLE = "requestbody_title";  //请求体Title
    public static final String CONTROL_REQUEST_BODY_TYPE = "content_type_ap";//Content-Type(若请求体存在)
    public static final String CONTROL_REQUEST_BODY_URL_ENCODED = "requestbody_urlencoded";  //请求体URLEncoded容器

    /**
     * Holds a small JSON object with operationId and errCode from the last callApi run; it stays
     * unset until a test has run.
     */
    public static final String API_TEST_CACHE = "_api_test_cache_pre";   //API调用后的结果缓存

    public static final String CONTROL_CONTENT_TYPE_SELECTOR = "content_type_selector";
    /**
     * Written as "1" or "0" by afterBindData; callApi adds a request body only when it reads "1".
     */
    public static final String IS_HAS_REQUEST_BODY_CACHE = "_is_request_body_cache_";

    /**
     * The content-type string is appended to this prefix, giving one entry per type; the value is
     * JSON text, XML text, or a JSON array of name/dataType objects for form-style types.
     */
    public static final String API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE = "_api_content_type_pre_";

    public ToolPageCache getCache() {
        return cache;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Guard so the cache is built only once per plugin instance.
        if (cache == null) {
            cache = new ToolPageCache(getView().getPageId());
        }
    }

    @Override
    public void destory() {
        super.destory();
        if (cache != null) {
            // Persists pending cache writes when the plugin is destroyed.
            cache.saveChanges();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        if (cache != null) {
            // Frees the page's cache entries when the page itself is released.
            cache.release();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK and Cancel buttons go through click, while the test item sits on the toolbar and
        // arrives through itemClick.
        this.addClickListeners(BTN_OK, BTN_CANCEL, BTN_TEST);
        this.addItemClickListeners("toolbarap");

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the test item has a case; other toolbar items fall through and do nothing here.
        switch (key) {
            case BTN_TEST:
                callApi();
                break;

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        // Only the content-type selector drives layout changes; edits to grid cells are ignored
        // here.
        if (StringUtils.equalsIgnoreCase(name, CONTROL_CONTENT_TYPE_SELECTOR)) {
            handlerContentTypeSelectorChange(e);
        }
    }


    private void handlerContentTypeSelectorChange(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read; its new value is the content-type string chosen in
        // the selector.
        if (changeData[0] != null) {
            String contentType = (String) changeData[0].getNewValue();
            // URL-encoded and multipart bodies both use the key/value field grid instead of the
            // text editor.
            if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType()) || StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.MULTIPART_FORM_DATA.getType())) {
                getView().setVisible(Boolean.TRUE, CONTROL_REQUEST_BODY_URL_ENCODED, CONTROL_REQUEST_BODY_TITLE);
                getView().setVisible(Boolean.FALSE, CONTROL_REQUEST_BODY_CONTENT);

                // Field list cached by handlerBodyURLEncodedParam for this exact type; it is null
                // if that type had no schema, and addParameters then just refreshes an empty grid.
                JSONArray params = getCache().getAsArray(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE, contentType));
                //deleteEntry
                getModel().deleteEntryData(URLENCODED_ENTITY);
                // The grid was emptied just before this call, so switching between the two form
                // types does not pile up rows from the other type.
                addParameters(params, URLENCODED_ENTITY);
            } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())) {
                getView().setVisible(Boolean.FALSE, CONTROL_REQUEST_BODY_URL_ENCODED);
                getView().setVisible(Boolean.TRUE, CONTROL_REQUEST_BODY_CONTENT, CONTROL_REQUEST_BODY_TITLE);
                // Sample produced by handlerApplicationJSON; null when no JSON schema was present,
                // in which case the editor gets null text.
                String jsonStr = getCache().get(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE, ToolConstant.ContentType.APPLICATION_JSON.getType()));
                CodeEdit body = this.getControl(CONTROL_REQUEST_BODY);
                body.setText(jsonStr);
            } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())) {
                getView().setVisible(Boolean.FALSE, CONTROL_REQUEST_BODY_URL_ENCODED);
                getView().setVisible(Boolean.TRUE, CONTROL_REQUEST_BODY_CONTENT, CONTROL_REQUEST_BODY_TITLE);
                // Sample produced by handlerApplicationXML, including the XML declaration and
                // optional root element.
                String xmlStr = getCache().get(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE, ToolConstant.ContentType.APPLICATION_XML.getType()));
                CodeEdit body = this.getControl(CONTROL_REQUEST_BODY);
                body.setText(xmlStr);
            }


        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The operation and headers arrive as JSON strings; config is passed on unparsed to
        // OpenAPIService.
        String operationParam = formShowParameter.getCustomParam("operation");
        String config = formShowParameter.getCustomParam("config");
        logger.info("API Test Config:{}", config);
        String components = formShowParameter.getCustomParam("components");
        String headersJson = formShowParameter.getCustomParam("headers");

        // Cached because callApi runs in a later event and schema resolution re-reads the
        // components string on each lookup.
        getCache().put(API_CONFIG_CACHE, config);
        getCache().put(API_CONFIG_PARAM_CACHE, operationParam);
        getCache().put(API_CONFIG_COMPONENTS_CACHE, components);
        getCache().put(API_CONFIG_HEADERS_CACHE, headersJson);

        // Starts from an empty parameter grid with every body panel hidden; a body panel appears
        // only once a content type is chosen.
        getModel().deleteEntryData(PARAMETERS_ENTITY);
        getView().setVisible(Boolean.FALSE, CONTROL_REQUEST_BODY_CONTENT, CONTROL_REQUEST_BODY_URL_ENCODED, CONTROL_REQUEST_BODY_TITLE);

        // Without an operation nothing further is set up and the body flag is never written.
        if (!StringUtils.isEmpty(operationParam)) {
            JSONObject operation = JSONObject.parseObject(operationParam);
            JSONArray parameters = operation.getJSONArray("parameters");
            // Each entry of "parameters" becomes one grid row with only its name and a blank
            // value; location and schema are not read.
            addQueryParameters(parameters, PARAMETERS_ENTITY);

            //处理RequestBody
            JSONObject requestBody = operation.getJSONObject("requestBody");

            try {
                // A requestBody counts as present only when it has a "content" key; in that case
                // the selector is shown but no panel is chosen yet.
                if (requestBody != null && requestBody.containsKey("content")) {
                    getCache().put(IS_HAS_REQUEST_BODY_CACHE, "1");
                    getView().setVisible(Boolean.TRUE, CONTROL_REQUEST_BODY_TYPE);
                    JSONObject content = requestBody.getJSONObject("content");
                    if (content != null && !content.isEmpty()) {
                        // Every content key becomes a selector option, including types below with
                        // no sample generator, which then show an empty editor or grid.
                        List<String> contentTypes = new ArrayList<>(content.keySet());
                        setContentTypeSelectValues(contentTypes);
                        for (String contentType : contentTypes) {
                            JSONObject mediaType = content.getJSONObject(contentType);
                            // Non-object entries under content are skipped, so they get no cached
                            // sample.
                            if (mediaType == null) {
                                continue;
                            }

                            if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())) {
                                handlerApplicationJSON(mediaType);
                            } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType())) {
                                // Form-encoded and multipart types both turn into the same field
                                // list, but each is cached under its own type key.
                                handlerBodyURLEncodedParam(contentType, mediaType);
                            } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.MULTIPART_FORM_DATA.getType())) {
                                handlerBodyURLEncodedParam(contentType, mediaType);
                            } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())) {
                                handlerApplicationXML(mediaType);
                            }

                        }
                    }
                } else {
                    getCache().put(IS_HAS_REQUEST_BODY_CACHE, "0");
                    getView().setVisible(Boolean.FALSE, CONTROL_REQUEST_BODY_URL_ENCODED, CONTROL_REQUEST_BODY_CONTENT, CONTROL_REQUEST_BODY_TITLE, CONTROL_REQUEST_BODY_TYPE);
                }

            } catch (Exception ex) {
                logger.error("解析requestBody发生错误，错误信息：{}", ex.getMessage());
            }
        }
    }

    /**
     * Replaces the selector's options with one item per content type, using the raw type string as
     * both caption and value.
     */
    private void setContentTypeSelectValues(List<String> contentTypes) {
        ComboEdit select = this.getControl(CONTROL_CONTENT_TYPE_SELECTOR);

        List<ComboItem> items = new ArrayList<>(contentTypes.size());
        for (int i = 0; i < contentTypes.size(); i++) {
            String contentType = contentTypes.get(i);
            ComboItem ci = new ComboItem();
            ci.setCaption(new LocaleString(contentType));
            ci.setValue(contentType);
            items.add(ci);
        }

        select.setComboItems(items);
    }

    /**
     * Appends one row per {name, dataType} entry, seeding the value with 0 for "Integer" or "Long"
     * and "" otherwise, and records the type for buildMultipartFormBodyData. For
     * [{"name":"id","dataType":"Integer"},{"name":"tag","dataType":"String"}] the rows are (id, 0,
     * Integer) and (tag, "", String).
     */
    private void addParameters(JSONArray parameters, String entityName) {
        DynamicObjectCollection billEntityCollection = getModel().getEntryEntity(entityName);
        // Fetched again only to obtain the row type needed to create new DynamicObjects.
        DynamicObjectType dynamicObjectType = getModel().getEntryEntity(entityName).getDynamicObjectType();

        if (parameters != null && !parameters.isEmpty()) {
            for (int i = 0; i < parameters.size(); i++) {
                JSONObject parameter = parameters.getJSONObject(i);
                String name = parameter.getString("name");
                String dataType = parameter.getString("dataType");

                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set(String.format("%s_key", entityName), name);

                if (StringUtils.equalsIgnoreCase(dataType, "Integer") || StringUtils.equalsIgnoreCase(dataType, "Long")) {
                    dynamicObject.set(String.format("%s_value", entityName), 0);
                } else {
                    dynamicObject.set(String.format("%s_value", entityName), "");
                }
                dynamicObject.set(String.format("%s_type", entityName), dataType);

                billEntityCollection.add(dynamicObject);
            }
        }

        // Rows added straight to the collection must be pushed into the entry cache and the view
        // refreshed, otherwise the grid does not show them.
        getModel().updateEntryCache(billEntityCollection);
        getView().updateView(entityName);
    }

    /**
     * Same row-building as addParameters, but every value starts blank and no type column is
     * written.
     */
    private void addQueryParameters(JSONArray parameters, String entityName) {
        DynamicObjectCollection billEntityCollection = getModel().getEntryEntity(entityName);
        DynamicObjectType dynamicObjectType = getModel().getEntryEntity(entityName).getDynamicObjectType();

        if (parameters != null && !parameters.isEmpty()) {
            for (int i = 0; i < parameters.size(); i++) {
                JSONObject parameter = parameters.getJSONObject(i);
                String name = parameter.getString("name");
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set(String.format("%s_key", entityName), name);
                dynamicObject.set(String.format("%s_value", entityName), "");
                billEntityCollection.add(dynamicObject);
            }
        }

        getModel().updateEntryCache(billEntityCollection);
        getView().updateView(entityName);
    }

    /**
     * Builds a JSON-style sample of the body schema and flattens its top-level properties into
     * name/dataType pairs for the field grid. With properties id:integer and tags:array of string,
     * the sample {"id":0,"tags":[""]} becomes
     * [{"name":"id","dataType":"Integer"},{"name":"tags","dataType":"JSONArray"}].
     */
    private void handlerBodyURLEncodedParam(String contentType, JSONObject mediaType) {
        JSONObject schema = mediaType.getJSONObject("schema");
        if (schema != null) {
            //有可能是引用schema
            String $ref = schema.getString("$ref");
            if (!StringUtils.isEmpty($ref)) {
                // For "#/components/schemas/Pet" this yields "Pet".
                String schemaName = parseSchemaName("#/components/schemas/", $ref);

                // The JSON type is passed so no XML node details are collected; a missing
                // component or unknown name gives null, and handlerProps then returns an empty
                // array.
                JSON data = getSchemaJSON(schemaName, ToolConstant.ContentType.APPLICATION_JSON.getType());
                JSONArray params = handlerProps(data);

                getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE, contentType), params.toJSONString());
            } else {
                JSON data = getSchemaJSON(schema, ToolConstant.ContentType.APPLICATION_JSON.getType());
                JSONArray params = handlerProps(data);

                getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE, contentType), params.toJSONString());
            }
        }
    }

    /**
     * Turns a sample into the field list: an object contributes its own keys, while an array
     * contributes the keys of its first element only; null or an empty array gives an empty list.
     */
    private JSONArray handlerProps(JSON json) {
        JSONArray params = new JSONArray();
        if (json != null) {
            if (json instanceof JSONObject) {
                JSONObject item = (JSONObject) json;
                handlerParameters(params, item);
            } else if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                if (array != null && !array.isEmpty()) {
                    JSONObject item = array.getJSONObject(0);

                    handlerParameters(params, item);
                }
            }
        }

        return params;
    }

    /**
     * Each key becomes {"name", "dataType"}, where dataType is the simple class name of the sample
     * value. A null value gets no dataType key, so addParameters later treats it as a string.
     */
    private void handlerParameters(JSONArray params, JSONObject item) {
        for (String propName : item.keySet()) {
            JSONObject data = new JSONObject();
            Object value = item.get(propName);

            data.put("name", propName);
            if (value != null) {
                // "java.lang.Integer" becomes "Integer" and "com.alibaba.fastjson.JSONArray"
                // becomes "JSONArray". Because integer and number samples are both stored as 0,
                // either one reports "Integer".
                String typeName = value.getClass().getName();
                int lastDot = typeName.lastIndexOf(".");
                String type = typeName.substring(lastDot + 1);
                data.put("dataType", type);
            }

            params.add(data);
        }
    }

    /**
     * Produces XML sample text: the XML declaration, an optional root element named by the
     * schema's xml.name, and a body that FastJsonUtil.jsonToXmlStr writes from the sample together
     * with the node names gathered for array properties.
     */
    private void handlerApplicationXML(JSONObject mediaType) {
        JSONObject schema = mediaType.getJSONObject("schema");
        if (schema != null) {
            //有可能是引用schema
            String $ref = schema.getString("$ref");
            if (!StringUtils.isEmpty($ref)) {
                String schemaName = parseSchemaName("#/components/schemas/", $ref);
                // Filled during the schema walk by handlerItems, one entry per array property
                // holding its item node name and wrapped flag.
                JSONObject xmlConfig = new JSONObject();
                JSON data = getSchemaJSON(schemaName, ToolConstant.ContentType.APPLICATION_XML.getType(), xmlConfig);

                // Root element name comes from the referenced component's xml.name; when it is
                // empty or null no root wrapper is written.
                String xmlName = parseRefXMLNode($ref);
                //构建XML
                StringBuffer sb = new StringBuffer();
                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                if (!StringUtils.isEmpty(xmlName)) {
                    sb.append(String.format("<%s>", xmlName));
                }

                FastJsonUtil.jsonToXmlStr(schemaName, data, sb, Boolean.TRUE, xmlConfig);

                if (!StringUtils.isEmpty(xmlName)) {
                    sb.append(String.format("</%s>", xmlName));
                }

                getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE, ToolConstant.ContentType.APPLICATION_XML.getType()), sb.toString());
            } else {
                // For an inline schema its own xml.name is both the root element and the key under
                // which an array-typed root records its node settings.
                String xmlName = getSchemaXMLName(schema);

                JSONObject xmlConfig = new JSONObject();
                JSON data = getSchemaJSON(xmlName, schema, ToolConstant.ContentType.APPLICATION_XML.getType(), xmlConfig);

                //构建XML
                StringBuffer sb = new StringBuffer();
                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                if (!StringUtils.isEmpty(xmlName)) {
                    sb.append(String.format("<%s>", xmlName));
                }

                FastJsonUtil.jsonToXmlStr(xmlName, data, sb, Boolean.TRUE, xmlConfig);

                if (!StringUtils.isEmpty(xmlName)) {
                    sb.append(String.format("</%s>", xmlName));
                }

                getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE, ToolConstant.ContentType.APPLICATION_XML.getType()), sb.toString());
            }
        }
    }

    /**
     * Prefers the schema's example object unchanged; otherwise it generates a sample from the
     * referenced or inline schema. Output is pretty-printed with null fields kept, so it is
     * readable and editable in the code editor.
     */
    private void handlerApplicationJSON(JSONObject mediaType) {
        JSONObject schema = mediaType.getJSONObject("schema");
        if (schema != null) {
            //判断是否存在example，若存在example，则直接使用example
            JSONObject example = schema.getJSONObject("example");
            if (example != null) {
                String jsonStr = JSONObject.toJSONString(example, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNullListAsEmpty);
                getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE, ToolConstant.ContentType.APPLICATION_JSON.getType()), jsonStr);
            } else {
                //有可能是引用schema
                String $ref = schema.getString("$ref");
                if (!StringUtils.isEmpty($ref)) {
                    String schemaName = parseSchemaName("#/components/schemas/", $ref);

                    JSON data = getSchemaJSON(schemaName, ToolConstant.ContentType.APPLICATION_JSON.getType());
                    String jsonStr = JSONObject.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNullListAsEmpty);
                    getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE, ToolConstant.ContentType.APPLICATION_JSON.getType()), jsonStr);

                } else {
                    JSON data = getSchemaJSON(schema, ToolConstant.ContentType.APPLICATION_JSON.getType());
                    String jsonStr = JSONObject.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNullListAsEmpty);
                    getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE, ToolConstant.ContentType.APPLICATION_JSON.getType()), jsonStr);
                }
            }
        }
    }

    /**
     * Maps each name under components.schemas to its schema object; empty or missing input yields
     * an empty map. It is re-parsed from the cached string on every call.
     */
    private Map<String, JSONObject> parseSchema(String componentsJson) {
        Map<String, JSONObject> schemaMap = new HashMap<>();
        if (StringUtils.isEmpty(componentsJson)) {
            return new HashMap<>();
        }

        JSONObject components = JSONObject.parseObject(componentsJson);
        if (components == null || components.isEmpty()) {
            return new HashMap<>();
        }

        JSONObject schemas = components.getJSONObject("schemas");
        if (schemas != null && !schemas.isEmpty()) {
            for (String schemaName : schemas.keySet()) {
                schemaMap.put(schemaName, schemas.getJSONObject(schemaName));
            }
        }

        return schemaMap;
    }


    /***
     *
     * get schema main method
     *
     * **/
    private JSON getSchemaJSON(String schemaName, String type) {
        // Name-based lookup for callers that do not need the XML node settings; a throwaway config
        // object is passed.
        return getSchemaJSON(schemaName, type, new JSONObject());
    }

    private JSON getSchemaJSON(JSONObject schema, String type) {
        // Inline-schema variant with no property name, so an array root records no XML settings.
        return getSchemaJSON(null, schema, type, new JSONObject());
    }

    /**
     * Resolves a component by name and builds its sample: objects through handlerProperties and
     * arrays through handlerItems, keyed by the schema name. It returns null for missing
     * components, unknown names or any other schema type.
     */
    private JSON getSchemaJSON(String schemaName, String type, JSONObject xmlConfig) {
        JSON json = null;

        String components = getCache().get(API_CONFIG_COMPONENTS_CACHE);

        Map<String, JSONObject> schemaMap = parseSchema(components);

        if (schemaMap == null || schemaMap.isEmpty()) {
            return null;
        }

        JSONObject schema = schemaMap.get(schemaName);
        if (schema == null) {
            return null;
        }

        String schemaType = schema.getString("type");
        if (StringUtils.equalsIgnoreCase(schemaType, "object")) {
            JSONObject props = schema.getJSONObject("properties");
            json = handlerProperties(props, type, xmlConfig);
        } else if (StringUtils.equalsIgnoreCase(schemaType, "array")) {
            json = handlerItems(schemaName, schema, type, xmlConfig);
        }

        return json;
    }


    /**
     * Same object/array dispatch as the name-based overload, but on a schema already in hand;
     * propName only labels array XML settings.
     */
    private JSON getSchemaJSON(String propName, JSONObject schema, String type, JSONObject xmlConfig) {
        JSON json = null;

        String schemaType = schema.getString("type");
        if (StringUtils.equalsIgnoreCase(schemaType, "object")) {
            JSONObject props = schema.getJSONObject("properties");

            json = handlerProperties(props, type, xmlConfig);
        } else if (StringUtils.equalsIgnoreCase(schemaType, "array")) {
            json = handlerItems(propName, schema, type, xmlConfig);
        }

        return json;
    }


    /**
     * 处理array详细数据类型，需要考虑xml的wrapped的情况
     **/
    private JSONArray handlerItems(String propName, JSONObject schema, String contentType, JSONObject xmlConfig) {
        String xmlNodeName = "";
        boolean wrapped = Boolean.FALSE;

        if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())) {
            if (schema.containsKey("xml")) {
                JSONObject xml = schema.getJSONObject("xml");
                if (xml != null) {
                    if (xml.containsKey("wrapped")) {
                        wrapped = xml.getBoolean("wrapped");
                    }

                    // With wrapped set, the item's own xml.name wins; without it, the name comes
                    // from the item's $ref component. When xml is present but not wrapped, the
                    // node name stays empty.
                    if (wrapped) {
                        JSONObject itemsObj = schema.getJSONObject("items");
                        //优先使用内置的xml节点属性
                        if (itemsObj.containsKey("xml")) {
                            JSONObject xmlObj = itemsObj.getJSONObject("xml");
                            if (xmlObj != null && xmlObj.containsKey("name")) {
                                xmlNodeName = xmlObj.getString("name");
                            }
                        } else {
                            //若没有xml，则从$ref中取值
                            if (itemsObj.containsKey("$ref")) {
                                String $ref = itemsObj.getString("$ref");
                                xmlNodeName = parseRefXMLNode($ref);
                            }
                        }


                    }
                }
            } else {
                // 不存在，则查看items.$ref
                JSONObject items = schema.getJSONObject("items");
                if (items != null && items.containsKey("$ref")) {
                    String $ref = items.getString("$ref");
                    xmlNodeName = parseRefXMLNode($ref);
                }
            }

            // Entries are keyed by the bare property name, so a later array with the same name at
            // another depth replaces the earlier entry.
            if (!StringUtils.isEmpty(propName)) {
                JSONObject config = new JSONObject();
                config.put("_$XML_NODE_NAME$_", xmlNodeName);
                config.put("_$XML_WRAPPED$_", wrapped);

                xmlConfig.put(propName, config);
            }
        }

        return parseItems(propName, schema, contentType, xmlConfig);
    }

    /**
     * Returns a one-element array sampling the item type: a resolved $ref component, an object
     * from its properties, a nested array, 0 for integer and number, false for boolean, and "" for
     * string. Other item types give an empty array.
     */
    private JSONArray parseItems(String propName, JSONObject schema, String contentType, JSONObject xmlConfig) {
        JSONObject items = schema.getJSONObject("items");
        JSONArray data = new JSONArray();

        if (items.containsKey("$ref")) {
            //若array dataType有特殊引用，需要特殊处理
            String ref = items.getString("$ref");
            String schemaName = parseSchemaName("#/components/schemas/", ref);
            // The referenced component is resolved by name, so its own nested arrays add to the
            // same xmlConfig.
            JSON json = getSchemaJSON(schemaName, contentType, xmlConfig);
            data.add(json);
        } else {
            String itemType = items.getString("type");
            if (StringUtils.equalsIgnoreCase(itemType, "object")) {
                JSONObject itemProps = items.getJSONObject("properties");
                JSONObject item = handlerProperties(itemProps, contentType, xmlConfig);

                data.add(item);
            } else if ("array".equalsIgnoreCase(itemType)) {
                // Nested arrays reuse the outer property name, so their XML settings go under the
                // same key.
                JSONArray array = handlerItems(propName, items, contentType, xmlConfig);

                data.add(array);
            } else if ("integer".equalsIgnoreCase(itemType)) {
                data.add(0);
            } else if ("number".equalsIgnoreCase(itemType)) {
                data.add(0);
            } else if ("boolean".equalsIgnoreCase(itemType)) {
                data.add(Boolean.FALSE);
            } else if ("string".equalsIgnoreCase(itemType)) {
                data.add("");
            }
        }

        return data;
    }


    /**
     * Builds a sample object with a default for each property: "" for string, 0 for integer and
     * number, false for boolean, and recursion for object, array and $ref. Properties with neither
     * a known type nor $ref are left out. For example, name:string, age:integer and owner:$ref
     * User give {"name":"","age":0,"owner":{...User sample}}.
     */
    private JSONObject handlerProperties(JSONObject props, String contentType, JSONObject xmlConfig) {
        JSONObject data = new JSONObject();
        if (props != null && !props.isEmpty()) {
            for (String propName : props.keySet()) {
                JSONObject prop = props.getJSONObject(propName);

                String type = prop.getString("type");   //数据类型
                if ("string".equalsIgnoreCase(type)) {
                    data.put(propName, "");
                } else if ("integer".equalsIgnoreCase(type)) {
                    data.put(propName, 0);
                } else if ("number".equalsIgnoreCase(type)) {
                    data.put(propName, 0);
                } else if ("boolean".equalsIgnoreCase(type)) {
                    data.put(propName, Boolean.FALSE);
                } else if ("object".equalsIgnoreCase(type)) {
                    JSONObject subProps = prop.getJSONObject("properties");
                    JSONObject subPropsData = handlerProperties(subProps, contentType, xmlConfig);

                    data.put(propName, subPropsData);
                } else if ("array".equalsIgnoreCase(type)) {
                    JSONArray array = handlerItems(propName, prop, contentType, xmlConfig);
                    data.put(propName, array);
                } else {
                    if (!prop.containsKey("$ref")) {
                        continue;
                    }

                    //$ref
                    String ref = prop.getString("$ref");
                    // Only the referenced schema's properties are used; if it has none, such as an
                    // array schema, the property becomes an empty object.
                    JSONObject refSchema = getRefSchema(ref);
                    JSONObject subProps = refSchema.getJSONObject("properties");
                    JSONObject subPropsData = handlerProperties(subProps, contentType, xmlConfig);
                    data.put(propName, subPropsData);
                }

            }
        }
        return data;
    }


    /**
     * Cuts off the prefix by length alone, so the caller's $ref must start with it;
     * "#/components/schemas/Order" gives "Order".
     */
    private String parseSchemaName(String pre, String $ref) {
        return $ref.substring(pre.length());
    }

    /**
     * Returns the referenced component's xml.name. It gives "" when components are missing, the
     * name is unknown or there is no xml block, and null when xml has no name; callers test with
     * isEmpty, which treats both the same.
     */
    private String parseRefXMLNode(String $ref) {
        String nodeName = "";
        String schemaName = parseSchemaName("#/components/schemas/", $ref);
        String components = getCache().get(API_CONFIG_COMPONENTS_CACHE);
        Map<String, JSONObject> schemaMap = parseSchema(components);
        if (schemaMap != null && !schemaMap.isEmpty()) {
            JSONObject schema = schemaMap.get(schemaName);
            if (schema != null) {
                if (schema.containsKey("xml")) {
                    nodeName = schema.getJSONObject("xml").getString("name");
                }
            }
        }

        return nodeName;
    }

    /**
     * Returns an empty object when no components are cached; otherwise it returns whatever the map
     * holds for the name, which may be null.
     */
    private JSONObject getRefSchema(String $ref) {
        String schemaName = parseSchemaName("#/components/schemas/", $ref);
        String components = getCache().get(API_CONFIG_COMPONENTS_CACHE);
        Map<String, JSONObject> schemaMap = parseSchema(components);
        if (schemaMap != null && !schemaMap.isEmpty()) {
            return schemaMap.get(schemaName);
        }

        return new JSONObject();
    }

    /**
     * Empty string unless the schema carries an xml block; a block without a name gives null.
     */
    private String getSchemaXMLName(JSONObject schema) {
        String name = "";
        if (schema != null && schema.containsKey("xml")) {
            name = schema.getJSONObject("xml").getString("name");
        }

        return name;
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctl = (Control) e.getSource();
        String key = ctl.getKey();
        // OK and Cancel behave the same: both return the cached test result, which is null if no
        // test ran, and then close the page.
        if (StringUtils.equals(key, BTN_OK) || StringUtils.equalsIgnoreCase(key, BTN_CANCEL)) {
            JSONObject data = getCache().getAsObject(API_TEST_CACHE);
            getView().returnDataToParent(data);

            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Returns the cached result on every close path as well, including closes that do not go
        // through the buttons.
        JSONObject data = getCache().getAsObject(API_TEST_CACHE);
        getView().returnDataToParent(data);

    }


    /**
     * Assembles toolParams from the cached operation, the on-page body and grids, and the cached
     * headers, then calls the tool and records the outcome. A typical payload looks like
     * {"requestBody":{"contentType":"application/json","body":"{...}"},"operationId":"getPet","parameters":[{"name":"id","value":"1"}],"headers":[...]}.
     */
    private void callApi() {
        //获取到API Config
        String config = getCache().get(API_CONFIG_CACHE);

        String operationParam = getCache().get(API_CONFIG_PARAM_CACHE);
        JSONObject operation = JSONObject.parseObject(operationParam);

        String operationId = operation.getString("operationId");

        //处理当前page页面显示的请求体参数处理
        //构建ToolParams
        JSONObject toolParams = new JSONObject();

        // The flag set in afterBindData decides whether a body is sent at all, independent of any
        // selector value.
        String hasRequestBody = getCache().get(IS_HAS_REQUEST_BODY_CACHE);

        if (StringUtils.equalsIgnoreCase(hasRequestBody, "1")) {
            JSONObject body = new JSONObject();

            logger.info("Handler Http RequestBody ...");

            String contentType = (String) getModel().getValue(CONTROL_CONTENT_TYPE_SELECTOR);
            // Without a chosen content type the call is abandoned after a tip, and the previous
            // cached result is left untouched.
            if (StringUtils.isEmpty(contentType)) {
                getView().showTipNotification("请选择Content-Type。");
                return;
            }
            body.put("contentType", contentType);

            // The body is always sent as a string, whatever its type: editor text, an encoded
            // query string or serialized multipart content.
            String requestBody = buildRequestBody();

            logger.info("RequestBody:{}", requestBody);
            body.put("body", requestBody);

            toolParams.put("requestBody", body);
        }

        toolParams.put("operationId", operationId);

        // Query parameters come from the grid as typed, each as a name/value string pair.
        JSONArray parameters = buildRequestParameters();
        toolParams.put("parameters", parameters);

        String headersJson = getCache().get(API_CONFIG_HEADERS_CACHE);
        // Headers are passed through exactly as they arrived in the show parameters, as a JSON
        // array.
        JSONArray commonHeaders = JSONArray.parseArray(headersJson);
        toolParams.put("headers", commonHeaders);

        logger.info("###ToolConfig:{}", JSONObject.toJSONString(config));
        logger.info("###ToolParams:{}", JSONObject.toJSONString(toolParams));
        // Blocking call; the whole BaseResult is pretty-printed into the result editor so every
        // field, including nulls, is visible.
        BaseResult result = OpenAPIService.callOpenAPITool(config, toolParams);

        //结果显示在编辑器中
        CodeEdit codeEdit = this.getControl(CONTROL_RESULT_CODE_EDIT);
        codeEdit.setText(JSONObject.toJSONString(result, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.WriteNullListAsEmpty));

        // Only the operation id and error code are kept for the parent page; the full response
        // body is not cached.
        JSONObject data = new JSONObject();
        data.put("operationId", operationId);
        data.put("errCode", result.getErrCode());

        getCache().put(API_TEST_CACHE, data.toJSONString());
    }


    /**
     * 构建请求参数
     */
    private JSONArray buildRequestParameters() {
        EntryGrid grid = this.getControl(PARAMETERS_ENTITY);
        DynamicObject[] dynamicObjects = grid.getEntryData().getDataEntitys();
        JSONArray parameters = new JSONArray();
        for (DynamicObject object : dynamicObjects) {
            String paramName = object.getString(String.format("%s_key", PARAMETERS_ENTITY));
            String paramValue = object.getString(String.format("%s_value", PARAMETERS_ENTITY));

            JSONObject parameter = new JSONObject();
            parameter.put("name", paramName);
            parameter.put("value", paramValue);

            parameters.add(parameter);
        }

        return parameters;
    }


    /**
     * Picks the body source from the selector: JSON and XML send the editor text exactly as
     * edited, while the two form types are built from the field grid. Any other type sends an
     * empty string.
     */
    private String buildRequestBody() {
        String body = "";
        String contentType = (String) getModel().getValue(CONTROL_CONTENT_TYPE_SELECTOR);

        if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())) {
            CodeEdit bodyEdit = this.getControl(CONTROL_REQUEST_BODY);
            body = bodyEdit.getText();
        } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType())) {
            body = buildURLEncodedBodyData();
        } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())) {
            CodeEdit bodyEdit = this.getControl(CONTROL_REQUEST_BODY);
            body = bodyEdit.getText();
        } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.MULTIPART_FORM_DATA.getType())) {
            body = buildMultipartFormBodyData();
        }

        return body;
    }

    /**
     * Percent-encodes each row's name and value as UTF-8 and joins them with '&'. Rows (q, "a b")
     * and (n, "1") give "q=a+b&n=1", since URLEncoder turns a space into '+'.
     */
    private String buildURLEncodedBodyData() {
        EntryGrid grid = this.getControl(URLENCODED_ENTITY);
        DynamicObject[] dynamicObjects = grid.getEntryData().getDataEntitys();
        List<String> pairs = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject object : dynamicObjects) {
            String paramName = object.getString(String.format("%s_key", URLENCODED_ENTITY));
            String paramValue = object.getString(String.format("%s_value", URLENCODED_ENTITY));

            try {
                // A failed encoding drops only that row; the remaining pairs are still joined.
                pairs.add(String.format("%s=%s", URLEncoder.encode(paramName, "UTF-8"), URLEncoder.encode(paramValue, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                logger.info("ContentType为application/x-www-form-urlencoded时，对参数值进行编码出错，错误信息：{}", e.getMessage());
            }
        }

        return StringUtils.join(pairs, "&");
    }

    /**
     * Serializes the field grid as multipart content and returns the whole entity as a string.
     * Rows typed JSONObject or JSONArray become application/json parts, and all others become
     * text/plain; the parts are separated by a boundary chosen by the builder. An IOException
     * yields null.
     */
    private String buildMultipartFormBodyData() {
        String formData = null;
        try {
            EntryGrid grid = this.getControl(URLENCODED_ENTITY);
            DynamicObject[] dynamicObjects = grid.getEntryData().getDataEntitys();

            // 创建MultipartEntityBuilder来构建multipart请求实体
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // UTF-8 charset for the entity so non-ASCII part names and values are written
            // correctly.
            builder.setCharset(Charset.forName("UTF-8"));
            // 添加文本参数（键值对）
            for (DynamicObject object : dynamicObjects) {
                String paramName = object.getString(String.format("%s_key", URLENCODED_ENTITY));
                String paramValue = object.getString(String.format("%s_value", URLENCODED_ENTITY));
                String dataType = object.getString(String.format("%s_type", URLENCODED_ENTITY));

                if (StringUtils.equalsIgnoreCase(dataType, "JSONObject")) {
                    builder.addPart(paramName, new StringBody(paramValue, ContentType.create("application/json", Charset.forName("UTF-8"))));
                } else if (StringUtils.equalsIgnoreCase(dataType, "JSONArray")) {
                    builder.addPart(paramName, new StringBody(paramValue, ContentType.create("application/json", Charset.forName("UTF-8"))));
                } else {
                    builder.addPart(paramName, new StringBody(paramValue, ContentType.create("text/plain", Charset.forName("UTF-8"))));
                }
            }

            // 构建multipart请求实体
            HttpEntity entity = builder.build();

            // Reads the built entity's full content, boundaries and part headers included, into a
            // single string.
            formData = EntityUtils.toString(entity);

        } catch (IOException e) {
            logger.error("build form data error,{}", e.getMessage());
        }

        return formData;
    }


}
