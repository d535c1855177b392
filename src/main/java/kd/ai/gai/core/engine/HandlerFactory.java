/*
 * Starts model calls and chat answers on a shared daemon thread pool and returns at once with a
 * task id. Each running task has a stop flag registered under that id. A stop request only sets
 * the flag, so a task ends early only where its handler checks the flag. A resumed flow runs under
 * its original task id, so the same stop path reaches it.
 */
package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import kd.ai.gai.core.engine.handler.ChatHandler;
import kd.ai.gai.core.engine.handler.LLMHandler;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.bos.db.DB;
import kd.bos.util.StringUtils;

/**
 * 消息处理入口：大模型调用、助手对话与智能体的运行在后台执行，回答经回调或推送送达；可按任务 id 停止流式输出或运行
 */
public class HandlerFactory {

    /** 执行中的大模型调用：输出任务 id - 停止标记 */
    private static final Map<String, AtomicBoolean> TASKS = new ConcurrentHashMap<>();
    /**
     * The cached pool creates threads as demand grows; daemon threads do not keep the JVM alive.
     */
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
        // The id comes from the platform's long-id generator for the named table and is turned
        // into text.
        String taskId = String.valueOf(DB.genLongId("t_gai_llm_task"));
        runTask(taskId, stop -> LLMHandler.handle(context, message, taskId, stop));
        return Result.ok(taskId);
    }

    /**
     * 在后台执行可按任务 id 停止的任务（如智能体的一次运行）：停止时置位交给任务的标记
     */
    public static void runTask(String taskId, Consumer<AtomicBoolean> task) {
        AtomicBoolean stop = new AtomicBoolean();
        // Registered before submission, so a stop request that arrives before the task starts
        // still finds the flag.
        TASKS.put(taskId, stop);
        EXECUTOR.execute(() -> {
            try {
                task.accept(stop);
            } finally {
                // Done in finally, so the entry is removed even when the task throws; a later stop
                // for this id then gets STREAM_NOT_FOUND.
                TASKS.remove(taskId);
            }
        });
    }

    /**
     * 开始回答助手对话（流程、智能体或助手），结果数据为任务 id；输入为空时返回 INPUT_NOT_EMPTY_ERROR
     */
    public static Result runHandler(Context context, ChatMessage message) {
        // Blank input is rejected before any task id is generated or any task is queued.
        if (StringUtils.isBlank(message.getUserInput())) {
            return Result.error(Errors.INPUT_NOT_EMPTY_ERROR);
        }
        String taskId = String.valueOf(DB.genLongId("t_gai_chat_task"));
        runTask(taskId, stop -> ChatHandler.handle(context, message, taskId, stop));
        return Result.ok(taskId);
    }

    /**
     * 前端执行了暂停流程的动作后，在后台继续该流程（只继续一次）；会话已不存在时返回内部错误
     */
    public static Result callback(ForwardMessage message) {
        Context context = message == null ? null : FlowCacheData.getContext(message.getChatSessionId());
        if (context == null) {
            return Result.error(Errors.internalError("会话已失效，流程无法继续。"));
        }
        // Runs on the caller's thread before the resumed task is submitted.
        ChatHandler.removeForward(context, message);
        runTask(message.getTaskId(), stop -> ChatHandler.resume(context, message, stop));
        return Result.ok(message.getTaskId());
    }

    /**
     * 停止输出；任务不存在或已结束时返回 STREAM_NOT_FOUND
     */
    public static Result runHandler(Context context, StopStreamMessage message) {
        // A null task id is checked first because ConcurrentHashMap.get throws on a null key.
        AtomicBoolean stop = message.getTaskId() == null ? null : TASKS.get(message.getTaskId());
        if (stop == null) {
            return Result.error(Errors.STREAM_NOT_FOUND);
        }
        stop.set(true);
        return Result.ok(message.getTaskId());
    }
}
