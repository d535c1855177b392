/*
 * Interprets a flow graph decoded from a process record one node at a time, keeping each executed
 * node's output map in values, keyed by node id. runFrom walks from a given node: it checks the
 * stop flag, ends at an End node, and otherwise runs the node and picks the next one by the
 * outgoing transfers' conditions. Later nodes, conditions and the End node read earlier outputs
 * through VarMappers that name a node id and a variable. An operation node of form-action type
 * pauses the walk. The caller keeps values, pausedNodeId and clientActions, and a new instance
 * built with those values resumes after the paused node. Each executed node adds a step to the
 * shared TraceLog.
 */
package kd.ai.gai.core.engine.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.TraceLog;
import kd.ai.gai.core.trace.constant.Constant.StepType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 按流程图执行流程：从开始节点起，沿条件成立的连接线逐个执行节点，到结束节点时以其输出参数为回答。
 * 表单操作（实现 IGPTFormAction 的操作）在业务页面上执行，流程在该节点暂停，前端执行其动作后从下一节点继续
 */
public class ProcessHandler {

    /** 最多执行的节点数，流程图有环时不无限执行 */
    private static final int MAX_STEPS = 100;
    /**
     * Reserved start-node names: the two user-input names match ignoring case, while the history
     * and session names match only exactly.
     */
    private static final String USER_INPUT = "system.user_input";
    private static final String OLD_USER_INPUT = "user_input";
    private static final String CHAT_HISTORY = "system.chat_history";
    private static final String CHAT_SESSIONID = "system.chat_sessionid";
    /**
     * Type value from IGPTService getObject that makes an operation node pause the flow.
     */
    private static final String FORM_ACTION = "IGPTFormAction";
    /** 表单操作的输出中，在业务页面执行的前端动作（JSON 数组） */
    private static final String CLIENT_ACTIONS = "actions";

    private final Context context;
    private final Flow flow;
    private final TraceLog trace;
    private final String userInput;
    /**
     * Parameters from the page, matched to start-node inputs by name; this is an empty map when
     * the caller passes null, as resume does.
     */
    private final Map<String, String> inParaMap;
    // 已执行节点的输出参数：节点 id - 参数名 - 值
    private final Map<String, Map<String, String>> values;
    private final AtomicBoolean stop;
    /** 大模型节点逐段输出的回答交给它 */
    private final Consumer<String> onStream;
    /**
     * Set only when runFrom sees the stop flag; pausedNodeId is meaningful only when a run
     * returned null and this is false.
     */
    private boolean stopped;
    private int pausedNodeId;
    private String clientActions;

    /**
     * process 为 gai_process，values 为已执行节点的输出（新运行时为空）；stop 置位后不再执行节点
     */
    public ProcessHandler(Context context, DynamicObject process, TraceLog trace, String userInput,
                          Map<String, String> inParaMap, Map<String, Map<String, String>> values,
                          AtomicBoolean stop, Consumer<String> onStream) {
        this.context = context;
        // The graph is stored base64-encoded in the process's flow field; a graph without a start
        // node is rejected at once.
        this.flow = JsonUtil.fromBase64String(process.getString("flow"));
        if (flow == null || flow.getStart() == null) {
            throw new KDBizException(String.format("流程[%s]没有流程图。", process.getString("name")));
        }
        this.trace = trace;
        this.userInput = userInput;
        this.inParaMap = inParaMap == null ? new HashMap<>() : inParaMap;
        // The caller's map itself is kept and filled in place, and getValues hands back that same
        // map, which the caller stores for resuming.
        this.values = values == null ? new HashMap<>() : values;
        this.stop = stop;
        this.onStream = onStream;
    }

    /**
     * 从开始节点执行，返回回答；暂停或停止时返回 null
     */
    public String start() {
        return runFrom(flow.getStart());
    }

    /**
     * 从暂停节点的下一节点继续，返回回答；再次暂停时返回 null
     */
    public String resume(int nodeId) {
        Node node = flow.findNodeById(nodeId);
        if (node == null) {
            throw new KDBizException(String.format("流程中已没有节点：%s", nodeId));
        }
        // The paused node's outgoing transfers are evaluated now, against values that include the
        // operation's output carried over from the pause.
        return runFrom(next(node));
    }

    public boolean isStopped() {
        return stopped;
    }

    public int getPausedNodeId() {
        return pausedNodeId;
    }

    /**
     * 暂停时要在业务页面执行的前端动作（JSON 数组）
     */
    public String getClientActions() {
        return clientActions;
    }

    public Map<String, Map<String, String>> getValues() {
        return values;
    }

