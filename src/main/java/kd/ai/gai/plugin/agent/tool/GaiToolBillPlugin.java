package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.ToolPageCache;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Components;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Operation;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Path;
import kd.ai.gai.core.agent.tool.util.FastJsonUtil;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Agent插件表单插件
 */
public class GaiToolBillPlugin extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * Page-scoped string cache, created once in initialize from the view's page id. Each event
     * handler reads parsed operations, test results, row indexes and last-saved lists back from
     * it; none of that state is kept in fields of this class.
     */
    private ToolPageCache cache;
    private static final Log logger = LogFactory.getLog(GaiToolBillPlugin.class);

    private static final String CONTROL_AGENT_TYPE = "tool_type";
    private static final String CONTROL_NUMBER = "number";
    private static final String CONTROL_NAME = "name";
    private static final String CONTROL_ENABLE = "enable";
    private static final String CONTROL_DESCRIPTION = "description";

    private static final String CONTROL_THD_OPENAPI_CONFIG = "thd_openapi_config";
    private static final String CUSTOM_ACTION_CONFIG = "custom_action_config";
    private static final String CONTROL_AUTH_TYPE_SELECTOR = "auth_selector";
    private static final String CONTROL_KEY_HEADER_SELECTOR = "key_selector";
    private static final String CONTROL_THD_AUTH = "thd_auth";
    private static final String CONTROL_PARAM_NAME = "param_name";
    private static final String CONTROL_PARAM_VALUE = "param_value";
    private static final String CONTROL_SERVICE_AUTH_AP = "serviceauth_ap";
    private static final String CONTROL_OPENAPI_AP = "openapi_ap";
    private static final String CONTROL_COSMIC_ACCESS_TOKEN_AP = "cosmic_at_ap";

    private static final String CONTROL_SWAGGER_EDIT = "swagger_edit";
    private static final String CONTROL_BTN_PARSER_SWAGGER = "btn_swagger_parser";
    private static final String API_ENTITY = "apientity";
    private static final String CONTROL_SWAGGER_CONFIG_TAG = "config_tag";
    private static final String CONTROL_BTN_HEADER_DEL = "headerbtndel";
    private static final String CONTROL_BTN_HEADER_ADD = "headerbtnadd";
    private static final String CONTROL_BTN_BODY_PARAM_DEL = "bodyparamdel";
    private static final String CONTROL_BTN_BODY_PARAM_ADD = "bodyparamadd";
    private static final String CONTROL_PANEL_SWAGGER_CONFIG =  "flexpanelap";

    /**
     * Holds the JSON map from operationId to OperationParam written by parser; testApi looks up
     * the tested operation here, so testing needs a parse earlier in the same page session.
     */
    private static final String OPENAPI_SWAGGER_OPERATION_PARAM_CACHE = "_openapi_operation_param_cache";
    /**
     * Holds the swagger components serialized by parser and passed unchanged to the test form.
     */
    private static final String OPENAPI_SWAGGER_COMPONENTS_CACHE = "_openapi_swagger_components_cache";

    private static final String CONTROL_CLIENT_ID = "client_id";
    private static final String CONTROL_CLIENT_SECRET = "client_secret";
    private static final String CONTROL_AUTHORIZATION_URL = "authorization_url";
    private static final String CONTROL_TOKEN_URL = "token_url";
    private static final String CONTROL_SCOPE = "scope";

    private static final String CONTROL_COSMIC_CLIENT_ID = "cosmic_client_id";
    private static final String CONTROL_COSMIC_CLIENT_SECRET = "cosmic_client_secret";
    private static final String CONTROL_COSMIC_USERNAME = "cosmic_username";
    private static final String CONTROL_COSMIC_ACCOUNTID = "cosmic_accountid";
    private static final String CONTROL_COSMIC_ACCESS_TOKEN_URL = "cosmic_token_url";

    private static final String CONTROL_HEADER_ENTITY = "headerentity";
    private static final String CONTROL_BODY_ENTITY = "bodyentity";

    private static final String CONTROL_SAVE_BTN = "bar_save";

    /**
     * Used as one whole cache key, not as a prefix: its value is a JSON object mapping operationId
     * to a pass ("1") or fail ("0") result.
     */
    private static final String OPENAPI_TEST_CACHE_PRE = "_openapi_test_cache_pre_";
    private static final String OPENAPI_API_LIST_CACHE = "_openapi_api_list_cache";
    private static final String OPENAPI_API_HEADERS_CACHE = "_openapi_api_headers_cache";
    private static final String OPENAPI_API_BODY_PARAMS_CACHE = "_openapi_api_body_params_cache";
    /**
     * Array of {operationId, description, method, location} from the last successful parse;
     * getAPIList and the parse button both start from it.
     */
    private static final String OPENAPI_API_OPERATIONS_CACHE = "_openapi_api_operations_cache";
    /**
     * apiList as last built by buildToolConfig, including enable and testStatus; afterDoOperation
     * replays it to redraw and re-tick the grid after a save.
     */
    private static final String OPENAPI_API_API_LIST_CACHE = "_openapi_api_api_list_cache";
    /**
     * Receives the saved config's flag when an existing OpenAPI tool is loaded in edit.
     */
    private static final String OPENAPI_API_LAST_TEST_PASS_CACHE = "_openapi_api_last_test_pass_cache";

    private static final String CONTROL_IMPORT_URL_LABEL = "import_url";
    private static final String CONTROL_API_LIST_TOOL_BAR =  "apicontrolbar";
    private static final String OPERATION_KEY_PARSER_SWAGGER = "parser_swagger";
    private static final String OPERATION_KEY_TEST_API = "test_api";
    private static final String OPERATION_KEY_SAVE = "save";
    private static final String API_ENTITY_FIELD_OPERATION = "api_operation";

    private static final String CONTROL_FORMAT_LABEL = "format_swagger";

    private static final String CONTROL_API_EXAMPLE_LABEL = "view_example";

    private static final String CURRENT_AUTH_TYPE_CACHE  = "_current_auth_type_cache_";
    /**
     * JSON map from operationId to grid row number, written by recordRowIndex and read by
     * setApiSelected to turn saved ticks back into row indexes.
     */
    private static final String OPENAPI_API_ENTRY_INDEX_CACHE = "_openapi_api_entry_index_cache";

    /**
     * Upper bound on ticked API rows checked in beforeItemClick; with 6 rows ticked the save is
     * cancelled, with 5 it goes on.
     */
    private static final int MAX_ENABLE_API_NUM = 5;

    /**
     * Last clicked API grid row, stored as a decimal string; the test_api operation reads it to
     * pick which operation to test.
     */
    private static final String OPENAPI_API_ENTRY_CURRENT_CLICK_CACHE = "_openapi_api_entry_current_click_cache";

    /**
     * Comma-separated top-level swagger keys that buildLLMApiSchema removes from the trimmed
     * schema.
     */
    private static final String DELETE_TAGS = "externalDocs,tags";

    private static final String KEY_SERVICE_NAME = "servicename";
    private static final String KEY_SERVICE_APP = "serviceapp";
    private static final String KEY_ACTION_NAME = "actionname";
    private static final String KEY_INPUT_ENTITY = "input_entryentity";
    private static final String KEY_OUTPUT_ENTITY = "output_entryentity";
    private static final String KEY_VAR_NAME = "var_name";
    private static final String KEY_VAR_TYPE = "var_type";
    private static final String KEY_VAR_DESC = "var_desc";
    private static final String KEY_VAR_INPUT_PREFIX = "input_";
    private static final String KEY_VAR_OUTPUT_PREFIX = "output_";
    /**
     * Holds the custom action config built during save so afterDoOperation can redraw the custom
     * action fields from it.
     */
    private static final String KEY_CUSTOM_ACTION_CONFIG_CACHE = "_custom_action_config_cache_";

    private static final String KEY_INPUT_ADD = "actioninputadd";
    private static final String KEY_INPUT_DEL = "actioninputdel";
    private static final String KEY_OUTPUT_ADD = "actionoutputadd";
    private static final String KEY_OUTPUT_DEL = "actionoutputdel";

    public ToolPageCache getCache() {
        return cache;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Creates the cache only when none exists yet, so repeated initialize calls keep the same
        // instance and its pending writes.
        if(cache == null) {
            cache = new  ToolPageCache(this.getView().getPageId());
        }
    }

    @Override
    public void destory() {
        super.destory();
        if (cache != null) {
            // Flushes pending cache writes when the plugin is torn down; pageRelease below
            // releases the cache when the page itself goes away.
            cache.saveChanges();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        if (cache != null) {
            cache.release();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires the three labels into click, the API toolbar into itemClick, and the API grid's
        // row clicks into entryRowClick; without these the import, example, format, parse and test
        // flows never start.
        super.registerListener(e);

        Label importUrl = this.getControl(CONTROL_IMPORT_URL_LABEL);
        importUrl.addClickListener(this);

        Label apiExample = this.getControl(CONTROL_API_EXAMPLE_LABEL);
        apiExample.addClickListener(this);

        this.addItemClickListeners(CONTROL_API_LIST_TOOL_BAR);

        Label format = this.getControl(CONTROL_FORMAT_LABEL);
        format.addClickListener(this);

        EntryGrid apiEntity = this.getControl(API_ENTITY);
        apiEntity.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.TRUE, CONTROL_AGENT_TYPE);

        final BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // iscopy marks a copy; in that case getPkId is the source bill's id and the tool type is
        // locked to the source's type.
        Boolean isCopy = billShowParameter.getCustomParam("iscopy");
        final OperationStatus status = billShowParameter.getStatus();
        if (isCopy != null && isCopy) {
            this.getView().setEnable(Boolean.FALSE, CONTROL_AGENT_TYPE);
            Object originPk = billShowParameter.getPkId();
            // Loads the source bill to copy its type, name and config.
            DynamicObject dynamicObject =  BusinessDataServiceHelper.loadSingle(originPk, "gai_tool");

            String toolType = dynamicObject.getString(CONTROL_AGENT_TYPE);
            String config = dynamicObject.getString(CONTROL_SWAGGER_CONFIG_TAG);
            JSONObject configObj = JSONObject.parseObject(config);
            // Assigns a fresh number from the gai_tool code rule instead of reusing the source
            // bill's number.
            String number = CodeRuleServiceHelper.readNumber("gai_tool", dynamicObject, null);
            String name = dynamicObject.getString(CONTROL_NAME);
            getModel().setValue(CONTROL_NUMBER, number);
            getModel().setValue(CONTROL_NAME, name);
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                if ( configObj != null) {
                    String swaggerSchema = configObj.getString("swaggerSchema");
                    CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
                    swaggerEdit.setText(swaggerSchema);
                }
                // init runs after the swagger text is set; because init resets the tool type to
                // THIRD_OPENAPI and the auth type to NO_AUTH, a copied OpenAPI tool keeps only its
                // swagger text, starts without auth, and has an empty API grid until parse is
                // clicked.
                this.init();
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                if (configObj != null) {
                    showCustomActionInfo(config);
                }
                // This fills the type list, sets the tool type and shows the custom action panel.
                initCosmicAction();
            }
        } else {
            // Statuses are compared by their values; VIEW and EDIT both end in edit, so both load
            // the saved tool in the same way.
            if (OperationStatus.ADDNEW.getValue() == status.getValue()) {
                this.init();
            } else if (OperationStatus.VIEW.getValue() == status.getValue()) {
                Object pk = billShowParameter.getPkId();
                this.view(pk);
            } else if (OperationStatus.EDIT.getValue() == status.getValue()) {
                Object pk = billShowParameter.getPkId();
                this.edit(pk);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only tool_type and auth_selector changes are handled; every other property change falls
        // through to the base class only.
        if (StringUtils.equalsIgnoreCase(name, CONTROL_AGENT_TYPE)) {
            // agent的类型切换
            this.handlerAgentToolTypeSelectorChange(e);
        } else if (StringUtils.equalsIgnoreCase(name, CONTROL_AUTH_TYPE_SELECTOR)) {
            // openapi的认证方式切换
            this.handlerOpenAPIAuthTypeSelectorChange(e);
        }
    }

    public void click(final EventObject e) {
        // Label keys are compared case-insensitively, and keys other than the three labels are
        // ignored.
        final Control ctl = (Control) e.getSource();
        final String key = ctl.getKey();
        if (StringUtils.equalsIgnoreCase(key, CONTROL_IMPORT_URL_LABEL)) {
            // 导入url
            this.importUrl();
        } else if (StringUtils.equalsIgnoreCase(key, CONTROL_API_EXAMPLE_LABEL)) {
            // 查看工具swagger示例
            this.viewExample();
        } else if (StringUtils.equalsIgnoreCase(key, CONTROL_FORMAT_LABEL)) {
            // 格式化工具swagger
            this.formatSwagger();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        if (StringUtils.equalsIgnoreCase(operationKey, OPERATION_KEY_PARSER_SWAGGER)) {
            // 点击解析swagger配置, 解析出来操作列表, 展示在右侧列表
            getCache().remove(OPENAPI_TEST_CACHE_PRE);
            this.parserSwagger();
            // 接口列表展示
            JSONArray operations = this.getCache().getAsArray(OPENAPI_API_OPERATIONS_CACHE);
            // When the parse produced no operations, the grid, ticks and row index are left as
            // they are.
            if ( operations == null || operations.isEmpty()) {
                return;
            }
            this.showOpenAPIOperations(operations);
            // 默认全选
            this.selectAllApi(operations.size());
            // 记录entry行数据展示的序号
            this.recordRowIndex();
        }
    }

    private void selectAllApi(int size) {
        EntryGrid entryGrid = this.getControl(API_ENTITY);
        // Builds the row list 0..size-1; for 3 operations it passes {0, 1, 2}, ticking every row.
        int[] rows = new int[size];
        for (int i = 0; i < size; i++) {
            rows[i] = i;
        }
        entryGrid.selectRows(rows, 0);
    }

    private void importUrl() {
        // Opens the URL import form as a modal dialog; its return value arrives in closedCallBack
        // under afterImportApiCallback as swagger text.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_api_import");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "afterImportApiCallback"));
        this.getView().showForm(parameter);
    }

    private void viewExample() {
        // Opens the example form as a modal dialog; the returned example text is written into the
        // swagger editor by closedCallBack.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_api_example");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "viewExampleCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * Re-parses the editor text and writes it back pretty-printed with null map values kept; empty
     * text returns silently, while text that is not JSON only logs and shows a tip, leaving the
     * editor unchanged.
     */
    private void formatSwagger() {
        CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
        String swaggerConfig = swaggerEdit.getText();
        try {
            if (StringUtils.isEmpty(swaggerConfig)) {
                return;
            }
            // Parsed without Feature.OrderedField, unlike parserSwagger, so key order in the
            // rewritten text comes from the map fastjson builds and may differ from the input.
            JSONObject config = JSONObject.parseObject(swaggerConfig);
            swaggerEdit.setText(JSONObject.toJSONString(config,
                    SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat,
                    SerializerFeature.WriteNullListAsEmpty));
        } catch (Exception e) {
            logger.error("format swagger config error,{}", e.getMessage());
            this.getView().showTipNotification(ResManager.loadKDString("解析OpenAPI的swagger配置出错，只支持JSON格式的swagger配置。请检查配置信息的格式。", "GaiToolBillPlugin_7", "ai-gai-plugin", new Object[0]), 3000);
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int index = evt.getRow();
        // Stores the clicked row as a string; test_api reads this row number later to pick the
        // operation, so clicking a row is a precondition for testing.
        this.getCache().put(OPENAPI_API_ENTRY_CURRENT_CLICK_CACHE, String.valueOf(index));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        // Testing needs a clicked row; its row number indexes the API entry collection to get the
        // operationId passed to testApi.
        if (StringUtils.equalsIgnoreCase(operationKey, OPERATION_KEY_TEST_API)) {
            if (StringUtils.isEmpty(getCache().get(OPENAPI_API_ENTRY_CURRENT_CLICK_CACHE))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择要测试的接口。", "GaiToolBillPlugin_11", "ai-gai-plugin", new Object[0]), 3000);
                return;
            }
            int clickRow = Integer.parseInt(getCache().get(OPENAPI_API_ENTRY_CURRENT_CLICK_CACHE));
            DynamicObjectCollection entry = getModel().getEntryEntity(API_ENTITY);
            DynamicObject dynamicObject = entry.get(clickRow);
            String operation = dynamicObject.getString(API_ENTITY_FIELD_OPERATION);
            this.testApi(operation);
        } else if (StringUtils.equalsIgnoreCase(operationKey, OPERATION_KEY_SAVE)) {
            String toolType = (String) this.getModel().getValue(CONTROL_AGENT_TYPE);
            // After an OpenAPI save the three grids are rebuilt from the lists buildToolConfig
            // cached during beforeItemClick, so the grid shows the enable and test state that was
            // just saved.
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                // 重新加载界面, 把表格的操作填充更新最新状态
                JSONArray operations = this.getCache().getAsArray(OPENAPI_API_API_LIST_CACHE);
                JSONArray headers = this.getCache().getAsArray(OPENAPI_API_HEADERS_CACHE);
                JSONArray bodyParams = this.getCache().getAsArray(OPENAPI_API_BODY_PARAMS_CACHE);
                this.showHeaders(headers);
                this.showOpenAPIOperations(operations);
                this.showBodyCommonParams(bodyParams);
                // 勾选最后一次保存的接口
                JSONArray apiList = this.getCache().getAsArray(OPENAPI_API_API_LIST_CACHE);
                // Re-ticks the rows whose enable was 1 in the saved list, using the row index map
                // from recordRowIndex.
                this.setApiSelected(apiList);
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                String config = getCache().get(KEY_CUSTOM_ACTION_CONFIG_CACHE);
                // Redraws the custom action fields from the config saveCustomActionConfig cached
                // before the save.
                showCustomActionInfo(config);
            }
            // Once saved, the tool type can no longer be changed on this form.
            this.getView().setEnable(Boolean.FALSE, CONTROL_AGENT_TYPE);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operateKey = evt.getOperationKey();
        // Runs before the save operation itself; cancelling here stops the save, while otherwise
        // the config written below is what gets saved.
        if ( StringUtils.equals(operateKey, OPERATION_KEY_SAVE)) {
            String toolType = (String) this.getModel().getValue(CONTROL_AGENT_TYPE);
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                // 校验选择的API数量
                List<String> operations = this.getAllSelectedAPI();
                // Counts ticked rows only, whatever their test status; for example 6 ticked rows
                // cancel the save with a tip.
                if (operations.size() > MAX_ENABLE_API_NUM) {
                    this.getView().showTipNotification(String.format("勾选的可用接口数量最大不能超过%s个。", MAX_ENABLE_API_NUM), 3000);
                    evt.setCancel(Boolean.TRUE);
                    return;
                }

                // Writes config_tag and refreshes the cached API, header and body lists before the
                // test-status check reads the grid.
                this.saveOpenAPIConfig();

                // A tool with untested or failed ticked APIs is still saved, but with enable 0 and
                // flag 0 in its config; only when every ticked API passed does it get enable 1 and
                // flag 1.
                if (!checkSelectedApiIsTestSuccess()) {
                    // 更新配置信息中的记录
                    this.getModel().setValue(CONTROL_ENABLE, String.valueOf(0));
                    Object configTag = this.getModel().getValue(CONTROL_SWAGGER_CONFIG_TAG);
                    if (configTag != null) {
                        // Re-parses the JSON saveOpenAPIConfig just wrote, adds flag and writes it
                        // back; this plain toJSONString call does not use WriteMapNullValue, so
                        // keys with null values are left out of the rewritten config.
                        JSONObject configData = JSONObject.parseObject(String.valueOf(configTag));
                        configData.put("flag", 0);
                        this.getModel().setValue(CONTROL_SWAGGER_CONFIG_TAG, JSONObject.toJSONString(configData));
                    }

                } else {
                    // 更新配置信息中的记录
                    this.getModel().setValue(CONTROL_ENABLE, String.valueOf(1));
                    String currentAuthType = (String)this.getModel().getValue(CONTROL_AUTH_TYPE_SELECTOR);
                    // Remembers the auth type that was in force when a fully tested config was
                    // saved.
                    this.getCache().put(CURRENT_AUTH_TYPE_CACHE, currentAuthType);

                    Object configTag = this.getModel().getValue(CONTROL_SWAGGER_CONFIG_TAG);
                    if (configTag != null) {
                        JSONObject configData = JSONObject.parseObject(String.valueOf(configTag));
                        configData.put("flag", 1);
                        this.getModel().setValue(CONTROL_SWAGGER_CONFIG_TAG, JSONObject.toJSONString(configData));
                    }
                }

            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                // A custom action that fails validation cancels the save and has enable set to 0;
                // a valid one is saved with enable 1 and its config written to config_tag.
                boolean isValid = this.validateCusOperation();
                if (!isValid) {
                    this.getModel().setValue(CONTROL_ENABLE, String.valueOf(0));
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
                this.getModel().setValue(CONTROL_ENABLE, String.valueOf(1));
                this.saveCustomActionConfig();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closes the form without the framework's unsaved-change check.
        e.setCheckDataChange(Boolean.FALSE);
    }

    /**
     * Needs an auth type to be chosen first; it then saves the current config so the test form
     * receives the latest auth, headers and schema, and opens gai_tool_api_test with the
     * operation, config, components and header list as custom params.
     */
    private void testApi(final String operationId) {
        // 获取认证方式
        Object authTypeObj = this.getModel().getValue(CONTROL_AUTH_TYPE_SELECTOR);
        String authType = ObjectUtils.isEmpty(authTypeObj) ? "" : (String) authTypeObj;
        if (StringUtils.isEmpty(authType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先配置鉴权方式。", "GaiToolBillPlugin_5", "ai-gai-plugin", new Object[0]), 3000);
            return;
        }
        // 打开测试工具窗口
        this.saveOpenAPIConfig();
        String jsonCache = this.getCache().get(OPENAPI_SWAGGER_OPERATION_PARAM_CACHE);
        final JSONObject operationParamMap = JSONObject.parseObject(jsonCache);
        // The operation is missing when no parse has run in this page session, or when the schema
        // was changed after the row was listed.
        if (operationParamMap == null || !operationParamMap.containsKey(operationId)) {
            this.getView().showTipNotification(String.format("api %s is not exist in plugin config", operationId), 3000);
            return;
        }
        JSONObject operation = operationParamMap.getJSONObject(operationId);
        String operationJson = JSONObject.toJSONString(operation);
        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_api_test");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operation", operationJson);

        String componentsJson = this.getCache().get(OPENAPI_SWAGGER_COMPONENTS_CACHE);
        String config = (String) this.getModel().getValue(CONTROL_SWAGGER_CONFIG_TAG);
        parameter.setCustomParam("config", config);
        parameter.setCustomParam("components", componentsJson);

        JSONArray headers = this.getHeaderList();
        // Headers come from the grid as it is now, so unsaved header rows are included in the
        // test.
        String headerJson = headers.toJSONString();
        parameter.setCustomParam("headers", headerJson);

        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestApiCallback"));
        // 传递参数，接口operation、工具配置、components、公共请求头

        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        if (action.equals("afterTestApiCallback")) {
            // The API list is read before the status change, while the grid ticks still show the
            // user's choice, and is replayed by setApiSelected after the grid has been redrawn.
            JSONArray apiList = this.getAPIList();

            JSONObject data = (JSONObject) closedCallBackEvent.getReturnData();
            if (data == null ) {
                // 界面关闭, 不做测试结果变更
            } else {
                String errorCode = data.getString("errCode");
                String operationId = data.getString("operationId");
                JSONObject statusMap = getCache().getAsObject(OPENAPI_TEST_CACHE_PRE, JSONObject.class);
                if (statusMap == null) {
                    statusMap = new JSONObject();
                }
                // errCode "0" counts as a pass and anything else, including a missing errCode, as
                // a fail; for example {"errCode":"500","operationId":"listPets"} stores
                // "listPets":"0" and turns that row red.
                if (StringUtils.equalsIgnoreCase(errorCode, "0")) {
                    statusMap.put(operationId, String.valueOf(1));
                    this.updateOperationAPIStatus(operationId, 1);
                } else {
                    statusMap.put(operationId, String.valueOf(0));
                    this.updateOperationAPIStatus(operationId, 0);
                }
                // Writes the merged result map back, so results from several tests in one session
                // build up under the same key.
                this.getCache().put(OPENAPI_TEST_CACHE_PRE, JSONObject.toJSONString(statusMap));
            }
            // 再度设置勾选状态
            this.setApiSelected(apiList);
        } else if (action.equalsIgnoreCase("afterImportApiCallback")) {
            Object value = closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(value)) {
                return;
            }
            // The import form returns the swagger text as a String; it is formatted right away, so
            // text that is not JSON only produces the format tip.
            String config = (String) value;
            CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
            swaggerEdit.setText(config);
            // 格式化一下
            this.formatSwagger();
        } else if (action.equalsIgnoreCase("viewExampleCallback")) {
            Object value = closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(value)) {
                return;
            }
            String config = (String) value;
            CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
            // Example text is put in the editor as returned, without formatting.
            swaggerEdit.setText(config);
        }
    }


    private void handlerAgentToolTypeSelectorChange(final PropertyChangedArgs e) {
        // Only the first entry of the change set is read; a type that matches none of the three
        // branches changes no panel.
        ChangeData[] changeData = e.getChangeSet();
        if (changeData[0] != null) {
            final String toolType = (String)changeData[0].getNewValue();
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
                // 内置Agent
                this.selectAgentPreset();
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                // 第三方OpenAPI
                this.selectThdOpenAPI();
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                this.selectCustomAction();
            }
        }
    }

    private void handlerOpenAPIAuthTypeSelectorChange(final PropertyChangedArgs e) {
        // Only the first change is read; an auth type matching none of the four branches leaves
        // the panel visibility as it was.
        final ChangeData[] changeData = e.getChangeSet();
        if (changeData[0] != null) {
            final String authType = (String)changeData[0].getNewValue();
            if (StringUtils.equalsIgnoreCase(authType, AuthType.NO_AUTH.getType())) {
                this.selectNoAuth();
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.SERVICE.getType())) {
                this.selectServiceAuth();
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.OAUTH.getType())) {
                this.selectOAuth();
            } else if (StringUtils.equalsIgnoreCase(authType, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
                this.selectCosmicAccessToken();
            }
        }
    }

    private void selectAgentPreset() {
        // Only the preset type makes the number editable; the other types lock it, and all three
        // config panels are hidden here.
        this.getView().setEnable(Boolean.TRUE, CONTROL_NUMBER);
        this.getView().setVisible(Boolean.FALSE, CONTROL_THD_OPENAPI_CONFIG);
        this.getView().setVisible(Boolean.FALSE, CONTROL_THD_AUTH);
        this.getView().setVisible(Boolean.FALSE, CUSTOM_ACTION_CONFIG);
    }

    private void selectThdOpenAPI() {
        // Shows the swagger and auth panels and hides the custom action panel; the choice of
        // credential panel inside auth is made separately by the auth selector.
        this.getView().setEnable(Boolean.FALSE, CONTROL_NUMBER);
        this.getView().setVisible(Boolean.TRUE, CONTROL_THD_OPENAPI_CONFIG);
        this.getView().setVisible(Boolean.TRUE, CONTROL_THD_AUTH);
        this.getView().setVisible(Boolean.FALSE, CUSTOM_ACTION_CONFIG);
    }

    private void selectNoAuth() {
        // Each auth branch shows at most one of the three credential panels; NO_AUTH hides all
        // three.
        this.getView().setVisible(Boolean.FALSE, CONTROL_SERVICE_AUTH_AP, CONTROL_OPENAPI_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);
    }

    private void selectServiceAuth() {
        this.getView().setVisible(Boolean.FALSE, CONTROL_OPENAPI_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);
        this.getView().setVisible(Boolean.TRUE, CONTROL_SERVICE_AUTH_AP);
    }

    /**
     * Locks every editable part of a preset OpenAPI tool, including the API grid; the metadata
     * update also removes the grid's row checkboxes so ticks cannot be changed by the user.
     */
    private void openAPIPreset(Boolean ispreset) {
        if (ispreset) {
            getView().setEnable(Boolean.FALSE, CONTROL_AGENT_TYPE);
            getView().setEnable(Boolean.FALSE, CONTROL_NAME);
            getView().setEnable(Boolean.FALSE, CONTROL_DESCRIPTION);
            getView().setEnable(Boolean.FALSE, CONTROL_SWAGGER_EDIT);
            getView().setEnable(Boolean.FALSE, CONTROL_BTN_PARSER_SWAGGER);
            getView().setEnable(Boolean.FALSE, CONTROL_BTN_HEADER_DEL);
            getView().setEnable(Boolean.FALSE, CONTROL_BTN_HEADER_ADD);
            getView().setEnable(Boolean.FALSE, CONTROL_BTN_BODY_PARAM_DEL);
            getView().setEnable(Boolean.FALSE, CONTROL_BTN_BODY_PARAM_ADD);
            getView().setEnable(Boolean.FALSE, CONTROL_FORMAT_LABEL, CONTROL_IMPORT_URL_LABEL, CONTROL_API_EXAMPLE_LABEL, API_ENTITY);

            Map<String, Object> data = new HashMap<>(1);
            data.put("selchexkbox", false);
            this.getView().updateControlMetadata(API_ENTITY, data);
        }
    }

    private void cosmicActionPreset(Boolean ispreset) {
        if (ispreset) {
            // Unlike openAPIPreset, this also disables the save button, so a preset custom action
            // tool cannot be saved from this form at all.
            getView().setEnable(Boolean.FALSE, CONTROL_AGENT_TYPE, CONTROL_SAVE_BTN);
            getView().setEnable(Boolean.FALSE, CONTROL_NAME);
            getView().setEnable(Boolean.FALSE, CONTROL_DESCRIPTION, KEY_SERVICE_APP, KEY_SERVICE_NAME, KEY_ACTION_NAME,
                    KEY_INPUT_ENTITY, KEY_OUTPUT_ENTITY, KEY_INPUT_ADD, KEY_INPUT_DEL, KEY_OUTPUT_ADD, KEY_OUTPUT_DEL);
        }
    }

    private void selectOAuth() {
        this.getView().setVisible(Boolean.TRUE, CONTROL_OPENAPI_AP);
        this.getView().setVisible(Boolean.FALSE, CONTROL_SERVICE_AUTH_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);
    }

    private void selectCosmicAccessToken() {
        this.getView().setVisible(Boolean.TRUE, CONTROL_COSMIC_ACCESS_TOKEN_AP);
        this.getView().setVisible(Boolean.FALSE, CONTROL_SERVICE_AUTH_AP, CONTROL_OPENAPI_AP);
    }

    private void init() {
        // 下拉框加上云星空工具
        this.initToolTypeSelectCombo();

        // 工具编码置灰
        this.getView().setEnable(Boolean.FALSE, CONTROL_NUMBER);
        // 隐藏swagger配置
        this.getView().setVisible(Boolean.FALSE, CONTROL_THD_OPENAPI_CONFIG);
        // 隐藏授权方式配置
        this.getView().setVisible(Boolean.FALSE, CONTROL_THD_AUTH);
        // 隐藏自定义API认证面板
        this.getView().setVisible(Boolean.FALSE, CONTROL_SERVICE_AUTH_AP, CONTROL_OPENAPI_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);
        // 工具类型初始化为第三方API
        this.getModel().setValue(CONTROL_AGENT_TYPE,  ToolConstant.ToolType.THIRD_OPENAPI.getType());
        // Re-shows the swagger and auth panels hidden just above, so a new form opens on the
        // OpenAPI layout with every credential panel still hidden.
        this.selectThdOpenAPI();
        // 鉴权类型初始化为无鉴权
        this.getModel().setValue(CONTROL_AUTH_TYPE_SELECTOR,  AuthType.NO_AUTH.getType());
    }

    private void view(Object pk) {
        // Viewing loads the bill exactly as editing does; nothing here makes the fields read-only.
        this.edit(pk);
    }


    private void edit(Object pk)  {
        // When no bill is found for the key, the form is left as bound and nothing is shown.
        DynamicObject tool = BusinessDataServiceHelper.loadSingle(pk, "gai_tool");
        if (tool != null) {
            String config = tool.getString(CONTROL_SWAGGER_CONFIG_TAG);
            String toolType = tool.getString(CONTROL_AGENT_TYPE);
            String number = tool.getString(CONTROL_NUMBER);
            String name = tool.getString(CONTROL_NAME);
            Boolean ispreset = tool.getBoolean("ispreset");
            // The number is set for every tool type before branching on the type.
            this.getModel().setValue(CONTROL_NUMBER, number);
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
                // 内置agent, 名称、描述和保存置灰
                this.selectAgentPreset();
                this.getModel().setValue(CONTROL_NUMBER, number);
                this.getModel().setValue(CONTROL_NAME, name);
                this.getModel().setValue(CONTROL_AGENT_TYPE, ToolConstant.ToolType.AGENT_PRESET.getType());

                // A preset agent only gets its name and number shown; name, description and save
                // are locked and no config is read.
                this.getView().setEnable(Boolean.FALSE, CONTROL_NAME, CONTROL_DESCRIPTION, CONTROL_SAVE_BTN);
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                this.getModel().setValue(CONTROL_NAME, name);
                this.selectThdOpenAPI();
                // parseObject returns null for empty config text, in which case the OpenAPI panels
                // are shown empty.
                JSONObject swaggerConfig = JSONObject.parseObject(config);
                if (swaggerConfig != null) {
                    int flag = swaggerConfig.getIntValue("flag");
                    // flag is 1 when the last save had every ticked API passing its test, 0
                    // otherwise, and 0 when the key is absent because getIntValue defaults to 0.
                    getCache().put(OPENAPI_API_LAST_TEST_PASS_CACHE, String.valueOf(flag));
                    String swaggerSchema = swaggerConfig.getString("swaggerSchema");
                    CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
                    swaggerEdit.setText(swaggerSchema);
                    // 格式化显示一下
                    formatSwagger();

                    // 解析swagger内容
                    JSONArray apiList = ObjectUtils.defaultIfNull(swaggerConfig.getJSONArray("apiList"), new JSONArray());
                    // Silently refills the parse caches so testing and saving work without
                    // pressing parse; a broken saved schema leaves those caches empty.
                    this.parseSwagger(swaggerSchema);
                    // 接口列表展示
                    this.showOpenAPIOperations(apiList);
                    // 记录entry行数据展示的序号
                    this.recordRowIndex();
                    // 初始化测试结果状态
                    this.putAPITestCache(apiList);
                    // 勾选最后一次保存的接口
                    this.setApiSelected(apiList);
                    // 鉴权方式赋值
                    String authType = swaggerConfig.getString("authtype");
                    // The auth controls are filled after the auth value is set, and each branch
                    // applies the preset lock; an unknown or missing authtype skips both the
                    // credential fields and the preset lock.
                    this.getModel().setValue(CONTROL_AUTH_TYPE_SELECTOR, authType);
                    if (StringUtils.equalsIgnoreCase(authType, AuthType.NO_AUTH.getType())) {
                        this.selectNoAuth();
                        this.openAPIPreset(ispreset);
                    } else if (StringUtils.equalsIgnoreCase(authType, AuthType.SERVICE.getType())) {
                        this.selectServiceAuth();
                        this.openAPIPreset(ispreset);
                        this.showServiceAuthFields(swaggerConfig.getJSONObject("serviceConfig"));
                    } else if (StringUtils.equalsIgnoreCase(authType, AuthType.OAUTH.getType())) {
                        this.selectOAuth();
                        this.openAPIPreset(ispreset);
                        this.showOAuthFields(swaggerConfig.getJSONObject("oauthConfig"));
                    } else if (StringUtils.equalsIgnoreCase(authType, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
                        this.selectCosmicAccessToken();
                        this.openAPIPreset(ispreset);
                        this.showCosmicAccessTokenAuthFields(swaggerConfig.getJSONObject("cosmicAccessTokenConfig"));
                    }
                    // Null header or body lists simply empty those grids, because the show methods
                    // clear before checking.
                    JSONArray headers = swaggerConfig.getJSONArray("headerList");
                    this.showHeaders(headers);
                    JSONArray bodyParams = swaggerConfig.getJSONArray("bodyParamList");
                    this.showBodyCommonParams(bodyParams);
                }
            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                this.selectCustomAction();
                // Applies the preset lock before the fields are filled from the saved config.
                this.cosmicActionPreset(ispreset);
                showCustomActionInfo(config);
            }
        }
    }

    /**
     * Builds the operationId-to-result map from saved testStatus values; for
     * [{a,"1"},{b,"0"},{c,""}] it stores {"a":1,"b":0}, and an empty or null list leaves the
     * existing cache untouched.
     */
    private void putAPITestCache(JSONArray operations) {
        if (operations == null || operations.isEmpty()) {
            return;
        }
        JSONObject statusMap = new JSONObject(operations.size());
        for (int i = 0; i < operations.size(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            String operationId = operation.getString("operationId");
            String status = operation.getString("testStatus");

            if (StringUtils.equalsIgnoreCase(String.valueOf(1), status)) {
                statusMap.put(operationId, 1);
            } else if (StringUtils.equalsIgnoreCase(String.valueOf(0), status)) {
                // 测试不通过, 状态记为0
                statusMap.put(operationId, 0);
            }
        }
        // Values here are numbers while closedCallBack stores strings; both come back the same way
        // through getApiTestStatusMap, which reads the grid rather than this map.
        this.getCache().put(OPENAPI_TEST_CACHE_PRE, JSONObject.toJSONString(statusMap));
    }

    private void showHeaders(JSONArray headers) {
        // Clears the grid first, so a null or empty list still leaves the header grid empty rather
        // than stale.
        this.getModel().deleteEntryData(CONTROL_HEADER_ENTITY);
        DynamicObjectCollection billEntityCollection =  this.getModel().getEntryEntity(CONTROL_HEADER_ENTITY);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(CONTROL_HEADER_ENTITY).getDynamicObjectType();
        if (headers == null || headers.isEmpty()) {
            return;
        }
        for (int i = 0; i < headers.size(); i++) {
            JSONObject parameter = headers.getJSONObject(i);
            // Each item's key and value map to header_key and header_value, the same names
            // getHeaderList reads back when saving.
            String name = parameter.getString("key");
            String value = parameter.getString("value");
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("header_key", name);
            dynamicObject.set("header_value", value);
            billEntityCollection.add(dynamicObject);
        }

        this.getModel().updateEntryCache(billEntityCollection);
        this.getView().updateView(CONTROL_HEADER_ENTITY);
    }

    private void showBodyCommonParams(JSONArray bodyParams) {
        // Mirrors showHeaders for body params: clear, then add one row per paramName/paramValue
        // item and refresh the grid.
        this.getModel().deleteEntryData(CONTROL_BODY_ENTITY);
        DynamicObjectCollection billEntityCollection =  this.getModel().getEntryEntity(CONTROL_BODY_ENTITY);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(CONTROL_BODY_ENTITY).getDynamicObjectType();
        if (bodyParams == null || bodyParams.isEmpty()) {
            return;
        }
        for (int i = 0; i < bodyParams.size(); i++) {
            JSONObject parameter = bodyParams.getJSONObject(i);
            String name = parameter.getString("paramName");
            String value = parameter.getString("paramValue");
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("body_param_name", name);
            dynamicObject.set("body_param_value", value);
            billEntityCollection.add(dynamicObject);
        }

        this.getModel().updateEntryCache(billEntityCollection);
        this.getView().updateView(CONTROL_BODY_ENTITY);
    }

    private void parserSwagger(final String swaggerSchema) {
        // The interactive parse: each failed check shows its own tip and stops before parser, so
        // the caches keep whatever the previous parse stored.
        if (StringUtils.isEmpty(swaggerSchema)) {
            this.getView().showTipNotification(ResManager.loadKDString("OpenAPI的swagger配置不能为空.", "GaiToolBillPlugin_6", "ai-gai-plugin", new Object[0]), 3000);
            return;
        }
        JSONObject swagger = null;
        try {
            // OrderedField keeps keys in document order, so operations are listed in the order
            // their paths appear in the swagger text.
            swagger = JSONObject.parseObject(swaggerSchema, Feature.OrderedField);
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("解析OpenAPI的swagger配置出错，只支持JSON格式的swagger配置。请检查配置信息的格式。", "GaiToolBillPlugin_7", "ai-gai-plugin", new Object[0]), 3000);
            return;
        }
        if (swagger == null) {
            this.getView().showTipNotification(ResManager.loadKDString("解析OpenAPI的swagger配置出错", "GaiToolBillPlugin_8", "ai-gai-plugin", new Object[0]), 3000);
            return;
        }
        if (!swagger.containsKey("openapi")) {
            this.getView().showTipNotification(ResManager.loadKDString("无法读取OpenAPI协议信息，请检查配置中是否包含openapi协议信息。", "GaiToolBillPlugin_9", "ai-gai-plugin", new Object[0]), 3000);
            return;
        }
        if (swagger.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无法读取OpenAPI协议信息，请检查配置信息。", "GaiToolBillPlugin_10", "ai-gai-plugin", new Object[0]), 3000);
            return;
        }
        parser(swagger);
    }

    /**
     * 解析swagger, 忽略异常, 加载已有配置时使用
     * @param swaggerSchema
     */
    private void parseSwagger(final String swaggerSchema) {
        if (StringUtils.isEmpty(swaggerSchema)) {
            // 忽略
            return;
        }
        // Only the JSON parse is guarded; parser is called outside the try, so errors raised while
        // building the model are not suppressed here.
        JSONObject swagger = null;
        try {
            swagger = JSONObject.parseObject(swaggerSchema, Feature.OrderedField);
        } catch (Exception e) {
            // 忽略
            return;
        }
        if (swagger == null) {
            return;
        }
        if (!swagger.containsKey("openapi")) {
            return;
        }
        if (swagger.isEmpty()) {
            return;
        }
        parser(swagger);
    }

    /**
     * Builds the model once and fills four cache entries from it: the per-operation params used by
     * testApi, the components passed to the test form, the list of operation ids, and the
     * operation rows shown in the grid.
     */
    private void parser(final JSONObject swagger) {
        OpenAPI openAPI = OpenAPIUtils.parserSwaggerConfig(swagger);
        // 解析并保存OperationParam
        Map<String, OperationParam> operationParamMap =  OpenAPIUtils.parseOperationParam(openAPI);
        String jsonCache = JSONObject.toJSONString(operationParamMap);
        this.getCache().put(OPENAPI_SWAGGER_OPERATION_PARAM_CACHE, jsonCache);
        // 保存openapi中的components
        Components components = openAPI.getComponents();
        this.getCache().put(OPENAPI_SWAGGER_COMPONENTS_CACHE, JSONObject.toJSONString(components));
        logger.info("parse swagger : {}", JSONObject.toJSONString(openAPI));
        List<String> operationIds = operationParamMap.keySet().stream().collect(Collectors.toList());
        this.getCache().put(OPENAPI_API_LIST_CACHE, JSONObject.toJSONString(operationIds));

        JSONArray operations = this.parseOpenAPIOperations(openAPI);
        // This last entry is the one the grid, the save flow and getAPIList read; the others only
        // serve testing.
        this.getCache().put(OPENAPI_API_OPERATIONS_CACHE, operations.toJSONString());
    }

    private void parserSwagger() {
        // Reads the editor's current text, so unsaved edits are what gets parsed.
        CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
        String swaggerSchema = swaggerEdit.getText();
        this.parserSwagger(swaggerSchema);
    }

    /**
     * Emits one row per method per path in get, post, put, delete order; other methods such as
     * patch are not listed. A path /pets with get and post gives two rows with the same location,
     * methods "get" then "post".
     */
    private JSONArray parseOpenAPIOperations(final OpenAPI openAPI) {
        Map<String, Path> paths = openAPI.getPaths();
        JSONArray operations = new JSONArray();
        if (paths == null || paths.isEmpty()) {
            return operations;
        }
        for (final Map.Entry<String, Path> entry : paths.entrySet()) {
            final String location = entry.getKey();
            final Path path = entry.getValue();

            Operation get = path.getGet();
            if (get != null) {
                // Lower-casing with Locale.ROOT gives the same key in every locale, matching the
                // lower-case method keys deleteApiMethodFromSwagger looks for in the swagger
                // paths.
                this.buildOperation(operations, get, location, HttpMethod.GET.toString().toLowerCase(Locale.ROOT));
            }

            Operation post = path.getPost();
            if (post != null) {
                this.buildOperation(operations, post, location, HttpMethod.POST.toString().toLowerCase(Locale.ROOT));
            }

            Operation put = path.getPut();
            if (put != null) {
                this.buildOperation(operations, put, location, HttpMethod.PUT.toString().toLowerCase(Locale.ROOT));
            }

            Operation delete = path.getDelete();
            if (delete != null) {
                this.buildOperation(operations, delete, location, HttpMethod.DELETE.toString().toLowerCase(Locale.ROOT));
            }
        }
        return operations;
    }

    private void buildOperation(JSONArray operations, Operation op, String location, String method) {
        JSONObject operation = new JSONObject();
        operation.put("operationId", op.getOperationId());
        // The operation's summary, not its description, is shown in the grid as the description.
        operation.put("description", op.getSummary());
        operation.put("method",method);
        operation.put("location", location);
        operations.add(operation);
    }

    /**
     * Unlike showHeaders, an empty list returns before clearing, so the previous rows stay in the
     * grid.
     */
    private void showOpenAPIOperations(JSONArray operations) {
        if (operations == null || operations.isEmpty()) {
            // 解析出来的接口没有
            return;
        }
        this.getModel().deleteEntryData(API_ENTITY);
        DynamicObjectCollection billEntityCollection =  this.getModel().getEntryEntity(API_ENTITY);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(API_ENTITY).getDynamicObjectType();
        for (int i = 0; i < operations.size(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            DynamicObject doObj = new DynamicObject(dynamicObjectType);
            String operationId = operation.getString("operationId");
            // seq is the position in the list, starting at 0; recordRowIndex later maps each
            // operationId to this value.
            doObj.set("seq", i);
            doObj.set(API_ENTITY_FIELD_OPERATION, operationId);
            doObj.set("api_description", operation.getString("description"));
            doObj.set("api_method", operation.getString("method"));
            String status = operation.getString("testStatus");
            String showText = "";
            // testStatus "1" shows the pass text in green, any other non-empty value the fail text
            // in red, and an empty or missing value shows blank with no color.
            if(!StringUtils.isEmpty(status)) {
                // 按测试结果修改展示内容的颜色
                if (StringUtils.equalsIgnoreCase(status, String.valueOf(1))) {
                    showText = ResManager.loadKDString("通过", "GaiToolBillPlugin_1", "ai-gai-plugin", new Object[0]);
                    this.changeRelationCellStyle("api_test_status", i, "green");
                } else {
                    showText = ResManager.loadKDString("不通过", "GaiToolBillPlugin_2", "ai-gai-plugin", new Object[0]);
                    this.changeRelationCellStyle("api_test_status", i, "red");
                }
            }
            doObj.set("api_test_status", showText);

            doObj.set("api_location", operation.getString("location"));

            billEntityCollection.add(doObj);
        }

        this.getModel().updateEntryCache(billEntityCollection);
        this.getView().updateView(API_ENTITY);
    }

    /**
     * Updates the shown result for every row whose operationId matches; before that it reapplies
     * the color of each row that already shows a result, so existing rows keep their colors
     * alongside the updated one.
     */
    private void updateOperationAPIStatus(String operationId, int testStatus) {
        DynamicObjectCollection billEntityCollection =  this.getModel().getEntryEntity(API_ENTITY);
        for (int i = 0; i < billEntityCollection.size(); i++) {
            DynamicObject obj = billEntityCollection.get(i);
            String opId = obj.getString(API_ENTITY_FIELD_OPERATION);
            // Status is read from the displayed text and compared with the same localized strings,
            // so the comparison works only while both use the same language resources.
            String opstatus = obj.getString("api_test_status");
            if (!StringUtils.isEmpty(opstatus)) {
                // 已显示
                String text = ResManager.loadKDString("通过", "GaiToolBillPlugin_1", "ai-gai-plugin", new Object[0]);
                if (StringUtils.equalsIgnoreCase(opstatus, text)) {
                    this.changeRelationCellStyle("api_test_status", i, "green");
                } else if (StringUtils.equalsIgnoreCase(opstatus, ResManager.loadKDString("不通过", "GaiToolBillPlugin_2", "ai-gai-plugin", new Object[0]))) {
                    this.changeRelationCellStyle("api_test_status", i, "red");
                }
            }

            if (StringUtils.equalsIgnoreCase(opId, operationId)) {
                String showText = "";
                if (StringUtils.equalsIgnoreCase(String.valueOf(testStatus), String.valueOf(1))) {
                    showText = ResManager.loadKDString("通过", "GaiToolBillPlugin_1", "ai-gai-plugin", new Object[0]);
                    this.changeRelationCellStyle("api_test_status", i, "green");
                } else {
                    showText = ResManager.loadKDString("不通过", "GaiToolBillPlugin_2", "ai-gai-plugin", new Object[0]);
                    this.changeRelationCellStyle("api_test_status", i, "red");
                }
                obj.set("api_test_status", showText);
            }
        }
        this.getModel().updateEntryCache(billEntityCollection);
        this.getView().updateView(API_ENTITY);
    }

    /**
     * Turns the displayed status text back into "1" for pass, "0" for fail and "" for blank; a row
     * whose text matches neither localized string gets no entry, and with duplicate operationIds
     * the last row wins.
     */
    private  Map<String, String> getApiTestStatusMap() {
        DynamicObjectCollection billEntityCollection =  this.getModel().getEntryEntity(API_ENTITY);
        Map<String, String> status = new HashMap<>(1);
        for (int i = 0; i < billEntityCollection.size(); i++) {
            DynamicObject obj = billEntityCollection.get(i);
            String opId = obj.getString(API_ENTITY_FIELD_OPERATION);
            String opstatus = obj.getString("api_test_status");
            if (!StringUtils.isEmpty(opstatus)) {
                // 已显示
                String text = ResManager.loadKDString("通过", "GaiToolBillPlugin_1", "ai-gai-plugin", new Object[0]);
                if (StringUtils.equalsIgnoreCase(opstatus, text)) {
                    status.put(opId, String.valueOf(1));
                } else if (StringUtils.equalsIgnoreCase(opstatus, ResManager.loadKDString("不通过", "GaiToolBillPlugin_2", "ai-gai-plugin", new Object[0]))){
                    status.put(opId, String.valueOf(0));
                }
            } else {
                status.put(opId, "");
            }
        }
        return status;
    }


    /**
     * 修改操作测试状态, 字符颜色
     * @param fieldKey
     * @param row
     * @param foreColor
     */
    private void changeRelationCellStyle(String fieldKey, int row, String foreColor) {
        EntryGrid grid = this.getControl(API_ENTITY);
        CellStyle cs = new CellStyle();
        cs.setFieldKey(fieldKey);
        cs.setRow(row);
        cs.setForeColor(foreColor);
        List<CellStyle> cellStyles = new ArrayList<>(1);
        cellStyles.add(cs);
        grid.setCellStyle(cellStyles);
    }

    /**
     * Builds the OpenAPI config: auth type, compacted schema, the credentials for that auth type,
     * header and body lists, the API list with enable and testStatus, and a trimmed llmSchema; the
     * lists are also cached for afterDoOperation.
     */
    private JSONObject buildToolConfig(final String authType, String swaggerConfig) {
        JSONObject data = new JSONObject();
        data.put("authtype", authType);

        // 移除swaggerConfig中的换行符和table
        if (!StringUtils.isEmpty(swaggerConfig)) {
            try {
                JSONObject obj = JSONObject.parseObject(swaggerConfig);
                // Re-serializes the schema before compacting it; text that is not JSON is logged
                // and kept as entered.
                swaggerConfig = FastJsonUtil.removeWhitespaceAndNewlines(JSONObject.toJSONString(obj));
            } catch (Exception e) {
                logger.error("swagger configuration information error");
            }
        }

        // Each known auth type stores swaggerSchema plus its own credential object; an unknown or
        // empty auth type stores no swaggerSchema at all.
        if (StringUtils.equalsIgnoreCase(authType, AuthType.NO_AUTH.getType())) {
            data.put("swaggerSchema", swaggerConfig);
        } else if (StringUtils.equalsIgnoreCase(authType, AuthType.SERVICE.getType())) {
            data.put("swaggerSchema", swaggerConfig);
            data.put("serviceConfig", this.getServiceAuthConfig());
        } else if (StringUtils.equalsIgnoreCase(authType, AuthType.OAUTH.getType())) {
            data.put("swaggerSchema", swaggerConfig);
            data.put("oauthConfig", this.getOAuthConfig());
        } else if (StringUtils.equalsIgnoreCase(authType, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
            data.put("swaggerSchema", swaggerConfig);
            data.put("cosmicAccessTokenConfig", this.getCosmicAccessTokenConfig());
        }

        JSONArray headers = this.getHeaderList();
        JSONArray bodyParams = this.getRequestBodyParams();
        data.put("bodyParamList", bodyParams);
        data.put("headerList", headers);

        JSONArray apiList = this.getAPIList();
        data.put("apiList", apiList);

        // 转换成精炼后给 STUDIO的swagger, 去除了enable为0的接口
        JSONObject llmSwagger =  buildLLMApiSchema(apiList, swaggerConfig);
        data.put("llmSchema",  FastJsonUtil.removeWhitespaceAndNewlines(JSONObject.toJSONString(llmSwagger)));

        // These cached lists are what afterDoOperation uses to redraw the grids once the save
        // finishes.
        getCache().put(OPENAPI_API_API_LIST_CACHE, apiList.toJSONString());
        getCache().put(OPENAPI_API_HEADERS_CACHE, headers.toJSONString());
        getCache().put(OPENAPI_API_BODY_PARAMS_CACHE, bodyParams.toJSONString());
        return data;
    }

    /**
     * Parses the stored schema again, removes each operation whose enable is 0, then strips
     * externalDocs and tags; when the text is not JSON it returns null. For [{get /pets enable
     * 1},{post /pets enable 0}] only paths./pets.post is removed.
     */
    private JSONObject buildLLMApiSchema(JSONArray apiList, String swaggerConfig) {
        JSONObject swagger;
        try {
            swagger = JSONObject.parseObject(swaggerConfig);
        } catch (Exception e) {
            swagger = null;
        }
        if (swagger != null) {
            // Only these method keys count as operations when deciding whether a path still has
            // any left.
            final String[] supportedMethods = ("get,put,post,delete,options,head,patch,trace").split(",");
            for (int i = 0; i < apiList.size(); i++) {
                JSONObject api = apiList.getJSONObject(i);
                int enable = api.getIntValue("enable");
                String method = api.getString("method");
                String location = api.getString("location");
                if (enable == 0 ) {
                    // 把swaggerConfig中删除
                    deleteApiMethodFromSwagger(swagger, location, method, supportedMethods);
                }
            }
            // 删除tags, externalDocs
            for (String tag : DELETE_TAGS.split(",")) {
                if (swagger.containsKey(tag)) {
                    swagger.remove(tag);
                }
            }
        }
        return swagger;
    }

    /**
     * Removes one method from a path and then drops the whole path when no other supported method
     * remains on it; for /pets holding only post, removing post removes /pets, while keys such as
     * parameters do not keep a path alive.
     */
    private void deleteApiMethodFromSwagger(JSONObject swagger, String location, String method, String[] supportedMethods) {
        if (!swagger.containsKey("paths")) {
            return;
        }
        JSONObject paths = swagger.getJSONObject("paths");
        if (paths == null || paths.isEmpty()) {
            return;
        }
        if (!paths.containsKey(location)) {
            return;
        }
        JSONObject pathObj = paths.getJSONObject(location);
        if (pathObj == null || pathObj.isEmpty()) {
            return;
        }
        if (pathObj.containsKey(method)) {
            pathObj.remove(method);
            Boolean exist = Boolean.FALSE;
            for (String opMethod : supportedMethods) {
                if (! StringUtils.equalsIgnoreCase(opMethod, method) && pathObj.containsKey(opMethod)) {
                    exist = Boolean.TRUE;
                    break;
                }
            }
            if (!exist) {
                // pathObj不存在任何operation
                paths.remove(location);
            }
        }
    }

    /**
     * Merges the cached parse result with the grid: each operation gets testStatus from the
     * displayed text and enable 1 only when its row is ticked; without a cached parse it returns
     * an empty array.
     */
    private JSONArray getAPIList() {
        JSONArray operations = this.getCache().getAsArray(OPENAPI_API_OPERATIONS_CACHE);
        Map<String, String> statusMap =  getApiTestStatusMap();
        JSONArray apiList = new JSONArray(0);
        if (operations == null || operations.isEmpty()) {
            return apiList;
        }
        apiList = new JSONArray(operations.size());
        List<String> selectApis = getAllSelectedAPI();

        for (int i = 0; i < operations.size(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            String operationId = operation.getString("operationId");
            String description = operation.getString("description");
            String method = operation.getString("method");
            String location = operation.getString("location");
            JSONObject opData = new JSONObject();
            opData.put("operationId", operationId);
            opData.put("description", description);
            opData.put("method", method);
            opData.put("location", location);

            if (statusMap == null) {
                opData.put("testStatus", "");
            } else {
                // Any non-empty status other than "1" is normalized to "0"; a missing or empty
                // status stays empty.
                String status = statusMap.get(operationId);
                if (!StringUtils.isEmpty(status)) {
                    if (StringUtils.equalsIgnoreCase(String.valueOf(1), status)) {
                        opData.put("testStatus", status);
                    } else {
                        opData.put("testStatus", String.valueOf(0));
                    }
                } else {
                    // 开关打开了, 没点击操作, 或者切换各种状态
                    opData.put("testStatus", "");
                }
            }

            // With no rows ticked every operation gets enable 0, which makes buildLLMApiSchema
            // remove them all from the trimmed schema.
            if (!selectApis.isEmpty()) {
                if (selectApis.contains(operationId)) {
                    opData.put("enable", 1);
                } else {
                    opData.put("enable", 0);
                }
            } else {
                opData.put("enable", 0);
            }
            apiList.add(opData);
        }
        return apiList;
    }

    /**
     * Maps the grid's selected row numbers to model rows and their operationIds, in the order the
     * grid returns them.
     */
    private List<String> getAllSelectedAPI() {
        List<String> operationIds = new ArrayList<>(1);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(API_ENTITY);
        EntryGrid entryGrid = this.getControl(API_ENTITY);
        int[] rows = entryGrid.getSelectRows();
        for (int row : rows) {
            DynamicObject rowData = dynamicObjects.get(row);
            String operationId = rowData.getString(API_ENTITY_FIELD_OPERATION);
            operationIds.add(operationId);
        }
        return operationIds;
    }


    /**
     * 重新涮新界面, 缓存是没有实效的, 根据缓存设置表格的勾选最新信息
     * @param apiList
     */
    private void setApiSelected(final JSONArray apiList) {
        EntryGrid entryGrid = this.getControl(API_ENTITY);
        JSONObject apiIndexMap =  this.getCache().getAsObject(OPENAPI_API_ENTRY_INDEX_CACHE);
        List<Integer> selectRows = new ArrayList<>();
        for (int i = 0; i < apiList.size(); i++) {
            JSONObject operation = apiList.getJSONObject(i);
            String operationId = operation.getString("operationId");
            int enable = operation.getIntValue("enable");
            int rowIndex = apiIndexMap.getIntValue(operationId);
            if (enable == 1) {
                // getSelectRows方法, 选中的是多少行, 就return几行, 是真的勾选了行
                selectRows.add(rowIndex);
            }
        }
        // Converts the Integer list to an int array through text; for rows [0, 2] the join gives
        // "0,2" and yields {0, 2}, and an empty list yields an empty array so nothing is ticked.
        String[] rowIndexTexts = StringUtils.split(StringUtils.join(selectRows, ","), ",");
        int[] indexes = new int[rowIndexTexts.length];
        for(int i = 0; i< indexes.length; i++) {
            indexes[i] = Integer.parseInt(rowIndexTexts[i]);
        }
        entryGrid.selectRows(indexes, 0);
    }

    /**
     * Records operationId to seq for the rows currently in the grid; it has to run after each grid
     * refill, otherwise setApiSelected ticks rows by stale positions.
     */
    private void recordRowIndex() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(API_ENTITY);
        JSONObject indexMap = new JSONObject(dynamicObjects.size());
        for(DynamicObject dynamicObject : dynamicObjects) {
            String operationId = dynamicObject.getString(API_ENTITY_FIELD_OPERATION);
            int seq = dynamicObject.getInt("seq");
            indexMap.put(operationId, seq);
        }
        this.getCache().put(OPENAPI_API_ENTRY_INDEX_CACHE, JSONObject.toJSONString(indexMap));
    }

    private JSONArray getHeaderList() {
        EntryGrid entryGrid = this.getControl(CONTROL_HEADER_ENTITY);
        // Reads the rows from the grid control's entry data; rows with an empty key are skipped,
        // keys are trimmed and values kept as typed.
        DynamicObject[] dynamicObjects =  entryGrid.getEntryData().getDataEntitys();
        JSONArray headers = new JSONArray();
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String key = dynamicObject.getString("header_key");
                if (StringUtils.isEmpty(key)) {
                    continue;
                }
                String value = dynamicObject.getString("header_value");
                JSONObject item = new JSONObject();
                item.put("key", key.trim());
                item.put("value", value);
                headers.add(item);
            }
        }
        return headers;
    }

    private JSONArray getRequestBodyParams() {
        EntryGrid entryGrid = this.getControl(CONTROL_BODY_ENTITY);
        // Same rules as getHeaderList: rows without a name are dropped, the name is trimmed and
        // the value is left as typed.
        DynamicObject[] dynamicObjects =  entryGrid.getEntryData().getDataEntitys();
        JSONArray bodyParams = new JSONArray();
        if ( dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String key = dynamicObject.getString("body_param_name");
                if (StringUtils.isEmpty(key)) {
                    continue;
                }
                String value = dynamicObject.getString("body_param_value");
                JSONObject item = new JSONObject();
                item.put("paramName", key.trim());
                item.put("paramValue", value);
                bodyParams.add(item);
            }
        }
        return bodyParams;
    }

    private JSONObject getServiceAuthConfig() {
        JSONObject config = new JSONObject();
        // The location selector, parameter name and value are stored under location, paramName and
        // paramValue, the keys showServiceAuthFields reads back.
        config.put("location", this.getModel().getValue(CONTROL_KEY_HEADER_SELECTOR));
        config.put("paramName", this.getModel().getValue(CONTROL_PARAM_NAME));
        config.put("paramValue", this.getModel().getValue(CONTROL_PARAM_VALUE));
        return config;
    }

    private JSONObject getOAuthConfig() {
        JSONObject config = new JSONObject();
        // The control keys double as JSON keys, so renaming one of these controls changes the
        // stored config format and breaks loading of configs saved before.
        config.put(CONTROL_CLIENT_ID, this.getModel().getValue(CONTROL_CLIENT_ID));
        config.put(CONTROL_CLIENT_SECRET, this.getModel().getValue(CONTROL_CLIENT_SECRET));
        config.put(CONTROL_SCOPE, this.getModel().getValue(CONTROL_SCOPE));
        config.put(CONTROL_AUTHORIZATION_URL, this.getModel().getValue(CONTROL_AUTHORIZATION_URL));
        config.put(CONTROL_TOKEN_URL, this.getModel().getValue(CONTROL_TOKEN_URL));
        return config;
    }

    private JSONObject getCosmicAccessTokenConfig() {
        JSONObject config = new JSONObject();
        // Stored under fixed JSON keys, separate from the control keys, and read back by
        // showCosmicAccessTokenAuthFields with the same names.
        config.put("client_id", this.getModel().getValue(CONTROL_COSMIC_CLIENT_ID));
        config.put("client_secret", this.getModel().getValue(CONTROL_COSMIC_CLIENT_SECRET));
        config.put("username", this.getModel().getValue(CONTROL_COSMIC_USERNAME));
        config.put("accountId", this.getModel().getValue(CONTROL_COSMIC_ACCOUNTID));
        config.put("token_url", this.getModel().getValue(CONTROL_COSMIC_ACCESS_TOKEN_URL));
        return config;
    }

    private void showServiceAuthFields(JSONObject serviceConfig) {
        // Fills the controls from the keys getServiceAuthConfig writes.
        this.getModel().setValue(CONTROL_KEY_HEADER_SELECTOR, serviceConfig.get("location"));
        this.getModel().setValue(CONTROL_PARAM_NAME, serviceConfig.get("paramName"));
        this.getModel().setValue(CONTROL_PARAM_VALUE, serviceConfig.get("paramValue"));
    }

    private void showOAuthFields(JSONObject oauthConfig) {
        this.getModel().setValue(CONTROL_CLIENT_ID, oauthConfig.get(CONTROL_CLIENT_ID));
        this.getModel().setValue(CONTROL_CLIENT_SECRET, oauthConfig.get(CONTROL_CLIENT_SECRET));
        this.getModel().setValue(CONTROL_SCOPE, oauthConfig.get(CONTROL_SCOPE));
        this.getModel().setValue(CONTROL_AUTHORIZATION_URL, oauthConfig.get(CONTROL_AUTHORIZATION_URL));
        this.getModel().setValue(CONTROL_TOKEN_URL, oauthConfig.get(CONTROL_TOKEN_URL));
    }

    private void showCosmicAccessTokenAuthFields(JSONObject cosmicConfig) {
        this.getModel().setValue(CONTROL_COSMIC_CLIENT_ID, cosmicConfig.get("client_id"));
        this.getModel().setValue(CONTROL_COSMIC_CLIENT_SECRET, cosmicConfig.get("client_secret"));
        this.getModel().setValue(CONTROL_COSMIC_USERNAME, cosmicConfig.get("username"));
        this.getModel().setValue(CONTROL_COSMIC_ACCOUNTID, cosmicConfig.get("accountId"));
        this.getModel().setValue(CONTROL_COSMIC_ACCESS_TOKEN_URL, cosmicConfig.get("token_url"));
    }

    /**
     * A preset agent gets an empty config_tag; an OpenAPI tool gets the compacted JSON from
     * buildToolConfig; any other type leaves config_tag untouched.
     */
    private void saveOpenAPIConfig() {
        Object value = this.getModel().getValue(CONTROL_AGENT_TYPE);
        String toolType = ObjectUtils.isEmpty(value) ? "" : (String) value;
        if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
            // 内置agent, 不存在配置consfig_tag
            this.getModel().setValue(CONTROL_SWAGGER_CONFIG_TAG, "");
        } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
            Object authTypeObj = this.getModel().getValue(CONTROL_AUTH_TYPE_SELECTOR);
            String authType = ObjectUtils.isEmpty(authTypeObj) ? "" : (String) authTypeObj;
            CodeEdit swaggerEdit = this.getControl(CONTROL_SWAGGER_EDIT);
            String swaggerConfig = swaggerEdit.getText();
            JSONObject configData = this.buildToolConfig(authType, swaggerConfig);
            // WriteMapNullValue keeps keys for empty credential fields, so the stored config keeps
            // the same shape when values are missing.
            String configJson =  JSON.toJSONString(configData,SerializerFeature.WriteMapNullValue,SerializerFeature.WriteDateUseDateFormat);
            String compactJson = FastJsonUtil.removeWhitespaceAndNewlines(configJson);
            this.getModel().setValue(CONTROL_SWAGGER_CONFIG_TAG, compactJson);
        }
    }

    /**
     * Returns true only when at least one row is ticked and every ticked operation shows a pass;
     * for ticked a="1" and b="" it returns false because b is blank.
     */
    private boolean checkSelectedApiIsTestSuccess() {
        Map<String, String> statusMap =  getApiTestStatusMap();
        List<String> selectedApis = getAllSelectedAPI();
        if (selectedApis.isEmpty()) {
            return Boolean.FALSE;
        }

        if (statusMap == null) {
            return Boolean.FALSE;
        }
        StringBuilder sb = new StringBuilder();
        for (String operationId : selectedApis) {
            String status = statusMap.get(operationId);
            // A status passes only when it is non-blank and not "0", which here leaves only "1".
            if (!StringUtils.isBlank(status) && !StringUtils.equalsIgnoreCase(String.valueOf(0), status)) {
                continue;
            }
            sb.append(String.format("api (%s) test no passed", operationId));
        }
        if (StringUtils.isEmpty(sb.toString())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Checks app, class name, action name and both parameter grids in that order, stopping with a
     * tip at the first failure, and finally asks the IGPTService service in the app about the
     * class.
     */
    private boolean validateCusOperation() {
        String className = (String)this.getModel().getValue(KEY_SERVICE_NAME);
        DynamicObject app = (DynamicObject)this.getModel().getValue(KEY_SERVICE_APP);
        String appid = app == null ? "" : app.getString("number");
        // A blank app number, or one the runtime reports as a BOS app, routes the service call to
        // "bos".
        appid = (StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid)) ? "bos" : appid;
        if ( app == null ) {
            this.getView().showTipNotification("请选择应用。");
            return Boolean.FALSE;
        }
        if (StringUtils.isBlank(className)) {
            this.getView().showTipNotification("请输入操作类名。");
            return Boolean.FALSE;
        }
        String action = (String) this.getModel().getValue(KEY_ACTION_NAME);
        if (StringUtils.isBlank(action)) {
            this.getView().showTipNotification("请输入操作名称。");
            return Boolean.FALSE;
        }
        // 输入参数校验
        if (!this.validateInputParams()) {
            return Boolean.FALSE;
        }
        // 输出参数校验
        if (!this.validateOutputParams()) {
            return Boolean.FALSE;
        }
        Map<String, Object> ret = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(appid, "IGPTService", "getObject", new Object[]{className});
        // A null result or missing status maps to -1 and a missing type to ""; status 0 rejects
        // the class, status 1 with a blank type rejects it too, and every other combination
        // passes.
        int status = ret != null && ret.get("status") != null ? (Integer) ret.get("status") : -1;
        String type = ret != null && ret.get("type") != null ? (String) ret.get("type"): "";
        if (status == 0) {
            this.getView().showTipNotification("输入的类名在系统中不存在或不合规范，请检查后操作。");
            return Boolean.FALSE;
        }
        if (status == 1 && StringUtils.isBlank(type)) {
            this.getView().showTipNotification("输入的类名未实现操作接口，请检查后操作。");
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Each input row needs name, type and description; the first blank field shows its tip and
     * stops, and an empty grid counts as valid. Column keys come from the prefix, for example
     * input_var_name.
     */
    private boolean validateInputParams() {
        EntryGrid entryGrid = this.getControl(KEY_INPUT_ENTITY);
        DynamicObject[] entities =  entryGrid.getEntryData().getDataEntitys();
        Boolean valid = Boolean.TRUE;
        if (entities != null && entities.length > 0) {
            for (DynamicObject dynamicObject : entities) {
                String varName = dynamicObject.getString(String.format("%s%s", KEY_VAR_INPUT_PREFIX, KEY_VAR_NAME));
                String varType = dynamicObject.getString(String.format("%s%s", KEY_VAR_INPUT_PREFIX, KEY_VAR_TYPE));
                String varDesc = dynamicObject.getString(String.format("%s%s", KEY_VAR_INPUT_PREFIX, KEY_VAR_DESC));
                if (StringUtils.isBlank(varName)) {
                    valid = Boolean.FALSE;
                    this.getView().showTipNotification("请输入输入参数名称。");
                    break;
                }
                if (StringUtils.isBlank(varType) ) {
                    valid = Boolean.FALSE;
                    this.getView().showTipNotification("请输入输入参数类型。");
                    break;
                }
                if (StringUtils.isBlank(varDesc) ) {
                    valid = Boolean.FALSE;
                    this.getView().showTipNotification("请输入输入参数描述。");
                    break;
                }
            }
        }
        return valid;
    }

    /**
     * Same rules as the input check, on output_var_name, output_var_type and output_var_desc.
     */
    private boolean validateOutputParams() {
        EntryGrid entryGrid = this.getControl(KEY_OUTPUT_ENTITY);
        DynamicObject[] entities =  entryGrid.getEntryData().getDataEntitys();
        Boolean valid = Boolean.TRUE;
        if (entities != null && entities.length > 0) {
            for (DynamicObject dynamicObject : entities) {
                String varName = dynamicObject.getString(String.format("%s%s", KEY_VAR_OUTPUT_PREFIX, KEY_VAR_NAME));
                String varType = dynamicObject.getString(String.format("%s%s", KEY_VAR_OUTPUT_PREFIX, KEY_VAR_TYPE));
                String varDesc = dynamicObject.getString(String.format("%s%s", KEY_VAR_OUTPUT_PREFIX, KEY_VAR_DESC));
                if (StringUtils.isBlank(varName)) {
                    valid = Boolean.FALSE;
                    this.getView().showTipNotification("请输入输出参数名称。");
                    break;
                }
                if (StringUtils.isBlank(varType)) {
                    valid = Boolean.FALSE;
                    this.getView().showTipNotification("请输入输出参数类型。");
                    break;
                }
                if (StringUtils.isBlank(varDesc) ) {
                    valid = Boolean.FALSE;
                    this.getView().showTipNotification("请输入输出参数描述。");
                    break;
                }
            }
        }
        return valid;
    }

    private void saveCustomActionConfig() {
        JSONObject configData = this.buildCustomActionConfig();
        // The compact form is cached for afterDoOperation while config_tag gets the version that
        // keeps null values.
        this.getCache().put(KEY_CUSTOM_ACTION_CONFIG_CACHE, JSONObject.toJSONString(configData));
        String configJson =  JSON.toJSONString(configData,SerializerFeature.WriteMapNullValue,SerializerFeature.WriteDateUseDateFormat);
        String compactJson = FastJsonUtil.removeWhitespaceAndNewlines(configJson);
        this.getModel().setValue(CONTROL_SWAGGER_CONFIG_TAG, compactJson);
    }

    /**
     * appId is the app's number, or "bos" when it is blank or a BOS app, and app is the app's id,
     * which showCustomActionInfo later writes back into the app field.
     */
    private JSONObject buildCustomActionConfig() {
        String className = (String)this.getModel().getValue(KEY_SERVICE_NAME);
        DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(KEY_SERVICE_APP);
        String appId = null;
        String app = null;
        if (dynamicObject != null) {
            appId = dynamicObject.getString("number");
            app = dynamicObject.getString("id");
        }
        if (StringUtils.isBlank(appId) || BOSRuntime.isBOSApp(appId)) {
            appId = "bos";
        }
        String action = (String) this.getModel().getValue(KEY_ACTION_NAME);
        JSONObject config = new JSONObject();
        config.put("appId", appId);
        config.put("app", app);
        config.put("serviceName", className);
        config.put("action", action);

        // Removing the underscore turns the prefixes into the type names "input" and "output" that
        // buildCustomActionParams expects.
        JSONArray inputParams = this.buildCustomActionParams(KEY_VAR_INPUT_PREFIX.replace("_", ""));
        JSONArray outputParams = this.buildCustomActionParams(KEY_VAR_OUTPUT_PREFIX.replace("_", ""));
        config.put("inputParams", inputParams);
        config.put("outputParams", outputParams);
        return config;
    }

    /**
     * Copies every row of the chosen grid, blank ones included, with no filtering;
     * validateCusOperation runs before this on save.
     */
    private JSONArray buildCustomActionParams(String type) {
        String grid = "";
        String prefix = "";
        if (StringUtils.equalsIgnoreCase(type, "input")) {
            grid = KEY_INPUT_ENTITY;
            prefix = KEY_VAR_INPUT_PREFIX;
        } else if (StringUtils.equalsIgnoreCase(type, "output")) {
            grid = KEY_OUTPUT_ENTITY;
            prefix = KEY_VAR_OUTPUT_PREFIX;
        }
        EntryGrid entryGrid = this.getControl(grid);
        JSONArray params = new JSONArray();
        DynamicObject[] entities = entryGrid.getEntryData().getDataEntitys();
        for (DynamicObject dynamicObject : entities) {
            String varName = dynamicObject.getString(String.format("%s%s",prefix, KEY_VAR_NAME));
            String varType = dynamicObject.getString(String.format("%s%s", prefix, KEY_VAR_TYPE));
            String varDesc = dynamicObject.getString(String.format("%s%s", prefix, KEY_VAR_DESC));
            JSONObject param = new JSONObject();
            param.put("paramName", varName);
            param.put("paramType", varType);
            param.put("paramDesc",varDesc);
            params.add(param);
        }

        return params;
    }

    /**
     * Restores the fields from a saved custom action config; the app field is set from the saved
     * app id, and an operationId is cached under operation_id when the config holds one.
     */
    private void showCustomActionInfo(String config) {
        JSONObject customAction = JSONObject.parseObject(config);
        String app = customAction.getString("app");
        this.getModel().setValue(KEY_SERVICE_APP, app);
        this.getModel().setValue(KEY_SERVICE_NAME, customAction.getString("serviceName"));
        this.getModel().setValue(KEY_ACTION_NAME, customAction.getString("action"));
        if (customAction.containsKey("operationId")) {
            this.getCache().put("operation_id", customAction.getString("operationId"));
        }

        JSONArray inputParams = customAction.getJSONArray("inputParams");
        this.showCustomActionParams(KEY_VAR_INPUT_PREFIX.replace("_", ""), inputParams);

        JSONArray outputParams = customAction.getJSONArray("outputParams");
        this.showCustomActionParams(KEY_VAR_OUTPUT_PREFIX.replace("_", ""), outputParams);
    }
    /**
     * Clears the chosen grid and refills it from paramName, paramType and paramDesc, writing them
     * to the columns built from the prefix; a null or empty list leaves the grid empty.
     */
    private void showCustomActionParams(String type, JSONArray params) {
        String grid = "";
        String prefix = "";
        if (StringUtils.equalsIgnoreCase(type, "input")) {
            grid = KEY_INPUT_ENTITY;
            prefix = KEY_VAR_INPUT_PREFIX;
        } else if (StringUtils.equalsIgnoreCase(type, "output")) {
            grid = KEY_OUTPUT_ENTITY;
            prefix = KEY_VAR_OUTPUT_PREFIX;
        }
        this.getModel().deleteEntryData(grid);
        DynamicObjectCollection billEntityCollection =  this.getModel().getEntryEntity(grid);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(grid).getDynamicObjectType();
        if (params == null || params.isEmpty()) {
            return;
        }
        for (int i= 0; i < params.size(); i++) {
            JSONObject param = params.getJSONObject(i);
            String varName = param.getString("paramName");
            String varType = param.getString("paramType");
            String varDesc = param.getString("paramDesc");
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set(String.format("%s%s", prefix, KEY_VAR_NAME), varName);
            dynamicObject.set(String.format("%s%s", prefix, KEY_VAR_TYPE), varType);
            dynamicObject.set(String.format("%s%s", prefix, KEY_VAR_DESC), varDesc);
            billEntityCollection.add(dynamicObject);
        }

        this.getModel().updateEntryCache(billEntityCollection);
        this.getView().updateView(grid);
    }

    private void selectCustomAction() {
        // Locks the number and shows only the custom action panel, hiding both OpenAPI panels.
        this.getView().setEnable(Boolean.FALSE, CONTROL_NUMBER);
        this.getView().setVisible(Boolean.FALSE, CONTROL_THD_OPENAPI_CONFIG);
        this.getView().setVisible(Boolean.FALSE, CONTROL_THD_AUTH);
        this.getView().setVisible(Boolean.TRUE, CUSTOM_ACTION_CONFIG);
    }

    /**
     * Offers only THIRD_OPENAPI and COSMIC_ACTION, so AGENT_PRESET cannot be picked on forms that
     * call this.
     */
    private void initToolTypeSelectCombo() {
        List<ToolConstant.ToolType> types = new ArrayList<>();
        types.add(ToolConstant.ToolType.THIRD_OPENAPI);
        types.add(ToolConstant.ToolType.COSMIC_ACTION);
        ComboEdit selector = this.getControl(CONTROL_AGENT_TYPE);
        List<ComboItem> items = new ArrayList<>(types.size());
        for (ToolConstant.ToolType type : types) {
            ComboItem ci = new ComboItem();
            ci.setCaption(new LocaleString(type.getTypeName()));
            ci.setValue(type.getType());
            items.add(ci);
        }
        selector.setComboItems(items);
    }

    private void initCosmicAction() {
        // ToolType类型加上云星空
        this.initToolTypeSelectCombo();
        // The value is set after the combo items so COSMIC_ACTION is a listed choice.
        this.getModel().setValue(CONTROL_AGENT_TYPE, ToolConstant.ToolType.COSMIC_ACTION.getType());
        this.selectCustomAction();
    }
}
