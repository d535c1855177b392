/*
 * Records one conversation run as a single gai_log row, with one entry row per step in
 * entryentity. A run starts either with begin, which builds a new unsaved row, or with resume,
 * which loads an existing row by trace id. Calls to addStep then append step rows to that
 * in-memory object. save totals the step tokens, computes the elapsed time and persists the whole
 * row, so it must come last. Only save writes the row to the database.
 */
package kd.ai.gai.core.trace;

import java.util.Date;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.trace.constant.Constant;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 一次对话运行（trace）的监控日志：gai_log 的一行，会话为对话会话；步骤在分录 entryentity 中，一个流程节点或一次大模型调用一步
 */
public class TraceLog {

    private static final String ENTITY_LOG = "gai_log";
    private static final String ENTRY_STEP = "entryentity";
    /** 输入、输出字段保存的长度，全文在 *_tag 中 */
    private static final int TEXT_LENGTH = 255;
    /** 继续运行时读写的字段：trace id、开始时间、输出字段，及各步（addStep 所写、save 累计 token） */
    private static final String RESUME_FIELDS = "id,traceid,createtime,traceoutput,tracetoken,tracelatency,entryentity.stepid,"
            + "entryentity.steptype,entryentity.gptprocess,entryentity.gptprocessnode,entryentity.gptprocessnodename,"
            + "entryentity.modelname,entryentity.totaltoken,entryentity.stepbegintime,entryentity.stepfinishtime,"
            + "entryentity.stepinput,entryentity.stepinput_tag,entryentity.stepoutput,entryentity.stepoutput_tag";

    /**
     * The trace row being built or resumed; it stays in memory until save persists it together
     * with its steps.
     */
    private final DynamicObject log;
    /** 所运行的流程，助手回答时为 null */
    private final DynamicObject process;

    private TraceLog(DynamicObject log, DynamicObject process) {
        this.log = log;
        this.process = process;
    }

    /**
     * 开始一次运行：name 为流程或助手的名称，input 为用户输入
     */
    public static TraceLog begin(Context context, DynamicObject process, String name, String input) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_LOG);
        // A single generated id serves as both the trace id and, in string form, the row's number.
        long traceId = DB.genLongId("t_gai_log");
        log.set("number", String.valueOf(traceId));
        // The chat session id is stored twice: parsed to a long here and as text in chatsessionid.
        // A non-numeric session id makes Long.parseLong throw NumberFormatException.
        log.set("sessionid", Long.parseLong(context.getChatSessionId()));
        log.set("traceid", traceId);
        log.set("cloudid", "ai");
        log.set("appid", "gai");
        log.set("userid", context.getUserId());
        log.set("createtime", new Date());
        log.set("createorg", BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org"));
        log.set("creator", BusinessDataServiceHelper.loadSingle(context.getUserId(), "bos_user"));
        log.set("tracenum", 1);
        log.set("traceinput", input);
        log.set("name", name);
        log.set("chatsessionid", context.getChatSessionId());
        return new TraceLog(log, process);
    }

    /**
     * 继续已暂停的运行，没有该 trace 时抛出 IllegalStateException
     */
    public static TraceLog resume(long traceId, DynamicObject process) {
        // Loads only RESUME_FIELDS, which are the fields that addStep and save read or write, so
        // existing steps come back with their token counts.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(ENTITY_LOG, RESUME_FIELDS,
                new QFilter[]{new QFilter("traceid", "=", traceId)});
        if (log == null) {
            throw new IllegalStateException("trace not found: " + traceId);
        }
        return new TraceLog(log, process);
    }

    public long getTraceId() {
        return log.getLong("traceid");
    }

    /**
     * 记一步：node 为流程节点（助手回答时为 null），modelName 为所用模型，tokens 为 token 用量，begin 为开始时间，到现在结束
     */
    public void addStep(Constant.StepType type, Node node, String modelName, int tokens, Date begin, String input, String output) {
        DynamicObjectCollection steps = log.getDynamicObjectCollection(ENTRY_STEP);
        // The step is built from the collection's own entry type and added before its fields are
        // set, so it already belongs to this trace's entryentity.
        DynamicObject step = new DynamicObject(steps.getDynamicObjectType());
        steps.add(step);
        // stepid comes from its own id sequence; SessionLogUtil.queryStepDetail looks steps up by
        // this value.
        step.set("stepid", DB.genLongId("t_gai_log_entry"));
        step.set("steptype", type.name());
        // Every step carries the process given to begin or resume; this is null for assistant
        // answers.
        step.set("gptprocess", process);
        if (node != null) {
            step.set("gptprocessnode", (long) node.getId());
            step.set("gptprocessnodename", node.getName());
        }
        step.set("modelname", modelName);
        step.set("totaltoken", tokens);
        step.set("stepbegintime", begin);
        // The finish time is taken at the moment addStep is called, so a step's duration is now
        // minus begin.
        step.set("stepfinishtime", new Date());
        setText(step, "stepinput", input);
        setText(step, "stepoutput", output);
    }

    /**
     * 保存：output 为本次的回答（暂停时为 null）；token 为各步之和，耗时为开始到现在的秒数
     */
    public void save(String output) {
        // Sums every step in the collection, including those loaded by resume, so a resumed trace
        // reports its cumulative tokens.
        int totalToken = 0;
        for (DynamicObject step : log.getDynamicObjectCollection(ENTRY_STEP)) {
            totalToken += step.getInt("totaltoken");
        }
        // On a pause the output is null, and this overwrites any earlier traceoutput with null.
        log.set("traceoutput", output);
        log.set("tracetoken", totalToken);
        // Elapsed time is in whole seconds, truncated by integer division: 2500 ms gives 2. After
        // resume, createtime is still the original start, so time spent paused is counted.
        log.set("tracelatency", (System.currentTimeMillis() - log.getDate("createtime").getTime()) / 1000);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static void setText(DynamicObject step, String field, String text) {
        // Null text is stored as an empty string in both fields.
        String value = text == null ? "" : text;
        // abbreviate keeps texts of up to 255 characters unchanged. A 300-character text becomes
        // its first 252 characters plus "...", exactly 255 in total.
        step.set(field, StringUtils.abbreviate(value, TEXT_LENGTH));
        step.set(field + "_tag", value);
    }
}
