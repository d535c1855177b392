/*
 * Runs one agent turn end to end. begin starts the trace, builds the prompt and the tool function
 * definitions from the agent's current settings and pushes the user message id. run then asks
 * answer for a reply, which loops between chat and callTools until the model stops requesting
 * tools, and finish stores and pushes that reply. The tools and bodies maps are filled while the
 * definitions are built and read when a call arrives, so begin must come before run. A shared stop
 * flag is checked before every model call and every tool call.
 */
package kd.ai.gai.core.engine.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.gai.core.agent.tool.ToolConstant.ToolType;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.RoleModeEnum;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.OpenAPIService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.TraceLog;
import kd.ai.gai.core.trace.constant.Constant.StepType;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 智能体的一次运行：系统提示为智能体的角色设定与各提示词，带上其知识库（及提示词的知识库）中与输入相近的分段和历史对话，
 * 经智能体的模型回答；模型要求调用工具时调用智能体的工具（OpenAPI 接口、自定义操作），把结果交给模型再回答。
 * 应用编排为顺序执行时，按工具的先后逐一由模型给出参数并调用，再由模型按其结果回答。
 * 回答保存为消息并推送到对话面板，运行记入监控日志；运行 id 即其 trace id
 */
public class AgentHandler {

    /** 一次运行中模型要求调用工具的最多轮数 */
    private static final int MAX_TOOL_ROUNDS = 5;
    private static final Log LOGGER = LogFactory.getLog(AgentHandler.class);

    private final Context context;
    private final Message userMessage;
    private final TraceLog trace;
    /** 可调用的工具：函数名 - 工具（gai_tool） */
    private final Map<String, DynamicObject> tools = new HashMap<>();
    /** 有请求体的 OpenAPI 接口：函数名 - 请求体（OpenAPIUtils.requestBody）与接口的参数名（parameters） */
    private final Map<String, JSONObject> bodies = new HashMap<>();
    /** 应用编排为顺序执行 */
    private boolean sequential;
    /**
     * Built once in begin. Every chat call uses it, and each trace step reads its model number
     * from it.
     */
    private Prompt prompt;
    /**
     * Function definitions offered to the model, in agent tool row order; in sequential mode this
     * order is also the calling order.
     */
    private JSONArray functions;
    /** 按智能体组织提示与工具时的错误，运行时报告 */
    private RuntimeException failure;

    /**
     * Private, so instances come only from begin and always hold a trace before the first push.
     */
    private AgentHandler(Context context, Message userMessage, TraceLog trace) {
        this.context = context;
        this.userMessage = userMessage;
        this.trace = trace;
    }

    /**
     * 开始一次运行：记下 trace，按智能体（可为编辑中未保存的）此刻的设置组织提示与工具，把运行 id 推送到对话面板
     */
    public static AgentHandler begin(Context context, Message userMessage, DynamicObject agent) {
        // The trace is started before anything that can fail, so even a misconfigured agent gets a
        // run id and its error can be saved to this trace.
        AgentHandler handler = new AgentHandler(context, userMessage,
                TraceLog.begin(context, null, agent.getString("name"), userMessage.getContent()));
        // Configuration errors are kept in failure rather than thrown, so begin still pushes the
        // message id and run reports the error through its normal error path.
        try {
            handler.prompt = prompt(agent);
            handler.sequential = RoleModeEnum.SEQUENTIAL.getId().equals(agent.getString("rolemode"));
            handler.functions = handler.functions(agent);
        } catch (RuntimeException e) {
            handler.failure = e;
        }
        // The first push marks the turn as unfinished and tells the panel which user message this
        // run id belongs to.
        handler.push(new JSONObject(true).fluentPut("messageId", String.valueOf(userMessage.getId())).fluentPut("finish", false));
        return handler;
    }

    public long getRunId() {
        return trace.getTraceId();
    }

