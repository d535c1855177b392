/*
 * Assembles one run's trace record and the details of its steps, in execution order, into a single
 * JSON object.
 */
package kd.ai.gai.core.trace;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 监控服务：一次运行的调用链
 */
public class MonitorServiceHelper {

    private MonitorServiceHelper() {
    }

    /**
     * 一次运行（运行 id 即 trace id）的调用链：trace 的会话信息与 traces（输入、输出、token、耗时），及按执行顺序的各步骤详情
     * steps；运行未结束或不存在时只有 runId 与空的 steps
     */
    public static JSONObject queryTraceLogs(long runId) {
        // A missing trace detail is replaced by an empty object, so runId and steps are always
        // present.
        JSONObject data = SessionLogUtil.queryTraceDetail(runId);
        if (data == null) {
            data = new JSONObject();
        }
        // Written as a string, replacing any runId key already in the detail.
        data.put("runId", String.valueOf(runId));
        JSONArray steps = new JSONArray();
        // Steps come from every trace row with this trace id, in row order and then in each row's
        // entry order; each step's detail is looked up by its stepid.
        for (DynamicObject trace : SessionLogUtil.querySessionTraces(new QFilter[]{new QFilter("traceid", "=", runId)})) {
            for (DynamicObject step : trace.getDynamicObjectCollection("entryentity")) {
                steps.add(SessionLogUtil.queryStepDetail(step.getLong("stepid")));
            }
        }
        data.put("steps", steps);
        return data;
    }
}
