/*
 * Per-session state for one conversation. The session, user, panel page, root page, global session
 * and panel environment are fixed at construction. The assistant, business page and selected skill
 * can change over time. The running chat history is kept as user and assistant message pairs,
 * guarded by the instance lock so readers and writers on different threads see whole pairs.
 */
package kd.ai.gai.core.engine;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.llm.LlmService;

/**
 * 一个对话会话的上下文：会话 id、用户、对话面板所在页面及其根页面、面板环境、助手、当前业务页面，以及本会话的历史对话
 */
public class Context {

    private final String chatSessionId;
    private final Long userId;
    private final String assistantPageId;
    private final String rootPageId;
    private final String globalSessionId;
    private final SLIDEENV slideenv;
    private Assistant assistant;
    private String bizPageId;
    private Skill currentSkill;
    /** 历史对话：按顺序的 user、assistant 消息 */
    private final List<JSONObject> history = new ArrayList<>();

    public Context(String chatSessionId, Long userId, String assistantPageId, String rootPageId, String globalSessionId, SLIDEENV slideenv) {
        this.chatSessionId = chatSessionId;
        this.userId = userId;
        this.assistantPageId = assistantPageId;
        this.rootPageId = rootPageId;
        this.globalSessionId = globalSessionId;
        this.slideenv = slideenv;
        // Starts with an empty Assistant, so getAssistant is non-null unless setAssistant is given
        // null.
        this.assistant = new Assistant();
    }

    /**
     * 技能均需已分配的许可
     */
    public static boolean needCheckLicense(Context context) {
        // Ignores its argument and returns true for every context.
        return true;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public Long getUserId() {
        return userId;
    }

    /**
     * 对话面板所在页面，回答推送到该页面
     */
    public String getAssistantPageId() {
        return assistantPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public SLIDEENV getSlideenv() {
        return slideenv;
    }

    public Assistant getAssistant() {
        return assistant;
    }

    public void setAssistant(Assistant assistant) {
        this.assistant = assistant;
    }

    public String getBizPageId() {
        return bizPageId;
    }

    /**
     * 当前业务页面：助手面板所在的业务表单
     */
    public void setBizPageId(String bizPageId) {
        this.bizPageId = bizPageId;
    }

    /**
     * 当前对话所选的技能
     */
    public Skill getCurrentSkill() {
        return currentSkill;
    }

    public void setCurrentSkill(Skill currentSkill) {
        this.currentSkill = currentSkill;
    }

    /**
     * 可用的技能
     */
    public List<Skill> getSkillList() {
        // Not cached in the context; each call delegates to SkillService with both arguments null.
        return SkillService.getList(null, null);
    }

    /**
     * 最近几轮历史对话
     */
    public synchronized List<JSONObject> getHistory(int rounds) {
        // Each round is two entries, one user message and one assistant message. For example, six
        // stored entries with rounds 2 give from 2 and the last four entries, and rounds 0 gives
        // an empty list. rounds must not be negative, or from passes the end of the list and
        // subList throws.
        int from = Math.max(0, history.size() - rounds * 2);
        // Returns a copy, so the caller can use it after the lock is released, and later appends
        // do not change it.
        return new ArrayList<>(history.subList(from, history.size()));
    }

    /**
     * Adds both messages under one lock, keeping the list an even-length sequence of pairs, which
     * the rounds arithmetic in getHistory relies on.
     */
    public synchronized void addHistory(String input, String answer) {
        history.add(LlmService.message("user", input));
        history.add(LlmService.message("assistant", answer));
    }
}
