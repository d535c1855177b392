package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the LLM provider's OpenAI-style HTTP API, on 127.0.0.1 at the port of the setting llm.port. It is not
 * a model: an answer is computed from the request. An embedding is a vector of 1536 floats hashed from the text's
 * words (lower-cased; in Chinese each character and each pair of adjacent characters), L2-normalised, so texts
 * sharing words score close under cosine. A chat reply takes U, the content of the last "user" message (empty if
 * none), and splits all the other messages' contents (the system prompt, earlier turns) into sentences: a sentence
 * ends at 。！？!?, at a '.' followed by whitespace or the end, or at a newline, and is trimmed; empty ones are
 * dropped. Each sentence scores the number of distinct words it shares with U; the reply is the best sentence (the
 * first one on a tie) if its score is above 0, else "I found nothing in the prompt about: " followed by U. The
 * temperature is ignored: the same messages always get the same reply. Streamed, the reply goes out in pieces of 4
 * characters, the setting llm.stream.delay milliseconds apart; with "stream_options": {"include_usage": true} the last
 * chunk carries the usage. Token counts are word counts. The key in the
 * Authorization header is not checked.
 * <p>
 * Tools (OpenAI-style function calling, unstreamed only): when the request carries "tools" and U holds the name of
 * one of their functions (the first such, ignoring case), the reply is a call of that function ("tool_calls", finish
 * reason "tool_calls") whose arguments come from U: each parameter p of the function is given the value written as
 * {@code p=value} or {@code p: value} in U (a quoted text, or up to the next space or comma), as a number or boolean
 * when p is of that type; a parameter not written is left out. When "tool" messages follow the last user message,
 * the reply is their contents, one a line. A "tool_choice" naming a function ({"type": "function", "function":
 * {"name"}}) forces a call of it, whether U names it or not and whatever follows U, its arguments read from U alike.
 */
public final class LlmServer {
    private static final int DIMENSION = 1536;
    private static final int PIECE = 4;
    private static final AtomicLong CHAT_SEQ = new AtomicLong();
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
        server.createContext("/v1/chat/completions", LlmServer::chat);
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
            badRequest(exchange, e);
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

