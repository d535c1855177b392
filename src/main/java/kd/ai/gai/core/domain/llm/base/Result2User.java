package kd.ai.gai.core.domain.llm.base;

/**
 * 大模型给用户的回答
 */
public class Result2User {

    private final String content;

    public Result2User(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
