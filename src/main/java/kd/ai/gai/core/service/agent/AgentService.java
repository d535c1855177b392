/*
 * Manages agent records in the GAI agent form: syncing bundled preset agents, moving preset
 * pictures to the image server, and turning agents into samples or paged results for the client.
 * Presets come from a JSON array on the classpath, are matched to stored agents by number and
 * compared by version. The two page methods use the id of the last row returned as the cursor for
 * the next request; getAgentSamplePage hands the query and result building to ChatService's shared
 * page helpers.
 */
package kd.ai.gai.core.service.agent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.Prompt;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.Tool;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 智能体服务
 */
public class AgentService {

    /** 随产品发布的预置智能体，各带版本号 */
    private static final String PRESET_AGENTS = "/data/gai_agent_preset.json";

    private AgentService() {
    }

    /**
     * 把预置智能体同步到发布的版本：没有的新建，版本低的更新。会话 id 为空时同步全部（预置智能体不区分会话）
     */
    public static void checkAgentVersion(String chatSessionId) {
        JSONArray presets;
        // The resource is parsed as UTF-8 JSON; an IOException while reading or closing it is
        // rethrown as a business exception carrying its message.
        try (InputStream in = AgentService.class.getResourceAsStream(PRESET_AGENTS)) {
            presets = JSON.parseObject(in, StandardCharsets.UTF_8, JSONArray.class);
        } catch (IOException e) {
            throw new KDBizException("预置智能体读取失败：" + e.getMessage());
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (int i = 0; i < presets.size(); i++) {
            JSONObject preset = presets.getJSONObject(i);
            // The loaded fields are id, ispreset and every key of the preset, so each value copied
            // below has a loaded field to land in.
            DynamicObject agent = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_AGENT.getId(), "id,ispreset,"
                    + String.join(",", preset.keySet()), new QFilter[]{new QFilter("number", "=", preset.getString("number"))});
            // A missing agent is created enabled; because preset keys are copied afterwards, a
            // preset carrying its own enable value overrides this.
            if (agent == null) {
                agent = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_AGENT.getId());
                agent.set("enable", EnableEnum.YES.getKeyStr());
            } else if (agent.getInt("version") >= preset.getIntValue("version")) {
                // A stored version 3 against preset version 4 is updated, while an equal or higher
                // stored version is left alone, so a stored agent is never downgraded.
                continue;
            }
            for (String key : preset.keySet()) {
                agent.set(key, preset.get(key));
            }
            // ispreset is set after the copy, so a preset key of the same name cannot clear it.
            agent.set("ispreset", true);
            changed.add(agent);
        }
        // All new and updated agents are saved in one call after the loop; with no changes an
        // empty array is passed.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * 智能体的头像是预置头像时，上传到文件服务，智能体改用其在文件服务中的路径
     */
    public static void checkPictureIfPreset(DynamicObject agent) {
        String picture = agent.getString("picture");
        String uploaded = PictureAvatarService.uploadPresetPicture2ImageServer(picture);
        // The upload helper may give back null or the unchanged path; only a different, non-null
        // path is stored, both on the object and in the table.
        if (uploaded != null && !uploaded.equals(picture)) {
            agent.set("picture", uploaded);
            // The SQL writes just the fpicture column through the aidb route, so no other field of
            // the agent is saved here.
            DB.update(DBRoute.of("aidb"), "update t_gai_agent set fpicture=? where fid=?", new Object[]{uploaded, agent.getPkValue()});
        }
    }

    /**
     * 智能体（可为编辑中未保存的，id 为 0）转为试用面板显示的概要，开场问题为非空的各行
     */
    public static AgentSample trans2AgentSample(DynamicObject agent) {
        AgentSample sample = new AgentSample();
        sample.setId(String.valueOf(agent.getPkValue()));
        sample.setNumber(agent.getString("number"));
        sample.setName(agent.getString("name"));
        sample.setDescription(agent.getString("description"));
        sample.setPicture(agent.getString("picture"));
        sample.setBgColor(agent.getString("bgcolor"));
        sample.setPrologue(agent.getString("prologue"));
        List<String> questions = new ArrayList<>();
        for (DynamicObject row : agent.getDynamicObjectCollection("gai_agent_start")) {
            // Blank question rows are dropped, so rows "", " " and "Hi" give the single question
            // "Hi".
            if (StringUtils.isNotBlank(row.getString("question"))) {
                questions.add(row.getString("question"));
            }
        }
        sample.setQuestions(questions);
        return sample;
    }

