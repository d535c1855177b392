/*
 * Turns a list of texts into vectors with a configured embedding model over HTTP. getExecutor
 * wraps an LLM in an EmbeddingExecutor. Its embedding method looks up the model's service URL and
 * key through AiccService and posts the model and input to the service's /embeddings endpoint. It
 * then rebuilds the vectors in input order. Lookup, transport and status failures surface as
 * KDBizException.
 */
package kd.ai.gai.core.service.embedding;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.AiccService;
import kd.bos.exception.KDBizException;

/**
 * 向量化服务：按模型取执行器，调用 AI能力中心服务实例的 OpenAI 风格 embeddings 接口
 */
public class EmbeddingServiceFactory {

    private EmbeddingServiceFactory() {
    }

    /**
     * Creates a new executor on each call. The executor holds only the model, and the service
     * settings are looked up again on every embedding call.
     */
    public static EmbeddingExecutor getExecutor(LLM llm) {
        return new EmbeddingExecutor(llm);
    }

    /**
     * 一个向量模型的执行器
     */
    public static class EmbeddingExecutor {

        private final LLM llm;

        EmbeddingExecutor(LLM llm) {
            this.llm = llm;
        }

        /**
         * 向量化，结果按输入顺序
         */
        public Result4Embedding embedding(List<String> inputs) {
            // The model number is both the lookup key for the service and the model field of the
            // request.
            String number = llm.getNumber();
            Map<String, Object> service = AiccService.queryLlmAiccService(number);
            if (service.isEmpty()) {
                throw new KDBizException("向量模型未配置：" + number);
            }
            JSONObject request = new JSONObject();
            request.put("model", number);
            request.put("input", inputs);
            // url is the base that /embeddings is appended to, and key is sent as a Bearer token.
            HttpPost post = new HttpPost(service.get("url") + "/embeddings");
            post.setHeader("Authorization", "Bearer " + service.get("key"));
            post.setEntity(new StringEntity(request.toJSONString(), ContentType.APPLICATION_JSON));
            String body;
            int status;
            try (CloseableHttpClient client = HttpClients.createDefault();
                 CloseableHttpResponse response = client.execute(post)) {
                status = response.getStatusLine().getStatusCode();
                body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new KDBizException("向量模型调用失败：" + e.getMessage());
            }
            // Only exactly 200 counts as success; any other status throws with the raw response
            // body.
            if (status != 200) {
                throw new KDBizException("向量模型调用失败：" + body);
            }
            // 按 index 放回输入顺序
            JSONArray data = JSONObject.parseObject(body).getJSONArray("data");
            // The list is pre-sized with nulls so that each vector can be placed by its index;
            // e.g. items with indexes 1 then 0 fill slot 1 first. An index at or beyond
            // data.size() throws IndexOutOfBoundsException.
            List<List<Float>> vectors = new ArrayList<>(Collections.nCopies(data.size(), null));
            for (int i = 0; i < data.size(); i++) {
                JSONObject item = data.getJSONObject(i);
                vectors.set(item.getIntValue("index"), item.getJSONArray("embedding").toJavaList(Float.class));
            }
            return new Result4Embedding(vectors);
        }
    }
}
