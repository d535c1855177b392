/*
 * Builds the skill list offered to users from enabled agents and enabled processes, numbered in
 * one sequence.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 技能服务
 */
public class SkillService {

    private SkillService() {
    }

    /**
     * 可用的技能：已启用的智能体，再是已启用的流程，各按编码排列，顺序号依次编排；bizFormId、appId 不作筛选
     */
    public static List<Skill> getList(String bizFormId, String appId) {
        List<Skill> skills = new ArrayList<>();
        for (DynamicObject agent : QueryServiceHelper.query(GaiFormIdEnum.GAI_AGENT.getId(), "id,number,name,description,picture",
                new QFilter[]{new QFilter("enable", "=", EnableEnum.YES.getKeyStr())}, "number")) {
            Skill skill = new Skill();
            skill.setId(agent.getLong("id"));
            skill.setNumber(agent.getString("number"));
            skill.setName(agent.getString("name"));
            skill.setServiceDes(agent.getString("description"));
            skill.setPicture(agent.getString("picture"));
            skill.setType(Skill.Type.AGENT);
            skills.add(skill);
        }
        // Processes come after all agents and reuse the process service's enabled query, also
        // ordered by number.
        skills.addAll(ProcessService.listEnabled(null));
        // Order numbers start at 1 and run across both kinds, so two agents and three processes
        // get 1 to 2 and 3 to 5.
        for (int i = 0; i < skills.size(); i++) {
            skills.get(i).setOrder(i + 1);
        }
        return skills;
    }
}