    /**
     * 智能体及其工具、提示词、知识库：只查给定的 id（为空时全部），按 id 从新到旧；每页条数为 -1 时不分页
     */
    public static PageResult<Agent> getAgentPage(PageQuery pageQuery) {
        // The id != 0 condition serves as a base filter that the optional conditions are added to
        // with and.
        QFilter filter = new QFilter("id", "!=", 0L);
        if (pageQuery.getIdList() != null) {
            filter.and("id", "in", pageQuery.getIdList());
        }
        // lasId is the cursor: only agents with a smaller id, which come later in id desc order,
        // are read.
        if (pageQuery.getLasId() > 0) {
            filter.and("id", "<", pageQuery.getLasId());
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(),
                "id,gai_agent_tool.tool,gai_agent_prompt.prompt,gai_agent_repo.repo", new QFilter[]{filter}, "id desc");
        // A negative page size returns every row; otherwise at most pageSize, so 25 rows with page
        // size 10 give 10 agents, the tenth agent's id as cursor and a more-flag of true.
        int size = pageQuery.getPageSize() < 0 ? rows.length : Math.min(rows.length, pageQuery.getPageSize());
        List<Agent> agents = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject row = rows[i];
            List<Tool> tools = new ArrayList<>();
            // An entry row with an empty reference still adds a Tool, Prompt or Repo, with a null
            // id, rather than being skipped.
            row.getDynamicObjectCollection("gai_agent_tool").forEach(tool -> tools.add(new Tool(refId(tool, "tool"))));
            List<Prompt> prompts = new ArrayList<>();
            row.getDynamicObjectCollection("gai_agent_prompt").forEach(prompt -> prompts.add(new Prompt(refId(prompt, "prompt"))));
            List<Repo> repos = new ArrayList<>();
            row.getDynamicObjectCollection("gai_agent_repo").forEach(repo -> repos.add(new Repo(refId(repo, "repo"))));
            agents.add(new Agent((Long) row.getPkValue(), tools, prompts, repos));
        }
        // An empty page returns the cursor "0".
        return new PageResult<>(agents, agents.isEmpty() ? "0" : String.valueOf(agents.get(size - 1).getAgentId()),
                size < rows.length);
    }

    private static Long refId(DynamicObject row, String key) {
        DynamicObject ref = row.getDynamicObject(key);
        return ref == null ? null : (Long) ref.getPkValue();
    }

    /**
     * 智能体广场：已启用的智能体，按 id 从新到旧分页，按名称搜索
     */
    public static PageResult<AgentSample> getAgentSamplePage(PageQuery pageQuery) {
        QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
        if (StringUtils.isNotEmpty(pageQuery.getSearchKey())) {
            filter.and("name", "like", "%" + pageQuery.getSearchKey() + "%");
        }
        DynamicObjectCollection rows = ChatService.page(GaiFormIdEnum.GAI_AGENT.getId(), "id,number,name,description", filter, pageQuery);
        List<AgentSample> agents = new ArrayList<>();
        // page returns up to one row beyond the page size; this cap keeps that extra row out of
        // the list, and result uses it only to report that more pages exist.
        for (int i = 0; i < Math.min(rows.size(), pageQuery.getPageSize()); i++) {
            DynamicObject row = rows.get(i);
            AgentSample agent = new AgentSample();
            agent.setId(row.getString("id"));
            agent.setNumber(row.getString("number"));
            agent.setName(row.getString("name"));
            agent.setDescription(row.getString("description"));
            agents.add(agent);
        }
        return ChatService.result(agents, rows, pageQuery);
    }
}
