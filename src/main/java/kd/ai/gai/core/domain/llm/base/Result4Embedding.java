/*
 * Immutable embedding result: one float vector per input text, in input order, held as a list of
 * lists.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

/**
 * 向量化结果：每个输入一个向量，顺序同输入
 */
public class Result4Embedding {

    private final List<List<Float>> vectorList;

    public Result4Embedding(List<List<Float>> vectorList) {
        this.vectorList = vectorList;
    }

    public List<List<Float>> getVectorList() {
        return vectorList;
    }
}
