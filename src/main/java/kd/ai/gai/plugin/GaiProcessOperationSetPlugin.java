/*
 * Drives the property form of one node in a process designer and adapts it to the node kind:
 * start, end, message, preset operation or custom operation. initData reads the node id and type
 * from the form's show parameters. It fills the header fields and the input/output entry grids
 * from the Flow, or, for operation nodes, from a stored gai_operation record. afterBindData and
 * afterAddRow then hide or disable columns for the node kind, and propertyChanged looks up the
 * entered class remotely and rejects reserved or duplicate parameter names. nodeValidate checks
 * custom operations, and saveDataToFlow writes the grids back into the Flow as Var lists and
 * VarMapper links whose source text is a node id and a variable name joined by "#".
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.common.Constant_ProcessSet;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 自定义操作
 */
public class GaiProcessOperationSetPlugin extends AbstractGaiProcessSetPlugin {

    /**
     * Used only to record failures of the remote class lookup in propertyChanged.
     */
    private static final Log log = LogFactory.getLog(GaiProcessOperationSetPlugin.class);

    /**
     * Entity name used both to load an existing operation record by id and to build a new one in
     * createCusOperation.
     */
    private static final String ENTITY_OPERATION = "gai_operation";

    private static final String KEY_ADV_INPUT = "inputadv";
    private static final String KEY_ADV_OUTPUT = "outputadv";
    private static final String KEY_ADV_BASE = "baseadv";
    private static final String KEY_SERVICENAME = "servicename";
    private static final String KEY_APP = "app";
    private static final String KEY_APPID = "appid";
    private static final String KEY_ACTION = "action";
    private static final String KEY_OPERATION = "operationtype";

    /**
     * Keys of the two entry grids; the column keys below belong to rows of these grids and are
     * read and written row by row.
     */
    private static final String KEY_ENTRYENTITY_INPUT = "input";
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_INPUT_NAME = "input_name";
    private static final String KEY_INPUT_DESC = "input_desc";
    private static final String KEY_INPUT_MUSTINPUT = "input_mustinput";
    /**
     * Holds the chosen source as "nodeId#varName", which clickCusOperation splits on SEPARATOR
     * into a node id and a variable name.
     */
    private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";

    private static final String KEY_OUTPUT_TYPE = "output_type";
    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_DESC = "output_desc";

    /**
     * Same "nodeId#varName" format as the input source column; loadEnd writes it and clickEnd
     * splits it.
     */
    private static final String KEY_OUTPUT_SOURCEPARAM = "output_sourceparam";

    //引用参数的格式：节点id#变量名
    private static final String SEPARATOR = "#";

    /**
     * Reserved variable names, shared by all instances and filled only in the static block;
     * clickStart and validateInputOrOutputValsName lowercase the entered name before looking it
     * up, so "System.User_Input" is rejected as well.
     */
    private static Set<String> systemVarList = new HashSet<String>();

    static {
        // Stored lowercased so the lookups, which lowercase the candidate name, can match.
        systemVarList.add("system.user_input".toLowerCase());
        systemVarList.add("system.chat_history".toLowerCase());
        systemVarList.add("user_input".toLowerCase());
        systemVarList.add("system.chat_sessionid".toLowerCase());
    }

