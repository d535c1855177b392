/*
 * Sends chat requests to the model service configured for a Prompt and returns the answer with its
 * token usage. syncGpt builds the messages (the filled system prompt, then history, then user
 * input) and hands them to syncChat. chat either delegates to syncChat or reads a streamed
 * server-sent event response. Both paths build the request with newPost, which resolves the
 * service URL and key through AiccService, and both call checkStatus before reading the body.
 * fillPrompt substitutes ${name} placeholders from a map.
 */
package kd.ai.gai.core.service.llm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.service.AiccService;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * 对话模型服务：调用提示词所用的 AI能力中心服务实例的 OpenAI 风格 chat/completions 接口
 */
public class LlmService {

    /** 提示词中的变量：${变量名} */
    private static final Pattern VAR = Pattern.compile("\\$\\{(\\w+)}");

    private LlmService() {
    }

    /**
     * 同步对话：提示词（填入变量）为 system 消息，接着历史消息与用户输入；maxTokens 大于 0 时限制回答长度
     */
    public static Result2User syncGpt(Prompt prompt, Map<String, String> paramMap, List<JSONObject> history, String input, int maxTokens) {
        // History entries are inserted unchanged between the system and user messages.
        List<JSONObject> messages = new ArrayList<>();
        messages.add(message("system", fillPrompt(prompt.getPrompt(), paramMap)));
        if (history != null) {
            messages.addAll(history);
        }
        messages.add(message("user", input));
        return syncChat(prompt, messages, maxTokens);
    }

    /**
     * 同步对话：messages 为 system、历史与 user 消息；返回回答及 token 用量（接口返回的 usage.total_tokens）
     */
    public static Result2User syncChat(Prompt prompt, List<JSONObject> messages, int maxTokens) {
        // Sends no tools and forces no function.
        return syncChat(prompt, messages, maxTokens, null, null);
    }

