package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.gai.core.engine.handler.LLMHandler;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.bos.db.DB;

/**
 * 消息处理入口：大模型调用在后台执行，回答经回调推送；可按输出任务 id 停止流式输出
 */
public class HandlerFactory {

    /** 执行中的大模型调用：输出任务 id - 停止标记 */
    private static final Map<String, AtomicBoolean> TASKS = new ConcurrentHashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "gai-llm");
        thread.setDaemon(true);
        return thread;
    });

    private HandlerFactory() {
    }

    /**
     * 开始调用大模型，结果数据为输出任务 id
     */
    public static Result runHandler(Context context, LLMMessage message) {
        String taskId = String.valueOf(DB.genLongId("t_gai_llm_task"));
        AtomicBoolean stop = new AtomicBoolean();
        TASKS.put(taskId, stop);
        EXECUTOR.execute(() -> {
            try {
                LLMHandler.handle(context, message, taskId, stop);
            } finally {
                TASKS.remove(taskId);
            }
        });
        return Result.ok(taskId);
    }

    /**
     * 停止输出；任务不存在或已结束时返回 STREAM_NOT_FOUND
     */
    public static Result runHandler(Context context, StopStreamMessage message) {
        AtomicBoolean stop = message.getTaskId() == null ? null : TASKS.get(message.getTaskId());
        if (stop == null) {
            return Result.error(Errors.STREAM_NOT_FOUND);
        }
        stop.set(true);
        return Result.ok(message.getTaskId());
    }
}