    @Override
    protected void setComboItem() {
        //获取上一步骤可以选定的参数
        List<ComboItem> paramItems = getComboItem();
        ComboEdit inputSourceParam = getControl(KEY_INPUT_SOURCEPARAM);
        inputSourceParam.setComboItems(paramItems);
        ComboEdit outputSourceParam = getControl(KEY_OUTPUT_SOURCEPARAM);
        outputSourceParam.setComboItems(paramItems);

        List<ComboItem> itemList = GaiFieldTypeInitUtils.createVarTypeComboItem();

        ComboEdit inputEdit = getControl(KEY_INPUT_TYPE);
        inputEdit.setComboItems(itemList);
        ComboEdit outputEdit = getControl(KEY_OUTPUT_TYPE);
        outputEdit.setComboItems(itemList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The mandatory column and the output source column start hidden; each branch below
        // re-shows only what its node kind needs, and operation nodes keep both hidden.
        getView().setVisible(false, new String[]{KEY_INPUT_MUSTINPUT, KEY_OUTPUT_SOURCEPARAM});
        if (this.getNodeType() == ProcessNodeType.Start) {
            //开始节点
            getView().setVisible(false, new String[]{KEY_ADV_OUTPUT, KEY_ADV_BASE, KEY_INPUT_SOURCEPARAM});

            //处理输入参数的分录
            int count = this.getModel().getEntryRowCount(KEY_ENTRYENTITY_INPUT);
            //不让点了
            for (int i = 0; i < count; i++) {
                // Disables the source column cell by cell for rows already loaded; rows added
                // later are disabled in afterAddRow.
                getView().setEnable(false, i, new String[]{KEY_INPUT_SOURCEPARAM});
            }
            //显示是否必填列
            getView().setVisible(true, new String[]{KEY_INPUT_MUSTINPUT});
            //名称txt框设置为禁用
            getView().setEnable(false, new String[]{"name"});

        } else if (this.getNodeType() == ProcessNodeType.End) {
            //结束节点
            getView().setVisible(false, new String[]{KEY_ADV_INPUT, KEY_ADV_BASE});

            //选择来自前面节点的字段
            getView().setVisible(true, new String[]{KEY_OUTPUT_SOURCEPARAM});
            //名称txt框设置为禁用
            getView().setEnable(false, new String[]{"name"});
        } else if (this.getNodeType() == ProcessNodeType.Message) {
            //消息节点：消息为描述，变量及其来源在输出参数中
            getView().setVisible(false, new String[]{KEY_ADV_INPUT, KEY_ADV_BASE});
            // A message node keeps its variables in the output grid, so the output source column
            // is where each variable's origin is picked; initData loads message nodes through
            // loadEnd to match.
            getView().setVisible(true, new String[]{KEY_OUTPUT_SOURCEPARAM});
        }
    }

    @Override
    public void initData() {
        Flow flow = this.getFlow();
        // The show parameters must carry nodeId and nodeType as integers, or reading them fails.
        int nodeId = this.getView().getFormShowParameter().getCustomParam(Constant_ProcessSet.PARAMNAME_NODEID);
        int type = this.getView().getFormShowParameter().getCustomParam(Constant_ProcessSet.PARAMNAME_NODETYPE);
        // Maps the integer parameter to the enum; the switch then picks how the grids are filled,
        // and node kinds without a case leave the form at its defaults.
        ProcessNodeType nodeType = ProcessNodeType.valueOf(type);
        switch (nodeType) {
            case Start:
                this.loadStart(flow);
                break;
            case End:
                // End and message nodes share loadEnd: the end node passes its output variables
                // and out-parameter map, a message node passes its variable list and in-parameter
                // map, so both show each variable with its source.
                this.loadEnd(flow.getEnd().getOutputVars(), flow.getEnd().getOutParamMap());
                break;
            case Message:
                // The action found by this id is cast to MessageAction, so the node id must belong
                // to a message action.
                MessageAction message = (MessageAction) flow.findActionById(nodeId);
                this.loadEnd(message.getVarList(), message.getInParamMap());
                break;
            case PresetOption:
            case CusOption:
                JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);
                // An actionId of 0 means no operation record is linked yet, so the form keeps its
                // defaults; createCusOperation uses the same 0 test to choose between loading and
                // creating a record.
                if (pluginAction != null && pluginAction.getActionId() != 0) {
                    //预制操作回显参数

                    getPageCache().put("actionId", pluginAction.getActionId() + "");

                    //根据操作id：gai_operation加载单据数据
                    this.loadOperation(pluginAction.getActionId());
                    //选择操作和引用参数
                    this.loadRefrenceParams(pluginAction, KEY_ENTRYENTITY_INPUT, KEY_INPUT_NAME, KEY_INPUT_SOURCEPARAM);
                    // Refreshes the whole view, since both header fields and both grids have
                    // changed.
                    this.getView().updateView();
                }
                break;
        }
    }

