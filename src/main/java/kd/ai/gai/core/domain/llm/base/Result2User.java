package kd.ai.gai.core.domain.llm.base;

/**
 * 大模型给用户的回答，及本次调用的 token 用量
 */
public class Result2User {

    private final String content;
    private final int totalTokens;

    public Result2User(String content, int totalTokens) {
        this.content = content;
        this.totalTokens = totalTokens;
    }

    public String getContent() {
        return content;
    }

    public int getTotalTokens() {
        return totalTokens;
    }
}
