/*
 * Backs a prompt editing form and its embedded HTML playground control. On binding it gives an
 * unsaved record a generated id, fills the combo lists, seeds or locks the output-variable rows,
 * loads knowledge-base document counts, pushes the variable map to the playground and locks
 * encrypted or preset prompts. Entry edits and the save button run the same variable-name checks
 * (letters, digits and underscore; no repeats), a five-row cap and a same-type knowledge-base
 * check. Playground messages arrive in customEvent, are dispatched by invokeCustom on
 * RequestActionType, and the reply goes back through sendCustom. The chat session id is kept in
 * the page cache under "chatSessionId" and shared by the test run, stop requests and the
 * privacy-agreement callback.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.field.type.OutFieldType;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description gpt提示词编辑插件
 */
public class GaiPromptPlugin extends AbstractFormPlugin implements ClickListener {

    private static Log logger = LogFactory.getLog(GaiPromptPlugin.class);
    private final static String toolbar = "tbmain";
    private final static String bar_save = "bar_save";
    private final static String bar_run = "bar_run";
    /**
     * Used as a case label on the raw event name in customEvent, so it must stay a compile-time
     * constant.
     */
    private final static String getChatInfo = "getChatInfo";
    /**
     * Caps the number of custom variable rows in var_configs and also sizes the variable map built
     * in injectInfo.
     */
    private final static int entry_max_size = 5;
    /**
     * Anchored at both ends, so find() acts as a whole-string match. For example "user_id1" passes
     * and "user-id" fails, and an empty value fails because + needs at least one character.
     */
    private final static String regex = "^[a-zA-Z0-9_]+$";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks are routed to beforeItemClick, where the save validation runs.
        Toolbar tbmain = this.getView().getControl(toolbar);
        tbmain.addItemClickListener(this);
        this.addClickListeners(bar_run);
    }

    @Override
    public void afterBindData(EventObject e) {
        //新增id
        DynamicObject entity = this.getModel().getDataEntity(true);
        // A record that is not yet stored in gai_prompt gets a freshly generated long id. Later
        // steps that read "id", such as building the test-run Prompt, then have a value before the
        // first save.
        Object pkValue = entity.getPkValue();
        boolean exists = QueryServiceHelper.exists("gai_prompt", pkValue);
        if (!exists) {
            long pkId = ORM.create().genLongId("gai_prompt");
            entity.set("id", pkId);
            this.getView().updateView("gai_prompt");
        }

        //语言模型下拉列表
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem();
        ComboEdit languageModel = this.getView().getControl("language_model");
        languageModel.setComboItems(comboItems);

        //自定义变量、输出变量类型下拉列表
        List<ComboItem> varTypeComboItem = GaiFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit varType = this.getView().getControl("var_type");
        varType.setComboItems(varTypeComboItem);
        ComboEdit outVarType = this.getView().getControl("out_var_type");
        outVarType.setComboItems(varTypeComboItem);

        // With no output rows, the predefined GPT output row is created. Otherwise that row
        // (matched case-insensitively) keeps its name, label and type locked, and every other row
        // has JSON parsing disabled.
        DynamicObjectCollection outVars = this.getModel().getEntryEntity("out_var_configs");
        if (Objects.nonNull(outVars)) {
            if (outVars.size() == 0) {
                setOutPreVar();
            } else {
                for (int i = 0; i < outVars.size(); i++) {
                    String outVar = outVars.get(i).getString("out_var");
                    if (OutPreVar.GPT_OUTPUT.getVar().equalsIgnoreCase(outVar)) {
                        this.getView().setEnable(Boolean.FALSE, i, "out_var", "out_var_name", "out_var_type");
                    } else {
                        this.getView().setEnable(Boolean.FALSE, i, "out_json_analysis");
                    }
                }
            }
        }

        //处理文档总数
        DynamicObjectCollection docs = this.getModel().getEntryEntity("prompt_repo_config");
        // For each knowledge-base row, file_total is read from gai_repo_info by the repository's
        // primary key and shown as that row's doc_total.
        for (int i = 0; i < docs.size(); i++) {
            DynamicObject repoInfo = docs.get(i).getDynamicObject("repoid");
            Object repoId = repoInfo.getPkValue();
            DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "file_total", new QFilter[]{new QFilter("id", QCP.equals, repoId)});
            getModel().setValue("doc_total", repo.getInt("file_total"), i);
        }

        // The variable map is pushed before setStatus so the playground is filled even when the
        // form is then switched to view-only.
        injectInfo();
        setStatus();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only deleting a custom variable row changes what the playground must show, so the
        // variable map is re-sent just in that case.
        String name = e.getEntryProp().getName();
        switch(name) {
            case "var_configs":
                injectInfo();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Adding a custom variable row is cancelled once five rows exist, so the sixth add shows
        // the tip; a missing collection counts as zero rows.
        if (source instanceof NewEntry) {
            String entityId = ((NewEntry) source).getEntityId();
            switch (entityId) {
                case "var_configs":
                    DynamicObjectCollection customRows = getView().getModel().getEntryEntity("var_configs");
                    int customSize = Objects.nonNull(customRows) ? customRows.size() : 0;
                    if (customSize >= entry_max_size) {
                        getView().showTipNotification("变量个数限制" + entry_max_size + "个，请删除后重新添加。");
                        args.setCancel(true);
                    }
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "repoid":
                // The changed repository belongs to the current row, so that row's doc_total is
                // refreshed. Its type is copied into repotype, which checkRepo compares across
                // rows on save.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("prompt_repo_config");
                DynamicObjectCollection repos = this.getModel().getDataEntity(true).getDynamicObjectCollection("prompt_repo_config");
                DynamicObject doc = repos.get(rowIndex);
                DynamicObject repoInfo = doc.getDynamicObject("repoid");
                if (repoInfo != null) {
                    Object repoId = repoInfo.getPkValue();
                    DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "file_total", new QFilter[]{new QFilter("id", QCP.equals, repoId)});
                    getModel().setValue("doc_total", repo.getInt("file_total"), rowIndex);
                    getModel().setValue("repotype",repoInfo.getString("type"));
                }
                break;
            // Changing a variable's key or label re-sends the whole map so the playground editor
            // matches the entry.
            case "var":
            case "var_name":
                injectInfo();
                break;
            // All output variables are re-checked in row order with a fresh set. The first row
            // that fails the format or repeats an earlier name is removed and the entry redrawn.
            // For example, names "a","b","a" drop the third row, which need not be the row just
            // edited.
            case "out_var":
                DynamicObjectCollection outEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("out_var_configs");
                if (Objects.nonNull(outEntries)) {
                    Set<String> outVarSet = new HashSet<>(outEntries.size());
                    Pattern pattern = Pattern.compile(regex);
                    for (DynamicObject out : outEntries) {
                        String outVar = out.getString("out_var");
                        if (checkVar(true, pattern, outVarSet, outVar)) {
                            outEntries.remove(out);
                            this.getView().updateView("out_var_configs");
                            return;
                        }
                    }
                    // JSON parsing is only switched on for the current row once its name equals
                    // the GPT output variable; afterAddRow leaves new rows with it off.
                    int outVarRowIndex = this.getModel().getEntryCurrentRowIndex("out_var_configs");
                    String currentOutVar = (String) this.getModel().getValue("out_var", outVarRowIndex);
                    if (OutPreVar.GPT_OUTPUT.getVar().equalsIgnoreCase(currentOutVar)) {
                        this.getView().setEnable(Boolean.TRUE, outVarRowIndex, "out_json_analysis");
                    }
                }
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldName = e.getKey();
        // The chosen model must be one of the configured AI capability center instances. Otherwise
        // the postback is cancelled, the field is redrawn to its previous value, and the user is
        // told to configure the model API parameters.
        if ("language_model".equals(fieldName)) {
            String languageModel = (String) e.getValue();
            List<String> instanceList = AiccService.getAiccInstanceList();
            if (!instanceList.contains(languageModel)) {
                this.getView().updateView(fieldName);
                e.setCancel(true);
                this.getView().showConfirm("未配置语言模型，请进入【AI能力中心】→【服务实例】列表中配置模型API参数。", MessageBoxOptions.OK);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        switch (name) {
            // Each newly added output row starts with JSON parsing disabled, whatever its position
            // in the entry.
            case "out_var_configs":
                RowDataEntity[] rows = e.getRowDataEntities();
                for (RowDataEntity row : rows) {
                    int rowIndex = row.getRowIndex();
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "out_json_analysis");
                }
                break;
        }
    }

    private void injectInfo() {
        // Maps each variable key to its label, skipping rows where either is empty. If two rows
        // share a key, the later row's label wins.
        Map<String, String> varMap = new HashMap<>(entry_max_size);
        DynamicObjectCollection custVars = this.getModel().getEntryEntity("var_configs");
        if (Objects.nonNull(custVars)) {
            for (DynamicObject custVar : custVars) {
                String var = custVar.getString("var");
                String varName = custVar.getString("var_name");
                if (StringUtils.isNotEmpty(var) && StringUtils.isNotEmpty(varName)) {
                    varMap.put(var, varName);
                }
            }
        }
        //变量为空时也需要推送进去，清空上一次编辑框
        Map<String, Object> sendVarMapData = ResultVoHelper.buildInjectInfo(varMap);
        sendCustom(sendVarMapData);
        // Runs after the map is sent, and on every call, including bind, deletes and key or label
        // edits.
        GaiUtils.newContextInPrompt(this.getView());
    }

    /**
     * Only called when the output entry is empty, so the single new row is index 0. It is filled
     * with the GPT output name, label and type, with JSON parsing set off.
     */
    private void setOutPreVar() {
        this.getModel().batchCreateNewEntryRow("out_var_configs", 1);
        this.getModel().setValue("out_var", OutPreVar.GPT_OUTPUT.getVar(), 0);
        this.getModel().setValue("out_var_name", OutPreVar.GPT_OUTPUT.getName(), 0);
        this.getModel().setValue("out_var_type", OutPreVar.GPT_OUTPUT.getType().getType(), 0);
        this.getModel().setValue("out_json_analysis", 0, 0);
        //out_var, out_var_name, out_var_type字段不可编辑
        this.getView().setEnable(Boolean.FALSE, 0, "out_var", "out_var_name", "out_var_type");
        this.getView().updateView("out_var_configs");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Save runs three checks in order: custom variable names, then at least one output
            // variable, then the same knowledge-base type. The first failure cancels the click
            // after its own tip; a null output collection does not block saving.
            case bar_save:
                // 判断变量是否重复
                if (checkVarAll(true)) {
                    evt.setCancel(true);
                    return;
                }
                // 校验 输出变量至少一个
                DynamicObjectCollection outEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("out_var_configs");
                if (Objects.nonNull(outEntries) && outEntries.size() == 0) {
                    String message = ResManager.loadKDString("输出变量至少配置一个。", "GaiServiceInfoPlugin_4", "ai-gai-plugin", new Object[0]);
                    getView().showTipNotification(message);
                    evt.setCancel(true);
                    return;
                }
                // 判断知识库是否为同个类型
                if (!checkRepo()) {
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断知识库是否为同个类型
     *
     * @return 是否通过  true-通过  false-不通过
     */
    private boolean checkRepo() {
        // Rows with a blank repotype are ignored, and the first non-blank type becomes the
        // reference. For example, types "A", "", "B" fail at the third row, while an empty entry
        // passes.
        DynamicObjectCollection repoEntries = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("prompt_repo_config");
        if (null != repoEntries && !repoEntries.isEmpty()) {
            String firstRepoType = "";
            for (DynamicObject repo : repoEntries) {
                String type = repo.getString("repotype");
                if (StringUtils.isBlank(type)) {
                    continue;
                }
                if (StringUtils.isBlank(firstRepoType)) {
                    firstRepoType = type;
                } else {
                    if (!firstRepoType.equals(type)) {
                        String message = ResManager.loadKDString("请关联同类型的知识库。", "GaiServiceInfoPlugin_5", "ai-gai-plugin", new Object[0]);
                        getView().showTipNotification(message);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // 校验自定义变量名称
    private boolean checkVarAll(boolean showTop) {
        // Returns true when validation fails, stopping at the first bad row. One set is shared
        // across all rows, so a name that repeats an earlier row's name is caught. showTop only
        // controls whether the tip is displayed.
        DynamicObjectCollection customRows = getView().getModel().getEntryEntity("var_configs");
        int customSize = Objects.nonNull(customRows) ? customRows.size() : 0;
        Set<String> varSet = new HashSet<>(customSize);
        Pattern pattern = Pattern.compile(regex);
        if (Objects.nonNull(customRows)) {
            for (DynamicObject row : customRows) {
                String varValue = row.getString("var");
                if (checkVar(showTop, pattern, varSet, varValue)) return true;
            }
        }
        return false;
    }

    /**
     * 校验变量名称格式及是否重复
     *
     * @param showTop 是否顶部展示
     * @param pattern 校验规则
     * @param varSet  保存var变量名称集合
     * @param varValue var变量名称
     * @return 是否校验不通过  true-不通过  false-通过
     */
    private boolean checkVar(boolean showTop, Pattern pattern, Set<String> varSet, String varValue) {
        // Format is checked before duplication. Only valid, first-seen names are added to the set,
        // so with "x","x" the second row is reported as a duplicate.
        boolean invalidFormat = !pattern.matcher(varValue).find();
        if (invalidFormat) {
            if (showTop) {
                String message = ResManager.loadKDString("变量只能输入英文字母、数字和下划线，请重新输入。", "GaiServiceInfoPlugin_0", "ai-gai-plugin", new Object[0]);
                getView().showTipNotification(message);
            }
            return true;
        }
        if (varSet.contains(varValue)) {
            if (showTop) {
                String message = ResManager.loadKDString("变量不可重复，请重新输入。", "GaiServiceInfoPlugin_1", "ai-gai-plugin", new Object[0]);
                getView().showTipNotification(message);
            }
            return true;
        }
        varSet.add(varValue);
        return false;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * 监听html自定义控件抛出的消息
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Every playground event first goes through invokeCustom and its reply is sent back. For
        // getChatInfo no case matches there, so an empty map is sent before the checks below.
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        Map<String, Object> resp = invokeCustom(this.getView(), eventName, eventArgs);
        sendCustom(resp);

        switch (eventName) {
            case getChatInfo:

                // Empty required fields are gathered into one message. For example, empty number
                // and name give "编码,名称," followed by "不能为空".
                StringBuilder msg = new StringBuilder();
                DynamicObject prompt = getModel().getDataEntity(true);

                //校验编码
                String number = prompt.getString("number");
                if (StringUtils.isEmpty(number)) {
                    msg.append("编码,");
                }
                //校验名称
                String name = prompt.getString("name");
                if (StringUtils.isEmpty(name)) {
                    msg.append("名称,");
                }
                //校验语言模型
                String languageModel = prompt.getString("language_model");
                if (StringUtils.isEmpty(languageModel)) {
                    msg.append("语言模型,");
                }
                //校验模型风格
                String modelStyle = prompt.getString("model_style");
                if (StringUtils.isEmpty(modelStyle)) {
                    msg.append("模型风格,");
                }
                // Read from the form as-is, so for an encrypted prompt this is the placeholder
                // text written by setStatus.
                String promptStr = prompt.getString("prompt_tag");
                if (StringUtils.isNotEmpty(msg.toString())) {
                    msg.append("不能为空");
                    this.getView().showTipNotification(msg.toString());
                    return;
                }

                // Uses the same variable and output checks as save, but only returns instead of
                // cancelling; on success the model, style and template are sent to the playground.
                if (checkVarAll(true)) {
                    return;
                }
                // 校验 输出变量至少一个
                DynamicObjectCollection outEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("out_var_configs");
                if (Objects.nonNull(outEntries) && outEntries.size() == 0) {
                    String message = ResManager.loadKDString("输出变量至少配置一个。", "GaiServiceInfoPlugin_4", "ai-gai-plugin", new Object[0]);
                    getView().showTipNotification(message);
                    return;
                }

                Map<String, Object> resultMap = ResultVoHelper.buildGetChatInfo(languageModel,modelStyle,promptStr);
                sendCustom(resultMap);
                break;
            default:
                break;
        }
    }

    /**
     * 发送数据到html中执行
     */
    private void sendCustom(Map<String, Object> resp) {
        // Does nothing when the form has no gai_gpt_playground control.
        CustomControl ctrl = this.getControl("gai_gpt_playground");
        if (ctrl != null) {
            ctrl.setData(resp);
        }
    }

    private Map<String, Object> invokeCustom(IFormView formView, String eventName, String eventArgs) {
        // valueOf throws for any event name that is not a RequestActionType constant, before any
        // case runs.
        RequestActionType requestActionType = RequestActionType.valueOf(eventName);
        JSONObject requestData = JSONObject.parseObject(eventArgs);
        Map<String, Object> resultMap = new HashMap<>();
        // A request without an id falls back to the page-cached session id, except newChat, which
        // creates its own below.
        String chatSessionId = requestData.getString("id");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(chatSessionId) && !kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(requestActionType.name(), RequestActionType.newChat.name())) {
            chatSessionId = getChatSessionId();
        }
        Context context;
        switch(requestActionType) {
            case initial:
                //设置formView的slideEnv参数
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                formShowParameter.setCustomParam("slideEnv", SLIDEENV.PLAYGROUND);
                GaiUtils.newContextInSlide(getView(), null);
                chatSessionId = getChatSessionId();
                //初始化配置信息，供前端页面使用
                GaiInitConfig gaiInitConfig = new GaiInitConfig(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, SLIDEENV.PLAYGROUND, chatSessionId, null, null);
                // Whether the current user has already accepted the privacy agreement is passed to
                // the page with the initial config.
                gaiInitConfig.setUserAgree(GptPrivacyHelper.isUserAgree(RequestContext.get().getCurrUserId()));
                resultMap = ResultVoHelper.buildInitial(gaiInitConfig);
                break;
            case newChat:
                GaiUtils.newContextInSlide(getView(), null);
                // The id of the newly created context is returned under "id" so the page can use
                // it on later requests.
                chatSessionId = getChatSessionId();
                JSONObject dataJo = new JSONObject();
                dataJo.put("id", chatSessionId);
                resultMap = ResultVoHelper.buildResult(ResultActionType.newChat.name(), dataJo);
                break;
            case playgroundChat:
                boolean stream = requestData.getBoolean("stream");
                String promptTemplate = requestData.getString("promptTemplate");
                DynamicObject promptInfo = getModel().getDataEntity(true);
                boolean isEncrypted = (Boolean) getModel().getValue("isencrypted");

                // When encrypted, the form fields hold only the placeholder text set by setStatus,
                // so the template is the stored prompt, which the prompt service decrypts for the run.
                if (isEncrypted) {// 加密状态，提示词取已保存的提示词（运行时解密）
                    promptTemplate = PromptService.getById((Long) getModel().getValue("id")).getPrompt();
                }

                String input = requestData.getString("input");
                String serviceNumber = requestData.getString("llm");
                // The model number sent by the page selects a service. The service's "llm" value
                // picks the LLM enum, falling back to the service number itself when blank. A
                // missing or empty service raises a business exception.
                Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
                //查询提示词对应的算法服务
                if (service != null && !service.isEmpty()) {
                    String llmNumber = (String)service.get("llm");
                    if(kd.bos.dataentity.utils.StringUtils.isEmpty(llmNumber)) {
                        llmNumber = serviceNumber;
                    }
                    LLM llm = LLM.parse(llmNumber);
                    LlmStyle llmStyle = LlmStyle.parse(requestData.getString("llmStyle"));
                    Map<String, String> variableMap = GaiUtils.toMap(requestData.getJSONObject("variableMap"));
                    // Every linked knowledge-base row contributes its repository primary key to
                    // the run.
                    DynamicObjectCollection repos = promptInfo.getDynamicObjectCollection("prompt_repo_config");
                    List<Long> repoIds = new ArrayList<>(repos.size());
                    for(DynamicObject repoRow : repos) {
                        DynamicObject repo = repoRow.getDynamicObject("repoid");
                        repoIds.add((Long) repo.getPkValue());
                    }
                    BigDecimal count = promptInfo.getBigDecimal("remembercount");
                    // 构建提示词的调用参数
                    Prompt prompt = new Prompt();
                    prompt.setId((Long) getModel().getValue("id"));//提示词信息
                    prompt.setLlm(llm);//语言模型
                    prompt.setServiceNumber(serviceNumber);//算法服务
                    prompt.setLlmStyle(llmStyle);//模型风格
                    prompt.setPrompt(promptTemplate);//主提示词
                    prompt.setRemembercount(count.intValue());//支持的上下文数量
                    prompt.setRepoIds(repoIds);//知识库
                    // The test run always uses one fixed string output, "prompt_output", rather
                    // than the form's configured output variables.
                    prompt.setPromptOutVarList(Collections.singletonList(new PromptOutVar("prompt_output", "GPT提示输出", OutFieldType.STRING.getType(), false)));//输出参数
                    prompt.setCreateTime((Date) getModel().getValue("createtime"));//创建时间
                    try {
                        // Only a FAKE_OK result is turned into an error reply. Otherwise the map
                        // stays empty, and output reaches the page through the callback message
                        // built in sendAsync, which names the same control key.
                        Result result = sendAsync(input, prompt, stream, variableMap);
                        if (result.getErrorCode().equals(Errors.FAKE_OK)) {
                            resultMap = ResultVoHelper.buildFakeErrMsg(Errors.LLM_ERROR.getCode(), result.getErrorCode().getMessage(), null);
                        }
                    } catch (Exception exception) {
                        logger.error("GaiPrompt错误", exception);
                        resultMap = ResultVoHelper.buildErrMsg(Errors.LLM_ERROR.getCode(), exception.getMessage(), null);
                    }
                    break;
                } else throw new KDBizException("提示对应的算法服务不存在。");
            case stopStream:
                String taskId = requestData.getString("taskId");
                // The stop request runs against the context cached for this chat session, using
                // the task id supplied by the page and a flow id of 0.
                context = FlowCacheData.getContext(chatSessionId);
                StopStreamMessage stopStreamMessage = new StopStreamMessage();
                stopStreamMessage.setTaskId(taskId);
                stopStreamMessage.setFlowId(0L);
                Result result = HandlerFactory.runHandler(context, stopStreamMessage);

                // The loaded text contains a {} placeholder that the logger fills with the handler
                // result as JSON.
                String message = ResManager.loadKDString("提示词测试关闭流信息输出:{}。", "GaiServiceInfoPlugin_6", "ai-gai-plugin", new Object[0]);
                logger.info(message, JsonUtil.toJson(result));

                break;
            case showAgreement:
                // The "showAgreement" page-cache flag stops a second agreement modal from opening
                // while one is already open; closedCallBack clears it.
                String pageId = this.getView().getPageCache().get("showAgreement");
                if (StringUtils.isNotEmpty(pageId)) {
                    return resultMap;
                }
                this.getView().getPageCache().put("showAgreement", "true");

                // The agreement form opens modally, and its close is reported back under the
                // "agreementClose" action id.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("gai_privacy_agreement");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCloseCallBack(new CloseCallBack(this, "agreementClose"));
                fsp.setCustomParam("agreementType", "userAgreement");
                this.getView().showForm(fsp);
                //不break，继续执行default分支
            default:
                // Also reached by falling through from showAgreement, so that case returns an
                // empty map as well.
                resultMap = new HashMap<>();
        }
        return resultMap;
    }

    private String getChatSessionId() {
        // The same page-cache key is read in sendAsync and closedCallBack, so all of them share
        // one chat session.
        return this.getView().getPageCache().get("chatSessionId");
    }

    private Result sendAsync(String input, Prompt prompt, boolean stream, Map<String, String> varParams) {
        IPageCache pageCache = this.getView().getPageCache();
        String chatSessionId = pageCache.get("chatSessionId");
        // The callback is addressed to the playground control and asks for parsed output, so
        // results are delivered there asynchronously rather than through the return value.
        PromptTestCallbackMessage callbackMessage = new PromptTestCallbackMessage("gai_gpt_playground");
        callbackMessage.setChatSessionId(chatSessionId);
        callbackMessage.setParseOutput(true);
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        llmMessage.setUserInput(input);
        llmMessage.setPrompt(prompt);
        llmMessage.setStream(stream);
        llmMessage.setParamMap(varParams);
        // Runs against the context cached for the page's session id; initial or newChat must have
        // created one first.
        return HandlerFactory.runHandler(FlowCacheData.getContext(chatSessionId), llmMessage);
    }

    /**
     * 设置表单状态
     */
    private void setStatus() {
        // For an encrypted prompt, both prompt fields are overwritten with placeholder text so the
        // stored prompt is not shown. playgroundChat then loads the real prompt by id instead.
        boolean isEncrypted = (Boolean) getModel().getValue("isencrypted");
        boolean isPreset = (Boolean) getModel().getValue("ispreset");
        if (isEncrypted) {
            getModel().setValue("prompt", "该提示词已被加密");
            getModel().setValue("prompt_tag", "该提示词已被加密");
            this.getView().updateView("prompt");
            this.getView().updateView("prompt_tag");
        }
        // Encrypted or preset prompts switch the bill to view status and disable the entry toolbar
        // buttons for both variable entries plus the listed extra items.
        if (isEncrypted || isPreset) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
            this.getView().setEnable(Boolean.FALSE, "newentry", "deleteentry", "moveentryup", "moveentrydown",
                    "newentry_out", "deleteentry_out", "moveentryup_out", "moveentrydown_out","advconbaritemap2","advconbaritemap3","advconbaritemap4","advconbaritemap5");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // The agreement flag is cleared on every callback, whatever its action id, so the
        // agreement can be shown again later.
        this.getView().getPageCache().remove("showAgreement");
        if ("agreementClose".equals(actionId)) {
            CustomControl customControl = this.getControl("gai_gpt_playground");
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            //获取会话id
            String chatSessionId = this.getView().getPageCache().get("chatSessionId");
            //初始化信息
            GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
            // Only the two known answers set the agreement state; any other returned value leaves
            // the config as constructed before it is sent to the playground.
            if ("userAgree".equals(returnData)) {
                gaiInitConfig.setUserAgree(true);
            }else if("userDisagree".equals(returnData)) {
                gaiInitConfig.setUserAgree(false);
            }
            Map<String, Object> resultMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
            customControl.setData(resultMap);
        }
    }
}
