package kd.ai.gai.core.service;

import java.util.List;

import kd.ai.gai.core.domain.vo.Skill;

/**
 * 技能服务
 */
public class SkillService {

    private SkillService() {
    }

    /**
     * 可用的技能：已启用的流程，按编码排列；bizFormId、appId 不作筛选
     */
    public static List<Skill> getList(String bizFormId, String appId) {
        return ProcessService.listEnabled(null);
    }
}
