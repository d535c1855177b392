/*
 * Supported models with their service number, display caption and vector dimension. parse maps a
 * stored or passed value back to a constant and throws KDBizException for anything else.
 */
package kd.ai.gai.core.enuz;

import kd.bos.exception.KDBizException;

/**
 * 大模型：编码（即AI能力中心服务实例的编码）、名称；向量模型另有向量维度，对话模型为 0
 */
public enum LLM {
    AZURE_GPT_35_TURBO("gpt-35-turbo", "Azure gpt-35-turbo", 0),
    AZURE_EMBEDDING_ADA_002("text-embedding-ada-002", "Azure text-embedding-ada-002", 1536);

    private final String number;
    private final String caption;
    private final int dimension;

    LLM(String number, String caption, int dimension) {
        this.number = number;
        this.caption = caption;
        this.dimension = dimension;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns the caption, not name().
     */
    public String getName() {
        return caption;
    }

    /**
     * 向量维度，0 表示不是向量模型
     */
    public int getDimension() {
        return dimension;
    }

    /**
     * 按编码或枚举名取模型
     */
    public static LLM parse(String value) {
        for (LLM llm : values()) {
            // Both checks are case-sensitive, so the number string and the constant name of one
            // entry resolve to the same constant. Null matches nothing and falls through to the
            // exception.
            if (llm.number.equals(value) || llm.name().equals(value)) {
                return llm;
            }
        }
        throw new KDBizException(String.format("不支持的模型：%s", value));
    }
}