    /**
     * 同上，另给模型可调用的工具 tools（OpenAI 的 function 定义，为空时不给）：模型要求调用工具时，结果中带其 tool_calls；
     * toolChoice 为函数名时模型必须调用它（tool_choice）
     */
    public static Result2User syncChat(Prompt prompt, List<JSONObject> messages, int maxTokens, JSONArray tools, String toolChoice) {
        HttpPost post = newPost(prompt, messages, false, maxTokens, tools, toolChoice);
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            checkStatus(response);
            JSONObject body = JSONObject.parseObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            // Only the first choice is read. Its content and tool_calls are passed on as returned.
            JSONObject message = body.getJSONArray("choices").getJSONObject(0).getJSONObject("message");
            JSONObject usage = body.getJSONObject("usage");
            // A response without usage reports 0 tokens.
            return new Result2User(message.getString("content"), usage == null ? 0 : usage.getIntValue("total_tokens"),
                    message.getJSONArray("tool_calls"));
        } catch (IOException e) {
            // Transport errors become KDBizException. A non-200 status has already thrown from
            // checkStatus, which passes through here uncaught.
            throw new KDBizException("大模型调用失败：" + e.getMessage());
        }
    }

    /**
     * Ordered object, so role is serialized before content.
     */
    public static JSONObject message(String role, String content) {
        return new JSONObject(true).fluentPut("role", role).fluentPut("content", content);
    }

    /**
     * 把变量值填入提示词，没有值的变量保持原样
     */
    public static String fillPrompt(String template, Map<String, String> params) {
        // A null map or template is treated as empty. For example, "Hi ${name}, ${x}" with {name:
        // Ann} gives "Hi Ann, ${x}". Names must match \w+, so ${a-b} is never replaced.
        Map<String, String> values = params == null ? new HashMap<>() : params;
        Matcher matcher = VAR.matcher(template == null ? "" : template);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // quoteReplacement keeps a $ or \ in a value, or in a kept placeholder, from being
            // read as a group reference.
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    /**
     * 按提示词的模型与风格对话。messages 为 system、历史与 user 消息；流式时每段回答交给 onStream，
     * stop 置位后中断输出；maxTokens 大于 0 时限制回答长度。返回完整回答及 token 用量，中断时为已输出的部分（用量为 0）
     */
    public static Result2User chat(Prompt prompt, List<JSONObject> messages, boolean stream, int maxTokens, AtomicBoolean stop,
                              Consumer<String> onStream) {
        // Non-streaming requests ignore stop and onStream.
        if (!stream) {
            return syncChat(prompt, messages, maxTokens);
        }
        HttpPost post = newPost(prompt, messages, true, maxTokens, null, null);
        StringBuilder answer = new StringBuilder();
        int tokens = 0;
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            checkStatus(response);
            // 服务端事件流：每行 "data: {...}"，以 "data: [DONE]" 结束
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
            String line;
            // stop is checked before each line is handled, so a stop takes effect at the next
            // received line, not during a blocked read.
            while ((line = reader.readLine()) != null && !stop.get()) {
                if (!line.startsWith("data:")) {
                    continue;
                }
                // The data: prefix is cut and the rest trimmed, so both data:{...} and data: {...}
                // parse.
                String data = line.substring(5).trim();
                if ("[DONE]".equals(data)) {
                    break;
                }
                // 请求了用量时，最后一段带 usage（其 choices 可为空）
                JSONObject chunk = JSONObject.parseObject(data);
                // The usage chunk can arrive with empty choices because newPost asks for
                // include_usage when streaming.
                if (chunk.containsKey("usage")) {
                    tokens = chunk.getJSONObject("usage").getIntValue("total_tokens");
                }
                JSONArray choices = chunk.getJSONArray("choices");
                // Empty choices or a delta without content adds nothing and triggers no onStream
                // call.
                String content = choices.isEmpty() ? null : choices.getJSONObject(0).getJSONObject("delta").getString("content");
                if (StringUtils.isNotEmpty(content)) {
                    answer.append(content);
                    onStream.accept(content);
                }
            }
            // On stop the request is aborted rather than reading the rest of the stream, and usage
            // is reported as 0 even if a usage chunk was already read.
            if (stop.get()) {
                post.abort();
                return new Result2User(answer.toString(), 0);
            }
            return new Result2User(answer.toString(), tokens);
        } catch (IOException e) {
            // An IOException raised after stop was set, e.g. while closing the aborted response,
            // returns the partial answer instead of an error.
            if (stop.get()) {
                return new Result2User(answer.toString(), 0);
            }
            throw new KDBizException("大模型调用失败：" + e.getMessage());
        }
    }

    /**
     * 提示词的模型与风格的 chat/completions 请求，有工具时带上（及必须调用的函数）
     */
    private static HttpPost newPost(Prompt prompt, List<JSONObject> messages, boolean stream, int maxTokens, JSONArray tools,
                                    String toolChoice) {
        // The prompt's service number picks the endpoint when it is set, else the model number
        // does; the model field is always the model number.
        String serviceNumber = StringUtils.isEmpty(prompt.getServiceNumber()) ? prompt.getLlm().getNumber() : prompt.getServiceNumber();
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service.isEmpty()) {
            throw new KDBizException("提示对应的算法服务不存在。");
        }
        JSONObject request = new JSONObject(true);
        request.put("model", prompt.getLlm().getNumber());
        request.put("messages", messages);
        request.put("stream", stream);
        if (stream) {
            // Without this final usage chunk, a streamed chat would report 0 tokens.
            request.put("stream_options", new JSONObject().fluentPut("include_usage", true));
        }
        request.put("temperature", prompt.getLlmStyle().getTemperature());
        // 0 or a negative value leaves out max_tokens, so the service's own limit applies.
        if (maxTokens > 0) {
            request.put("max_tokens", maxTokens);
        }
        if (tools != null && !tools.isEmpty()) {
            request.put("tools", tools);
            if (toolChoice != null) {
                // A forced function is sent only together with a non-empty tools list; toolChoice
                // on its own is dropped.
                request.put("tool_choice", new JSONObject(true).fluentPut("type", "function")
                        .fluentPut("function", new JSONObject().fluentPut("name", toolChoice)));
            }
        }
        HttpPost post = new HttpPost(service.get("url") + "/chat/completions");
        post.setHeader("Authorization", "Bearer " + service.get("key"));
        post.setEntity(new StringEntity(request.toJSONString(), ContentType.APPLICATION_JSON));
        return post;
    }

    private static void checkStatus(CloseableHttpResponse response) throws IOException {
        // Any status other than 200, including other 2xx codes, throws with the response body.
        // KDBizException is unchecked, so it passes through the callers' IOException handlers.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new KDBizException("大模型调用失败：" + EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        }
    }
}
