/*
 * Loads a saved prompt record and converts it into the Prompt object used at run time, with its
 * model, style, plain text, memory count, linked repositories and output variables.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.Encrypt;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 提示词服务
 */
public class PromptService {

    private PromptService() {
    }

    /**
     * 按 id 取已保存的提示词，供运行：提示词全文在 prompt_tag 中，已加密的（isencrypted）为其密文，在此解密
     */
    public static Prompt getById(long id) {
        DynamicObject info = BusinessDataServiceHelper.loadSingle(id, "gai_prompt");
        if (info == null) {
            // An unknown id stops the caller with a business exception instead of returning null.
            throw new KDBizException(String.format("提示词不存在：%s", id));
        }
        Prompt prompt = new Prompt();
        prompt.setId(id);
        String serviceNumber = info.getString("language_model");
        // The model fields stay unset when language_model is empty; otherwise both the raw number
        // and its parsed LLM are kept.
        if (StringUtils.isNotEmpty(serviceNumber)) {
            prompt.setServiceNumber(serviceNumber);
            prompt.setLlm(LLM.parse(serviceNumber));
        }
        if (StringUtils.isNotEmpty(info.getString("model_style"))) {
            prompt.setLlmStyle(LlmStyle.parse(info.getString("model_style")));
        }
        String text = info.getString("prompt_tag");
        // When prompt_tag is empty the prompt field is used instead, and the isencrypted flag then
        // decides whether whichever text was chosen gets decrypted.
        text = StringUtils.isEmpty(text) ? info.getString("prompt") : text;
        prompt.setPrompt(info.getBoolean("isencrypted") ? Encrypt.decrypt(text) : text);
        // intValue drops any fraction, so a stored 5.0 becomes 5.
        prompt.setRemembercount(info.getBigDecimal("remembercount").intValue());
        List<Long> repoIds = new ArrayList<>();
        for (DynamicObject row : info.getDynamicObjectCollection("prompt_repo_config")) {
            // Each entry row's repoid reference supplies the repository id through its primary
            // key, cast to Long.
            repoIds.add((Long) row.getDynamicObject("repoid").getPkValue());
        }
        prompt.setRepoIds(repoIds);
        List<PromptOutVar> outVars = new ArrayList<>();
        for (DynamicObject row : info.getDynamicObjectCollection("out_var_configs")) {
            outVars.add(new PromptOutVar(row.getString("out_var"), row.getString("out_var_name"),
                    row.getString("out_var_type"), row.getBoolean("out_json_analysis")));
        }
        prompt.setPromptOutVarList(outVars);
        prompt.setCreateTime(info.getDate("createtime"));
        return prompt;
    }
}
