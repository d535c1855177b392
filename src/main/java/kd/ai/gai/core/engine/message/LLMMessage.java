/*
 * Request handed to the LLM handler: the prompt, the user text, variable values, the stream flag
 * and the callback that receives the answer. Nothing is validated. GaiPromptService.asyncAnswer
 * sets all five fields, passing a callback subclass.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;

/**
 * 按提示词调用大模型：用户输入、提示词、变量值、是否流式输出，回答经回调发给前端
 */
public class LLMMessage {

    /**
     * Typed as PromptTestCallbackMessage, so other delivery paths plug in by subclassing it, as
     * ServiceCallback does.
     */
    private PromptTestCallbackMessage callbackMessage;
    private String userInput;
    private Prompt prompt;
    private boolean stream;
    private Map<String, String> paramMap;

    public PromptTestCallbackMessage getCallbackMessage() {
        return callbackMessage;
    }

    public void setCallbackMessage(PromptTestCallbackMessage callbackMessage) {
        this.callbackMessage = callbackMessage;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    /**
     * 提示词变量的值：变量名 - 值
     */
    public Map<String, String> getParamMap() {
        return paramMap;
    }

    /**
     * May be null; asyncCallUseDynamicRepo passes null.
     */
    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
