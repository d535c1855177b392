package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.agent.EnableEnum;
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
     * 可用的技能：已启用的流程，按编码排列。流程不绑定表单或应用，bizFormId、appId 不作筛选
     */
    public static List<Skill> getList(String bizFormId, String appId) {
        List<Skill> skills = new ArrayList<>();
        for (DynamicObject process : QueryServiceHelper.query("gai_process", "id,number,name",
                new QFilter[]{new QFilter("enable", "=", EnableEnum.YES.getKeyStr())}, "number")) {
            Skill skill = new Skill();
            skill.setId(process.getLong("id"));
            skill.setNumber(process.getString("number"));
            skill.setName(process.getString("name"));
            skill.setType(Skill.Type.PROCESS);
            skills.add(skill);
        }
        return skills;
    }
}
