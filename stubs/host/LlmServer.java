package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the LLM provider's OpenAI-style HTTP API, on 127.0.0.1 at the port of the setting llm.port. It is not
 * a model: an answer is computed from the request. An embedding is a vector of 1536 floats hashed from the text's
 * words (lower-cased; in Chinese each character and each pair of adjacent characters), L2-normalised, so texts
 * sharing words score close under cosine. The key in the Authorization header is not checked.
 */
public final class LlmServer {
    private static final int DIMENSION = 1536;
    private static HttpServer server;

    private LlmServer() {
    }

    /** Starts the server once in this JVM; its threads are daemons, so it never keeps the JVM alive. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(Host.setting("llm.port"))), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/v1/embeddings", LlmServer::embeddings);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "llm-server");
            thread.setDaemon(true);
            return thread;
        }));
        // The dispatcher thread takes the daemon flag of the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** POST /v1/embeddings {"model": ..., "input": "text" or ["text", ...]}. */
    private static void embeddings(HttpExchange exchange) throws IOException {
        String model;
        List<String> inputs;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = JSON.parseObject(in, JSONObject.class);
            model = request.getString("model");
            Object input = request.get("input");
            inputs = input instanceof JSONArray ? ((JSONArray) input).toJavaList(String.class)
                    : Collections.singletonList((String) input);
        } catch (RuntimeException e) {
            JSONObject error = new JSONObject(true);
            error.put("message", "We could not parse the JSON body of your request: " + e.getMessage());
            error.put("type", "invalid_request_error");
            JSONObject body = new JSONObject();
            body.put("error", error);
            send(exchange, 400, body);
            return;
        }
        JSONArray data = new JSONArray();
        int tokens = 0;
        for (int i = 0; i < inputs.size(); i++) {
            List<String> words = words(inputs.get(i));
            tokens += words.size();
            JSONObject item = new JSONObject(true);
            item.put("object", "embedding");
            item.put("index", i);
            item.put("embedding", embed(words));
            data.add(item);
        }
        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", tokens);
        usage.put("total_tokens", tokens);
        JSONObject body = new JSONObject(true);
        body.put("object", "list");
        body.put("data", data);
        body.put("model", model);
        body.put("usage", usage);
        send(exchange, 200, body);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Lower-cased runs of letters and digits; each Chinese character, and each pair of adjacent ones. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        if (text == null) {
            return words;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        StringBuilder word = new StringBuilder();
        String previousHan = null;
        for (int i = 0; i < lower.length(); ) {
            int cp = lower.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                flush(word, words);
                String han = new String(Character.toChars(cp));
                words.add(han);
                if (previousHan != null) {
                    words.add(previousHan + han);
                }
                previousHan = han;
            } else {
                previousHan = null;
                if (Character.isLetterOrDigit(cp)) {
                    word.appendCodePoint(cp);
                } else {
                    flush(word, words);
                }
            }
        }
        flush(word, words);
        return words;
    }

    private static void flush(StringBuilder word, List<String> words) {
        if (word.length() > 0) {
            words.add(word.toString());
            word.setLength(0);
        }
    }

    /** Each word adds 1 or -1 (by the hash's top bit) to the bucket its hash picks; a zero vector for no words. */
    private static float[] embed(List<String> words) {
        float[] vector = new float[DIMENSION];
        for (String word : words) {
            int hash = mix(word.hashCode());
            vector[(hash & 0x7fffffff) % DIMENSION] += hash < 0 ? -1f : 1f;
        }
        double sum = 0;
        for (float value : vector) {
            sum += value * value;
        }
        if (sum > 0) {
            float norm = (float) Math.sqrt(sum);
            for (int i = 0; i < DIMENSION; i++) {
                vector[i] /= norm;
            }
        }
        return vector;
    }

    /** Spreads the bits of String.hashCode (MurmurHash3's finaliser). */
    private static int mix(int hash) {
        hash ^= hash >>> 16;
        hash *= 0x85ebca6b;
        hash ^= hash >>> 13;
        hash *= 0xc2b2ae35;
        hash ^= hash >>> 16;
        return hash;
    }
}