    //加载操作数据
    private void loadOperation(long actionId) {
        // A missing record returns null, and then the form is left untouched.
        DynamicObject operation = BusinessDataServiceHelper.loadSingle(actionId, ENTITY_OPERATION);
        if (operation != null) {
            this.getModel().setValue(KEY_SERVICENAME, operation.getString(KEY_SERVICENAME));
            // The app field is a reference, so the whole object is copied; checkCusOperation and
            // createCusOperation later read its "number".
            this.getModel().setValue(KEY_APP, operation.get(KEY_APP));
            this.getModel().setValue(KEY_ACTION, operation.getString(KEY_ACTION));
            this.getModel().setValue(KEY_OPERATION, operation.getString(KEY_OPERATION));

            //操作的实际入参
            EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection curInputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            // Cleared first so loading replaces the grid instead of appending to rows already
            // bound.
            curInputs.clear();

            // Only name, type and description are copied, so the input source column stays empty
            // until reference parameters are applied.
            DynamicObjectCollection inputs = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_INPUT);
            if (inputs != null) {
                for (DynamicObject input : inputs) {
                    DynamicObject obj = new DynamicObject(entryType);
                    obj.set(KEY_INPUT_NAME, input.getString(KEY_INPUT_NAME));
                    obj.set(KEY_INPUT_TYPE, input.getString(KEY_INPUT_TYPE));
                    obj.set(KEY_INPUT_DESC, input.getString(KEY_INPUT_DESC));
                    curInputs.add(obj);
                }
            }

            //操作的默认出参和结构类型
            EntryType outEntryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection curOutputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
            curOutputs.clear();
            DynamicObjectCollection outputs = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT);
            if (outputs != null) {
                for (DynamicObject output : outputs) {
                    DynamicObject obj = new DynamicObject(outEntryType);
                    obj.set(KEY_OUTPUT_NAME, output.getString(KEY_OUTPUT_NAME));
                    obj.set(KEY_OUTPUT_TYPE, output.getString(KEY_OUTPUT_TYPE));
                    obj.set(KEY_OUTPUT_DESC, output.getString(KEY_OUTPUT_DESC));
                    curOutputs.add(obj);
                }
            }

        }
    }

    private void loadStart(Flow flow) {
        // A null flow or a null input list leaves the grid and the view unchanged.
        List<Var> inputVar = flow == null ? null : flow.getStart().getInputVars();
        if (inputVar != null) {
            //开始节点的输入参数，系统预置变量不显示
            EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection inputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            inputs.clear();

            for (Var var : inputVar) {
                String name = var.getName();
                String type = var.getType();
                String desc = var.getDesc();

                // The reserved variables are added back by initSystemVar on save, so leaving them
                // out here keeps them off the grid and stops clickStart's reserved-name check from
                // rejecting an unedited save; the match is exact, which fits the lowercase names
                // initSystemVar writes.
                if (systemVarList.contains(name)) {
                    continue;
                }

                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_INPUT_NAME, name);
                row.set(KEY_INPUT_TYPE, type);
                row.set(KEY_INPUT_DESC, desc);
                inputs.add(row);
            }
            // Refreshes only the input grid, the only part changed here.
            this.getView().updateView(KEY_ENTRYENTITY_INPUT);
        }
    }

    /**
     * Takes a variable list and the mappings that feed it; used for the end node and for message
     * nodes.
     */
    private void loadEnd(List<Var> outputVar, List<VarMapper> outputVarMap) {
        if (outputVar != null) {
            //结束节点的输出参数（消息节点的变量）及其引用参数
            EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection outputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
            outputs.clear();

            for (Var var : outputVar) {
                String name = var.getName();
                String type = var.getType();
                String desc = var.getDesc();

                // Finds the mapping for this variable name in outputVarMap; variables without one
                // get a row with an empty source.
                VarMapper varMapper = this.getVarMapper(name, outputVarMap);

                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_OUTPUT_NAME, name);
                row.set(KEY_OUTPUT_TYPE, type);
                row.set(KEY_OUTPUT_DESC, desc);

                if (varMapper != null) {
                    // Builds the combo value from the mapped source node id and variable name, the
                    // same text clickEnd later splits on SEPARATOR.
                    String param = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
                    row.set(KEY_OUTPUT_SOURCEPARAM, param);
                }

                outputs.add(row);
            }
            this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Start-node rows added by the user get the source column disabled too, matching the rows
        // disabled in afterBindData.
        int row = e.getInsertRow();
        if (this.getNodeType() == ProcessNodeType.Start) {
            getView().setEnable(false, row, new String[]{KEY_INPUT_SOURCEPARAM});
        }
    }

    /**
     * 检查自定义操作的合法性
     */
    private String checkCusOperation() {
        // Returns "" when valid, otherwise the localized message of the first failing check, in
        // this order: app chosen, class name given, remote lookup result, action name given.
        String className = (String) this.getModel().getValue(KEY_SERVICENAME);
        DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APP);
        String appid = app == null ? "" : app.getString("number");
        // A blank app number or a platform app is routed to "bos"; for example an app whose number
        // is blank is queried through "bos".
        appid = (StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid)) ? "bos" : appid;

        String action = (String) this.getModel().getValue(KEY_ACTION);

        if (app == null) {
            return ResManager.loadKDString("请选择应用。", "GaiProcessOperationSetPlugin_0", "ai-gai-plugin");
        }

        if (StringUtils.isBlank(className)) {
            return ResManager.loadKDString("请输入操作类名。", "GaiProcessOperationSetPlugin_1", "ai-gai-plugin");
        }

        // Asks IGPTService.getObject in the chosen app about the class name; only "status" and
        // "type" of the returned map are read.
        Map<String, Object> ret = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(appid, "IGPTService",
                "getObject", new Object[]{className});

        // A missing map or status gives -1, which passes both checks below; status 0 means the
        // class was not found, status 1 with a blank type means it does not implement the
        // operation interface.
        int status = ret == null || ret.get("status") == null ? -1 : (int) ret.get("status");
        String type = ret == null || ret.get("type") == null ? "" : (String) ret.get("type");

        if (status == 0) {
            return ResManager.loadKDString("输入的类名在系统中不存在或不合规范，请检查后操作。", "GaiProcessOperationSetPlugin_2", "ai-gai-plugin");
        }

        if (status == 1 && StringUtils.isBlank(type)) {
            return ResManager.loadKDString("输入的类名未实现操作接口，请检查后操作。", "GaiProcessOperationSetPlugin_3", "ai-gai-plugin");
        }

        // Runs before the action-name check, so the operation type field is updated even when the
        // action name is still missing.
        this.setOperationType(ret);

        if (StringUtils.isBlank(action)) {
            return ResManager.loadKDString("请输入操作名称。", "GaiProcessOperationSetPlugin_4", "ai-gai-plugin");
        }

        return "";
    }

    /**
     * 保存自定义操作节点的配置数据及入参映射
     */
    private boolean clickCusOperation(Flow flow, int nodeId) {
        // Saves the operation record together with the form's state to the node data manager, then
        // rebuilds the action's input mappings from the grid.
        DynamicObject newOperation = createCusOperation(flow);
        NodeConfigData nodeConfigData = new NodeConfigData();
        nodeConfigData.setNodeId(nodeId);
        nodeConfigData.setConfigViewPageId(this.getView().getPageId());
        // Stores the full form data entity as Base64 together with the page id, so the node's form
        // state is kept alongside the operation record.
        nodeConfigData.setDataEntityToBase64(this.getModel().getDataEntity(true));
        nodeConfigData.setDataByDynamicObject(newOperation);
        this.getNodePropertyDesigner().getNodeDataManager().add(nodeConfigData);

        JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);
        DynamicObjectCollection inputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        // Only rows with a source produce a mapper, so the list can be shorter than the grid.
        List<VarMapper> varMapperList = new ArrayList<>(10);
        if (inputs != null) {
            for (DynamicObject input : inputs) {
                VarMapper varMapper = new VarMapper();
                String name = input.getString(KEY_INPUT_NAME);
                String sourceParam = input.getString(KEY_INPUT_SOURCEPARAM);
                if (StringUtils.isNotBlank(sourceParam)) {
                    // For example "12#amount" maps this input to variable "amount" of node 12.
                    String[] arr = sourceParam.split(SEPARATOR);
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];

                    varMapper.setInVarName(name);
                    varMapper.setOutNodeId(selNodeId);
                    varMapper.setOutVarName(param);
                    varMapperList.add(varMapper);
                }
            }
        }
        // Replaces the whole in-parameter map on each save, so removed rows drop their mappings.
        pluginAction.setInParamMap(varMapperList);

        return true;
    }

    /**
     * Stops with false at the first reserved name; the start node's variables are only replaced
     * after the loop, so a rejected save leaves them unchanged.
     */
    private boolean clickStart(Flow flow) {
        //获取输入参数
        DynamicObjectCollection inputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if (inputs != null) {
            List<Var> inputVars = new ArrayList<>();
            for (DynamicObject input : inputs) {
                String name = input.getString(KEY_INPUT_NAME);
                String inputType = input.getString(KEY_INPUT_TYPE);
                String desc = input.getString(KEY_INPUT_DESC);

                // Compares lowercased, so any casing of a reserved name is refused.
                if ((StringUtils.isNotBlank(name) && systemVarList.contains(name.toLowerCase()))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s为预置变量，不允许输入。", "GaiProcessOperationSetPlugin_5", "ai-gai-plugin"), name));
                    return false;
                }

                Var var = new Var(name, inputType, desc);
                inputVars.add(var);
            }

            // The grid, which holds no reserved names, replaces the start variables; initSystemVar
            // then puts the reserved ones back in front.
            flow.getStart().setInputVars(inputVars);

            //判断从流程里面是不是获取到了系统预定义的参数，如果没有的话，需要在开始节点那里自动添加进去
            this.initSystemVar(flow);
        }

        return true;
    }

    /**
     * Takes the two setters as callbacks so one method serves both the end node and message nodes.
     */
    private void clickEnd(Consumer<List<Var>> setOutputVars, Consumer<List<VarMapper>> setOutParamMap) {
        //获取输出参数
        DynamicObjectCollection outputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        List<VarMapper> varMapperList = new ArrayList<>(10);
        if (outputs != null) {
            List<Var> outputVars = new ArrayList<>();
            for (DynamicObject output : outputs) {
                String name = output.getString(KEY_OUTPUT_NAME);
                String outputType = output.getString(KEY_OUTPUT_TYPE);
                String desc = output.getString(KEY_OUTPUT_DESC);
                // Every row becomes a variable whether or not it has a source.
                outputVars.add(new Var(name, outputType, desc));

                VarMapper varMapper = new VarMapper();
                String sourceParam = output.getString(KEY_OUTPUT_SOURCEPARAM);
                if (StringUtils.isNotBlank(sourceParam)) {
                    String[] arr = sourceParam.split(SEPARATOR);
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];

                    varMapper.setInVarName(name);
                    varMapper.setOutNodeId(selNodeId);
                    varMapper.setOutVarName(param);
                    varMapperList.add(varMapper);
                }
            }

            // Variables are replaced only when the grid exists, but the mapping list is always
            // passed, empty when no row has a source.
            setOutputVars.accept(outputVars);
        }
        setOutParamMap.accept(varMapperList);
    }

    /**
     * 记录自定义操作
     */
    private DynamicObject createCusOperation(Flow flow) {
        // Starts with a fresh record of the operation entity type; a node already linked to an
        // actionId gets its stored record instead, so saving updates that record.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(ENTITY_OPERATION);
        DynamicObject operation = new DynamicObject(dt);

        //判断当前节点是否有actionId，如果有，则从数据库里面加载
        Long actionId = ((JavaPluginAction) flow.findActionById(getNodeId())).getActionId();
        if (actionId != 0) {
            operation = BusinessDataServiceHelper.loadSingle(actionId, dt);
        }

        String serviceName = (String) this.getModel().getValue(KEY_SERVICENAME);

        DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APP);
        String appid = app == null ? "" : app.getString("number");
        // Same app routing as in checkCusOperation.
        appid = (StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid)) ? "bos" : appid;
        String action = (String) this.getModel().getValue(KEY_ACTION);
        String operationType = (String) this.getModel().getValue(KEY_OPERATION);

        operation.set(KEY_SERVICENAME, serviceName.trim());
        operation.set(KEY_APP, app);
        operation.set(KEY_APPID, appid);
        operation.set(KEY_ACTION, action.trim());
        operation.set(KEY_OPERATION, operationType);
        // Each call marks the record as not preset, enabled, status "A" and created by the current
        // user, even when the record was loaded.
        operation.set("ispreset", false);
        operation.set("enable", "1");
        operation.set("status", "A");
        operation.set("creator", RequestContext.get().getCurrUserId());

        DynamicObjectCollection input = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_INPUT);
        // The stored entries are cleared and rebuilt from the grids; source columns are not
        // copied, since mappings live in the Flow instead.
        input.clear();
        DynamicObjectCollection curInput = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if (curInput != null) {
            for (DynamicObject cur : curInput) {
                DynamicObject obj = new DynamicObject(input.getDynamicObjectType());
                obj.set(KEY_INPUT_NAME, cur.getString(KEY_INPUT_NAME));
                obj.set(KEY_INPUT_TYPE, cur.getString(KEY_INPUT_TYPE));
                obj.set(KEY_INPUT_DESC, cur.getString(KEY_INPUT_DESC));
                input.add(obj);
            }
        }

        DynamicObjectCollection output = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT);
        output.clear();
        DynamicObjectCollection curOutput = this.getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        if (curOutput != null) {
            for (DynamicObject cur : curOutput) {
                DynamicObject obj = new DynamicObject(output.getDynamicObjectType());
                obj.set(KEY_OUTPUT_NAME, cur.getString(KEY_OUTPUT_NAME));
                obj.set(KEY_OUTPUT_TYPE, cur.getString(KEY_OUTPUT_TYPE));
                obj.set(KEY_OUTPUT_DESC, cur.getString(KEY_OUTPUT_DESC));
                output.add(obj);
            }
        }

        return operation;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // A change to either the class name or the app triggers the remote lookup that fills the
        // operation type.
        if (KEY_SERVICENAME.equals(propertyName) || KEY_APP.equals(propertyName)) {
            String className = (String) this.getModel().getValue(KEY_SERVICENAME);
            DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APP);
            // Needs both a class name and an app; with either missing no lookup is made.
            if (!StringUtils.isNotBlank(className) || app==null) {
                return;
            }
            String appid = app.getString("number");
            appid = (StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid)) ? "bos" : appid;

            try {
                Map<String, Object> ret = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(appid, "IGPTService",
                        "getObject", new Object[]{className});

                this.setOperationType(ret);

            } catch (Exception ex) {
                // Lookup failures are only logged, so editing continues and the operation type
                // keeps its previous value.
                log.error(ExceptionUtils.getExceptionStackTraceMessage(ex), ex);
            }
        }
        if (propertyName.equals(KEY_INPUT_NAME)){
            // Only the first entry of the change set is validated.
            ChangeData data = e.getChangeSet()[0];
            validateInputOrOutputValsName(KEY_INPUT_NAME, KEY_ENTRYENTITY_INPUT, data);
        }
        if (propertyName.equals(KEY_OUTPUT_NAME)){
            ChangeData data = e.getChangeSet()[0];
            validateInputOrOutputValsName(KEY_OUTPUT_NAME, KEY_ENTRYENTITY_OUTPUT, data);
        }
    }

    /**
     * A reserved name triggers a tip and the old value is restored; the name is then checked
     * against every other row of the same grid.
     */
    private void validateInputOrOutputValsName(String propertyName, String entityName, ChangeData data){
        if (data.getNewValue()!=null && !StringUtils.isEmpty(data.getNewValue().toString())) {
            // 获取用户输入的名称
            String newValue = data.getNewValue().toString();
            if ((StringUtils.isNotBlank(newValue) && GaiProcessOperationSetPlugin.systemVarList.contains(newValue.toLowerCase()))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s为预置变量，不允许输入。", "GaiProcessOperationSetPlugin_5", "ai-gai-plugin"), newValue));
                getModel().setValue(propertyName, data.getOldValue());
            }
            // 获取分录数据
            DynamicObjectCollection rows = this.getModel().getEntryEntity(entityName);
            // 若分录无数据，则不检查
            if (rows.isEmpty()){
                return;
            }
            // 检查名称是否重复
            for (int i = 0; i < rows.size(); i++) {
                // Skips the edited row itself; with rows "a" and "b", changing row 1 to "a"
                // matches row 0, shows a tip and restores "b".
                if (data.getRowIndex() != i) {
                    String name = rows.get(i).getString(propertyName);
                    if (name.equals(newValue)) {
                        this.getView().showTipNotification(ResManager.loadKDString("同节点的参数名不可重复。", "GaiProcessOperationSetPlugin_6", "ai-gai-plugin"));
                        // 获取旧数据
                        getModel().setValue(propertyName, data.getOldValue());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Maps "IGPTFormAction" to "0" and "IGPTAction" to "1"; any other non-blank type is written
     * unchanged, and a blank type leaves the field as it is.
     */
    private void setOperationType(Map<String, Object> ret) {
        String type = ret == null ? "" : (String) ret.get("type");
        if ("IGPTFormAction".equals(type)) {
            type = "0";
        } else if ("IGPTAction".equals(type)) {
            type = "1";
        }

        if (StringUtils.isNotBlank(type)) {
            this.getModel().setValue(KEY_OPERATION, type);
        }
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType nodeType, int nodeId) {
        // Starts as a pass with an empty message; only custom operation nodes are checked, and any
        // non-empty message from checkCusOperation turns the result into an error.
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        //自定义操作需要进行编码合法性校验
        if (nodeType == ProcessNodeType.CusOption) {
            String sMessage = checkCusOperation();
            if (StringUtils.isNotEmpty(sMessage)) {
                //发生错误走错误处理
                validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
                validateInfo.setValidMessage(sMessage);
            }
        }
        return validateInfo;
    }

    @Override
    public void saveDataToFlow(Flow flow) {

        // The node kind comes from this form, not from the flow; preset operation nodes have no
        // case, so nothing of theirs is written to the flow.
        ProcessNodeType nodeType = this.getNodeType();
        int nodeId = this.getNodeId();
        switch (nodeType) {
            case Start:
                this.clickStart(flow);
                break;
            case End:
                this.clickEnd(flow.getEnd()::setOutputVars, flow.getEnd()::setOutParamMap);
                break;
            case Message:
                MessageAction message = (MessageAction) flow.findActionById(nodeId);
                this.clickEnd(message::setVarList, message::setInParamMap);
                break;
            case CusOption:
                this.clickCusOperation(flow, nodeId);
                break;
        }
    }


    /**
     * 如果流程本身的flow对象有该内置参数，则不用添加
     */
    protected void initSystemVar(Flow flow) {
        // Missing reserved variables are each inserted at index 0, so the final order is
        // system.user_input, system.chat_history, system.chat_sessionid, then the user's
        // variables; an empty list ends up holding just those three.
        List<Var> inputVars = flow.getStart().getInputVars();
        if (inputVars == null) {
            inputVars = new ArrayList<>(10);
        }

        if (!containsVar(inputVars, "system.chat_sessionid")) {
            inputVars.add(0, new Var("system.chat_sessionid", VarFieldType.STRING.getType(), RefrenceParam.getSystemChatsessionDesc()));
        }

        if (!containsVar(inputVars, "system.chat_history")) {
            inputVars.add(0, new Var("system.chat_history", VarFieldType.STRING.getType(), RefrenceParam.getSystemChathistoryDesc()));
        }

        if (!containsVar(inputVars, "system.user_input")) {
            inputVars.add(0, new Var("system.user_input", VarFieldType.STRING.getType(), RefrenceParam.getSystemUserinputDesc()));
        }

        flow.getStart().setInputVars(inputVars);
    }

    private boolean containsVar(List<Var> inputVars, String key) {
        // Returns false for a null or empty list or a blank key; names are matched exactly, with
        // case.
        if (inputVars == null || inputVars.isEmpty() || StringUtils.isBlank(key)) {
            return false;
        }

        for (Var var : inputVars) {
            if (key.equals(var.getName())) {
                return true;
            }
        }

        return false;
    }

}
