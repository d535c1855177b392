/*
 * Looks up the default assistant: reads a prompt number from a JVM system property, finds that
 * prompt in gai_prompt and wraps its name and id in an Assistant.
 */
package kd.ai.gai.core.service;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 助手服务
 */
public class AssistantService {

    /** 设置：默认助手所用提示词的编码 */
    private static final String PROMPT_NUMBER_SETTING = "assistant.prompt.number";

    private AssistantService() {
    }

    /**
     * 默认助手：设置 assistant.prompt.number 所指的提示词；未设置或提示词不存在时返回 null
     */
    public static Assistant getDefault() {
        String number = System.getProperty(PROMPT_NUMBER_SETTING);
        if (StringUtils.isBlank(number)) {
            return null;
        }
        // The number is trimmed before matching, so a property value of " P001 " finds the prompt
        // numbered P001; only the id and name columns are read.
        DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "id,name",
                new QFilter[]{new QFilter("number", "=", number.trim())});
        if (prompt == null) {
            return null;
        }
        Assistant assistant = new Assistant();
        assistant.setName(prompt.getString("name"));
        assistant.setPromptId(prompt.getLong("id"));
        return assistant;
    }
}
