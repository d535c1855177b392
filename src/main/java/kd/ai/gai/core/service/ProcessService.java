/*
 * Reads process records from gai_process and maps them to Process or Skill objects. The listing
 * methods build a filter and pass it to listEnabled, which always adds the enabled condition and
 * sorts by number; SkillService calls listEnabled directly.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 流程服务
 */
public class ProcessService {

    private static final String ENTITY_PROCESS = "gai_process";

    private ProcessService() {
    }

    /**
     * 按编码取流程，不存在时返回 null
     */
    public static Process getProcessByNumber(String number) {
        DynamicObject process = QueryServiceHelper.queryOne(ENTITY_PROCESS, "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
        return process == null ? null : new Process(process.getLong("id"), process.getString("number"), process.getString("name"));
    }

    /**
     * 这些分组中已启用的流程，按编码排列
     */
    public static List<Skill> getProcessListDataByGroupIds(Long[] groupIds) {
        // The group ids form one in condition, so an array of three groups matches processes in
        // any of them.
        return listEnabled(new QFilter("group", "in", Arrays.asList(groupIds)));
    }

    /**
     * 应用（编码）中已启用的流程，按编码排列；给出分组时只取这些分组中的
     */
    public static List<Skill> getProcessListDataByAppid(String appId, Long[] groupIds) {
        QFilter filter = new QFilter("app.number", "=", appId);
        // With null groups only the app condition applies; otherwise a process must belong to the
        // app and to one of the groups.
        if (groupIds != null) {
            filter.and(new QFilter("group", "in", Arrays.asList(groupIds)));
        }
        return listEnabled(filter);
    }

    /**
     * 已启用且符合条件（可为 null）的流程，按编码排列
     */
    static List<Skill> listEnabled(QFilter filter) {
        QFilter enabled = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
        // A null filter leaves only the enabled condition; with a filter, each row must meet both.
        QFilter[] filters = filter == null ? new QFilter[]{enabled} : new QFilter[]{enabled, filter};
        List<Skill> skills = new ArrayList<>();
        for (DynamicObject process : QueryServiceHelper.query(ENTITY_PROCESS, "id,number,name", filters, "number")) {
            Skill skill = new Skill();
            skill.setId(process.getLong("id"));
            skill.setNumber(process.getString("number"));
            skill.setName(process.getString("name"));
            // Every result is tagged PROCESS, which keeps these apart from the AGENT skills in the
            // combined skill list.
            skill.setType(Skill.Type.PROCESS);
            skills.add(skill);
        }
        return skills;
    }
}
