/*
 * Builds dropdown option lists from enums, each option showing a name with an identifier as its
 * value. Models are split by getDimension: 0 marks chat models, and a positive value marks
 * embedding models. Chat models are further limited to those whose number appears in the AI
 * capability center's instance list.
 */
package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.service.AiccService;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * 字段下拉选项初始化工具
 */
public class GaiFieldTypeInitUtils {

    private GaiFieldTypeInitUtils() {
    }

    /**
     * 变量类型下拉选项：显示名称为类型名称，值为类型标识
     */
    public static List<ComboItem> createVarTypeComboItem() {
        VarFieldType[] types = VarFieldType.values();
        List<ComboItem> items = new ArrayList<>(types.length);
        for (VarFieldType type : types) {
            items.add(new ComboItem(new LocaleString(type.getName()), type.getType()));
        }
        return items;
    }

    /**
     * 语言模型下拉选项：AI能力中心已配置服务实例的对话模型，显示名称为模型名称，值为模型编码（即服务实例编码）
     */
    public static List<ComboItem> createLlmComboItem() {
        // The instance list is fetched once per call, then checked with contains for each model.
        List<String> instances = AiccService.getAiccInstanceList();
        List<ComboItem> items = new ArrayList<>();
        for (LLM llm : LLM.values()) {
            // A chat model is offered only when its number is also a configured service instance.
            if (llm.getDimension() == 0 && instances.contains(llm.getNumber())) {
                items.add(new ComboItem(new LocaleString(llm.getName()), llm.getNumber()));
            }
        }
        return items;
    }

    /**
     * 向量模型下拉选项：显示名称为模型名称，值为模型编码
     */
    public static List<ComboItem> createEmbeddingComboItem() {
        List<ComboItem> items = new ArrayList<>();
        for (LLM llm : LLM.values()) {
            // Embedding models are listed without checking the instance list.
            if (llm.getDimension() > 0) {
                items.add(new ComboItem(new LocaleString(llm.getName()), llm.getNumber()));
            }
        }
        return items;
    }
}
