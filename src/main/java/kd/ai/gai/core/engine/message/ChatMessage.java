/*
 * Plain mutable holder for one chat request, with no validation. Fields left unset stay null, and
 * skillId stays 0, which is the value meaning no skill was chosen.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.domain.vo.Skill;

/**
 * 对话消息：用户输入，所选技能（0 为未选），会话 id 与页面传入的参数
 */
public class ChatMessage {

    private long skillId;
    private Skill.Type skillType;
    private String userInput;
    private String chatSessionId;
    /**
     * Page parameters keyed by name. The field stays null until set, since no empty map is
     * created.
     */
    private Map<String, String> inParaMap;

    public long getSkillId() {
        return skillId;
    }

    public void setSkillId(long skillId) {
        this.skillId = skillId;
    }

    public Skill.Type getSkillType() {
        return skillType;
    }

    public void setSkillType(Skill.Type skillType) {
        this.skillType = skillType;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Map<String, String> getInParaMap() {
        return inParaMap;
    }

    public void setInParaMap(Map<String, String> inParaMap) {
        this.inParaMap = inParaMap;
    }
}