    private String runFrom(Node first) {
        Node node = first;
        // Each visited node, the first and any End included, uses one of the MAX_STEPS turns; a
        // walk that reaches no End, pause or stop within 100 turns throws.
        for (int steps = 0; steps < MAX_STEPS; steps++) {
            // Checked before every node, so a stop set while an LLM node runs takes effect before
            // the next node starts.
            if (stop.get()) {
                stopped = true;
                return null;
            }
            // End nodes are handled here, not in runNode, because their result is the answer that
            // ends the walk.
            if (node instanceof End) {
                return runEnd((End) node);
            }
            if (runNode(node)) {
                // No next node is chosen on a pause; resume does that from this id.
                pausedNodeId = node.getId();
                return null;
            }
            node = next(node);
        }
        throw new KDBizException("流程执行的节点过多，请检查流程中的循环。");
    }

    /**
     * 执行一个节点，表单操作时返回 true（流程暂停）
     */
    private boolean runNode(Node node) {
        Date begin = new Date();
        if (node instanceof Start) {
            Map<String, String> output = startValues((Start) node);
            putValues(node, output);
            trace.addStep(StepType.PROCESS, node, null, 0, begin, userInput, JSON.toJSONString(output));
        } else if (node instanceof LLMAction) {
            runLlm((LLMAction) node, begin);
        } else if (node instanceof MessageAction) {
            runMessage((MessageAction) node, begin);
        } else if (node instanceof JavaPluginAction) {
            return runOperation((JavaPluginAction) node, begin);
        } else {
            throw new KDBizException(String.format("流程节点[%s]的类型不能执行。", node.getName()));
        }
        return false;
    }

    /**
     * 开始节点的参数：用户输入（system.user_input 或 user_input；流程没有这样的参数时填入第一个未取得值的参数）、
     * 历史对话、会话 id，其他参数按名称取页面传入的参数
     */
    private Map<String, String> startValues(Start start) {
        Map<String, String> output = new LinkedHashMap<>();
        boolean userInputVar = false;
        for (Var var : start.getInputVars()) {
            String name = var.getName();
            if (USER_INPUT.equalsIgnoreCase(name) || OLD_USER_INPUT.equalsIgnoreCase(name)) {
                output.put(name, userInput);
                userInputVar = true;
            } else if (CHAT_HISTORY.equals(name)) {
                // History is passed as JSON text of HISTORY_ROUNDS rounds.
                output.put(name, JSON.toJSONString(context.getHistory(ChatHandler.HISTORY_ROUNDS)));
            } else if (CHAT_SESSIONID.equals(name)) {
                output.put(name, context.getChatSessionId());
            } else if (inParaMap.containsKey(name)) {
                output.put(name, inParaMap.get(name));
            }
        }
        // Example: with inputs city and question and only city passed by the page, question is the
        // first input without a value, so it gets the user input. If every input already has a
        // value, none is overwritten.
        if (!userInputVar) {
            for (Var var : start.getInputVars()) {
                if (!output.containsKey(var.getName())) {
                    output.put(var.getName(), userInput);
                    break;
                }
            }
        }
        return output;
    }

    /**
     * 大模型节点：提示词的变量取开始节点的同名参数，用户输入取映射的参数（未映射时为用户输入），
     * 映射了动态知识库时也检索该参数值为 id 的知识库；输出为提示词的各输出变量（按 JSON 解析的取回答中的同名值）及 gpt_output
     */
    private void runLlm(LLMAction action, Date begin) {
        if (action.getLlmPromptId() <= 0) {
            throw new KDBizException(String.format("大模型节点[%s]未选择提示词。", action.getName()));
        }
        Prompt prompt = PromptService.getById(action.getLlmPromptId());
        VarMapper mapper = action.getUserInputMapper();
        // Without a mapper the node sees the user input; a mapper pointing to a node that has not
        // run gives null.
        String input = mapper == null ? userInput : value(mapper.getOutNodeId(), mapper.getOutVarName());
        VarMapper repoMapper = action.getRepoMapper();
        String repoId = repoMapper == null ? null : value(repoMapper.getOutNodeId(), repoMapper.getOutVarName());
        // The mapped value is trimmed, parsed as a long and added to the prompt's repository ids;
        // a non-numeric value throws NumberFormatException.
        if (StringUtils.isNotBlank(repoId)) {
            prompt.getRepoIds().add(Long.valueOf(repoId.trim()));
        }
        // Prompt variables come only from the start node's outputs, not from other upstream nodes.
        List<JSONObject> messages = LLMHandler.buildMessages(context, prompt,
                values.get(String.valueOf(flow.getStart().getId())), input);
        Result2User result = LlmService.chat(prompt, messages, true, 0, stop, onStream);
        String answer = result.getContent();
        Map<String, String> output = new LinkedHashMap<>();
        // The GPT_OUTPUT entry holds the full answer; an output variable of the same name written
        // below replaces it.
        output.put(OutPreVar.GPT_OUTPUT.getVar(), answer);
        if (prompt.getPromptOutVarList() != null) {
            for (PromptOutVar outVar : prompt.getPromptOutVarList()) {
                // Example: answer {"city":"Paris"} with output variable city gives Paris when JSON
                // analysis is on, and the whole answer text when it is off.
                output.put(outVar.getVar(), outVar.isJsonAnalysis() ? jsonValue(answer, outVar.getVar()) : answer);
            }
        }
        putValues(action, output);
        trace.addStep(StepType.LLM, action, prompt.getLlm().getNumber(), result.getTotalTokens(), begin, input, answer);
    }