    /**
     * POST /v1/chat/completions {"model": ..., "messages": [{"role": ..., "content": ...}, ...], "stream": bool,
     * "temperature": ...}; the reply is computed as the class comment says.
     */
    private static void chat(HttpExchange exchange) throws IOException {
        String model;
        boolean stream;
        String question = "";
        List<String> context = new ArrayList<>();
        List<String> toolResults = new ArrayList<>();
        JSONArray tools;
        String forced;
        boolean includeUsage;
        int promptTokens = 0;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = JSON.parseObject(in, JSONObject.class);
            model = request.getString("model");
            stream = request.getBooleanValue("stream");
            includeUsage = request.containsKey("stream_options") && request.getJSONObject("stream_options").getBooleanValue("include_usage");
            tools = request.getJSONArray("tools");
            JSONObject choice = request.getJSONObject("tool_choice");
            forced = choice == null || choice.getJSONObject("function") == null ? null : choice.getJSONObject("function").getString("name");
            JSONArray messages = request.getJSONArray("messages");
            int last = -1;
            for (int i = 0; messages != null && i < messages.size(); i++) {
                if ("user".equals(messages.getJSONObject(i).getString("role"))) {
                    last = i;
                }
            }
            for (int i = 0; messages != null && i < messages.size(); i++) {
                String content = messages.getJSONObject(i).getString("content");
                promptTokens += words(content).size();
                if (i == last) {
                    question = content == null ? "" : content;
                } else if (i > last && "tool".equals(messages.getJSONObject(i).getString("role"))) {
                    toolResults.add(content);
                } else if (content != null) {
                    context.add(content);
                }
            }
        } catch (RuntimeException e) {
            badRequest(exchange, e);
            return;
        }
        String reply = toolResults.isEmpty() ? reply(question, context) : String.join("\n", toolResults);
        JSONObject toolCall = stream || forced == null && !toolResults.isEmpty() ? null : toolCall(question, tools, forced);
        String id = "chatcmpl-" + CHAT_SEQ.incrementAndGet();
        long created = System.currentTimeMillis() / 1000;
        if (!stream) {
            JSONObject message = new JSONObject(true);
            message.put("role", "assistant");
            JSONObject choice = new JSONObject(true);
            choice.put("index", 0);
            choice.put("message", message);
            if (toolCall == null) {
                message.put("content", reply);
                choice.put("finish_reason", "stop");
            } else {
                JSONArray calls = new JSONArray();
                calls.add(toolCall);
                message.put("tool_calls", calls);
                choice.put("finish_reason", "tool_calls");
                reply = toolCall.getJSONObject("function").getString("arguments");
            }
            JSONObject body = chatBody(id, created, model, "chat.completion", choice);
            body.put("usage", usage(promptTokens, words(reply).size()));
            send(exchange, 200, body);
            return;
        }
        long delay = Long.parseLong(Host.setting("llm.stream.delay"));
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int start = 0; start < reply.length(); ) {
                if (start > 0) {
                    Thread.sleep(delay);
                }
                int end = reply.offsetByCodePoints(start, Math.min(PIECE, reply.codePointCount(start, reply.length())));
                JSONObject delta = new JSONObject(true);
                delta.put("content", reply.substring(start, end));
                event(out, streamChunk(id, created, model, delta, null));
                start = end;
            }
            JSONObject last = streamChunk(id, created, model, new JSONObject(), "stop");
            if (includeUsage) {
                last.put("usage", usage(promptTokens, words(reply).size()));
            }
            event(out, last);
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The client closed the connection: it stopped reading.
            exchange.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exchange.close();
        }
    }

    /**
     * A call of the forced function, or else of the first tool whose function's name the question holds, its arguments
     * from the question; or null.
     */
    private static JSONObject toolCall(String question, JSONArray tools, String forced) {
        for (int i = 0; tools != null && i < tools.size(); i++) {
            JSONObject function = tools.getJSONObject(i).getJSONObject("function");
            String name = function == null ? null : function.getString("name");
            if (name == null || (forced == null ? !question.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)) : !name.equals(forced))) {
                continue;
            }
            JSONObject parameters = function.getJSONObject("parameters");
            JSONObject properties = parameters == null ? null : parameters.getJSONObject("properties");
            JSONObject arguments = new JSONObject(true);
            for (String param : properties == null ? Collections.<String>emptySet() : properties.keySet()) {
                Matcher matcher = Pattern.compile("(?<![\\w])" + Pattern.quote(param)
                        + "\\s*[=:：]\\s*(?:\"([^\"]*)\"|([^\\s,，]+))").matcher(question);
                if (matcher.find()) {
                    String value = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                    JSONObject spec = properties.getJSONObject(param);
                    arguments.put(param, typed(value, spec == null ? null : spec.getString("type")));
                }
            }
            JSONObject call = new JSONObject(true);
            call.put("id", "call_" + CHAT_SEQ.incrementAndGet());
            call.put("type", "function");
            call.put("function", new JSONObject(true).fluentPut("name", name).fluentPut("arguments", arguments.toJSONString()));
            return call;
        }
        return null;
    }

    /** An argument's value as its parameter's JSON type says: a number or boolean when it reads as one, else text. */
    private static Object typed(String value, String type) {
        if (("integer".equals(type) || "number".equals(type)) && value.matches("-?\\d+(\\.\\d+)?")) {
            return new java.math.BigDecimal(value);
        }
        if ("boolean".equals(type) && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
            return Boolean.valueOf(value);
        }
        return value;
    }

    /** The best sentence of the context for the question, by distinct words shared; see the class comment. */
    private static String reply(String question, List<String> context) {
        Set<String> asked = new HashSet<>(words(question));
        String best = null;
        int bestScore = 0;
        for (String content : context) {
            for (String sentence : sentences(content)) {
                Set<String> shared = new HashSet<>(words(sentence));
                shared.retainAll(asked);
                if (shared.size() > bestScore) {
                    best = sentence;
                    bestScore = shared.size();
                }
            }
        }
        return best != null ? best : "I found nothing in the prompt about: " + question;
    }

    /** Sentences ending at 。！？!?, at '.' before whitespace or the end, or at a newline; trimmed, empties dropped. */
    private static List<String> sentences(String text) {
        List<String> sentences = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean newline = c == '\n' || c == '\r';
            boolean ends = "。！？!?".indexOf(c) >= 0
                    || c == '.' && (i + 1 == text.length() || Character.isWhitespace(text.charAt(i + 1)));
            if (newline || ends) {
                addSentence(text.substring(start, newline ? i : i + 1), sentences);
                start = i + 1;
            }
        }
        addSentence(text.substring(start), sentences);
        return sentences;
    }

    private static void addSentence(String sentence, List<String> sentences) {
        String trimmed = sentence.trim();
        if (!trimmed.isEmpty()) {
            sentences.add(trimmed);
        }
    }

    /** A chat completion, or one chunk of a streamed one, with its only choice. */
    private static JSONObject chatBody(String id, long created, String model, String object, JSONObject choice) {
        JSONArray choices = new JSONArray();
        choices.add(choice);
        JSONObject body = new JSONObject(true);
        body.put("id", id);
        body.put("object", object);
        body.put("created", created);
        body.put("model", model);
        body.put("choices", choices);
        return body;
    }

    private static JSONObject usage(int promptTokens, int completionTokens) {
        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", promptTokens);
        usage.put("completion_tokens", completionTokens);
        usage.put("total_tokens", promptTokens + completionTokens);
        return usage;
    }

    private static JSONObject streamChunk(String id, long created, String model, JSONObject delta, String finishReason) {
        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("delta", delta);
        choice.put("finish_reason", finishReason);
        return chatBody(id, created, model, "chat.completion.chunk", choice);
    }

    /** One server-sent event, flushed at once. */
    private static void event(OutputStream out, JSONObject data) throws IOException {
        out.write(("data: " + JSON.toJSONString(data, SerializerFeature.WriteMapNullValue) + "\n\n")
                .getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The provider's answer to a body it cannot parse. */
    private static void badRequest(HttpExchange exchange, RuntimeException e) throws IOException {
        JSONObject error = new JSONObject(true);
        error.put("message", "We could not parse the JSON body of your request: " + e.getMessage());
        error.put("type", "invalid_request_error");
        JSONObject body = new JSONObject();
        body.put("error", error);
        send(exchange, 400, body);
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
