/*
 * Reads gai_log rows (one per trace, with step entries) and turns them into JSON for the
 * monitoring view. Each query loads only the fields its view needs, and every load is re-sorted in
 * memory by creation time and then id. Session detail sums its traces. Trace detail lists the
 * matched traces, and buildTrace derives each trace's tokens, duration, input and output from its
 * steps. Step detail scans the loaded entries for one stepid.
 */
package kd.ai.gai.core.trace.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.trace.constant.Constant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 监控日志查询：从 gai_log（每行一个 trace，分录 entryentity 为其步骤）组装会话、trace、步骤的详情。
 * 耗时单位为毫秒，token 为步骤 totaltoken 之和，时间格式为 yyyy-MM-dd HH:mm:ss
 */
public class SessionLogUtil {

    private static final String ENTITY_LOG = "gai_log";
    private static final String ENTRY_STEP = "entryentity";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * trace 按创建时间升序，相同时按 id 升序
     */
    private static final String ORDER_BY = "createtime,id";

    /**
     * 日志树需要的字段
     */
    private static final String TREE_FIELDS = fields(
            new String[]{"sessionid", "traceid", "createtime"},
            new String[]{"stepid", "steptype"});

    /**
     * 会话、trace 详情需要的字段
     */
    private static final String TRACE_FIELDS = fields(
            new String[]{"sessionid", "traceid", "cloudid", "appid", "createtime", "createorg", "creator",
                    "traceinput", "traceoutput"},
            new String[]{"totaltoken", "stepbegintime", "stepfinishtime", "stepinput", "stepinput_tag",
                    "stepoutput", "stepoutput_tag"});

    /**
     * 步骤详情需要的字段
     */
    private static final String STEP_FIELDS = fields(
            new String[]{"traceid"},
            new String[]{"stepid", "steptype", "gptprocess", "gptprocessnode", "gptprocessnodename", "modelname",
                    "totaltoken", "stepbegintime", "stepfinishtime", "stepinput", "stepinput_tag", "stepoutput",
                    "stepoutput_tag", "metadata_tag", "tags"});

    private SessionLogUtil() {
    }

    /**
     * 按条件查询 trace（含步骤分录 stepid、steptype），按创建时间升序；没有时返回空数组
     */
    public static DynamicObject[] querySessionTraces(QFilter[] filters) {
        // Also turns a null load result into an empty array.
        return sortByTime(BusinessDataServiceHelper.load(ENTITY_LOG, TREE_FIELDS, filters, ORDER_BY));
    }

    /**
     * 按条件查询一条 trace 的 id、sessionid、traceid，没有时返回 null
     */
    public static DynamicObject queryTraceDetail(QFilter[] filters) {
        // Shares its name with queryTraceDetail(long). It returns a plain query row holding only
        // id, sessionid and traceid.
        return QueryServiceHelper.queryOne(ENTITY_LOG, "id,sessionid,traceid", filters);
    }

    /**
     * 会话详情：会话的基本信息、trace 数、token 合计、耗时合计，以及按时间升序的 traces。会话没有 trace 时返回 null
     */
    public static JSONObject querySessionDetail(long sessionId) {
        DynamicObject[] traces = loadTraces(new QFilter("sessionid", "=", sessionId));
        if (traces.length == 0) {
            return null;
        }
        // After sorting, the first trace is the earliest one, and the session-level fields come
        // from it.
        JSONObject data = buildHeader(traces[0]);
        JSONArray traceArray = new JSONArray();
        long totalToken = 0;
        long latency = 0;
        for (DynamicObject trace : traces) {
            JSONObject traceData = buildTrace(trace);
            // Session totals are sums of the per-trace values. With traces of 2000 ms and 3000 ms
            // the session latency is 5000, whatever the gap between them.
            totalToken += traceData.getLongValue("totaltoken");
            latency += traceData.getLongValue("latency");
            traceArray.add(traceData);
        }
        data.put("tracenum", traces.length);
        data.put("totaltoken", totalToken);
        data.put("latency", latency);
        // 会话开始时间取第一个 trace 的创建时间
        data.put("createtime", formatDate(traces[0].getDate("createtime")));
        data.put("traces", traceArray);
        return data;
    }