    /**
     * 回答按 JSON 对象解析后的 key 值；不是 JSON 对象或没有该值时为回答原文
     */
    private static String jsonValue(String answer, String key) {
        try {
            // Arrays, plain text and objects lacking the key all fall through to the raw answer.
            Object json = JSON.parse(answer);
            if (json instanceof JSONObject && ((JSONObject) json).containsKey(key)) {
                return ((JSONObject) json).getString(key);
            }
        } catch (JSONException e) {
            // 不是 JSON，取原文
        }
        return answer;
    }

    /**
     * 消息节点：消息为节点描述，其中 ${参数名} 填入映射的参数；节点的变量取映射的值，未映射的取消息
     */
    private void runMessage(MessageAction action, Date begin) {
        Map<String, String> input = mapped(action.getInParamMap());
        String message = LlmService.fillPrompt(action.getDesc(), input);
        // Output starts from the mapped inputs, and each declared variable not among them gets the
        // filled message. For example, mapped {name:"x"} with variables name and text gives name
        // "x" and text the message.
        Map<String, String> output = new LinkedHashMap<>(input);
        if (action.getVarList() != null) {
            for (Var var : action.getVarList()) {
                output.putIfAbsent(var.getName(), message);
            }
        }
        putValues(action, output);
        trace.addStep(StepType.PROCESS, action, null, 0, begin, JSON.toJSONString(input), message);
    }

    /**
     * 操作节点（自定义、预置操作）：经平台的 GPT 服务调用操作 gai_operation 的类，入参取映射的参数，输出为其结果；
     * 表单操作返回 true（流程暂停），其结果中的 actions 为在业务页面执行的前端动作
     */
    @SuppressWarnings("unchecked")
    private boolean runOperation(JavaPluginAction action, Date begin) {
        // An action id of 0 or less, or one with no gai_operation record, gives the same error.
        DynamicObject operation = action.getActionId() > 0
                ? BusinessDataServiceHelper.loadSingle(action.getActionId(), "gai_operation") : null;
        if (operation == null) {
            throw new KDBizException(String.format("操作节点[%s]未关联操作。", action.getName()));
        }
        String className = operation.getString("servicename");
        Map<String, Object> info = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("ai", "IGPTService",
                "getObject", className);
        // The class must be found by getObject, reported as status equal to the Integer 1; the
        // type in the same map later decides whether to pause.
        if (!Objects.equals(info.get("status"), 1)) {
            throw new KDBizException(String.format("操作节点[%s]的类[%s]不存在。", action.getName(), className));
        }
        Map<String, String> input = mapped(action.getInParamMap());
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBOSService("ai", "IGPTService",
                "invokeAction", className, operation.getString("action"), input);
        // A null result becomes an empty output, so downstream mappings read null values rather
        // than failing.
        Map<String, String> output = result == null ? new LinkedHashMap<>() : new LinkedHashMap<>(result);
        // Output is stored and traced before the pause check, so the values carried to resume
        // already hold it.
        putValues(action, output);
        trace.addStep(StepType.ACTION, action, null, 0, begin, JSON.toJSONString(input), JSON.toJSONString(output));
        if (!FORM_ACTION.equals(info.get("type"))) {
            return false;
        }
        clientActions = StringUtils.isBlank(output.get(CLIENT_ACTIONS)) ? "[]" : output.get(CLIENT_ACTIONS);
        return true;
    }

