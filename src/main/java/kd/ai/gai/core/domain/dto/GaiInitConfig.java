/*
 * Data carrier for the chat panel's startup settings, built through one of three constructors that
 * differ in which fields they fill. The flags use Boolean wrappers, so a flag that is not set
 * stays null rather than false.
 */
package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.enuz.SLIDEENV;

/**
 * 对话面板的初始化配置，序列化为 JSON 发给前端
 */
public class GaiInitConfig {

    private Boolean showIcon;
    private Boolean switchSide;
    private Boolean userAgree;
    private SLIDEENV slideEnv;
    private String chatSessionId;
    private String assistantName;
    private String prologue;

    /**
     * Only the session id is set; every flag, the slide environment, the assistant name and the
     * prologue stay null.
     */
    public GaiInitConfig(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public GaiInitConfig(Boolean showIcon, Boolean switchSide, Boolean userAgree, SLIDEENV slideEnv, String chatSessionId) {
        // Delegates to the full constructor with a null assistant name and prologue.
        this(showIcon, switchSide, userAgree, slideEnv, chatSessionId, null, null);
    }

    public GaiInitConfig(Boolean showIcon, Boolean switchSide, Boolean userAgree, SLIDEENV slideEnv, String chatSessionId,
                         String assistantName, String prologue) {
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.userAgree = userAgree;
        this.slideEnv = slideEnv;
        this.chatSessionId = chatSessionId;
        this.assistantName = assistantName;
        this.prologue = prologue;
    }

    public Boolean getShowIcon() {
        return showIcon;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public Boolean getSwitchSide() {
        return switchSide;
    }

    public void setSwitchSide(Boolean switchSide) {
        this.switchSide = switchSide;
    }

    public Boolean getUserAgree() {
        return userAgree;
    }

    /**
     * Takes a primitive boolean, so after this setter runs userAgree is true or false and no
     * longer null.
     */
    public void setUserAgree(boolean userAgree) {
        this.userAgree = userAgree;
    }

    public SLIDEENV getSlideEnv() {
        return slideEnv;
    }

    public void setSlideEnv(SLIDEENV slideEnv) {
        this.slideEnv = slideEnv;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getAssistantName() {
        return assistantName;
    }

    public String getPrologue() {
        return prologue;
    }
}