    /**
     * trace 详情：所属会话的基本信息，以及 traces（该 trace id 的记录）。没有该 trace 时返回 null
     */
    public static JSONObject queryTraceDetail(long traceId) {
        DynamicObject[] traces = loadTraces(new QFilter("traceid", "=", traceId));
        if (traces.length == 0) {
            return null;
        }
        JSONObject data = buildHeader(traces[0]);
        JSONArray traceArray = new JSONArray();
        // A trace id normally matches one row, but every matched row is listed.
        for (DynamicObject trace : traces) {
            traceArray.add(buildTrace(trace));
        }
        data.put("traces", traceArray);
        return data;
    }

    /**
     * 步骤详情（stepId 为分录的 stepid）。找不到时返回只含 gptprocessnodeid=0 的对象，不返回 null
     */
    public static JSONObject queryStepDetail(long stepId) {
        JSONObject data = new JSONObject();
        // Set first so a caller always finds a node id; 0 means no step was found.
        data.put("gptprocessnodeid", 0L);
        // The filter selects trace rows that contain the step. The loop below still checks each
        // entry's stepid and returns on the first match.
        QFilter filter = new QFilter(ENTRY_STEP + ".stepid", "=", stepId);
        DynamicObject[] traces = BusinessDataServiceHelper.load(ENTITY_LOG, STEP_FIELDS, new QFilter[]{filter}, ORDER_BY);
        if (traces == null) {
            return data;
        }
        for (DynamicObject trace : traces) {
            for (DynamicObject step : trace.getDynamicObjectCollection(ENTRY_STEP)) {
                if (step.getLong("stepid") != stepId) {
                    continue;
                }
                String stepType = step.getString("steptype");
                data.put("stepid", stepId);
                data.put("steptype", stepType);
                data.put("steptype_name", Constant.StepType.getStepTypeName(stepType));
                data.put("gptprocessname", refName(step, "gptprocess"));
                data.put("gptprocessnodeid", step.getLong("gptprocessnode"));
                data.put("gptprocessnodename", step.getString("gptprocessnodename"));
                data.put("modelname", step.getString("modelname"));
                data.put("totaltoken", step.getLong("totaltoken"));
                // Step latency is in milliseconds from the step's own times, and 0 if either time
                // is missing.
                data.put("latency", latency(step.getDate("stepbegintime"), step.getDate("stepfinishtime")));
                data.put("step_createtime", formatDate(step.getDate("stepbegintime")));
                data.put("stepinput", text(step, "stepinput"));
                data.put("stepoutput", text(step, "stepoutput"));
                data.put("metadata_tag", step.getString("metadata_tag"));
                data.put("tags", step.getString("tags"));
                return data;
            }
        }
        return data;
    }

    private static DynamicObject[] loadTraces(QFilter filter) {
        return sortByTime(BusinessDataServiceHelper.load(ENTITY_LOG, TRACE_FIELDS, new QFilter[]{filter}, ORDER_BY));
    }

    /**
     * 按 ORDER_BY 在内存中再排一次，不依赖查询的排序（无创建时间的在前）；null 视为空数组
     */
    private static DynamicObject[] sortByTime(DynamicObject[] traces) {
        if (traces == null) {
            return new DynamicObject[0];
        }
        // Rows without a createtime sort first. Ties go by id ascending, so two traces with the
        // same createtime and ids 5 and 3 come out as 3 then 5.
        Arrays.sort(traces, Comparator.comparing((DynamicObject trace) -> trace.getDate("createtime"),
                Comparator.nullsFirst(Comparator.<Date>naturalOrder()))
                .thenComparingLong(trace -> trace.getLong("id")));
        return traces;
    }

