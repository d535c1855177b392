package kd.ai.gai.core.service.llm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.service.AiccService;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * 对话模型服务：调用提示词所用的 AI能力中心服务实例的 OpenAI 风格 chat/completions 接口
 */
public class LlmService {

    private LlmService() {
    }

    /**
     * 按提示词的模型与风格对话。messages 为 system、历史与 user 消息；流式时每段回答交给 onStream，
     * stop 置位后中断输出。返回完整回答，中断时为已输出的部分
     */
    public static String chat(Prompt prompt, List<JSONObject> messages, boolean stream, AtomicBoolean stop,
                              Consumer<String> onStream) {
        String serviceNumber = StringUtils.isEmpty(prompt.getServiceNumber()) ? prompt.getLlm().getNumber() : prompt.getServiceNumber();
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service.isEmpty()) {
            throw new KDBizException("提示对应的算法服务不存在。");
        }
        JSONObject request = new JSONObject(true);
        request.put("model", prompt.getLlm().getNumber());
        request.put("messages", messages);
        request.put("stream", stream);
        request.put("temperature", prompt.getLlmStyle().getTemperature());
        HttpPost post = new HttpPost(service.get("url") + "/chat/completions");
        post.setHeader("Authorization", "Bearer " + service.get("key"));
        post.setEntity(new StringEntity(request.toJSONString(), ContentType.APPLICATION_JSON));
        StringBuilder answer = new StringBuilder();
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new KDBizException("大模型调用失败：" + EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            }
            if (!stream) {
                JSONObject body = JSONObject.parseObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
                return body.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
            }
            // 服务端事件流：每行 "data: {...}"，以 "data: [DONE]" 结束
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null && !stop.get()) {
                if (!line.startsWith("data:")) {
                    continue;
                }
                String data = line.substring(5).trim();
                if ("[DONE]".equals(data)) {
                    break;
                }
                String content = JSONObject.parseObject(data).getJSONArray("choices").getJSONObject(0)
                        .getJSONObject("delta").getString("content");
                if (StringUtils.isNotEmpty(content)) {
                    answer.append(content);
                    onStream.accept(content);
                }
            }
            if (stop.get()) {
                post.abort();
            }
            return answer.toString();
        } catch (IOException e) {
            if (stop.get()) {
                return answer.toString();
            }
            throw new KDBizException("大模型调用失败：" + e.getMessage());
        }
    }
}
