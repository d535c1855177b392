/*
 * Reads the AI capability center's service instances through the ai BOS service and answers
 * lookups against them. getInstances fetches the full list on every call and treats null as empty.
 * The public methods scan that list: for all numbers, for one number, or to pair each chat model
 * with its configured instance.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * AI能力中心：服务实例（编码即模型编码，另有名称、API 地址、密钥、是否启用）
 */
public class AiccService {

    private AiccService() {
    }

    /**
     * 已配置的服务实例编码
     */
    public static List<String> getAiccInstanceList() {
        List<String> numbers = new ArrayList<>();
        for (Map<String, Object> instance : getInstances()) {
            numbers.add((String) instance.get("number"));
        }
        return numbers;
    }

    /**
     * 已配置服务实例的对话模型：编码（number）、名称（name）、是否启用（active，Boolean），按模型的顺序
     */
    public static List<Map<String, Object>> getLlmList() {
        List<Map<String, Object>> llms = new ArrayList<>();
        for (LLM llm : LLM.values()) {
            Map<String, Object> instance = queryLlmAiccService(llm.getNumber());
            // Lists only chat models (dimension 0) that have an instance with their number; the
            // instance list is fetched again for each model.
            if (llm.getDimension() == 0 && !instance.isEmpty()) {
                Map<String, Object> item = new HashMap<>();
                item.put("number", llm.getNumber());
                item.put("name", instance.get("name"));
                item.put("active", instance.get("active"));
                llms.add(item);
            }
        }
        return llms;
    }

    /**
     * 按编码取服务实例，未配置时返回空 map
     */
    public static Map<String, Object> queryLlmAiccService(String serviceNumber) {
        for (Map<String, Object> instance : getInstances()) {
            // Returns the first instance in list order whose number matches.
            if (instance.get("number").equals(serviceNumber)) {
                return instance;
            }
        }
        // Returns a new empty map rather than null, so callers test isEmpty, as getLlmList does.
        return new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getInstances() {
        List<Map<String, Object>> instances = (List<Map<String, Object>>) DispatchServiceHelper.invokeBOSService("ai", "AiccService", "getInstances");
        return instances == null ? new ArrayList<>() : instances;
    }
}