    /**
     * 结束节点：输出参数取映射的参数，回答为各输出参数的值，一个一行（未执行的分支上的参数没有值，不列出）
     */
    private String runEnd(End end) {
        Date begin = new Date();
        Map<String, String> output = mapped(end.getOutParamMap());
        putValues(end, output);
        List<String> lines = new ArrayList<>();
        // Nulls are skipped and the order follows the output mapping: {a:"x", b:null, c:"y"} gives
        // "x\ny".
        for (String value : output.values()) {
            if (value != null) {
                lines.add(value);
            }
        }
        String answer = String.join("\n", lines);
        trace.addStep(StepType.PROCESS, end, null, 0, begin, JSON.toJSONString(output), answer);
        return answer;
    }

    /**
     * 按映射取参数：参数名 - 上游节点输出的值（节点未执行或无此参数时为 null）
     */
    private Map<String, String> mapped(List<VarMapper> mappers) {
        Map<String, String> mappedValues = new LinkedHashMap<>();
        if (mappers != null) {
            for (VarMapper mapper : mappers) {
                // An unrun node or a missing variable maps to null, which is still kept as an
                // entry.
                mappedValues.put(mapper.getInVarName(), value(mapper.getOutNodeId(), mapper.getOutVarName()));
            }
        }
        return mappedValues;
    }

    private String value(int nodeId, String varName) {
        Map<String, String> nodeValues = values.get(String.valueOf(nodeId));
        return nodeValues == null ? null : nodeValues.get(varName);
    }

    private void putValues(Node node, Map<String, String> output) {
        // The node's whole output map is replaced, so a node run again in a loop keeps only its
        // latest output.
        values.put(String.valueOf(node.getId()), output);
    }

    /**
     * 下一节点：先按顺序取条件成立的有条件连接线，都不成立时取无条件的连接线
     */
    private Node next(Node node) {
        // Only the first transfer without rows is remembered. Conditional transfers are tried in
        // list order, and the first one that holds wins even when it is listed after the
        // unconditional one; for example, [T1 unconditional, T2 holding] picks T2.
        Transfer otherwise = null;
        for (Integer transferId : node.getTransferOutList()) {
            Transfer transfer = flow.findTransferById(transferId);
            if (transfer == null) {
                continue;
            }
            Condition condition = transfer.getCondition();
            if (condition == null || condition.getConditionRows() == null || condition.getConditionRows().isEmpty()) {
                otherwise = otherwise == null ? transfer : otherwise;
            } else if (holds(condition)) {
                return nextNode(transfer);
            }
        }
        if (otherwise == null) {
            throw new KDBizException(String.format("流程在节点[%s]之后没有条件成立的连接线。", node.getName()));
        }
        return nextNode(otherwise);
    }

    private Node nextNode(Transfer transfer) {
        Node node = flow.findNodeById(transfer.getToNodeId());
        if (node == null) {
            throw new KDBizException(String.format("连接线[%s]指向的节点不存在。", transfer.getId()));
        }
        return node;
    }

    /**
     * 条件的各行都成立
     */
    private boolean holds(Condition condition) {
        // Rows are joined by AND, and the first failing row ends the check. The row list is never
        // empty here, since next sends rowless conditions to the fallback.
        for (Condition.Row row : condition.getConditionRows()) {
            String left = value(row.getLeftNodeId(), row.getLeftVarName());
            // A PARAM row compares against another node's output; any other value type uses the
            // row's literal text.
            String right = row.getValueType() == Condition.ValueType.PARAM
                    ? value(row.getRightNodeId(), row.getRightVarName()) : row.getText();
            if (!holds(row.getOperator(), left, right)) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(Condition.Operator operator, String left, String right) {
        switch (operator) {
            case ISNULL:
                return StringUtils.isEmpty(left);
            case ISNOTNULL:
                return StringUtils.isNotEmpty(left);
            case EQUAL:
                return compare(left, right) == 0;
            case NOTEQUAL:
                return compare(left, right) != 0;
            case GREATER:
                return compare(left, right) > 0;
            case GREATEROREQUAL:
                return compare(left, right) >= 0;
            case LESS:
                return compare(left, right) < 0;
            case LESSOREQUAL:
                return compare(left, right) <= 0;
            default:
                throw new KDBizException(String.format("不支持的比较：%s", operator));
        }
    }

    /**
     * 两值都是数字时按数值比较，否则按文本比较（空值为空串）
     */
    private static int compare(String left, String right) {
        // Example: "10" against "9" compares as numbers, 10 > 9, though as text "10" sorts first.
        // "1.0" equals "1". Null and "" both become "", fail the number parse and compare equal as
        // text.
        String l = left == null ? "" : left.trim();
        String r = right == null ? "" : right.trim();
        try {
            return new BigDecimal(l).compareTo(new BigDecimal(r));
        } catch (NumberFormatException e) {
            return l.compareTo(r);
        }
    }
}