    /**
     * 会话级信息，取自会话的一条 trace
     */
    private static JSONObject buildHeader(DynamicObject trace) {
        JSONObject data = new JSONObject();
        data.put("sessionid", trace.getLong("sessionid"));
        data.put("cloudid", trace.getString("cloudid"));
        data.put("appid", trace.getString("appid"));
        data.put("createorg_name", refName(trace, "createorg"));
        data.put("username", refName(trace, "creator"));
        return data;
    }

    /**
     * 一个 trace 的信息。token 为步骤之和；耗时为最晚结束减最早开始（只计开始、结束时间都有的步骤）；
     * 输入、输出取表头的 traceinput、traceoutput，为空时取最早开始步骤的输入、最晚结束步骤的输出
     */
    private static JSONObject buildTrace(DynamicObject trace) {
        long totalToken = 0;
        Date beginTime = null;
        Date finishTime = null;
        DynamicObject firstStep = null;
        DynamicObject lastStep = null;
        DynamicObjectCollection steps = trace.getDynamicObjectCollection(ENTRY_STEP);
        for (DynamicObject step : steps) {
            totalToken += step.getLong("totaltoken");
            Date begin = step.getDate("stepbegintime");
            Date finish = step.getDate("stepfinishtime");
            // Steps missing either time still add tokens, but they cannot set the duration or
            // become the first or last step.
            if (begin == null || finish == null) {
                continue;
            }
            // The strict before and after checks keep the earlier entry when two steps share the
            // earliest begin or the latest finish.
            if (beginTime == null || begin.before(beginTime)) {
                beginTime = begin;
                firstStep = step;
            }
            if (finishTime == null || finish.after(finishTime)) {
                finishTime = finish;
                lastStep = step;
            }
        }

        String input = trace.getString("traceinput");
        // The fallback input comes from the earliest-starting step, through text, so its full _tag
        // value wins.
        if (StringUtils.isEmpty(input) && firstStep != null) {
            input = text(firstStep, "stepinput");
        }
        String output = trace.getString("traceoutput");
        if (StringUtils.isEmpty(output) && lastStep != null) {
            output = text(lastStep, "stepoutput");
        }

        JSONObject data = new JSONObject();
        data.put("traceid", trace.getLong("traceid"));
        data.put("createtime", formatDate(trace.getDate("createtime")));
        data.put("traceinput", input);
        data.put("traceoutput", output);
        data.put("totaltoken", totalToken);
        // With an earliest begin of 10:00:00.000 and a latest finish of 10:00:04.500 this gives
        // 4500. With no fully timed step it gives 0.
        data.put("latency", latency(beginTime, finishTime));
        return data;
    }

    /**
     * 大文本字段的全文（*_tag），为空时取字段本身
     */
    private static String text(DynamicObject step, String field) {
        String value = step.getString(field + "_tag");
        // An empty _tag, null or "", falls back to the truncated field.
        return StringUtils.isEmpty(value) ? step.getString(field) : value;
    }

    /**
     * 基础资料的名称，未引用时为 null
     */
    private static String refName(DynamicObject object, String field) {
        Object ref = object.get(field);
        // A null or non-reference value gives null; otherwise the referenced object's name is
        // returned.
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getString("name") : null;
    }

    /**
     * 耗时（毫秒），任一时间为空时为 0
     */
    private static long latency(Date begin, Date finish) {
        if (begin == null || finish == null) {
            return 0L;
        }
        return finish.getTime() - begin.getTime();
    }

    private static String formatDate(Date date) {
        // SimpleDateFormat is not thread-safe, so a new one is made per call instead of sharing
        // one among threads.
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * 表头字段与步骤分录字段拼成查询字段串
     */
    private static String fields(String[] headerFields, String[] stepFields) {
        // Every field list starts with id because sortByTime orders ties by getLong("id").
        StringBuilder sb = new StringBuilder("id");
        for (String field : headerFields) {
            sb.append(',').append(field);
        }
        for (String field : stepFields) {
            sb.append(',').append(ENTRY_STEP).append('.').append(field);
        }
        return sb.toString();
    }
}