    /**
     * 运行到回答；stop 置位后不再调用模型与工具，运行终止
     */
    public void run(AtomicBoolean stop) {
        try {
            // Rethrowing the stored failure inside the try sends setup errors through the same
            // log, trace save and error push as errors raised during the run.
            if (failure != null) {
                throw failure;
            }
            String answer = answer(stop);
            // A null answer means the stop flag was seen. The trace is closed with a stop note,
            // and the panel gets finish with stopped instead of content.
            if (answer == null) {
                trace.save("运行已终止。");
                push(new JSONObject(true).fluentPut("finish", true).fluentPut("stopped", true));
            } else {
                finish(answer);
            }
        } catch (RuntimeException e) {
            LOGGER.error("智能体运行失败", e);
            // Some exceptions carry no message, so the exception's own string is used to keep the
            // saved and pushed error non-empty.
            String error = e.getMessage() == null ? e.toString() : e.getMessage();
            trace.save(error);
            WebSocketService.pushData(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(),
                    ResultVoHelper.buildErrMsg(Errors.internalError(error), context.getChatSessionId()));
        }
        // This runs after both a normal finish and a caught runtime failure, so the panel leaves
        // its waiting state in either case.
        WebSocketService.pushWaitingDone(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), context.getChatSessionId());
    }

    /**
     * 模型的回答：要求调用工具时调用并把结果交给模型，直到模型回答；顺序执行时先逐一调用各工具；终止时为 null
     */
    private String answer(AtomicBoolean stop) {
        // messages is the single conversation list. Each model reply that has tool calls, and each
        // tool result, is appended to it, so later calls see all earlier results.
        List<JSONObject> messages = LLMHandler.buildMessages(context, prompt, null, userMessage.getContent());
        // In sequential mode each function is offered alone and forced by name, so tools run one
        // by one in definition order. With three tools, this makes three forced calls before the
        // answering loop.
        for (int i = 0; sequential && i < functions.size(); i++) {
            String name = functions.getJSONObject(i).getJSONObject("function").getString("name");
            if (stop.get()) {
                return null;
            }
            Result2User result = chat(messages, new JSONArray().fluentAdd(functions.get(i)), name);
            // A forced call that returns no tool call cannot supply that tool's arguments, so the
            // run fails instead of skipping the tool.
            if (result.getToolCalls() == null || result.getToolCalls().isEmpty()) {
                throw new KDBizException(String.format("模型未给出工具%s的参数。", name));
            }
            if (!callTools(messages, result, stop)) {
                return null;
            }
        }
        // round runs from 0 to MAX_TOOL_ROUNDS inclusive, so this loop makes at most six model
        // calls. If all six ask for tools, the exception below ends the run.
        for (int round = 0; round <= MAX_TOOL_ROUNDS; round++) {
            if (stop.get()) {
                return null;
            }
            // In sequential mode no tools are passed here, because every tool has already run and
            // the model answers from the results already in messages.
            Result2User result = chat(messages, sequential ? null : functions, null);
            if (result.getToolCalls() == null || result.getToolCalls().isEmpty()) {
                return result.getContent();
            }
            if (!callTools(messages, result, stop)) {
                return null;
            }
        }
        throw new KDBizException(String.format("智能体调用工具超过%s轮，未能回答。", MAX_TOOL_ROUNDS));
    }

    /**
     * 模型的一步，记入日志：tools 为可调用的工具，choice 为必须调用的函数名
     */
    private Result2User chat(List<JSONObject> messages, JSONArray tools, String choice) {
        Date begin = new Date();
        Result2User result = LlmService.syncChat(prompt, messages, 0, tools, choice);
        JSONArray calls = result.getToolCalls();
        boolean calling = calls != null && !calls.isEmpty();
        // The step records the last message as its input, which is either the user text or the
        // latest tool result. Its output is the tool calls when the model asks for tools, and
        // otherwise the reply text.
        trace.addStep(StepType.LLM, null, prompt.getLlm().getNumber(), result.getTotalTokens(), begin,
                messages.get(messages.size() - 1).getString("content"), calling ? calls.toJSONString() : result.getContent());
        return result;
    }

    /**
     * 调用模型要求的工具，要求与各结果加入对话；终止时为 false
     */
    private boolean callTools(List<JSONObject> messages, Result2User result, AtomicBoolean stop) {
        JSONArray calls = result.getToolCalls();
        // The assistant message carrying tool_calls must come before the tool messages, so that
        // each tool_call_id answers a call the model made.
        messages.add(LlmService.message("assistant", result.getContent()).fluentPut("tool_calls", calls));
        for (int i = 0; i < calls.size(); i++) {
            // Stopping between calls leaves later calls without results, but the run ends right
            // after and messages is not used again.
            if (stop.get()) {
                return false;
            }
            messages.add(callTool(calls.getJSONObject(i)));
        }
        return true;
    }

    /**
     * 智能体的提示：模型与风格、记忆（用户与回答的消息数，每轮两条）、角色设定与各提示词的文本、智能体与提示词的知识库
     */
    private static Prompt prompt(DynamicObject agent) {
        String llm = agent.getString("llm");
        // A model is required. Without one, the error is stored by begin and reported when run
        // starts.
        if (StringUtils.isEmpty(llm)) {
            throw new KDBizException("智能体未配置语言模型。");
        }
        Prompt prompt = new Prompt();
        prompt.setLlm(LLM.parse(llm));
        prompt.setServiceNumber(llm);
        String style = agent.getString("llmstyle");
        // An empty style falls back to the balanced style.
        prompt.setLlmStyle(StringUtils.isEmpty(style) ? LlmStyle.BALANCE : LlmStyle.parse(style));
        // The remembered message count is halved into rounds of question and answer. For example,
        // 10 messages give 5 rounds, and an odd count rounds down, so 7 gives 3.
        prompt.setRemembercount(agent.getBigDecimal("remembercount").intValue() / 2);
        List<String> texts = new ArrayList<>();
        // The role description comes first, followed by each referenced prompt's text in row
        // order, all joined with newlines below.
        if (StringUtils.isNotBlank(agent.getString("roledesc"))) {
            texts.add(agent.getString("roledesc"));
        }
        List<Long> repoIds = new ArrayList<>();
        for (DynamicObject row : agent.getDynamicObjectCollection("gai_agent_prompt")) {
            DynamicObject ref = row.getDynamicObject("prompt");
            if (ref != null) {
                // Each referenced prompt is loaded by id and contributes both its text and its
                // knowledge bases. Rows without a prompt are skipped.
                Prompt used = PromptService.getById((Long) ref.getPkValue());
                texts.add(used.getPrompt());
                repoIds.addAll(used.getRepoIds());
            }
        }
        // Knowledge bases of referenced prompts come before the agent's own, and an id present in
        // both is kept twice.
        for (DynamicObject row : agent.getDynamicObjectCollection("gai_agent_repo")) {
            if (row.getDynamicObject("repo") != null) {
                repoIds.add((Long) row.getDynamicObject("repo").getPkValue());
            }
        }
        prompt.setPrompt(String.join("\n", texts));
        prompt.setRepoIds(repoIds);
        return prompt;
    }

    /**
     * 已启用的工具给模型的函数定义：OpenAPI 工具勾选的每个接口一个（函数名为 operationId，参数为接口的参数与请求体的属性），
     * 自定义操作工具一个（函数名为其操作，参数为其输入参数）；预置工具不在此调用
     */
    private JSONArray functions(DynamicObject agent) {
        JSONArray defined = new JSONArray();
        for (DynamicObject row : agent.getDynamicObjectCollection("gai_agent_tool")) {
            DynamicObject ref = row.getDynamicObject("tool");
            // Each tool row is reloaded from gai_tool. A missing tool, a disabled tool, or one
            // with no config adds no function.
            DynamicObject tool = ref == null ? null : BusinessDataServiceHelper.loadSingle(ref.getPkValue(), "gai_tool");
            if (tool == null || !EnableEnum.YES.getKeyStr().equals(tool.getString("enable"))) {
                continue;
            }
            // OrderedField keeps the property order of the stored JSON, so parameters reach the
            // model in their configured order.
            JSONObject config = JSON.parseObject(tool.getString("config_tag"), Feature.OrderedField);
            String type = tool.getString("tool_type");
            if (config == null) {
                continue;
            }
            if (ToolType.THIRD_OPENAPI.getType().equals(type)) {
                OpenAPI openAPI = OpenAPIUtils.parserSwaggerConfig(JSON.parseObject(config.getString("swaggerSchema"), Feature.OrderedField));
                // Operations are matched to the api list by operationId. An entry that is not
                // enabled, or that has no matching operation, is skipped.
                Map<String, OperationParam> operations = OpenAPIUtils.parseOperationParam(openAPI);
                JSONArray apis = config.getJSONArray("apiList");
                for (int i = 0; apis != null && i < apis.size(); i++) {
                    JSONObject api = apis.getJSONObject(i);
                    OperationParam operation = operations.get(api.getString("operationId"));
                    if (api.getIntValue("enable") == 1 && operation != null) {
                        JSONObject body = OpenAPIUtils.requestBody(operation, openAPI.getComponents().getSchemas());
                        // For an operation with a request body, the body description is kept under
                        // the function name together with the operation's parameter names.
                        // callTool later uses these names to split the model's arguments between
                        // interface parameters and body.
                        if (body != null) {
                            bodies.put(operation.getOperationId(), body.fluentPut("parameters", operation.getParameters().stream()
                                    .map(param -> ((JSONObject) param).getString("name")).collect(Collectors.toList())));
                        }
                        defined.add(function(tool, operation.getOperationId(), api.getString("description"),
                                operation.getParameters(), "name", "description", "schema", body));
                    }
                }
            } else if (ToolType.COSMIC_ACTION.getType().equals(type)) {
                // A custom action gives one function named after its action, built from the
                // paramName, paramDesc and paramType keys of its input params. Tool types other
                // than these two add nothing.
                defined.add(function(tool, config.getString("action"), tool.getString("description"),
                        config.getJSONArray("inputParams"), "paramName", "paramDesc", "paramType", null));
            }
        }
        return defined;
    }

    /**
     * 一个函数定义：参数取各参数的名称、说明与类型（schema 的 type，或类型本身；不是 JSON 的基本类型时为 string），
     * OpenAPI 参数的 required 为必填；另有请求体时加上其 schema 的各属性与必填项
     */
    private JSONObject function(DynamicObject tool, String name, String description, JSONArray params,
                                String nameKey, String descKey, String typeKey, JSONObject body) {
        JSONObject properties = new JSONObject(true);
        JSONArray required = new JSONArray();
        // Each param gives one property. For example, an OpenAPI param with schema type integer
        // stays integer, a custom param typed date becomes string, and a missing type also becomes
        // string.
        for (int i = 0; params != null && i < params.size(); i++) {
            JSONObject param = params.getJSONObject(i);
            Object type = param.get(typeKey);
            String jsonType = type instanceof JSONObject ? ((JSONObject) type).getString("type") : (String) type;
            if (!"integer".equals(jsonType) && !"number".equals(jsonType) && !"boolean".equals(jsonType)) {
                jsonType = "string";
            }
            properties.put(param.getString(nameKey), new JSONObject(true).fluentPut("type", jsonType)
                    .fluentPut("description", param.getString(descKey)));
            // Only params whose required flag is true are listed, so params without the key count
            // as optional.
            if (param.getBooleanValue("required")) {
                required.add(param.getString(nameKey));
            }
        }
        // Without a body, an empty schema is used, so the two checks below find nothing. Body
        // properties are added after the params, so a body property with a param's name replaces
        // that param.
        JSONObject schema = body == null ? new JSONObject() : body.getJSONObject("schema");
        if (schema.getJSONObject("properties") != null) {
            properties.putAll(schema.getJSONObject("properties"));
        }
        if (schema.getJSONArray("required") != null) {
            required.addAll(schema.getJSONArray("required"));
        }
        // Registering here makes every offered function name callable. A later tool with the same
        // name replaces the earlier entry in tools, while both definitions stay in the array.
        tools.put(name, tool);
        JSONObject parameters = new JSONObject(true).fluentPut("type", "object").fluentPut("properties", properties)
                .fluentPut("required", required);
        return new JSONObject(true).fluentPut("type", "function").fluentPut("function", new JSONObject(true)
                .fluentPut("name", name).fluentPut("description", description).fluentPut("parameters", parameters));
    }

    /**
     * 调用模型要求的工具，结果（失败时为失败原因）为给模型的 tool 消息
     */
    private JSONObject callTool(JSONObject call) {
        JSONObject function = call.getJSONObject("function");
        String name = function.getString("name");
        Date begin = new Date();
        String result;
        try {
            // Arguments arrive as a JSON string. A value that parses to null gives an empty
            // object, so tools without parameters still run.
            JSONObject arguments = JSON.parseObject(function.getString("arguments"));
            result = callTool(name, arguments == null ? new JSONObject() : arguments);
        } catch (RuntimeException e) {
            result = String.format("工具调用失败：%s", e.getMessage());
        }
        // Tool steps are logged with zero tokens and with the raw argument string as input.
        trace.addStep(StepType.TOOL, null, name, 0, begin, function.getString("arguments"), result);
        // tool_call_id ties this result to the call that asked for it.
        return LlmService.message("tool", result).fluentPut("tool_call_id", call.getString("id"));
    }

    /**
     * OpenAPI 接口以参数调用（有请求体时，不是接口参数的各值为请求体，按其内容类型），结果为响应数据；
     * 自定义操作经平台的 GPT 服务调用其类的操作，结果为其输出
     */
    @SuppressWarnings("unchecked")
    private String callTool(String name, JSONObject arguments) {
        DynamicObject tool = tools.get(name);
        // Only names registered while building the definitions can be called.
        if (tool == null) {
            throw new KDBizException(String.format("智能体没有工具%s。", name));
        }
        JSONObject config = JSON.parseObject(tool.getString("config_tag"));
        if (ToolType.THIRD_OPENAPI.getType().equals(tool.getString("tool_type"))) {
            JSONObject body = bodies.get(name);
            JSONArray parameters = new JSONArray();
            JSONObject values = new JSONObject(true);
            // For example, with parameter names [id] and arguments {id: 5, title: x}, id is sent
            // as parameter "5" and title goes into the body with its original type. Without a
            // body, both become string parameters.
            arguments.forEach((key, value) -> {
                if (body != null && !body.getJSONArray("parameters").contains(key)) {
                    values.put(key, value);
                } else {
                    parameters.add(new JSONObject(true).fluentPut("name", key).fluentPut("value", value == null ? null : value.toString()));
                }
            });
            JSONObject toolParams = new JSONObject(true).fluentPut("operationId", name).fluentPut("parameters", parameters);
            if (body != null) {
                toolParams.put("requestBody", new JSONObject(true).fluentPut("contentType", body.getString("contentType")).fluentPut("body", values));
            }
            BaseResult result = OpenAPIService.callOpenAPITool(tool.getString("config_tag"), toolParams);
            // A failed call returns its code and message as text for the model, without throwing.
            if (!BaseResult.SUCCESS.equals(result.getErrCode())) {
                return String.format("工具调用失败（%s）：%s", result.getErrCode(), result.getErrMsg());
            }
            // JSON data is serialized. Other data is converted with String.valueOf, so null data
            // becomes the text null.
            return result.getData() instanceof JSON ? ((JSON) result.getData()).toJSONString() : String.valueOf(result.getData());
        }
        // The custom action receives every argument as a string, and its output map is returned as
        // JSON text.
        Map<String, String> params = new HashMap<>();
        arguments.forEach((key, value) -> params.put(key, value == null ? null : value.toString()));
        Map<String, String> output = (Map<String, String>) DispatchServiceHelper.invokeBOSService(config.getString("appId"),
                "IGPTService", "invokeAction", config.getString("serviceName"), config.getString("action"), params);
        return JSON.toJSONString(output);
    }

    /**
     * 回答：记入日志、历史对话，保存为消息（所用技能为会话当前的技能），推送到对话面板
     */
    private void finish(String answer) {
        // The trace is saved first, then the history and the stored message. The answer's message
        // id is needed for the final push, so the insertion must come before it.
        trace.save(answer);
        context.addHistory(userMessage.getContent(), answer);
        long answerId = MessageService.insertMessage(context.getChatSessionId(), answer, userMessage.getId(),
                context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES).getId();
        push(new JSONObject(true).fluentPut("content", answer).fluentPut("finish", true)
                .fluentPut("messageId", String.valueOf(answerId)).fluentPut("traceId", String.valueOf(getRunId())));
    }

    private void push(JSONObject data) {
        // Every push carries the run id under the key runId, so the panel can match the data to
        // this run.
        ChatHandler.pushChat(context, "runId", String.valueOf(getRunId()), data);
    }
}
