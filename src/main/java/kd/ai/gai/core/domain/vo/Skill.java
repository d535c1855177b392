/*
 * Mutable bean for one selectable skill, either a process or an agent, with its id, number, name,
 * source, avatar, description and list position.
 */
package kd.ai.gai.core.domain.vo;

import kd.ai.gai.core.enuz.SkillSrcEnum;

/**
 * 技能：流程或智能体
 */
public class Skill {

    /**
     * Distinguishes the two kinds of skill; the avatar is described only for agents.
     */
    public enum Type {
        PROCESS, AGENT
    }

    /**
     * Boxed, so it may be null; it is set either directly or by parsing text.
     */
    private Long id;
    private String number;
    private String name;
    private Type type;
    private SkillSrcEnum skillSrc;
    private String picture;
    private String serviceDes;
    /**
     * Primitive int, so an unset position reads 0.
     */
    private int order;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 前端传来的 id（文本）
     */
    public void setId(String id) {
        // Parses with Long.valueOf, so a non-numeric or null string throws NumberFormatException
        // and the previous id is kept.
        this.id = Long.valueOf(id);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 头像（智能体的），没有时为空
     */
    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    /**
     * 技能说明
     */
    public String getServiceDes() {
        return serviceDes;
    }

    public void setServiceDes(String serviceDes) {
        this.serviceDes = serviceDes;
    }

    /**
     * 在技能列表中的顺序号
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public SkillSrcEnum getSkillSrc() {
        return skillSrc;
    }

    public void setSkillSrc(SkillSrcEnum skillSrc) {
        this.skillSrc = skillSrc;
    }
}
